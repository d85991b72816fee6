// Stand-in for the host platform's operation context: the name of the running operation, per thread.
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private final String appId;

    public OperationContext(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public static OperationContext get() {
        return CURRENT.get();
    }

    /** Binds a context to this thread and returns the one bound before (null for none). */
    public static OperationContext bind(OperationContext oc) {
        OperationContext old = CURRENT.get();
        if (oc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(oc);
        }
        return old;
    }
}
