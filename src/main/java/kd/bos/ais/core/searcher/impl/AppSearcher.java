/*
 * Answers application searches in two passes: it builds one Elasticsearch query that matches the
 * keyword against the prepared "name" field and keeps only documents whose entity name equals the
 * App type number. It then reloads the matched ids from the metadata database in the current
 * language and drops apps missing from the portal's showable set. Each remaining row is packed
 * into either a thumbnail for fast results or a summary for full results. Fast and full searches
 * build the same query and run the same database step, so they differ only in how rows are packed.
 */
package kd.bos.ais.core.searcher.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ais.core.db.AisQueryCache;
import kd.bos.ais.core.db.PortalFunctionCache;
import kd.bos.ais.core.searcher.BillFormSearcher;
import kd.bos.ais.core.searcher.IESDomainSearcher;
import kd.bos.ais.model.SearchAction;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.SearchAppSummary;
import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.SearchSummary;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.model.searcher.SearchContext;
import kd.bos.ais.model.searcher.SearchParam;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.model.vo.MenuSearchThumbnail;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.OrmUtil;
import kd.bos.ais.util.UrlUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 应用检索
 **/
public class AppSearcher implements IESDomainSearcher{
    private static Log log = LogFactory.getLog(AppSearcher.class);
    /**
     * Column aliases shared by the SQL builder and the row reader in postprocess; changing one
     * side alone would make rs.getString fail to find the column.
     */
    private static final String COL_APP_NUMBER = "FAPPNUMBER";
    private static final String COL_CLOUD_NAME = "FCLOUDNAME";
    private static final String COL_NAME = "FNAME";

    @Override
    public String getNumber() {
        return SearchTypeEnum.App.getNumber();
    }

    /**
     * Fast and full searches send the same query; only the later packing step tells them apart.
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
     * 快速结果的后置处理 从关系型数据库获取主数据
     * @param type 类型
     * @param esDatas ES数据
     * @return
     */
    @Override
    public List<Map<String, Object>> fastResultPostprocess(
            SearchContext ctx, SearchTypeBO type,
            List<Map<String, Object>> esDatas) {
        // Both callers pass the ES hit count as the limit, so the final list is never cut shorter
        // than the number of ES hits.
        return postprocess(esDatas, esDatas.size());
    }

    /**
     * 包装快速检索结果
     * @param type 类型
     * @param pageCache 当前页面缓存
     * @param dbRow 数据库主数据
     * @return
     */
    @Override
    public SearchThumbnail packFastResult(SearchTypeBO type, IPageCache pageCache, Map<String, Object> dbRow) {
        return packFastResult(dbRow);
    }

