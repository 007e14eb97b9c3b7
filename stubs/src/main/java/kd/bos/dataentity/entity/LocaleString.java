// Stand-in for the platform's multi-language text: one text a locale, the default shown.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString ls = new LocaleString();
        ls.putAll(map);
        return ls;
    }

    public String getLocaleValue() {
        // Reads zh_CN first here, whatever the current language; the platform reads the request's
        // language.
        String v = get(DEFAULT);
        return v != null || isEmpty() ? v : values().iterator().next();
    }

    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    public String getLocaleValue_zh_CN() {
        return get(DEFAULT);
    }

    public void setLocaleValue_zh_CN(String value) {
        put(DEFAULT, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
