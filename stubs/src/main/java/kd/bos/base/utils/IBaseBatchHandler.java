// Stand-in for the host platform's batch callback type: a handler of one list.
package kd.bos.base.utils;

import java.util.List;

@FunctionalInterface
public interface IBaseBatchHandler<T> {
    void handle(List<T> list);
}
