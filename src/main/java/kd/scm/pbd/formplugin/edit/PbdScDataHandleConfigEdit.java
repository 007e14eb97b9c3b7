/*
 * Checks and routes a data-handle config record: editing the class-name field tests whether the
 * class can be instantiated, and a successful save can redirect to a channel-specific form. When
 * "storeeclass" gets a non-blank value, propertyChanged tries to create an instance of that class.
 * It shows a success tip, or an error tip carrying the exception message. After a successful
 * "save" on the pbd_scdataconfig form, openDetailForm maps the record's scdatachannel id to a form
 * id through ScDataHandleConfigType.getChannelType. It then reopens the same record by its id in
 * that form, inside the current page.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleConfigType;

public class PbdScDataHandleConfigEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterLoadData(EventObject e) {
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // 执行类字段，监听变更检测类是否可用
        if (StringUtils.equals(propertyName, "storeeclass") && StringUtils.isNotBlank(e.getChangeSet()[0].getNewValue())) {
            // Instantiation is the check itself: any exception thrown while creating the instance
            // lands in the catch, and its localized message fills the {0} placeholder of the error
            // tip.
            try {
                TypesContainer.createInstance(e.getChangeSet()[0].getNewValue().toString());
                this.getView().showTipNotification(ResManager.loadKDString("插件部署检查成功。",
                    "PbdScDataHandleConfigEdit_0",
                    "scm-pbd-formplugin"));
            } catch (Exception ex) {
                this.getView().showErrorNotification(ResManager.loadKDString("插件部署检查失败，{0}", "PbdScDataHandleConfigEdit_1",
                    "scm-pbd-formplugin", new Object[] {ex.getLocalizedMessage()}));
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The detail form opens only when the operation key is "save" and a result exists and
        // reports success, so a failed save keeps the user on this form.
        if (("save".equals(operateKey)) && afterDoOperationEventArgs.getOperationResult() != null
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 保存成功后打开对应通道的配置界面
            openDetailForm();
        }
    }

    private void openDetailForm() {
        // 获取当前打开界面
        String formId = this.getView().getFormShowParameter().getFormId();
        // The redirect runs only on pbd_scdataconfig; under any other form id a save leaves the
        // page as it is.
        if ("pbd_scdataconfig".equals(formId)) {
            BillShowParameter param = new BillShowParameter();
            // The channel id read here is the only input to getChannelType, which decides the
            // target form id.
            final String scdatachannelid =
                this.getModel().getDataEntity().getDynamicObject("scdatachannel").getString("id");
            // 按通道类型打开对应的配置界面
            param.setFormId(ScDataHandleConfigType.getChannelType(scdatachannelid));
            param.setPkId(this.getModel().getValue("id"));
            // InCurrentForm shows the target inside the current page, and the parent page id is
            // copied from this view's parent so the new form hangs under the same parent.
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            param.setParentPageId(this.getView().getParentView().getPageId());
            this.getView().showForm(param);
        }
    }
}
