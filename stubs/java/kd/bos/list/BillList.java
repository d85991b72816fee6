// Stand-in for the host platform's bill list control: keeps its query filter and prints it.
package kd.bos.list;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private FilterParameter queryFilterParameter = new FilterParameter();
    private int refreshCount;

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    /** Reloads the list with its query filter (counted; the view prints the filter on update). */
    public void refresh() {
        refreshCount++;
    }

    @Override
    public String toString() {
        return "{\"refreshCount\":" + refreshCount + ",\"queryFilterParameter\":"
                + SerializationUtils.toJsonString(queryFilterParameter) + "}";
    }
}
