/*
 * Edits a data-handle record: it fills and guards the ISV, offers the selected entity's
 * operations, and edits three kinds of JSON-like text through modal dialogs. New records get the
 * current ISV before the "operate" combo is built, and loaded records rebuild that combo from
 * their "entity". After binding, a failed ISV check shows its message and locks the bill into view
 * status. Clicks on scserviceconfig (per refentity row), scdataconfigtext (per configentity row)
 * and handleconfig (header) open dialogs with ids and the current text as custom params. Each
 * dialog registers a close callback tagged with its field key. closedCallBack writes a non-empty
 * result back into that field, using the entry's current row for the two row fields.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleConfigType;
import kd.scm.pbd.formplugin.ScHandleDataIsvUtil;

public class PbdScDataHandleEdit extends AbstractBillPlugIn {

    /**
     * Entry key of the grid that holds scserviceconfig; closedCallBack reads its current row to
     * know where to write the dialog result.
     */
    private static final String REF_ENTITY = "refentity";
    /**
     * Entry key of the grid that holds scdataconfigtext, used the same way as REF_ENTITY for the
     * data-config dialog result.
     */
    private static final String CONFIG_ENTITY = "configentity";

    /**
     * click() only fires for controls registered here; each control is registered only if the form
     * layout has it, so forms without one of the three fields still work.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit scserviceconfig = this.getControl("scserviceconfig");
        if (scserviceconfig != null) {
            scserviceconfig.addClickListener(this);
        }
        TextEdit scdataconfigtext = this.getControl("scdataconfigtext");
        if (scdataconfigtext != null) {
            scdataconfigtext.addClickListener(this);
        }
        TextEdit handleconfig = this.getControl("handleconfig");
        if (handleconfig != null) {
            handleconfig.addClickListener(this);
        }

    }

    /**
     * The ISV is set before the operate list is built; a new record usually has no entity yet, so
     * initOperate leaves the combo empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setIsvInfo();
        initOperate(true);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Combo items are rebuilt from the loaded record's entity so the saved operate value has
        // matching choices.
        initOperate(true);
    }

    /**
     * 设置当前isv信息
     */
    private void setIsvInfo() {
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        if (isvInfo != null && isvInfo.getId() != null) {
            // beginInit/endInit mark the assignment as initialization, not a user edit; with no
            // ISV info or no id the field is left untouched.
            this.getModel().beginInit();
            this.getModel().setValue("isv", isvInfo.getId());
            this.getModel().endInit();
        }
    }

    /**
     * The ISV check runs after binding, when the bound record's isv is available; only a failed
     * check changes the bill status.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化isv参数
        initIsv();
        // 按isv校验结果设置单据状态
        if (!this.handleDataCheck()) {
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
        }
    }

    /**
     * Dispatches on the clicked control's key; the two row-level fields take the entry's current
     * row as the clicked row.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            TextEdit evtSource = (TextEdit)evt.getSource();
            final String key = evtSource.getKey();
            if (StringUtils.equals(key, "scserviceconfig")) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                String pk = dataEntity.getString("id");
                // 是否已保存
                if (pk == null || pk.trim().isEmpty()) {
                    // An unsaved record is ignored silently, because the dialog needs the record
                    // id as its scdatahandle parameter.
                    return;
                }
                DynamicObject entity = this.getModel().getDataEntity().getDynamicObject("entity");
                if (entity == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("需要先设置“执行请求实体”的值。", "PbdScDataHandleEdit_5", "scm-pbd-formplugin"));
                    return;
                }
                // One row index serves both reads below: the row's scdataservice reference and
                // that row's stored config text.
                int currentRowIndex = evtSource.getModel().getEntryCurrentRowIndex(evtSource.getEntryKey());
                // 获取当前行事务服务项的值，拿到需要的服务参数
                DynamicObject scdataservice =
                    this.getModel().getEntryRowEntity(evtSource.getEntryKey(), currentRowIndex).getDynamicObject("scdataservice");
                if (scdataservice == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("需要先设置当前行“执行服务”的值。", "PbdScDataHandleEdit_4", "scm-pbd-formplugin"));
                    return;
                }

                // Params sent: header id, ISV, request entity id, existing config text (only when
                // non-blank after trim), service id, the service's own entity id and its
                // handleproperty.
                FormShowParameter formShowParameter = new FormShowParameter();
                // 封装事务处理id参数
                formShowParameter.getCustomParams().put("scdatahandle", pk);
                formShowParameter.getCustomParams().put("isv", dataEntity.getString("isv"));
                formShowParameter.getCustomParams().put("scdatahandleentity", entity.getString("id"));
                // 封装当前行的服务参数
                String keyData = this.getModel().getEntryRowEntity(evtSource.getEntryKey(), currentRowIndex).getString(key);
                if (keyData != null && !keyData.trim().isEmpty()) {
                    formShowParameter.getCustomParams().put("scserviceconfig", keyData);
                }
                // 封装当前行的事务服务id
                formShowParameter.getCustomParams().put("scdataservice", scdataservice.getString("id"));
                // 封装事务服务的实体id,判断和请求实体的一致性
                formShowParameter.getCustomParams().put("scdataserviceentity",
                    scdataservice.getDynamicObject("entity").getString("id"));
                // 封装事务服务的处理属性
                formShowParameter.getCustomParams().put("handleproperty", scdataservice.getString("handleproperty"));
                // 设置目标标识、打开方式(弹出层显示)
                formShowParameter.setFormId("pbd_serviceconfig");
                // Modal with a close callback tagged scserviceconfig, so closedCallBack writes the
                // result into the current refentity row.
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 设置回传标识
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "scserviceconfig"));
                // 显示请求实体的服务配置界面
                this.getView().showForm(formShowParameter);
            }
            // Unlike the other two fields there is no saved-record check here; only the row's
            // scdataconfig reference is required. Stored text is forwarded as scdatahandleargs
            // whenever it is non-empty, even if it is only whitespace.
            if (StringUtils.equals(key, "scdataconfigtext")) {
                Object scdataconfigid = null;
                Map<String, Object> customMap = new HashMap<>(1);
                int currentRowIndex = evtSource.getModel().getEntryCurrentRowIndex(evtSource.getEntryKey());
                String keyData = this.getModel().getEntryRowEntity(evtSource.getEntryKey(), currentRowIndex).getString(key);
                DynamicObject scdataconfig =
                    this.getModel().getEntryRowEntity(evtSource.getEntryKey(), currentRowIndex).getDynamicObject("scdataconfig");
                if (keyData != null && !keyData.isEmpty()) {
                    customMap.put("scdatahandleargs", keyData);
                }
                if (scdataconfig != null) {
                    scdataconfigid = scdataconfig.getString("id");
                }
                if (scdataconfigid != null) {
                    this.openScDataConfig(scdataconfigid, customMap);
                } else {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("需要先设置“处理参数”的值。", "PbdScDataHandleEdit_6", "scm-pbd-formplugin"));
                    return;
                }
            }
            // Header-level counterpart of scserviceconfig with the same saved-record and entity
            // preconditions; the config text is read from and written back to the header, not a
            // row.
            if (StringUtils.equals(key, "handleconfig")) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                String pk = dataEntity.getString("id");
                // 是否已保存
                if (pk == null || pk.isEmpty()) {
                    return;
                }
                DynamicObject entityDynamicObject = dataEntity.getDynamicObject("entity");
                if (entityDynamicObject == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("需要先设置“执行请求实体”的值。", "PbdScDataHandleEdit_5", "scm-pbd-formplugin"));
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                // 封装参数
                formShowParameter.getCustomParams().put("scdatahandle", pk);
                formShowParameter.getCustomParams().put("isv", dataEntity.getString("isv"));
                formShowParameter.getCustomParams().put("scdatahandleentity", entityDynamicObject.getString("id"));
                // 封装处理配置的服务参数
                String handleconfig = this.getModel().getDataEntity().getString("handleconfig");
                if (handleconfig != null && !handleconfig.isEmpty()) {
                    formShowParameter.getCustomParams().put("handleconfig", handleconfig);
                }
                // 设置页面显示大小
                StyleCss css = new StyleCss();
                css.setWidth("660px");
                css.setHeight("580px");
                formShowParameter.getOpenStyle().setInlineStyleCss(css);
                // 设置目标标识、打开方式(弹出层显示)
                formShowParameter.setFormId("pbd_handleconfig");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 设置回传标识
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "handleconfig"));
                // 显示处理配置的服务配置界面
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Looks up which channel the config belongs to, then opens the form chosen by getChannelType
     * for that channel id. It opens the config record by primary key as a modal 960x780 bill in
     * edit status. The caller's custom params are merged in last, so scdatahandleargs reaches the
     * dialog.
     */
    private void openScDataConfig(Object primaryKeyValue, Map<String, Object> customMap) {
        // 查询配置所属通道，确定要打开的表单
        BillShowParameter billShowParameter = new BillShowParameter();
        String scdatachannelId = null;
        // The query asks for at most one row ordered by id, so the loop keeps that single row's
        // channel; with no match the id stays null and is passed on as is.
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pbd_scdataconfig", "scdatachannel",
                new QFilter[] {new QFilter("id", "=", primaryKeyValue)}, "id", 1)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                scdatachannelId = row.getString("scdatachannel");
            }
        }
        billShowParameter.setFormId(ScDataHandleConfigType.getChannelType(scdatachannelId));
        billShowParameter.setPkId(primaryKeyValue);
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The tag scdataconfigtext routes the dialog result to the current configentity row in
        // closedCallBack.
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "scdataconfigtext"));
        billShowParameter.setBillStatus(BillOperationStatus.EDIT);
        // 设置界面显示的大小
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("780px");
        billShowParameter.getOpenStyle().setInlineStyleCss(css);
        if (customMap != null) {
            billShowParameter.getCustomParams().putAll(customMap);
        }
        this.getView().showForm(billShowParameter);
    }

    /**
     * Each action id equals the tag set on the dialog's CloseCallBack. A null or empty return
     * leaves the field unchanged. For the row fields, the value goes to whichever row is current
     * when the dialog closes.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // 获取点击类型标识
        String actionId = closedCallBackEvent.getActionId();
        // 获取服务配置界面回传数据
        Object returnData = closedCallBackEvent.getReturnData();
        // 根据事务服务界面回传标识更新表格数据
        switch (actionId) {
            case "scserviceconfig":
                if (returnData != null && !returnData.toString().isEmpty()) {
                    // 获取当前行索引
                    int currentRowIndex = this.getModel().getEntryCurrentRowIndex(REF_ENTITY);
                    // 更新表格数据
                    this.getModel().setValue("scserviceconfig", returnData, currentRowIndex);
                }
                break;
            case "scdataconfigtext":
                if (returnData != null && !returnData.toString().isEmpty()) {
                    // 获取当前行索引
                    int currentRowIndex = this.getModel().getEntryCurrentRowIndex(CONFIG_ENTITY);
                    // 更新表格数据
                    this.getModel().setValue("scdataconfigtext", returnData, currentRowIndex);
                }
                break;
            case "handleconfig":
                if (returnData != null && !returnData.toString().isEmpty()) {
                    // 更新表格数据
                    this.getModel().setValue("handleconfig", returnData);
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // 业务实体字段，监听业务操作选择
        if (StringUtils.equals(propertyName, "entity")) {
            // A new entity means a new set of operations, so the combo is rebuilt from the newly
            // selected entity.
            initOperate(false);
        }
        // 执行类字段，监听变更检测类是否可用
        if (StringUtils.equals(propertyName, "handleclass") && StringUtils.isNotBlank(e.getChangeSet()[0].getNewValue())) {
            // The class name is checked by instantiating it; any exception puts its localized
            // message into the {0} slot of the error tip. The entered value is kept whether the
            // check passes or fails.
            try {
                TypesContainer.createInstance(e.getChangeSet()[0].getNewValue().toString());
                this.getView().showTipNotification(ResManager.loadKDString("插件部署检查成功。",
                    "PbdScDataHandleEdit_3",
                    "scm-pbd-formplugin"));
            } catch (Exception ex) {
                this.getView().showErrorNotification(ResManager.loadKDString("插件部署检查失败，{0}", "PbdScDataHandleEdit_2",
                    "scm-pbd-formplugin", new Object[] {ex.getLocalizedMessage()}));
            }
        }
    }

    /**
     * 初始化isv参数
     */
    private void initIsv() {
        // When isKingdeeISV() is true the isv field is disabled; otherwise it stays editable.
        if (ISVServiceHelper.isKingdeeISV()) {
            this.getView().setEnable(Boolean.FALSE, "isv");
        }
    }

    /**
     * 校验当前单据的isv，不通过时提示错误信息
     */
    private boolean handleDataCheck() {
        // ScHandleDataIsvUtil returns a map with a Boolean under "succed" and text under
        // "message". On false the message is shown and false is returned, and afterBindData then
        // switches to view status.
        boolean checkFlag = Boolean.TRUE;
        String isv = this.getModel().getDataEntity().getString("isv");
        Map<String, Object> handleDataIsvCheck = ScHandleDataIsvUtil.handleDataIsvCheck(isv);
        if (!(Boolean)handleDataIsvCheck.get("succed")) {
            this.getView().showErrorNotification((String)handleDataIsvCheck.get("message"));
            checkFlag = Boolean.FALSE;
        }
        return checkFlag;
    }

    /**
     * Replaces the whole combo list each call: with no entity the list is empty, which clears old
     * choices. Otherwise it lists the operations of the entity's number whose type counts as an
     * entity operation. The isInit flag is not read here.
     */
    private void initOperate(boolean isInit) {
        ComboEdit operatekey = this.getView().getControl("operate");
        List<ComboItem> comboItems = new ArrayList<>();
        // 获取当前界面的业务实体
        DynamicObject entity = this.getModel().getDataEntity().getDynamicObject("entity");
        ComboItem operate = null;
        if (entity != null) {
            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entity.getString("number"));
            for (Map<String, Object> op : ops) {
                // 只取实体操作
                String opTypeId = (String)op.get("type");
                if (OperationTypeCache.isEntityOperation(opTypeId)) {
                    String opKey = (String)op.get("key");
                    Map<String, String> mapLocaleString = (Map<String, String>)op.get("name");
                    String opName = opKey;
                    if (mapLocaleString != null) {
                        // Label is the localized name followed by the key in brackets, e.g. name
                        // "Save" with key "save" gives "Save(save)"; without a name map the label
                        // is just the key.
                        opName = LocaleString.fromMap(mapLocaleString).toString() + "(" + opKey + ")";
                    }
                    operate = new ComboItem(new LocaleString(opName), opKey);
                    comboItems.add(operate);
                }
            }
        }
        operatekey.setComboItems(comboItems);
    }

}
