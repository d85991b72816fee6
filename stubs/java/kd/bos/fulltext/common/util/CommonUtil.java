// Stand-in for the host platform's full-text helpers: stack trace text and index name prefix.
package kd.bos.fulltext.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import kd.bos.context.RequestContext;

public class CommonUtil {

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** "<account>_<region>" in lower case, other characters than a-z, 0-9, '.', '-', '_' made '_'. */
    public static String getIndexNamePrefix(String region) {
        RequestContext ctx = RequestContext.get();
        String account = ctx == null || ctx.getAccountId() == null || ctx.getAccountId().isEmpty()
                ? "default" : ctx.getAccountId();
        String name = (account + "_" + region).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
        // An index name may not start with '-', '_' or '.'.
        return name.replaceFirst("^[-_.]+", "");
    }
}
