// Stand-in for the host platform's multi-language text: values by locale id.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(Lang.get().toString(), value);
    }

    public String getLocaleValue() {
        String value = get(Lang.get().toString());
        if (value == null) {
            value = get(Lang.zh_CN.toString());
        }
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    public String getLocaleValue_zh_CN() {
        return get(Lang.zh_CN.toString());
    }
}
