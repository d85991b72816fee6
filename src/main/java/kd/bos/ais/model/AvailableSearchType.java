/*
 * Splits the search types open to a user into the non-bill types and the list of searchable bill
 * forms.
 */
package kd.bos.ais.model;

import java.util.List;

/**
 * 用户可用的搜索类型
 */
public class AvailableSearchType {

    /**
     * 单据以外的搜索类型
     */
    private List<SearchTypeEnum> other;

    /**
     * 可搜索的单据
     */
    private List<BillForm> billForm;

    /**
     * Null until set, so callers must handle a missing list.
     */
    public List<SearchTypeEnum> getOther() {
        return other;
    }

    public void setOther(List<SearchTypeEnum> other) {
        this.other = other;
    }

    /**
     * Each BillForm carries its own searchable field names and identifiers.
     */
    public List<BillForm> getBillForm() {
        return billForm;
    }

    public void setBillForm(List<BillForm> billForm) {
        this.billForm = billForm;
    }
}
