/*
 * A confirmation dialog that collects a reason text and attachments before it runs an operation on
 * one bill opened from another page. The caller passes visibility and must-input flags, plus the
 * operation key, entity, bill id, source page id and extra operation variables, as custom
 * parameters. afterBindData applies the flags. beforeClick checks the OK press and cancels it with
 * one message listing every problem, which keeps click from running. click copies the attachments
 * onto the bill, saves it, runs the operation with the reason and attachment info as option
 * variables, shows the result on the source page, refreshes that page and closes the dialog.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 不通过原因输入框
 */
public class PbdOperateConfirmPlugin extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(PbdOperateConfirmPlugin.class);

    /**
     * Both buttons are registered, but click does nothing for btncancel.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btncancel", "btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 拒绝原因输入框
        TextEdit reasonControl = (TextEdit) this.getControl("reason");
        if (reasonControl != null) {
            // A visible, required flag pair marks the field as mandatory and a hidden flag hides
            // it; visible but optional leaves the control unchanged.
            Boolean reasonvisible = (Boolean) customParams.get("reasonvisible");
            Boolean reasonmustinput = (Boolean) customParams.get("reasonmustinput");
            if (reasonvisible && reasonmustinput) {
                reasonControl.setMustInput(true);
            } else if (!reasonvisible) {
                this.getView().setVisible(false, "reason");
            }
        }

        // 附件上传框
        AttachmentEdit rejectreasonattControl = (AttachmentEdit) this.getControl("reasonatt");
        if (rejectreasonattControl != null) {
            // Uses the same flag rules as the reason field: required when both flags are set,
            // hidden when not visible.
            Boolean reasonattvisible = (Boolean) customParams.get("reasonattvisible");
            Boolean reasonattmustinput = (Boolean) customParams.get("reasonattmustinput");
            if (reasonattmustinput && reasonattvisible) {
                rejectreasonattControl.setMustInput(true);
            } else if (!reasonattvisible) {
                this.getView().setVisible(false, "reasonatt");
            }
        }
    }

    /**
     * Checks run in order (reason, pending uploads, attachments) and add to one message, so the
     * user sees every failure at once; setCancel stops the click handler.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "btnok":
                boolean verify = true;
                StringBuilder verifyMessage = new StringBuilder();
                DynamicObject dataEntity = this.getModel().getDataEntity();
                TextProp reasonProp = (TextProp) this.getModel().getProperty("reason");
                //校验原因框
                if (reasonProp != null && reasonProp.isMustInput()) {
                    Object reasonPropValue = reasonProp.getValue(dataEntity);
                    if (reasonPropValue == null || reasonPropValue.toString().trim().isEmpty()) {
                        verify = false;
                        verifyMessage.append(reasonProp.getDisplayName().getLocaleValue()).append(ResManager.loadKDString("需要填写\n", "PbdOperateConfirmPlugin_3", "scm-pbd-formplugin", new Object[0]));
                    }
                }
                //校验附件
                IPageCache cache = this.getView().getService(IPageCache.class);
                // A non-blank value under either upload key for this page means a file or image
                // upload is still in progress, so confirming is blocked until it ends.
                String uploadingAttJson = cache.get("UploadingAtt" + this.getView().getPageId());
                String uploadingImgJson = cache.get("UploadingImg:" + this.getView().getPageId());
                if (StringUtils.isNotBlank(uploadingAttJson) || StringUtils.isNotBlank(uploadingImgJson)) {
                    verify = false;
                    verifyMessage.append(ResManager.loadKDString("附件上传中，请稍后再试。", "PbdOperateConfirmPlugin_4", "scm-pbd-formplugin", new Object[0]));
                }
                AttachmentProp reasonattPror = (AttachmentProp) this.getModel().getProperty("reasonatt");
                if (reasonattPror != null && reasonattPror.isMustInput()) {
                    DynamicObjectCollection reasonattProrValue = (DynamicObjectCollection) reasonattPror.getValue(dataEntity);
                    if (reasonattProrValue == null || reasonattProrValue.isEmpty()) {
                        verify = false;
                        verifyMessage.append(reasonattPror.getDisplayName().getLocaleValue()).append(ResManager.loadKDString("需要上传一个附件。", "PbdOperateConfirmPlugin_5", "scm-pbd-formplugin", new Object[0]));
                    }
                }
                if (!verify) {
                    this.getView().showMessage(verifyMessage.toString());
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * beforeClick has already checked the OK press, so this handler assumes the required inputs
     * are present.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "btnok":
                String reason = this.getModel().getValue("reason").toString();
                DynamicObjectCollection reasonatt = (DynamicObjectCollection) this.getModel().getValue("reasonatt");
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String operateKey = (String) formShowParameter.getCustomParam("operateKey");
                Object successPkId = formShowParameter.getCustomParam("successPkId");
                String entity = (String) formShowParameter.getCustomParam("entity");
                String sourcePageId = (String) formShowParameter.getCustomParam("pageId");
                OperateOption option = OperateOption.create();

                // Each pair in the optional JSON becomes an option variable. The fixed variables
                // set later (AttachmentField, reason, isOnlyValidator) overwrite any pair that
                // uses the same key.
                String operateJsonStr = (String) formShowParameter.getCustomParam("operateOperation");
                if (StringUtils.isNotBlank(operateJsonStr)) {
                    Map<String, String> operateMap = SerializationUtils.fromJsonString(operateJsonStr, Map.class);
                    Iterator<Map.Entry<String, String>> operateItertor = operateMap.entrySet().iterator();
                    while (operateItertor.hasNext()) {
                        Map.Entry<String, String> entry = operateItertor.next();
                        option.setVariableValue(entry.getKey(), entry.getValue());
                    }
                }
                DynamicObject entityDy = BusinessDataServiceHelper.newDynamicObject(entity);
                DynamicObjectType dynamicObjectType = entityDy.getDynamicObjectType();

                // Uses "rejectreasonstr" when the target entity defines that property, and
                // "rejectreason" otherwise.
                String rejectreasonProp = "rejectreason";
                if(dynamicObjectType.getProperty("rejectreasonstr") != null) {
                    rejectreasonProp = "rejectreasonstr";
                }
                String selects = rejectreasonProp + ",rejectreasonatt";
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(entity, selects, new QFilter[]{new QFilter("id", "=", successPkId)});
                // Sets the reason field to a single space and replaces the bill's attachment list
                // with the dialog's attachments by copying each fbasedataid reference. The save
                // runs before the operation so the operation loads the updated bill.
                bill.set(rejectreasonProp, " ");
                DynamicObjectCollection rejectreasonatt = bill.getDynamicObjectCollection("rejectreasonatt");
                rejectreasonatt.clear();
                for (DynamicObject attdata : reasonatt) {
                    DynamicObject addNew = rejectreasonatt.addNew();
                    addNew.set("fbasedataid", attdata.getDynamicObject("fbasedataid"));
                }
                SaveServiceHelper.save(new DynamicObject[]{bill});
                String pageId = this.getView().getPageId();
                // Passes the bill id and this dialog's page id to the operation as one JSON
                // variable under "AttachmentField".
                HashMap attachmentField = new HashMap();
                attachmentField.put("PkId", successPkId);
                attachmentField.put("PageId", pageId);
                option.setVariableValue("AttachmentField", SerializationUtils.toJsonString(attachmentField));
                option.setVariableValue("reason", reason);
                // "false" asks for the full operation and not a validation-only run.
                option.setVariableValue("isOnlyValidator", "false");

                IFormView sourceView = this.getView().getView(sourcePageId);
                // The operation runs only if the source page is still open; otherwise the bill is
                // saved and the dialog closes without running it.
                if (sourceView != null) {
                    OperationResult operationResult = OperationServiceHelper.executeOperate(operateKey, entity, new Object[]{successPkId}, option);
                    sourceView.showOperationResult(operationResult);
                    sourceView.invokeOperation("refresh");
                    //刷新列表
                    this.getView().sendFormAction(sourceView);
                }
                this.getView().close();
                break;
            case "btncancel":
            default:
                break;
        }
    }

}
