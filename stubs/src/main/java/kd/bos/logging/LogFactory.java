// Stand-in for the host platform's log factory: loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new JdkLog(Logger.getLogger(cls.getName()));
    }

    private static class JdkLog implements Log {
        private final Logger logger;

        JdkLog(Logger logger) {
            this.logger = logger;
        }

        public void debug(String msg, Object... args) {
            log(Level.FINE, msg, args);
        }

        public void info(String msg, Object... args) {
            log(Level.INFO, msg, args);
        }

        public void warn(String msg, Object... args) {
            log(Level.WARNING, msg, args);
        }

        public void error(String msg, Object... args) {
            log(Level.SEVERE, msg, args);
        }

        /** Fills each "{}" with the next argument; an argument left over that is a Throwable is logged as the cause. */
        private void log(Level level, String msg, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            int used = 0;
            int from = 0;
            int at;
            String pattern = String.valueOf(msg);
            while (args != null && used < args.length && (at = pattern.indexOf("{}", from)) >= 0) {
                text.append(pattern, from, at).append(args[used++]);
                from = at + 2;
            }
            text.append(pattern.substring(from));
            Throwable cause = null;
            if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
                cause = (Throwable) args[args.length - 1];
            }
            logger.log(level, text.toString(), cause);
        }
    }
}
