/*
 * Carries a session component ID, a bill form ID and an array of primary keys so that a list
 * limited to exactly those records can be shown; toString renders it as JSON through
 * SerializationUtils.
 */
package kd.bos.ais.model.action;

import kd.bos.dataentity.serialization.SerializationUtils;

public class ShowBillListByPkidParam {
    /**
     * 会话组件Id
     */
    private String domId;

    /**
     * 业务单据号
     */
    private String billFormId;

    /**
     * 主键id
     */
    private Object[] billPkids;

    public ShowBillListByPkidParam() {
    }

    /**
     * @param domId      会话组件Id
     * @param billFormId 业务单据号
     * @param billPkids  主键id
     */
    public ShowBillListByPkidParam(String domId, String billFormId, Object[] billPkids) {
        this.domId = domId;
        this.billFormId = billFormId;
        // The array reference is stored as passed and not copied, so later changes the caller
        // makes to its elements are seen here.
        this.billPkids = billPkids;
    }

    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }

    public String getDomId() {
        return domId;
    }

    public void setDomId(String domId) {
        this.domId = domId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * Returns the stored array itself, so writes by the receiver also change this object's
     * contents.
     */
    public Object[] getBillPkids() {
        return billPkids;
    }

    public void setBillPkids(Object[] billPkids) {
        this.billPkids = billPkids;
    }
}
