// Stand-in for the host portal's usable functions: the apps of T_META_APPRUNTIME by cloud, filtered by the user's permissions.
package kd.bos.portal.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.portal.model.AppSchemeType;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PortalUsableFuncUtil {

    private final Log log;

    public PortalUsableFuncUtil(Log log) {
        this.log = log;
    }

    /** All apps, one array per cloud: the cloud's entry ({"id", "iscloud": true}) then its apps ({"id": fid, "iscloud": false}). */
    public JSONArray getAllAppsInSystem() {
        String sql = "SELECT FCLOUDID, FID FROM T_META_APPRUNTIME ORDER BY FCLOUDID, FID";
        Map<String, List<String>> clouds = DB.query(DBRoute.meta, sql, null, rs -> {
            Map<String, List<String>> m = new LinkedHashMap<>();
            while (rs.next()) {
                m.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2));
            }
            return m;
        });
        JSONArray result = new JSONArray();
        clouds.forEach((cloudId, appIds) -> {
            JSONArray entries = new JSONArray();
            entries.add(entry(cloudId, true));
            for (String appId : appIds) {
                entries.add(entry(appId, false));
            }
            result.add(entries);
        });
        log.info(String.format("portal apps: %s", result.toJSONString()));
        return result;
    }

    /** The given apps less those the current user may not use; cloud entries stay. */
    public JSONArray getAppsFilters(boolean fromCache, AppSchemeType schemeType, JSONArray clouds) {
        List<String> userApps = PermissionServiceHelper.getUserBizApps(RequestContext.get().getCurrUserId());
        JSONArray result = new JSONArray();
        for (int i = 0; i < clouds.size(); i++) {
            JSONArray entries = new JSONArray();
            for (Object o : clouds.getJSONArray(i)) {
                JSONObject entry = (JSONObject) o;
                if (entry.getBooleanValue("iscloud") || userApps.contains(entry.getString("id"))) {
                    entries.add(entry);
                }
            }
            result.add(entries);
        }
        return result;
    }

    private static JSONObject entry(String id, boolean isCloud) {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("iscloud", isCloud);
        return o;
    }
}
