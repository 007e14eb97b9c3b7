// Stand-in for the supply-chain library's value parser.
package kd.scm.common.helper.apiconnector.api.util;

public class Parser {
    public static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value
                : value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }
}
