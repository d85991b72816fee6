// Stand-in for the host portal's card utilities: the menus the user hid from the portal (the sample data hides none).
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.List;

public class CardUtils {

    private CardUtils() {
    }

    public static List<String> getHideMenus() {
        return new ArrayList<>(0);
    }
}
