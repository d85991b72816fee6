/*
 * Runs a search on a background pool and delivers the result to the browser as a pushed message
 * instead of in the request's response. The worker builds a sendDynamicFormAction payload for the
 * view's page holding two actions in order. The first activates the form with its client config;
 * the second updates the search-result control with the supplier's value. The payload is sent
 * through msgjet to the root page. The activate action is cached in the page cache, so later
 * searches on the same page reuse it instead of rebuilding the client config.
 */
package kd.bos.ais.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.context.OperationContextCreator;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 异步搜索器。
 * 返回结果时，不走原始请求，而是通过消息推送给客户端。
 */
public class AsyncSearcher {

    private static Log log = LogFactory.getLog(AsyncSearcher.class);
    private static final String KEY_PAGE_ID = "pageId";
    private static final String KEY_ACTIONS = "actions";
    private static final String KEY_K = "k";
    private static final String KEY_V = "v";
    private static final String VALUE_ACTIVATE = "activate";
    private static final String VALUE_U = "u";

    private static final String THREAD_POOL_NAME = "ais.so.async";
    /**
     * This fixed pool of 100 threads is shared by every async search. If submission fails,
     * search() logs it and no message is sent.
     */
    private ThreadPool threadPool = ThreadPools.newFixedThreadPool(THREAD_POOL_NAME, 100);

    private static class Holder {
        private static AsyncSearcher instance = new AsyncSearcher();
    }

    public static AsyncSearcher get() {
        return Holder.instance;
    }

    private AsyncSearcher() {
    }

    /**
     * 在线程池中执行搜索，并把结果推送给客户端。
     * @param formView formView
     * @param pageCache pageCache
     * @param supplier 搜索结果的提供者
     * @param <T> 返回值类型
     */
    public <T> void search(IFormView formView, IPageCache pageCache, Supplier<T> supplier){
        try{
            // Exceptions thrown inside this task, including those from the supplier, are not
            // caught here, so in that case no message reaches the client.
            threadPool.execute(()->{
                long start = System.currentTimeMillis();
                // 预先创建操作上下文
                OperationContextCreator.getOrCreateDefault("ais");
                doSearch(formView, pageCache, supplier);
                log.info(String.format("ais--异步搜索，耗时：%sms", System.currentTimeMillis() - start));
            });
        }catch (Exception e){
            log.warn("异步搜索遇到问题："+e.getMessage(), e);
        }
    }

    private <T> void doSearch(IFormView formView, IPageCache pageCache, Supplier<T> supplier) {
        // 最外层参数
        Map<String,Object> params = new HashMap<>();
        // 页面id  必填
        params.put(KEY_PAGE_ID, formView.getPageId());
        // 本次操作
        List<Object> actionList = new ArrayList<>(2);
        // The actions are listed as activate first, then the update of the result control.
        // supplier.get() runs here, on the pool thread, after the activate action has been built.
        actionList.add(createActivateFormAction(formView, pageCache));
        actionList.add(createSearchResultAction(supplier.get()));

        params.put(KEY_ACTIONS, actionList);
        Map<String,Object> data = new HashMap<>();
        data.put("a", "sendDynamicFormAction");
        // The outer envelope is a single command, sendDynamicFormAction, whose parameter list
        // holds the one map with the page id and the actions.
        data.put("p", Collections.singletonList(params));
        // rootPageId 为父
        String rootPageId = formView.getFormShowParameter().getRootPageId();
        // 通过msgjet发消息给浏览器
        MsgSendFactory.getSender().send(rootPageId, SerializationUtils.toJsonString(Collections.singletonList(data)));
        log.info("ais--async send msg finish. rootPageId="+rootPageId);
    }

    /**
     * 激活本form。
     * @param formView formView
     * @return map
     */
    private Map<String, Object> createActivateFormAction(IFormView formView, IPageCache pageCache){
        long start = System.currentTimeMillis();
        // 缓存key
        String cacheKey = "ais.so.form.activate";
        // On a cache hit the stored action is returned as it is, skipping the client-config build.
        // On a miss it is built and stored for next time.
        String value = pageCache.get(cacheKey);
        if(value != null){
            // 见createClientConfig，使用HashMap来反序列化。
            Map<String,Object> map = SerializationUtils.fromJsonString(value, Map.class);
            log.info(String.format("ais--createClientConfig()，从缓存读取，耗时：%sms", System.currentTimeMillis() - start));
            return map;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("a", VALUE_ACTIVATE);

        long createClientConfigStart = System.currentTimeMillis();
        Map<String, Object> params = createClientConfig(formView);
        log.info(String.format("ais--createClientConfig()，耗时：%sms", System.currentTimeMillis() - createClientConfigStart));
        map.put("p", Collections.singletonList(params));

        // 序列化后放入缓存
        pageCache.put(cacheKey, SerializationUtils.toJsonString(map));
        return map;
    }

    /**
     * 生成客户端配置。
     * @param formView formView
     * @return 客户端配置
     */
    private Map<String, Object> createClientConfig(IFormView formView){
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        // 注意,这里必须使用原始的HashMap，这个方法的结果会缓存在缓存中，反序列化时需要可修改的Map。
        return formShowParameter.createClientConfig(new HashMap<>(0));
    }

    /**
     * Builds the 'u' action: key k names the nlp_search_result_ctrl control and v holds the search
     * result unchanged, so it is serialized with the rest of the payload.
     */
    private Map<String, Object> createSearchResultAction(Object resp){
        Map<String, Object> map = new HashMap<>();
        map.put("a", VALUE_U);

        Map<String, Object> params = new HashMap<>();
        // 搜索结果控件
        params.put(KEY_K, "nlp_search_result_ctrl");
        params.put(KEY_V, resp);
        map.put("p", Collections.singletonList(params));

        return map;
    }
}
