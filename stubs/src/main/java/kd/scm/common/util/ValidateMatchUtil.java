// Stand-in for the supply-chain library's text checks.
package kd.scm.common.util;

import java.math.BigDecimal;

public class ValidateMatchUtil {
    public static boolean isPositiveNumber(String text) {
        return text != null && text.matches("\\d+(\\.\\d+)?") && new BigDecimal(text).signum() > 0;
    }
}
