/*
 * Runs natural-language searches and per-entity document counts against an Elasticsearch index
 * chosen by region. Instances are kept one per region through get, and each one reads its index
 * name, data type and connection settings through DtsUtil. Every public operation first calls
 * initClient, which looks up the region's current server config and reuses a client shared by
 * every instance with the same connection key. query turns a list of ESQueryParam into one bool
 * query through the createBuilder helpers and pages through the hits with the scroll API.
 * countByEntityNumber gets per-entity counts from a filters aggregation without fetching any
 * documents.
 */
package kd.bos.ais.core.searcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import kd.bos.ais.core.db.CacheManager;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.util.Constants;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.EsUtil;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.Filters;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregator;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * 自然语言查询的ES客户端。
 *
 */
public class NLPEsAccess {

    private static final Log log = LogFactory.getLog(NLPEsAccess.class);

    private static final String FILTER_AGG_NAME = "agg_by_filters";

    /**
     * Because matches() is used, the whole keyword must be at least 5 characters drawn only from
     * ASCII letters, digits, underscore, whitespace, hyphen and backslash: "ab-12345" qualifies,
     * while "abc1" (too short) and any text holding a CJK character does not.
     */
    private static final Pattern keywordPattern = Pattern.compile("[0-9a-zA-Z_\\s\\-\\\\]{5,}");

    /**
     * Shared by all instances and regions, keyed by ip, port, username and password, so regions
     * with identical connection settings share one client.
     */
    private static final Map<String, RestHighLevelClient> clientCacheMap = new ConcurrentHashMap<>();
    /**
     * One instance per resolved region name, filled lazily by getInstance.
     */
    private static final Map<String, NLPEsAccess> instances = new ConcurrentHashMap<>();
    /**
     * Set only by initClient, so it is null until the first call to query, countByEntityNumber,
     * getClient or isExistIndex.
     */
    private RestHighLevelClient client;
    private String region = null;
    private String type = null;

    /**
     * A null or empty region is replaced by the default region, and the ES data type is read once
     * here and then reused by every request this instance sends.
     */
    public NLPEsAccess(String region) {
        if (region == null || region.length() == 0) {
            region = DtsUtil.getDefaultRegion();
        }
        this.region = region;

        type = DtsUtil.getESDataType();

    }

    /**
     * Runs before every request instead of once, so a changed server config for the region takes
     * effect on the next call by switching to the client for the new key.
     */
    private void initClient(String region) {

        Map<String, String> configMap = getServerConfig(region);

        String ip = configMap.get("ip");
        String httpport = configMap.get("httpport");
        String userName = configMap.get("username");
        String pwd = configMap.get("password");
        log.info(String.format("nlp es ip=%s, httpport=%s", ip, httpport));

        // The key joins all four settings with dots, so a change to any one of them, including the
        // credentials, selects or creates a different client.
        String key = String.format("%s.%s.%s.%s", ip, httpport, userName, pwd);
        // computeIfAbsent builds at most one client per key even under concurrent calls; a
        // non-numeric httpport makes parseInt throw here and no client is cached.
        client = clientCacheMap.computeIfAbsent(key, i -> EsUtil.createRestHighLevelClient(ip,
                Integer.parseInt(httpport),
                userName, pwd));
    }

    /**
     * 根据region 获取对应的服务器配置信息。
     *
     * @param region
     * @return
     */
    private Map<String, String> getServerConfig(String region) {
        return DtsUtil.getServerConfig(region);
    }

    /**
     * 获取ES实例的连接信息。
     *
     * @return
     */
    public Map<String, String> getEsInfo() {
        // The config is re-read on every call, and each missing value is returned as an empty
        // string through dealNull, so callers always receive all six keys.
        Map<String, String> configMap = getServerConfig(region);

        Map<String, String> result = new HashMap<>();
        result.put("ip", dealNull(configMap.get("ip")));
        result.put("port", dealNull(configMap.get("httpport")));
        result.put("username", dealNull(configMap.get("username")));
        result.put("password", dealNull(configMap.get("password")));
        result.put("index", dealNull(getDataIndexName()));
        result.put("data_type", dealNull(DtsUtil.getESDataType()));

        return result;
    }

    private String dealNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * 指定region对应的es数据集。
     *
     * @return
     */
    public String getDataIndexName() {
        return DtsUtil.getDataIndexName(region);
    }

    /**
     * Package-private access that makes sure the client is set up for this region before handing
     * it out.
     */
    RestHighLevelClient getClient() {
        initClient(region);
        return client;
    }

