/*
 * Records the time the sync configuration last changed, as a millisecond string under one fixed
 * key in the app cache.
 */
package kd.bos.ais.core.searcher;

import kd.bos.ais.core.db.CacheManager;

/**
 * 数据同步配置与ES、NLP字段映射之间的联系：同步配置一变，就记下变更时间，映射按此时间重新加载。
 */
public class DtsESNLPMapper {

    private static final String CONFIG_CHANGE_KEY = "ais.dts.config.change";

    private DtsESNLPMapper() {
    }

    /**
     * 标记本租户的数据同步配置已变更
     */
    public static void setConfigChange() {
        // Each call overwrites the key with the current time, so only the latest change time is
        // kept.
        CacheManager.get().getAppCache().put(CONFIG_CHANGE_KEY, String.valueOf(System.currentTimeMillis()));
    }
}
