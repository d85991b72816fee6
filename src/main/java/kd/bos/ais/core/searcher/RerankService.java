/*
 * Reorders Elasticsearch search results using ranks from NLUInvoker.rerank. rerank first rebuilds
 * the full records in order-list order from the grouped results, turns each record into an
 * NlpRank, sends these with the input text, and then sorts the records to follow the returned
 * ranks. Two sort paths exist: by a record id built from entity name plus pkid, or, when the
 * returned ranks carry no record id, by a type/app/form key with unranked records appended. Any
 * exception along the way makes rerank return the query's original order list.
 */
package kd.bos.ais.core.searcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.ais.core.NLUInvoker;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.nlp.NlpRank;
import kd.bos.ais.model.searcher.QueryResult;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.DtsUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * rerank业务。
 * 算法重排后，返回es结果的先后顺序。
 *
 */
public class RerankService {

    private static Log log = LogFactory.getLog(RerankService.class);

    private RerankService() {

    }

    /**
     * 将查询结果重排，出错时返回原始的 orderList。
     *
     * @param text        输入的文本
     * @param queryResult 算法重排需要的信息。
     * @return
     */
    public static List<Map<String, Object>> rerank(final String text, QueryResult queryResult) {

        // Any failure, including a ClassCastException from a non-String field or a duplicate key
        // while building maps, lands in the catch below.
        try {
            // step1: 按orderList的顺序组装分组中的数据
            List<Map<String, Object>> groupOrderList = packGroupByOrderId(queryResult);
            // step2: 将结果转为rerank调用需要的数据
            List<NlpRank> ranks = toNlpRank(groupOrderList);
            // step3: 调用rerank
            List<NlpRank> reranks = NLUInvoker.get().rerank(text, ranks);
            // step4: 根据rerank的排序，排序原始结果，并返回
            if (CollectionUtil.isNullOrEmpty(reranks)) {
                // When the service returns nothing, the records stay in the original ES order.
                return groupOrderList;
            } else {
                return sort(groupOrderList, reranks);
            }
        } catch (Exception e) {
            log.warn("ais--rerank es result error" + e.getMessage(), e);
            // The fallback is the raw order list and not the rebuilt group records, so its maps
            // are not guaranteed to carry the full record fields.
            return queryResult.getOrderList();
        }
    }

    private static List<NlpRank> toNlpRank(List<Map<String, Object>> groupOrderList) {

        final List<NlpRank> result = new ArrayList<>(groupOrderList.size());

        for (Map<String, Object> map : groupOrderList) {
            result.add(toNlpRank(map));
        }
        return result;
    }

    /**
     * 转成对应类型的nlprank对象，填入公共字段。
     * 公共字段、特殊字段（未填写的字段默认为空。）
     * 1. type：
     * 2. pkid
     *
     * @param map
     * @return
     */
    private static NlpRank toNlpRank(final Map<String, Object> map) {

        // The entity-name key is filled into each record by packGroupByOrderId, so this dispatch
        // depends on that step having run first.
        final String entityNumber = (String) map.get(getGroupKey());
        if (SearchTypeEnum.AppMenu.getNumber().equals(entityNumber)) {
            return menuToNlpRank(entityNumber, map);
        } else if (SearchTypeEnum.App.getNumber().equals(entityNumber)) {
            return appToNlpRank(entityNumber, map);
        } else {
            return entityToNlpRank(entityNumber, map);
        }
    }

    private static NlpRank menuToNlpRank(final String entityNumber, final Map<String, Object> map) {
        NlpRank r = new NlpRank();

        // Menu and app records cast pkid to String, while the entity path uses String.valueOf, so
        // a non-String pkid only works for plain entities.
        r.setRecordid(getRecordId(entityNumber, (String) map.get("pkid")));
        r.setAppid((String) map.get("appId"));
        r.setFormid((String) map.get("formNumber"));
        r.setEntitytype(SearchTypeEnum.AppMenu.getNumber());
        return r;
    }

    private static NlpRank appToNlpRank(final String entityNumber, final Map<String, Object> map) {
        NlpRank r = new NlpRank();
        r.setRecordid(getRecordId(entityNumber, (String) map.get("pkid")));
        r.setAppid((String) map.get("number"));
        r.setEntitytype(SearchTypeEnum.App.getNumber());
        return r;
    }

    private static NlpRank entityToNlpRank(final String entityNumber, final Map<String, Object> map) {
        NlpRank r = new NlpRank();
        // The record id is the entity number followed by pkid; for example "abc" and 42 give
        // "abc42", the same form that sortByRecordId uses to look records up.
        r.setRecordid(getRecordId(entityNumber, String.valueOf(map.get("pkid"))));
        r.setFormid(entityNumber);
        r.setEntitytype(SearchTypeEnum.AppMenu.getNumber());
        r.setAppid("");
        return r;
    }

    /**
     * 根据排序后的orderid，将原始的查询结果重新排序。
     *
     * @param queryResult
     * @return
     */
    private static List<Map<String, Object>> packGroupByOrderId(final QueryResult queryResult) {

        final Map<Object, List<Map<String, Object>>> group = queryResult.getGroup();

        // The capacity is the total size of all groups, an upper bound, because order entries with
        // no matching record are skipped below.
        final List<Map<String, Object>> result = new ArrayList<>(CollectionUtil.getAllValueSumSize(group));

        final String pkidKey = DtsUtil.getESPkidKey();
        for (Map<String, Object> orderIdMap : queryResult.getOrderList()) {
            final String entityNumber = (String) orderIdMap.get(DtsUtil.getEntityNameKey());
            // Each order entry is matched to its full record by pkid value within the group for
            // its entity number.
            Map<String, Object> value = CollectionUtil.findByValue(group, pkidKey, orderIdMap.get(pkidKey),
                    entityNumber);
            if (value != null) {
                // This writes into the map held by queryResult's group, so the entity name is also
                // added to the caller's data.
                value.put(getGroupKey(), entityNumber);
                result.add(value);
            }
        }
        return result;
    }

