// Stand-in for the host platform's list show parameter: keeps what is set and prints it as JSON.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean showTitle = true;
    private final List<Object> linkQueryPkIds = new ArrayList<>();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }

    @Override
    protected Map<String, Object> describe() {
        Map<String, Object> m = super.describe();
        putIfSet(m, "billFormId", billFormId);
        if (!showTitle) {
            m.put("showTitle", false);
        }
        if (!linkQueryPkIds.isEmpty()) {
            m.put("linkQueryPkIds", linkQueryPkIds);
        }
        return m;
    }
}
