// Stand-in for the host platform's form view implementation: keeps and prints what it is asked to do.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.service.ServiceSvcFactory;

/**
 * A page of the portal. A view made without a main view is the main (portal) page; pages it opens, and
 * pages made with it as main view, share its record of actions and its set of open pages (by page id).
 * Read the record with {@link #getActions()}, clear it with {@link #clearActions()}.
 */
public class SimpleFormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final SimpleFormView mainView;
    private final List<String> actions;
    private final Map<String, SimpleFormView> pages;
    private final IPageCache pageCache = new SimplePageCache();
    private final Map<String, Control> controls = new HashMap<>();

    /** The main page of the portal. */
    public SimpleFormView(FormShowParameter parameter) {
        this(parameter, null);
    }

    /** A page under the given main page (a main page itself when mainView is null). */
    public SimpleFormView(FormShowParameter parameter, SimpleFormView mainView) {
        this.formShowParameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (mainView == null) {
            this.mainView = this;
            this.actions = Collections.synchronizedList(new ArrayList<>());
            this.pages = new ConcurrentHashMap<>();
        } else {
            this.mainView = mainView;
            this.actions = mainView.actions;
            this.pages = mainView.pages;
        }
        parameter.setRootPageId(this.mainView.getPageId());
        if (parameter instanceof ListShowParameter) {
            addControl(new FilterContainer(), "filtercontainerap");
            addControl(new BillList(), "billlistap");
        }
        pages.put(parameter.getPageId(), this);
    }

    private void addControl(Control control, String key) {
        control.setKey(key);
        controls.put(key, control);
    }

    /** What this view and the pages sharing its record were asked to do, oldest first. */
    public List<String> getActions() {
        synchronized (actions) {
            return new ArrayList<>(actions);
        }
    }

    public void clearActions() {
        actions.clear();
    }

    private void record(String action, Object detail) {
        String entry = action + " [" + getPageId() + "]" + (detail == null ? "" : " " + detail);
        actions.add(entry);
        System.out.println("[view] " + entry);
    }

    /**
     * Opens an app's workbench (the portal's part of opening an app): the workbench page gets the id
     * app number + main page id, under the main page.
     */
    public void openApp(String appNumber, String menuId, Map<String, Object> params) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("appNumber", appNumber);
        shown.put("menuId", menuId);
        Map<String, Object> rest = new LinkedHashMap<>(params == null ? Collections.emptyMap() : params);
        rest.remove("view");
        shown.put("params", rest);
        record("openApp", JSON.toJSONString(shown, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue));
        String appPageId = appNumber + mainView.getPageId();
        if (!pages.containsKey(appPageId)) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(rest.get("appmainnumber") == null ? null : rest.get("appmainnumber").toString());
            p.setAppId(appNumber);
            p.setPageId(appPageId);
            p.setParentPageId(mainView.getPageId());
            new SimpleFormView(p, mainView);
        }
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getMainView() {
        return mainView;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : pages.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public <T> T getService(Class<T> clazz) {
        return ServiceSvcFactory.getService(clazz);
    }

    /** Records the form and opens it as a page (replacing an open page of the same id). */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        new SimpleFormView(parameter, mainView);
        record("showForm", parameter);
    }

    @Override
    public void activate() {
        record("activate", null);
    }

    @Override
    public void sendFormAction(IFormView view) {
        record("sendFormAction", "actions of page " + view.getPageId());
    }

    @Override
    public void updateView() {
        record("updateView", null);
    }

    @Override
    public void updateView(String key) {
        record("updateView", key + " " + controls.get(key));
    }

    @Override
    public void openUrl(String url) {
        record("openUrl", url);
    }

    @Override
    public void showTipNotification(String msg) {
        record("tip", msg);
    }

    @Override
    public void showTipNotification(String msg, int duration) {
        record("tip", msg + " (" + duration + " ms)");
    }

    @Override
    public void showErrMessage(String errMsg, String title) {
        record("error", title + ": " + errMsg);
    }
}
