// Stand-in for the supply-chain library's coding rule helper: the next number of an entity, one above the
// highest number stored.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleUtil {
    public static String getCodeRule(String entityNumber) {
        long last = 0L;
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "billno", null)) {
            String billno = row.getString("billno");
            if (billno != null && billno.matches("\\d{1,18}")) {
                last = Math.max(last, Long.parseLong(billno));
            }
        }
        return String.format("%08d", last + 1);
    }
}
