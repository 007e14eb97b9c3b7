// Stand-in for the supply-chain library's logistics query of a purchase order: the rows of its logistics entry.
package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GenericLogisticsInfoQueryUtil {
    /** One row a waybill of the order (scp_order): supplier, rcvorg, logsupplier, logbillno, lognote, dates as text. */
    public List<DynamicObject> queryDynamicObjectDataForMall(String billno) {
        List<DynamicObject> rows = QueryServiceHelper.query("scp_order", "supplier,rcvorg,"
                + "logentryentity.logsupplier logsupplier,logentryentity.logbillno logbillno,"
                + "logentryentity.logdate logdate,logentryentity.logdelidate logdelidate,"
                + "logentryentity.lognote lognote",
                new QFilter[] {new QFilter("billno", "=", billno),
                    new QFilter("logentryentity.logbillno", "is not null")});
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject row : rows) {
            for (String field : new String[] {"logdate", "logdelidate"}) {
                Date date = row.getDate(field);
                row.set(field, date == null ? null : format.format(date));
            }
        }
        return rows;
    }
}
