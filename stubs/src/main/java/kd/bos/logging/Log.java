// Stand-in for the host platform's logger: messages with "{}" placeholders; a trailing Throwable is logged with its trace.
package kd.bos.logging;

public interface Log {
    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);
}
