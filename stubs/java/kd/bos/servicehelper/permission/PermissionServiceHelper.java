// Stand-in for the host platform's permission service: answers from the sample data (a user of t_SEC_User may use every app, its menus and entities; no roles, no administrator).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** The fids of the apps the user may use. */
    public static List<String> getUserBizApps(long userId) {
        String sql = "SELECT app.FID FROM T_META_APPRUNTIME app "
                + "WHERE EXISTS (SELECT 1 FROM t_SEC_User u WHERE u.FID=?) ORDER BY app.FID";
        return DB.query(DBRoute.meta, sql, new Object[]{userId}, rs -> {
            List<String> apps = new ArrayList<>();
            while (rs.next()) {
                apps.add(rs.getString(1));
            }
            return apps;
        });
    }

    public static boolean checkUserBizApp(long userId, String appId) {
        return getUserBizApps(userId).contains(appId);
    }

    /**
     * Fixed false in this stub, whatever the user; the platform answers from the user's real
     * rights.
     */
    public static boolean isSuperUser(long userId) {
        return false;
    }

    /**
     * Fixed empty set in this stub; the platform returns the roles actually assigned to the user.
     */
    public static Set<String> getRolesByUser(long userId) {
        return new HashSet<>(0);
    }

    /** The menus of the app the user may not use: none of an app he may use, all of any other. */
    public static List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId) {
        if (checkUserBizApp(userId, appId)) {
            return new ArrayList<>(0);
        }
        String sql = "SELECT menu.FID FROM T_META_MENURUNTIME menu "
                + "INNER JOIN T_META_APPRUNTIME app ON app.FAPPID=menu.FAPPID WHERE app.FID=?";
        return DB.query(DBRoute.meta, sql, new Object[]{appId}, rs -> {
            List<String> menus = new ArrayList<>();
            while (rs.next()) {
                menus.add(rs.getString(1));
            }
            return menus;
        });
    }

    /** For each app the user may use, the menus of it he may not use (none); other apps are left out. */
    public static Map<String, Set<String>> getUserNoPermMenuByBatchApp(long userId, Set<String> appIds) {
        List<String> userApps = getUserBizApps(userId);
        Map<String, Set<String>> result = new HashMap<>();
        for (String appId : appIds) {
            if (userApps.contains(appId)) {
                result.put(appId, new HashSet<>(0));
            }
        }
        return result;
    }

    /**
     * The entities the user may use, as a tree: [{"id": cloud, "children": [{"id": app fid, "children":
     * [{"id": entity number}]}]}].
     */
    public static String getUsableEntitiesInfo(long userId) {
        List<String> userApps = getUserBizApps(userId);
        String sql = "SELECT app.FCLOUDID, app.FID, e.fnumber FROM bos_entitymeta e "
                + "INNER JOIN T_META_APPRUNTIME app ON app.FAPPID=e.fbizappnumber ORDER BY app.FCLOUDID, app.FID, e.fnumber";
        Map<String, Map<String, JSONArray>> clouds = DB.query(DBRoute.meta, sql, null, rs -> {
            Map<String, Map<String, JSONArray>> m = new LinkedHashMap<>();
            while (rs.next()) {
                if (!userApps.contains(rs.getString(2))) {
                    continue;
                }
                JSONObject entity = new JSONObject();
                entity.put("id", rs.getString(3));
                m.computeIfAbsent(rs.getString(1), k -> new LinkedHashMap<>())
                        .computeIfAbsent(rs.getString(2), k -> new JSONArray()).add(entity);
            }
            return m;
        });
        JSONArray result = new JSONArray();
        clouds.forEach((cloudId, apps) -> {
            JSONArray appArray = new JSONArray();
            apps.forEach((appId, entities) -> {
                JSONObject app = new JSONObject();
                app.put("id", appId);
                app.put("children", entities);
                appArray.add(app);
            });
            JSONObject cloud = new JSONObject();
            cloud.put("id", cloudId);
            cloud.put("children", appArray);
            result.add(cloud);
        });
        return result.toJSONString();
    }
}
