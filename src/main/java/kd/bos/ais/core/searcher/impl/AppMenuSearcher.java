/*
 * Turns keyword hits on application menus into display results. The two query builders ask the
 * search index for menu documents by name. The postprocess step splits hits by "type" and reloads
 * each group from the database: server-registered menus from the metadata tables, and analysis
 * menus from the analysis tables joined with app and cloud names. Both groups are filtered by app
 * visibility, the user's hidden-menu list, per-app menu permissions and whether their parent nodes
 * still exist. The pack methods then turn the surviving row maps into thumbnails or one summary
 * group. Each action stores its open-menu parameters in the page cache under a random key.
 */
package kd.bos.ais.core.searcher.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.ais.core.db.AisQueryCache;
import kd.bos.ais.core.db.MenuCache;
import kd.bos.ais.core.db.PortalFunctionCache;
import kd.bos.ais.core.db.SearchActionParamCache;
import kd.bos.ais.core.searcher.BillFormSearcher;
import kd.bos.ais.core.searcher.IESDomainSearcher;
import kd.bos.ais.model.SearchAction;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.SearchAppMenuSummary;
import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.SearchSummary;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.action.ShowAppMenuParam;
import kd.bos.ais.model.searcher.AppMenuTypeEnum;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.model.searcher.SearchContext;
import kd.bos.ais.model.searcher.SearchParam;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.model.searcher.SearcherConstant;
import kd.bos.ais.model.vo.MenuSearchThumbnail;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.DBQueryUtil;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.OrmUtil;
import kd.bos.ais.util.UrlUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 应用菜单检索器
 */
public class AppMenuSearcher implements IESDomainSearcher {
    private static final Log log = LogFactory.getLog(AppMenuSearcher.class);
    /**
     * Row-map key holding the app FID; removeNoPermMenu groups rows by it and removeHideMenuNode
     * checks it as a parent node.
     */
    private static final String KEY_APP_FID = "appFid";
    private static final String COL_APP_FID = "FAPPFID";
    /**
     * Column alias for the app number; queryQingAppMenu and queryDevAppMenu both expose it so
     * getQingAppMenuById can join on it.
     */
    private static final String COL_APP_NUMBER = "FAPPNUMBER";
    private static final String COL_APP_NAME = "FAPPNAME";
    private static final String COL_CLOUD_NAME = "FCLOUDNAME";
    private static final String COL_NAME = "FNAME";
    /**
     * Alias of the direct parent menu id. It is also used as a row-map key so removeHideMenuNode
     * can read parents from both menu kinds.
     */
    private static final String COL_PARENT_MENU_ID = "FPARENTMENUID";
    private static final String COL_PARENT_MENU_ID2 = "FPARENTMENUID2";
    private static final String COL_FPUBLISH_ID = "FPUBLISHID";
    private static final String COL_QING_MENU_ID = "FQINGMENUID";
    private static final String COL_SCHEMA_ID = "FSCHEMAID";
    private static final String COL_CREATOR_ID = "FCREATORID";
    /**
     * Columns taken from the analysis side of the join in getQingAppMenuById; every name here must
     * be an alias selected by queryQingAppMenu.
     */
    private static final String[] QING_FIELDS = {COL_QING_MENU_ID, COL_FPUBLISH_ID,
            COL_APP_NUMBER, COL_APP_FID, COL_PARENT_MENU_ID, COL_PARENT_MENU_ID2,
            COL_SCHEMA_ID, COL_NAME, COL_CREATOR_ID};
    /**
     * Columns taken from the app side of the join; they must match aliases selected by
     * queryDevAppMenu.
     */
    private static final String[] DEV_FIELDS = {COL_APP_NAME, COL_CLOUD_NAME};

    /**
     * The returned number is also used as the index filter value in createQueryParam, so only
     * documents of this entity type are matched.
     */
    @Override
    public String getNumber() {
        return SearchTypeEnum.AppMenu.getNumber();
    }

    /**
     * Fast and full searches build the same single query; the two modes differ only in postprocess
     * and packing.
     */
    @Override
    public List<ESQueryParam> getFastResultQueryParam(SearchParam searchParam) {
        return createQueryParam(searchParam);
    }

    @Override
    public List<ESQueryParam> getFullResultQueryParam(SearchParam searchParam) {
        return createQueryParam(searchParam);
    }

    /**
     * The hit count is passed as the limit, so a group is cut only when the database returns more
     * rows than the index hits for it.
     */
    @Override
    public List<Map<String, Object>> fastResultPostprocess(SearchContext ctx, SearchTypeBO type,
                                                           List<Map<String, Object>> esDatas) {
        return appMenuPostprocess(esDatas, esDatas.size());
    }

    @Override
    public SearchThumbnail packFastResult(SearchTypeBO type, IPageCache pageCache, Map<String, Object> dbRow) {
        return packFastResult(pageCache, dbRow);
    }

    /**
     * Only the menu name is searched; prepareSearchField expands it into the index field names
     * used for matching.
     */
    private List<ESQueryParam> createQueryParam(SearchParam searchParam) {
        // 目前菜单的检索字段只有name
        String[] queryFields = BillFormSearcher.get()
                .prepareSearchField(Collections.singletonList("name"));
        return createQueryParam(searchParam.getKeyword(), queryFields);
    }

