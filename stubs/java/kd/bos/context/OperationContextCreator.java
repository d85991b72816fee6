// Stand-in for the host platform's operation context creator.
package kd.bos.context;

public class OperationContextCreator {

    public static OperationContext getOrCreateDefault(String appId) {
        OperationContext oc = OperationContext.get();
        if (oc == null) {
            oc = new OperationContext(appId);
            OperationContext.bind(oc);
        }
        return oc;
    }
}
