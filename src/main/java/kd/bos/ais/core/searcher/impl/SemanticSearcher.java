/*
 * Supplies at most one semantic-search entry for both the fast and the full search flow. search
 * first asks hasSemanticSearch whether the request's text parses into a bill filter. That check
 * runs the NLU call once and caches both the yes/no answer and the parsed BillSearchParam on the
 * SearchRequest. search then checks that the context's search type covers the parsed bill form and
 * hands the parameter to a packer. Each packer stores its filter parameter in the page cache under
 * a fresh UUID and puts only that key into the returned action's args.
 */
package kd.bos.ais.core.searcher.impl;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import kd.bos.ais.core.NLUInvoker;
import kd.bos.ais.core.db.MenuCache;
import kd.bos.ais.core.db.SearchActionParamCache;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.core.searcher.IThirdPartSearcher;
import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.BillSearchParam;
import kd.bos.ais.model.SearchAction;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.SearchRequest;
import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.SemanticSearchSummary;
import kd.bos.ais.model.action.ShowBillListByFilterParam;
import kd.bos.ais.model.form.MenuModel;
import kd.bos.ais.model.searcher.SearchContext;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.model.vo.EntitySearchThumbnail;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 语义智能检索
 */
public class SemanticSearcher implements IThirdPartSearcher {
    private static Log log = LogFactory.getLog(SemanticSearcher.class);

    /**
     * Lazy holder: the single instance is built when get() first touches Holder, and JVM class
     * initialization makes that creation happen once even under concurrent calls.
     */
    private static class Holder {
        private static SemanticSearcher instance = new SemanticSearcher();
    }

    public static SemanticSearcher get() {
        return Holder.instance;
    }

    /**
     * The limit is not consulted; the returned list is either empty or has one element.
     */
    @Override
    public List<SearchThumbnail> fastSearch(SearchContext ctx, String text, int limit) {
        return search(ctx, text, this::packFastResult);
    }

    @Override
    public List<SearchResultItem> fullSearch(SearchContext ctx, String text, int limit) {
        return search(ctx, text, this::packFullResult);
    }

    /**
     * Shared path for both flows: the gating checks live here once, and fn only decides the shape
     * of the single element.
     */
    private <T> List<T> search(SearchContext ctx, String text, BiFunction<BillSearchParam, IPageCache, T> fn) {
        SearchRequest searchRequest = ctx.getSearchRequest();
        IPageCache pageCache = ctx.getPageCache();

        if (!hasSemanticSearch(searchRequest, text, pageCache)) {
            return Collections.emptyList();
        }

        // Reached only when the semantic flag is TRUE; if a caller set that flag before this call,
        // the request must already hold an NLU parameter, since nothing on this path fills it.
        BillSearchParam billSearchParam = searchRequest.getNluParam();
        SearchTypeBO type = SearchTypeManager.get().findSearchTypeByNumber(ctx.getSearchType(), billSearchParam.getBillFormId());
        if (type == null) { //检测是否有权限回显语义搜索结果
            return Collections.emptyList();
        }

        return Collections.singletonList(fn.apply(billSearchParam, pageCache));
    }

    /**
     * The flag on the request is tri-state: null means undecided, and only then is the NLU service
     * called. The decision is stored so a second search on the same request, for example fast then
     * full, reuses it. An unsupported type returns false before anything is stored.
     */
    private boolean hasSemanticSearch(SearchRequest searchRequest, String text, IPageCache pageCache) {
        // A request without a type is taken as All, which isSupportNluSearch also accepts.
        String type = searchRequest.getType() == null ? SearchTypeEnum.All.name() : searchRequest.getType();
        if (!isSupportNluSearch(type)) {
            return false;
        }
        Boolean semanticSearch = searchRequest.getSemanticSearch();
        if (semanticSearch == null) {
            // Resolves the type number to a bill form; for All this lookup is expected to give
            // null.
            BillForm billFormType = SearchTypeManager.get().fromNumber(type);
            boolean isAll = type.equalsIgnoreCase(SearchTypeEnum.All.name());
            log.info("isAll:{}", isAll);
            if (billFormType == null && !isAll) { //单据类型
                // Types that are neither All nor a bill form are cached as FALSE, so the NLU
                // service is never called for them.
                searchRequest.setSemanticSearch(Boolean.FALSE);
                return false;
            }
            // With All the bill form is null here, so the call is not tied to one form.
            BillSearchParam billSearchParam = NLUInvoker.get().routeAndParseFilter(billFormType, text, searchRequest.getTs(), pageCache);
            // Accepts the parse only for All or when it lands on the requested form: a request
            // typed as form A whose text parses to form B gives FALSE. billFormType.getNumber() is
            // only reached with a non-null billFormType, because a null form got past the earlier
            // check only with isAll true, which short-circuits first.
            if (billSearchParam == null || !(isAll || billSearchParam.getBillFormId().equalsIgnoreCase(billFormType.getNumber()))) {
                semanticSearch = Boolean.FALSE;
            } else {
                searchRequest.setNluParam(billSearchParam);
                semanticSearch = Boolean.TRUE;
                searchRequest.setNluParam(billSearchParam);
            }
        }
        // Writes back the flag, including a value the caller had preset, and unboxes it; it is
        // non-null at this point.
        searchRequest.setSemanticSearch(semanticSearch);
        return semanticSearch;
    }

