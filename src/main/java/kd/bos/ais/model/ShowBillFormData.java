/*
 * Parameters for opening a bill form: the app code, the form Id and the record's primary key. The
 * key is typed Object, so it can carry either a string or a numeric Id without conversion.
 */
package kd.bos.ais.model;

/**
 * 小k打开单据的参数，如 {"appId":"ai","billFormId":"ai_demo","billPkId":"5f856de500000008000632f5"}
 */
public class ShowBillFormData {

    private String appId;

    private String billFormId;

    private Object billPkId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public Object getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(Object billPkId) {
        this.billPkId = billPkId;
    }
}
