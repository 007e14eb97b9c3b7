/*
 * Drives a dialog that configures how one data service is applied to a handled entity. The caller
 * passes custom parameters: entity keys, the focus field, and optionally a JSON ScDataServiceInfo
 * from an earlier session. On create, the dropdowns are filled before saved values are restored,
 * and the parameter entry is built either from the saved argument map or from all enabled
 * pbd_scdataconfig records. Binding enables the three service fields only when the passed
 * developer id passes ScHandleDataIsvUtil's check. Clicking a parameter text cell opens that
 * config's channel form modally, and its close callback writes the result back into the current
 * row. OK serializes the form into ScDataServiceInfo JSON for the parent and closes the dialog.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleConfigType;
import kd.scm.common.helper.scdatahandle.entity.ScDataServiceInfo;
import kd.scm.pbd.formplugin.ScHandleDataIsvUtil;

/**
 * @Description: 一库一档服务配置编辑Edit
 */
public class PbdScDataServiceParamConfigEdit extends AbstractFormPlugin {

    /**
     * Entry key of the parameter rows; each row pairs a scdataconfig reference with its
     * scdataconfigtext value.
     */
    private static final String CONFIG_ENTITY = "configentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The text field is registered so that clicks on the scdataconfigtext cell reach click(),
        // where they open the config form.
        this.addClickListeners("btncancel", "btnok", "scdataconfigtext");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without parameters no entry rows are created, and afterBindData will also disable the
        // service fields.
        if (customParams == null || customParams.isEmpty()) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Object scdatahandle = customParams.get("scdatahandle");
        Object scdatahandleentity = customParams.get("scdatahandleentity");
        if (scdatahandle != null) {
            model.setValue("scdatahandle", scdatahandle);
        }
        if (scdatahandleentity != null) {
            // The linkproperty dropdown is filled from the handled entity's fields whose keys end
            // in id.
            initLinkProperty(scdatahandleentity.toString());
        }
        Object scdataservice = customParams.get("scdataservice");
        if (scdataservice != null) {
            model.setValue("scdataservice", scdataservice);
        }
        Object scdataserviceentity = customParams.get("scdataserviceentity");
        Object handleproperty = customParams.get("handleproperty");
        // Both the service entity and the focus field are needed, because the handlevalues options
        // come from that field's combo items.
        if (scdataserviceentity != null && handleproperty != null) {
            initValueProperty(scdataserviceentity.toString());
            initHandleVales(scdataserviceentity.toString(), handleproperty.toString());
        }
        // 处理服务配置项
        Object scserviceconfig = customParams.get("scserviceconfig");
        // Rows are collected by index i in ts and created together in a single batch at the end,
        // whichever branch supplied them.
        TableValueSetter ts = new TableValueSetter();
        int i = 0;// 单据体行号
        if (scserviceconfig != null) {
            // Restores a previous result: this is the same JSON shape that the OK button returns
            // to the parent.
            ScDataServiceInfo scDataServiceInfo = SerializationUtils.fromJsonString(scserviceconfig.toString(), ScDataServiceInfo.class);
            Object linkproperty = scDataServiceInfo.getLinkProperty();
            if (linkproperty != null) {
                model.setValue("linkproperty", linkproperty);
            }
            Object valueproperty = scDataServiceInfo.getValueProperty();
            if (valueproperty != null) {
                model.setValue("valueproperty", valueproperty);
            }
            Object handlevalues = scDataServiceInfo.getHandleValues();
            if (handlevalues != null) {
                model.setValue("handlevalues", handlevalues);
            }
            // 初始化服务参数数据
            Map<String, String> scDataHandleArgsMap = scDataServiceInfo.getScDataHandleArgsMap();
            // A non-empty saved argument map rebuilds one row per config id with its text, in the
            // map's iteration order. Otherwise every enabled config id, ordered by id, gets a row
            // with empty text.
            if (scDataHandleArgsMap != null && !scDataHandleArgsMap.isEmpty()) {
                for (Map.Entry<String, String> entry : scDataHandleArgsMap.entrySet()) {
                    ts.set("scdataconfig", entry.getKey(), i);
                    ts.set("scdataconfigtext", entry.getValue(), i);
                    i++;
                }
            }else {
                // 初始化服务参数数据
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("pbd_scdataconfig", "pbd_scdataconfig", "id",
                        new QFilter[]{new QFilter("enable", "=", "1")}, "id")) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        ts.set("scdataconfig", row.getString("id"), i);
                        i++;
                    }
                }
            }
        } else {
            // 初始化服务参数数据
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("pbd_scdataconfig", "pbd_scdataconfig", "id",
                    new QFilter[]{new QFilter("enable", "=", "1")}, "id")) {
                // Same fallback as above, used when no saved configuration was passed at all.
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    ts.set("scdataconfig", row.getString("id"), i);
                    i++;
                }
            }
        }
        // Batch row creation is wrapped in beginInit and endInit so the rows load as initial data.
        model.beginInit();
        model.batchCreateNewEntryRow(CONFIG_ENTITY, ts);
        model.endInit();

    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null || customParams.isEmpty()) {
            // 未传入参数，不允许编辑
            this.setEnableFromIsv(false);
        } else {// 校验isv
            Object isvValue = customParams.get("isv");
            String isv = isvValue == null ? null : String.valueOf(isvValue);
            // A missing or empty isv parameter disables the fields without showing a message.
            if (isv == null || isv.isEmpty()) {
                this.setEnableFromIsv(false);
            } else {
                Map<String, Object> handleDataIsvCheck = ScHandleDataIsvUtil.handleDataIsvCheck(isv);
                // The helper returns a map whose succed flag decides editability and whose message
                // is shown when the flag is false.
                if (!(Boolean) handleDataIsvCheck.get("succed")) {
                    // 校验未通过
                    this.getView().showErrorNotification((String) handleDataIsvCheck.get("message"));
                    this.setEnableFromIsv(false);
                } else {
                    this.setEnableFromIsv(true);
                }
            }
        }
    }

    /**
     * 控制表单是否允许编辑
     */
    private void setEnableFromIsv(Boolean isEnable) {
        // 控制服务配置项是否允许编辑
        this.getView().setEnable(isEnable, "linkproperty", "handleproperty", "handlevalues");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object evtSource = evt.getSource();
        if (evtSource instanceof Button) {
            Button button = (Button) evtSource;
            if (StringUtils.equals(button.getKey(), "btnok")) {
                // Service identity comes from the referenced service record, while the link,
                // focus, value and handle fields come from this dialog.
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObject scdataservice = dataEntity.getDynamicObject("scdataservice");
                if (scdataservice != null) {
                    // 对应服务信息
                    ScDataServiceInfo scDataServiceInfo = new ScDataServiceInfo();
                    scDataServiceInfo.setServiceId(scdataservice.getString("id"));
                    scDataServiceInfo.setServiceClass(scdataservice.getString("serviceclass"));
                    scDataServiceInfo.setIsv(scdataservice.getString("isv"));
                    scDataServiceInfo.setEntityKey(scdataservice.getDynamicObject("entity").getString("id"));
                    // 关联字段
                    String linkProperty = dataEntity.getString("linkproperty");
                    scDataServiceInfo.setLinkProperty(linkProperty);
                    // 处理聚焦字段
                    String handleProperty = dataEntity.getString("handleproperty");
                    scDataServiceInfo.setHandleProperty(handleProperty);
                    // 返回字段
                    String valueProperty = dataEntity.getString("valueproperty");
                    // 必须包含HandleProperty字段
                    if (valueProperty != null && StringUtils.isNotEmpty(handleProperty) && !("," + valueProperty + ",").contains("," + handleProperty + ",")) {
                        if (valueProperty.endsWith(",")) {
                            // 以逗号结尾，直接添加字段
                            valueProperty += handleProperty;
                        } else {
                            valueProperty += "," + handleProperty;
                        }
                    }
                    scDataServiceInfo.setValueProperty(valueProperty);
                    scDataServiceInfo.setHandleValues(dataEntity.getString("handlevalues"));
                    // 处理值，可能是多个值。
                    String handleValues = dataEntity.getString("handlevalues");
                    if (handleValues != null) {
                        // The comma list becomes a set with empty pieces dropped and duplicates
                        // merged, so "x,,y,x" yields {x, y}. The raw string is also kept through
                        // setHandleValues.
                        String[] verifyKeys = handleValues.split(",");
                        Set<String> valuesKeys = new HashSet<>(verifyKeys.length);
                        for (String v : verifyKeys) {
                            if (v != null && !v.isEmpty()) {
                                valuesKeys.add(v);
                            }
                        }
                        scDataServiceInfo.setHandleValuesSet(valuesKeys);
                    }
                    DynamicObjectCollection configentity = dataEntity.getDynamicObjectCollection(CONFIG_ENTITY);
                    Map<String, String> scDataHandleArgsMap = new HashMap<>(configentity.size());
                    for (DynamicObject config : configentity) {
                        if (config.getDynamicObject("scdataconfig") != null) {
                            // Rows without a config are skipped, and putIfAbsent keeps the first
                            // row's text when two rows reference the same config id.
                            scDataHandleArgsMap.putIfAbsent(config.getDynamicObject("scdataconfig").getString("id"), config.getString("scdataconfigtext"));
                        }
                    }
                    scDataServiceInfo.setScDataHandleArgsMap(scDataHandleArgsMap);

                    // 返回主单服务信息
                    this.getView().returnDataToParent(SerializationUtils.toJsonString(scDataServiceInfo));
                }
                // The dialog closes even when no service is set, and in that case nothing is
                // returned.
                this.getView().close();
            }
        }

        if (evt.getSource() instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) evt.getSource();
            String key = textEdit.getKey();
            if (StringUtils.equals(key, "scdataconfigtext")) {
                Object scdataconfigid = null;
                Map<String, Object> customMap = new HashMap<>(1);
                // The clicked row is taken to be the entry's current row; both its text and its
                // config reference are read from it.
                int currentRowIndex = textEdit.getModel().getEntryCurrentRowIndex(textEdit.getEntryKey());
                String keyData = getModel().getEntryRowEntity(textEdit.getEntryKey(), currentRowIndex).getString(key);
                DynamicObject scdataconfig = getModel().getEntryRowEntity(textEdit.getEntryKey(), currentRowIndex).getDynamicObject("scdataconfig");
                // 将处理数据传递到限定表单
                if (keyData != null && !keyData.isEmpty()) {
                    customMap.put("scdatahandleargs", keyData);
                }
                if (scdataconfig != null) {
                    // 传递处理配置id
                    scdataconfigid = scdataconfig.getString("id");
                }

                // 打开指定的处理配置表单，传递服务及处理对象信息等
                if (scdataconfigid != null) {
                    // The existing text, if any, is passed to the opened form as scdatahandleargs
                    // so it can start from the saved arguments.
                    this.openScDataConfig(scdataconfigid, customMap);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置“处理参数”的值。","PbdScDataServiceParamConfigEdit_0","scm-pbd-formplugin"));
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The action id matches the CloseCallBack key set in openScDataConfig. A null or empty
        // return leaves the row unchanged.
        switch (actionId) {
            case "scdataconfigtext":
                // 数据处理配置传来的信息
                if (returnData != null && !returnData.toString().isEmpty()) {
                    // The text is written to the entry's current row, which is the row that was
                    // clicked to open the form as long as focus has not moved.
                    int currentRowIndex = this.getModel().getEntryCurrentRowIndex(CONFIG_ENTITY);
                    this.getModel().setValue("scdataconfigtext", returnData, currentRowIndex);
                }
            default:
                break;
        }
    }

    /**
     * 功能描述：动态打开配置界面
     **/
    private void openScDataConfig(Object primaryKeyValue, Map<String, Object> customMap) {
        BillShowParameter billShowParameter = new BillShowParameter();
        String scdatachannelId = null;
        // Looks up at most one row for the config id. If nothing matches, scdatachannelId stays
        // null before the form id is resolved.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pbd_scdataconfig", "scdatachannel",
                new QFilter[]{new QFilter("id", "=", primaryKeyValue)}, "id",1)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                scdatachannelId = row.getString("scdatachannel");
            }
        }
        // The form to open is chosen by the config's channel through getChannelType, so different
        // channels open different forms for the same pk.
        billShowParameter.setFormId(ScDataHandleConfigType.getChannelType(scdatachannelId));
        // 设置单据pkid
        billShowParameter.setPkId(primaryKeyValue);
        // 设置单据显示类型
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback key must match the case label in closedCallBack, or the returned text is
        // ignored.
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "scdataconfigtext"));
        // The config record itself is opened in edit status, modally, at a fixed size of 960 by
        // 780 pixels.
        billShowParameter.setBillStatus(BillOperationStatus.EDIT);
        // 设置弹出界面大小
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("780px");
        billShowParameter.getOpenStyle().setInlineStyleCss(css);
        // 添加自定义参数
        if (customMap != null) {
            billShowParameter.getCustomParams().putAll(customMap);
        }
        this.getView().showForm(billShowParameter);
    }

    /**
     * 初始化关联字段（用于从集合中取值，作为key与处理参数进行对应）
     */
    private void initLinkProperty(String handleEntity) {
        // 关联字段
        ComboEdit refproperty = this.getControl("linkproperty");
        // A blank entity key leaves the dropdown untouched.
        if (handleEntity == null || handleEntity.trim().isEmpty()) {
            // 处理对象为空
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(handleEntity);
        // 获取主单基础字段
        refproperty.setComboItems(assembleProperty(mainEntityType, "id"));

    }

    /**
     * 初始化返回字段（用于从集合中取值，作为key与处理参数进行对应）
     */
    private void initValueProperty(String serviceEntity) {
        // 返回字段
        ComboEdit valueproperty = this.getControl("valueproperty");
        if (serviceEntity == null || serviceEntity.trim().isEmpty()) {
            // 服务标识为空
            return;
        }
        // Every field of the service entity is offered, with entry fields written as entry.field.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(serviceEntity);
        // 获取主单基础字段
        valueproperty.setComboItems(assembleProperty(mainEntityType, ""));
    }

    /**
     * 初始化处理值（用于从集合中取值，作为key与处理参数进行对应）
     */
    private void initHandleVales(String serviceEntity, String handleFiled) {
        // 初始化处理值
        ComboEdit handlevalues = this.getControl("handlevalues");
        // 处理聚焦字段
        ComboEdit handleproperty = this.getControl("handleproperty");
        if (serviceEntity == null || serviceEntity.trim().isEmpty()) {
            return;// 服务标识为空
        }
        if (handleFiled == null || handleFiled.trim().isEmpty()) {
            return;// 聚焦字段为空
        }
        // The focus field is looked up by name on the service entity's main type. Only when it is
        // a combo field do its options become the handlevalues choices.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(serviceEntity);
        DynamicProperty handlepropertyType = mainEntityType.getProperty(handleFiled);
        if (handlepropertyType instanceof ComboProp) {
            handlevalues.setComboItems(assembleHandleValues((ComboProp) handlepropertyType));
        }
        // If the field is not found, or the dialog has no handleproperty control, the focus field
        // is neither filled in nor restricted.
        if (handlepropertyType == null || handleproperty == null) {
            return;
        }
        // 聚焦字段自动填充
        this.getModel().setValue("handleproperty", handleFiled);
        // The focus dropdown is cut down to a single item, the passed field, so that field is the
        // only choice.
        List<ComboItem> comboItems = new ArrayList<>(1);
        ComboItem property = new ComboItem(new LocaleString(handlepropertyType.getDisplayName() + "(" + handlepropertyType.getName() + ")"), handlepropertyType.getName());
        comboItems.add(property);
        handleproperty.setComboItems(comboItems);
    }


    /**
     * 构建多语言下拉框可选的数据
     */
    private List<ComboItem> assembleProperty(MainEntityType mainEntityType, String suffix) {
        // Same rule as the base form: keys ending in suffix are kept, tested before the entry
        // prefix is added. With suffix id, the keys id and supplierid both match.
        ComboItem property = null;
        Map<String, IDataEntityProperty> typeAllFields = mainEntityType.getAllFields();
        List<ComboItem> comboItems = new ArrayList<>(typeAllFields.size());
        for (Map.Entry<String, IDataEntityProperty> entry : typeAllFields.entrySet()) {
            String key = entry.getKey();
            if (key.endsWith(suffix)) {
                IDataEntityProperty value = entry.getValue();
                if (value.getParent() instanceof EntryType) {
                    // 属于单据体的字段，需要加上单据体标识作为前缀
                    key = value.getParent().getName() + "." + key;
                }
                property = new ComboItem(new LocaleString(value.getDisplayName() + "(" + key + ")"), key);
                comboItems.add(property);
            }
        }
        return comboItems;
    }

    private List<ComboItem> assembleHandleValues(ComboProp comboProp) {
        List<ComboItem> comboItemList = new ArrayList<>();
        ComboItem property = null;
        if (comboProp != null) {
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            if (comboItems != null) {
                for (ValueMapItem valueMapItem : comboItems) {
                    // Each option keeps the combo's stored value and shows it after the name, so
                    // an item named Open with value A appears as "Open(A)". A null prop or item
                    // list gives an empty list.
                    property = new ComboItem(new LocaleString(valueMapItem.getName() + "(" + valueMapItem.getValue() + ")"), valueMapItem.getValue());
                    comboItemList.add(property);
                }
            }
        }
        return comboItemList;
    }
}
