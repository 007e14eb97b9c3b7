/*
 * Adds suppliers to, or removes them from, credit monitoring for chosen rows of a bill's entry.
 * addMonitor and removeMonitor both go through monitor, which loads a running credit link and
 * sends the rows' supplier names, with the link's source system number, to the isc
 * CreditMonitorService. Only when the service succeeds does it set each row's status and save the
 * bill. addMonitorCheck and removeMonitorCheck let callers pick rows beforehand.
 */
package kd.scm.pbd.common.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.pbd.common.enums.DigitalCreditOpenStatusEnum;

/**
 * 供应商监控：经运行中的数字征信连接，在征信服务商处加入或移除监控企业，并记录分录的监控状态（1 监控中，0 未监控）
 */
public class PbdSupplierMonitorHelper {

    private static final String MONITORSTATUS = "monitorstatus";
    private static final String MONITORING = "1";

    /**
     * 未在监控中，且当天在监控周期内
     */
    public static boolean addMonitorCheck(DynamicObject entryRow) {
        Date begin = entryRow.getDate("monitorbeforetime");
        Date end = entryRow.getDate("monitoraftertime");
        Date now = new Date();
        // The begin bound is inclusive, and the end is pushed 24 hours on, so a period whose end
        // date is stored at midnight still covers the whole of that day.
        return !removeMonitorCheck(entryRow) && begin != null && end != null && !now.before(begin)
                && now.before(new Date(end.getTime() + 24 * 3600 * 1000L));
    }

    public static boolean removeMonitorCheck(DynamicObject entryRow) {
        return MONITORING.equals(entryRow.getString(MONITORSTATUS));
    }

    public static String addMonitor(DynamicObject bill, Set<Long> entryIds, String opKey) {
        // The count comes from entryIds, not from the rows actually matched; null tells the caller
        // that no link was running or the service call failed.
        return monitor(bill, entryIds, "addMonitor", MONITORING) ? ResManager.loadKDString("已加入监控{0}家企业。", "PbdSupplierMonitorHelper_0", "scm-pbd-formplugin", entryIds.size()) : null;
    }

    public static String removeMonitor(DynamicObject bill, Set<Long> entryIds, String opKey) {
        return monitor(bill, entryIds, "removeMonitor", "0") ? ResManager.loadKDString("已移除监控{0}家企业。", "PbdSupplierMonitorHelper_1", "scm-pbd-formplugin", entryIds.size()) : null;
    }

    private static boolean monitor(DynamicObject bill, Set<Long> entryIds, String method, String status) {
        QFilter running = new QFilter("openstatus", "=", DigitalCreditOpenStatusEnum.OPENSTATUS_2.getVal());
        // Only the first running link found is used; when there is none, nothing is sent, nothing
        // is saved and false is returned.
        DynamicObject link = BusinessDataServiceHelper.loadSingle("pbd_credit_link", "syssource", new QFilter[]{running});
        if (link == null) {
            return false;
        }
        List<DynamicObject> rows = bill.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> entryIds.contains(row.getLong("id"))).collect(Collectors.toList());
        List<String> companies = rows.stream().map(row -> row.getString("suppliername")).collect(Collectors.toList());
        Map<String, Object> result = DispatchServiceHelper.invokeBizService("isc", "iscb", "CreditMonitorService", method, link.getString("syssource.number"), companies);
        if (!Parser.toBoolean(result.get("success"))) {
            return false;
        }
        rows.forEach(row -> row.set(MONITORSTATUS, status));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return true;
    }
}
