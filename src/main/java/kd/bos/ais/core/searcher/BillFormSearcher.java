/*
 * Runs Elasticsearch searches over business-object data in bill form and shapes their results.
 * Query params are built from BillForm lists through SearchTypeManager and EntitySearcher, then
 * run through the shared NLPEsAccess. The hit rows are returned as they are, grouped by the entity
 * name key, or packed into a QueryResult that holds both the ordered rows and the groups. Field
 * helpers rewrite plain field names into their Elasticsearch forms before a search and move
 * language-qualified values back to plain keys afterwards.
 */
package kd.bos.ais.core.searcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.core.searcher.impl.EntitySearcher;
import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.model.searcher.QueryResult;
import kd.bos.ais.model.searcher.SearchParam;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.DtsUtil;
import kd.bos.dts.impl.fulltext.mapping.CommonUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * 业务对象 单据形态搜索
 */
public class BillFormSearcher {
    private static Log log = LogFactory.getLog(BillFormSearcher.class);

    /**
     * Holder idiom: the single instance is built on the first get() call, and JVM class
     * initialization makes that thread safe.
     */
    private static class Holder {
        private static BillFormSearcher instance = new BillFormSearcher();
    }

    public static BillFormSearcher get() {
        return Holder.instance;
    }

    public List<Map<String, Object>> search(List<ESQueryParam> queryParams, int size) {
        return NLPEsAccess.get(null).query(queryParams, size);
    }

    public Map<Object, List<Map<String, Object>>> searchWithGroup(List<ESQueryParam> queryParams,
                                                                  int size) {
        List<Map<String, Object>> esDataList = search(queryParams, size);
        // Null or empty hits give an empty map, so callers never receive null.
        if (esDataList == null || esDataList.isEmpty()) {
            return new HashMap<>(0);
        }
        return group(esDataList, DtsUtil.getEntityNameKey());
    }

    public QueryResult searchWithQueryResult(List<ESQueryParam> queryParams, int size) {
        // Null or empty params skip the Elasticsearch call. Both that case and an empty hit list
        // give a QueryResult with an empty order list and an empty group map instead of nulls.
        List<Map<String, Object>> esDataList = CollectionUtil.isNullOrEmpty(queryParams) ? null
                : search(queryParams, size);
        QueryResult queryResult = new QueryResult();
        if (CollectionUtil.isNullOrEmpty(esDataList)) {
            queryResult.setOrderList(new ArrayList<>(0));
            queryResult.setGroup(new HashMap<>(0));
            return queryResult;
        }
        queryResult.setOrderList(esDataList);
        queryResult.setGroup(group(esDataList, DtsUtil.getEntityNameKey()));
        return queryResult;
    }

    public Map<Object, List<Map<String, Object>>> group(List<Map<String, Object>> dataList,
                                                        String groupKey) {
        Map<Object, List<Map<String, Object>>> map = new HashMap<>();
        if (dataList != null) {
            for (Map<String, Object> e : dataList) {
                // A row without the key, or with a null value for it, is grouped under a null key,
                // which HashMap allows. Rows keep their input order within a group: rows A(x),
                // B(y), C(x) give x=[A,C] and y=[B].
                Object groupId = e.get(groupKey);
                List<Map<String, Object>> groupValues = map.computeIfAbsent(groupId, value -> new ArrayList<>());
                groupValues.add(e);
            }
        }
        return map;
    }

    public List<ESQueryParam> getFastResultQueryParam(List<BillForm> toSearchBillForms, String[] keywords) {
        SearchParam searchParam = new SearchParam();
        SearchTypeManager typeManager = SearchTypeManager.get();
        List<SearchTypeBO> searchTypes = toSearchBillForms.stream().map(e -> typeManager.toSearchTypeBO(e))
                .collect(Collectors.toList());
        searchParam.setSearchType(searchTypes);
        searchParam.setKeyword(keywords);
        return EntitySearcher.get().getFastResultQueryParam(searchParam);
    }