    /**
     * The size limit is checked only before a page is added, so hits arrive in whole pages of 50;
     * for example, with size 60 the first page gives 50, 50 < 60 lets the second page in, and up
     * to 100 maps are returned.
     */
    public List<Map<String, Object>> query(List<ESQueryParam> queryParams, int size) {

        initClient(region);

        List<Map<String, Object>> result = new ArrayList<>();
        // Each scroll call renews this 90-second keep-alive, so only the gap between two
        // consecutive page fetches has to stay under it.
        final Scroll scroll = new Scroll(TimeValue.timeValueSeconds(90L));
        SearchRequest req = new SearchRequest(getDataIndexName());

        req.scroll(scroll);
        req.types(type);
        SearchSourceBuilder builder = createBuilder(queryParams);
        builder.size(50);
        req.source(builder);
        if (CacheManager.get().isShowDetailLog())
            log.info("ais es search param: " + builder);
        String scrollId = null;
        try {
            final long start = System.currentTimeMillis();
            SearchResponse sResponse = client.search(req, RequestOptions.DEFAULT);
            scrollId = sResponse.getScrollId();
            SearchHit[] hits = sResponse.getHits().getHits();
            // The loop ends when a scroll page comes back empty or once the collected size reaches
            // the limit.
            while (hits != null && hits.length > 0) {
                if (result.size() >= size) {
                    break;
                }
                for (SearchHit hit : hits) {
                    Map<String, Object> sourceAsMap = hit.getSourceAsMap();
                    result.add(sourceAsMap);
                }
                // The scroll id from the latest response is used, because a scroll response can
                // return a different id from the previous one.
                SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
                scrollRequest.scroll(scroll);
                sResponse = client.scroll(scrollRequest, RequestOptions.DEFAULT);
                scrollId = sResponse.getScrollId();
                hits = sResponse.getHits().getHits();
            }
            log.info(String.format("ais es query 耗时： %s ms,搜索到%d个结果。", (System.currentTimeMillis() - start), result.size()));
        } catch (IOException e) {
            log.warn(e);
            // The IOException is logged and rethrown as KDException with Constants.IO_ERROR, so
            // callers never get a partial result.
            throw new KDException(Constants.IO_ERROR);
        } finally {
            // The scroll context is released at once instead of waiting out its keep-alive.
            if (scrollId != null) {
                ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
                clearScrollRequest.addScrollId(scrollId);
                try {
                    client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
                } catch (IOException e) {
                    log.warn(e);
                }
            }
        }
        return result;
    }

    /**
     * An empty parameter list gives a bool query with no clauses, and because the result fields
     * are merged from every parameter, the response holds the union of their return fields.
     */
    public SearchSourceBuilder createBuilder(List<ESQueryParam> queryParams) {
        // 外层用bool query，各查询参数之间为should关系
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        for (ESQueryParam e : queryParams) {
            queryBuilder.should(createBuilder(e));
        }

        SearchSourceBuilder builder = new SearchSourceBuilder();
        // Hits that score below 0.001 are dropped, so a document has to earn some score from the
        // should clauses to be returned.
        builder.query(queryBuilder).minScore(0.001F);

        // 返回指定字段
        String[] fetchSource = packResultField(queryParams);
        // With no return fields requested, fetchSource is left unset and the full source of each
        // hit comes back.
        if (fetchSource.length > 0) {
            builder.fetchSource(fetchSource, null);
        }

        return builder;
    }

    /**
     * 往builder添加查询条件。
     *
     * @param queryParam
     * @return
     */
    private BoolQueryBuilder createBuilder(ESQueryParam queryParam) {
        // Inside one parameter the parts are combined by AND: the term filter must match without
        // affecting the score, and every keyword must match.
        BoolQueryBuilder keywordQueryBuilder = QueryBuilders.boolQuery();
        keywordQueryBuilder.filter(packFilter(queryParam.getFilterKey(), queryParam.getFilterValue()));

        for (String keyword : queryParam.getKeywords()) {
            // Keywords are lowercased before escaping, so the wildcard and phrase queries below
            // always receive lowercase text.
            keywordQueryBuilder.must(createKeywordQuery(keyword.toLowerCase(), queryParam.getQueryFields()));
        }

        // The boost weights this parameter's score against the other should clauses of the outer
        // query.
        keywordQueryBuilder.boost(queryParam.getBoost());
        return keywordQueryBuilder;
    }

    /**
     * 创建 query构造器，查询类型以及布尔关系。
     * 如果转义后的关键词为单号，就启用通配符，否则走匹配查询。
     *
     * @param keyword
     * @param queryFields
     * @return
     */
    private static QueryBuilder createKeywordQuery(final String keyword, final String[] queryFields) {

        // The escaped form is both tested as a bill number and sent in the query, so backslashes
        // added by escaping count toward the pattern's 5-character minimum.
        String keywordEscape = DtsUtil.esQueryStringEscape(keyword);
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // A bill-number-like keyword becomes a prefix wildcard, and any other keyword becomes a
        // phrase match across the fields.
        if (isBillNo(keywordEscape)) {
            queryBuilder.should(createWildcardQuery(keywordEscape, queryFields));
        } else {
            queryBuilder.should(createMultiMatchQuery(keywordEscape, queryFields));
        }
        return queryBuilder;
    }

    /**
     * 跨字段查询。
     *
     * @param keyword
     * @param queryFields
     * @return
     */
    private static QueryBuilder createMultiMatchQuery(final String keyword, final String[] queryFields) {
        MultiMatchQueryBuilder multiQueryBuilder = QueryBuilders.multiMatchQuery(keyword, queryFields);
        // PHRASE type requires the terms to appear in order within a single field.
        multiQueryBuilder.type(MultiMatchQueryBuilder.Type.PHRASE);
        multiQueryBuilder.operator(Operator.AND);
        return multiQueryBuilder;
    }

