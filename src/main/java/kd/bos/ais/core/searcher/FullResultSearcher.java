/*
 * Builds the catalog response for a full search. It reuses FastResultSearcher to build full-result
 * ES parameters and to apply spell correction, with a fixed fetch cap of 5000. Each group is
 * post-processed and then packed into per-type items. Semantic items come first, then the ES types
 * in selected order, then help, and items with hits are always placed ahead of zero-count items.
 * With several selected types, help is not searched inline. A zero-count placeholder is added
 * instead, and the public searchHelp and packCatalog methods serve the later help lookup.
 */
package kd.bos.ais.core.searcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.core.searcher.impl.ESDomainSearcherFactory;
import kd.bos.ais.core.searcher.impl.HelpSearcher;
import kd.bos.ais.core.searcher.impl.SemanticSearcher;
import kd.bos.ais.model.AvailableSearchType;
import kd.bos.ais.model.SearchRequest;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.SearchResultAreaEnum;
import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.model.searcher.QueryResult;
import kd.bos.ais.model.searcher.SearchContext;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 搜索“目录”
 */
public class FullResultSearcher {
    /**
     * Lazy holder: the JVM creates the single instance on the first get() call.
     */
    private static class Holder {
        private static FullResultSearcher instance = new FullResultSearcher();
    }

    public static FullResultSearcher get() {
        return Holder.instance;
    }

    /**
     * 全文搜索，结果只包含一个SearchResponse
     *
     * @param req 搜索条件
     * @return key为“目录”区域名称
     */
    public List<SearchResponse> fullSearch(SearchRequest req, List<SearchTypeBO> searchTypes, IPageCache pageCache, IFormView view) {
        // The list always holds exactly one response, keyed by the Catalog area.
        List<SearchResponse> result = new ArrayList<>(1);

        SearchResponse resp = new SearchResponse();
        resp.setKey(SearchResultAreaEnum.Catalog.name());
        List<SearchResultItem> data = doFullSearch(req, searchTypes, pageCache, view);
        resp.setData(data);
        result.add(resp);

        return result;
    }

    private List<SearchResultItem> doFullSearch(SearchRequest req, List<SearchTypeBO> searchTypes, IPageCache pageCache, IFormView view) {
        SearchContext ctx = new SearchContext(view, pageCache, req, searchTypes);

        // The fixed cap of 5000 applies to both the original query and the corrected re-query.
        int limit = 5000;
        List<ESQueryParam> queryParams = FastResultSearcher.get().getFullResultQueryParam(searchTypes, req.getText(), pageCache);
        //ES
        QueryResult queryResult = BillFormSearcher.get().searchWithQueryResult(queryParams, limit);
        // false makes the corrected re-query build full-result parameters, matching the original
        // query.
        QueryResult correctedQueryResult = FastResultSearcher.get().correction(ctx, limit, queryResult, false);
        
        return fullResultProcess(ctx, correctedQueryResult);
    }

    /**
     * 将ES查询结果转换为FullSearch结果
     *
     * @param ctx         SearchContext
     * @param queryResult ES查询结果
     * @return FullSearch结果
     */
    private List<SearchResultItem> fullResultProcess(SearchContext ctx, QueryResult queryResult) {
        // Group lists are replaced by their post-processed versions before any packing reads them.
        addFullResultOtherField(ctx, queryResult);
        List<SearchResultItem> result = new ArrayList<>(ctx.getSearchType().size());
        List<SearchResultItem> emptyItemData = new ArrayList<>(ctx.getSearchType().size());
        List<SearchResultItem> notEmptyItemData = new ArrayList<>(ctx.getSearchType().size());
        // Semantic items are added before any ES type, so within each bucket they come first.
        semanticSearch(ctx, emptyItemData, notEmptyItemData);
        IPageCache pageCache = ctx.getPageCache();
        Map<Object, List<Map<String, Object>>> group = queryResult.getGroup();
        // The loop follows the selected types rather than the group keys, which keeps the catalog
        // in selection order and skips non-ES types.
        for (SearchTypeBO type : ctx.getSearchType()) {
            if (!type.isEs()) {
                continue;
            }
            // This is null when ES returned no group for the type, and the null is passed to
            // packFullResult.
            List<Map<String, Object>> groupValue = group.get(type.getNumber());

            IESDomainSearcher searcher = ESDomainSearcherFactory.get().getSearcher(type.getNumber());
            List<SearchResultItem> items = searcher.packFullResult(type, pageCache, groupValue);
            addItem(items, emptyItemData, notEmptyItemData);
        }

        // 目录放在帮助前面
        searchHelp(ctx, emptyItemData, notEmptyItemData);

        // Example: semantic returns count 0, one bill type returns count 3, and help is a
        // placeholder with count 0. The result is then [bill type, semantic, help].
        if (!notEmptyItemData.isEmpty()) {
            result.addAll(notEmptyItemData);
        }
        if (!emptyItemData.isEmpty()) {
            result.addAll(emptyItemData);
        }

        return result;
    }

    /**
     * 从ES结果中添加“搜索结果”的其他字段
     *
     * @param ctx         上下文
     * @param queryResult ES结果
     * @return 始终为false
     */
    private boolean addFullResultOtherField(SearchContext ctx, QueryResult queryResult) {
        // This is the same write-back as in FastResultSearcher, but using the full-result
        // post-processing of each searcher.
        for (Map.Entry<Object, List<Map<String, Object>>> e : queryResult.getGroup().entrySet()) {
            String number = (String) e.getKey();
            SearchTypeBO type = SearchTypeManager.get().findSearchTypeByNumber(ctx.getSearchType(), number);
            IESDomainSearcher searcher = ESDomainSearcherFactory.get().getSearcher(number);
            List<Map<String, Object>> newValues = searcher.fullResultPostprocess(ctx, type, e.getValue());
            e.setValue(newValues);
        }
        return false;
    }

