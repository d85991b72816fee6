// Stand-in for the host platform's request context creator: copies the current context for a pool task.
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext createForThreadPool() {
        RequestContext ctx = RequestContext.get();
        return ctx == null ? null : ctx.copy();
    }
}
