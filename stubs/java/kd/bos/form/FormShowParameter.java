// Stand-in for the host platform's form show parameter: keeps what is set and prints it as JSON.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private String pageId;
    private String parentPageId;
    private String rootPageId;
    private String appId;
    private boolean hasRight;
    private OperationStatus status;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();

    /** A parameter for the form named by the map's "formId", carrying the whole map as custom params. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        if (params != null) {
            Object formId = params.get("formId");
            p.setFormId(formId == null ? null : formId.toString());
            p.setCustomParams(new LinkedHashMap<>(params));
        }
        return p;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new LinkedHashMap<>() : customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    /** The form's configuration, from the form metadata. */
    public FormConfig getFormConfig() {
        return FormMetadataCache.getFormConfig(formId);
    }

    /** What the client needs to show this form, put into the given map. */
    public Map<String, Object> createClientConfig(Map<String, Object> config) {
        config.putAll(describe());
        return config;
    }

    /** What is set on this parameter, in order; unset values are left out. */
    protected Map<String, Object> describe() {
        Map<String, Object> m = new LinkedHashMap<>();
        putIfSet(m, "formId", formId);
        putIfSet(m, "pageId", pageId);
        putIfSet(m, "parentPageId", parentPageId);
        putIfSet(m, "rootPageId", rootPageId);
        putIfSet(m, "appId", appId);
        putIfSet(m, "status", status);
        putIfSet(m, "showType", openStyle.getShowType());
        putIfSet(m, "targetKey", openStyle.getTargetKey());
        putIfSet(m, "openStyleCustParam", openStyle.getCustParam());
        if (hasRight) {
            m.put("hasRight", true);
        }
        if (!customParams.isEmpty()) {
            m.put("customParams", customParams);
        }
        return m;
    }

    protected static void putIfSet(Map<String, Object> m, String key, Object value) {
        if (value != null) {
            m.put(key, value instanceof Enum ? ((Enum<?>) value).name() : value);
        }
    }

    @Override
    public String toString() {
        return JSON.toJSONString(describe(), SerializerFeature.DisableCircularReferenceDetect);
    }
}
