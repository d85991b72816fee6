/*
 * Records a successful portal menu click as an APP_MENU log entry and writes it to Elasticsearch,
 * but only when DtsUtil reports the feature enabled. Failed clicks are only logged. Any Exception
 * raised inside traceMenu, including from the save, is caught and logged as a warning, so it does
 * not reach the caller.
 */
package kd.bos.ais.core.sync;

import java.util.Collections;

import kd.bos.ais.model.MenuClickLog;
import kd.bos.ais.model.MenuClickLogType;
import kd.bos.ais.util.DtsUtil;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.plugin.trace.MenuTraceService;

public class AisMenuTraceServiceImpl implements MenuTraceService {

    private static Log log = LogFactory.getLog(AisMenuTraceServiceImpl.class);

    @Override
    public void traceMenu(String cloudId, String appId, String formId, String menuId, boolean isSucceed, String errorCode,
                          String errorMessage) {
        try {
            log.info("start save click log of form: " + menuId);
            // A failed click is logged with its error code and message and is not stored.
            if (!isSucceed) {
                log.info(String.format("click menu fail. appId=%s, formId=%s, menuId=%s, errorCode=%s, errorMessage=%s", appId,
                        formId, menuId, errorCode, errorMessage));
                return;
            }
            if (!DtsUtil.isEnable()) {
                return;
            }
            log.info("start save click log in thread.");
            // User, tenant and account for the entry come from the current request context.
            RequestContext ctx = RequestContext.get();
            MenuClickLog menuClickLog = packMenu(ctx, cloudId, appId, formId, menuId);
            MenuClickLogService.saveToEs(Collections.singletonList(menuClickLog));
        } catch (Exception e) {
            log.warn("ais save click menu log error. " + e.getMessage(), e);
        }
    }

    /**
     * The timestamp is taken at packing time in epoch milliseconds, and the numeric user id is
     * stored as its string form.
     */
    private MenuClickLog packMenu(RequestContext ctx, String cloudId, String appId, String formId, String menuId) {
        MenuClickLog clickLog = new MenuClickLog();
        clickLog.setUid(String.valueOf(ctx.getCurrUserId()));
        clickLog.setTenantId(ctx.getTenantId());
        clickLog.setAccountId(ctx.getAccountId());
        clickLog.setFormId(formId);
        clickLog.setAppId(appId);
        clickLog.setMenuId(menuId);
        clickLog.setType(MenuClickLogType.APP_MENU.getType());
        clickLog.setTs(System.currentTimeMillis());
        return clickLog;
    }
}
