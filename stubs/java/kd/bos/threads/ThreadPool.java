// Stand-in for the host platform's thread pool: a plain executor whose tasks run under the caller's request context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.threads.impl.RequestContextRunnable;

public class ThreadPool {

    private final ExecutorService executor;
    private final OperationContext oc;

    ThreadPool(ExecutorService executor, OperationContext oc) {
        this.executor = executor;
        this.oc = oc;
    }

    public void execute(Runnable command) {
        execute(command, RequestContextCreator.createForThreadPool());
    }

    public void execute(Runnable command, RequestContext rc) {
        executor.execute(new RequestContextRunnable(command, rc, oc != null ? oc : OperationContext.get()));
    }
}
