/*
 * Pairs a log type string with one DataOneMessage; instances of this class are the entries that
 * DataOneLogModel collects in its data list.
 */
package kd.bos.ais.model.dataone;

public class DataOneDataModel {
    private String logtype;
    private DataOneMessage message;

    public String getLogtype() {
        return logtype;
    }

    public void setLogtype(String logtype) {
        this.logtype = logtype;
    }

    public DataOneMessage getMessage() {
        return message;
    }

    public void setMessage(DataOneMessage message) {
        this.message = message;
    }
}
