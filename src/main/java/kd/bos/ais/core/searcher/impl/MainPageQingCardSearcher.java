/*
 * Searches homepage analysis cards in the quick-search ES index, then resolves each hit to its
 * stored card configuration in the qing database. createQueryParam builds one ES query that keeps
 * only documents whose entity-name key equals this searcher's number and that returns name fields,
 * entity name and id. postprocess loads the config for those ids, keeps cards whose homepage
 * belongs to no app or to an app in the set from PortalFunctionCache, attaches the ES name and
 * restores ES order. packFastResult wraps one row in a thumbnail; packFullResult wraps all rows in
 * one card-list item, or an empty item when there are none. In both cases the config is handed
 * over through the page cache under a random UUID.
 */
package kd.bos.ais.core.searcher.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.ais.core.db.PortalFunctionCache;
import kd.bos.ais.core.db.SearchActionParamCache;
import kd.bos.ais.core.searcher.BillFormSearcher;
import kd.bos.ais.core.searcher.IESDomainSearcher;
import kd.bos.ais.model.SearchAction;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.SearchQingCardSummary;
import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.SearchResultItemCard;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.action.ShowQingCardParam;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.model.searcher.SearchContext;
import kd.bos.ais.model.searcher.SearchParam;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.model.vo.SearchResultQingCardVO;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.DBQueryUtil;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.OrmUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 轻分析快速搜索的主页卡片搜索
 * 原理：
 *      在快速搜索的es库中按实体类型过滤出主页卡片，
 *      再通过fid和轻分析的主页卡片配置关联
 */
public class MainPageQingCardSearcher implements IESDomainSearcher {

    private static Log log = LogFactory.getLog(MainPageQingCardSearcher.class);

    /**
     * Used both as the SQL alias and as the result-set column name, so the two stay in step.
     */
    private static final String COL_CONFIG = "fconfig";

    /**
     * Lazy holder idiom: JVM class initialization creates the single instance once, on first call
     * to get().
     */
    private static class Holder {
        private static MainPageQingCardSearcher instance = new MainPageQingCardSearcher();
    }

    public static MainPageQingCardSearcher get() {
        return MainPageQingCardSearcher.Holder.instance;
    }

    @Override
    public String getNumber() {
        return SearchTypeEnum.MPQingCard.getNumber();
    }


    @Override
    public List<ESQueryParam> getFastResultQueryParam(SearchParam searchParam) {
        return createQueryParam(searchParam);
    }

    @Override
    public List<ESQueryParam> getFullResultQueryParam(SearchParam searchParam) {
        return createQueryParam(searchParam);
    }

    private List<ESQueryParam> createQueryParam(SearchParam searchParam) {
        // The logical field "name" is expanded by BillFormSearcher into the ES field names to
        // match against; fast and full search share this query.
        String[] queryFields = BillFormSearcher.get().prepareSearchField(Collections.singletonList("name"));
        return createQueryParam(searchParam.getKeyword(), queryFields);
    }

    /**
     * @param keywords
     * @param queryFields
     * @return
     */
    private List<ESQueryParam> createQueryParam(String[] keywords, String[] queryFields) {
        // Sized for the query fields plus the two fields appended below.
        List<String> resultFieldList = new ArrayList<>(queryFields.length + 2);
        for (String s : queryFields) {
            resultFieldList.add(s);
        }
        resultFieldList.add(DtsUtil.getEntityNameKey());// 这个字段用来区分类型
        // The ES id is returned so postprocess can look up the card row with the same FID.
        resultFieldList.add(DtsUtil.getESPkidKey());
        String[] resultField = resultFieldList.toArray(new String[resultFieldList.size()]);

        ESQueryParam param = new ESQueryParam();
        // This filter restricts hits to documents indexed as this searcher's type, so other entity
        // types in the shared index never reach postprocess.
        param.setFilterKey(DtsUtil.getEntityNameKey());
        param.setFilterValue(getNumber());
        param.setKeywords(keywords);
        param.setQueryFields(queryFields);
        param.setReturnFields(resultField);

        return Collections.singletonList(param);
    }

    @Override
    public List<Map<String, Object>> fastResultPostprocess(SearchContext ctx, SearchTypeBO type, List<Map<String, Object>> esDatas) {
        // Passing the hit count as limit means the final trim in postprocess only drops rows if
        // the query returns more rows than there were hits.
        return postprocess(type, esDatas, esDatas.size());
    }

    @Override
    public List<Map<String, Object>> fullResultPostprocess(SearchContext ctx, SearchTypeBO type, List<Map<String, Object>> esDatas) {
        return postprocess(type, esDatas, esDatas.size());
    }

