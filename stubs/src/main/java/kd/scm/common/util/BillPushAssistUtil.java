// Stand-in for the supply-chain library's push helper: makes audited target bills from source bills.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

public class BillPushAssistUtil {
    /**
     * One audited target bill a source bill, its entry rows copied from the source's, each source row linked to the
     * target bill; returns the targets, stored.
     */
    public static List<DynamicObject> pushToTargetAuditBill(List<DynamicObject> srcBills, String srcEntity,
            String entryKey, String targetEntity) {
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject src : srcBills) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            target.set("billno", src.get("billno"));
            target.set("billstatus", BillStatusEnum.AUDIT.getVal());
            for (DynamicObject srcRow : src.getDynamicObjectCollection(entryKey)) {
                DynamicObject row = target.getDynamicObjectCollection(entryKey).addNew();
                for (Map.Entry<String, Object> value : srcRow.getValues().entrySet()) {
                    if (!"id".equals(value.getKey()) && !"seq".equals(value.getKey())) {
                        row.set(value.getKey(), value.getValue());
                    }
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {target});
            for (DynamicObject srcRow : src.getDynamicObjectCollection(entryKey)) {
                BFTrackerServiceHelper.addLink(srcEntity, srcRow.getLong("id"), (Long) target.getPkValue());
            }
            targets.add(target);
        }
        return targets;
    }
}
