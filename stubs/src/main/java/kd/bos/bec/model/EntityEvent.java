// Stand-in for the host event center's entity event: a business event naming the pks of the changed rows.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {
    private List<String> businesskeys;

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }
}
