/*
 * Caches two things: per session, the app ids the current user can see, and per account, the menu
 * ids a user lacks permission for in an app. The visible-app set is stored as a JSON string in the
 * session cache. It is rebuilt from the portal's app list, filtered by user scheme and by the
 * cloud blacklist. checkAppListIsChange refreshes that set only when a coarse check of the
 * super-user flag and the business-app count sees a change. That check keeps its last values in
 * the same session cache.
 */
package kd.bos.ais.core.db;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.model.AppSchemeType;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

public class PortalFunctionCache {

  private static Log log = LogFactory.getLog(PortalFunctionCache.class);

  private static final String CACHE_NUMBER = "ais_fn";

  private PortalFunctionCache() {

  }

  public static Set<String> getCanShowAppPkidOfDBCenter() {
    long start = System.currentTimeMillis();
    Set<String> result = getCanShowAppPkidOfDBCenterWithCache();
    log.info(String.format("ais-get app fid takes %s ms", System.currentTimeMillis() - start));
    return result;
  }


  /**
   * A cached JSON string is parsed back into a set on every hit, so each caller gets its own set;
   * a miss builds the set and stores it.
   */
  private static Set<String> getCanShowAppPkidOfDBCenterWithCache() {
    String key = getKeyOfCanShowApp();
    String value = getCache(key);

    if (value != null) {
      return SerializationUtils.fromJsonString(value, Set.class);
    }

    Set<String> result = doGetCanShowAppPkidOfDBCenter();
    putCache(key, SerializationUtils.toJsonString(result));
    return result;
  }

  /**
   * The app info is a list of groups, and each group is a list of entries flagged iscloud. Cloud
   * entries are never added. When a blacklisted cloud entry is reached, the rest of its group is
   * skipped, but entries before it in the group are kept. The id of every other non-cloud entry
   * goes into the set.
   */
  private static Set<String> doGetCanShowAppPkidOfDBCenter() {

    Map<String, String> cloudBlackListMap = RunModeServiceHelper.getCloudBlacklist();
    Set<String> cloudBlackListFidSet = cloudBlackListMap.keySet();

    JSONArray clouds = getAppInfo();
    Set<String> result = new HashSet<>();
    for (int i = 0; i < clouds.size(); ++i) {
      JSONArray apps = clouds.getJSONArray(i);
      for (int j = 0; j < apps.size(); ++j) {
        JSONObject app = apps.getJSONObject(j);
        String id = app.getString("id");
        boolean isCloud = app.getBooleanValue("iscloud");

        // 黑名单中的云，跳过其下的应用
        if (isCloud && cloudBlackListFidSet.contains(id)) {
          break;
        }

        if (!isCloud) {
          result.add(id);
        }
      }
    }
    return result;
  }


  /**
   * Cached per session, user and app in the account-level cache. A null answer from the permission
   * service is stored as an empty set, so the service is not asked again while the entry stays
   * cached.
   */
  public static Set<String> getAllNoPermMenuIdsByAppId(Long userId, String appId) {
    String key = getKeyOfUserNoPermMenu(userId, appId);
    LocalMemoryCache cache = getLocalMemoryCache();
    @SuppressWarnings("unchecked")
    Set<String> value = (Set<String>) cache.get(key);
    if (value != null) {
      return value;
    }

    List<String> noPermMenuIds = PermissionServiceHelper.getAllNoPermMenuIdsByAppId(userId, appId);
    if (noPermMenuIds == null) {
      noPermMenuIds = new ArrayList<>(0);
    }

    Set<String> newValues = new HashSet<>(noPermMenuIds);
    cache.put(key, newValues);
    return newValues;
  }

  private static JSONArray getAppInfo() {
    long start = System.currentTimeMillis();
    PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(log);
    JSONArray resultApps = portalUtil.getAllAppsInSystem();// 所有注册的应用

    // If filtering fails, the failure is thrown on, so the unfiltered list is neither cached nor
    // shown.
    try {
      // 筛选出用户有权限的应用
      resultApps = portalUtil.getAppsFilters(false, AppSchemeType.USERSCHEME, resultApps);
    } catch (Exception e) {
      log.warn(e.getMessage());
      throw e;
    }
    log.info(String.format("ais--get can show app takes: %sms", System.currentTimeMillis() - start));
    return resultApps;
  }

