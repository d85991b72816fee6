// Stand-in for the host platform's full-text mapping helpers: per-language field names and document ids.
package kd.bos.dts.impl.fulltext.mapping;

import java.util.Locale;

public class CommonUtils {

    /** The field of a name in one language, e.g. ("name", "zh_CN") and ("name", "zh_cn") both give "name_zh_cn". */
    public static String getLangPN(String propertyName, String lang) {
        return propertyName + "_" + lang.toLowerCase(Locale.ROOT);
    }

    /** The document id of a row: entity name and primary key, e.g. "bos_devportal_bizapp_1001". */
    public static String getIdByEntityNamePkId(String entityName, String pkId) {
        return entityName + "_" + pkId;
    }
}
