/*
 * Runs the quick-result search for the selected search types and packs the hits into thumbnails.
 * Each distinct ES domain searcher contributes query parameters, which BillFormSearcher runs with
 * a fetch size of ten times the display limit. If the App or AppMenu groups come back empty, the
 * query may be re-run with spell-corrected text and merged into the result. The groups are then
 * post-processed, reranked and packed up to the limit, and help results may be appended at the
 * end. FullResultSearcher reuses correction and getFullResultQueryParam, so the re-query builds
 * fast or full parameters depending on a flag. The QueryResult is changed in place throughout,
 * both when group lists are replaced and when corrected results are merged into it.
 */
package kd.bos.ais.core.searcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.ais.core.SearchConfig;
import kd.bos.ais.core.SpellCorrectionService;
import kd.bos.ais.core.WordTokenizer;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.core.searcher.impl.ESDomainSearcherFactory;
import kd.bos.ais.core.searcher.impl.HelpSearcher;
import kd.bos.ais.model.AreaEnum;
import kd.bos.ais.model.SearchRequest;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.model.searcher.QueryResult;
import kd.bos.ais.model.searcher.SearchContext;
import kd.bos.ais.model.searcher.SearchParam;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.ais.util.DtsUtil;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 把“快速搜索”区域的搜索逻辑封装成一个类
 */
public class FastResultSearcher {

    private static Log log = LogFactory.getLog(FastResultSearcher.class);

    /**
     * Lazy holder: the JVM creates the single instance when Holder is first initialised, which
     * happens on the first get() call.
     */
    private static class Holder {
        private static FastResultSearcher instance = new FastResultSearcher();
    }

    public static FastResultSearcher get() {
        return Holder.instance;
    }

    /**
     * 快速搜索
     *
     * @param req 参数
     * @return key为“快速搜索”区域名称
     */
    public SearchResponse fastSearch(SearchRequest req, List<SearchTypeBO> searchTypes, IPageCache pageCache, IFormView view) {
        SearchResponse resp = new SearchResponse();

        // The timing covers only doFastSearch, so it includes the ES query, the correction, the
        // reranking, the packing and the help search.
        long start = System.currentTimeMillis();

        List<SearchThumbnail> data = doFastSearch(req, searchTypes, pageCache, view);

        log.info(String.format("doFastSearch takes %s ms, size = %s", System.currentTimeMillis() - start, data.size()));

        // The response key is the enum constant name of the FastResult area.
        resp.setKey(AreaEnum.FastResult.name());
        resp.setData(data);

        return resp;
    }

    private List<SearchThumbnail> doFastSearch(SearchRequest req, List<SearchTypeBO> searchTypes, IPageCache pageCache, IFormView view) {
        String text = req.getText();
        // The context bundles the view, cache, request and types so that the post-processing,
        // correction and help steps can reach all of them.
        SearchContext ctx = new SearchContext(view, pageCache, req, searchTypes);

        int limit = SearchConfig.getFastResultLimit();
        // Example: with a display limit of 10, ES returns up to 100 hits. Hits that packing skips
        // (no matching row, or a null thumbnail) can then be replaced from the larger pool while
        // the list still fills to the limit.
        int esLimit = limit * 10; // ES查询量取展示上限的10倍
        List<ESQueryParam> queryParams = getFastResultQueryParam(searchTypes, text, pageCache);
        QueryResult queryResult = BillFormSearcher.get().searchWithQueryResult(queryParams, esLimit);
        // true makes any corrected re-query build fast-result parameters, matching the original
        // query.
        QueryResult correctedQueryResult = correction(ctx, esLimit, queryResult, true);
        return fastResultProcess(ctx, correctedQueryResult, limit);
    }

    /**
     * 纠错：
     * 1. 判断isToCorrect
     * 2. 判断要纠错的分类
     * 3. 进行纠错
     * 4. 重新搜索
     * 5. 合并结果
     */

    QueryResult correction(SearchContext ctx, int esLimit, QueryResult queryResult, boolean isFastSearch) {
        // The original result is returned untouched unless three conditions hold: the request asks
        // for correction, App or AppMenu is selected but has no hits, and the corrector actually
        // changes the text. Only in that case does it re-query the empty types with the corrected
        // text and merge the result in.
        SearchRequest req = ctx.getSearchRequest();

        if (!req.isToCorrect()) {
            return queryResult;
        }

        List<SearchTypeBO> searchTypes = ctx.getSearchType();
        // Only App and AppMenu are checked, so an empty group of any other type never triggers
        // correction.
        List<SearchTypeBO> toCorrectTypes = getToCorrectType(searchTypes, queryResult);
        if (CollectionUtil.isNullOrEmpty(toCorrectTypes)) {
            return queryResult;
        }
        IPageCache pageCache = ctx.getPageCache();
        String correctedText = SpellCorrectionService.get().spellCorrection(req.getType(), req.getText(), pageCache);
        // An unchanged text would repeat the same query, so the original result is kept.
        if(req.getText().equals(correctedText)){
            return queryResult;
        }
        // Only the types that came back empty are passed to the parameter builders, so only those
        // are searched again with the corrected text.
        List<ESQueryParam> queryParams = getQueryParam(toCorrectTypes, correctedText, pageCache, isFastSearch);
        log.info("re query es by correctedText " + correctedText);
        QueryResult correctedQueryResult = BillFormSearcher.get().searchWithQueryResult(queryParams, esLimit);
        // This happens before the merge, so every group from the corrected query records
        // correctedText as its search word.
        addSearchWord(correctedQueryResult, correctedText);
        return mergeQueryResult(queryResult, correctedQueryResult);
    }

