/*
 * Supports the digital credit link form. validOrg checks the link's organization coverage against
 * other links of the same platform. open and stop save a new open status, show a notice and
 * refresh the view, and showNeedsToknow opens the user notice form modally.
 */
package kd.scm.pbd.formplugin.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.pbd.common.utils.PbdCreditUtils;
import kd.scm.pbd.common.enums.DigitalCreditOpenStatusEnum;

/**
 * 数字征信-配置连接：组织校验、用户须知、开通、停用
 */
public class PbdDigitalCreditLinkUtils {

    private static final String LINK = "pbd_credit_link";

    /**
     * 同一平台的其他配置方案不可覆盖本方案的组织或下级组织；集团统一的方案覆盖全部组织
     */
    public static boolean validOrg(DynamicObject link, DynamicObjectCollection orgEntry, Integer rowIndex) {
        // null stands for whole group coverage.
        Set<Long> orgs = link.getBoolean("wholegroup") ? null : getOrgs(orgEntry);
        // The other links are those of the same platform, with this link's own id excluded.
        QFilter filter = new QFilter("platform", "=", link.get("platform_id")).and("id", "!=", link.getPkValue());
        // Only wholegroup and the org entry are loaded, which is all the comparison needs.
        for (DynamicObject other : BusinessDataServiceHelper.load(LINK, "wholegroup,orgentity", new QFilter[]{filter})) {
            Set<Long> otherOrgs = other.getBoolean("wholegroup") ? null : getOrgs(other.getDynamicObjectCollection("orgentity"));
            // A whole group link on either side always conflicts. For example, this link covers
            // org 10 with its subordinates {10, 11}, and another covers {11}, so the sets overlap
            // and the result is false.
            if (orgs == null || otherOrgs == null || !Collections.disjoint(orgs, otherOrgs)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 分录的组织，勾选包含下级时加上其全部下级组织
     */
    private static Set<Long> getOrgs(DynamicObjectCollection orgEntry) {
        Map<Long, Boolean> orgMap = new HashMap<>(8);
        for (DynamicObject row : orgEntry) {
            // If one org appears in several rows, the includesuborg flag of the last row wins.
            orgMap.put(row.getLong("companyorg_id"), row.getBoolean("includesuborg"));
        }
        return PbdCreditUtils.getAllSubordinateOrgs(orgMap, Boolean.FALSE);
    }

    public static void showNeedsToknow(IFormView view, DynamicObject link, CloseCallBack closeCallBack) {
        // The notice form opens modally with no custom parameters, and the callback receives its
        // closing.
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("pbd_needs_to_know", null, closeCallBack, ShowType.Modal));
    }

    public static void open(IFormView view, DynamicObject link) {
        setOpenStatus(view, link, DigitalCreditOpenStatusEnum.OPENSTATUS_2, ResManager.loadKDString("开通成功。", "PbdDigitalCreditLinkUtils_0", "scm-pbd-formplugin"));
    }

    public static void stop(IFormView view, DynamicObject link) {
        setOpenStatus(view, link, DigitalCreditOpenStatusEnum.OPENSTATUS_3, ResManager.loadKDString("停用成功。", "PbdDigitalCreditLinkUtils_1", "scm-pbd-formplugin"));
    }

    private static void setOpenStatus(IFormView view, DynamicObject link, DigitalCreditOpenStatusEnum status, String message) {
        // A null link does nothing, and no notification is shown.
        if (link == null) {
            return;
        }
        link.set("openstatus", status.getVal());
        // The status is saved before the success notice, so the notice appears only after a save
        // that did not throw.
        SaveServiceHelper.save(new DynamicObject[]{link});
        view.showSuccessNotification(message);
        view.updateView();
    }
}