  /**
   * 权限变化时重新加载可显示的应用
   */
  public static void checkAppListIsChange() {
    // On a reported change the visible-app set is rebuilt and overwrites the cached JSON;
    // otherwise the cached value stays and is read later by getCanShowAppPkidOfDBCenter.
    boolean change = isPermChange();
    if (change) {
      log.info("perm changed and reload AppPkidOfDBCenter");
      Set<String> result = doGetCanShowAppPkidOfDBCenter();
      putCache(getKeyOfCanShowApp(), SerializationUtils.toJsonString(result));
    }
  }


  /**
   * 粗粒度判断当前用户的权限是否变化
   */
  private static boolean isPermChange() {
    // On the first call the check stores the super-user flag and the app count and returns false.
    // If the flag later flips, the new flag is stored and true is returned without refreshing the
    // count. Otherwise a count that goes from "5" to "6" returns true.
    long userId = RequestContext.get().getCurrUserId();

    String keySuperUser = getKeyOfSuperUser();
    boolean superUser = PermissionServiceHelper.isSuperUser(userId);
    String superUserString = String.valueOf(superUser);
    String cachedSuperUser = getCache(keySuperUser);

    if (cachedSuperUser == null) {
      // 第一次，不用考虑权限的变化
      putCache(keySuperUser, superUserString);

      loadUserBizAppsSize();
      return false;
    }

    if (!superUserString.equals(cachedSuperUser)) {
      // 权限变化，须缓存
      putCache(keySuperUser, superUserString);
      return true;
    }

    // 只是判断业务应用的有没有变化
    String keyUserBizApps = getKeyOfUserBizApps();
    String cachedUserBizApps = getCache(keyUserBizApps);

    // The new count is stored before the comparison, so a change is reported once and the next
    // call compares against it. Only the count is compared, so replacing one app with another
    // reads as no change.
    String userBizAppsString = loadUserBizAppsSize();

    return !userBizAppsString.equals(cachedUserBizApps);
  }

  /**
   * Returns the current user's business-app count as a string and stores it under the session's
   * key.
   */
  private static String loadUserBizAppsSize() {
    long start = System.currentTimeMillis();
    List<String> userBizApps = PermissionServiceHelper
        .getUserBizApps(RequestContext.get().getCurrUserId());
    log.info(String.format("ais-perm getUserBizApps takes %s ms", System.currentTimeMillis() - start));
    String v = String.valueOf(userBizApps.size());
    putCache(getKeyOfUserBizApps(), v);
    return v;
  }

  /**
   * Every key includes the global session id, so values never cross sessions.
   */
  private static String getKeyOfUserNoPermMenu(Long userId, String appId) {
    RequestContext ctx = RequestContext.get();
    return String.format("ais.no.perm.menu.%s.%s.%s", ctx.getGlobalSessionId(), userId, appId);
  }

  private static String getKeyOfUserBizApps() {
    RequestContext ctx = RequestContext.get();
    return String.format("ais.perm.app.%s", ctx.getGlobalSessionId());
  }

  private static String getKeyOfSuperUser() {
    RequestContext ctx = RequestContext.get();
    return String.format("ais.perm.super.user.%s", ctx.getGlobalSessionId());
  }

  private static String getKeyOfCanShowApp() {
    RequestContext ctx = RequestContext.get();
    return String.format("ais.app.%s", ctx.getGlobalSessionId());
  }

  /**
   * Returns null when the key is absent; every putCache call in this class stores a String, so the
   * cast holds.
   */
  private static String getCache(String key) {
    Object value = getCache().get(key);
    if (value != null) {
      return (String) value;
    }
    return null;
  }

  private static void putCache(String key, String value) {
    getCache().put(key, value);
  }

  private static LocalMemoryCache getCache() {
    return CacheManager.get().getLocalCacheForSession();
  }


  private static LocalMemoryCache getLocalMemoryCache() {
    return CacheManager.get().getLocalMemoryCache(RequestContext.get().getAccountId(), CACHE_NUMBER,
        false, 60 * 60, 4);
  }



}