    /**
     * 后处理一下
     * 1、根据fid从数据库中查询出配置信息
     * 2、根据fid的顺序从新排序
     */
    private List<Map<String, Object>> postprocess(SearchTypeBO type, List<Map<String, Object>> rows, int limit) {
        // Null or empty input is returned as is, so no database query is run for zero hits.
        if(CollectionUtil.isNullOrEmpty(rows)){
            return rows;
        }

        long startTime = System.currentTimeMillis();

        // The id conversion runs before any id is read, so both the name map and the IN parameters
        // see the converted values.
        OrmUtil.convertIdType("bos_mainpagecardconfig", rows, DtsUtil.getESPkidKey());// 转换一下id的类型
        String esIdKey = DtsUtil.getESPkidKey();// es中的id的key
        // The name is read from the ES field for the current language, whose name is lowercased;
        // e.g. a language named zh_CN selects the field built for "zh_cn".
        String nameFieldInEs = DtsUtil.getTypeFieldName(BillFormSearcher.get().getNameFieldInES("name", Lang.get().name().toLowerCase()));

        // Collectors.toMap throws IllegalStateException if two hits share an id, so ES ids must be
        // unique within rows. A hit without a name in the user's language gets a blank name.
        Map<String, String> esIdToName = rows.stream().collect(Collectors.toMap(r -> String.valueOf(r.get(esIdKey)), r -> Objects.toString(r.get(nameFieldInEs), "")));

        // This list keeps ES hit order and is reused at the end to sort the database rows.
        List<Object> ids = OrmUtil.getColumnValue(rows, esIdKey);// 实体中的id，和es中的id相同

        Set<String> canShowAppPkid = PortalFunctionCache.getCanShowAppPkidOfDBCenter();// 可以展示的应用的pkid

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("A.FID,");
        sql.append("A.").append(COL_CONFIG).append(" as ").append(COL_CONFIG).append(' ');
        sql.append("FROM t_bas_cardconfig A ");
        sql.append("INNER JOIN t_bas_mainpagelayout B ");
        sql.append("ON A.fmainpageid=B.FID ");
        sql.append("WHERE ");
        // One placeholder per id, then one per allowed app id; a card passes when its homepage has
        // no app or an allowed app.
        sql.append("A.FID in ").append(DBQueryUtil.packInQueryParam(ids.size()));
        sql.append("and (");// 判断是否有权限的处理。
        sql.append("B.fbizAppId=' ' ");// 不属于任何应用的主页
        sql.append("or B.fbizAppId in ").append(DBQueryUtil.packInQueryParam(canShowAppPkid.size()));
        sql.append(')');

        /**
         * 参数：fid列表 + 可以显示的appId 列表
         */
        Object[] params = new Object[ids.size() + canShowAppPkid.size()];
        System.arraycopy(ids.toArray(), 0, params, 0, ids.size());
        System.arraycopy(canShowAppPkid.toArray(), 0, params, ids.size(), canShowAppPkid.size());

        /**
         * 数据库查询结果处理器。将查询出的 结果转换成返回数据
         *
         * dbRow， 其中每个元素为pkid、config 和 name
         */
        ResultSetHandler<List<Map<String, Object>>> action = rs -> {
            int n = rs.getRow();
            List<Map<String, Object>> dbRows = new ArrayList<>(n);
            while (rs.next()) {
                // FID is read as Long; toParamList later casts pkid to Long, and the reordering
                // compares pkid with the ids list.
                Long fid = rs.getLong("FID");// fid，主键，是Long型
                String config = rs.getString(COL_CONFIG);
                Map<String, Object> row = new HashMap<>();
                row.put("pkid", fid);
                row.put("config", config);
                // A card whose hit had no name in the current language gets the blank name from
                // esIdToName.
                row.put("name", esIdToName.get(String.valueOf(fid)));
                dbRows.add(row);
            }
            return dbRows;
        };
        // Runs on the qing route, where the card config and homepage layout tables are queried.
        List<Map<String, Object>> result = DB.query(DBRoute.qing, sql.toString(), params, action);

        log.info(String.format("根据fid从数据库查询轻分析卡片，耗时：%s毫秒", System.currentTimeMillis() - startTime));

        CollectionUtil.orderByAnotherList(result, ids, "pkid");// 根据主页卡片 在 搜索库中的顺序，对数据进行一下排序

        // Trims to limit after sorting, so the rows kept are the ones highest in ES order.
        if(result.size() > limit){
            result = result.subList(0, limit);
        }

        return result;
    }

