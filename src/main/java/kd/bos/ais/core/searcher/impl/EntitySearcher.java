/*
 * Builds search queries for business entities, bills and basedata, then turns the hits into
 * front-end results. getFastResultQueryParam and getFullResultQueryParam make query parameters for
 * the entity types in the request that are not built-in SearchTypeEnum values. On the fast path,
 * fastResultPostprocess keeps the ids the form view may see, reloads those rows from the database
 * and renames their id key to the search pkid key. packFastResult then turns each row into a
 * thumbnail. On the full path, fullResultPostprocess filters the hits by permission, and
 * packFullResult sums them into one list item per type. Display settings come from
 * getBillFormSearchParam, with fixed layouts for users and admin orgs. Each action stores its
 * parameters in the page cache under a random UUID and carries only that UUID.
 */
package kd.bos.ais.core.searcher.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.ais.core.db.MenuCache;
import kd.bos.ais.core.db.SearchActionParamCache;
import kd.bos.ais.core.db.SearchEntityConfigCache;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.core.searcher.BillFormSearcher;
import kd.bos.ais.core.searcher.IESDomainSearcher;
import kd.bos.ais.model.Entry;
import kd.bos.ais.model.SearchAction;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.SearchBillFormSummary;
import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.action.ShowBillFormParam;
import kd.bos.ais.model.action.ShowBillListByPkidParam;
import kd.bos.ais.model.form.MenuModel;
import kd.bos.ais.model.searcher.BillFormSearchParam;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.model.searcher.SearchContext;
import kd.bos.ais.model.searcher.SearchParam;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.model.vo.EntitySearchThumbnail;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.FilterUtil;
import kd.bos.ais.util.OrmUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dts.impl.fulltext.mapping.CommonUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntitySearcher implements IESDomainSearcher {
    private static Log log = LogFactory.getLog(EntitySearcher.class);

    /**
     * Holder idiom: the singleton is built when get() first touches Holder, and the JVM's class
     * initialisation makes that creation happen once, even across threads.
     */
    private static class Holder {
        private static EntitySearcher instance = new EntitySearcher();
    }

    public static EntitySearcher get() {
        return Holder.instance;
    }

    @Override
    public String getNumber() {
        // The searcher registers under the BillForm type name; packFullResult also uses this name
        // as the front-end type of its items.
        return SearchTypeEnum.BillForm.name();
    }

    @Override
    public List<ESQueryParam> getFastResultQueryParam(SearchParam searchParam) {
        // Only custom entity types are kept here, so built-in search types in the request get no
        // query from this searcher.
        List<SearchTypeBO> toSearchBillForms = getEntity(searchParam.getSearchType());

        // Basedata is matched on its name field for the current language; the language enum name
        // is lowercased before building the field name.
        String nameKey = DtsUtil.getTypeFieldName(CommonUtils.getLangPN("name", RequestContext.get().getLang().name().toLowerCase()));
        String[] baseDataQueryFields = new String[]{nameKey};

        // Bills are matched on the keyword variants of number and billno, not on the localised
        // name used for basedata.
        String[] billQueryFields = new String[]{DtsUtil.getTypeFieldNameKeyword("number"), DtsUtil.getTypeFieldNameKeyword("billno")};
        List<ESQueryParam> result = new ArrayList<>(toSearchBillForms.size());
        String[] returnFields = new String[]{DtsUtil.getESPkidKey(), DtsUtil.getEntityNameKey()};
        // 实体类型的权重比应用的低
        int size = toSearchBillForms.size();
        // div is a float, so (size - i) / div below is float division; with int division every
        // entity after the first would get a boost of exactly 1. For size 4 the boosts are 2.0,
        // 1.75, 1.5, 1.25, so list order decides ranking. An empty list skips the loop and div is
        // never used.
        float div = size;
        for (int i = 0; i < size; i++) {
            ESQueryParam param = new ESQueryParam();
            SearchTypeBO e = toSearchBillForms.get(i);
            param.setFilterKey(DtsUtil.getEntityNameKey());
            param.setFilterValue(e.getNumber());
            param.setKeywords(searchParam.getKeyword());
            param.setReturnFields(returnFields);
            if (e.isBasedata()) {
                param.setQueryFields(baseDataQueryFields);
            } else {
                param.setQueryFields(billQueryFields);
            }

            // 比如，实体一共有10个，则权重为 2，1.9 ... 1.1
            param.setBoost(1 + (size - i) / div);
            result.add(param);
        }
        return result;
    }

    @Override
    public List<ESQueryParam> getFullResultQueryParam(SearchParam searchParam) {
        String[] keywords = searchParam.getKeyword();
        List<SearchTypeBO> toSearchBillForms = getEntity(searchParam.getSearchType());
        List<ESQueryParam> result = new ArrayList<>(toSearchBillForms.size());
        String[] returnFields = new String[]{DtsUtil.getESPkidKey(), DtsUtil.getEntityNameKey()};
        // Unlike the fast path, search fields come from per-entity configuration, so the returned
        // list can be shorter than toSearchBillForms.
        for (SearchTypeBO e : toSearchBillForms) {
            ESQueryParam param = new ESQueryParam();
            param.setFilterKey(DtsUtil.getEntityNameKey());
            param.setFilterValue(e.getNumber());
            param.setKeywords(keywords);
            param.setReturnFields(returnFields);
            List<String> fields = SearchEntityConfigCache.getEntityField(e.getNumber());
            if (!CollectionUtil.isNullOrEmpty(fields)) {
                // prepareSearchField maps the configured field names to the query field names used
                // by BillFormSearcher.
                param.setQueryFields(BillFormSearcher.get().prepareSearchField(fields));
                result.add(param);
            } else {
                log.info(String.format("实体%s没有配置搜索字段，不进行搜索", e.getNumber()));
            }
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> fastResultPostprocess(SearchContext ctx, SearchTypeBO type, List<Map<String, Object>> esDatas) {
        // A null or empty hit list gives a new empty list without loading any display
        // configuration.
        if (CollectionUtil.isNullOrEmpty(esDatas)) {
            return new ArrayList<>(0);
        }

        // The database columns to load depend on the type, for example name, picturefield and the
        // four summary fields for bos_user.
        BillFormSearchParam param = getBillFormSearchParam(type);
        List<String> dbFields = param.getDbFields();
        return fastResultPostprocess(ctx, type, dbFields, esDatas);
    }

    private List<Map<String, Object>> fastResultPostprocess(SearchContext ctx, SearchTypeBO type, List<String> dbFields, List<Map<String, Object>> esDataList) {
        if (CollectionUtil.isNullOrEmpty(esDataList)) {
            return new ArrayList<>(0);
        }
        SearchTypeManager typeManager = SearchTypeManager.get();
        String espkidKey = DtsUtil.getESPkidKey();
        IFormView formView = ctx.getFormView();

        // Runs before the ids are read so that getColumnValue collects the converted pkid values
        // that the permission check and query use.
        OrmUtil.convertIdType(type.getNumber(), esDataList, espkidKey);

        String billFormId = type.getNumber();
        List<Object> ids = OrmUtil.getColumnValue(esDataList, espkidKey);
        // Only ids the form view is allowed to see are kept, and only these rows are loaded. The
        // original hit order is not reused; the rows come back in query order.
        List<Object> hasPermIds = FilterUtil.getHasPermDataId(type, ids, ids.size(), formView);
        String idKey = "id";
        List<Map<String, Object>> dbRows;
        // The org entity, compared without regard to case, is loaded through queryOrg; every other
        // entity goes through the generic query.
        if (type.getNumber().equalsIgnoreCase(typeManager.getOrg().getNumber())) {
            dbRows = OrmUtil.queryOrg(billFormId, dbFields, idKey, hasPermIds);
        } else {
            dbRows = OrmUtil.query(billFormId, dbFields, idKey, hasPermIds);
        }
        // Database rows are keyed by "id", while packFastResult reads the pkid through
        // DtsUtil.getESPkidKey(), so the key must be renamed here.
        replaceKey(dbRows, idKey, espkidKey);
        return dbRows;
    }

    @Override
    public SearchThumbnail packFastResult(SearchTypeBO type, IPageCache pageCache, Map<String, Object> dbRow) {
        // The display configuration is rebuilt on every call, that is once per row packed.
        BillFormSearchParam param = getBillFormSearchParam(type);
        return packFastResult(param, type, pageCache, dbRow);
    }


    private SearchThumbnail packFastResult(BillFormSearchParam param, SearchTypeBO type, IPageCache pageCache, Map<String, Object> dbRow) {
        // An entity with no menu yields a null thumbnail, since the app, cloud and app id for the
        // action all come from the menu.
        MenuModel menuModel = MenuCache.getEntityMenu(type.getNumber());
        if (menuModel == null) {
            log.warn(String.format("entity %s has no menu", type.getNumber()));
            return null;
        }

        BillFormSearchParam.Value thumbnailTitleField = param.getThumbnailTitleField();
        BillFormSearchParam.Value subTitleField = param.getSubTitleField();
        BillFormSearchParam.Value summaryTitleField = param.getSummaryTitleField();
        BillFormSearchParam.Value iconField = param.getIconField();
        List<String> summaryFields = param.getSummaryFields();
        List<String> summaryFieldNames = param.getSummaryFieldNames();

        SearchTypeManager typeManager = SearchTypeManager.get();
        EntitySearchThumbnail thumbnail = new EntitySearchThumbnail();
        Object pkid = dbRow.get(DtsUtil.getESPkidKey());
        thumbnail.setTypeId(typeManager.toFrontEndValue(type.getNumber()));
        thumbnail.setTypeName(typeManager.getCaption(type.getNumber()));
        // Title, subtitle and icon fall back to the Value's default when the row lacks the key; a
        // missing value with no default becomes "".
        thumbnail.setTitle(getValue(dbRow, thumbnailTitleField));
        thumbnail.setSubTitle(getValue(dbRow, subTitleField));
        thumbnail.setIcon(getValue(dbRow, iconField));
        thumbnail.setApp(menuModel.getAppName());
        thumbnail.setCloud(menuModel.getCloudName());

        SearchBillFormSummary summary = new SearchBillFormSummary();
        summary.setTitle(getValue(dbRow, summaryTitleField));
        summary.setIcon(getValue(dbRow, iconField));
        summary.setFields(packField(param.isAddAppInfoToSummary(), summaryFields, summaryFieldNames, menuModel, dbRow));

        // The same action object serves both the thumbnail and its summary, so both open the same
        // cached form parameter.
        SearchAction action = createBillFormAction(type, pkid, menuModel.getAppFid(), pageCache);
        thumbnail.setAction(action);
        summary.setAction(new SearchAction[]{action});
        thumbnail.setSummary(summary);
        return thumbnail;
    }

    /**
     * summaryFields and summaryFieldNames are paired by index, so the names list must be at least
     * as long as the fields list. The capacity adds 2 for the app and cloud entries added at the
     * end.
     */
    private List<Entry<String, String>> packField(boolean addAppInfo, List<String> summaryFields, List<String> summaryFieldNames, MenuModel menuModel, Map<String, Object> dbRow) {
        int size = addAppInfo ? summaryFields.size() + 2 : summaryFields.size();
        List<Entry<String, String>> fields = new ArrayList<>(size);

        for (int i = 0; i < summaryFields.size(); i++) {
            // Null column values are shown as "" rather than "null".
            String fieldValue = toString(dbRow.get(summaryFields.get(i)));
            fields.add(new Entry<>(summaryFieldNames.get(i), fieldValue));
        }
        if (addAppInfo) {
            fields.add(new Entry<>(ResManager.loadKDString("所属应用", "App_1", "bos-ais-core"), menuModel.getAppName()));
            fields.add(new Entry<>(ResManager.loadKDString("所属云", "Cloud_1", "bos-ais-core"), menuModel.getCloudName()));
        }
        return fields;
    }

    private SearchAction createBillFormAction(SearchTypeBO formType, Object pkid, String appFid, IPageCache pageCache) {
        SearchAction action = new SearchAction();
        action.setKey(SearchActionEnum.SHOW_BILL_FORM.getNumber());

        String caption;
        // Basedata gets a view-details caption and bills an open-bill caption; the action key is
        // the same for both.
        if (formType.isBasedata()) {
            caption = ResManager.loadKDString("查看详情", "EntitySearcher_0", "bos-ais-core");
        } else {
            caption = ResManager.loadKDString("打开单据", "EntitySearcher_1", "bos-ais-core");
        }
        action.setCaption(caption);

        // The form parameters stay in the page cache under a fresh UUID, and only the UUID travels
        // to the front end as the action argument.
        String uuid = UUID.randomUUID().toString();
        SearchActionParamCache.setShowBillFormParam(pageCache, uuid, new ShowBillFormParam(formType.getNumber(), pkid, appFid));
        action.setArgs(uuid);
        return action;
    }

    /**
     * The match is exact and case-sensitive, unlike the org check in fastResultPostprocess. Every
     * other number gets the common layout.
     */
    public BillFormSearchParam getBillFormSearchParam(SearchTypeBO type) {
        if (type.getNumber().equals("bos_user")) {
            return getUserBillFormSearchParam();
        } else if (type.getNumber().equals("bos_adminorg")) {
            return getOrgBillFormSearchParam();
        }
        return getCommonBillFormSearchParam(type);
    }

    private BillFormSearchParam getCommonBillFormSearchParam(SearchTypeBO type) {
        String summaryFieldKey, summaryFieldName;
        // Basedata shows its name field; bills show billno under the bill-number label.
        if (type.isBasedata()) {
            summaryFieldKey = "name";
            summaryFieldName = ResManager.loadKDString("名称", "EntitySearcher_2", "bos-ais-core");
        } else {
            summaryFieldKey = "billno";
            summaryFieldName = loadBillNoKDString();
        }

        List<String> summaryFields = Collections.singletonList(summaryFieldKey);
        // Only the single summary field is loaded, and the thumbnail title reads that same key.
        List<String> dbFields = summaryFields;
        List<String> summaryFieldNames = Collections.singletonList(summaryFieldName);

        BillFormSearchParam param = new BillFormSearchParam();
        param.setThumbnailTitleField(new BillFormSearchParam.Value(summaryFieldKey, null));
        // With a null key, getValue only finds the row entry if the map holds a null key;
        // otherwise the subtitle and icon use the "" default. The summary title is the type
        // caption.
        param.setSubTitleField(new BillFormSearchParam.Value(null, ""));
        param.setSummaryTitleField(new BillFormSearchParam.Value(null, SearchTypeManager.get().getCaption(type.getNumber())));
        param.setIconField(new BillFormSearchParam.Value(null, ""));
        param.setDbFields(dbFields);
        param.setSummaryFields(summaryFields);
        param.setSummaryFieldNames(summaryFieldNames);
        param.setAddAppInfoToSummary(true);

        return param;
    }

    private BillFormSearchParam getUserBillFormSearchParam() {
        String iconField = "picturefield";
        List<String> summaryFieldNames = Arrays.asList(ResManager.loadKDString("工号", "EntitySearcher_3", "bos-ais-core"),
                ResManager.loadKDString("手机", "EntitySearcher_4", "bos-ais-core"),
                ResManager.loadKDString("部门", "EntitySearcher_5", "bos-ais-core"),
                ResManager.loadKDString("部门长名称", "EntitySearcher_6", "bos-ais-core"));
        List<String> summaryFields = Arrays.asList("number", "phone", "entryentity.dpt.name", "entryentity.orgstructure.fullname");
        // Loaded columns are name (title), picturefield (icon) and the four summary fields, seven
        // in all; the capacity of 3 + 4 leaves one slot spare.
        List<String> dbFields = new ArrayList<>(3 + summaryFields.size());
        dbFields.add("name");
        dbFields.add(iconField);
        dbFields.addAll(summaryFields);

        BillFormSearchParam param = new BillFormSearchParam();
        param.setThumbnailTitleField(new BillFormSearchParam.Value("name", null));
        // The subtitle shows the user's department name, which is also one of the summary fields.
        param.setSubTitleField(new BillFormSearchParam.Value("entryentity.dpt.name", null));
        param.setSummaryTitleField(new BillFormSearchParam.Value("name", null));
        param.setIconField(new BillFormSearchParam.Value(iconField, null));
        param.setDbFields(dbFields);
        param.setSummaryFields(summaryFields);
        param.setSummaryFieldNames(summaryFieldNames);
        param.setAddAppInfoToSummary(false);

        return param;
    }

    private BillFormSearchParam getOrgBillFormSearchParam() {
        // A null icon key with a null default makes getValue return "" for the org icon, unless
        // the row holds a null key.
        String iconField = null;
        String parentKey = "parent";
        List<String> summaryFields = Arrays.asList("number", parentKey);
        // Loaded columns are name, number and parent; parent also serves as the subtitle.
        List<String> dbFields = new ArrayList<>(3);
        dbFields.add("name");
        dbFields.addAll(summaryFields);
        List<String> summaryFieldNames = Arrays.asList(ResManager.loadKDString("组织编码", "EntitySearcher_7", "bos-ais-core"),
                ResManager.loadKDString("上级组织", "EntitySearcher_8", "bos-ais-core"));

        BillFormSearchParam param = new BillFormSearchParam();
        param.setThumbnailTitleField(new BillFormSearchParam.Value("name", null));
        param.setSubTitleField(new BillFormSearchParam.Value(parentKey, null));
        param.setSummaryTitleField(new BillFormSearchParam.Value("name", null));
        param.setIconField(new BillFormSearchParam.Value(iconField, null));
        param.setDbFields(dbFields);
        param.setSummaryFields(summaryFields);
        param.setSummaryFieldNames(summaryFieldNames);
        param.setAddAppInfoToSummary(false);

        return param;
    }

    private String loadBillNoKDString() {
        return ResManager.loadKDString("单据编码", "EntitySearcher_9", "bos-ais-core");
    }

    private static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    private String getValue(Map<String, Object> dbRow, BillFormSearchParam.Value v) {
        // getOrDefault uses the default only when the key is absent. A key that is present but
        // maps to null gives "" through toString, not the default.
        Object value = dbRow.getOrDefault(v.getKey(), v.getDefaultValue());
        return toString(value);
    }

    private void replaceKey(List<Map<String, Object>> list, String oldKey, String newKey) {
        for (Map<String, Object> e : list) {
            // If a row has no oldKey, remove returns null and newKey is still put with a null
            // value.
            Object v = e.remove(oldKey);
            e.put(newKey, v);
        }
    }

    @Override
    public List<Map<String, Object>> fullResultPostprocess(SearchContext ctx, SearchTypeBO type, List<Map<String, Object>> esDatas) {
        // Returns the same null or empty list it was given, rather than a new list as the fast
        // path does.
        if (CollectionUtil.isNullOrEmpty(esDatas)) {
            return esDatas;
        }

        // The ids are converted before they are read, so the permission check and filterIn compare
        // values of the same type.
        OrmUtil.convertIdType(type.getNumber(), esDatas, DtsUtil.getESPkidKey());
        String idKey = DtsUtil.getESPkidKey();
        List<Object> ids = OrmUtil.getColumnValue(esDatas, idKey);
        long start = System.currentTimeMillis();
        ids = FilterUtil.getHasPermDataId(type, ids, ids.size(), ctx.getFormView());
        log.info(String.format("%s权限过滤，耗时： %sms", type.getNumber(), System.currentTimeMillis() - start));

        // If the permission check kept as many ids as there are hits, the hit list is returned
        // unchanged without building a filtered copy.
        if (esDatas.size() == ids.size()) {
            return esDatas;
        }

        return filterIn(esDatas, idKey, ids);
    }


    private List<Map<String, Object>> filterIn(List<Map<String, Object>> datas, String key, List<Object> filterValues) {
        // Keeps the hit order and tests each row's id against a HashSet, so matching relies on
        // equals between the converted ids and the permitted ids.
        List<Map<String, Object>> result = new ArrayList<>(filterValues.size());
        Set<Object> filterValueSet = new HashSet<>(filterValues);
        for (Map<String, Object> e : datas) {
            if (filterValueSet.contains(e.get(key))) {
                result.add(e);
            }
        }
        return result;
    }

    @Override
    public List<SearchResultItem> packFullResult(SearchTypeBO type, IPageCache pageCache, List<Map<String, Object>> dbRows) {
        // Non-empty rows collapse into one item carrying the count and a show-list action for all
        // their ids.
        if (!CollectionUtil.isNullOrEmpty(dbRows)) {
            return Collections.singletonList(packFullResult(type, dbRows, pageCache));
        }

        // With no rows, a type without a caption is dropped; otherwise a zero-count item still
        // lists the type by name.
        String name = SearchTypeManager.get().getCaption(type.getNumber());
        if (name == null || name.isEmpty()) {
            return Collections.emptyList();
        }

        String typeId = SearchTypeEnum.BillForm.name();
        return Collections.singletonList(createEmptyItemForBillList(name, typeId));
    }

    private SearchResultItem packFullResult(SearchTypeBO billFormType,
                                            List<Map<String, Object>> esDataList,
                                            IPageCache pageCache) {
        SearchResultItem result = new SearchResultItem();
        SearchTypeManager typeManager = SearchTypeManager.get();
        String frontEndType = SearchTypeEnum.BillForm.name();
        String caption = typeManager.getCaption(billFormType.getNumber());
        // The count is the number of rows, and every row's pkid goes into the list action.
        List<Object> ids = OrmUtil.getColumnValue(esDataList, DtsUtil.getESPkidKey());
        result.setCount(ids.size());
        // The DOM id is "portal_so_" followed by the entity number, and it is also given to the
        // action and its cached parameter.
        String domId = getDomId(billFormType.getNumber());
        SearchAction action = createShowListByPkidAction(pageCache, billFormType.getNumber(), domId, ids.toArray());
        result.setAction(new Object[]{action});
        result.setName(caption);

        result.setType(frontEndType);
        result.setSemanticSearch(Boolean.FALSE);
        return result;
    }

    private SearchAction createShowListByPkidAction(IPageCache pageCache, String billFormId, String domId, Object[] ids) {
        // No action is created when there are no ids, so a caller would get null instead of an
        // action.
        if (ids == null || ids.length == 0) {
            return null;
        }
        SearchAction action = new SearchAction();
        action.setKey(SearchActionEnum.SHOW_BILL_LIST_BY_PKID.getNumber());
        String uuid = UUID.randomUUID().toString();
        SearchActionParamCache.setShowBillListByPkidParam(pageCache, uuid, new ShowBillListByPkidParam(domId, billFormId, ids));
        action.setArgs(uuid);
        action.setDomId(domId);
        return action;
    }

    private SearchResultItem createEmptyItemForBillList(String name, String type) {
        SearchResultItem result = new SearchResultItem();
        result.setCount(0);
        result.setName(name);
        result.setType(type);
        return result;
    }

    private String getDomId(String id) {
        // Prefixing gives each entity its own element id, for example "portal_so_" + "bos_user".
        return "portal_so_" + id;
    }

    private List<SearchTypeBO> getEntity(List<SearchTypeBO> list) {
        // A type counts as a custom entity when its number maps to no SearchTypeEnum value
        // (fromNumber returns null).
        return list.stream().filter(e -> SearchTypeEnum.fromNumber(e.getNumber()) == null).collect(Collectors.toList());
    }
}