    //==========================后处理阶段，需要数据库应用数据====================
    /**
     * 根据 ES 查询的 fid，从数据库中查询应用。返回数据抽象为结果模型
     * @param esDatas ES 检索数据列表
     * @param limit 数量上限
     * @return 应用原始数据结果模型列表
     */
    private List<Map<String,Object>> postprocess(List<Map<String,Object>> esDatas, int limit){
        // A null or empty list is returned as it is, so no SQL with an empty IN clause is built.
        if (CollectionUtil.isNullOrEmpty(esDatas)) {
            return esDatas;
        }
        long startTime = System.currentTimeMillis();
        // Ids are collected in ES hit order; that order is restored on the database rows further
        // down.
        final List<Object> ids = OrmUtil.getColumnValue(esDatas, DtsUtil.getESPkidKey());
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("app.FID as FID,");
        sql.append("app.FIMAGE as FIMAGE,");
        sql.append("app.fappid as ").append(COL_APP_NUMBER).append(',');
        sql.append("appl.FNAME as ").append(COL_NAME).append(',');
        sql.append("appl.FDESCRIPTION as FDESCRIPTION,");
        sql.append("cloudl.FNAME as ").append(COL_CLOUD_NAME).append(' ');
        sql.append("FROM T_META_APPRUNTIME app ");
        sql.append("LEFT JOIN T_META_APPRUNTIME_L appl ON app.FAPPID=appl.FAPPID ");
        // The locale goes into both joins rather than the WHERE clause, so an app with no
        // translation in the current language is still returned, with null name or description.
        sql.append(String.format(" AND appl.FLOCALEID='%s' ", Lang.get().toString()));
        sql.append("LEFT JOIN T_META_BIZCLOUD_L cloudl ON app.FCLOUDID=cloudl.FID  ");
        sql.append(String.format(" AND cloudl.FLOCALEID='%s' ", Lang.get().toString()));
        sql.append("WHERE ");
        // Unless AisQueryCache.isYzjSpecialVersion() returns true, apps whose cloud id equals this
        // fixed value are left out of the results.
        if (!AisQueryCache.isYzjSpecialVersion()) {
            sql.append("app.FCLOUDID <> '0B+E5YAC2OJF' AND ");
        }
        sql.append("app.FID in (");
        // One placeholder per id keeps the ids as bound parameters; for 3 ids this appends
        // "?,?,?".
        sql.append(String.join(",", Collections.nCopies(ids.size(), "?")));
        sql.append(')');
        final Object[] params = ids.toArray();
        // Read once before the query, then used as a filter inside the row handler.
        final Set<String> canShowAppPkid = PortalFunctionCache.getCanShowAppPkidOfDBCenter();
        ResultSetHandler<List<Map<String, Object>>> action = (rs) -> {
            // The row number is only an initial capacity; the list grows as rows are added.
            int n = rs.getRow();
            List<Map<String, Object>> apps = new ArrayList<>(n);
            while (rs.next()) {
                String fid = rs.getString("FID");
                // Rows the database returns but whose FID is not in the showable set are skipped,
                // so the result can be shorter than the id list.
                if (canShowAppPkid.contains(fid)) {
                    Map<String, Object> app = new HashMap<>();
                    app.put("pkid", fid);
                    app.put("name", rs.getString(COL_NAME));
                    app.put("number", rs.getString(COL_APP_NUMBER));
                    app.put("icon", rs.getString("FIMAGE"));
                    app.put("desc", rs.getString("FDESCRIPTION"));
                    app.put("cloudName", rs.getString(COL_CLOUD_NAME));
                    apps.add(app);
                }
            }
            return apps;
        };
        // The query runs on the meta route, and the handler turns the rows into maps keyed pkid,
        // name, number, icon, desc and cloudName, the keys the pack methods read.
        List<Map<String, Object>> result = DB.query(DBRoute.meta, sql.toString(), params, action);
        log.info(String.format("根据fid从数据库查询应用，耗时：%s毫秒", System.currentTimeMillis() - startTime));
        // 将数据按照ES排序
        CollectionUtil.orderByAnotherList(result, ids, "pkid");
        if (result.size() > limit) {
            // 根据指定数量上限限制结果
            result = result.subList(0, limit);
        }
        return result;
    }

    //==========================前处理阶段，基于原始字符串构造出查询ES的请求模型====================

    /**
     * 根据原始检索参数，创建ES查询对象
     * @param searchParam 原始检索参数
     * @return ES查询对象
     */
    private List<ESQueryParam> createQueryParam(SearchParam searchParam) {
        //应用检索只使用name字段
        String[] queryFields =
                BillFormSearcher.get().prepareSearchField(Collections.singletonList("name"));
        return createQueryParam(searchParam.getKeyword(), queryFields);
    }


    /**
     * 创建ES查询对象，按应用类型过滤
     * @param keywords 查询ES的关键词
     * @param queryFields 查询ES时使用到的字段
     * @return ES查询对象
     */
    private List<ESQueryParam> createQueryParam(String[] keywords, String[] queryFields) {
        // The returned fields are the query fields plus the entity name key, the ES primary-key
        // key, appNumber and formNumber. postprocess needs the primary-key value to find each app.
        List<String> resultFieldList = new ArrayList<>(queryFields.length + 2);
        for (String s : queryFields) {
            resultFieldList.add(s);
        }
        resultFieldList.add(DtsUtil.getEntityNameKey());
        resultFieldList.add(DtsUtil.getESPkidKey());
        resultFieldList.add("appNumber");
        resultFieldList.add("formNumber");
        String[] resultField = resultFieldList.toArray(new String[resultFieldList.size()]);

        ESQueryParam param = new ESQueryParam();
        // The filter on the entity name key with the App type number limits ES hits to application
        // documents.
        param.setBoost(FastResultBoostValue.APP);
        param.setFilterKey(DtsUtil.getEntityNameKey());
        param.setFilterValue(getNumber());
        param.setKeywords(keywords);
        param.setQueryFields(queryFields);
        param.setReturnFields(resultField);

        return Collections.singletonList(param);
    }

