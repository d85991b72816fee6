// Stand-in for the host platform's column of a filter scheme: the field it filters.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class SchemeFilterColumn extends Control {

    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
