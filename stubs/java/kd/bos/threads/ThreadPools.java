// Stand-in for the host platform's thread pools: plain executors with named daemon threads.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return newFixedThreadPool(name, size, null);
    }

    public static ThreadPool newFixedThreadPool(String name, int size, OperationContext oc) {
        return new ThreadPool(Executors.newFixedThreadPool(size, threadFactory(name)), oc);
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS,
                new SynchronousQueue<>(), threadFactory(name)), null);
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger counter = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
