// Stand-in for the host platform's timing logger: the module only creates it with its logger.
package kd.bos.base.utils;

import kd.bos.logging.Log;

public class CostLog {

    public CostLog(Log log) {
    }
}
