/*
 * Records menu-click logs in Elasticsearch and reads them back to build a user's recent-menu list.
 * Writers call saveToEs, which gives each log a thread-pool request context and puts it on a
 * shared BatchProcessor queue. Its consumer receives batches, splits them by account id and runs
 * one pool task per group that writes rows to ES and then activates the clicked forms. getLastMenu
 * queries the same index for the user's latest click per menu, resolves each to a development or
 * light-analysis menu, and returns thumbnails whose actions point at params stored in the page
 * cache.
 */
package kd.bos.ais.core.sync;

import com.lmax.disruptor.TimeoutBlockingWaitStrategy;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.ais.core.AisThreadPool;
import kd.bos.ais.core.BatchProcessor;
import kd.bos.ais.core.SearchConfig;
import kd.bos.ais.core.db.CacheManager;
import kd.bos.ais.core.db.SearchActionParamCache;
import kd.bos.ais.core.searcher.BillFormSearcher;
import kd.bos.ais.core.searcher.EsDataTransfer;
import kd.bos.ais.core.searcher.impl.AppMenuSearcher;
import kd.bos.ais.model.MenuClickLog;
import kd.bos.ais.model.SearchAction;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.action.ShowAppMenuParam;
import kd.bos.ais.model.searcher.SearcherConstant;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.EsUtil;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.collapse.CollapseBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class MenuClickLogService {

    private static final String ES_KEY_TS = "ts";

    /**
     * 类型
     */
    private static final String ES_KEY_TYPE = "type";
    /**
     * menuid
     */
    private static final String ES_KEY_MENU_ID = "menuid";
    /**
     * 主实体id
     */
    private static final String ES_KEY_FORM_ID = "formid";
    /**
     * app id
     */
    private static final String ES_KEY_APP_ID = "appid";
    /**
     * 用户所在账套id
     */
    private static final String ES_KEY_ACCOUNT_ID = "accountid";
    /**
     * 用户所在租户id
     */
    private static final String ES_KEY_TENANT_ID = "tenantid";
    /**
     * es 中存储 uid
     */
    private static final String ES_KEY_UID = "uid";

    private static final Log log = LogFactory.getLog(MenuClickLogService.class);

    private static final String REGION = "aisearch.act";

    private static final String ES_TYPE = "_doc";

    /**
     * 4096 slots for the disruptor-based queue; a disruptor ring buffer size must be a power of
     * two.
     */
    private static final int QUEUE_SIZE = 1 << 12;

    private static final int BATCH_SIZE = 1 << 10;

    /**
     * One client per distinct ip/port/username/password combination, so a changed ES config yields
     * a new client while earlier ones stay cached.
     */
    private static final Map<String, RestHighLevelClient> clientCacheMap = new ConcurrentHashMap<>();

    /**
     * Holds the index name under the single key "1", so the index is resolved once per JVM and
     * later config changes are not seen.
     */
    private static final Map<String, String> indexCacheMap = new ConcurrentHashMap<>();

    private static BatchProcessor<MenuClickLog> batchProcessor;

    private static AppMenuSearcher appMenuSearcher;

    static {
        // Runs once on class load; if construction throws, the warning is logged and
        // batchProcessor and appMenuSearcher keep their null values.
        init();
    }

    private MenuClickLogService() {
    }

    private static void init() {
        try {
            // The consumer waits on the ring buffer with a 1 second timeout, MULTI allows
            // concurrent callers of put, and consumer threads are named from the given prefix.
            batchProcessor = new BatchProcessor<>(QUEUE_SIZE, ProducerType.MULTI,
                    new TimeoutBlockingWaitStrategy(1, TimeUnit.SECONDS),
                    getConsumerThreadFactory("aisMenuClickLogSave"), getConsumer(), BATCH_SIZE);
            appMenuSearcher = new AppMenuSearcher();
        } catch (Exception e) {
            log.warn("MenuClickLogService init error. " + e.getMessage(), e);
        }
    }

    public static void asyncSaveToEs(List<MenuClickLog> list) {
        saveToEs(list);
    }

    /**
     * The supplier is evaluated at once on the calling thread; only the ES write happens later on
     * the consumer side.
     */
    public static void asyncSaveToEs(Supplier<List<MenuClickLog>> supplier) {
        saveToEs(supplier.get());
    }

    public static void saveToEs(List<MenuClickLog> list) {
        try {
            // Resolves and caches the index first; if that lookup throws, no log of this list is
            // enqueued and only the warning is logged.
            getIndex();
            // One context is built on the caller's thread and shared by every log in the list; the
            // consumer later runs pool tasks under it.
            RequestContext rc = RequestContextCreator.createForThreadPool();
            for (MenuClickLog e : list) {
                e.setRequestContext(rc);
                // If init failed, batchProcessor is null and this throws, which the catch below
                // logs.
                batchProcessor.put(e);
            }
            log.info("ais--save menu click log to queue finish");
        } catch (Exception e) {
            log.warn("saveToEs error. " + e.getMessage(), e);
        }
    }

    /**
     * Each call fetches a client via getClient, which reads the ES config again before hitting the
     * client cache.
     */
    private static void transferToEs(List<Map<String, Object>> rowList, String idKey) {
        String index = getIndex();
        EsDataTransfer.get().transferToEs(rowList, idKey, index, ES_TYPE, getClient(), WriteRequest.RefreshPolicy.NONE);
    }

    /**
     * 获取批量插入线程工厂
     *
     * @param consumerThreadNamePrefix 线程前缀
     * @return 线程工厂
     */
    private static ThreadFactory getConsumerThreadFactory(String consumerThreadNamePrefix) {
        return new ThreadFactory() {
            // Per-factory counter, so threads are named e.g. aisMenuClickLogSave-1,
            // aisMenuClickLogSave-2.
            private AtomicInteger counter = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, consumerThreadNamePrefix + "-" + counter.incrementAndGet());
            }
        };
    }

    /**
     * 消费队列中日志, 进行批量存es操作
     *
     * @return 消费params参数
     */
    private static Consumer<List<MenuClickLog>> getConsumer() {
        return (list) -> {
            // Swallowing exceptions here keeps a failing batch from propagating into the consumer
            // thread.
            try {
                doConsumer(list);
            } catch (Exception e) {
                log.warn("ais--consumer menu click log error. " + e.getMessage(), e);
            }
        };
    }

    private static void doConsumer(List<MenuClickLog> list) {
        // Each account id, including null, becomes its own group and its own pool task.
        Map<String, List<MenuClickLog>> group = groupByAccountId(list);
        for (Map.Entry<String, List<MenuClickLog>> e : group.entrySet()) {
            List<MenuClickLog> values = e.getValue();
            if (values.isEmpty()) {
                continue;
            }
            // The task runs under the first log's context, so the other logs in the group are
            // written under that context too; save then activate run in that order, and each
            // catches its own errors so activation still runs when the write fails.
            AisThreadPool.get().execute(() -> {
                doSaveToEs(values);
                activate(values);
            }, values.get(0).getRequestContext());
        }
    }

    private static void doSaveToEs(List<MenuClickLog> list) {
        try {
            // Builds one row per log and writes them with "esid" as the id key and
            // RefreshPolicy.NONE, so new clicks may not be searchable until the index next
            // refreshes.
            List<Map<String, Object>> esDataList = toESData(list);
            transferToEs(esDataList, "esid");
            log.info("ais--save menu click log to es finish");
        } catch (Exception e) {
            log.warn("ais--save menu click log to es error. " + e.getMessage(), e);
        }
    }

    /**
     * 激活对应主实体.
     *
     * @param list 要激活
     */
    private static void activate(List<MenuClickLog> list) {
        try {
            // Passes every form id of the group, duplicates and nulls included, in log order.
            AutoActivateEntityService.activate(list.stream().map(MenuClickLog::getFormId).collect(Collectors.toList()));
        } catch (Exception e) {
            log.warn("ais--activate entity error. " + e.getMessage(), e);
        }
    }

    private static List<Map<String, Object>> toESData(List<MenuClickLog> list) {
        return list.stream().map(e -> {
            Map<String, Object> row = new HashMap<>(8);
            row.put(ES_KEY_UID, e.getUid());
            row.put(ES_KEY_TENANT_ID, e.getTenantId());
            row.put(ES_KEY_ACCOUNT_ID, e.getAccountId());
            row.put(ES_KEY_APP_ID, e.getAppId());
            row.put(ES_KEY_FORM_ID, e.getFormId());
            row.put(ES_KEY_MENU_ID, e.getMenuId());
            row.put(ES_KEY_TYPE, e.getType());
            row.put(ES_KEY_TS, e.getTs());
            // A fresh random id per row means saving the same click twice stores two documents.
            row.put("esid", UUID.randomUUID().toString());
            return row;
        }).collect(Collectors.toList());
    }

    /**
     * 按照账套id分组分组.
     *
     * @param list 要进行分组的行为日志
     * @return 账套id -> 行为日志 分组
     */
    private static Map<String, List<MenuClickLog>> groupByAccountId(List<MenuClickLog> list) {
        Map<String, List<MenuClickLog>> group = new HashMap<>(16);
        for (MenuClickLog e : list) {
            // Each group list is presized to the whole batch, since one account may hold every
            // log.
            List<MenuClickLog> values = group.computeIfAbsent(e.getAccountId(), (k) -> new ArrayList<>(list.size()));
            values.add(e);
        }
        return group;
    }

    private static String getIndex() {
        // Only the "index" entry of the config is used; a missing index is cached as "".
        return indexCacheMap.computeIfAbsent("1", (k) -> {
            Map<String, String> map = getEsInfo();
            return map.get("index");
        });
    }

    private static RestHighLevelClient getClient() {
        // Config is re-read on every call, which lets a changed config select a different cached
        // client.
        Map<String, String> configMap = getEsInfo();

        String ip = configMap.get("ip");
        String httpport = configMap.get("port");
        String userName = configMap.get("username");
        String pwd = configMap.get("password");
        log.info(String.format("ais act es ip=%s, httpport=%s", ip, httpport));
        String key = String.format("%s.%s.%s.%s", ip, httpport, userName, pwd);
        // With an empty or non-numeric port, parseInt throws inside the mapping, so nothing is
        // cached and the exception reaches the caller.
        return clientCacheMap.computeIfAbsent(key, (cacheKey) -> {
            return EsUtil.createRestHighLevelClient(ip, Integer.parseInt(httpport), userName, pwd);
        });
    }

    public static Map<String, String> getEsInfo() {
        // Normalizes the raw config to fixed keys, turning missing values into "" and exposing the
        // raw "httpport" entry as "port".
        Map<String, String> configMap = doGetEsInfo();
        Map<String, String> result = new HashMap<>();
        result.put("ip", dealNull(configMap.get("ip")));
        result.put("port", dealNull(configMap.get("httpport")));
        result.put("username", dealNull(configMap.get("username")));
        result.put("password", dealNull(configMap.get("password")));
        result.put("index", dealNull(configMap.get("index")));
        result.put("data_type", ES_TYPE);
        return result;
    }

    private static Map<String, String> doGetEsInfo() {
        try {
            // Region "aisearch.act" holds a dedicated click-log ES config; any failure falls back
            // below.
            return DtsUtil.getServerConfig(REGION);
        } catch (Exception e) {
            log.warn(e.getMessage() + " will use the ES config as same DTS with diffent index.");
            // The fallback reuses the DTS connection settings but writes to the fixed index
            // aisearch_click_action.
            Map<String, String> map = BillFormSearcher.get().getEsInfo();
            map.put("index", "aisearch_click_action");
            // That map's "port" is already the HTTP port; getEsInfo reads it from "httpport".
            map.put("httpport", map.get("port"));
            return map;
        }
    }

    private static String dealNull(String s) {
        return s == null ? "" : s;
    }

    public static List<SearchThumbnail> getLastMenu(IPageCache cache) {
        long startTime = System.currentTimeMillis();
        // The configured limit is the number of thumbnails to return, not the number of ES hits.
        List<SearchThumbnail> result = getLastMenu(SearchConfig.getLastMenuLimit(), cache);
        log.info(String.format("ais--lastMenu takes %s ms", (System.currentTimeMillis() - startTime)));
        return result;
    }

    /**
     * 获取最近浏览的界面
     *
     * @param size, 返回的数量
     * @return 界面信息
     */
    private static List<SearchThumbnail> getLastMenu(int size, IPageCache cache) {
        // Fetches ten times the wanted size, e.g. 50 hits for 5 thumbnails, because logs with no
        // resolved param or a repeated id are skipped below.
        int esLimit = size * 10;
        List<MenuClickLog> clickLogs = getLastMenu(RequestContext.get(), esLimit);
        if (CollectionUtil.isNullOrEmpty(clickLogs)) {
            return Collections.emptyList();
        }
        List<SearchThumbnail> result = new ArrayList<>(clickLogs.size());
        // 开发态转化结果
        List<ShowAppMenuParam> devMenus = toDevMenu(clickLogs);
        // 轻分析转化结果
        List<ShowAppMenuParam> qingMenus = toQingMenu(clickLogs);
        // 合并两个结果
        Map<String, ShowAppMenuParam> paramMap = CollectionUtil.newMap(clickLogs.size());
        // Keys are formId+menuId; light-analysis params are put last, so on a key clash they
        // replace the development entry.
        paramMap.putAll(devMenus.stream().collect(Collectors.toMap(ShowAppMenuParam::getId, (e) -> e)));
        paramMap.putAll(qingMenus.stream().collect(Collectors.toMap(ShowAppMenuParam::getId, (e) -> e)));
        // 过滤记录已过, 使用 set 保存
        Set<String> resultSet = new HashSet<>(size);
        for (MenuClickLog e : clickLogs) {
            SearchThumbnail searchThumbnail = new SearchThumbnail();
            String id = getId(e.getFormId(), e.getMenuId());
            ShowAppMenuParam param = paramMap.get(id);
            // Logs whose menu the searcher did not return are dropped.
            if (param == null) {
                continue;
            }
            if (!resultSet.add(id)) {
                continue;
            }
            searchThumbnail.setTitle(param.getMenuName());
            SearchAction action = new SearchAction();
            action.setKey(SearchActionEnum.SHOW_APP_MENU.getNumber());
            // Each thumbnail gets a fresh key; the full param goes into the page cache under it
            // and only the key travels in the action args.
            String uuid = UUID.randomUUID().toString();
            SearchActionParamCache.setShowAppMenuParam(cache, uuid, param);
            action.setArgs(uuid);
            searchThumbnail.setAction(action);
            result.add(searchThumbnail);
            // Stops once size thumbnails are built; order follows the ES sort, newest click first.
            if (result.size() >= size) {
                break;
            }
        }
        return result;
    }

    /**
     * 获取对应的开发态应用
     *
     * @param clickLogs 用户点击入口行为日志
     * @return 点击入口行为
     */
    private static List<ShowAppMenuParam> toDevMenu(List<MenuClickLog> clickLogs) {
        // Any form id other than the light-analysis constant, null included, is treated as a
        // development menu.
        List<MenuClickLog> devClickLogs = clickLogs.stream()
                .filter((e) -> !isQingMenu(e.getFormId())).collect(Collectors.toList());
        if (CollectionUtil.isNullOrEmpty(devClickLogs)) {
            return Collections.emptyList();
        }
        // toMap throws on a repeated menu id; logs from getLastMenu are collapsed by menuid,
        // giving one per menu id.
        Map<String, String> menuIdToFormIdMap = devClickLogs.stream().collect(Collectors
                .toMap(MenuClickLog::getMenuId, MenuClickLog::getFormId));
        List<Object> devMenuIds = devClickLogs.stream().map(MenuClickLog::getMenuId).collect(Collectors.toList());
        List<Map<String, Object>> dbDatas = appMenuSearcher.getDevMenuById(devMenuIds);
        List<ShowAppMenuParam> result = new ArrayList<>(dbDatas.size());
        for (Map<String, Object> m : dbDatas) {
            ShowAppMenuParam param = new ShowAppMenuParam();
            // Rows are matched back by "pkid"; an id absent from the map gives formId null and an
            // id starting with "null", which matches no log.
            String menuId = (String) m.get("pkid");
            String formId = menuIdToFormIdMap.get(menuId);
            // Same key shape as getId in the caller, e.g. form "f1" and menu "m1" give "f1m1", so
            // the caller can find this param.
            param.setId(getId(formId, menuId));
            param.setType((String) m.get("type"));
            param.setAppId((String) m.get("appId"));
            param.setMenuId(menuId);
            param.setMenuName((String) m.get("name"));
            param.setFormParam(null);
            param.setQingMenuId(null);
            result.add(param);
        }
        return result;
    }

    /**
     * 获取轻分析菜单结果
     *
     * @param clickLogs 用户点击入口行为日志
     * @return 点击入口行为
     */
    private static List<ShowAppMenuParam> toQingMenu(List<MenuClickLog> clickLogs) {
        // Keeps only logs whose form id equals the light-analysis menu form id.
        List<MenuClickLog> qingClickLogs = clickLogs.stream()
                .filter((e) -> isQingMenu(e.getFormId())).collect(Collectors.toList());
        if (CollectionUtil.isNullOrEmpty(qingClickLogs)) {
            return Collections.emptyList();
        }
        Map<String, String> menuIdToFormIdMap = qingClickLogs.stream().collect(Collectors
                .toMap(MenuClickLog::getMenuId, MenuClickLog::getFormId));
        List<Object> menuIds = qingClickLogs.stream().map(MenuClickLog::getMenuId).collect(Collectors.toList());
        // true: the ids are menu FIDs, not publish ids
        List<Map<String, Object>> dbDatas = appMenuSearcher.getQingAppMenuById(menuIds, true);
        List<ShowAppMenuParam> result = new ArrayList<>(dbDatas.size());
        for (Map<String, Object> m : dbDatas) {
            ShowAppMenuParam param = new ShowAppMenuParam();
            // Rows are matched back by "qingMenuId", which also serves as the menu part of the
            // key; menuId is left unset for these params.
            String qingMenuId = (String) m.get("qingMenuId");
            String formId = menuIdToFormIdMap.get(qingMenuId);
            param.setId(getId(formId, qingMenuId));
            param.setType((String) m.get("type"));
            param.setAppId((String) m.get("appId"));
            param.setMenuName((String) m.get("name"));
            param.setFormParam((String) m.get("formParam"));
            param.setQingMenuId((String) m.get("qingMenuId"));
            result.add(param);
        }
        return result;
    }

    private static boolean isQingMenu(String formId) {
        // Constant-first equals makes a null form id count as not light-analysis.
        return SearcherConstant.QING_APP_MENU_FORM_ID.equals(formId);
    }

    private static String getId(String formId, String menuId) {
        // Plain concatenation with no separator; a null part becomes the text "null".
        return formId + menuId;
    }

    /**
     * 获取用户关联的每种开发态应用最近点击记录
     *
     * @param ctx  请求
     * @param size 数量
     * @return 点击入口行为
     */
    public static List<MenuClickLog> getLastMenu(RequestContext ctx, int size) {
        // Searches from offset 0 for the current user and account; the tenant id is passed along
        // to query as well.
        return query(String.valueOf(ctx.getCurrUserId()), ctx.getTenantId(), ctx.getAccountId(), 0, size, (source) -> parseQueryResult(source));
    }

    private static MenuClickLog parseQueryResult(String source) {
        MenuClickLog result = new MenuClickLog();
        // Only form id and menu id are read from the stored document; all other MenuClickLog
        // fields stay unset.
        Map<String, Object> map = SerializationUtils.fromJsonString(source, Map.class);
        result.setFormId((String) map.get(ES_KEY_FORM_ID));
        result.setMenuId((String) map.get(ES_KEY_MENU_ID));
        return result;
    }

    private static <T> List<T> query(String userId, String tenantId, String accountId, int from, int size,
                                     Function<String, T> resultParser) {
        // Stays empty on any search failure, so callers see no menus rather than an exception.
        List<T> result = new ArrayList<>(size);
        SearchRequest req = new SearchRequest(getIndex());
        req.types(ES_TYPE);
        SearchSourceBuilder builder = createBuilder(userId, tenantId, accountId, from, size);
        req.source(builder);
        // The full query is logged only when detailed logging is switched on in CacheManager.
        if (CacheManager.get().isShowDetailLog()) {
            log.info("ais click action search param: " + builder);
        }
        try {
            long start = System.currentTimeMillis();
            // Uses the same cached client as the write path, so reads and writes go to the same
            // cluster.
            SearchResponse sResponse = getClient().search(req, RequestOptions.DEFAULT);
            SearchHit[] hits = sResponse.getHits().getHits();
            // Both branches only log timing; the hit count is added when hits exist.
            if (null != hits && hits.length > 0) {
                log.info(String.format("ais click action query takes %s ms ,query count = %d", (System.currentTimeMillis() - start), hits.length));
                for (SearchHit hit : hits) {
                    result.add(resultParser.apply(hit.getSourceAsString()));
                }
            } else {
                log.info(String.format("ais click action query takes %s ms", (System.currentTimeMillis() - start)));
            }
        } catch (Exception e) {
            String msg = CommonUtil.getStackTrace(e);
            log.warn("ES检索行为日志遇到问题。" + msg);
        }
        return result;
    }

    private static SearchSourceBuilder createBuilder(String userId, String tenantId, String accountId, int from, int size) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // Filter clauses restrict matches without scoring; uid is matched as the string form of
        // the numeric user id.
        queryBuilder.filter(QueryBuilders.termQuery(ES_KEY_UID, userId));
        // 检索出来的是为同一账套用户关联的结果
        queryBuilder.filter(QueryBuilders.termQuery(ES_KEY_ACCOUNT_ID, accountId));
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // from and size page over collapsed groups, one per menu id, not over raw clicks.
        sourceBuilder.query(queryBuilder).from(from).size(size);
        // 以 menuid 作折叠
        sourceBuilder.collapse(new CollapseBuilder(ES_KEY_MENU_ID + ".keyword"));
        // 以时间倒序
        sourceBuilder.sort(ES_KEY_TS, SortOrder.DESC);
        // Sorting ts descending makes each collapsed group show its newest click; e.g. clicks A at
        // t3, B at t2, A at t1 yield hits A(t3) then B(t2).
        return sourceBuilder;
    }

}
