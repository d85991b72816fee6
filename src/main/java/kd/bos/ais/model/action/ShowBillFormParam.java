/*
 * Holds the parameters of an action that opens a single bill form: the form ID, the record's
 * primary key and an application FID. Data enters through one of the constructors or the setters,
 * and toString renders the whole object as JSON through SerializationUtils.
 */
package kd.bos.ais.model.action;

import kd.bos.dataentity.serialization.SerializationUtils;

public class ShowBillFormParam {

    /**
     * 业务单据号
     */
    private String billFormId;

    /**
     * 业务单据Id
     */
    private Object billPkId;

    /**
     * 应用Fid
     */
    private String appFid;

    public ShowBillFormParam() {
    }

    /**
     * @param billFormId 业务单据号
     * @param billPkId   业务单据Id
     */
    @Deprecated
    public ShowBillFormParam(String billFormId, Object billPkId) {
        // This deprecated constructor leaves appFid null, so consumers receive no application FID.
        this.billFormId = billFormId;
        this.billPkId = billPkId;
    }

    /**
     * @param billFormId 业务单据号
     * @param billPkId   业务单据Id
     * @param appFid     应用Fid
     */
    public ShowBillFormParam(String billFormId, Object billPkId, String appFid) {
        this.billFormId = billFormId;
        this.billPkId = billPkId;
        this.appFid = appFid;
    }

    @Override
    public String toString() {
        // Printing or concatenating the object yields its JSON form rather than the default
        // identity string.
        return SerializationUtils.toJsonString(this);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * Typed as Object so the key can be whatever type the bill uses, for example a number or a
     * string.
     */
    public Object getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(Object billPkId) {
        this.billPkId = billPkId;
    }

    public String getAppFid() {
        return appFid;
    }

    public void setAppFid(String appFid) {
        this.appFid = appFid;
    }

}
