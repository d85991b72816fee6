/*
 * Plain holder for one batch of rows bound for ES. It holds the entity code, the map key under
 * which each row keeps its primary key, and the rows themselves. The setters store the references
 * they are given without copying them.
 */
package kd.bos.ais.core.sync;

import java.util.List;
import java.util.Map;

/**
 * 待写入ES的一批数据
 */
public class EsPrepareData {

    /**
     * 实体编码
     */
    private String entityName;

    /**
     * 行数据中主键的键名
     */
    private String idKey;

    /**
     * 行数据
     */
    private List<Map<String, Object>> rowData;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getIdKey() {
        return idKey;
    }

    public void setIdKey(String idKey) {
        this.idKey = idKey;
    }

    /**
     * Null until setRowData is called.
     */
    public List<Map<String, Object>> getRowData() {
        return rowData;
    }

    public void setRowData(List<Map<String, Object>> rowData) {
        this.rowData = rowData;
    }
}
