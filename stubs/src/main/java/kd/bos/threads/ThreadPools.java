// Stand-in for the host platform's thread pools: runs a task once on a pool thread under the caller's request context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log logger = LogFactory.getLog(ThreadPools.class);
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "kd-pool");
        thread.setDaemon(true);
        return thread;
    });

    /** Returns at once; the Future lets a test wait for the task. A failure is logged, not thrown. */
    public static Future<?> executeOnceIncludeRequestContext(String taskName, Runnable task) {
        RequestContext ctx = RequestContext.get();
        return POOL.submit(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } catch (RuntimeException e) {
                logger.error("Task {} failed", taskName, e);
            }
        });
    }
}
