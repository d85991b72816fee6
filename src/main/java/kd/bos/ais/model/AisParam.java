/*
 * Mutable bean for one row of the parameter table: id, key, value and modification time.
 */
package kd.bos.ais.model;

import java.util.Date;

/**
 * 参数表 t_ais_param 的一行
 */
public class AisParam {

    /**
     * Row id; a primitive, so it reads 0 until it is set.
     */
    private long id;

    /**
     * 参数键
     */
    private String key;

    /**
     * 参数值
     */
    private String value;

    /**
     * 修改时间
     */
    private Date modifyTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the stored Date reference; the getter does not copy it.
     */
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
