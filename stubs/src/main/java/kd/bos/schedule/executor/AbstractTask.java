// Stand-in for the host scheduler's task base: the scheduler calls execute with the request context and the job's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;
}
