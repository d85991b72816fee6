/*
 * Mutable holder passed along a search, bundling the current form view, its page cache, the
 * incoming SearchRequest and the chosen search types. It is filled by the four-argument
 * constructor or by setters, and it only stores references.
 */
package kd.bos.ais.model.searcher;

import java.util.List;

import kd.bos.ais.model.SearchRequest;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 搜索上下文,在搜索的时候保存各种状态
 * 
 */
public class SearchContext {

    /**
     * 表单缓存页面
     */
    private IPageCache pageCache;

    /**
     * 当前表单
     */
    private IFormView formView;

    /**
     * 搜索请求
     */
    private SearchRequest searchRequest;

    /**
     * 搜索类型
     */
    private List<SearchTypeBO> searchType;

    /**
     * Leaves all four fields null until setters fill them.
     */
    public SearchContext() {

    }

    /**
     * Arguments come as formView first, then pageCache, which is not the order the fields are
     * declared in.
     */
    public SearchContext(IFormView formView,IPageCache pageCache, SearchRequest searchRequest, List<SearchTypeBO> searchType) {
        this.formView = formView;
        this.pageCache = pageCache;
        this.searchRequest = searchRequest;
        this.searchType = searchType;
    }

    @Override
    public String toString() {
        // Builds brace-wrapped text from pageCache, searchRequest and searchType, each read both
        // directly and through its getter, plus getClass(), hashCode() and Object's own toString;
        // formView does not appear in it.
        return "{" +
                "pageCache=" + pageCache +
                ", searchRequest=" + searchRequest +
                ", searchType=" + searchType +
                ", getPageCache()=" + getPageCache() +
                ", getSearchRequest()=" + getSearchRequest() +
                ", getSearchType()=" + getSearchType() +
                ", getClass()=" + getClass() +
                ", hashCode()=" + hashCode() +
                ", toString()=" + super.toString() +
                '}';
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public void setSearchRequest(SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
    }

    public List<SearchTypeBO> getSearchType() {
        return searchType;
    }

    public void setSearchType(List<SearchTypeBO> searchType) {
        this.searchType = searchType;
    }
}