    /**
     * Returns exactly one query parameter. It is boosted as an app menu and restricted to
     * documents whose entity-name field equals getNumber().
     */
    private List<ESQueryParam> createQueryParam(String[] keywords, String[] queryFields) {
        // 需要的有返回字段
        List<String> resultFieldList = new ArrayList<>(queryFields.length + 5);
        resultFieldList.addAll(Arrays.asList(queryFields));
        // The entity name and primary-key fields are returned along with the searched fields. The
        // postprocess step reads the key to reload rows, and reads "type" to split the two menu
        // kinds.
        resultFieldList.add(DtsUtil.getEntityNameKey());
        resultFieldList.add(DtsUtil.getESPkidKey());
        resultFieldList.add("type");
        resultFieldList.add("appNumber");
        resultFieldList.add("formNumber");
        String[] resultField = resultFieldList.toArray(new String[0]);

        ESQueryParam param = new ESQueryParam();
        param.setBoost(FastResultBoostValue.APP_MENU);
        param.setFilterKey(DtsUtil.getEntityNameKey());
        param.setFilterValue(getNumber());
        param.setKeywords(keywords);
        param.setQueryFields(queryFields);
        param.setReturnFields(resultField);
        return Collections.singletonList(param);
    }

    /**
     * 从ES查询出应用菜单的所有数据后的处理
     */
    private List<Map<String, Object>> appMenuPostprocess(List<Map<String, Object>> rows, int limit) {
        // A null or empty hit list is returned as it is, without any database query.
        if (CollectionUtil.isNullOrEmpty(rows)) {
            return rows;
        }

        // 应用菜单分为服务端动态注册的应用菜单与轻分析动态注册的应用菜单
        Map<Object, List<Map<String, Object>>> menuGroup =
                BillFormSearcher.get().group(rows, "type");

        // Rows whose "type" is neither DEV nor QING fall into no group and are dropped. In the
        // result, server menus come first and analysis menus follow.
        List<Map<String, Object>> result = new ArrayList<>(rows.size());

        List<Map<String, Object>> devAppMenus = menuGroup.get(AppMenuTypeEnum.DEV.getType());
        if (!CollectionUtil.isNullOrEmpty(devAppMenus)) {
            result.addAll(devAppMenuPostprocess(devAppMenus, devAppMenus.size()));
        }

        List<Map<String, Object>> qingAppMenus = menuGroup.get(AppMenuTypeEnum.QING.getType());
        if (!CollectionUtil.isNullOrEmpty(qingAppMenus)) {
            // 轻分析菜单处理出错时不影响其他菜单的返回
            try {
                // Any exception from the analysis branch is logged and swallowed, so server menus
                // already added are still returned.
                result.addAll(qingAppMenuPostprocess(qingAppMenus, qingAppMenus.size()));
            } catch (Exception e) {
                // 保留日志方便排查
                log.warn("qing menu error. " + e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * Builds one thumbnail from a postprocessed row map. The same action object sits on the
     * thumbnail and in its summary, so both open the menu the same way.
     */
    private SearchThumbnail packFastResult(IPageCache pageCache, Map<String, Object> m) {
        String icon = UrlUtil.checkImgUrl((String) m.get("icon"));
        String menuId = (String) m.get("pkid");
        String menuName = (String) m.get("name");
        String appId = (String) m.get("appId");
        String appName = (String) m.get("appName");
        String cloudName = (String) m.get("cloudName");
        String type = (String) m.get("type");

        MenuSearchThumbnail thumbnail = new MenuSearchThumbnail();
        thumbnail.setTypeId(SearchTypeEnum.AppMenu.name());
        thumbnail.setTypeName(SearchTypeEnum.AppMenu.getDesc());
        thumbnail.setTitle(menuName);
        thumbnail.setSubTitle(appName);
        thumbnail.setIcon(icon);
        thumbnail.setApp(appName);
        thumbnail.setCloud(cloudName);

        // 菜单信息按如下方式要放在summary里
        SearchAppMenuSummary summary = new SearchAppMenuSummary();
        summary.setIcon(icon);
        summary.setName(menuName);
        summary.setApp(appName);
        summary.setCloud(cloudName);

        ShowAppMenuParam param = new ShowAppMenuParam();
        param.setType(type);
        param.setAppId(appId);
        param.setMenuId(menuId);
        param.setMenuName(menuName);
        param.setFormParam((String) m.get("formParam"));
        param.setQingMenuId((String) m.get("qingMenuId"));

        SearchAction action = new SearchAction();
        action.setKey(SearchActionEnum.SHOW_APP_MENU.getNumber());
        // The caption is loaded through the resource manager, so it follows the user's language.
        action.setCaption(ResManager.loadKDString("打开应用菜单", "AppMenuSearcher_0", "bos-ais-core"));
        // 参数存入页面缓存，action只携带缓存的key
        String uuid = UUID.randomUUID().toString();
        // Each call stores a new cache entry under a fresh UUID. The client only gets the key and
        // sends it back to open the menu.
        SearchActionParamCache.setShowAppMenuParam(pageCache, uuid, param);
        action.setArgs(uuid);

        thumbnail.setAction(action);
        summary.setAction(new SearchAction[]{action});
        thumbnail.setSummary(summary);

        return thumbnail;
    }

    /**
     * 处理从数据库查询到的服务端的动态产生的菜单的相关数据，目的是根据ES查询到的顺序进行排序
     */
    private List<Map<String, Object>> devAppMenuPostprocess(
            List<Map<String, Object>> rows, int limit) {
        // Returns a new empty list instead of querying with an empty IN clause.
        if (rows.isEmpty()) {
            return new ArrayList<>(0);
        }

        // Ids are taken in index hit order. After reloading, the database rows are sorted back
        // into this order by matching "pkid".
        List<Object> ids = OrmUtil.getColumnValue(rows, DtsUtil.getESPkidKey());
        List<Map<String, Object>> result = getDevMenuById(ids);
        // Reordering is needed because getDevMenuById returns rows grouped per app in hash-map
        // order, not in relevance order.
        CollectionUtil.orderByAnotherList(result, ids, "pkid");

        // Example: with 5 hits and 6 returned rows, only the first 5 in hit order are kept.
        if (result.size() > limit) {
            result = result.subList(0, limit);
        }
        return result;
    }

    /**
     * 根据菜单FID获取所有菜单
     *
     * @param ids 应用菜单fid
     * @return 应用菜单列表
     */
    public List<Map<String, Object>> getDevMenuById(List<Object> ids) {
        // An empty id list returns early; otherwise the IN clause built below would have no
        // placeholders.
        if (ids.isEmpty()) {
            return new ArrayList<>(0);
        }

        // The query joins each runtime menu with its localized name, its app's localized name, the
        // app record and the localized cloud name. All locale filters use the current language.
        long startTime = System.currentTimeMillis();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        // 菜单id
        sql.append("menu.FID as FID,");
        // The menu's parent id is selected so isMenuHidden and removeHideMenuNode can check the
        // parent.
        sql.append("menu.FPARENTID as ").append(COL_PARENT_MENU_ID).append(',');
        sql.append("menu.FAPPID as ").append(COL_APP_NUMBER).append(',');
        // 表单ID
        sql.append("menu.FFORMID as ").append("FORMID").append(',');
        sql.append("menu.FPARAMS as ").append("PARAMS").append(',');
        // 菜单名称
        sql.append("menul.FNAME as ").append(COL_NAME).append(',');
        sql.append("app.FID as ").append(COL_APP_FID).append(',');
        // 应用名称
        sql.append("appl.FNAME as ").append(COL_APP_NAME).append(',');
        // 应用所属云名称
        sql.append("cloudl.FNAME as ").append(COL_CLOUD_NAME).append(' ');

        // Every join is a LEFT JOIN, so a menu missing a name row still comes back with a null
        // name unless the WHERE clause drops it.
        sql.append("FROM T_META_MENURUNTIME menu ");
        sql.append("LEFT JOIN T_META_MENURUNTIME_L menul ON menu.FID=menul.FID ");
        // 多语言过滤条件
        sql.append(String.format("AND menul.FLOCALEID='%s' ", Lang.get().toString()));

        // The locale filter sits in the ON clause, so it narrows the joined name rows instead of
        // removing menus.
        sql.append("LEFT JOIN T_META_APPRUNTIME_L appl ON menu.FAPPID=appl.FAPPID ");
        // 多语言过滤条件
        sql.append(String.format("AND appl.FLOCALEID='%s' ", Lang.get().toString()));

        // The app record is matched by number through the localized app row, which gives the app
        // FID used for visibility and permission checks.
        sql.append("LEFT JOIN T_META_BIZAPP app ON app.FNUMBER = appl.FAPPID ");
        sql.append("LEFT JOIN T_META_BIZCLOUD_L cloudl on cloudl.FID = app.FBIZCLOUDID ");
        // 多语言过滤条件
        sql.append(String.format(" AND cloudl.FLOCALEID='%s' ", Lang.get().toString()));

        // Menus whose form id is a single space are excluded.
        sql.append("WHERE menu.FFORMID <> ' ' ");
        // 非特殊版本时排除指定云下的应用
        if (!AisQueryCache.isYzjSpecialVersion()) {
            // In that case, a fixed cloud id is excluded. Because this test is in the WHERE
            // clause, rows with no matching cloud row are also dropped, since a null fails the
            // inequality.
            sql.append("AND cloudl.FID <> '0B+E5YAC2OJF' ");
        }

        // 根据制定的菜单ID查询
        sql.append("AND menu.FID in (");
        // Example: three ids produce "?,?,?", bound in order from the params array below.
        sql.append(String.join(",", Collections.nCopies(ids.size(), "?")));
        sql.append(')');
        // Ids are bound as parameters, not concatenated into the SQL.
        Object[] params = ids.toArray();

        // 当前用户
        long userId = RequestContext.get().getCurrUserId();
        // A null hidden-menu list becomes an empty set, so the lookups in the row handler never
        // see null.
        Set<String> hideMenus = list2set(CardUtils.getHideMenus());
        // Only menus whose app FID is in this set survive the row handler.
        Set<String> canShowAppPkid = PortalFunctionCache.getCanShowAppPkidOfDBCenter();
        ResultSetHandler<List<Map<String, Object>>> action =
                devAppMenuPostprocessAction(hideMenus, canShowAppPkid);
        // Database filtering happens first, then permissions, then the parent-existence check.
        // Each later step only sees rows that passed the earlier ones.
        List<Map<String, Object>> result =
                DB.query(DBRoute.meta, sql.toString(), params, action);

        log.info(String.format("根据fid从数据库查询应用菜单，耗时：%s毫秒",
                System.currentTimeMillis() - startTime));

        // 移除无权限的菜单
        result = removeNoPermMenu(result, userId);

        // 移除隐藏的菜单
        result = removeHideMenuNode(result);
        // The order of the result comes from removeNoPermMenu's per-app grouping, so callers that
        // need hit order must sort it themselves.
        return result;
    }

    /**
     * The returned handler reads the whole result set. It skips rows from apps that are not
     * visible or menus that are hidden, and maps the rest into row maps.
     */
    private ResultSetHandler<List<Map<String, Object>>> devAppMenuPostprocessAction(
            Set<String> hideMenus, Set<String> canShowAppPkid) {
        return rs -> {
            int n = rs.getRow();
            List<Map<String, Object>> menus = new ArrayList<>(n);
            while (rs.next()) {
                // JDBC column labels are case-insensitive, so the aliases selected above can also
                // be read here under different casing, such as "formId".
                String menuId = rs.getString("FID");
                String parentMenuId = rs.getString(COL_PARENT_MENU_ID);
                String appFid = rs.getString(COL_APP_FID);
                String appNumber = rs.getString(COL_APP_NUMBER);
                // Visibility is checked before anything else is read, so a skipped row costs no
                // further cache lookups.
                if (!canShowAppPkid.contains(appFid)) {
                    // 非DB应用，直接屏蔽
                    continue;
                }
                // A menu is skipped when it or its direct parent is in the hidden set.
                if (isMenuHidden(hideMenus, menuId, parentMenuId)) {
                    continue;
                }

                String billFormNumber = rs.getString("formId");
                String params = rs.getString("params");

                Map<String, Object> menu = new HashMap<>();
                menu.put("type", AppMenuTypeEnum.DEV.getType());
                // The form number comes from the menu cache, using the raw form id and the menu's
                // params.
                menu.put("formNumber", MenuCache.getBillFormId(billFormNumber, params));
                menu.put("pkid", menuId);
                menu.put("name", rs.getString(COL_NAME));
                menu.put(KEY_APP_FID, appFid);
                menu.put("appId", appNumber);
                menu.put("appName", rs.getString(COL_APP_NAME));
                menu.put("cloudName", rs.getString(COL_CLOUD_NAME));
                // 父菜单id，用于移除隐藏节点
                menu.put(COL_PARENT_MENU_ID, parentMenuId);
                // Each map carries the keys read later by permission filtering, parent checks and
                // the pack methods.
                menus.add(menu);
            }
            return menus;
        };
    }

    /**
     * 移除当前用户无权限的服务端的动态注册的应用菜单
     *
     * @param menuList 原始应用菜单
     * @param userId   用户ID
     * @return 移除无权限菜单后的应用菜单
     */
    private List<Map<String, Object>> removeNoPermMenu(List<Map<String, Object>> menuList, long userId) {
        // Rows are grouped by app FID, so permissions are fetched in one batched call. A null app
        // FID turns into the key "null".
        Map<String, List<Map<String, Object>>> appMenuMap = new HashMap<>();

        for (Map<String, Object> row : menuList) {
            String key = String.valueOf(row.get(KEY_APP_FID));
            List<Map<String, Object>> valueList = appMenuMap.computeIfAbsent(key, e -> new ArrayList<>());
            valueList.add(row);
        }

        // The service returns, per app, the menu ids this user may not open.
        Map<String, Set<String>> noPermMenuMap =
                PermissionServiceHelper.getUserNoPermMenuByBatchApp(userId, appMenuMap.keySet());

        List<Map<String, Object>> result = new ArrayList<>(menuList.size());
        // The output follows HashMap iteration over apps, so rows are grouped per app and the
        // input order is lost.
        for (Map.Entry<String, List<Map<String, Object>>> e : appMenuMap.entrySet()) {
            Set<String> noPermMenuIds = noPermMenuMap.get(e.getKey());
            // Example: for apps A and B, if the result has only A, all of B's menus are removed.
            if (noPermMenuIds == null) {
                // 没有该应用的权限信息，其菜单全部排除
                continue;
            }

            for (Map<String, Object> row : e.getValue()) {
                String menuId = (String) row.get("pkid");
                // A menu is kept only when its "pkid" is not among the app's forbidden ids.
                if (!noPermMenuIds.contains(menuId)) {
                    result.add(row);
                }
            }
        }

        return result;
    }

    /**
     * HashSet lookups accept null, so a null menu or parent id simply counts as not hidden.
     */
    private boolean isMenuHidden(Set<String> hideMenus, String menuId, String parentMenuId) {
        return hideMenus.contains(menuId) || hideMenus.contains(parentMenuId);
    }

    /**
     * Returns true when any non-empty id among the two parents and the app is absent from the set
     * of existing nodes. Empty or null ids are ignored.
     */
    private static boolean isParentMenuHidden(Set<String> existParentIdSet,
                                              String appId,
                                              String parentId1,
                                              String parentId2) {
        // Example: parents "m1" and null with app "a1" and existing {m1, a1} returns false, so the
        // row is kept; if "m1" is missing, it returns true.
        if (!StringUtils.isEmpty(parentId1) && !existParentIdSet.contains(parentId1)) {
            return true;
        }
        if (!StringUtils.isEmpty(parentId2) && !existParentIdSet.contains(parentId2)) {
            return true;
        }
        // The app check runs last; it passes when the app id is empty or present.
        return !StringUtils.isEmpty(appId) && !existParentIdSet.contains(appId);
    }

    /**
     * 轻分析的应用菜单处理, 只有最终需要返回给前端的才去数据库查出具体内容.
     */
    private List<Map<String, Object>> qingAppMenuPostprocess(List<Map<String, Object>> rowList,
                                                             int limit) {
        // Returns nothing when there are no hits or when the analysis form is not available.
        if (rowList.isEmpty() || !isQingUseable()) {
            return new ArrayList<>(0);
        }

        // The index keys here are publish ids, so the lookup below passes false.
        List<Object> ids = OrmUtil.getColumnValue(rowList, DtsUtil.getESPkidKey());
        // Rows come back sorted by name, then regrouped per app by removeNoPermMenu. They are not
        // reordered to match the hits.
        List<Map<String, Object>> result = getQingAppMenuById(ids, false);

        // Only cuts when one publish id produces several menu rows and the total exceeds the hit
        // count.
        if (result.size() > limit) {
            result = result.subList(0, limit);
        }
        return result;
    }

    /**
     * 获取轻分析应用菜单（byMenuId为true时ids为菜单FID，否则为发布ID）
     */
    public List<Map<String, Object>> getQingAppMenuById(List<Object> ids, boolean byMenuId) {
        // Runs the same steps as getDevMenuById: query with visibility and hidden checks, then
        // permission filtering, then the parent-existence check.
        long startTime = System.currentTimeMillis();
        long userId = RequestContext.get().getCurrUserId();
        // The hidden set and visible app set are read once and shared by the whole row loop.
        Set<String> hideMenus = list2set(CardUtils.getHideMenus());
        Set<String> canShowAppPkid = PortalFunctionCache.getCanShowAppPkidOfDBCenter();
        String parentIdKey = "parentId";
        List<Map<String, Object>> result;
        // 轻分析应用菜单
        try (DataSet qingDS = queryQingAppMenu(ids, byMenuId)) {
            // 开发态应用数据
            try (DataSet devDS = queryDevAppMenu()) {
                // 按应用编码关联轻分析菜单与应用信息
                JoinDataSet joinDataSet = qingDS.join(devDS, JoinType.INNER);
                // The inner join keeps only analysis menus whose app number has an app row in the
                // current locale. Try-with-resources closes the joined set before the two source
                // sets.
                try (DataSet ds = joinDataSet.on(COL_APP_NUMBER, COL_APP_NUMBER)
                        .select(QING_FIELDS, DEV_FIELDS)
                        .finish()
                ) {
                    // The joined set must be fully read inside this block, because it is closed
                    // right after.
                    result = qingAppMenuPostprocessAction(
                            ds, hideMenus, canShowAppPkid, parentIdKey);
                }
            }
        }

        // The elapsed time covers both queries and the row mapping, but not the permission and
        // parent checks that follow.
        log.info(String.format("根据fid从数据库查询轻分析应用菜单，耗时：%s毫秒",
                System.currentTimeMillis() - startTime));

        // 移除无权限的菜单
        result = removeNoPermMenu(result, userId);

        // 移除隐藏的菜单
        result = removeHideMenuNode(result);
        // The result may be empty when every menu is filtered out; no exception is raised for
        // that.
        return result;
    }

    /**
     * Builds a union of two selects over published items of the requested ids. One select covers
     * items shared with the user or the user's roles, the other covers items the user created.
     * UNION and DISTINCT remove duplicates.
     */
    private DataSet queryQingAppMenu(List<Object> ids, boolean byMenuId) {
        long userId = RequestContext.get().getCurrUserId();
        // Role ids are only needed for the shared-item branch; with no roles, that branch checks
        // only the personal grant.
        Set<String> userRoleIds = PermissionServiceHelper.getRolesByUser(userId);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT DISTINCT ");
        // 轻分析菜单id
        sql.append("FID as ").append(COL_QING_MENU_ID).append(',');
        // 轻分析菜单所属应用id
        sql.append("FAPPID as ").append(COL_APP_FID).append(',');
        // 轻分析菜单所属应用编码
        sql.append("FAPPNUMBER as ").append(COL_APP_NUMBER).append(',');
        // 轻分析菜单的名字
        sql.append("FNAME as ").append(COL_NAME).append(',');
        // 轻分析发布id
        sql.append("FPUBLISHID as ").append(COL_FPUBLISH_ID).append(',');
        // 轻分析sechemaId
        sql.append("FSCHEMAID as ").append(COL_SCHEMA_ID).append(',');
        // 轻分析应用菜单的父菜单，可能为metamaster服务端的菜单，也可能是轻分析注册的菜单
        sql.append("FAPPMENUID as ").append(COL_PARENT_MENU_ID).append(',');
        // 轻分析应用菜单的父父菜单，同上
        sql.append("FAPPMENUID2 as ").append(COL_PARENT_MENU_ID2).append(',');
        // 创建人
        sql.append("FCREATORID as ").append(COL_CREATOR_ID).append(' ');
        // Both branches select the same nine columns in the same order, which UNION requires.
        sql.append("FROM  (");
        // 有权限的
        sql.append("SELECT am.FID, am.FAPPID, am.FAPPNUMBER, am.FPUBLISHID, ");
        sql.append("am.FAPPMENUID, am.FAPPMENUID2, ");
        sql.append("p.FNAME, p.FSCHEMAID, p.FCREATORID ");
        sql.append("FROM T_QING_PERMPUBLISH perm ");
        sql.append("INNER JOIN T_QING_PUBLISH p ON perm.FPUBLISHID=p.FID ");
        sql.append("LEFT JOIN T_QING_PUB_APP_MENU am ON am.FPUBLISHID=p.FID ");
        // Only publishes of type '0' are considered in the permission branch; the creator branch
        // has no type filter.
        sql.append("WHERE p.FTYPE='0' AND ");
        // 0标识个人用户权限, 1标识角色权限
        sql.append('(');
        // The user id is the first placeholder, matching the first value added to queryValue
        // below.
        sql.append("(perm.FVIEWERID=? AND perm.FTYPE='0') ");
        // The role IN group is added only when there are roles, and queryValue adds the role ids
        // under the same condition, so placeholders and values stay aligned.
        if (!CollectionUtil.isNullOrEmpty(userRoleIds)) {
            sql.append("OR (perm.FVIEWERID IN ")
                    .append(DBQueryUtil.packInQueryParam(userRoleIds.size()));
            sql.append(" AND perm.FTYPE='1') ");
        }
        sql.append(')');

        // The id filter goes either on the app-menu id or on the publish id, depending on what the
        // ids mean.
        if (byMenuId) {
            sql.append(" AND am.FID in ")
                    .append(DBQueryUtil.packInQueryParam(ids.size()));
        } else {
            sql.append(" AND p.FID in ")
                    .append(DBQueryUtil.packInQueryParam(ids.size()));
        }

        // 包含自己创建的
        sql.append("UNION  ");
        // The creator branch gives owners their own items even without a permission row.
        sql.append("SELECT am.FID, am.FAPPID, am.FAPPNUMBER, am.FPUBLISHID, ");
        sql.append("am.FAPPMENUID, am.FAPPMENUID2, ");
        sql.append("p.FNAME, p.FSCHEMAID, p.FCREATORID ");
        sql.append("FROM T_QING_PUBLISH p ");
        sql.append("left join T_QING_PUB_APP_MENU am on am.FPUBLISHID = p.FID ");
        // The second user-id placeholder comes before the second id group, matching the tail of
        // queryValue.
        sql.append("WHERE p.FCREATORID=? ");
        if (byMenuId) {
            sql.append("AND am.FID in ")
                    .append(DBQueryUtil.packInQueryParam(ids.size()));
        } else {
            sql.append("AND p.FID in ")
                    .append(DBQueryUtil.packInQueryParam(ids.size()));
        }


        // Rows with a null menu id come from publishes that have no app-menu row through the LEFT
        // JOIN, and they are removed here.
        sql.append(") t ");

        // 按名称升序排列
        sql.append("WHERE t.FID IS NOT NULL ORDER BY t.FNAME ASC  ");

        // The user id is bound as a string in both branches.
        String userIdString = String.valueOf(userId);
        List<Object> queryValue = new ArrayList<>();
        // Example: with 2 roles and 3 ids the values are user, role1, role2, id1, id2, id3, user,
        // id1, id2, id3. That is 10 values for 10 placeholders.
        queryValue.add(userIdString);
        if (!CollectionUtil.isNullOrEmpty(userRoleIds)) {
            queryValue.addAll(userRoleIds);
        }
        // The id list is added twice because both union branches filter by it.
        queryValue.addAll(ids);
        queryValue.add(userIdString);
        queryValue.addAll(ids);
        String algoKey = this.getClass().getName();
        // The class name is used as the data-set algorithm key, so this query and queryDevAppMenu
        // share it.
        return DB.queryDataSet(algoKey, DBRoute.qing, sql.toString(), queryValue.toArray());
    }

    /**
     * Returns one row per localized app in the current language, with its number and cloud name,
     * for joining with analysis menus.
     */
    private DataSet queryDevAppMenu() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        // 应用名称
        sql.append("appl.FNAME as ").append(COL_APP_NAME).append(',');
        // 应用编码
        sql.append("appl.FAPPID as ").append(COL_APP_NUMBER).append(',');
        // 应用所属云名称
        sql.append("cloudl.FNAME as ").append(COL_CLOUD_NAME).append(' ');

        // Starting from the localized app table, instead of the app table, is what makes the WHERE
        // clause limit rows to the current language.
        sql.append("FROM T_META_APPRUNTIME_L appl ");
        sql.append("LEFT JOIN T_META_BIZAPP app ON app.FNUMBER = appl.FAPPID ");
        sql.append("LEFT JOIN T_META_BIZCLOUD_L cloudl on cloudl.FID = app.FBIZCLOUDID ");
        // 多语言过滤条件
        sql.append(String.format(" AND cloudl.FLOCALEID='%s' ", Lang.get().toString()));
        // The cloud locale filter is in the ON clause of the cloud join, while the app locale
        // filter is here in WHERE.
        sql.append("WHERE ");
        // 多语言过滤条件
        sql.append(String.format("appl.FLOCALEID='%s' ", Lang.get().toString()));
        // 非特殊版本时排除指定云下的应用
        if (!AisQueryCache.isYzjSpecialVersion()) {
            // As in getDevMenuById, this WHERE condition also drops apps that have no matching
            // cloud row.
            sql.append("AND cloudl.FID <> '0B+E5YAC2OJF' ");
        }
        String algoKey = this.getClass().getName();
        // No parameters are bound; the locale values are formatted directly into the SQL.
        return DB.queryDataSet(algoKey, DBRoute.meta, sql.toString());
    }

    /**
     * Maps each joined row into the same row-map shape as server menus. It adds the second parent,
     * the analysis menu id and a JSON form parameter.
     */
    private List<Map<String, Object>> qingAppMenuPostprocessAction(DataSet ds,
                                                                   Set<String> hideMenus,
                                                                   Set<String> canShowAppPkid,
                                                                   String parentIdKey) {
        List<Map<String, Object>> menus = new ArrayList<>(16);
        while (ds.hasNext()) {
            Row row = ds.next();
            String parentMenuId = row.getString(COL_PARENT_MENU_ID);
            String parentMenuId2 = row.getString(COL_PARENT_MENU_ID2);
            String appFid = row.getString(COL_APP_FID);
            // Visibility is checked by app FID before the hidden-menu checks.
            if (!canShowAppPkid.contains(appFid)) {
                // 非DB应用，直接屏蔽
                continue;
            }
            // The analysis menu and both its parents are checked against the hidden set here.
            if (isMenuHidden(hideMenus, row.getString(COL_QING_MENU_ID), parentMenuId)
                    || hideMenus.contains(parentMenuId2)) {
                continue;
            }
            // The publish id becomes "pkid", the same key the index hits carry for analysis menus.
            String publishId = row.getString(COL_FPUBLISH_ID);
            String appNumber = row.getString(COL_APP_NUMBER);
            String name = row.getString(COL_NAME);

            Map<String, Object> menu = new HashMap<>();
            menu.put("type", AppMenuTypeEnum.QING.getType());
            menu.put("formNumber", SearcherConstant.QING_APP_MENU_FORM_ID);
            menu.put("pkid", publishId);
            menu.put(COL_PARENT_MENU_ID, parentMenuId);
            menu.put(COL_PARENT_MENU_ID2, parentMenuId2);
            menu.put("name", name);
            menu.put("appId", appNumber);
            menu.put(KEY_APP_FID, appFid);
            menu.put("appName", row.getString(COL_APP_NAME));
            menu.put("cloudName", row.getString(COL_CLOUD_NAME));
            // The analysis menu id is kept apart from "pkid" so the open action can carry both.
            menu.put("qingMenuId", row.getString(COL_QING_MENU_ID));
            String schemaId = row.getString(COL_SCHEMA_ID);

            // The form parameter bundles the publish id, caption, schema id and creator id for the
            // analysis form.
            Map<String, String> params = new HashMap<>(7);
            params.put("publishId", publishId);
            params.put("caption", name);
            params.put("schemaId", schemaId);
            params.put("userId", row.getString(COL_CREATOR_ID));
            // The parameter is stored as a JSON string and passed unchanged into ShowAppMenuParam
            // by the pack methods.
            String formParam = SerializationUtils.toJsonString(params);
            menu.put("formParam", formParam);
            menus.add(menu);
        }
        return menus;
    }

    /**
     * Keeps only rows whose non-empty parent ids and app FID still exist as runtime nodes. One
     * query checks all rows.
     */
    private List<Map<String, Object>> removeHideMenuNode(List<Map<String, Object>> list) {
        // A null or empty list is returned as it is.
        if (CollectionUtil.isNullOrEmpty(list)) {
            return list;
        }

        long startTime = System.currentTimeMillis();

        // 所有隐藏的菜单将排除出菜单
        List<Object> parentIdList = OrmUtil.getColumnValue(list, COL_PARENT_MENU_ID);
        // Server rows never set the second-parent key, so this column adds nothing for them.
        List<Object> parentId2List = OrmUtil.getColumnValue(list, COL_PARENT_MENU_ID2);
        List<Object> appIdList = OrmUtil.getColumnValue(list, KEY_APP_FID);
        // Both parent columns go into one list, so the SQL needs only one IN group for menu ids.
        parentIdList.addAll(parentId2List);

        // When either list is empty, no check is run and the input is returned unchanged.
        if (CollectionUtil.isNullOrEmpty(parentIdList) || CollectionUtil.isNullOrEmpty(appIdList)) {
            return list;
        }

        // The placeholder counts must equal the list sizes, because params below is filled in the
        // same order.
        String idSql = String.join(",", Collections.nCopies(parentIdList.size(), "?"));
        String appIdSql = String.join(",", Collections.nCopies(appIdList.size(), "?"));

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FID ");
        sql.append("FROM T_META_MENURUNTIME ");
        sql.append("WHERE FID in (");
        sql.append(idSql);
        sql.append(')');
        sql.append(" union ");
        // The second select returns app ids that appear as a parent of some runtime menu and also
        // exist in the app runtime table.
        sql.append("SELECT FPARENTID FROM T_META_MENURUNTIME ");
        sql.append("WHERE ");
        sql.append("FPARENTID in (");
        sql.append(appIdSql);
        sql.append(')');
        sql.append(" AND FPARENTID IN (SELECT FID FROM T_META_APPRUNTIME) ");
        // Reads the first column of every row; the union gives existing menu ids and existing app
        // ids in one list.
        ResultSetHandler<List<String>> action = rs -> {
            List<String> menus = new ArrayList<>(rs.getRow());
            while (rs.next()) {
                menus.add(rs.getString(1));
            }
            return menus;
        };
        // Parent ids fill the front of the array and app ids the rest, in the same order as the
        // two IN groups in the SQL.
        Object[] params = new Object[parentIdList.size() + appIdList.size()];
        Object[] parentIdArray = parentIdList.toArray();
        Object[] appIdArray = appIdList.toArray();
        System.arraycopy(parentIdArray, 0, params, 0, parentIdArray.length);
        System.arraycopy(appIdArray, 0, params,
                parentIdArray.length, appIdArray.length);
        List<String> existedParentIdList =
                DB.query(DBRoute.meta, sql.toString(), params, action);
        // A set gives constant-time lookups for the per-row check below.
        Set<String> existParentIdSet = new HashSet<>(existedParentIdList);

        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : list) {
            String parentId1 = (String) item.get(COL_PARENT_MENU_ID);
            String parentId2 = (String) item.get(COL_PARENT_MENU_ID2);
            String appId = (String) item.get(KEY_APP_FID);
            // 只要父菜单或父父菜单隐藏，当前菜单就隐藏
            if (!isParentMenuHidden(existParentIdSet, appId, parentId1, parentId2)) {
                // Surviving rows keep their input order.
                result.add(item);
            }
        }
        // The elapsed time covers the existence query and the filtering loop.
        log.info(String.format("移除隐藏的应用菜单，耗时：%s毫秒",
                System.currentTimeMillis() - startTime));
        return result;
    }

    /**
     * 简单判断轻分析是否可用.
     * 需要判断轻分析的表单是否存在才能使用轻分析功能. 避免出现前端显示轻分析菜单后点击不出来.
     *
     * @return true 可用/false不可用
     */
    private static boolean isQingUseable() {
        // The result is not cached, so every analysis search checks the form again.
        boolean result = doIsQingUseable();
        if (!result) {
            log.info("Qing is not useable. Don't show qing app menu.");
        }
        return result;
    }

    /**
     * Analysis menus are usable only when a form configuration exists for their form id.
     */
    private static boolean doIsQingUseable() {
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig(SearcherConstant.QING_APP_MENU_FORM_ID);
            return formConfig != null;
        } catch (Exception e) {
            // A failed lookup counts as not usable, so callers get an empty analysis list instead
            // of an error.
            log.warn(e);
            return false;
        }
    }

    /**
     * A null list becomes an empty mutable set; duplicates collapse.
     */
    private Set<String> list2set(List<String> list) {
        if (list == null) {
            return new HashSet<>(0);
        }
        return new HashSet<>(list);
    }

    /**
     * The full search uses the same grouping, reloading and filtering as the fast search.
     */
    @Override
    public List<Map<String, Object>> fullResultPostprocess(SearchContext ctx, SearchTypeBO type,
                                                           List<Map<String, Object>> esDatas) {
        return appMenuPostprocess(esDatas, esDatas.size());
    }

    /**
     * All menus are packed into a single result group, so the returned list always has one
     * element.
     */
    @Override
    public List<SearchResultItem> packFullResult(SearchTypeBO type, IPageCache pageCache,
                                                 List<Map<String, Object>> dbRows) {
        return Collections.singletonList(packFullResult(dbRows, pageCache));
    }

    /**
     * A null row list gives a group with no content and a count of 0.
     */
    private SearchResultItem packFullResult(List<Map<String, Object>> appMenu, IPageCache pageCache) {
        if (appMenu == null) {
            appMenu = new ArrayList<>(0);
        }
        SearchResultItem result = new SearchResultItem();
        List<SearchSummary> content = new ArrayList<>(appMenu.size());
        // Each menu gets its own summary, action and page-cache entry, under a fresh key for every
        // row.
        for (Map<String, Object> m : appMenu) {
            String icon = UrlUtil.checkImgUrl((String) m.get("icon"));
            String menuId = (String) m.get("pkid");
            String menuName = (String) m.get("name");
            String appId = (String) m.get("appId");
            String appName = (String) m.get("appName");
            String type = (String) m.get("type");
            SearchAppMenuSummary summary = new SearchAppMenuSummary();
            summary.setIcon(icon);
            summary.setName(menuName);
            summary.setApp(appName);
            summary.setCloud((String) m.get("cloudName"));

            ShowAppMenuParam param = new ShowAppMenuParam();
            param.setType(type);
            param.setAppId(appId);
            param.setMenuId(menuId);
            param.setMenuName(menuName);
            param.setFormParam((String) m.get("formParam"));
            param.setQingMenuId((String) m.get("qingMenuId"));

            SearchAction action = new SearchAction();
            action.setKey(SearchActionEnum.SHOW_APP_MENU.getNumber());
            action.setCaption(ResManager.loadKDString("打开应用菜单", "AppMenuSearcher_0", "bos-ais-core"));
            // 参数存入页面缓存，action只携带缓存的key
            String uuid = UUID.randomUUID().toString();
            SearchActionParamCache.setShowAppMenuParam(pageCache, uuid, param);
            action.setArgs(uuid);

            summary.setAction(new SearchAction[]{action});
            content.add(summary);
        }
        result.setContent(content);
        // The count is the number of packed summaries, taken after every filtering step.
        result.setCount(content.size());
        result.setName(SearchTypeEnum.AppMenu.getDesc());
        result.setType(SearchTypeEnum.AppMenu.name());
        return result;
    }

}
