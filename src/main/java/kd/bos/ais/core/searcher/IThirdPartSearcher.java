/*
 * Contract for searchers outside ES, such as help and semantic, which are called with the raw
 * request text and a result limit.
 */
package kd.bos.ais.core.searcher;

import java.util.List;

import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.searcher.SearchContext;

public interface IThirdPartSearcher {

    List<SearchThumbnail> fastSearch(SearchContext ctx, String text, int limit);

    List<SearchResultItem> fullSearch(SearchContext ctx, String text, int limit);

}
