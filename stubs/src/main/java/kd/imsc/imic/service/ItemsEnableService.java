// Stand-in for the init-guide application's step switch service (imsc/imic/itemsEnable), which the host registers
// with DispatchServiceHelper.register: it turns the items of the given steps of the initial schemes on or off.
package kd.imsc.imic.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ItemsEnableService {
    public void stepsEnable(List<Long> stepIds) {
        setEnabled(stepIds, true);
    }

    public void stepsDisEnable(List<Long> stepIds) {
        setEnabled(stepIds, false);
    }

    private static void setEnabled(List<Long> stepIds, boolean enabled) {
        DynamicObject[] schemes = BusinessDataServiceHelper.load("imic_initialscheme", "itemgroup",
                new QFilter[] {new QFilter("itemgroup.id", "in", stepIds)});
        for (DynamicObject scheme : schemes) {
            for (DynamicObject step : scheme.getDynamicObjectCollection("itemgroup")) {
                if (stepIds.contains(step.getPkValue())) {
                    step.getDynamicObjectCollection("imic_initentry_items").forEach(i -> i.set("itemenabled", enabled));
                }
            }
        }
        SaveServiceHelper.save(schemes);
    }
}
