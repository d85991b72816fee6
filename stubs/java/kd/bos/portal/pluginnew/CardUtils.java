// Stand-in for the host portal's card utilities: the menus the current user hid from the portal (table stub_hidemenu).
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class CardUtils {

    private CardUtils() {
    }

    public static List<String> getHideMenus() {
        return DB.query(DBRoute.meta, "SELECT fmenuid FROM stub_hidemenu WHERE fuserid=?",
                new Object[]{RequestContext.get().getCurrUserId()}, rs -> {
                    List<String> menus = new ArrayList<>();
                    while (rs.next()) {
                        menus.add(rs.getString(1));
                    }
                    return menus;
                });
    }
}
