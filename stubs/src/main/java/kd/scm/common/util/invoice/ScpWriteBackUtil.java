// Stand-in for the supply-chain library's invoice write-back: invoiced quantity and amount onto the order entries.
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScpWriteBackUtil {
    public static final String SAVE_OP = "save";
    public static final boolean NEED_CLEAN_DATA = true;

    /**
     * Adds the invoice rows' quantity and tax amount (scp_invoice entryentity1: poentryid1, qty1, taxamount1) to
     * the pur_order entries they name (suminvoiceqty, suminvoiceamount), after the invoices' operation (a save).
     * With cleanData the totals are counted again from all the stored invoices instead.
     */
    public static void writeBackInvoiceAmtAndQty(List<DynamicObject> invoices, String operation, boolean cleanData) {
        Set<Long> entryIds = new HashSet<>();
        invoices.forEach(i -> i.getDynamicObjectCollection("entryentity1").forEach(r -> entryIds.add(r.getLong("poentryid1"))));
        List<DynamicObject> counted = cleanData ? Arrays.asList(BusinessDataServiceHelper.load("scp_invoice", "id", null))
                : invoices;
        List<DynamicObject> rows = new ArrayList<>();
        counted.forEach(i -> rows.addAll(i.getDynamicObjectCollection("entryentity1")));
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "materialentry.id",
                new QFilter[] {new QFilter("materialentry.id", "in", entryIds)});
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("materialentry")) {
                if (!entryIds.contains(entry.getLong("id"))) {
                    continue;
                }
                BigDecimal qty = cleanData ? BigDecimal.ZERO : entry.getBigDecimal("suminvoiceqty");
                BigDecimal amount = cleanData ? BigDecimal.ZERO : entry.getBigDecimal("suminvoiceamount");
                for (DynamicObject row : rows) {
                    if (row.getLong("poentryid1") == entry.getLong("id")) {
                        qty = qty.add(row.getBigDecimal("qty1"));
                        amount = amount.add(row.getBigDecimal("taxamount1"));
                    }
                }
                entry.set("suminvoiceqty", qty);
                entry.set("suminvoiceamount", amount);
            }
        }
        SaveServiceHelper.save(orders);
    }
}
