/*
 * Gives one access point to four cache scopes: the page cache, a tenant-wide application cache
 * whose keys carry the global session id as a prefix, a thread cache holding the detail-log flag,
 * and per-account local memory caches. Callers pass plain keys. The session prefix and the tenant
 * region come from the current request context, so each distributed-cache call needs a context on
 * the thread.
 */
package kd.bos.ais.core.db;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IPageCache;

/**
 * 此类用于管理缓存，根据实际情况选择缓存区域
 * 目前的所有的redis缓存的数据已经session作为key的前缀
 *
 */
public class CacheManager {
    /**
     * 是否开启显示每个智能问答匹配的详细信息
     */
    private static final String KEY_DEBUG = "ais.debug";

    private CacheManager(){
    }

    private static class Holder {
        private static CacheManager instance = new CacheManager();
    }

    public static CacheManager get() {
        return CacheManager.Holder.instance;
    }

    /**
     * A null page cache reads as a miss and its writes are dropped, so callers without a page can
     * use the same code.
     */
    public String get(IPageCache pageCache, String key){
        return pageCache == null ? null : pageCache.get(key);
    }

    public void put(IPageCache pageCache, String key, String value){
        if (pageCache == null){
            return;
        }

        pageCache.put(key,value);
    }

    /**
     * 从分布式缓存中获取数据
     */

    public String get(String key){
        IAppCache cache = getAppCache();
        return cache.get(addSessionKeyPrefix(key),String.class);
    }

    /**
     * 将数据放入分布式缓存中
     */
    public void put(String key,String value){
        IAppCache cache = getAppCache();
        cache.put(addSessionKeyPrefix(key), value);
    }

    public void remove(String key){
        IAppCache cache = getAppCache();
        cache.remove(addSessionKeyPrefix(key));
    }
    
    /**
     * E.g. session "S1" and key "ais.yzjsp" become "S1.ais.yzjsp", which keeps sessions apart
     * inside the shared tenant cache.
     */
    private String addSessionKeyPrefix(String key) {
    	return RequestContext.get().getGlobalSessionId() + "." +key;
    }

    /**
     * 判断此线程是否开启详细日志
     */
    public boolean isShowDetailLog(){
        // The flag is absent until setShowDetailLog runs on this thread, and absent reads as
        // false.
        Boolean value = (Boolean) ThreadCache.get(KEY_DEBUG);
        if (value == null){
            return false;
        }
        return value;
    }

    /**
     * 设置此线程是否开启详细日志
     */
    public void setShowDetailLog(boolean debug){
        ThreadCache.put(KEY_DEBUG,debug);
    }

    public IAppCache getAppCache(){
        // There is one application cache per tenant, named "ais." followed by the tenant id.
        return AppCache.get(String.format("ais.%s",RequestContext.get().getTenantId()));
    }

    /**
     * 获取本地缓存
     */
    public LocalMemoryCache getLocalMemoryCache(String region, String type,boolean timeToLive,
                                                int timeout,
                                                int maxMemSize){
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeToLive(timeToLive);
        info.setTimeout(timeout);
        info.setMaxMemSize(maxMemSize);

        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                region,
                type,
                info
        );
    }

    /**
     * 获取Session级别的本地缓存
     */
    public LocalMemoryCache getLocalCacheForSession(){
        // The region is the account id. Entries use a 4 * 3600 timeout without time-to-live, and a
        // maximum memory size of 50.
        return getLocalMemoryCache(RequestContext.get().getAccountId(), "ais_session_data",
                false, 4 * 3600, 50);
    }

}
