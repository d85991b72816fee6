/*
 * Holds a ts value, a table name and a key value string as a plain bean.
 */
package kd.bos.ais.model.dataone;

public class DataOneMessageVO {
    /**
     * A long that stays 0 until setTs is called.
     */
    private long ts;
    private String tableName;
    private String keyvalue;

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getKeyvalue() {
        return keyvalue;
    }

    public void setKeyvalue(String keyvalue) {
        this.keyvalue = keyvalue;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

}
