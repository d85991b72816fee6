/*
 * Finds the menu entry that opens the list form for a given entity. getEntityMenu first checks a
 * per-thread cache. Next it checks a per-session menu list held in an account-level local memory
 * cache. On a miss it runs two queries: one finds the form metadata bound to the entity, and one
 * reads all list-type runtime menus; the two are then joined. Rows are kept only for apps in
 * PortalFunctionCache's visible set, and AppTop1Service picks one menu from the list. If the
 * picked menu is no longer found in app metadata, the list is reloaded once without reading the
 * session cache.
 */
package kd.bos.ais.core.db;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ais.core.searcher.AppTop1Service;
import kd.bos.ais.model.form.MenuModel;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MenuCache {
  private static Log log = LogFactory.getLog(MenuCache.class);

  /**
   * Column aliases shared by both queries, the join and the row reads; KEY_NUMBER and KEY_FORM_ID
   * are the join columns, so renaming an alias means changing the SQL, the select lists and the
   * row reads together.
   */
  private static final String KEY_PKID = "id";
  private static final String KEY_NAME = "name";
  private static final String KEY_NUMBER = "number";

  // 实体单据配置了BD字段
  private static final String KEY_BASE_DATA_FIELD = "basedatafield";
  private static final String KEY_FORM_ID = "formId";

  // 需要显示肯定会出现的字段
  private static final String KEY_APP_FID = "appFid";
  private static final String KEY_APP_NUMBER = "appNumber";
  private static final String KEY_APP_NAME = "appName";
  private static final String KEY_CLOUD_NAME = "cloudName";

  /**
   * Marker stored in the thread cache for an entity with no menu, so a repeated miss in the same
   * thread does not query again.
   */
  private static final MenuModel EMPTY_VALUE = new MenuModel();

  private MenuCache() {

  }

  /**
   * Wraps the lookup only to log its elapsed time; returns null when no visible menu opens the
   * entity's list.
   */
  public static MenuModel getEntityMenu(String entityNumber) {
    long start = System.currentTimeMillis();
    MenuModel result = doGetEntityMenu(entityNumber);
    log.info(String.format("doGetEntityMenu takes %s ms", System.currentTimeMillis() - start));
    return result;
  }

  private static MenuModel doGetEntityMenu(String entityNumber) {
    // 以罕见的实体名字达到缓存的目的
    String key = "ais_menu_" + entityNumber;
    // The thread cache key uses the entity number as passed, before any getBillFormId mapping.
    MenuModel menuModel = (MenuModel) ThreadCache.get(key);
    if (menuModel == null) {
      MenuModel value = getEntityMenuWithSessionCache(entityNumber);
      if (value == null) {
        ThreadCache.put(key, EMPTY_VALUE);
      } else {
        ThreadCache.put(key, value);
      }
      return value;
    } else if (menuModel.getBillFormId() == null) {
      return null;
    }
    return menuModel;
  }

  /**
   * Takes the top pick from the session-cached list and checks it against app metadata. If the
   * menu is gone, the list is queried and cached again, and the new top pick is returned without a
   * second check.
   */
  private static MenuModel getEntityMenuWithSessionCache(String entityNumber) {
    MenuModel menu = AppTop1Service.getTop1(getEntityListMenu(entityNumber, false));
    if (menu == null) {
      return null;
    }
    if (isMenuExist(menu.getAppNumber(), menu.getMenuId())) {
      // 菜单存在
      return menu;
    } else {
      // 菜单和缓存数据不一致了，强行刷新一次缓存
      return AppTop1Service.getTop1(getEntityListMenu(entityNumber, true));
    }
  }

  /**
   * Any exception from the metadata lookup is logged and counts as a missing menu, which makes the
   * caller reload the list.
   */
  private static boolean isMenuExist(String appNumber, String menuId) {
    try {
      AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appNumber, menuId);
      return menu != null;
    } catch (Exception e) {
      log.warn(e);
    }
    return false;
  }


  /**
   * Maps the user and admin-org entities, compared without regard to case, to their own list
   * forms; e.g. "BOS_User" gives "bos_usertreelistview", and any other number comes back
   * unchanged.
   */
  private static String getBillFormId(String entityNumber) {
    if ("bos_user".equalsIgnoreCase(entityNumber)) {
      return "bos_usertreelistview";
    } else if ("bos_adminorg".equalsIgnoreCase(entityNumber)) {
      return "bos_adminorg_structure";
    } else {
      return entityNumber;
    }
  }

  /**
   * 特殊单据转换为对应的列表表单，否则取参数中的 billFormId
   */
  public static String getBillFormId(String formId, String params) {
    // A mapped special entity wins over params. Otherwise params is parsed as a JSON object and
    // its "billFormId" entry is used when present; e.g. formId "a" with {"billFormId":"b"} gives
    // "b", and with {} gives "a".
    String fixedForm = getBillFormId(formId);
    if (!fixedForm.equals(formId)) {
      // 单据转换过了
      return fixedForm;
    }
    if (params == null || params.isEmpty()) {
      return formId;
    }

    @SuppressWarnings("unchecked")
    Map<String, String> m = SerializationUtils.fromJsonString(params, Map.class);
    String billFormId = m.get("billFormId");
    if (billFormId != null) {
      return billFormId;
    }
    return formId;
  }

  /**
   * The cache key comes from the entity number as passed, but the query uses the mapped list form,
   * so "bos_user" is cached under its own key and searched as "bos_usertreelistview". With reload
   * true the cache is not read but is still overwritten. An empty list is cached too, so later
   * calls in the session skip the query.
   */
  private static List<MenuModel> getEntityListMenu(String entityNumber, boolean reload) {

    String key = getKey(entityNumber);
    if (!reload) {
      List<MenuModel> value = getCache(key);
      if (value != null) {
        return value;
      }
    }

    entityNumber = getBillFormId(entityNumber);

    List<MenuModel> menus = queryEntityListMenu(entityNumber);
    putCache(key, menus);
    return menus;
  }

  private static List<MenuModel> queryEntityListMenu(String entityNumber) {
    // 执行数据查询、封装
    try (DataSet billFormDS = queryBillFormByEntity(entityNumber)) {
      try (DataSet menuDS = queryAppMenuOfListByBillFormId()) {
        // The inner join keeps only menus whose form id equals the number of a form bound to the
        // entity; the select takes every column from the menu side.
        JoinDataSet joinDataSet = billFormDS
            .join(menuDS, JoinType.INNER);
        try (DataSet ds = joinDataSet
            .on(KEY_NUMBER, KEY_FORM_ID)
            .select(new String[0], new String[]{
                KEY_PKID,
                KEY_NAME,
                KEY_APP_FID,
                KEY_APP_NUMBER,
                KEY_FORM_ID,
                KEY_APP_NAME,
                KEY_CLOUD_NAME
            }).finish()) {
          Set<String> appFidSet = PortalFunctionCache.getCanShowAppPkidOfDBCenter();
          Set<String> hasCheckMenuIdSet = new HashSet<>(20);
          List<MenuModel> menus = new ArrayList<>(16);
          while (ds.hasNext()) {
            Row r = ds.next();

            String menuId = r.getString(KEY_PKID);
            String appFid = r.getString(KEY_APP_FID);
            String billFormNumber = r.getString(KEY_FORM_ID);
            // add runs first, so a menu id is marked as seen even when its app is not visible, and
            // later rows with that id are skipped either way.
            if (hasCheckMenuIdSet.add(menuId) && appFidSet.contains(appFid)) {
              MenuModel menu = new MenuModel();
              menu.setName(r.getString(KEY_NAME));
              menu.setMenuId(menuId);
              menu.setBillFormId(billFormNumber);
              menu.setAppFid(appFid);
              menu.setAppNumber(r.getString(KEY_APP_NUMBER));
              menu.setAppName(r.getString(KEY_APP_NAME));
              menu.setCloudName(r.getString(KEY_CLOUD_NAME));
              menus.add(menu);
            }
          }
          return menus;
        }
      }
    }
  }


  /**
   * Finds the numbers of form metadata whose basedatafield holds the id of the entity with this
   * number. Form metadata is read with no filter and narrowed only by the inner join, and the
   * result has the single form number column.
   */
  private static DataSet queryBillFormByEntity(String entityNumber) {
    long start = System.currentTimeMillis();
    String entitySelectFields = String.format("%s,%s", KEY_NUMBER, KEY_PKID);
    String formSelectFields = String.format("%s,%s", KEY_NUMBER, KEY_BASE_DATA_FIELD);
    QFilter[] entityQFilters = new QFilter[]{new QFilter(KEY_NUMBER, "=", entityNumber)};
    QFilter[] formQFilters = null;
    String algoKey = MenuCache.class.getName();
    // The joined result reads both source data sets when the caller iterates it, so they are not
    // closed here; the caller closes the result.
    DataSet entityDataSet = QueryServiceHelper
        .queryDataSet(algoKey, "bos_entitymeta", entitySelectFields,
            entityQFilters, null);
    DataSet formDataSet = QueryServiceHelper
        .queryDataSet(algoKey, "bos_formmeta", formSelectFields,
            formQFilters, null);
    JoinDataSet joinDataSet = formDataSet.join(entityDataSet, JoinType.INNER);
    DataSet result = joinDataSet
        .on(KEY_BASE_DATA_FIELD, KEY_PKID)
        .select(new String[]{KEY_NUMBER}, null).finish();
    log.info(String.format("queryBillFormByEntity takes %s ms",
        System.currentTimeMillis() - start));
    return result;
  }


  /**
   * Reads every runtime menu whose parameter type is ListShowParameter, across all apps. Menu, app
   * and cloud names are taken in the current language from Lang.get(), and the left joins keep a
   * menu whose name row is missing, with those columns left null.
   */
  private static DataSet queryAppMenuOfListByBillFormId() {
    long startTime = System.currentTimeMillis();
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT menu.FID as ").append(KEY_PKID).append(", ");
    sql.append("menu.fformid as ").append(KEY_FORM_ID).append(", ");
    sql.append("menul.fname as ").append(KEY_NAME).append(", ");

    sql.append("app.fid as ").append(KEY_APP_FID).append(", ");
    sql.append("app.fnumber as ").append(KEY_APP_NUMBER).append(", ");
    sql.append("appl.fname as ").append(KEY_APP_NAME).append(", ");

    sql.append("cloudl.fname as ").append(KEY_CLOUD_NAME).append(' ');

    sql.append("FROM T_META_MENURUNTIME menu ");
    sql.append("LEFT JOIN T_META_MENURUNTIME_L menul ON menu.FID=menul.FID ");
    sql.append(String.format("AND menul.FLOCALEID='%s' ", Lang.get().toString()));

    sql.append("LEFT JOIN T_META_APPRUNTIME_L appl ON menu.FAPPID=appl.FAPPID ");
    sql.append(String.format("AND appl.FLOCALEID='%s' ", Lang.get().toString()));

    // The app row is matched through the localized app row's FAPPID against the app number, so a
    // menu whose app has no name row in the current language gets null app columns.
    sql.append("LEFT JOIN T_META_BIZAPP app ON app.FNUMBER = appl.FAPPID ");

    // 查询云概念的名字
    sql.append("LEFT JOIN T_META_BIZCLOUD_L cloudl on cloudl.FID = app.FBIZCLOUDID ");
    sql.append(String.format(" AND cloudl.FLOCALEID='%s' ", Lang.get().toString()));

    sql.append("WHERE fparamtype = 'ListShowParameter' ");

    DataSet ds = DB.queryDataSet("ais.getAppMenuOfListByBillFormId", DBRoute.meta, sql.toString(), null);
    log.info(String.format("queryAppMenuOfListByBillFormId takes %sms",
        System.currentTimeMillis() - startTime));
    return ds;
  }


  /**
   * Scoped by global session id, so each session keeps its own menu lists; RequestContext must be
   * set on the calling thread.
   */
  private static String getKey(String entityNumber) {
    RequestContext ctx = RequestContext.get();
    return String.format("ais.menus.%s.%s", ctx.getGlobalSessionId(), entityNumber);
  }

  @SuppressWarnings("unchecked")
  private static List<MenuModel> getCache(String key) {
    return (List<MenuModel>) getCache().get(key);
  }

  private static void putCache(String key, List<MenuModel> value) {
    getCache().put(key, value);
  }

  private static LocalMemoryCache getCache() {
    return getLocalMemoryCache("ais.menu");
  }

  /**
   * The config is built on every call; the factory returns this account's cache under this number,
   * creating it with a one-hour timeout if it does not exist.
   */
  private static LocalMemoryCache getLocalMemoryCache(String number) {
    CacheConfigInfo info = new CacheConfigInfo();
    info.setTimeout(60 * 60);
    info.setMaxMemSize(300);

    return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(),
            number,
            info);
  }

}
