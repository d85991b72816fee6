/*
 * Supplies fixed search settings: result limits, service URLs built from a JVM system property,
 * and whether community help search is enabled according to an app parameter.
 */
package kd.bos.ais.core;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SearchConfig {
    private static Log log = LogFactory.getLog(SearchConfig.class);

    /**
     * Fixed at 5; getLastMenuLimit below returns the same value.
     */
    public static int getFastResultLimit() {
        return 5;
    }

    public static int getLastMenuLimit() {
        return 5;
    }

    /**
     * Reads the property on every call. A missing or blank value throws KDException with code nlp
     * config error; otherwise the value is trimmed and given one trailing slash, so host becomes
     * host/ and getRerankUrl returns host/nlpservice/rerank.
     */
    public static String getNLPHost() {
        String key = "portal.search.nlp.host";
        String value = System.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            log.warn(String.format("System.getProperty(\"%s\")值为空!", key));
            throw new KDException(new ErrorCode("nlp config error",
                ResManager.loadKDString("自然语言处理的服务器地址还没配置，请联系管理员配置！", "SearchConfig_0", "bos-ais-core")));
        }
        value = value.trim();
        if (!value.endsWith("/")) {
            return value + "/";
        }
        return value;
    }

    /**
     * Each URL getter calls getNLPHost, so all of them throw when the property is unset.
     */
    public static String getWordSegmentUrl() {
        return getNLPHost() + "nlp_basic_server/segment";
    }

    public static String getIntentClassifyUrl() {
        return getNLPHost() + "nlpservice/intentclassify";
    }

    public static String getNL2SqlUrl() {
        return getNLPHost() + "nlpservice/nl2sql";
    }

    public static String getSpellCorrectionUrl() {
        return getNLPHost() + "nlpservice/error_correct";
    }

    public static String getRerankUrl() {
        return getNLPHost() + "nlpservice/rerank";
    }

    /**
     * 是否开启了社区帮助搜索功能
     */
    public static boolean isSearchHelp() {
        // Reads knowledge_search for a fixed app id at the parameter root org. Only Boolean.FALSE
        // turns help off; a null value, the string false or any error leaves it on.
        try {
            String paramKey = "knowledge_search";
            String appId = "83bfebc8000037ac";
            AppParam apm = new AppParam();
            apm.setAppId(appId);
            IParameterHelperService service = ServiceSvcFactory.getService(IParameterHelperService.class);
            long paramRootOrgId = service.getParamRootOrgId();
            log.info("rootparamorgid:{}", paramRootOrgId);
            apm.setOrgId(paramRootOrgId);
            Object paramValue = SystemParamServiceHelper.loadAppParameterFromCache(apm, paramKey);
            return !Boolean.FALSE.equals(paramValue);
        } catch (Exception e) {
            log.warn(String.format("获取是否开启云社区搜索遇到问题：%s", e.getMessage()), e);
            return true;
        }
    }
}
