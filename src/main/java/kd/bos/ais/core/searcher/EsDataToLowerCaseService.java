/*
 * Triggers a single index rebuild of every enabled ais_entity_cfg record and records that it has
 * run. toLowerCase checks a done flag, first in the app cache and then in the AisParam table. When
 * neither holds it, the rebuild runs and the flag is written to both. Exceptions are logged and
 * swallowed; one thrown before setProcessed leaves the flag unset, so a later call tries again.
 */
package kd.bos.ais.core.searcher;

import java.util.List;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.ais.core.db.AisParamManager;
import kd.bos.ais.core.db.CacheManager;
import kd.bos.ais.model.AisParam;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EsDataToLowerCaseService {
    private static Log log = LogFactory.getLog(EsDataToLowerCaseService.class);

    private EsDataToLowerCaseService() {}

    private static final String PARAM_PROCESSED_KEY = "es_lower_process";
    private static final String CACHE_KEY = "ais.es.lowercase";

    public static void toLowerCase() {
        try {
            if (isProcessed()) {
                return;
            }
            doToLowerCase();
            setProcessed();
        } catch (Exception e) {
            log.warn("aissearch toLowerCase error. " + e.getMessage(), e);
        }
    }

    private static void doToLowerCase() {
        Object[] enablePks = getEnableSearchCfg();
        // With no enabled configs nothing is rebuilt, but the caller still runs setProcessed, so
        // the flag gets set anyway.
        if (enablePks.length == 0) {
            return;
        }
        log.info("ais--start to trigger rebuild index for lower case.");
        EntityConfigProxy.rebuildIndex(enablePks);
        log.info("ais--end to trigger rebuild index for lower case.");
    }

    private static Object[] getEnableSearchCfg() {
        QFilter[] filters = {
                new QFilter("enable", "in", true)
        };
        // Fetches up to 1000000 primary keys of configs whose enable flag is true.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("ais_entity_cfg", filters, null, 1000000);
        return pks.toArray();
    }

    private static boolean isProcessed() {
        IAppCache cache = CacheManager.get().getAppCache();
        Boolean value = cache.get(CACHE_KEY, Boolean.class);
        if (value != null) {
            return value;
        }
        AisParam p = AisParamManager.getByKey(PARAM_PROCESSED_KEY);
        // A missing parameter is not cached, so each call queries the table again until the flag
        // is written.
        if (p == null) {
            return false;
        }
        // A parameter found in the table is copied into the app cache so later calls skip the
        // query.
        cache.put(CACHE_KEY, true);
        return true;
    }

    private static void setProcessed() {
        AisParamManager.insert(PARAM_PROCESSED_KEY, "1");
        IAppCache cache = CacheManager.get().getAppCache();
        cache.put(CACHE_KEY, true);
    }
}
