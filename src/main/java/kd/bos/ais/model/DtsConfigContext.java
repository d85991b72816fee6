/*
 * Holds state for one batch save of sync configurations: the configuration objects not yet saved
 * and a map of last sync times keyed by entity code. getDts looks for pending objects by entity
 * code with a linear scan. The list overload calls that lookup once per code and keeps only the
 * hits. Both collections are created empty for each instance.
 */
package kd.bos.ais.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量保存数据同步配置（data_sync_config）时的上下文：本批次中待新增的配置，
 * 按实体编码查找时先找这里，找不到再查数据库
 */
public class DtsConfigContext {

    /**
     * 待新增的配置
     */
    private List<DynamicObject> toAddDtsList = new ArrayList<>();

    /**
     * 本批次中实体的最近同步时间（毫秒），key为实体编码
     */
    private Map<String, Long> lastSyncTime = new HashMap<>();

    /**
     * Returns the live list, so callers add pending configurations directly and later getDts calls
     * see them.
     */
    public List<DynamicObject> getToAddDtsList() {
        return toAddDtsList;
    }

    /**
     * 按实体编码查找，找不到时返回null
     */
    public DynamicObject getDts(String entityNumber) {
        // Linear scan; if duplicates exist, the first one added wins. entityNumber must not be
        // null, because equals is called on it.
        for (DynamicObject e : toAddDtsList) {
            if (entityNumber.equals(e.getString("entitynumber"))) {
                return e;
            }
        }
        return null;
    }

    /**
     * 按实体编码查找，返回新的列表（可再添加）
     */
    public List<DynamicObject> getDts(List<String> entityNumbers) {
        // The result keeps the input order and skips codes with no pending object. A code listed
        // twice yields its object twice.
        List<DynamicObject> result = new ArrayList<>(entityNumbers.size());
        for (String s : entityNumbers) {
            DynamicObject e = getDts(s);
            if (e != null) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * A repeated entity code replaces the earlier time.
     */
    public void putLastSyncTime(String entityNumber, long ts) {
        lastSyncTime.put(entityNumber, ts);
    }
}
