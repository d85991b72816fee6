// Stand-in for the host platform's form view: what a form page can be asked to do.
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    Control getControl(String key);

    <T> T getService(Class<T> clazz);

    void showForm(FormShowParameter parameter);

    void activate();

    void sendFormAction(IFormView view);

    void updateView();

    void updateView(String key);

    void openUrl(String url);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int duration);

    void showErrMessage(String errMsg, String title);
}
