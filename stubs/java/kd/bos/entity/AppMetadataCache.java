// Stand-in for the host platform's app metadata: apps (by id or number) and their menus from T_META_APPRUNTIME(_L) and T_META_MENURUNTIME(_L).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    /**
     * The app whose id or number is appId; null when there is none.
     */
    public static AppInfo getAppInfo(String appId) {
        String sql = "SELECT app.FID, app.FAPPID, app.FIMAGE, app.FMAINFORMTYPE, app.FHOMEURL, app.FHOMEID, "
                + "app.FHOMENUM, appl.FLOCALEID, appl.FNAME FROM T_META_APPRUNTIME app "
                + "LEFT JOIN T_META_APPRUNTIME_L appl ON app.FAPPID=appl.FAPPID WHERE app.FID=? OR app.FAPPID=?";
        return DB.query(null, sql, new Object[]{appId, appId}, rs -> {
            AppInfo app = null;
            while (rs.next()) {
                if (app == null) {
                    app = new AppInfo();
                    app.setId(rs.getString("FID"));
                    app.setNumber(rs.getString("FAPPID"));
                    app.setImage(rs.getString("FIMAGE"));
                    app.setMainFormType(rs.getString("FMAINFORMTYPE"));
                    app.setHomeURL(rs.getString("FHOMEURL"));
                    app.setHomeId(rs.getString("FHOMEID"));
                    app.setHomeNum(rs.getString("FHOMENUM"));
                    app.setName(new LocaleString());
                }
                if (rs.getString("FLOCALEID") != null) {
                    app.getName().put(rs.getString("FLOCALEID"), rs.getString("FNAME"));
                }
            }
            return app;
        });
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        AppInfo app = getAppInfo(appId);
        if (app == null) {
            return new ArrayList<>(0);
        }
        String sql = "SELECT menu.FID, menu.FFORMID, menu.FPARAMTYPE, menu.FPARAMS, menul.FLOCALEID, menul.FNAME "
                + "FROM T_META_MENURUNTIME menu LEFT JOIN T_META_MENURUNTIME_L menul ON menu.FID=menul.FID "
                + "WHERE menu.FAPPID=? ORDER BY menu.FID";
        return DB.query(null, sql, new Object[]{app.getNumber()}, rs -> {
            Map<String, AppMenuInfo> menus = new LinkedHashMap<>();
            while (rs.next()) {
                AppMenuInfo menu = menus.get(rs.getString("FID"));
                if (menu == null) {
                    menu = new AppMenuInfo();
                    menu.setId(rs.getString("FID"));
                    menu.setFormId(rs.getString("FFORMID"));
                    menu.setParamType(rs.getString("FPARAMTYPE"));
                    menu.setParams(rs.getString("FPARAMS"));
                    menu.setName(new LocaleString());
                    menus.put(menu.getId(), menu);
                }
                if (rs.getString("FLOCALEID") != null) {
                    menu.getName().put(rs.getString("FLOCALEID"), rs.getString("FNAME"));
                }
            }
            return new ArrayList<>(menus.values());
        });
    }

    /**
     * The menu of the app (by id or number); null when there is none.
     */
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        for (AppMenuInfo menu : getAppMenusInfoByAppId(appId)) {
            if (menu.getId().equals(menuId)) {
                return menu;
            }
        }
        return null;
    }
}
