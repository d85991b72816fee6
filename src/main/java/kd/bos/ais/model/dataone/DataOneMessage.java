/*
 * One message bound for dataone, naming a database and a table and carrying a key value and a
 * creation time held as a long. The class only stores these four fields; it neither formats nor
 * sends them.
 */
package kd.bos.ais.model.dataone;

/**
 * 发送到dataone的一条消息
 */
public class DataOneMessage {
    private long ctime;
    private String keyvalue;
    private String dbname;
    private String tablename;

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public String getKeyvalue() {
        return keyvalue;
    }

    public void setKeyvalue(String keyvalue) {
        this.keyvalue = keyvalue;
    }

    public String getDbname() {
        return dbname;
    }

    public void setDbname(String dbname) {
        this.dbname = dbname;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }
}
