/*
 * Sends search log records to a DataOne endpoint without blocking the caller, through one lazily
 * created instance. postData checks a system-property switch, loads the endpoint config and queues
 * the caller's list on a Disruptor-based batch processor. The processor's consumer thread passes
 * lists to doPostData, which wraps each record in the log model, posts it as JSON to a URL built
 * from the config, and reads errcode from the reply. The config comes from the AIS parameter store
 * and is kept in a shared local memory cache, so the posting thread and callers read the same
 * cached object.
 */
package kd.bos.ais.core;

import com.alibaba.fastjson.JSONObject;
import com.lmax.disruptor.TimeoutBlockingWaitStrategy;
import com.lmax.disruptor.dsl.ProducerType;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.ais.core.db.AisParamManager;
import kd.bos.ais.model.AisParam;
import kd.bos.ais.model.dataone.DataOneDataModel;
import kd.bos.ais.model.dataone.DataOneLogModel;
import kd.bos.ais.model.dataone.DataOneMessage;
import kd.bos.ais.model.dataone.DataOneMessageVO;
import kd.bos.ais.util.AisUtil;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description: 搜索数据传输到dataone
 */
public class DataOneService {

    private static final Log log = LogFactory.getLog(DataOneService.class);

    private static final String KEY_PARAM = "data_one_config";
    private static final String LOG_TYPE = "nlp_search_model";
    private static final String DB_NAME = "ai_nlp";

    private static final int QUEUE_SIZE = 4096;
    private static final int BATCH_SIZE = 1024;

    /**
     * Set once by init; if building the processor throws, the exception is only logged and the
     * field is left unset.
     */
    private BatchProcessor<DataOneMessageVO> batchProcessor;


    /**
     * Holder idiom: the instance, and with it the batch processor, is created on the first call to
     * get, and class initialisation ensures only one instance exists across threads.
     */
    private static class Holder {
        private static final DataOneService instance = new DataOneService();
    }

    public static DataOneService get() {
        return Holder.instance;
    }

    private DataOneService() {
        init();
    }

    private void init() {
        try {
            // MULTI producer type lets many request threads publish at once; the timeout wait
            // strategy wakes a waiting consumer after one second even when no new events arrive.
            batchProcessor = new BatchProcessor<>(
                    QUEUE_SIZE,
                    ProducerType.MULTI,
                    // 超时设置
                    new TimeoutBlockingWaitStrategy(1, TimeUnit.SECONDS),
                    getConsumerThreadFactory("aisDataOneLogSave"),
                    getConsumer(),
                    BATCH_SIZE
            );
        } catch (Exception e) {
            log.warn("DataOneService init error. " + e.getMessage(), e);
        }
    }

    private static ThreadFactory getConsumerThreadFactory(String consumerThreadNamePrefix) {
        return new ThreadFactory() {
            private final AtomicInteger threadCounter = new AtomicInteger();

            @Override
            public Thread newThread(final Runnable r) {
                // Threads are named prefix-1, prefix-2 and so on, because incrementAndGet returns
                // 1 on its first call.
                return new Thread(r, consumerThreadNamePrefix
                        + '-'
                        + this.threadCounter.incrementAndGet());
            }
        };
    }

    private Consumer<List<DataOneMessageVO>> getConsumer() {
        // Any exception from one list is logged here and not rethrown to the batch processor, and
        // the status string doPostData returns is discarded.
        return list -> {
            try {
                doPostData(list);
            } catch (Exception e) {
                log.warn("ais--save to dataone error. " + e.getMessage(), e);
            }
        };
    }

    /**
     * 发送数据
     *
     * @param msgVOList 消息数据
     */
    public void postData(List<DataOneMessageVO> msgVOList) {
        if (!canSendData()) {
            return;
        }
        // Loading the config on the caller's thread fills the cache before queueing, and a failure
        // to read or parse the parameter is thrown to the caller rather than on the consumer
        // thread.
        getConfig();
        batchProcessor.put(msgVOList);
    }