    private void semanticSearch(SearchContext ctx, List<SearchResultItem> emptyItemData, List<SearchResultItem> notEmptyItemData) {
        SearchRequest searchRequest = ctx.getSearchRequest();
        IThirdPartSearcher searcher = SemanticSearcher.get();
        // Semantic search runs on every full search, capped at 200 items, whatever types are
        // selected.
        List<SearchResultItem> items = searcher.fullSearch(ctx, searchRequest.getText(), 200);
        addItem(items, emptyItemData, notEmptyItemData);

    }

    /**
     * 帮助搜索：有多个搜索类型时只添加一个空的占位项，由异步搜索补充
     */
    private void searchHelp(SearchContext ctx, List<SearchResultItem> emptyItemData, List<SearchResultItem> notEmptyItemData) {
        // Help is only searched or given a placeholder when it is among the selected types.
        SearchTypeBO type = SearchTypeManager.get().findSearchTypeByNumber(ctx.getSearchType(), SearchTypeEnum.Help.getNumber());
        if (type == null) {
            return;
        }
        SearchRequest searchRequest = ctx.getSearchRequest();

        // With several types, a zero-count placeholder goes into the empty bucket, so it ends up
        // after every item that has hits.
        if (isNeedAsyncSearch(ctx.getSearchType())) {
            SearchResultItem item = createEmptyItem(SearchTypeEnum.Help.getDesc(), SearchTypeEnum.Help.name());
            addItem(item, emptyItemData, notEmptyItemData);
        } else {
            IThirdPartSearcher helpSearcher = HelpSearcher.get();
            List<SearchResultItem> items = helpSearcher.fullSearch(ctx, searchRequest.getText(), 200);
            addItem(items, emptyItemData, notEmptyItemData);
        }
    }

    /**
     * Any selection with more than one type defers the help search.
     */
    private boolean isNeedAsyncSearch(List<SearchTypeBO> searchTypes) {
        return searchTypes.size() > 1;
    }

    /**
     * A null list from a searcher is ignored.
     */
    private void addItem(List<SearchResultItem> items, List<SearchResultItem> emptyItemData, List<SearchResultItem> notEmptyItemData) {
        if (items == null) {
            return;
        }
        for (SearchResultItem e : items) {
            addItem(e, emptyItemData, notEmptyItemData);
        }
    }

    private void addItem(SearchResultItem item, List<SearchResultItem> emptyItemData, List<SearchResultItem> notEmptyItemData) {
        // A zero count places the item after all items with hits.
        if (item.getCount() == 0) {
            emptyItemData.add(item);
        } else {
            notEmptyItemData.add(item);
        }
    }

    /**
     * The placeholder takes its display name from the Help description and its type from the Help
     * constant name.
     */
    private SearchResultItem createEmptyItem(String name, String type) {
        SearchResultItem result = new SearchResultItem();
        result.setCount(0);
        result.setName(name);
        result.setType(type);
        return result;
    }

    /**
     * 查询帮助
     *
     * @param searchRequest       检索参数
     * @param availableSearchType 用户选择的检索类型
     * @return SearchResultItem
     */
    public SearchResultItem searchHelp(SearchRequest searchRequest, AvailableSearchType availableSearchType) {
        // Help is searched only when SearchTypeManager allows it for the user's other-type
        // selection. Otherwise null is returned.
        if (canSearch(SearchTypeEnum.Help.name(), availableSearchType.getOther(), SearchTypeEnum.Help)) {
            return searchHelp(searchRequest.getText());
        }
        return null;
    }

    /**
     * Returns only the semantic result, limited to 1, with no ES query, correction or help.
     */
    public SearchResponse onlySemanticSearch(SearchRequest req, List<SearchTypeBO> searchTypes, IPageCache pageCache, IFormView view) {
        SearchResponse resp = new SearchResponse();
        resp.setKey(SearchResultAreaEnum.Catalog.name());
        SearchContext ctx = new SearchContext(view, pageCache, req, searchTypes);
        List<SearchResultItem> items = SemanticSearcher.get().fullSearch(ctx, req.getText(), 1);
        resp.setData(items);
        return resp;
    }

    /**
     * Wraps a single item, such as the deferred help result, as a Catalog response tagged with
     * searchId.
     */
    public SearchResponse packCatalog(SearchResultItem item, String searchId) {
        SearchResponse resp = new SearchResponse();
        resp.setKey(SearchResultAreaEnum.Catalog.name());
        resp.setSearchId(searchId);
        resp.setData(Collections.singletonList(item));
        return resp;
    }

    private boolean canSearch(String selectType, List<SearchTypeEnum> availableSearchTypes, SearchTypeEnum toSearchType) {
        return SearchTypeManager.get().canSearch(selectType, availableSearchTypes, toSearchType);
    }

    private SearchResultItem searchHelp(String text) {
        // The context is null here and the limit is 1. The help searcher must return at least one
        // item, because the first one is taken.
        List<SearchResultItem> items = HelpSearcher.get().fullSearch(null, text, 1);
        return items.get(0);
    }

}
