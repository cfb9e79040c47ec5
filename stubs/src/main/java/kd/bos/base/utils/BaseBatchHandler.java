// Stand-in for the host platform's batch runner: hands the list to the handler on the caller's thread.
package kd.bos.base.utils;

import java.util.List;

public class BaseBatchHandler {
    public static <T> void handle(List<T> list, IBaseBatchHandler<T> handler) {
        handler.handle(list);
    }
}
