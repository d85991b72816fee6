// Stand-in for the host platform's context-carrying task: runs a command under the given request and operation contexts.
package kd.bos.threads.impl;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {

    private final Runnable command;
    private final RequestContext rc;
    private final OperationContext oc;

    public RequestContextRunnable(Runnable command, RequestContext rc, OperationContext oc) {
        this.command = command;
        this.rc = rc;
        this.oc = oc;
    }

    @Override
    public void run() {
        RequestContext oldRc = RequestContext.bind(rc);
        OperationContext oldOc = OperationContext.bind(oc);
        try {
            command.run();
        } finally {
            RequestContext.bind(oldRc);
            OperationContext.bind(oldOc);
        }
    }
}
