// Stand-in for the supply-chain library's exception trace store: each reported exception becomes a stored
// "srm_exceptiontrace" record (level, message, stacktrace).
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;

public class SRMStoreExceptionTraceHelper {
    public static void saveWarnData(RuntimeException e) {
        save("warn", e);
    }

    public static void saveExceptionData(Throwable t) {
        save("exception", t);
    }

    private static void save(String level, Throwable t) {
        DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("srm_exceptiontrace");
        trace.set("level", level);
        trace.set("message", String.valueOf(t.getMessage()));
        trace.set("stacktrace", ExceptionUtil.getStackTrace(t));
        SaveServiceHelper.save(new DynamicObject[] {trace});
    }
}
