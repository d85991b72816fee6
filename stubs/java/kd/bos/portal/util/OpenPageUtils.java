// Stand-in for the host portal's page opener: tells the view which app (and menu) it opens.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.SimpleFormView;

public class OpenPageUtils {

    private OpenPageUtils() {
    }

    public static void openApp(String appNumber, String menuId, Map<String, Object> params, IFormView view) {
        ((SimpleFormView) view).openApp(appNumber, menuId, params);
    }
}
