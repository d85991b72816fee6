/*
 * Holds string constants: the keys read from custom form parameters (app id, app image url, search
 * value map) and the filter panel's control key.
 */
package kd.bos.ais.model.form;

public class ShowFormKey {
    /**
     * 参数中的应用id的键名
     */
    public static final String CUSTOM_PARAM_APP_ID = "appid";

    /**
     * 参数中的应用图标的键名
     */
    public static final String CUSTOM_PARAM_APP_IMG_URL = "appImageUrl";

    /**
     * 参数中的查询结果的键名
     */
    public static final String CUSTOM_PARAM_SEARCH_VALUE_MAP = "searchValueMap";

    /**
     * 过滤面板标识
     */
    public static final String AP_FILTER_CONTAINER = "filtercontainerap";

    /**
     * The private constructor blocks instantiation, so only the static constants are used.
     */
    private ShowFormKey() {

    }
}
