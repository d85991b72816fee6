/*
 * Supplies the entity numbers listed in a classpath config file, which are used to exclude system
 * entities.
 */
package kd.bos.ais.core.db;

import java.util.List;

import kd.bos.ais.util.ConfigFileUtil;

/**
 * 此类用于管理实体的黑名单，用于将系统实体过滤掉
 *
 */
public class EntityBlackListManager {

    private static final String CONFIG_FILE_NAME = "META-INF/kd/bos/ais/config/kd.bos.ais.config.blacklist";

    /**
     * 如果不考虑特别的权限与性能衡量，直接当做constant使用即可
     */
    private static List<String> entityNumbers = loadFromFile();

    /**
     * The file is read once, when the class loads, and every call returns that same list.
     */
    public static List<String> getEntityBlackList() {
        return entityNumbers;
    }

    private static List<String> loadFromFile(){
        return ConfigFileUtil.loadFile(CONFIG_FILE_NAME);
    }
}
