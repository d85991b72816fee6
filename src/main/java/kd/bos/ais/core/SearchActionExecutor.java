/*
 * Dispatches client search events by reflection to the method of this class whose name matches the
 * action number, ignoring case, and returns that method's result. Each call builds a new executor
 * and sets the view and page cache before dispatch. Handlers use the page cache to fetch
 * parameters stored under a uuid, and use the view to open forms. The search handlers parse a JSON
 * SearchRequest, pass it with the chosen search types to a searcher, and stamp the request
 * timestamp onto every response. Any exception during dispatch is logged and becomes a one-item
 * list holding an error response.
 */
package kd.bos.ais.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ais.core.db.CacheManager;
import kd.bos.ais.core.db.SearchActionParamCache;
import kd.bos.ais.core.db.SearchEntityUserCache;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.core.searcher.FastResultSearcher;
import kd.bos.ais.core.searcher.FullResultSearcher;
import kd.bos.ais.core.sync.MenuClickLogService;
import kd.bos.ais.model.AreaEnum;
import kd.bos.ais.model.AvailableSearchType;
import kd.bos.ais.model.BillSearchParam;
import kd.bos.ais.model.Filter;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.SearchRequest;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.SearchResultAreaEnum;
import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.action.ShowAppMenuParam;
import kd.bos.ais.model.action.ShowBillFormParam;
import kd.bos.ais.model.action.ShowBillListByFilterParam;
import kd.bos.ais.model.action.ShowBillListByPkidParam;
import kd.bos.ais.model.action.ShowQingCardParam;
import kd.bos.ais.model.dataone.DataOneMessageVO;
import kd.bos.ais.model.form.ShowFormByFilterData;
import kd.bos.ais.model.form.ShowFormByFilterParam;
import kd.bos.ais.model.form.ShowFormFilter;
import kd.bos.ais.model.form.ShowFormKey;
import kd.bos.ais.model.searcher.AppMenuTypeEnum;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.model.vo.ShowQingCardListParamVO;
import kd.bos.ais.model.vo.ShowQingCardParamVO;
import kd.bos.ais.util.ShowFormUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 执行搜索事件
 */
public class SearchActionExecutor {
    private static final Log log = LogFactory.getLog(SearchActionExecutor.class);

    /**
     * Both are assigned in execute before any handler runs; search handlers hand them to the
     * searchers and show handlers open forms through view.
     */
    private IFormView view;
    private IPageCache pageCache;

    /**
     * getDeclaredMethods lists every method declared here, private ones included, so the first
     * name match in the returned array is invoked; an action number spelled SEARCHTYPE would reach
     * searchType(). A handler returning void yields null from Method.invoke.
     */
    public static Object execute(IFormView view, IPageCache pageCache, SearchActionEnum action, String eventArgs) {
        SearchActionExecutor executor = new SearchActionExecutor();
        executor.setView(view);
        executor.setPageCache(pageCache);

        String methodName = action.getNumber();
        try {
            for (Method m : executor.getClass().getDeclaredMethods()) {
                if (m.getName().equalsIgnoreCase(methodName)) {
                    return invokeMethod(executor, m, eventArgs);
                }
            }
            // No method matched the number, so the event is only logged and null goes back to the
            // caller.
            log.warn(String.format("未实现的搜索事件：%s", action.name()));
            return null;
        } catch (Exception e) {
            String msg = CommonUtil.getStackTrace(e);
            log.warn("搜索遇到问题。" + msg);
            return packageException(e);
        }
    }

    /**
     * Method.invoke wraps a handler's exception in InvocationTargetException, so one level of
     * getCause is unwrapped first. Example: blank search text makes checkText throw a KDException
     * with code nlp input error; after unwrapping, errorCode is nlp input error and errMsg is the
     * localized pattern filled with the exception message. Any other exception gets the generic
     * internal error message and code error.
     */
    private static List<SearchResponse> packageException(Throwable exp) {
        exp = exp.getCause() != null ? exp.getCause() : exp;
        String errMsg;
        String errorCode;

        if (exp instanceof KDException) {
            String formatStr = ResManager.loadKDString("%s，请联系管理员", "BizError", "bos-ais-core");
            errMsg = String.format(formatStr, exp.getMessage());
            errorCode = ((KDException) exp).getErrorCode().getCode();
        } else {
            errMsg = ResManager.loadKDString("服务器内部错误，请联系管理员", "InternalError", "bos-ais-core");
            errorCode = "error";
        }

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("errorMsg", errMsg);
        dataMap.put("errorCode", errorCode);
        // Besides message and code, the map carries the current request's trace id, and the
        // response key error marks it as a failure.
        dataMap.put("traceId", RequestContext.get().getTraceId());
        List<SearchResponse> responses = new ArrayList<>();
        responses.add(new SearchResponse("error", dataMap));

        return responses;
    }

