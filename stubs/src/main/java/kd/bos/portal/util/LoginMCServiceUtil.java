// Stand-in for the tenant management center's login settings: what the host put in, else nothing.
package kd.bos.portal.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginMCServiceUtil {
    private static final Map<String, String> DATA = new ConcurrentHashMap<>();

    /** The host's part: a setting the center serves; null takes it away. */
    public static void setMcData(String key, String value) {
        if (value == null) {
            DATA.remove(key);
        } else {
            DATA.put(key, value);
        }
    }

    public static String getMcData(String key) {
        return DATA.get(key);
    }
}
