// Stand-in for the supply-chain library's common helpers: list and number conversions.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class CommonUtil {
    /** A list of integers as an array. */
    @SuppressWarnings("rawtypes")
    public static int[] list2Array(List list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = ((Number) list.get(i)).intValue();
        }
        return array;
    }

    /** The items joined by commas. */
    public static String list2str(List<String> list) {
        return String.join(",", list);
    }

    /** The items joined by commas. */
    public static String collection2str(Collection<Object> collection) {
        return collection.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /** A number as a decimal; null (or empty text) is zero. */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value == null || "".equals(value.toString().trim())) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
