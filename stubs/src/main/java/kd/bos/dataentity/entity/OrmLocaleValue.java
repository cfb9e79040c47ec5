// Stand-in for the host platform's multilingual text: texts by language key (Lang names).
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

public class OrmLocaleValue extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /** The text in the current language, else in zh_CN, else the first text given. */
    public String getLocaleValue() {
        String text = get(RequestContext.get().getLang().name());
        if (text == null) {
            text = get(Lang.zh_CN.name());
        }
        if (text == null) {
            text = values().stream().filter(v -> v != null).findFirst().orElse(null);
        }
        return text;
    }
}
