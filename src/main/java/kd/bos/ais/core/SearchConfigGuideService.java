/*
 * Builds a config-guide response holding a SHOW_APP action for the search app, offered only to
 * users who have permission on that app.
 */
package kd.bos.ais.core;

import kd.bos.ais.model.SearchAction;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.SearchResultAreaEnum;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SearchConfigGuideService {
    private static Log log = LogFactory.getLog(SearchConfigGuideService.class);
    /**
     * Used both as the permission check target and as the action argument.
     */
    private static final String APP_FID_AIS = "0ZQNLAW1/TKF";   // 智能搜索的appId

    private SearchConfigGuideService() {
    }

    /**
     * 给出搜索设置的引导信息，无应用权限时返回null
     */
    public static SearchResponse getGuideResponse() {
        // Returns null both without permission and on any error; nlpSearch drops a null through
        // addResponse.
        try {
            if (!hasPerm()) {
                return null;
            }

            SearchAction action = new SearchAction();
            action.setKey(SearchActionEnum.SHOW_APP.getNumber());
            action.setArgs(APP_FID_AIS);
            return new SearchResponse(SearchResultAreaEnum.ConfigGuide.name(), action);
        } catch (Exception e) {
            log.warn("getGuideResponse error: " + e.getMessage(), e);
            return null;
        }
    }

    private static boolean hasPerm() {
        long start = System.currentTimeMillis();
        // Checks the current user against the app and logs how long the check took.
        boolean result = PermissionServiceHelper.checkUserBizApp(RequestContext.get().getCurrUserId(), APP_FID_AIS);
        long end = System.currentTimeMillis();
        log.info(String.format("check ais app perm result: %s, takes %s ms", result, end - start));
        return result;
    }
}