    //==========================后处理阶段，之前阶段得到的检索结果模型转换成缩略模型====================
    private SearchThumbnail packFastResult(Map<String, Object> m) {
        // The icon is normalised once here and shared by the thumbnail and the summary.
        String icon = UrlUtil.checkImgUrl((String) m.get("icon"));
        String pkid = (String) m.get("pkid");
        String appName = (String) m.get("name");
        String appDesc = (String) m.get("desc");
        String cloudName = (String) m.get("cloudName");

        //缩略结果
        MenuSearchThumbnail thumbnail = new MenuSearchThumbnail();
        thumbnail.setTypeId(SearchTypeEnum.App.name());
        thumbnail.setTypeName(SearchTypeEnum.App.getDesc());
        //标题使用应用名称
        thumbnail.setTitle(appName);
        thumbnail.setSubTitle(cloudName);
        thumbnail.setIcon(icon);
        thumbnail.setCloud(cloudName);

        //摘要结果
        SearchAppSummary summary = new SearchAppSummary();
        summary.setIcon(icon);
        summary.setName(appName);
        summary.setDesc(appDesc);
        summary.setCloud(cloudName);

        //构造动作
        SearchAction action = new SearchAction();
        // The action carries the app's pkid as its argument, so the receiver opens the app by id.
        // The same action object is used for the thumbnail and the summary.
        action.setKey(SearchActionEnum.SHOW_APP.getNumber());
        action.setCaption(ResManager.loadKDString("打开应用", "AppSearcher_0", "bos-ais-core"));
        action.setArgs(pkid);

        //设置缩略结果动作
        thumbnail.setAction(action);

        //设置摘要
        summary.setAction(new SearchAction[]{action});
        thumbnail.setSummary(summary);

        return thumbnail;
    }

    //==========================后处理阶段，转换成摘要数据====================
    @Override
    public List<Map<String, Object>> fullResultPostprocess(SearchContext ctx, SearchTypeBO type,
                                                           List<Map<String, Object>> esDatas) {
        return postprocess(esDatas, esDatas.size());
    }

    @Override
    public List<SearchResultItem> packFullResult(SearchTypeBO type, IPageCache pageCache, List<Map<String, Object>> dbRows) {
        // All rows go into a single result item, unlike fast results, which are packed one row at
        // a time.
        return Collections.singletonList(packFullResult(dbRows));
    }

    /**
     * 应用检索结果包装
     */
    private SearchResultItem packFullResult(List<Map<String, Object>> dbRows) {
        // A null list is treated as empty, so the item still comes back with count 0.
        if (dbRows == null) {
            dbRows = new ArrayList<>(0);
        }
        SearchResultItem result = new SearchResultItem();
        List<SearchSummary> content = new ArrayList<>(dbRows.size());

        for (Map<String, Object> m : dbRows) {
            String icon = UrlUtil.checkImgUrl((String) m.get("icon"));
            String appName = (String) m.get("name");
            String pkid = (String) m.get("pkid");
            String appDesc = (String) m.get("desc");
            String cloudName = (String) m.get("cloudName");
            //设置摘要
            SearchAppSummary summary = new SearchAppSummary();
            summary.setIcon(UrlUtil.checkImgUrl(icon));
            summary.setName(appName);
            summary.setDesc(appDesc);
            summary.setCloud(cloudName);

            //构造动作
            SearchAction action = new SearchAction();
            action.setKey(SearchActionEnum.SHOW_APP.getNumber());
            action.setCaption(ResManager.loadKDString("打开应用", "AppSearcher_0", "bos-ais-core"));
            action.setArgs(pkid);
            summary.setAction(new SearchAction[]{action});

            content.add(summary);
        }
        result.setContent(content);
        // The count is the number of packed summaries, which is the number of database rows after
        // the showable filter, not the ES hit count.
        result.setCount(content.size());
        result.setName(SearchTypeEnum.App.getDesc());
        result.setType(SearchTypeEnum.App.name());
        return result;
    }
}
