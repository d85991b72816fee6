// Stand-in for the host portal's menu click trace service.
package kd.bos.portal.plugin.trace;

public interface MenuTraceService {

    void traceMenu(String cloudId, String appId, String formId, String menuId, boolean isSucceed, String errorCode,
                   String errorMessage);
}
