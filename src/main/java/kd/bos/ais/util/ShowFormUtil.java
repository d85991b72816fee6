/*
 * Opens application workbenches, menu pages, bill lists, single bills, a search result tab and
 * report cards inside the portal's main view, and reuses tabs that are already open. Each tab's
 * page id is built by joining an id to the main view's page id: a menu id, an app number, or a
 * form id plus a primary key. The same target therefore always maps to the same tab, and a second
 * request activates that tab instead of opening a copy. The usual path opens the app workbench
 * through OpenPageUtils, looks up the child view by page id, and either activates it or shows a
 * new parameter on the workbench view. Menu opens are also recorded asynchronously as click logs.
 */
package kd.bos.ais.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ais.core.db.EntityMetaManager;
import kd.bos.ais.core.db.MenuCache;
import kd.bos.ais.core.sync.MenuClickLogService;
import kd.bos.ais.model.BillSearchParam;
import kd.bos.ais.model.EntityMeta;
import kd.bos.ais.model.Filter;
import kd.bos.ais.model.MenuClickLog;
import kd.bos.ais.model.MenuClickLogType;
import kd.bos.ais.model.action.ShowAppMenuParam;
import kd.bos.ais.model.action.ShowQingCardParam;
import kd.bos.ais.model.form.MenuModel;
import kd.bos.ais.model.form.ShowFormByFilterData;
import kd.bos.ais.model.form.ShowFormByFilterParam;
import kd.bos.ais.model.form.ShowFormFilter;
import kd.bos.ais.model.form.ShowFormKey;
import kd.bos.ais.model.searcher.SearcherConstant;
import kd.bos.base.parameter.ParameterService;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.BrandUpEnum;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class ShowFormUtil {
    private static final Log log = LogFactory.getLog(ShowFormUtil.class);

    /**
     * These custom parameter keys are cleared from a reused tab by activatePage and then copied
     * again from the new request, so values from an earlier open do not survive.
     */
    private static final String KEY_MESSAGE_ID = "messageId";
    private static final String KEY_TAB_TYPE = "tabType";
    private static final String KEY_OPEN_PAGE = "openPage";
    private static final String KEY_BILL_FORM_ID = "billFormId";
    /**
     * Page cache key under which showQingCard stores every card's configuration as one JSON map
     * keyed by card id.
     */
    private static final String CACHE_ALLCARDCONFIG = "cache_allCardConfig";

    private ShowFormUtil() {}

    /**
     * 跳转到应用工作台
     */
    public static void showApp(String appId, IFormView myView) {
        final AppInfo app = getAppInfo(appId);
        if (app == null) {
            myView.showTipNotification(ResManager.loadKDString("没有对应的应用",
                "ShowFormUtil_2", "bos-ais-core", new Object[0]));
            return;
        }
        // 特殊品牌ID适配，强制在当前页面打开，不对整个首页页签进行刷新
        if (!isNewPortal()){
            // This applies only on the old portal. If the brand enum lists app numbers for this
            // app, the page is reloaded with the app number as a query parameter instead of
            // opening a tab.
            final List<String> appNumbers = BrandUpEnum.getAppNumbers(app.getNumber());
            if (appNumbers != null) {
                myView.openUrl("?appNumber=" + app.getNumber());
                return;
            }
        }
        // 处理外部链接类型的应用，直接在当前页面打开，不刷新首页页签
        if ("1".equals(app.getMainFormType())) {
            // 不进行应用授权的判断
            if(!StringUtils.isBlank(app.getHomeURL())) {
                myView.openUrl(app.getHomeURL());
            }else{
                // An external app without a home URL opens nothing; the error is only logged
                // before the method returns.
                log.error("应用{}的外部链接为空", appId);
            }
            return;
        }
        // Ordinary apps go to the workbench through OpenPageUtils with an empty menu id. The map
        // carries the caller view, the localized app name and the home page number.
        final Map<String, Object> map = new HashMap<>();
        map.put("view", myView);
        map.put("appname", app.getName().getLocaleValue());
        map.put("appmainnumber", app.getHomeNum());
        OpenPageUtils.openApp(app.getNumber(), "", map, myView);
    }

    /**
     * 是否为新页面门户
     * @return true:  启用子页签
     *         false: 不启动子页签
     */
    private static boolean isNewPortal() {
        // Any failure of the parameter service is logged and treated as the old portal, which
        // makes showApp try the brand redirect.
        boolean newPortal = false;
        try {
            long start = System.currentTimeMillis();
            // 是否启用新的门户新页签
            newPortal = ParameterService.isSupportNewPortal();
            log.info(String.format("ais--call isSupportNewPortal takes %s ms", System.currentTimeMillis() - start));
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
        return newPortal;
    }

    /**
     * Opens the list of formId as a tab of the app workbench, and reuses the tab if one for the
     * same menu is already open under the current main view.
     */
    public static void showForm(String appNumber, String formId, IFormView myView) {
        final AppMenuInfo menuInfo = getAppMenuInfo(appNumber, formId);
        final IFormView mainPageView = myView.getMainView();
        // Without a matching menu or a main view there is no tab to reuse, so a read-only list
        // opens in a fresh main tab on every call.
        if (menuInfo == null || mainPageView == null) {
            // 没有菜单，直接打开用户权限内的所有清单
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setBillFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            myView.showForm(showParameter);
            return;
        }
        // Ids are plain concatenations: menu id m1 and main page root9 give m1root9, and app
        // number sal gives salroot9. The list tab is made a child of that app page.
        String pageId = getMenuPageId(mainPageView.getPageId(),menuInfo.getId());
        String appPageId = getAppPageId(mainPageView.getPageId(),appNumber);
        IFormView formPageView = mainPageView.getViewNoPlugin(pageId);
        if (formPageView == null) {
            final ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPageId(pageId);
            showParameter.setParentPageId(appPageId);
            AppInfo appInfo = getAppInfo(appNumber);
            // A missing app yields the default icon path through getAppImgUrl.
            String img = getAppImgUrl(appInfo == null ? "" : appInfo.getImage());
            showParameter.setCustomParam(ShowFormKey.CUSTOM_PARAM_APP_IMG_URL, img);
            myView.showForm(showParameter);
        } else {
            // 使用已有View，不需要传showParameter，否则会导致列表刷新，筛选条件会被还原
            formPageView.activate();
            myView.sendFormAction(formPageView);
        }
    }

    /**
     * 按照入参筛选条件打开指定模型的清单界面
     */
    public static void showBillListByFilterInApp(BillSearchParam billSearchParam, IFormView myView) {
        // The menu is resolved from the bill form id; a null result reaches the overload, which
        // shows a tip.
        MenuModel menu = MenuCache.getEntityMenu(billSearchParam.getBillFormId());
        showBillListByFilterInApp(billSearchParam, menu, myView);
    }

    /**
     * 按照入参筛选条件打开指定模型的清单界面
     */
    public static void showBillListByFilterInApp(BillSearchParam billSearchParam, MenuModel menu, IFormView myView) {
        final String billFormId = billSearchParam.getBillFormId();
        if (null == menu) {
            myView.showTipNotification(ResManager.loadKDString("没有对应的菜单",
                "ShowFormUtil_3", "bos-ais-core", new Object[0]));
            return;
        }
        final String appNumber = menu.getAppNumber();
        // The workbench is opened first so the app page exists before the list tab is looked up or
        // created as its child. This runs before the main view check, so the app still opens when
        // no list follows.
        showApp(appNumber, myView);
        Map<String, Object> customParams = new HashMap<>();
        // The search value map carries the input text and filters in the shape the filter
        // container reads; see packSearchValueMap.
        final Map<String, Object> searchValueMap = packSearchValueMap(billSearchParam);
        customParams.put(ShowFormKey.CUSTOM_PARAM_SEARCH_VALUE_MAP, searchValueMap);

        IFormView mainPageView = myView.getMainView();
        if (null == mainPageView) {
            log.info("showBillListByFilterInApp----mainPageView is null");
            return;
        }
        String pageId = getMenuPageId(mainPageView.getPageId(),menu.getMenuId());
        IFormView formPageView = mainPageView.getViewNoPlugin(pageId);
        // A new list tab receives the search map as a custom parameter when it is created; an open
        // tab must instead be updated in place below.
        if (formPageView == null) {
            openBillList(appNumber, billFormId, pageId,customParams,myView);
        } else {
            // The map is stored on the calling view's show parameter and read back from there
            // before it is set on the target tab's filter container. The container's title becomes
            // the menu name.
            FormShowParameter sp = myView.getFormShowParameter();
            FilterContainer filtercontainer = (FilterContainer)formPageView.getControl(ShowFormKey.AP_FILTER_CONTAINER);
            sp.setCustomParam(ShowFormKey.CUSTOM_PARAM_SEARCH_VALUE_MAP,searchValueMap);
            Map<String, Object> customParamsNew = sp.getCustomParam(ShowFormKey.CUSTOM_PARAM_SEARCH_VALUE_MAP);
            filtercontainer.setSearchValueMap(customParamsNew);
            filtercontainer.setTitle(new LocaleString(menu.getName()));
            formPageView.updateView(filtercontainer.getKey());
            BillList billList = (BillList)formPageView.getControl("billlistap");
            EntityMeta entityMeta = EntityMetaManager.get().getBillFormMeta(billFormId);
            // The filters are converted to query filters against the bill's field metadata and
            // replace the list's existing query filters, so the list shows only matches of this
            // search. The list is then refreshed and redrawn, and its tab is brought to the front.
            List<QFilter> bizQFilter = FilterUtil.toQFilter(billSearchParam.getFilters(), entityMeta.getField());
            FilterParameter filterParameter = billList.getQueryFilterParameter();
            log.info(String.format("filter : %s  QFilter : %s Parameters: %s", SerializationUtils.toJsonString(billSearchParam.getFilters()),
                SerializationUtils.toJsonString(bizQFilter), SerializationUtils.toJsonString(filterParameter)));
            filterParameter.setQFilters(bizQFilter);
            billList.setQueryFilterParameter(filterParameter);
            billList.refresh();
            formPageView.updateView(billList.getKey());
            formPageView.activate();
            // The changes were made on a view other than the caller, so the caller sends that
            // view's actions as part of this request.
            myView.sendFormAction(formPageView);
        }
    }

    /**
     * Scans the app's menus in order for the first entry whose form id equals formId. Returns null
     * when the app has no menus or none match; formId must not be null.
     */
    private static AppMenuInfo getAppMenuInfo(String appId, String formId) {
        final List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appId);
        AppMenuInfo targetMenuInfo = null;
        if (menus != null) {
            for (AppMenuInfo e : menus) {
                if (formId.equals(e.getFormId())) {
                    targetMenuInfo = e;
                    break;
                }
            }
        }
        return targetMenuInfo;
    }

    /**
     * 在应用的首页界面打开表单
     * @param myView  当前视图
     * @param formId  要打开的表单id
     * @param customMap 要打开表单携带的定制化参数
     */

    public static void openFormInMainPage(IFormView myView, String formId,
                                          Map<String, Object> customMap) {
        //当前页面的主界面
        final IFormView mainPageView = myView.getMainView();
        // Without a main view there is nowhere to place the tab, so nothing opens.
        if (null == mainPageView) {
            log.warn("OpenSearchResultForm----openForm----mainPageID or mainPageView is null");
            return;
        }
        String mainPageId = mainPageView.getPageId();
        // There is one result tab per main view because the id is fixed, for example
        // aisresultroot9, so later searches reuse the same tab instead of opening more.
        String formPageId = "aisresult" + mainPageId;
        IFormView formPageView = mainPageView.getView(formPageId);
        if (formPageView == null) {
            final FormShowParameter fsp = new FormShowParameter();
            fsp.setCustomParams(customMap);
            fsp.getOpenStyle().setTargetKey("tabap");
            fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
            fsp.setFormId(formId);
            fsp.setPageId(formPageId);
            fsp.setHasRight(true);
            fsp.setCustomParam(ShowFormKey.CUSTOM_PARAM_APP_IMG_URL, "icons/pc/application/AI_znss_48_48.png");
            if (mainPageView.getPageId().equals(myView.getPageId())) {
                //配置场景执行时候视图为主视图
                myView.showForm(fsp);
            } else {
                //正常场景，视图为子视图
                mainPageView.showForm(fsp);
                myView.sendFormAction(mainPageView);
            }
        } else {
            // 使用已有View，仅更新customParam并刷新界面
            FormShowParameter fsp = formPageView.getFormShowParameter();
            // Every entry of customMap overwrites the stored custom parameter, while keys absent
            // from customMap keep their old values. The tab is then activated and redrawn.
            customMap.forEach((k, v)-> fsp.setCustomParam(k,v));
            formPageView.activate();
            formPageView.updateView();
            myView.sendFormAction(formPageView);
        }
    }

    /**
     * Brings an already open tab to the front and refreshes its request-specific custom
     * parameters. The id logged as menu id is the part of the page id before the first "root", so
     * m1root9 gives m1.
     */
    private static void activatePage(String pageID, IFormView view, Map<String, Object> map) {
        final String menuId = pageID.split("root")[0];
        IFormView childView = view.getViewNoPlugin(pageID);
        // Workflow task tabs are fetched again with plugins, since they are redrawn further down.
        if ("wftask".equals(childView.getFormShowParameter().getAppId())) {
            childView = view.getView(pageID);
        }

        if (childView == null) {
            log.debug("the pageView of need activate is null, the pageID is: " + pageID);
            return;
        }

        // Nothing happens when the target is the calling view itself.
        if (!view.getPageId().equalsIgnoreCase(childView.getPageId())) {
            // The customparameters entry is cast to HashMap. openBill passes only formId and pkId,
            // so there the entry is null and the four keys are simply cleared.
            dealCustomParams(childView, (HashMap<String, Object>) map.get("customparameters"));
            childView.getFormShowParameter().setHasRight(true);
            childView.activate();

            // 如果是工作流界面还需要更新一下
            if ("wftask".equals(childView.getFormShowParameter().getAppId())) {
                childView.updateView();
            }

            view.sendFormAction(childView);
            // 记录激活页面的调试日志
            long userID = RequestContext.get().getCurrUserId();
            String time = new SimpleDateFormat("yyy-MM-dd hh:mm:ss").format(new Date(System.currentTimeMillis()));
            String debugInfo = "the ending of click APP debug info is: ---userID:" + userID + "---time:" + time
                    + "---menuId Or appId:" + menuId + "---PageID" + pageID;
            log.info(debugInfo);
        }
    }

    /**
     * Removal happens before the null check, so a null map still clears all four keys. Only
     * non-null values from the map are copied back.
     */
    private static void dealCustomParams(IFormView childView, Map<String, Object> customparameters) {
        List<String> list = Arrays.asList(KEY_MESSAGE_ID, KEY_TAB_TYPE, KEY_OPEN_PAGE, KEY_BILL_FORM_ID);

        for (String p : list) {
            childView.getFormShowParameter().getCustomParams().remove(p);
        }

        if (customparameters == null) {
            return;
        }

        FormShowParameter fsp = childView.getFormShowParameter();
        for (String p : list) {
            Object v = customparameters.get(p);
            if (v != null) {
                fsp.setCustomParam(p, v);
            }
        }
    }

    /**
     * 展示应用的指定菜单
     * 首页应用按照formId打开，soul菜单按照ParamType、Params、MenuName等信息打开
     * @param appId     应用id
     * @param menuId    菜单id
     * @param myView    调用的页面
     */
    public static void showAppMenu(String appId, String menuId, IFormView myView) {
        final AppInfo app = getAppInfo(appId);
        if (app == null) {
            myView.showTipNotification(ResManager.loadKDString("没有对应的应用",
                "ShowFormUtil_2", "bos-ais-core", new Object[0]));
            return;
        }

        // The menu is looked up within this app only; a menu id from another app counts as
        // missing.
        final AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, menuId);
        if (menu == null) {
            myView.showTipNotification(ResManager.loadKDString("没有对应的菜单",
                "ShowFormUtil_3", "bos-ais-core", new Object[0]));
            return;
        }

        // 应用主页菜单id
        String appHomeNum = app.getHomeNum();
        String menuFormId = menu.getFormId();
        // OpenPageUtils needs both the app home page number and the menu form, so a blank value in
        // either stops with a tip.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(appHomeNum)
                || kd.bos.dataentity.utils.StringUtils.isBlank(menuFormId)) {
            myView.showTipNotification(ResManager.loadKDString("没有对应的表单页面",
                "ShowFormUtil_4", "bos-ais-core", new Object[0]));
            return;
        }

        // Besides the workbench keys, the map carries the menu's form, parameter type, parameters
        // and localized name, so the menu page opens inside the workbench.
        final Map<String, Object> map = new HashMap<>();
        map.put("view", myView);
        map.put("formnumber", menuFormId);
        map.put("appname", app.getName().getLocaleValue());
        map.put("appmainnumber", appHomeNum);
        map.put("parametertype", menu.getParamType());
        map.put("parameter", menu.getParams());
        map.put("menuname", menu.getName().getLocaleValue());

        OpenPageUtils.openApp(app.getNumber(), menuId, map, myView);

        // 记录打开菜单的日志
        collectClickAppMenuLog(app.getNumber(), menuId, menuFormId, menu.getParams());
    }

    /**
     * 展示应用的指定菜单
     * @param param     参数
     * @param myView    调用的页面
     */
    public static void showQingAppMenu(ShowAppMenuParam param, IFormView myView) {
        final AppInfo app = getAppInfo(param.getAppId());
        if (app == null) {
            myView.showTipNotification(ResManager.loadKDString("没有对应的应用",
                    "ShowFormUtil_2", "bos-ais-core", new Object[0]));
            return;
        }

        // 应用主页菜单id
        String appHomeNum = app.getHomeNum();
        // Only the home page number is checked, because the menu form is always the fixed Qing
        // menu form.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(appHomeNum)) {
            myView.showTipNotification(ResManager.loadKDString("没有对应的表单页面",
                "ShowFormUtil_4", "bos-ais-core", new Object[0]));
            return;
        }

        // The map uses param's form parameter and menu name. parametertype, openType and permItem
        // are put as explicit null entries, whereas showAppMenu sets no openType or permItem keys.
        final Map<String, Object> map = new HashMap<>();
        map.put("view", myView);
        map.put("formnumber", SearcherConstant.QING_APP_MENU_FORM_ID);
        map.put("appname", app.getName().getLocaleValue());
        map.put("appmainnumber", appHomeNum);
        map.put("parametertype", null);
        map.put("parameter", param.getFormParam());
        map.put("menuname", param.getMenuName());
        map.put("openType", null);
        map.put("permItem", null);

        OpenPageUtils.openApp(app.getNumber(), param.getQingMenuId(), map, myView);

        // The click log uses the Qing menu id and the Qing menu form, with null params.
        collectClickAppMenuLog(app.getNumber(), param.getQingMenuId(),SearcherConstant.QING_APP_MENU_FORM_ID, null);
    }

    /**
     * Wraps one DOM element and its config as a single-card list for the overload below.
     */
    public static void showQingCard(IFormView myView, String targetKey, String domId, String config) {
        showQingCard(myView, targetKey, Collections.singletonList(new ShowQingCardParam(domId, config)));
    }

    public static void showQingCard(IFormView myView, String targetKey, List<ShowQingCardParam> params) {
        // Card ids are list positions as strings, so three params give 0, 1 and 2. All configs are
        // cached before any card form is shown, under the same ids each card later receives as
        // cardId.
        final Map<String, String> allCardConfigMap = CollectionUtil.newMap(params.size());
        for (int i = 0; i < params.size(); i++) {
            allCardConfigMap.put(getCardId(i), params.get(i).getConfig());
        }
        setAllCardConfigCache(myView, allCardConfigMap);

        // Each card is a bos_card_qing form placed inside the targetKey container, bound to its
        // DOM element and run with design mode off. An empty list caches an empty map and shows
        // nothing.
        for (int i = 0; i < params.size(); i++) {
            final ShowQingCardParam param = params.get(i);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_card_qing");
            // The open style's custom parameter map is created only when absent, so entries
            // already present are kept.
            if (fsp.getOpenStyle().getCustParam() == null) {
                fsp.getOpenStyle().setCustParam(new HashMap<>(6));
            }
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            fsp.getOpenStyle().setTargetKey(targetKey);
            fsp.getOpenStyle().getCustParam().put("cardId", getCardId(i));
            fsp.getOpenStyle().getCustParam().put("ifDesignMode", "0");// 正式环境
            fsp.getOpenStyle().getCustParam().put("elementId", param.getDomId());
            myView.showForm(fsp);
        }
    }

    private static String getCardId(final int index) {
        return String.valueOf(index);
    }

    private static void setAllCardConfigCache(final IFormView view, final Map<String, String> allCardConfigMap) {
        IPageCache cache = view.getPageCache();
        setAllCardConfigCache(cache, allCardConfigMap);
    }

    private static void setAllCardConfigCache(final IPageCache cache, final Map<String, String> allCardConfigMap) {
        // Without a page cache the configs are dropped with a warning, yet showQingCard still
        // shows the card forms.
        if (cache == null) {
            log.warn("pageCache is null");
            return;
        }
        cache.put(CACHE_ALLCARDCONFIG, SerializationUtils.toJsonString(allCardConfigMap));
    }

    @Deprecated
    public static void openBill(String billFormId, Object billPkId, IFormView myView) {
        // Resolves the app from the bill form's menu and delegates to the four-argument overload;
        // no menu means a tip and nothing opened.
        MenuModel menu = MenuCache.getEntityMenu(billFormId);
        if (null == menu) {
            myView.showTipNotification(ResManager.loadKDString("没有对应的菜单",
                "ShowFormUtil_3", "bos-ais-core", new Object[0]));
            return;
        }
        openBill(menu.getAppFid(), billFormId, billPkId, myView);
    }

    /**
     * 打开指定单据的某个数据，代码复用
     * @param appId       应用id
     * @param billFormId  单据标识
     * @param billPkId    单据的主键
     * @param myView      调用的页面
     */
    public static void openBill(String appId, String billFormId, Object billPkId, IFormView myView) {
        // para holds only formId and pkId and is what activatePage receives. tmpParams copies it
        // and adds the view, app name, home page number and a string form of pkId for opening.
        final Map<String, Object> para = new HashMap<>();
        para.put("formId", billFormId);
        para.put("pkId", billPkId);
        final Map<String, Object> tmpParams = new HashMap<>();
        tmpParams.putAll(para);
        tmpParams.put("view", myView);

        final AppInfo appInfo = getAppInfo(appId);
        if (appInfo == null) {
            myView.showTipNotification(ResManager.loadKDString("没有对应的应用",
                "ShowFormUtil_2", "bos-ais-core", new Object[0]));
            return;
        }
        final String appNumber = appInfo.getNumber();
        final String mainPageId = appInfo.getHomeId();
        // A null or blank home id stops here with a timed tip, before any metadata is loaded.
        if (mainPageId == null || mainPageId.trim().length() == 0) {
            // 应用对应的首页找不到，则直接返回报错信息
            myView.showTipNotification(ResManager.loadKDString("应用首页没有配置，请配置后再试！",
                "ShowFormUtil_0", "bos-ais-core", new Object[0]), 3000);
            return;
        }
        // The home id refers to form metadata; only its number is read and used as the workbench
        // home page number.
        DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(mainPageId,
            "bos_formmeta", "number, inheritpath");
        if (pageObject == null) {
            myView.showTipNotification(ResManager.loadKDString("应用首页页面不存在！",
                "ShowFormUtil_1", "bos-ais-core", new Object[0]), 3000);
            return;
        }
        // Default setting of home page number
        String mainPageNumber = pageObject.getString("number");
        String billPkIdString= billPkId.toString();

        tmpParams.put("appname", appInfo.getName().getLocaleValue());
        tmpParams.put("appmainnumber", mainPageNumber);
        tmpParams.put("pkId", billPkIdString);
        // The workbench opens first so its page exists when the bill tab is looked up or created
        // under it.
        OpenPageUtils.openApp(appInfo.getNumber(), null, tmpParams, myView);

        // The view is removed so that the remaining map can serve as the bill tab's custom
        // parameters without carrying a view object.
        tmpParams.remove("view");

        // 查看的单据 pageId，根据单据定位
        final String pageId = getBillPageId(myView.getMainView(),billFormId,billPkIdString);
        final IFormView formIdPage = myView.getViewNoPlugin(pageId);
        if (formIdPage != null) {
            activatePage(pageId, myView, para);
        } else {
            // 在工作台打开
            openBill(appNumber, billFormId, pageId,tmpParams,myView);
        }
    }

    /**
     * 在应用的首页界面打开单据详情
     * @param formId  单据标识
     * @param billPageId  打开的页面id，可以根据该id激活已缓存的页面
     * @param customParams 要打开表单携带的定制化参数
     */
    private static void openBill(String appNumber, String formId, String billPageId , Map<String, Object> customParams, IFormView myView) {
        // 当前页面的主界面
        final IFormView mainPageView =  myView.getMainView();
        // The bill tab is shown on the app workbench page, whose id is the app number plus the
        // main page id. If that page is not open, nothing is shown and only a log line is written.
        if (null == mainPageView) {
            log.info("openBill----mainPageView or mainPageID is null");
            return;
        }
        // 获取应用工作台父页面
        String appPageId = getAppPageId(mainPageView.getPageId(),appNumber);
        IFormView appPageView = mainPageView.getViewNoPlugin(appPageId);
        if (appPageView != null) {
            // When the workbench page id matches the main view's id, ignoring case, the main view
            // object itself is used.
            if(appPageView.getPageId().equalsIgnoreCase(mainPageView.getPageId())){
                appPageView = mainPageView;
            }

            // createShowFormParameter resets custom params to an empty map, so the app id and then
            // customParams are added afterwards. Because customParams come last, an equal key in
            // them wins.
            FormShowParameter fsp = createShowFormParameter(formId, customParams);
            fsp.setHasRight(true);
            fsp.setAppId(appNumber);
            fsp.setCustomParam(ShowFormKey.CUSTOM_PARAM_APP_ID, appNumber);
            addCustomParam(fsp, customParams);
            fsp.setPageId(billPageId);
            // When the caller is the workbench it shows the tab directly; otherwise the workbench
            // view shows it and the caller sends that view's actions.
            if (myView.getPageId().equals(appPageView.getPageId())) {
                myView.showForm(fsp);
            }else{
                appPageView.showForm(fsp);
                myView.sendFormAction(appPageView);
            }
        }else{
            log.info("openBill----appPageView is null");
        }
    }

    /**
     * 在应用的首页界面打开单据列表
     * @param billPageId  打开的页面id，主要为了激活已打开的页面
     * @param customParams 要打开表单携带的定制化参数
     */
    private static void openBillList(String appNumber, String billFormId,
            String billPageId, Map<String, Object> customParams, IFormView myView) {
        // 当前页面的主界面
        final IFormView mainPageView =  myView.getMainView();
        if (null == mainPageView) {
            log.info("openBill----mainPageView or mainPageID is null");
            return;
        }
        // 获取应用工作台父页面
        String appPageId = getAppPageId(mainPageView.getPageId(),appNumber);
        IFormView appPageView = mainPageView.getViewNoPlugin(appPageId);
        // If the workbench page is not open, no list is shown and nothing is logged.
        if (appPageView != null) {
            if(appPageView.getPageId().equalsIgnoreCase(mainPageView.getPageId())){
                appPageView = mainPageView;
            }

            // The list form comes from the bill's list config. The tab opens in the sub main tab
            // area with the app page as parent, so it nests under the workbench.
            final FormConfig formConfig = FormMetadataCache.getListFormConfig(billFormId);
            ListShowParameter sp = new ListShowParameter();
            sp.setBillFormId(billFormId);
            sp.setFormId(formConfig.getListFormId());
            sp.getOpenStyle().setShowType(ShowType.NewTabPage);
            sp.getOpenStyle().setTargetKey("_submaintab_");
            sp.setHasRight(true);
            sp.setAppId(appNumber);
            sp.setCustomParam(ShowFormKey.CUSTOM_PARAM_APP_ID, appNumber);
            // customParams are added after the app id, so they carry the search value map and win
            // on equal keys.
            addCustomParam(sp, customParams);
            sp.setPageId(billPageId);
            sp.setParentPageId(appPageId);
            // The list is shown from the workbench view, as openBill shows a bill.
            if (myView.getPageId().equals(appPageView.getPageId())) {
                myView.showForm(sp);
            } else {
                appPageView.showForm(sp);
                myView.sendFormAction(appPageView);
            }
        }
    }

    /**
     * Builds a new-tab parameter from the map and then replaces its custom parameters with an
     * empty map, so callers add any custom params themselves afterwards.
     */
    public static FormShowParameter createShowFormParameter( String formNumber,Map<String, Object> parameter) {
        FormShowParameter sp = FormShowParameter.createFormShowParameter(parameter);
        sp.getOpenStyle().setShowType(ShowType.NewTabPage);
        sp.getOpenStyle().setTargetKey("_submaintab_");
        sp.setCustomParams(new HashMap<>());
        return sp;
    }

    /**
     * The filters are copied field by field (cp, field, value, id) in their original order, and an
     * empty filter list gives an empty list. The request id is the current trace id.
     */
    public static Map<String, Object> packSearchValueMap(final BillSearchParam billSearchParam) {
        ShowFormByFilterData filterData = new ShowFormByFilterData();
        filterData.setBillFormId(billSearchParam.getBillFormId());
        filterData.setRequest_id(RequestContext.get().getTraceId());
        filterData.setDesc(billSearchParam.getDesc());
        final List<ShowFormFilter> filterList = new ArrayList<>(billSearchParam.getFilters().size());
        for (Filter e : billSearchParam.getFilters()) {
            final ShowFormFilter showFormFilter = new ShowFormFilter();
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
        // mainFilterContent is a one-element list holding the raw input text, and mainFilters
        // wraps the filter data built above.
        searchValueMap.put("mainFilterContent", Collections.singletonList(billSearchParam.getInputText()));
        searchValueMap.put("mainFilters", filterParam);
        return searchValueMap;
    }


    private static void collectClickAppMenuLog(String appNumber, String menuId, String menuFormId, String params) {
        // The supplier runs inside MenuClickLogService and reads the request context when it is
        // run. It resolves the bill form id from the menu form and params, and returns one
        // FAST_RESULT log stamped with the current time.
        MenuClickLogService.asyncSaveToEs(() -> {
            final RequestContext ctx = RequestContext.get();
            final MenuClickLog clickLog = new MenuClickLog();
            clickLog.setUid(String.valueOf(ctx.getCurrUserId()));
            clickLog.setTenantId(ctx.getTenantId());
            clickLog.setAccountId(ctx.getAccountId());

            clickLog.setFormId(MenuCache.getBillFormId(menuFormId, params));
            clickLog.setAppId(appNumber);
            clickLog.setMenuId(menuId);
            clickLog.setType(MenuClickLogType.FAST_RESULT.getType());

            clickLog.setTs(System.currentTimeMillis());
            return Collections.singletonList(clickLog);
        });
    }

    /**
     * Any lookup exception is logged and turned into null, which the callers here treat as a
     * missing app.
     */
    public static AppInfo getAppInfo(String appId) {
        try {
            return AppMetadataCache.getAppInfo(appId);
        }catch(Exception e) {
            log.warn(e);
            return null;
        }
    }

    public static void addCustomParam(FormShowParameter fsp, Map<String, Object> customParams) {
        // A null map does nothing. Otherwise each entry is set in turn, so an existing key is
        // overwritten.
        if (customParams != null) {
            customParams.forEach(fsp::setCustomParam);
        }
    }

    public static String getBillPageId(IFormView targetView,String formId,String billPkid) {
        return formId + targetView.getPageId() + "_" + billPkid;
    }

    /**
     * Menu and app tab ids use the same scheme: the menu id or app number placed in front of the
     * main page id.
     */
    public static String getMenuPageId(String mainPageViewPageId, String menuId) {
        return menuId + mainPageViewPageId;
    }
    public static String getAppPageId(String mainPageViewPageId, String appNumber) {
        return appNumber + mainPageViewPageId;
    }

    public static String getAppImgUrl(String url){
        // An empty or null url gives the default icon. A single leading slash is removed, so
        // /img/a.png becomes img/a.png, while a lone slash is kept.
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(url)){
            return "icons/pc/entrance/default_48_48.png";
        }
        // 图片地址以"/"开头时去除开头的"/"
        if(url.startsWith("/") && url.length() > 1) {
            url = url.substring(1);
        }
        return url;
    }
}
