// Stand-in for the host platform's language: the language of the current request context.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        RequestContext ctx = RequestContext.get();
        return ctx == null || ctx.getLang() == null ? zh_CN : ctx.getLang();
    }
}