    /**
     * 是否可以发送数据
     */
    private boolean canSendData() {
        // With the property unset the default "true" keeps sending on; any other value, even
        // "TRUE", turns it off.
        return "true".equals(System.getProperty("bos.ais.dataone.enable", "true"));
    }

    /** 发送数据 */
    private String doPostData(List<DataOneMessageVO> msgVOList) {
        // An empty list still produces a log model with no data entries, and it is still posted.
        DataOneLogModel dataLog = packData(msgVOList);

        String resp = null;
        try {
            long start = System.currentTimeMillis();
            resp = AisUtil.postByJson(getUrl(), SerializationUtils.toJsonString(dataLog));
            log.info(String.format("ais--发送dataone数据，耗时: %s毫秒。resp: %s", (System.currentTimeMillis() - start), resp));

            JSONObject respObj = SerializationUtils.fromJsonString(resp, JSONObject.class);
            // fastjson's getIntValue yields 0 when errcode is absent, so a reply without that
            // field counts as success.
            int errcode = respObj.getIntValue("errcode");
            if (errcode == 0) {
                return "success";
            } else {
                return respObj.getString("description");
            }
        } catch (IOException e) {
            log.warn(String.format("发送数据到dataone遇到问题. resp=%s, excetion msg=%s", resp, e.getMessage()));

            return "error";
        }
    }

    /**
     * 封装数据
     */
    private DataOneLogModel packData(List<DataOneMessageVO> msgVOList) {
        DataOneLogModel dataLog = new DataOneLogModel();
        dataLog.setLogtype(LOG_TYPE);

        for (DataOneMessageVO vo : msgVOList) {
            DataOneDataModel data = new DataOneDataModel();
            data.setLogtype(LOG_TYPE);

            DataOneMessage msg = new DataOneMessage();
            msg.setCtime(vo.getTs());
            msg.setKeyvalue(vo.getKeyvalue());
            msg.setDbname(DB_NAME);
            msg.setTablename(vo.getTableName());

            data.setMessage(msg);

            dataLog.addData(data);
        }

        return dataLog;
    }

    private String getUrl() {
        // Result has the form <url>?client_id=<ci>&client_secret=<cs>, with the three values
        // appended exactly as stored.
        StringBuilder url = new StringBuilder();
        DataOneConfig cfg = getConfig();
        url.append(cfg.getUrl());
        url.append("?client_id=").append(cfg.getCi());
        url.append("&client_secret=").append(cfg.getCs());

        return url.toString();
    }

    private DataOneConfig getConfig() {
        LocalMemoryCache cache = getLocalMemoryCache();
        // On a miss the parameter's JSON value is parsed and put back; two threads missing
        // together may both load, and the later put replaces the earlier one.
        DataOneConfig value = (DataOneConfig) cache.get(KEY_PARAM);
        if (value != null) {
            return value;
        }

        AisParam p = AisParamManager.getByKey(KEY_PARAM);
        DataOneConfig cfg = SerializationUtils.fromJsonString(p.getValue(), DataOneConfig.class);
        cache.put(KEY_PARAM, cfg);
        return cfg;
    }

    private LocalMemoryCache getLocalMemoryCache() {
        // The 1800 timeout bounds how long a cached config outlives a change to the stored
        // parameter.
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(1800);
        info.setMaxMemSize(300);

        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("aisDolCache", "cfg", info);
    }

    /**
     * Bound from the parameter's JSON by property name: url is the endpoint, and ci and cs are
     * sent as client_id and client_secret.
     */
    protected static class DataOneConfig {
        private String url;
        private String ci;
        private String cs;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getCi() {
            return ci;
        }

        public void setCi(String ci) {
            this.ci = ci;
        }

        public String getCs() {
            return cs;
        }

        public void setCs(String cs) {
            this.cs = cs;
        }
    }
}
