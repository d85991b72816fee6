/*
 * Arguments for a search call: the search types to query and the keywords as an array.
 */
package kd.bos.ais.model.searcher;

import java.util.Arrays;
import java.util.List;

/**
 * RPC参数
 * 
 */
public class SearchParam {

    /**
     * 搜索类型
     */
    private List<SearchTypeBO> searchType;

    /**
     * 搜索关键字
     */
    private String[] keyword;

    public SearchParam() {
    }

    /**
     * Stores the list and the array as given, without copying.
     */
    public SearchParam(List<SearchTypeBO> searchType, String[] keyword) {
        this.searchType = searchType;
        this.keyword = keyword;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the keyword contents, so {"a","b"} shows as [a, b] and a null
        // array as null; the list relies on its own toString.
        return "{" +
                "searchType=" + searchType +
                ", keyword=" + Arrays.toString(keyword) +
                '}';
    }

    public List<SearchTypeBO> getSearchType() {
        return searchType;
    }

    public void setSearchType(List<SearchTypeBO> searchType) {
        this.searchType = searchType;
    }

    public String[] getKeyword() {
        return keyword;
    }

    public void setKeyword(String[] keyword) {
        this.keyword = keyword;
    }
}