    /**
     * Case-insensitive blacklist: every type except AppMenu, App, MPQingCard and Help is eligible,
     * so "help" is rejected while any bill type passes.
     */
    private boolean isSupportNluSearch(String type) {
        if (type == null || type.equalsIgnoreCase(SearchTypeEnum.All.name())) {
            return true;
        }
        return !type.equalsIgnoreCase(SearchTypeEnum.AppMenu.name())
                && !type.equalsIgnoreCase(SearchTypeEnum.App.name())
                && !type.equalsIgnoreCase(SearchTypeEnum.MPQingCard.name())
                && !type.equalsIgnoreCase(SearchTypeEnum.Help.name());
    }

    /**
     * Fast-search card, which needs the menu's app and cloud names and passes the menu model to
     * the action; it returns null when the parsed form has no menu entry.
     */
    private SearchThumbnail packFastResult(BillSearchParam billSearchParam, IPageCache pageCache) {
        String billFormId = billSearchParam.getBillFormId();
        MenuModel menuModel = MenuCache.getEntityMenu(billFormId);
        if (menuModel == null) {
            log.warn(String.format("entity %s has no menu", billFormId));
            return null;
        }
        SearchTypeManager typeManager = SearchTypeManager.get();
        BillForm billFormType = typeManager.fromNumber(billFormId);
        EntitySearchThumbnail thumbnail = new EntitySearchThumbnail();
        thumbnail.setTypeId("SemanticSearch");
        // An unknown form number yields an empty type name rather than a failure.
        thumbnail.setTypeName(billFormType == null ? "" : typeManager.getCaption(billFormType.getEntityNumber()));
        thumbnail.setTitle(billSearchParam.getInputText());
        thumbnail.setApp(menuModel.getAppName());
        thumbnail.setCloud(menuModel.getCloudName());

        SemanticSearchSummary summary = new SemanticSearchSummary();
        summary.setTitle(billSearchParam.getDesc());
        summary.setApp(menuModel.getAppName());
        summary.setCloud(menuModel.getCloudName());

        // The same action object is attached to both the card and its summary, so both open the
        // same cached parameter.
        SearchAction action = new SearchAction();
        String uuid = UUID.randomUUID().toString();
        // The client receives only the UUID; the filter and menu stay in the page cache under that
        // key for when the action fires.
        SearchActionParamCache
                .setShowBillListByFilterParam(pageCache, uuid, new ShowBillListByFilterParam(uuid, billSearchParam, menuModel));
        // The in-app variant caches the menu model with the filter, whereas the full-search action
        // caches the filter with a DOM id.
        action.setKey(SearchActionEnum.SHOW_BILL_LIST_BY_FILTER_IN_APP.getNumber());
        action.setArgs(uuid);
        thumbnail.setAction(action);

        summary.setAction(new SearchAction[]{action});
        thumbnail.setSummary(summary);
        return thumbnail;
    }

    /**
     * Full-search row that always reports a count of 1 and the parsed filter description; it gets
     * an action only when the parse produced filters.
     */
    private SearchResultItem packFullResult(BillSearchParam billSearchParam, IPageCache pageCache) {
        SearchResultItem result = new SearchResultItem();
        result.setType("SemanticSearch");
        result.setName(ResManager.loadKDString("语义搜索", "SemanticSearcher_0", "bos-ais-core"));
        result.setSemanticSearch(Boolean.TRUE);
        result.setEntity(SearchTypeManager.get().getCaption(billSearchParam.getBillFormId()));
        result.setFilterDesc(billSearchParam.getDesc());

        // Gives "portal_so_semanticSearch".
        String domId = getDomId("semanticSearch");
        result.setCount(1);
        SearchAction action = this.createShowListByFilterAction(pageCache, domId, billSearchParam);
        this.setAction(result, action);
        return result;
    }

    /**
     * Returns null for a missing param or an empty filter list, which leaves the row without an
     * action; otherwise it caches the param with the DOM id under a fresh UUID key.
     */
    private SearchAction createShowListByFilterAction(IPageCache pageCache, String domId, BillSearchParam billSearchParam) {
        if (billSearchParam == null || CollectionUtil.isNullOrEmpty(billSearchParam.getFilters())) {
            return null;
        }
        SearchAction action = new SearchAction();
        action.setKey(SearchActionEnum.SHOW_BILL_LIST_BY_FILTER.getNumber());
        action.setDomId(domId);
        String uuid = UUID.randomUUID().toString();
        SearchActionParamCache.setShowBillListByFilterParam(pageCache, uuid, new ShowBillListByFilterParam(domId, billSearchParam));

        action.setArgs(uuid);
        action.setDomId(domId);
        return action;
    }

    private void setAction(SearchResultItem result, Object action) {
        // A null action leaves the row's action unset instead of storing an array holding null.
        if (action == null) {
            return;
        }
        result.setAction(new Object[]{action});
    }

    private String getDomId(String id) {
        return "portal_so_" + id;
    }
}