    /**
     * Blank args invokes with no arguments, which fits the three no-argument handlers searchType,
     * alertMsg and lastMenu; non-blank args is passed as the single String. A String handler
     * reached with blank args, or a no-argument one reached with text, makes Method.invoke throw
     * IllegalArgumentException, which execute reports as the generic error.
     */
    private static Object invokeMethod(SearchActionExecutor executor, Method m, String eventArgs)
        throws IllegalAccessException, InvocationTargetException {
        if (StringUtils.isBlank(eventArgs)) {
            return m.invoke(executor);
        }
        return m.invoke(executor, eventArgs);
    }

    /**
     * Deserializes the request and rejects a null result or blank text with a KDException. The
     * text is trimmed and then capped at 80 characters, so 100 chars of input with surrounding
     * spaces keeps the first 80 after trimming.
     */
    private SearchRequest parseArgs(String args) {
        // A null result from deserialization is rejected through checkNull with the message from
        // getSearchRequestErrorMsg.
        SearchRequest req = SerializationUtils.fromJsonString(args, SearchRequest.class);
        checkNull(req, getSearchRequestErrorMsg());
        String text = req.getText();
        checkText(text);
        // Whitespace-only text is rejected by the check like empty text.
        text = text.trim();
        if (text.length() > NLUInvoker.INPUT_MAX_LEN) {
            text = text.substring(0, NLUInvoker.INPUT_MAX_LEN);
        }
        req.setText(text);
        // 是否开启记录更详细的日志
        CacheManager.get().setShowDetailLog(req.isDebug());
        return req;
    }

    /**
     * Both checks throw KDException with code nlp input error, which packageException reports as
     * errorCode.
     */
    private void checkText(String text) {
        if (StringUtils.isBlank(text)) {
            throw new KDException(new ErrorCode("nlp input error", ResManager.loadKDString("搜索词不能为空", "SearchActionExecutor_1", "bos-ais-core")));
        }
    }

    private void checkNull(Object p, String msg) {
        if (p == null) {
            throw new KDException(new ErrorCode("nlp input error", msg));
        }
    }

    private String getSearchRequestErrorMsg() {
        return String.format(ResManager.loadKDString("%s反序列化之后为null", "SearchActionExecutor_5", "bos-ais-core"), SearchRequest.class.getSimpleName());
    }

    /**
     * 获取可用的搜索类型
     */
    public List<SearchResponse> searchType() {
        SearchResponse resp = new SearchResponse();
        resp.setKey(AreaEnum.SearchType.name());
        resp.setData(SearchTypeManager.get().getSearchType());
        return Collections.singletonList(resp);
    }

    /**
     * 获取提示信息
     */
    public List<SearchResponse> alertMsg() {
        SearchResponse resp = new SearchResponse();
        resp.setKey(AreaEnum.AlertMsg.name());
        try {
            // Loads one fixed config record by its id, reading only the entry rows and their
            // guidewords field. A missing record gives an empty list, and any failure is logged
            // and also gives an empty list, so the caller still receives one AlertMsg response.
            DynamicObject searchConfigObj = BusinessDataServiceHelper.loadSingle(1825549716176342016L, "ais_search_config",
                "id,entryentity,entryentity.guidewords");
            List<String> guideWords = new ArrayList<>();
            if (searchConfigObj != null) {
                DynamicObjectCollection entryentity = searchConfigObj.getDynamicObjectCollection("entryentity");
                guideWords.addAll(entryentity.stream().map(entry -> entry.getString("guidewords")).collect(Collectors.toList()));
            }
            resp.setData(guideWords);
        } catch (Exception e) {
            log.warn("lastMenu error. " + e.getMessage(), e);
            resp.setData(Collections.emptyList());
        }
        return Collections.singletonList(resp);
    }

