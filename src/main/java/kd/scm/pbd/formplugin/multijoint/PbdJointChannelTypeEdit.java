/*
 * Controls a channel-type bill: after binding it chooses the bill status from the "preset" flag
 * and whether the current developer is the Kingdee ISV, and in EDIT status it disables the key
 * fields in lockFileds. When the factory class field changes, it tries to resolve the typed class
 * name and shows a success tip or an error with the exception message.
 */
package kd.scm.pbd.formplugin.multijoint;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.ISVServiceHelper;

/**
 * '渠道配置'插件类.
 */
public final class PbdJointChannelTypeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Fields disabled when the bill lands in EDIT status.
     */
    private final String[] lockFileds = new String[] { "number", "jointsystemtype", "jointchannelfactoryclass",
            "preset" };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置状态为查看
        BillOperationStatus billOperationStatus = BillOperationStatus.VIEW;
        // Status table: preset by the Kingdee ISV → ADDNEW; not preset → ADDNEW; preset and
        // another ISV → EDIT with lockFileds disabled.
        boolean isPreSet = this.getModel().getDataEntity().getBoolean("preset");
        if (isPreSet && ISVServiceHelper.isKingdeeISV()) {
            // 预置数据，是系统KDISV
            billOperationStatus = BillOperationStatus.ADDNEW;
        } else {
            // 注册自己的渠道，既可编辑
            if (!isPreSet) {
                billOperationStatus = BillOperationStatus.ADDNEW;
            } else {
                // 预置数据，非系统KDISV，编辑状态
                billOperationStatus = BillOperationStatus.EDIT;
            }
        }
        // 状态为编辑的，字段锁定
        if (BillOperationStatus.EDIT.equals(billOperationStatus)) {
            this.getView().setEnable(false, lockFileds);
        }
        ((IBillView)this.getView()).setBillStatus(billOperationStatus);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    // 字段属性变化事件。eg：PropertyChangedArgs。
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (StringUtils.equals(propertyName, "jointchannelfactoryclass")) {
            try {
                // Resolving the class name checks the plugin is deployed. Any exception, including
                // the one raised when the field is cleared and the new value is null, is shown as
                // an error; the entered value is kept either way.
                TypesContainer.getOrRegister(e.getChangeSet()[0].getNewValue().toString());
                this.getView().showTipNotification(
                        ResManager.loadKDString("插件部署检查成功。", "PbdJointChannelTypeEdit_0", "scm-pbd-formplugin"));
            } catch (Exception ex) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("插件部署检查失败，{0}", "PbdJointChannelTypeEdit_1", "scm-pbd-formplugin",
                                ex.getLocalizedMessage()));
            }
        }
    }
}
