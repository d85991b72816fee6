/*
 * Contract for each ES-backed search type. The fast and full searchers build queries with
 * getFastResultQueryParam or getFullResultQueryParam and run the matching post-process on each
 * returned group. They then call packFastResult once per ranked hit, or packFullResult once per
 * selected type.
 */
package kd.bos.ais.core.searcher;

import java.util.List;
import java.util.Map;

import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.model.searcher.SearchContext;
import kd.bos.ais.model.searcher.SearchParam;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.form.IPageCache;

public interface IESDomainSearcher {

    String getNumber();

    List<ESQueryParam> getFastResultQueryParam(SearchParam p);

    List<ESQueryParam> getFullResultQueryParam(SearchParam p);

    /**
     * The returned list replaces the group's list in the QueryResult.
     */
    List<Map<String, Object>> fastResultPostprocess(SearchContext ctx, SearchTypeBO type, List<Map<String, Object>> values);

    List<Map<String, Object>> fullResultPostprocess(SearchContext ctx, SearchTypeBO type, List<Map<String, Object>> values);

    /**
     * A null return drops the hit.
     */
    SearchThumbnail packFastResult(SearchTypeBO type, IPageCache pageCache, Map<String, Object> value);

    /**
     * values can be null when ES returned no group for the type.
     */
    List<SearchResultItem> packFullResult(SearchTypeBO type, IPageCache pageCache, List<Map<String, Object>> values);

}