    /**
     * Same as the fast variant except that EntitySearcher builds the full-result params.
     */
    public List<ESQueryParam> getFullResultQueryParam(List<BillForm> toSearchBillForms, String[] keywords) {
        SearchParam searchParam = new SearchParam();
        SearchTypeManager typeManager = SearchTypeManager.get();
        List<SearchTypeBO> searchTypes = toSearchBillForms.stream().map(e -> typeManager.toSearchTypeBO(e))
                .collect(Collectors.toList());
        searchParam.setSearchType(searchTypes);
        searchParam.setKeyword(keywords);
        return EntitySearcher.get().getFullResultQueryParam(searchParam);
    }

    /**
     * The order matters: name fields are rewritten first, then DtsUtil converts all fields to
     * their ES names, and only then do number and billno fields get the keyword suffix.
     */
    public String[] prepareSearchField(List<String> fields) {
        // Copies the list so the removals and additions below do not touch the caller's list.
        fields = new ArrayList<>(fields);
        processNameField(fields);
        String[] toSearchFields = DtsUtil.toEsField(fields);
        addFieldKeyword(toSearchFields);
        return toSearchFields;
    }

    private void processNameField(List<String> fields) {
        // Name fields are collected first and replaced in a second loop, because removing from
        // fields while iterating over it would throw ConcurrentModificationException.
        List<String> nameKeys = new ArrayList<>();
        for (String s : fields) {
            // Matches "name" in any letter case, or any path ending in ".name" such as "org.name".
            if (!s.equalsIgnoreCase("name") && !s.endsWith(".name")) {
                continue;
            }
            nameKeys.add(s);
        }

        String lang = Lang.get().name().toLowerCase();
        for (String name : nameKeys) {
            fields.remove(name);
            // Each name field is swapped for its language-specific form. Under zh_CN or zh_TW a
            // "<field>_py" entry is also added, built from the original name: "name" gives the
            // language field plus "name_py".
            fields.add(getNameFieldInES(name, lang));
            if (Lang.get() != Lang.zh_CN && Lang.get() != Lang.zh_TW) {
                continue;
            }
            //如果是中文，则name还包含一个拼音的字段。
            fields.add(String.format("%s_py", name));
        }
    }

    private void addFieldKeyword(String[] fields) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.length; i++) {
            String s = fields[i];
            // A prefix test on the converted names, so "billno" becomes "billno.keyword"; the
            // array is changed in place.
            if (s.startsWith("number") || s.startsWith("billno")) {
                s = s + ".keyword";
                fields[i] = s;
            }
        }
    }

    public String getNameFieldInES(String field, String lang) {
        // 返回多语或单语字段名
        return CommonUtils.getLangPN(field, lang);
    }

    public void removeLangKeySuffix(List<Map<String, Object>> list, List<String> langFields) {
        if (CollectionUtil.isNullOrEmpty(list)) {
            return;
        }
        long start = System.currentTimeMillis();
        // Maps each plain field to its language- and type-qualified key. Then, for each row, a
        // non-null value is moved from the qualified key to the plain key. Rows are changed in
        // place. langFields must be non-null once the list has rows.
        Map<String, String> fieldToLangMap = new HashMap<>(langFields.size());
        String lang = Lang.get().name().toLowerCase();
        String type = DtsUtil.getDefaultType();
        for (String s : langFields) {
            fieldToLangMap.put(s, DtsUtil.getTypeFieldName(CommonUtils.getLangPN(s, lang), type));
        }
        for (Map<String, Object> row : list) {
            for (Map.Entry<String, String> e : fieldToLangMap.entrySet()) {
                Object v = row.get(e.getValue());
                if (v != null) {
                    row.remove(e.getValue());
                    row.put(e.getKey(), v);
                }
            }
        }
        log.info(String.format("ais removeLangKeySuffix 耗时： %s ms", (System.currentTimeMillis() - start)));
    }

    public Map<String, String> getEsInfo() {
        return NLPEsAccess.get(null).getEsInfo();
    }

    public Map<String, Long> countByEntityNumber(List<String> entityNumberList) {
        return NLPEsAccess.get(null).countByEntityNumber(entityNumberList);
    }

    public SearchSourceBuilder createBuilder(List<ESQueryParam> queryParams) {
        return NLPEsAccess.get(null).createBuilder(queryParams);
    }
}