    /**
     * 获取最后打开的菜单
     */
    public List<SearchResponse> lastMenu() {
        SearchResponse resp = new SearchResponse();
        resp.setKey(AreaEnum.LastMenu.name());
        try {
            // A failed last-menu lookup is logged and replaced by an empty list instead of failing
            // the whole event.
            resp.setData(MenuClickLogService.getLastMenu(pageCache));
        } catch (Exception e) {
            log.warn("lastMenu error. " + e.getMessage(), e);
            resp.setData(Collections.emptyList());
        }
        // Sits outside the try, so it runs even when the lookup above failed, and an exception
        // from it is not caught here but reaches execute, which then returns the error list
        // instead of the last menus.
        SearchEntityUserCache.get().doGetSearchableBillForm();
        return Collections.singletonList(resp);
    }

    /**
     * 快速结果
     */
    public List<SearchResponse> fastResult(String args) {
        long start = System.currentTimeMillis();
        SearchRequest req = parseArgs(args);

        List<SearchResponse> result = new ArrayList<>();
        // req.getType() picks which search types to query; nlpSearch, semanticSearch and aiRec
        // resolve them the same way.
        List<SearchTypeBO> searchTypes = SearchTypeManager.get().getToSearchType(req.getType());
        result.add(FastResultSearcher.get().fastSearch(req, searchTypes, pageCache, view));

        addInput(result, req.getText());
        setResponseTs(result, req.getTs());
        log.info(String.format("ais--fastResult %s takes time: %s ms", req.getText(), System.currentTimeMillis() - start));
        return result;
    }

    private void addInput(List<SearchResponse> list, String input) {
        list.forEach(e -> e.setInput(input));
    }

    /**
     * NLP搜索
     */
    public List<SearchResponse> nlpSearch(String args) {
        // Unless the request is a partial update, the list starts with header responses in a fixed
        // order: user info, title text, search type, then the config guide if one is returned.
        List<SearchResponse> result = new ArrayList<>();
        SearchRequest req = parseArgs(args);
        if (!req.isPartUpdate()) {
            result.add(UserInfoService.get().getUserInfo());
            result.add(new SearchResponse(SearchResultAreaEnum.Title.name(), req.getText()));
            result.add(new SearchResponse(SearchResultAreaEnum.SearchType.name(), req.getType()));
            // getGuideResponse returns null without app permission or on error, so addResponse
            // leaves the guide out.
            addResponse(result, SearchConfigGuideService.getGuideResponse());
        }

        List<SearchTypeBO> searchTypes = SearchTypeManager.get().getToSearchType(req.getType());
        result.addAll(FullResultSearcher.get().fullSearch(req, searchTypes, pageCache, view));

        // Every response, header entries included, gets the search id and partUpdate flag, which
        // fastResult and semanticSearch do not set.
        addReqData(result, req);
        setResponseTs(result, req.getTs());
        return result;
    }

    private void addResponse(List<SearchResponse> list, SearchResponse e) {
        if (e != null) {
            list.add(e);
        }
    }

    private void addReqData(List<SearchResponse> list, SearchRequest req) {
        list.forEach(e -> {
            e.setSearchId(req.getSearchId());
            e.setPartUpdate(req.isPartUpdate());
        });
    }

    /**
     * Returns exactly two responses, the title and one semantic-only result, both with the request
     * ts but no search id.
     */
    public List<SearchResponse> semanticSearch(String args) {
        List<SearchResponse> result = new ArrayList<>();
        SearchRequest req = parseArgs(args);

        result.add(new SearchResponse(SearchResultAreaEnum.Title.name(), req.getText()));

        List<SearchTypeBO> searchTypes = SearchTypeManager.get().getToSearchType(req.getType());
        result.add(FullResultSearcher.get().onlySemanticSearch(req, searchTypes, pageCache, view));

        setResponseTs(result, req.getTs());
        return result;
    }

    public List<SearchResponse> helpSearch(String args) {
        List<SearchResponse> result = new ArrayList<>();
        // With help search off, one empty response is returned before args are parsed, so bad or
        // blank args raise no error and no ts is set.
        if (!SearchConfig.isSearchHelp()) {
            result.add(new SearchResponse());
            return result;
        }

        SearchRequest req = parseArgs(args);
        AvailableSearchType availableSearchType = SearchTypeManager.get().getAvailableSearchType();
        SearchResultItem item = FullResultSearcher.get().searchHelp(req, availableSearchType);

        // A null item or a count of zero or less gives one empty response; a count of 3 is packed
        // into a catalog response tagged with the search id.
        if (item == null || item.getCount() <= 0) {
            result.add(new SearchResponse());
        } else {
            result.add(FullResultSearcher.get().packCatalog(item, req.getSearchId()));
        }
        setResponseTs(result, req.getTs());
        return result;
    }

