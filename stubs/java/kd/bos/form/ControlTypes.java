// Stand-in for the host platform's control metadata reader: builds controls from their JSON.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.FastSearchGridView;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.filter.SchemeFilterView;
import kd.bos.form.control.Control;

/**
 * The JSON of a control: {"_Type_": class simple name, "key": ..., "items": [child controls]}; a
 * FilterColumn adds "fieldName", "caption" (text, or an object of texts by locale) and "type" (its field
 * type), a SchemeFilterColumn adds "fieldName". Example:
 * {"_Type_":"FilterContainer","key":"filtercontainerap","items":[{"_Type_":"FastSearchGridView","items":[
 * {"_Type_":"FilterColumn","fieldName":"billno","caption":"单据编号","type":"text"}]}]}
 */
public class ControlTypes {

    private ControlTypes() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json) {
        return (T) toControl(JSON.parseObject(json));
    }

    private static Control toControl(JSONObject o) {
        String type = o.getString("_Type_");
        Control control;
        List<Control> items = null;
        if ("FilterContainer".equals(type)) {
            FilterContainer c = new FilterContainer();
            items = c.getItems();
            control = c;
        } else if ("SchemeFilterView".equals(type)) {
            SchemeFilterView c = new SchemeFilterView();
            items = c.getItems();
            control = c;
        } else if ("FastSearchGridView".equals(type)) {
            FastSearchGridView c = new FastSearchGridView();
            items = c.getItems();
            control = c;
        } else if ("FilterColumn".equals(type)) {
            FilterColumn c = new FilterColumn();
            c.setFieldName(o.getString("fieldName"));
            c.setCaption(toLocaleString(o.get("caption")));
            c.setType(o.getString("type"));
            control = c;
        } else if ("SchemeFilterColumn".equals(type)) {
            SchemeFilterColumn c = new SchemeFilterColumn();
            c.setFieldName(o.getString("fieldName"));
            control = c;
        } else {
            control = new Control();
        }
        control.setKey(o.getString("key"));
        JSONArray children = o.getJSONArray("items");
        if (items != null && children != null) {
            for (int i = 0; i < children.size(); i++) {
                items.add(toControl(children.getJSONObject(i)));
            }
        }
        return control;
    }

    private static LocaleString toLocaleString(Object caption) {
        if (caption == null) {
            return null;
        }
        if (caption instanceof Map) {
            LocaleString s = new LocaleString();
            ((Map<?, ?>) caption).forEach((k, v) -> s.put(String.valueOf(k), v == null ? null : v.toString()));
            return s;
        }
        return new LocaleString(caption.toString());
    }
}
