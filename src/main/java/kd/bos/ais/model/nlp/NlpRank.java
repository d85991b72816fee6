/*
 * One rerank item, used for candidates as well as for results: a record Id, app code, form Id and
 * entity type, all plain strings. JavaBean property names come from the getters, so getRecordid
 * exposes the property recordid, and the other fields follow the same pattern.
 */
package kd.bos.ais.model.nlp;

/**
 * rerank的候选项及结果项
 */
public class NlpRank {

    /**
     * 记录Id
     */
    private String recordid;

    /**
     * 应用编码
     */
    private String appid;

    /**
     * 表单Id
     */
    private String formid;

    /**
     * 类型
     */
    private String entitytype;

    public String getRecordid() {
        return recordid;
    }

    public void setRecordid(String recordid) {
        this.recordid = recordid;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getFormid() {
        return formid;
    }

    public void setFormid(String formid) {
        this.formid = formid;
    }

    public String getEntitytype() {
        return entitytype;
    }

    public void setEntitytype(String entitytype) {
        this.entitytype = entitytype;
    }
}
