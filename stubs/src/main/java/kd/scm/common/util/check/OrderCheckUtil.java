// Stand-in for the supply-chain library's order check repair: the checked totals of the order entries.
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderCheckUtil {
    /** Sets each pur_order entry's payable quantity and amount to the sums of the pur_check lines of its poentryid. */
    public static void fixOrderCheckDataByCheck() {
        Map<String, BigDecimal[]> sums = new HashMap<>();
        for (DynamicObject line : QueryServiceHelper.query("pur_check",
                "materialentry.poentryid poentryid,materialentry.inqty inqty,materialentry.intaxamount amount", null)) {
            BigDecimal[] sum = sums.computeIfAbsent(line.getString("poentryid"),
                    k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            sum[0] = sum[0].add(line.getBigDecimal("inqty"));
            sum[1] = sum[1].add(line.getBigDecimal("amount"));
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "materialentry.poentryid", null);
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal[] sum = sums.getOrDefault(entry.getString("poentryid"),
                        new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                entry.set("payableqty", sum[0]);
                entry.set("payableamt", sum[1]);
            }
        }
        SaveServiceHelper.save(orders);
    }
}
