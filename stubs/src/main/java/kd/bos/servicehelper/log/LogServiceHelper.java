// Stand-in for the host platform's application log service: keeps the entries in memory and writes them to the log.
package kd.bos.servicehelper.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogServiceHelper {
    private static final Log logger = LogFactory.getLog(LogServiceHelper.class);
    private static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

    public static void addLog(AppLogInfo logInfo) {
        LOGS.add(logInfo);
        logger.info("App log: {}", logInfo);
    }

    /** The entries added so far, oldest first; a test may clear it. */
    public static List<AppLogInfo> getLogs() {
        return LOGS;
    }
}