    /**
     * Same shape as fastResult, but the single result comes from AIRecommender and no timing is
     * logged.
     */
    public List<SearchResponse> aiRec(String args) {
        List<SearchResponse> result = new ArrayList<>();
        SearchRequest req = parseArgs(args);

        List<SearchTypeBO> searchTypes = SearchTypeManager.get().getToSearchType(req.getType());
        result.add(AIRecommender.get().search(req, searchTypes, pageCache, view));
        addInput(result, req.getText());
        setResponseTs(result, req.getTs());
        return result;
    }

    private void setResponseTs(List<SearchResponse> result, long reqTs) {
        for (SearchResponse response : result) {
            response.setTs(reqTs);
        }
    }

    /**
     * args is a JSON array of DataOneMessageVO; the messages are posted first and then reported as
     * user behavior. Any failure, parsing included, is caught here and returns the string
     * exception, so execute never builds an error response for this event.
     */
    public Object dataOne(String args) {
        try {
            List<DataOneMessageVO> msgVOList = SerializationUtils.fromJsonStringToList(args, DataOneMessageVO.class);
            DataOneService.get().postData(msgVOList);
            ReportUserBehaviorService.report(msgVOList);
            return "success";
        } catch (Exception e) {
            log.warn("上传数据到DataOne遇到问题：" + e.getMessage(), e);
            return "exception";
        }
    }

    /**
     * 打开应用
     */
    public void showApp(String appId) {
        // Unlike the other show handlers, the argument is the app id itself, not a page-cache
        // uuid.
        ShowFormUtil.showApp(appId, this.view);
    }

    /**
     * 打开应用菜单
     */
    public void showAppMenu(String uuid) {
        // The uuid keys a ShowAppMenuParam stored in the page cache; its type picks the DEV or
        // QING opener, and any other type is only logged, opening nothing.
        ShowAppMenuParam param = SearchActionParamCache.getShowAppMenuParam(pageCache, uuid);
        String type = param.getType();
        String appId = param.getAppId();
        String menuId = param.getMenuId();
        if (AppMenuTypeEnum.DEV.getType().equals(type)) {
            ShowFormUtil.showAppMenu(appId, menuId, this.view);
        } else if (AppMenuTypeEnum.QING.getType().equals(type)) {
            ShowFormUtil.showQingAppMenu(param, this.view);
        } else {
            log.warn("unknow app menu type: " + type);
        }
    }

    public void showBillListByFilterInApp(String uuid) {
        ShowBillListByFilterParam param = SearchActionParamCache.getShowBillListByFilterParam(pageCache, uuid);
        BillSearchParam billSearchParam = param.getBillSearchParam();
        ShowFormUtil.showBillListByFilterInApp(billSearchParam, param.getMenuModel(), this.view);
    }

    /**
     * 根据信息筛选，获取单据列表
     */
    public void showBillListByFilter(String uuid) {
        // Opens the bill's list form without a title inside the nlp_search_result_ctrl container.
        // The list form id comes from the bill's list FormConfig, the domId is passed as the
        // elementId open-style parameter, and the filters travel as a custom parameter built by
        // packSearchValueMap.
        ShowBillListByFilterParam param = SearchActionParamCache.getShowBillListByFilterParam(pageCache, uuid);
        String domId = param.getDomId();

        BillSearchParam billSearchParam = param.getBillSearchParam();
        String billFormId = billSearchParam.getBillFormId();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setShowTitle(false);
        FormConfig formConfig = FormMetadataCache.getListFormConfig(billFormId);
        parameter.setFormId(formConfig.getListFormId());
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("nlp_search_result_ctrl");

        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", domId);
        parameter.getOpenStyle().setCustParam(customParams);

        Map<String, Object> searchValueMap = packSearchValueMap(billSearchParam);
        parameter.setCustomParam(ShowFormKey.CUSTOM_PARAM_SEARCH_VALUE_MAP, searchValueMap);
        log.info("ais-showForm customParam searchValueMap: " + SerializationUtils.toJsonString(searchValueMap));
        this.view.showForm(parameter);
    }

