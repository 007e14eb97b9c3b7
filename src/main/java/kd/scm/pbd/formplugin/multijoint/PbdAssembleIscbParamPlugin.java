/*
 * Fills in and returns the settings for calling an integration-cloud microservice against one
 * integration resource. afterCreateNewData either restores an earlier configuration passed as JSON
 * in the custom params, or sets default cloud and app records and derives the service and method
 * from the resource type. While the user edits, beforeF7Select narrows the resource list by type
 * and bound channel, and propertyChanged keeps the service, method and resource number in step.
 * Text-field clicks open a microservice list whose closedCallBack writes back the names.
 * beforeClick blocks OK on missing required fields, and only then does click's onBtnOk serialize
 * everything to JSON for the parent view.
 */
package kd.scm.pbd.formplugin.multijoint;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.business.MultiIscSourceTypeServiceHelper;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.pbd.formplugin.formhelper.PbdMultiJointParamHelper;
import kd.scm.pbd.formplugin.formhelper.PbdMultiJointShowParamHelper;

/**
 * <p>综合端参数录入插件</p>
 *
 */
public final class PbdAssembleIscbParamPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Action id given to the CloseCallBack when the microservice config list opens; closedCallBack
     * handles returned rows only when this id comes back.
     */
    private static final String MSERVICECONFIGACTION = "mserviceconfigaction";

    /**
     * Entry collection holding the service parameter rows; afterCreateNewData fills it from
     * incoming args and onBtnOk reads it back into maps.
     */
    private static final String PARAMENTRY = "paramentry";

    /**
     * Each control is null-checked before a listener is added, so a layout without one of these
     * fields does not fail at registration.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);

        // Both buttons reach beforeClick first and then click, so OK validation always runs before
        // onBtnOk.
        this.addClickListeners("btnok", "btncancel");

        // 这个F7时，需要进行处理一下
        final BasedataEdit iscsource = (BasedataEdit) this.getControl("iscsource");
        if (iscsource != null) {
            // Registering this plugin makes beforeF7Select run whenever the iscsource selector
            // opens.
            iscsource.addBeforeF7SelectListener(this);
        }

        final TextEdit servicename = (TextEdit) this.getControl("servicename");
        if (servicename != null) {
            // Clicks on servicename and methodname go to click, which opens the microservice
            // config list.
            servicename.addClickListener(this);
        }

        final TextEdit methodname = (TextEdit) this.getControl("methodname");
        if (methodname != null) {
            methodname.addClickListener(this);
        }

        final TextEdit paramvalue = (TextEdit) this.getControl("paramvalue");
        if (paramvalue != null) {
            // paramvalue clicks also reach click, but click acts only on the servicename and
            // methodname keys, so they fall through with no action.
            paramvalue.addClickListener(this);
        }
    }

    /**
     * Uses one of two modes. With serviceconfigstring (a configuration earlier produced by
     * onBtnOk), it restores the standard definition, parameter rows and resource fields. Without
     * it, it looks up default cloud and app records by number and derives the service and method
     * from the current resource type. In both modes the caller's entity, scene and channel are
     * then copied in. afterBindData makes those three read-only, so these params are their only
     * source.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        // 接收动态参数域非标准服务的基本信息。
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        final DynamicObject dataEntity = this.getModel().getDataEntity();

        // 带入业务参数定义及初始化行数据
        final Object serviceconfigstring = customParams.get("serviceconfigstring");
        if (serviceconfigstring != null) {
            final ScMultiCosmicIscParamArgs cosmicParamArgs
                        = SerializationUtils.fromJsonString(serviceconfigstring.toString(), ScMultiCosmicIscParamArgs.class);
            // A null parse result skips the whole restore and leaves the form at its defaults.
            if (cosmicParamArgs != null) {

                final ScMultiCosmicStdParamArgs scMultiCosmicParamArgs = cosmicParamArgs.getStdDelegate();

                // 定义标准微服务的基本参数
                PbdMultiJointParamHelper.setStdMServiceDefine(dataEntity, scMultiCosmicParamArgs);

                // 服务调用相关的基础参数
                final List<Map<String, String>> mapList = cosmicParamArgs.getParamEntry();
                if (mapList != null && !mapList.isEmpty()) {
                    // The entry is cleared before the helper adds rows, so it ends up holding
                    // exactly the incoming rows; a null or empty list leaves the default rows
                    // untouched.
                    final DynamicObjectCollection paramEntry = dataEntity.getDynamicObjectCollection(PARAMENTRY);
                    paramEntry.clear();
                    PbdMultiJointParamHelper.set(paramEntry, mapList);
                }

                // 集成资源的信息
                final String iscSourceType = cosmicParamArgs.getIscSourceType();
                // Each resource field is copied only when present, so a configuration lacking one
                // keeps the form's default; iscsource_id sets the reference by its id alone.
                if (iscSourceType != null) {
                    dataEntity.set("iscsourcetype", iscSourceType);
                }

                final String iscSourceId = cosmicParamArgs.getIscSourceId();
                if(iscSourceId != null){
                    dataEntity.set("iscsource_id", iscSourceId);
                }

                final String iscSourceNumber = cosmicParamArgs.getIscSourceNumber();
                if(iscSourceNumber != null){
                    dataEntity.set("iscsourcenumber", iscSourceNumber);
                }

            }
        } else {

            // 苍穹集成运营云微服务调用-标准服务元数据
            final DynamicObject bizCloudData = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "id",
                    new QFilter[] { new QFilter("number", "=", "EIP") });
            // The cloud found by number EIP is set first, but the app block below overwrites
            // bizcloud with the app's own cloud, so when the app record exists its cloud wins.
            if (bizCloudData != null) {
                dataEntity.set("bizcloud", BusinessDataServiceHelper.loadSingleFromCache(bizCloudData.getString("id"), "bos_devportal_bizcloud"));
            }

            // 苍穹集成运营云微服务调用-标准服务元数据
            final DynamicObject bizAppData = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,bizcloud",
                    new QFilter[]{new QFilter("number", "=", "iscb")});
            if (bizAppData != null) {
                dataEntity.set("bizapp", BusinessDataServiceHelper.loadSingleFromCache(bizAppData.getString("id"), "bos_devportal_bizapp"));
                dataEntity.set("bizcloud", BusinessDataServiceHelper.loadSingleFromCache(bizAppData.getString("bizcloud"), "bos_devportal_bizcloud"));
            }

            // Nothing earlier in this branch sets iscsourcetype, so this reads whatever value the
            // new entity starts with; null skips the service lookup.
            final String iscsourcetype = this.getModel().getDataEntity().getString("iscsourcetype");
            if (iscsourcetype != null) {

                // The helper maps a resource type to servicename and methodname entries; each name
                // is copied only when the map has it.
                final Map<String, String> mServiceDefineMap = MultiIscSourceTypeServiceHelper.getMServiceDefine(iscsourcetype);

                final String serviceName = mServiceDefineMap.get("servicename");
                if (serviceName != null) {
                    dataEntity.set("servicename", serviceName);
                }

                final String methodName = mServiceDefineMap.get("methodname");
                if (methodName != null) {
                    dataEntity.set("methodname", methodName);
                }
            }
        }

        // 业务实体
        final Object executeentity = customParams.get("entity");
        // setValue is used for these caller-supplied context fields, unlike the direct
        // dataEntity.set calls above.
        if (executeentity != null) {
            this.getModel().setValue("executeentity", executeentity);
        }

        // 业务场景方案
        final Object executeScene = customParams.get("scene");
        if (executeScene != null) {
            this.getModel().setValue("executescene", executeScene);
        }
        
        // 执行通道
        final Object executechannel = customParams.get("executechannel");
        if (executechannel != null) {
            this.getModel().setValue("executechannel", executechannel);
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        // Channel, entity and scene come from the caller, so they are locked against edits.
        this.getView().setEnable(false, new String[]{"executechannel", "executeentity", "executescene"});

        // The warning stays 15000 ms (15 seconds). It advises building complex parameter
        // structures with a plugin, because this form's rows may not express them.
        this.getView().showTipNotification(
                ResManager.loadKDString(
                        "苍穹集成云微服务调用形态服务存在无法支持复杂的参数结构，因此需要你仔细分析调用方服务参数格式是否过于复杂，以至于本服务参数无法支持的情况，请你使用插件构造参数。",
                        "PbdAssembleIscbParamPlugin_0", "scm-pbd-formplugin", new Object[0]),
                15000);

    }

    /**
     * Adds one filter to the iscsource list, chosen by resource type, and only when a channel is
     * bound. For example, type isc_data_copy with a channel whose iscdatasource id is 100 gives
     * data_source = 100. Metadata schema filters group by the same id. Service flow and trigger
     * types ignore the id and keep only manual-start resources, matching the tips in
     * propertyChanged. Any other type, or no channel, adds nothing.
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        final String name = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equalsIgnoreCase("iscsource", name)) {

            final DynamicObject dataEntity = this.getModel().getDataEntity();
            final DynamicObject bindchannel = dataEntity.getDynamicObject("executechannel");
            final String iscsourcetype = dataEntity.getString("iscsourcetype");

            if (bindchannel != null) {

                // The data source id is read from the channel's iscdatasource reference.
                final Long iscdatasourceid = bindchannel.getLong("iscdatasource.id");

                if ("isc_metadata_schema".equals(iscsourcetype)) {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("group", "=", iscdatasourceid));
                } else if ("isc_data_copy".equals(iscsourcetype)) {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("data_source", "=", iscdatasourceid));
                } else if ("isc_service_flow".equals(iscsourcetype)) {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("init_mode", "=", "MANUAL"));
                } else if ("isc_data_copy_trigger".equals(iscsourcetype)) {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("trigger_type", "=", "manual"));
                }

            }
        }
    }

    /**
     * Reacts to iscsourcetype and iscsource changes; every other property falls to the default
     * case with no action.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);

        final String name = e.getProperty().getName();
        switch (name) {
            case "iscsourcetype":

                // Only the first change-set entry is read; a null new value, as when the type is
                // cleared, skips both the tip and the lookup.
                final Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue != null) {

                    final String iscsourcetype = String.valueOf(newValue);
                    // Each tip shows for 3000 ms and warns that only manually started resources
                    // can be picked, as beforeF7Select enforces.
                    if ("isc_service_flow".equals(iscsourcetype)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString(
                                        "你选择的集成资源类型是服务流程，集成资源列表仅展示启动类型为人工启动的支持被选中。",
                                        "PbdAssembleIscbParamPlugin_1", "scm-pbd-formplugin", new Object[0]),
                                3000);
                    } else if ("isc_data_copy_trigger".equals(iscsourcetype)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString(
                                        "你选择的集成资源类型是启动方案，集成资源列表仅展示启动类型为人工启动的支持被选中。",
                                        "PbdAssembleIscbParamPlugin_2", "scm-pbd-formplugin", new Object[0]),
                                3000);
                    }

                    // 按集成资源类型带出对应的标准微服务定义
                    final Map<String, String> mServiceDefineMap = MultiIscSourceTypeServiceHelper.getMServiceDefine(iscsourcetype);

                    // A type change overwrites the service and method names, including any chosen
                    // from the config list; a name missing from the map leaves the current value.
                    final String serviceName = mServiceDefineMap.get("servicename");
                    if(serviceName != null){
                        this.getModel().setValue("servicename", serviceName);
                    }

                    final String methodName = mServiceDefineMap.get("methodname");
                    if(methodName != null){
                        this.getModel().setValue("methodname", methodName);
                    }

                }

                break;
            // Copies the selected resource's number into iscsourcenumber, which onBtnOk returns.
            // It uses the number property declared by the basedata type, or falls back to the
            // field "number" when none is declared. For example, a type declaring "code" copies
            // the resource's code value.
            case "iscsource": {

                final DynamicObject iscsource = this.getModel().getDataEntity().getDynamicObject("iscsource");
                // Clearing the resource, or a non-basedata type, leaves the previous number
                // unchanged.
                if (iscsource != null) {

                    final DynamicObjectType dynamicObjectType = iscsource.getDynamicObjectType();
                    if (dynamicObjectType instanceof BasedataEntityType) {

                        final String numberProperty = ((BasedataEntityType) dynamicObjectType).getNumberProperty();

                        String iscnumberString = null;
                        if (numberProperty != null && !numberProperty.isEmpty()) {
                            iscnumberString = iscsource.getString(numberProperty);
                        } else {
                            iscnumberString = iscsource.getString("number");
                        }

                        this.getModel().setValue("iscsourcenumber", iscnumberString);
                    }

                }
            }
                break;
            default:
                break;
        }

    }

    /**
     * Collects the label of each missing required field into one message. If any field is missing,
     * it cancels the click so onBtnOk never runs. For example, an empty type and an empty
     * methodname give one message holding both labels, and OK is blocked.
     */
    @Override
    public void beforeClick(final BeforeClickEvent evt) {
        super.beforeClick(evt);

        final Object source = evt.getSource();
        if (source instanceof Button) {
            final Button button = (Button) source;
            final String buttonKey = button.getKey();
            if ("btnok".equals(buttonKey)) {

                final StringBuilder checkMessage = new StringBuilder();

                final DynamicObject dataEntity = this.getModel().getDataEntity(true);

                final String iscsourcetype = dataEntity.getString("iscsourcetype");
                // trim() makes whitespace-only values count as missing, for the type, service and
                // method alike.
                if (iscsourcetype == null || iscsourcetype.trim().isEmpty()) {
                    checkMessage.append(
                            ResManager.loadKDString("集成资源类型", "PbdAssembleIscbParamPlugin_3", "scm-pbd-formplugin", new Object[0]));
                }

                final DynamicObject iscsource = dataEntity.getDynamicObject("iscsource");
                if (iscsource == null) {
                    checkMessage.append(
                            ResManager.loadKDString("集成资源", "PbdAssembleIscbParamPlugin_4", "scm-pbd-formplugin", new Object[0]));
                }

                final String servicename = dataEntity.getString("servicename");
                if (servicename == null || servicename.trim().isEmpty()) {
                    checkMessage.append(ResManager.loadKDString("微服务标识无有效值。", "PbdAssembleIscbParamPlugin_5", "scm-pbd-formplugin", new Object[0]));
                }

                final String methodname = dataEntity.getString("methodname");
                if (methodname == null || methodname.trim().isEmpty()) {
                    checkMessage.append(
                            ResManager.loadKDString("微服务方法定义", "PbdAssembleIscbParamPlugin_6", "scm-pbd-formplugin", new Object[0]));
                }

                if (checkMessage.length() > 0) {
                    // Cancelling here is what stops click from running onBtnOk with an incomplete
                    // entity.
                    evt.setCancel(true);
                    this.getView().showMessage(ResManager.loadKDString("必录检查失败", "PbdAssembleIscbParamPlugin_7", "scm-pbd-formplugin", new Object[0]),
                            checkMessage.toString(), MessageTypes.Business);
                }
            }
        }

    }

    /**
     * Buttons dispatch to OK or Cancel. The servicename and methodname fields both open the same
     * config list, scoped by the current cloud and app ids, and only when both are set; otherwise
     * the click does nothing.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);

        final Object source = evt.getSource();
        if (source instanceof Button) {
            final Button button = (Button) source;
            final String buttonKey = button.getKey();
            switch (buttonKey) {
                case "btnok":
                    this.onBtnOk();
                    break;
                case "btncancel":
                    this.onBtnCancel();
                    break;
                default:
                    break;
            }
        }

        if (source instanceof TextEdit) {

            final TextEdit textEdit = (TextEdit) source;
            final String textEditKey = textEdit.getKey();
            final DynamicObject dataEntity = this.getModel().getDataEntity();
            final DynamicObject bizcloud = dataEntity.getDynamicObject("bizcloud");
            final DynamicObject bizapp = dataEntity.getDynamicObject("bizapp");
            if ((bizcloud != null) && (bizapp != null)) {
                if ("servicename".equals(textEditKey)) {
                    this.showMServiceConfigList(bizcloud.getString("id"), bizapp.getString("id"));
                }

                if ("methodname".equals(textEditKey)) {
                    this.showMServiceConfigList(bizcloud.getString("id"), bizapp.getString("id"));
                }
            }
        }

    }

    // region onBtnOk

    private void onBtnOk() {

        // Builds the args in the shape afterCreateNewData reads back from serviceconfigstring: the
        // standard definition from the helper, the parameter rows, and the resource type, id and
        // number. Data source and link are set to empty strings.
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);

        final ScMultiCosmicIscParamArgs scMultiIscbCosmicParamArgs = new ScMultiCosmicIscParamArgs();

        final Map<String, String> stdMServiceDefineMap = PbdMultiJointParamHelper.getStdMServiceDefineMap(dataEntity);

        final DynamicObjectCollection paramentry = dataEntity.getDynamicObjectCollection(PARAMENTRY);
        final List<Map<String, String>> mapList = PbdMultiJointParamHelper.getParamRowMap(paramentry);

        scMultiIscbCosmicParamArgs.getStdDelegate().setCloudId(stdMServiceDefineMap.get("bizcloud"));
        scMultiIscbCosmicParamArgs.getStdDelegate().setAppId(stdMServiceDefineMap.get("bizapp"));
        scMultiIscbCosmicParamArgs.getStdDelegate().setServiceName(stdMServiceDefineMap.get("servicename"));
        scMultiIscbCosmicParamArgs.getStdDelegate().setMethodName(stdMServiceDefineMap.get("methodname"));
        // The helper's stored parameter-type string is turned into the enum through
        // MServiceParamType.forValue.
        scMultiIscbCosmicParamArgs.getStdDelegate().setParamType(MServiceParamType.forValue(stdMServiceDefineMap.get("mserviceparamtype")));

        final String iscSourceType = dataEntity.getString("iscsourcetype");

        scMultiIscbCosmicParamArgs.setIscDataSource("");
        scMultiIscbCosmicParamArgs.setIscLink("");

        // beforeClick cancels OK when iscsource is empty, so the reference is set whenever this
        // runs.
        final String iscSourceId = dataEntity.getDynamicObject("iscsource").getString("id");
        final String iscSourceNumber = dataEntity.getString("iscsourcenumber");
        scMultiIscbCosmicParamArgs.setIscSourceType(iscSourceType);
        scMultiIscbCosmicParamArgs.setIscSourceId(iscSourceId);
        scMultiIscbCosmicParamArgs.setIscSourceNumber(iscSourceNumber);

        scMultiIscbCosmicParamArgs.setParamEntry(mapList);

        // The data is handed to the parent before close, so the parent's callback receives the
        // JSON string.
        this.getView().returnDataToParent(SerializationUtils.toJsonString(scMultiIscbCosmicParamArgs));
        this.getView().close();

    }

    // endregion

    // region onBtnCancel

    private void onBtnCancel() {
        // Closes without returning data to the parent.
        this.getView().close();
    }

    // endregion

    // region showMServiceConfigList

    private void showMServiceConfigList(final String bizCloudId, final String bizAppId) {
        // The list is scoped to the given cloud and app ids; closing it calls closedCallBack with
        // MSERVICECONFIGACTION as the action id.
        final ListShowParameter listShowParameter = PbdMultiJointShowParamHelper.showMServiceConfigList(bizCloudId, bizAppId,
                new CloseCallBack(this, MSERVICECONFIGACTION));
        this.getView().showForm(listShowParameter);
    }

    // endregion

    // region closedCallBack

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        // Only the config-list action is handled. Return data that is not a row collection, such
        // as when the list closes without a choice, changes nothing.
        super.closedCallBack(closedCallBackEvent);

        final String actionId = closedCallBackEvent.getActionId();

        if (MSERVICECONFIGACTION.equals(actionId)) {
            final Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {

                final ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;

                // Only the first selected row is used: its name becomes servicename and its number
                // methodname. An empty selection leaves both fields as they were.
                if (listSelectedRows.size() > 0) {

                    // region 服务定义

                    final ListSelectedRow listSelectedRow = listSelectedRows.get(0);
                    this.getModel().setValue("servicename", listSelectedRow.getName());
                    this.getModel().setValue("methodname", listSelectedRow.getNumber());

                    // endregion
                }
            }
        }

    }

    // endregion
}
