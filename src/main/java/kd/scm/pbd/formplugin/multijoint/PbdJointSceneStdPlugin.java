/*
 * Controls a scene adapter bill: for any ISV other than the Kingdee ISV it disables the key fields
 * and sets EDIT status, otherwise ADDNEW. When "name" changes it instantiates the class named
 * there and reports success or the failure message.
 */
package kd.scm.pbd.formplugin.multijoint;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.ISVServiceHelper;

//场景适配插件
public final class PbdJointSceneStdPlugin extends AbstractBillPlugIn  {
    private String[] lockFileds = new String[] { "number","channeltype","pluginscene","name" };

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The status depends only on the ISV check, not on any field of the record.
        if(!ISVServiceHelper.isKingdeeISV()){
            this.getView().setEnable(false, lockFileds);
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
        }else{
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The new value is read for every property change but used only for "name".
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("name".equals(name)) {
            try {
                // Creating an instance checks the class is deployed; any exception, such as a null
                // value after clearing the field, becomes an error notification.
                TypesContainer.createInstance(newValue.toString());
                this.getView().showTipNotification(ResManager.loadKDString("插件部署检查成功。","PbdJointSceneStdPlugin_0","scm-pbd-formplugin"));
            } catch (Exception ex) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("插件部署检查失败，{0}","PbdJointSceneStdPlugin_1","scm-pbd-formplugin",ex.getLocalizedMessage()));
            }
        }
    }
}