    /**
     * Each Filter's cp, field, value and id is copied into a ShowFormFilter in the same order, the
     * set goes under mainFilters, and the input text goes as a one-item list under
     * mainFilterContent. Example: two filters yield a two-entry filter list, with request_id set
     * to the current trace id.
     */
    private Map<String, Object> packSearchValueMap(BillSearchParam billSearchParam) {
        ShowFormByFilterData filterData = new ShowFormByFilterData();
        filterData.setBillFormId(billSearchParam.getBillFormId());
        filterData.setRequest_id(RequestContext.get().getTraceId());
        filterData.setDesc(billSearchParam.getDesc());

        // getFilters() is read twice here and must not be null; the list is presized to its count.
        List<ShowFormFilter> filterList = new ArrayList<>(billSearchParam.getFilters().size());
        for (Filter e : billSearchParam.getFilters()) {
            ShowFormFilter showFormFilter = new ShowFormFilter();
            showFormFilter.setCp(e.getCp());
            showFormFilter.setField(e.getField());
            showFormFilter.setValue(e.getValue());
            showFormFilter.setId(e.getId());
            filterList.add(showFormFilter);
        }

        filterData.setFilter(filterList);
        ShowFormByFilterParam filterParam = new ShowFormByFilterParam();
        filterParam.setData(filterData);

        Map<String, Object> searchValueMap = new HashMap<>();
        searchValueMap.put("mainFilterContent", Collections.singletonList(billSearchParam.getInputText()));
        searchValueMap.put("mainFilters", filterParam);

        return searchValueMap;
    }

    /**
     * 根据选中一条具体的单据记录号，获取单据列表
     */
    public void showBillListByPkid(String uuid) {
        // Same list opening as showBillListByFilter, but instead of filters each stored primary
        // key is added as a link-query id; a null key array adds none.
        ShowBillListByPkidParam param = SearchActionParamCache.getShowBillListByPkidParam(pageCache, uuid);
        String billFormId = param.getBillFormId();
        String domId = param.getDomId();
        Object[] billPkids = param.getBillPkids();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setShowTitle(false);
        FormConfig formConfig = FormMetadataCache.getListFormConfig(billFormId);
        parameter.setFormId(formConfig.getListFormId());
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("nlp_search_result_ctrl");

        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", domId);
        parameter.getOpenStyle().setCustParam(customParams);

        if (billPkids != null) {
            for (Object id : billPkids) {
                parameter.addLinkQueryPkId(id);
            }
        }

        this.view.showForm(parameter);
    }

    /**
     * The JSON gives a cache key and a dom id; the stored card config is rendered into
     * nlp_searching_ctrl, not the result container used for card lists.
     */
    public void showQingCard(String json) {
        ShowQingCardParamVO vo = SerializationUtils.fromJsonString(json, ShowQingCardParamVO.class);
        String config = SearchActionParamCache.getShowQingCardParam(pageCache, vo.getParam());
        String domId = vo.getId();
        ShowFormUtil.showQingCard(view, "nlp_searching_ctrl", domId, config);
    }

    /**
     * Dom ids are paired with cached card parameters by position, so the id list needs at least as
     * many entries as the parameters or ids.get throws IndexOutOfBoundsException.
     */
    public void showQingCardList(String json) {
        ShowQingCardListParamVO vo = SerializationUtils.fromJsonString(json, ShowQingCardListParamVO.class);
        List<String> ids = vo.getDomIdList();
        List<ShowQingCardParam> params = SearchActionParamCache.getShowQingCardListParam(pageCache, vo.getArgs());
        for (int i = 0; i < params.size(); i++) {
            ShowQingCardParam p = params.get(i);
            p.setDomId(ids.get(i));
        }
        ShowFormUtil.showQingCard(view, "nlp_search_result_ctrl", params);
    }

    public void showBillForm(String uuid) {
        ShowBillFormParam param = SearchActionParamCache.getShowBillFormParam(pageCache, uuid);
        // Opens one bill by app, form id and primary key taken from the cached parameter.
        ShowFormUtil.openBill(param.getAppFid(), param.getBillFormId(), param.getBillPkId(), this.view);
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }
}
