/*
 * Runs the AI-recommendation search on top of semantic search. A caller's request, search types,
 * page cache and view are bundled into one search context, and the answer comes back as a response
 * keyed by the AiRec area name.
 */
package kd.bos.ais.core;

import java.util.List;

import kd.bos.ais.core.searcher.impl.SemanticSearcher;
import kd.bos.ais.model.AreaEnum;
import kd.bos.ais.model.SearchRequest;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.searcher.SearchContext;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * ai推荐，基于语义搜索。
 */
public class AIRecommender {

    private static class Holder {
        private static AIRecommender instance = new AIRecommender();
    }

    public static AIRecommender get() {
        return Holder.instance;
    }

    public SearchResponse search(SearchRequest req,
                                 List<SearchTypeBO> searchTypes,
                                 IPageCache pageCache,
                                 IFormView view) {
        SearchContext ctx = new SearchContext(view, pageCache, req, searchTypes);

        SearchResponse resp = new SearchResponse();
        resp.setKey(AreaEnum.AiRec.name());
        // The data is the semantic searcher's fast-search result over the request text, passed
        // through unchanged, with 1 as the last argument.
        resp.setData(SemanticSearcher.get().fastSearch(ctx, req.getText(), 1));
        return resp;

    }
}
