/*
 * Screens icon addresses so that only relative paths and http or https addresses pass through.
 */
package kd.bos.ais.util;

/**
 * 图片地址工具
 */
public class UrlUtil {

    private UrlUtil() {
    }

    /**
     * 校验图标地址：空值返回空串；带协议的地址只认http、https，其它（如javascript:、data:）返回空串；
     * 结果再校验一次不变。
     */
    public static String checkImgUrl(String url) {
        if (url == null) {
            return "";
        }
        String s = url.trim();
        int colon = s.indexOf(':');
        int slash = s.indexOf('/');
        // A colon counts as a scheme separator only before the first slash, so "/img/a:b.png"
        // keeps its colon as path text, while "JavaScript:x" yields the scheme javascript and
        // returns an empty string.
        boolean hasScheme = colon > 0 && (slash < 0 || colon < slash);
        if (hasScheme) {
            String scheme = s.substring(0, colon).toLowerCase();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return "";
            }
        }
        return s;
    }
}