    private static List<Map<String, Object>> sort(List<Map<String, Object>> esOrderList, List<NlpRank> reranks) {

        // A size mismatch is only logged; both sort paths still run and handle records or ranks
        // that have no partner.
        if (esOrderList.size() != reranks.size()) {
            log.warn(String.format("ais--rerank, esOrderList.size() != reranks.size(): %s, %s",
                    esOrderList.size(), reranks.size()));
        }

        // Only the first rank decides the path, so a response that mixes empty and filled record
        // ids is sorted entirely by one path; reranks is non-empty here because rerank checks that
        // first.
        if (StringUtils.isEmpty(reranks.get(0).getRecordid())) {
            return sortOldVersion(esOrderList, reranks);
        }
        return sortByRecordId(esOrderList, reranks);
    }

    private static List<Map<String, Object>> sortOldVersion(List<Map<String, Object>> esOrderList,
                                                            List<NlpRank> reranks) {
        // Records sharing type, appNumber and formNumber are collected under one key in their
        // original order, and the whole group moves together.
        Map<String, List<Map<String, Object>>> map = toMap(esOrderList);

        final List<Map<String, Object>> result = new ArrayList<>(esOrderList.size());

        for (NlpRank r : reranks) {

            String key = "";
            // App ranks use an empty form part and menu ranks use the form id, so the keys line up
            // with toMap's "type_app_form" format when records carry matching fields.
            if (SearchTypeEnum.App.getNumber().equals(r.getEntitytype())) {

                key = getKey(r.getEntitytype(), r.getAppid(), "");
            } else if (SearchTypeEnum.AppMenu.getNumber().equals(r.getEntitytype())) {

                key = getKey(r.getEntitytype(), r.getAppid(), r.getFormid());
            } else {
                // Ranks of any other type are ignored here; their records are added back at the
                // end through getUnRank.
                continue;
            }
            // remove ensures a group is added only once even when several ranks produce the same
            // key.
            List<Map<String, Object>> v = map.remove(key);
            if (!CollectionUtil.isNullOrEmpty(v)) {
                result.addAll(v);
            }
        }
        // Records not placed by any rank are appended in their original ES order, compared by
        // entity name plus pkid.
        result.addAll(getUnRank(result, esOrderList,
                e -> String.valueOf(e.get(DtsUtil.getEntityNameKey())) + String.valueOf(e.get(DtsUtil.getESPkidKey()))));
        return result;
    }

    private static List<Map<String, Object>> sortByRecordId(List<Map<String, Object>> esOrderList,
                                                            List<NlpRank> reranks) {

        // Collectors.toMap throws on two records with the same entity name and pkid, which sends
        // rerank to its fallback; records that no rank refers to are left out of the result.
        final List<Map<String, Object>> result = new ArrayList<>(reranks.size());
        // 以记录id为key，便于按rerank结果查找原始数据
        Map<String, Map<String, Object>> map = esOrderList.stream()
                .collect(Collectors
                        .toMap(k -> getRecordId((String) k.get(DtsUtil.getEntityNameKey()),
                                        String.valueOf(k.get("pkid"))),
                                v -> v));

        // The result follows the rank order, and rank ids with no matching record are skipped.
        for (NlpRank r : reranks) {
            String recordId = r.getRecordid();
            Map<String, Object> v = map.get(recordId);
            if (v != null) {
                result.add(v);
            }
        }
        return result;
    }

    private static List<Map<String, Object>> getUnRank(List<Map<String, Object>> rankList,
                                                       List<Map<String, Object>> allList,
                                                       Function<Map<String, Object>, String> getIdFn) {

        // Equal sizes are taken to mean every record was ranked, so nothing is appended.
        if (rankList.size() == allList.size()) {
            return new ArrayList<>(0);
        }
        // 全部结果都没命中
        if (rankList.isEmpty()) {
            // The input list itself is returned, not a copy.
            return allList;
        }

        // Ids of already ranked records go into a set, so each remaining record is tested in
        // constant time while its original order is kept.
        Set<String> rankIdSet = rankList
                .stream()
                .map(getIdFn)
                .collect(Collectors.toSet());
        final List<Map<String, Object>> result = new ArrayList<>(allList.size());
        for (Map<String, Object> e : allList) {
            String id = getIdFn.apply(e);
            if (!rankIdSet.contains(id)) {
                result.add(e);
            }
        }
        return result;
    }

    private static String getRecordId(String type, String pkid) {
        return type + pkid;
    }

    private static String getGroupKey() {
        return DtsUtil.getEntityNameKey();
    }

    private static Map<String, List<Map<String, Object>>> toMap(List<Map<String, Object>> esOrderList) {
        // A missing formNumber becomes "", while other missing values are formatted as "null"
        // inside the key.
        return esOrderList.stream()
                .collect(Collectors
                                .toMap(k -> getKey(k.get(DtsUtil.getEntityNameKey()), k.get("appNumber"),
                                                k.getOrDefault("formNumber", "")),
                                        item -> new ArrayList<>(Collections.singletonList(item)),
                                        (l1, l2) -> {
                                            l1.addAll(l2);
                                            return l1;
                                        }));
    }

    private static String getKey(Object entityType, Object appNumber, Object formNumber) {
        return String.format("%s_%s_%s", entityType, appNumber, formNumber);
    }
}