    /**
     * Groups are keyed by type number. Example: App and AppMenu are both selected and only App has
     * hits, so the result is [AppMenu]. A checked type that is not among the selected types is
     * skipped.
     */
    private List<SearchTypeBO> getToCorrectType(List<SearchTypeBO> searchTypes, QueryResult queryResult) {
        List<String> toCheckType = Arrays.asList(SearchTypeEnum.App.getNumber(), SearchTypeEnum.AppMenu.getNumber());
        List<SearchTypeBO> result = new ArrayList<>(toCheckType.size());
        Map<Object, List<Map<String, Object>>> group = queryResult.getGroup();
        for (String s : toCheckType) {
            SearchTypeBO e = findSearchTypeByNumber(searchTypes, s);
            if (e != null && CollectionUtil.isNullOrEmpty(group.get(s))) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Each searcher receives the whole selected type list together with the tokenised keywords and
     * builds its quick-result parameters from them.
     */
    private List<ESQueryParam> getFastResultQueryParam(List<SearchTypeBO> searchTypes, String text, IPageCache pageCache) {
        return getQueryParam(searchTypes, text, pageCache, (searcher, keywords) -> {
            return searcher.getFastResultQueryParam(new SearchParam(searchTypes, keywords));
        });
    }

    /**
     * Package-private so that FullResultSearcher can build catalog parameters with the same
     * tokenising and de-duplication.
     */
    List<ESQueryParam> getFullResultQueryParam(List<SearchTypeBO> searchTypes, String text, IPageCache pageCache) {
        return getQueryParam(searchTypes, text, pageCache, (searcher, keywords) -> {
            return searcher.getFullResultQueryParam(new SearchParam(searchTypes, keywords));
        });
    }

    private List<ESQueryParam> getQueryParam(List<SearchTypeBO> searchTypes, String text, IPageCache pageCache, boolean isFastSearch) {
        if (isFastSearch) {
            return getFastResultQueryParam(searchTypes, text, pageCache);
        } else {
            return getFullResultQueryParam(searchTypes, text, pageCache);
        }
    }

    /**
     * The text is tokenised once and the keywords are shared by every searcher. Non-ES types are
     * skipped. Parameters are collected in the order of the types, at most once per distinct
     * searcher instance.
     */
    private List<ESQueryParam> getQueryParam(List<SearchTypeBO> searchTypes, String text, IPageCache pageCache, BiFunction<IESDomainSearcher, String[], List<ESQueryParam>> esParamFn) {
        String[] keywords = WordTokenizer.get().tokenize(text, pageCache);
        List<ESQueryParam> params = new ArrayList<>(searchTypes.size());
        Set<IESDomainSearcher> searchers = new HashSet<>(searchTypes.size());
        for (SearchTypeBO e : searchTypes) {
            if (!e.isEs()) {
                continue;
            }
            IESDomainSearcher searcher = ESDomainSearcherFactory.get().getSearcher(e.getNumber());
            // Set.add returns false for a searcher already seen, so a searcher that the factory
            // returns for several type numbers adds its parameters only once.
            if (searchers.add(searcher)) {
                params.addAll(esParamFn.apply(searcher, keywords));
            }
        }
        return params;
    }


    /**
     * 1. 重新排序
     * 2. 从ES查询结果转换为FastSearch结果
     */
    private List<SearchThumbnail> fastResultProcess(SearchContext ctx, QueryResult queryResult, int limit) {
        // Post-processing replaces each group's list first, so reranking and packing work on the
        // processed rows.
        addFastResultOtherField(ctx, queryResult);
        IPageCache pageCache = ctx.getPageCache();
        // The reranked entries carry the entity name and the primary key. These are used to look
        // up the full rows in group.
        List<Map<String, Object>> orderIdList = RerankService.rerank(ctx.getSearchRequest().getText(), queryResult);
        List<SearchThumbnail> result = new ArrayList<>(limit);
        Map<Object, List<Map<String, Object>>> group = queryResult.getGroup();
        long start = System.currentTimeMillis();

        for (Map<String, Object> e : orderIdList) {
            // The size is checked before packing, and an entry that yields no thumbnail does not
            // count toward the limit.
            if (result.size() >= limit) {
                // 已达上限，不需要继续生成了
                break;
            }
            // The ES primary-key field identifies the row in the entity's group.
            packFastResult(ctx, e, group, DtsUtil.getESPkidKey(), pageCache, result);
        }

        log.info(String.format("ais--packFastResult takes %s ms, size = %s", System.currentTimeMillis() - start, result.size()));

        // Help results are appended after the ES thumbnails, into whatever slots remain.
        searchHelp(ctx, result);

        return result;
    }

    private void searchHelp(SearchContext ctx, List<SearchThumbnail> result) {
        // Help is searched here only when it is the single selected type. With several types,
        // nothing is appended.
        if (ctx.getSearchType().size() > 1 || (findSearchTypeByNumber(ctx.getSearchType(), SearchTypeEnum.Help.getNumber()) == null)) {
            return;
        }
        // result never exceeds the limit, so this is zero or more. Example: with a limit of 10 and
        // 4 thumbnails, help is asked for 6.
        int limit = SearchConfig.getFastResultLimit() - result.size();
        IThirdPartSearcher helpSearcher = HelpSearcher.get();
        List<SearchThumbnail> items = helpSearcher.fastSearch(ctx, ctx.getSearchRequest().getText(), limit);
        result.addAll(items);
    }

    /**
     * 从ES结果中添加“快速搜索”的其他字段
     *
     * @param ctx          上下文
     * @param queryResult  ES结果
     * @return 始终为false
     */
    private boolean addFastResultOtherField(SearchContext ctx, QueryResult queryResult) {
        // Group keys are cast to String, so every key must be a type number.
        for (Map.Entry<Object, List<Map<String, Object>>> e : queryResult.getGroup().entrySet()) {
            String number = (String) e.getKey();
            // type is null when the group's number is not among the selected types, and it is
            // passed on as-is.
            SearchTypeBO type = findSearchTypeByNumber(ctx.getSearchType(), number);
            IESDomainSearcher searcher = ESDomainSearcherFactory.get().getSearcher(number);
            List<Map<String, Object>> newValues = searcher.fastResultPostprocess(ctx, type, e.getValue());
            // setValue writes the processed list back into the group map that reranking and
            // packing read next.
            e.setValue(newValues);
        }
        return false;
    }

    private void packFastResult(SearchContext ctx, Map<String, Object> orderIdMap, Map<Object, List<Map<String, Object>>> group, String key, IPageCache pageCache, List<SearchThumbnail> result) {
        // The entity name in the ranked entry selects the group, and the primary key selects the
        // row within it.
        String entityNumber = (String) orderIdMap.get(DtsUtil.getEntityNameKey());
        Map<String, Object> value = CollectionUtil.findByValue(group, key, orderIdMap.get(key), entityNumber);
        // A ranked entry with no matching row is dropped without adding to result.
        if (value == null) {
            return;
        }
        SearchTypeBO type = findSearchTypeByNumber(ctx.getSearchType(), entityNumber);

        IESDomainSearcher searcher = ESDomainSearcherFactory.get().getSearcher(entityNumber);
        SearchThumbnail thumbnail = searcher.packFastResult(type, pageCache, value);

        // The searcher can also refuse a row by returning null.
        if (thumbnail != null) {
            result.add(thumbnail);
        }
    }

    /**
     * For a key present in both results, the corrected group overwrites the original one. The
     * order lists are concatenated, original first, and the corrected search words override
     * existing entries.
     */
    private QueryResult mergeQueryResult(QueryResult target, QueryResult other) {
        Map<Object, List<Map<String, Object>>> group = target.getGroup();
        Map<Object, List<Map<String, Object>>> correctedGroup = other.getGroup();
        group.putAll(correctedGroup);
        target.getOrderList().addAll(other.getOrderList());
        // A null search-word map is replaced with a new one sized to the merged group count.
        Map<Object, String> searchWordMap = CollectionUtil.createIfNull(target.getSearchWord(), group.size());
        searchWordMap.putAll(other.getSearchWord());
        target.setSearchWord(searchWordMap);
        return target;
    }

    /**
     * Every group in this result is tagged with the same search word, which is the corrected text
     * when called from correction.
     */
    private void addSearchWord(QueryResult queryResult, String searchWord) {
        Map<Object, String> searchWordMap = CollectionUtil.createIfNull(queryResult.getSearchWord(), queryResult.getGroup().size());
        for (Map.Entry<Object, List<Map<String, Object>>> e : queryResult.getGroup().entrySet()) {
            searchWordMap.put(e.getKey(), searchWord);
        }
        queryResult.setSearchWord(searchWordMap);
    }

    /**
     * Delegates the lookup of a type by its number within the given list to SearchTypeManager.
     */
    private SearchTypeBO findSearchTypeByNumber(List<SearchTypeBO> list, String number) {
        return SearchTypeManager.get().findSearchTypeByNumber(list, number);
    }

}
