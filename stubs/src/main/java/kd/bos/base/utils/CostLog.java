// Stand-in for the host platform's timing logger: it keeps the logger it is given.
package kd.bos.base.utils;

import kd.bos.logging.Log;

public class CostLog {
    private final Log log;

    public CostLog(Log log) {
        this.log = log;
    }
}
