/*
 * Answers whether an entity supports NLP search and which of its fields are searchable, caching
 * each answer in the app cache from CacheManager under the keys "so.enable.<entity>" and
 * "so.field.<entity>". Each read checks the cache first; on a miss it asks SearchTypeManager and
 * stores the answer, so later reads skip that lookup. The update methods write entries directly,
 * and later reads return the written value. The form-level check first resolves the form's entity
 * type id through FormMetadataCache, then uses the same entity-level cache entry.
 */
package kd.bos.ais.core.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工作表单搜索配置结果的api缓存
 */
public class SearchEntityConfigCache {
    private static Log log = LogFactory.getLog(SearchEntityConfigCache.class);

    /**
     * Only static members are used, so instances are never created.
     */
    private SearchEntityConfigCache() {

    }

    /**
     * 是否支持NLP搜索，是否加入索引
     */
    public static boolean isSupportNLPSearch(String billFormId) {
        long start = System.currentTimeMillis();
        boolean result = isBillFormSearchable(billFormId);
        long end = System.currentTimeMillis();
        log.info(String.format("ais--doIsSupportNLPSearch() 耗时： %sms, entity=%s, result=%s", (end - start), billFormId, result));
        return result;
    }


    /**
     * 判断所有实体是否支持NLP。如果有一个未建立索引就会返回false
     */
    public static boolean isAllEntitySupportNLPSearchInCache(List<String> entityNumbers) {
        // Reads the cache only and never fills it: an entity never looked up, or cached as false,
        // makes the result false. For example, [a cached true, b absent] gives false. An empty
        // list returns true.
        for (String e : entityNumbers) {
            String key = getKeyOfSearchableEntity(e);
            Boolean value = getCache().get(key, Boolean.class);
            // Checking for null first avoids unboxing a missing entry.
            if (value != null && value) {
                continue;
            }
            return false;
        }
        return true;
    }


    /**
     * 表单ID判断是否支持NLP搜索， 有cache
     */
    private static boolean isBillFormSearchable(String billFormId) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(billFormId);
        String entityNumber = formConfig.getEntityTypeId();
        log.info(String.format("ais--doIsSupportNLPSearch(), billFormId=%s, entityNumber=%s", billFormId, entityNumber));
        return isEntitySearchable(entityNumber);
    }


    /**
     * 单据实体是否支持NLP搜索
     */
    private static boolean isEntitySearchable(String entityNumber) {
        String key = getKeyOfSearchableEntity(entityNumber);
        Boolean value = getCache().get(key, Boolean.class);
        // A cached false is returned as well, so negative answers are not queried again until an
        // update overwrites them.
        if (value != null) {
            return value;
        }
        boolean searchable = SearchTypeManager.get().isSearchable(entityNumber);
        // Stores the answer even when it is false.
        getCache().put(key, searchable);
        return searchable;
    }

    /**
     * 获取支持NLP搜索的字段
     */
    public static List<String> getEntityField(String entityNumber) {
        long start = System.currentTimeMillis();
        List<String> result = doGetEntityField(entityNumber);
        long end = System.currentTimeMillis();
        log.info(String.format("ais--doGetEntitySearchableField() 耗时： %sms, entity=%s, result=%s", (end - start), entityNumber, result));
        return result;

    }

    /**
     * 获取支持NLP搜索的字段
     */
    private static List<String> doGetEntityField(String entityNumber) {
        String key = getKeyOfEntityField(entityNumber);
        String value = getCache().get(key, String.class);
        if (value != null) {
            // The stored value is the packed field string; each call unpacks it into a new list,
            // so callers can change the result without touching the cache.
            return new ArrayList<>(EntityConfigProxy.unpackEntityField(value));
        }
        String configValue = SearchTypeManager.get().getEntityField(entityNumber);
        // Caches the raw config string rather than the unpacked list, matching what
        // updateEntityFieldCache writes.
        getCache().put(key, configValue);
        return new ArrayList<>(EntityConfigProxy.unpackEntityField(configValue));
    }

    /**
     * 更新网关是否支持NLP搜索cache
     */
    public static void updateEntitySearchableCache(String entityNumber, boolean searchable) {
        String key = getKeyOfSearchableEntity(entityNumber);
        getCache().put(key, searchable);
    }

    /**
     * 更新网关是否支持NLP搜索cache
     */
    public static void updateEntitySearchableCache(List<String> entityNumbers, boolean searchable) {
        // Applies the same flag to every entity in the list, one cache write each.
        entityNumbers.forEach(e -> updateEntitySearchableCache(e, searchable));
    }

    /**
     * 更新网关实体字段
     */
    public static void updateEntityFieldCache(String entityNumber, String entityField) {
        String key = getKeyOfEntityField(entityNumber);
        getCache().put(key, entityField);
    }



    /**
     * The distinct prefixes keep the flag and field entries for one entity from colliding.
     */
    private static String getKeyOfSearchableEntity(String entityNumber) {
        return "so.enable." + entityNumber;
    }

    private static String getKeyOfEntityField(String entityNumber) {
        return "so.field." + entityNumber;
    }


    private static IAppCache getCache() {
        return CacheManager.get().getAppCache();
    }


}