    /**
     * 查询类型改为通配符查询，并使用布尔或，keyword*
     *
     * @param keyword
     * @param queryFields
     * @return
     */
    private static QueryBuilder createWildcardQuery(final String keyword, final String[] queryFields) {

        // Only a trailing "*" is appended, so this is a prefix match: "so-2023" matches values
        // beginning with "so-2023".
        final String queryWord = String.format("%s*", keyword);
        // With one field the wildcard query is returned directly, and with several fields each one
        // becomes a should clause, so a prefix hit on any field is enough.
        if (queryFields.length == 1) {
            return QueryBuilders.wildcardQuery(
                    DtsUtil.addKeywordSuffix(queryFields[0]), queryWord);
        }
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        for (String f : queryFields) {

            // Wildcards run on the field name given by DtsUtil.addKeywordSuffix instead of the
            // analyzed field.
            f = DtsUtil.addKeywordSuffix(f);

            queryBuilder
                    .should(
                            QueryBuilders
                                    .wildcardQuery(f, queryWord));
        }
        return queryBuilder;
    }

    /**
     * 构造查询的filterQuery：key字段 = value
     *
     * @param key
     * @param value
     * @return
     */
    private QueryBuilder packFilter(final String key, final String value) {
        return QueryBuilders.termQuery(key, value);
    }

    /**
     * A HashSet removes fields named by more than one parameter, so the returned order is not
     * defined; parameters with null return fields add nothing.
     */
    private String[] packResultField(List<ESQueryParam> queryParams) {
        Set<String> set = new HashSet<>();

        for (ESQueryParam e : queryParams) {
            if (e.getReturnFields() != null) {
                set.addAll(Arrays.asList(e.getReturnFields()));
            }
        }
        return set.toArray(new String[0]);
    }

    /**
     * 查询条件是不是单号？
     * 由至少5个字母、数字、下划线、空白、连字符或反斜杠组成的字符串视为单号。
     *
     * @param text
     * @return
     */
    private static boolean isBillNo(final String text) {

        return keywordPattern.matcher(text).matches();

    }



    /**
     * 统计指定实体在当前index下的文档数量。
     *
     * @param entityNumberList
     * @return
     */
    public Map<String, Long> countByEntityNumber(List<String> entityNumberList) {

        // size is kept at 0, so the response contains only aggregation buckets and no hits.
        initClient(region);
        Map<String, Long> result = new HashMap<>();
        SearchRequest req = new SearchRequest(getDataIndexName());
        req.types(type);
        SearchSourceBuilder builder = new SearchSourceBuilder();
        int size = 0;
        // Each entity number gets a keyed filter whose key is the number itself and whose query is
        // a term match on the entity-name field, so each bucket's key maps straight back to the
        // input.
        FiltersAggregator.KeyedFilter[] keyedFilters = new FiltersAggregator.KeyedFilter[entityNumberList.size()];
        for (int i = 0; i < entityNumberList.size(); i++) {
            keyedFilters[i] = new FiltersAggregator.KeyedFilter(entityNumberList.get(i),
                    QueryBuilders.termQuery(DtsUtil.getEntityNameKey(), entityNumberList.get(i)));
        }
        AggregationBuilder agg = AggregationBuilders.filters(FILTER_AGG_NAME, keyedFilters);
        builder.aggregation(agg);
        builder.size(size);
        req.source(builder);
        log.info("ais es count param: " + builder);

        try {
            SearchResponse sResponse = client.search(req, RequestOptions.DEFAULT);
            // A missing aggregation gives an empty map instead of an error.
            Filters filters = sResponse.getAggregations().get(FILTER_AGG_NAME);
            if (filters == null) {
                log.info("没有查询到任何结果！");
                return result;
            }
            for (Filters.Bucket entry : filters.getBuckets()) {
                // bucket key is the entity number, and doc_count is the number of hits
                result.put(String.valueOf(entry.getKey()), entry.getDocCount());
            }
        } catch (IOException e) {
            log.warn(e);
            throw new KDException(Constants.IO_ERROR);
        }
        return result;
    }

    /**
     * Goes through getClient so the client exists, and the IOException is passed to the caller
     * instead of being wrapped.
     */
    public boolean isExistIndex(final String indexName)
            throws IOException {
        GetIndexRequest indexRequest = new GetIndexRequest(indexName);

        return getClient().indices().exists(indexRequest, RequestOptions.DEFAULT);
    }

    /**
     * Null and empty regions are resolved to the default before the lookup, so they share the
     * instance cached under the default region's name.
     */
    public static NLPEsAccess get(String region) {
        if (region == null || region.length() == 0) {
            region = DtsUtil.getDefaultRegion();
        }
        return getInstance(region);
    }

    private static NLPEsAccess getInstance(String region) {
        // computeIfAbsent creates at most one instance per region even when several threads ask at
        // once.
        return instances.computeIfAbsent(region, i -> new NLPEsAccess(region));
    }
}
