/*
 * Result of intent recognition: the bill form to query and the processed text.
 */
package kd.bos.ais.model;

/**
 * 意图识别的结果：要查询的单据及处理后的文本
 */
public class NLURoute {

    private String billFormId;

    private String text;

    public NLURoute() {
    }

    /**
     * Sets both fields; the no-argument constructor leaves them null.
     */
    public NLURoute(String billFormId, String text) {
        this.billFormId = billFormId;
        this.text = text;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