    @Override
    public SearchThumbnail packFastResult(SearchTypeBO type, IPageCache pageCache, Map<String, Object> dbRow) {
        // name and config are the keys filled in by postprocess's result handler.
        String name = (String) dbRow.get("name");
        String config = (String) dbRow.get("config");

        SearchThumbnail thumbnail = new SearchThumbnail();
        thumbnail.setTypeId(SearchTypeEnum.MPQingCard.name());
        thumbnail.setTypeName(SearchTypeEnum.MPQingCard.getDesc());
        thumbnail.setTitle(name);

        SearchQingCardSummary summary = new SearchQingCardSummary();
        summary.setDomId("");

        SearchAction action = createShowQingCardAction(pageCache, config);
        summary.setAction(new SearchAction[]{action});
        thumbnail.setSummary(summary);

        // The same action sits on the thumbnail and in its summary, so both open the same cached
        // card.
        thumbnail.setAction(action);
        return thumbnail;
    }

    /**
     * 创建卡片展示Action
     *
     * @param config
     * @return
     */
    private SearchAction createShowQingCardAction(IPageCache pageCache, String config) {
        // The config itself is not put in the action; it is cached in the page cache under a fresh
        // UUID and only that UUID travels as the argument, so every call adds a new cache entry.
        SearchAction action = new SearchAction();
        action.setKey(SearchActionEnum.SHOW_QING_CARD.getNumber());
        String uuid = UUID.randomUUID().toString();
        SearchActionParamCache.setShowQingCardParam(pageCache, uuid, config);
        action.setArgs(uuid);
        return action;
    }

    /**
     * 创建卡片列表展示Action
     *
     * @param pageCache
     * @param params
     * @return
     */
    private SearchResultQingCardVO createShowQingCardListAction(IPageCache pageCache, List<ShowQingCardParam> params) {
        // Same scheme as the single-card action, but the whole parameter list is cached under one
        // UUID, and size tells the receiver how many cards it holds.
        SearchResultQingCardVO action = new SearchResultQingCardVO();
        action.setKey(SearchActionEnum.SHOW_QING_CARD_LIST.getNumber());
        String uuid = UUID.randomUUID().toString();
        SearchActionParamCache.setShowQingCardListParam(pageCache, uuid, params);
        action.setArgs(uuid);
        action.setSize(params.size());
        return action;
    }

    /**
     * @param type
     * @param pageCache
     * @param dbRows
     * @return
     */
    @Override
    public List<SearchResultItem> packFullResult(SearchTypeBO type, IPageCache pageCache, List<Map<String, Object>> dbRows) {
        // Even with no rows one item is returned, so the Help-style group still shows with count
        // 0.
        if (!CollectionUtil.isNullOrEmpty(dbRows)) {
            return Collections.singletonList(packFullResult(dbRows, pageCache));
        }

        return Collections.singletonList(createEmptyItemForCardList(SearchTypeEnum.MPQingCard.getDesc(), SearchTypeEnum.MPQingCard.name()));
    }

    /**
     * 卡片列表搜索展示处理方式
     *
     * @param esDataList
     * @param pageCache
     * @return
     */
    private SearchResultItem packFullResult(List<Map<String, Object>> esDataList, IPageCache pageCache) {
        SearchResultItemCard result = new SearchResultItemCard();// 轻分析的卡片类型
        String frontEndType = SearchTypeEnum.MPQingCard.name();// 类型说明，根据这个类型是加轻分析卡片
        String caption = SearchTypeEnum.MPQingCard.getDesc();

        // Each row becomes one card parameter in the same order as the rows, which postprocess
        // already sorted by ES rank.
        List<ShowQingCardParam> params = toParamList(esDataList); // 组成卡片配置列表
        SearchResultQingCardVO card = createShowQingCardListAction(pageCache, params);
        result.setCard(card);

        // The count equals the number of database rows, which can be fewer than the ES hits after
        // the app filter.
        result.setCount(esDataList.size());
        result.setName(caption);
        result.setType(frontEndType);
        result.setSemanticSearch(Boolean.FALSE);// 默认置为false

        return result;
    }


    /**
     * 将查询结果转换成卡片参数列表
     *
     * @param list
     * @return
     */
    private List<ShowQingCardParam> toParamList(List<Map<String, Object>> list) {
        List<ShowQingCardParam> params = new ArrayList<>(list.size());
        for (Map<String, Object> m : list) {
            ShowQingCardParam p = new ShowQingCardParam();
            // The dom id is "qing" followed by the card FID, e.g. pkid 42 gives "qing42", so each
            // card in the list gets its own element id.
            Long pkid = (Long) m.get("pkid");
            p.setConfig((String) m.get("config"));
            p.setDomId("qing" + pkid);
            params.add(p);
        }
        return params;
    }

    /**
     * The empty item sets only count, name and type; no card or content is attached.
     */
    private SearchResultItem createEmptyItemForCardList(String name, String type) {
        SearchResultItem result = new SearchResultItem();
        result.setCount(0);
        result.setName(name);
        result.setType(type);
        return result;
    }

}
