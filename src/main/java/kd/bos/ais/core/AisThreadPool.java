/*
 * Provides one shared executor for ais background work: a fixed pool of 20 threads under the 'ais'
 * operation context, plus a single-thread scheduler for delayed tasks. Both execute overloads log
 * a failing submission instead of throwing. schedule has no such catch, so scheduler errors reach
 * its caller.
 */
package kd.bos.ais.core;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.OperationContextCreator;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.threads.impl.RequestContextRunnable;

public class AisThreadPool {

    private static Log log = LogFactory.getLog(AisThreadPool.class);

    private static final String THREAD_POOL_NAME = "bos.ais";

    private ThreadPool threadPool;
    private final ScheduledExecutorService scheduledExecutor;

    public AisThreadPool() {
        OperationContext oc = OperationContextCreator.getOrCreateDefault("ais");
        threadPool = ThreadPools.newFixedThreadPool(THREAD_POOL_NAME, 20, oc);
        // With one core thread, scheduled tasks run one after another. Its threads are named
        // bos.ais.sch-1, bos.ais.sch-2 and so on.
        scheduledExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            private final AtomicInteger atomicInteger = new AtomicInteger(0);
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, THREAD_POOL_NAME + ".sch" + "-" + atomicInteger.incrementAndGet());
            }
        });

    }

    public static AisThreadPool get() {
        return Holder.instance;
    }

    private static class Holder {
        private static final AisThreadPool instance = new AisThreadPool();
    }

    public void execute(Runnable runnable) {
        try {
            // Without an explicit context, a new thread-pool request context is created for each
            // call, on the submitting thread.
            threadPool.execute(runnable, RequestContextCreator.createForThreadPool());
        } catch (Exception e) {
            log.warn("ais exe error. " + e.getMessage(), e);
        }
    }

    public void execute(Runnable runnable, RequestContext rc) {
        try {
            threadPool.execute(runnable, rc);
        } catch (Exception e) {
            log.warn("ais exe error. " + e.getMessage(), e);
        }
    }

    public void schedule(Runnable command, long delay, TimeUnit unit) {
        // The plain JDK scheduler carries no platform context, so the task is wrapped with a
        // request and operation context created at scheduling time, then wrapped again for thread
        // life-cycle handling.
        OperationContext oc = OperationContextCreator.getOrCreateDefault("ais");
        RequestContext rc = RequestContextCreator.createForThreadPool();
        Runnable runnable = new RequestContextRunnable(command, rc, oc);
        runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
        scheduledExecutor.schedule(runnable, delay, unit);
    }

}
