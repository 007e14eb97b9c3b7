// Stand-in for the supply-chain library's string helpers of the API connector.
package kd.scm.common.helper.apiconnector.api.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {
    /** An exception with its stack trace, as text. */
    public static String toString(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
