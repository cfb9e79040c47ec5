// Stand-in for the host event center's subscriber interface: the event center calls handleEvent with a business event.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);
}
