// Stand-in for the supply-chain library's sales-out (delivery) helper: confirm status from received quantities.
package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class SaloutUtil {
    /**
     * Sets each entry's status from its received quantity: "C" all received, "B" some, "A" none; the bill's log and
     * confirm status is "C" when every entry is, "A" when none has any, else "B". The caller saves.
     */
    public static void updateCfmStatus(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            boolean all = true;
            boolean any = false;
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                BigDecimal received = entry.getBigDecimal("sumreceiveqty");
                String status = received.compareTo(entry.getBigDecimal("qty")) >= 0 ? "C"
                        : received.signum() > 0 ? "B" : "A";
                entry.set("rowlogstatus", status);
                all &= "C".equals(status);
                any |= !"A".equals(status);
            }
            String status = all ? "C" : any ? "B" : "A";
            bill.set("logstatus", status);
            bill.set("cfmstatus", status);
        }
    }
}
