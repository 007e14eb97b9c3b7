// Stand-in for the platform's early-warning string helpers.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String replace(String text, String search, String replacement) {
        return text == null ? null : text.replace(search, replacement);
    }
}
