/*
 * Summary block of a search result, holding only the array of actions offered on it.
 */
package kd.bos.ais.model;

/**
 * 搜索结果的摘要
 */
public class SearchSummary {

    /**
     * 摘要上的动作
     */
    private SearchAction[] action;

    public SearchAction[] getAction() {
        return action;
    }

    public void setAction(SearchAction[] action) {
        this.action = action;
    }
}
