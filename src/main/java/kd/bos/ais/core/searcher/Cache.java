/*
 * Gives each account its own local memory cache under one store key, with a timeout of 5 * 60 and
 * a cap of 10000 items. put and contains look up the account of the current request and use
 * "default" when its id is empty.
 */
package kd.bos.ais.core.searcher;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.util.StringUtils;

class Cache {

    private static final String STORE_KEY = "nlp.search.cache.store";

    private static String getAcctId() {
        String accountId = RequestContext.get().getAccountId();
        if (StringUtils.isEmpty(accountId)) {
            accountId = "default";
        }
        return accountId;
    }

    private static LocalMemoryCache getLocalCache(String acctId) {
        CacheConfigInfo cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(5 * 60);
        cacheConfig.setMaxItemSize(10_000);

        // The same config is passed on every call, so each account id resolves to one cache under
        // this store key.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(acctId, STORE_KEY, cacheConfig);
    }

    static void put(String key, Object value) {
        getLocalCache(getAcctId()).put(key, value);
    }

    static boolean contains(String key) {
        return getLocalCache(getAcctId()).contains(key);
    }
}
