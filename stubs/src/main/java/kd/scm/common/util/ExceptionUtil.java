// Stand-in for the supply-chain library's exception helpers.
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ExceptionUtil {
    public static String getStackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** The messages of an operation's errors, one a line. */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : infos) {
            sb.append(info.getMessage()).append('\n');
        }
        return sb.toString();
    }
}
