// Stand-in for the host platform's filter container of a list: holds the filter views, a title and the search values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    private final List<Control> items = new ArrayList<>();
    private LocaleString title;
    private Map<String, Object> searchValueMap;

    public List<Control> getItems() {
        return items;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setSearchValueMap(Map<String, Object> searchValueMap) {
        this.searchValueMap = searchValueMap;
    }

    @Override
    public String toString() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("title", title == null ? null : title.getLocaleValue());
        m.put("searchValueMap", searchValueMap);
        return JSON.toJSONString(m, SerializerFeature.DisableCircularReferenceDetect);
    }
}
