/*
 * Reports user behaviour to a cloud app endpoint, reading its switch, URL, tenant and environment
 * code from JVM system properties on every call. Because nothing is cached, a changed property
 * takes effect on the next call.
 */
package kd.bos.ais.util;

import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 用户行为上报到产品云应用。开关、地址和编号都来自配置（系统属性），未配置时不上报。
 */
public class CloudAppUtil {

    private static Log log = LogFactory.getLog(CloudAppUtil.class);

    private static final String KEY_REPORT_ENABLE = "ais.cloudapp.report.enable";
    private static final String KEY_REPORT_URL = "ais.cloudapp.report.url";
    private static final String KEY_TENANT_ID = "ais.cloudapp.tenantid";
    private static final String KEY_PROD_INST_CODE = "ais.cloudapp.prodinstcode";

    private CloudAppUtil() {
    }

    /**
     * 开关为true且配置了上报地址才上报
     */
    public static boolean isEnabledReport() {
        // Both conditions must hold, so an enable value of "TRUE" with a blank URL still returns
        // false.
        return "true".equalsIgnoreCase(System.getProperty(KEY_REPORT_ENABLE))
                && StringUtils.isNotBlank(System.getProperty(KEY_REPORT_URL));
    }

    /**
     * 把JSON数据post到上报地址
     */
    public static void reportData(String json) throws IOException {
        // This reads the URL directly rather than calling isEnabledReport, so the enable switch is
        // not checked here; only a blank URL stops the post.
        String url = System.getProperty(KEY_REPORT_URL);
        if (StringUtils.isBlank(url)) {
            log.info("用户行为上报地址未配置，不上报");
            return;
        }
        AisUtil.postByJson(url, json);
    }

    /**
     * 产品云应用ID
     */
    public static String getTenantID() {
        // A missing property yields an empty string rather than null, as does getProdInstCode.
        return System.getProperty(KEY_TENANT_ID, "");
    }

    /**
     * 环境编码
     */
    public static String getProdInstCode() {
        return System.getProperty(KEY_PROD_INST_CODE, "");
    }
}
