/*
 * Collects DataOneDataModel entries under one log type string: addData appends one entry at a
 * time, while setData replaces the whole list.
 */
package kd.bos.ais.model.dataone;

import java.util.ArrayList;
import java.util.List;

public class DataOneLogModel {
    private String logtype;
    /**
     * Initialised to an empty ArrayList so addData works on a new instance; after setData, addData
     * appends to the supplied list and needs it to be non-null and modifiable.
     */
    private List<DataOneDataModel> data = new ArrayList<>();

    public void addData(DataOneDataModel e) {
        this.data.add(e);
    }

    public String getLogtype() {
        return logtype;
    }

    public void setLogtype(String logtype) {
        this.logtype = logtype;
    }

    public List<DataOneDataModel> getData() {
        return data;
    }

    public void setData(List<DataOneDataModel> data) {
        this.data = data;
    }
}
