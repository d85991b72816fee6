/*
 * Holds the result of semantic parsing: the bill to query, its filter conditions and their
 * description. It also keeps both the user's raw input and the NLP-processed text.
 */
package kd.bos.ais.model;

import java.util.List;

/**
 * 语义解析的结果：按过滤条件查询某个单据
 */
public class BillSearchParam {

    /**
     * 单据编码
     */
    private String billFormId;

    /**
     * 过滤条件
     */
    private List<Filter> filters;

    /**
     * 过滤条件的描述
     */
    private String desc;

    /**
     * NLP处理后的文本
     */
    private String nluText;

    /**
     * 用户输入的文本
     */
    private String inputText;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * Returns the list reference as held, or null if it was never set.
     */
    public List<Filter> getFilters() {
        return filters;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Distinct from getInputText, which returns the text as the user typed it.
     */
    public String getNluText() {
        return nluText;
    }

    public void setNluText(String nluText) {
        this.nluText = nluText;
    }

    public String getInputText() {
        return inputText;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }
}
