/*
 * Backs a modal dialog that assembles the parameters for a remote microservice call and hands them
 * back, as JSON, to the form that opened it. On creation it restores earlier settings from the
 * serviceconfigstring custom parameter and copies the entity, scene and channel it was given into
 * read-only fields. Clicking the service or method name opens a service-configuration list, and
 * the chosen row comes back through closedCallBack under MSERVICECONFIGACTION. OK is first checked
 * in beforeClick for cloud, app, service and method, and only if that passes does click serialize
 * the header and parameter rows and close the dialog.
 */
package kd.scm.pbd.formplugin.multijoint;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.annotation.PluginEvent;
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
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.pbd.formplugin.formhelper.PbdMultiJointParamHelper;
import kd.scm.pbd.formplugin.formhelper.PbdMultiJointShowParamHelper;

/**
 * @description: 组装苍穹微服务调用参数插件
 */
public final class PbdAssembleRpcParamPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Action id shared by the list opened in showMServiceConfigList and the check in
	 * closedCallBack; both must use the same value or the selection is ignored.
	 */
	private final static String MSERVICECONFIGACTION = "mserviceconfigaction";
	/**
	 * Key of the entry holding one row per service input parameter, read on OK and refilled when
	 * earlier settings are restored.
	 */
	private final static String PARAMENTRY = "paramentry";

	@Override
	@PluginEvent(enableOverride = true)
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnok", "btncancel");
		// Registering this plugin as the F7 listener is what lets beforeF7Select narrow the app
		// list to the chosen cloud.
		BasedataEdit bizapp = (BasedataEdit) this.getControl("bizapp");
		if (bizapp != null) {
			bizapp.addBeforeF7SelectListener(this); // 给应用动态设置过滤条件
		}
		TextEdit servicename = (TextEdit) this.getControl("servicename");
		if (servicename != null) {
			servicename.addClickListener(this); // 加载远程服务信息
		}
		TextEdit methodname = (TextEdit) this.getControl("methodname");
		if (methodname != null) {
			methodname.addClickListener(this); // 加载远程服务信息
		}
		TextEdit paramvalue = (TextEdit) this.getControl("paramvalue");
		if (paramvalue != null) {
			paramvalue.addClickListener(this);
		}
	}

	@Override
	@PluginEvent(enableOverride = true)
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The opener sets these; in this document PbdDataExecuteSchemeEdit.click fills
		// serviceconfigstring, entity, scene and executechannel.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		Object serviceConfigString = customParams.get("serviceconfigstring");
		// Absent when the caller has no saved configuration, since the scheme editor sends it only
		// when it is non-blank; the dialog then opens with empty definition fields and parameter
		// rows.
		if (serviceConfigString != null) {
			ScMultiCosmicStdParamArgs scMultiCosmicParamArgs = SerializationUtils.fromJsonString(
					serviceConfigString.toString(), ScMultiCosmicStdParamArgs.class);
			// When the string came from this dialog's own OK button, this round trip restores the
			// same header fields and parameter rows.
			if (scMultiCosmicParamArgs != null) {
				// 组装标准服务定义信息
				PbdMultiJointParamHelper.setStdMServiceDefine(dataEntity, scMultiCosmicParamArgs);
				// 组装服务入参信息
				List<Map<String, String>> mapList = scMultiCosmicParamArgs.getParamEntry();
				// A missing or empty list leaves the entry exactly as created, so nothing is
				// cleared.
				if (mapList != null && !mapList.isEmpty()) {
					DynamicObjectCollection paramEntry = dataEntity.getDynamicObjectCollection(PARAMENTRY);
					// Without the clear, restored rows would be appended after any rows the new
					// data already holds.
					paramEntry.clear(); // 先清除已有行
					PbdMultiJointParamHelper.set(paramEntry, mapList);
				}
			}
		}
		// 获取执行实体（执行单据、基础资料、业务对象）
		Object executeentity = customParams.get("entity");
		if (executeentity != null) {
			this.getModel().setValue("executeentity", executeentity);
		}
		// 获取场景
		Object executeScene = customParams.get("scene");
		// Each of the three values is copied only when supplied, so a missing key leaves its field
		// empty; afterBindData then locks all three.
		if (executeScene != null) {
			this.getModel().setValue("executescene", executeScene);
		}
		Object executechannel = customParams.get("executechannel");
		if (executechannel != null) {
			this.getModel().setValue("executechannel", executechannel);
		}
	}

	@Override
	@PluginEvent(enableOverride = true)
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 执行渠道、执行实体、执行场景不可编辑
		this.getView().setEnable(Boolean.FALSE, "executechannel", "executeentity", "executescene");
		// Shown on every bind, warning that nested parameter structures cannot be expressed here;
		// Integer.parseInt("15000") simply yields the int 15000 passed as the second argument.
		this.getView().showTipNotification(
				ResManager.loadKDString(
						"苍穹微服务调用形态服务存在无法支持复杂的参数结构，因此需要你仔细分析调用方服务参数格式是否过于复杂，以至于本服务参数无法支持的情况，请你使用插件构造参数。",
						"PbdAssembleRpcParamPlugin_0", "scm-pbd-formplugin", new Object[0]),
				Integer.valueOf(Integer.parseInt("15000")));
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		if (StringUtils.equalsIgnoreCase("bizapp", name)) {
			DynamicObject bizcloud = this.getModel().getDataEntity().getDynamicObject("bizcloud");
			// With no cloud chosen no filter is added and every app is offered; with a cloud whose
			// id is 123, only apps whose bizcloud equals 123 are listed.
			if (bizcloud != null) {
				String bizcloudId = bizcloud.getString("id");
				beforeF7SelectEvent.getCustomQFilters().add(new QFilter("bizcloud", "=", bizcloudId));
			}
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Object source = evt.getSource();
		if ((source instanceof Button)) {
			Button button = (Button) source; // 获取按钮控件对象
			String buttonKey = button.getKey();
			if ("btnok".equals(buttonKey)) {
				// Messages for every missing field are gathered before deciding, so one prompt
				// names them all; the labels are appended back to back with no separator.
				StringBuilder checkMessage = new StringBuilder();
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				DynamicObject bizcloud = dataEntity.getDynamicObject("bizcloud");
				if (bizcloud == null) {
					checkMessage.append(ResManager.loadKDString("业务云", "PbdAssembleRpcParamPlugin_1",
							"scm-pbd-formplugin", new Object[0]));
				}
				DynamicObject bizapp = dataEntity.getDynamicObject("bizapp");
				if (bizapp == null) {
					checkMessage.append(ResManager.loadKDString("业务应用", "PbdAssembleRpcParamPlugin_2",
							"scm-pbd-formplugin", new Object[0]));
				}
				String servicename = dataEntity.getString("servicename");
				if (servicename == null || servicename.trim().isEmpty()) {
					checkMessage.append(ResManager.loadKDString("服务定义名", "PbdAssembleRpcParamPlugin_3",
							"scm-pbd-formplugin", new Object[0]));
				}
				String methodname = dataEntity.getString("methodname");
				if (methodname == null || methodname.trim().isEmpty()) {
					checkMessage.append(ResManager.loadKDString("方法定义名", "PbdAssembleRpcParamPlugin_4",
							"scm-pbd-formplugin", new Object[0]));
				}
				if (checkMessage.length() > 0) {
					evt.setCancel(true); // 必录检查，提示且不关闭参数设置界面
					this.getView().showMessage(
							ResManager.loadKDString("必录检查失败", "PbdAssembleRpcParamPlugin_5", "scm-pbd-formplugin",
									new Object[0]),
							checkMessage.toString(), MessageTypes.Business);
				}
			}
		}
	}

	@Override
	@PluginEvent(enableOverride = true)
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button button = (Button) source;
			String buttonKey = button.getKey();
			switch (buttonKey) {
			case "btnok":
				// Reached only when beforeClick did not cancel, so cloud, app, service and method
				// are all filled here.
				ScMultiCosmicStdParamArgs scMultiCosmicParamArgs = new ScMultiCosmicStdParamArgs();
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				// 获取标准服务定义的基础信息
				Map<String, String> stdMServiceDefineMap = PbdMultiJointParamHelper.getStdMServiceDefineMap(dataEntity);
				// 获取入参信息
				DynamicObjectCollection paramentry = dataEntity.getDynamicObjectCollection(PARAMENTRY);
				// Each parameter row becomes one map, the same shape afterCreateNewData passes
				// back to PbdMultiJointParamHelper.set when the dialog reopens.
				List<Map<String, String>> mapList = PbdMultiJointParamHelper.getParamRowMap(paramentry);
				// 组装入参
				scMultiCosmicParamArgs.setCloudId(stdMServiceDefineMap.get("bizcloud"));
				scMultiCosmicParamArgs.setAppId(stdMServiceDefineMap.get("bizapp"));
				scMultiCosmicParamArgs.setServiceName(stdMServiceDefineMap.get("servicename"));
				scMultiCosmicParamArgs.setMethodName(stdMServiceDefineMap.get("methodname"));
				scMultiCosmicParamArgs
						.setParamType(MServiceParamType.forValue(stdMServiceDefineMap.get("mserviceparamtype")));
				scMultiCosmicParamArgs.setParamEntry(mapList);
				// 返回远程服务入参定义信息
				this.getView().returnDataToParent(SerializationUtils.toJsonString(scMultiCosmicParamArgs));
				// The JSON is handed to the opener before closing, and its closedCallBack receives
				// it as return data; cancel closes without returning anything.
				this.getView().close();
				break;
			case "btncancel":
				this.getView().close();
				break;
			default:
				break;
			}
		}
		if (source instanceof TextEdit) {
			TextEdit textEdit = (TextEdit) source;
			String textEditKey = textEdit.getKey();
			DynamicObject dataEntity = this.getModel().getDataEntity();
			// Both ids stay null when cloud or app is empty and are passed on as null to the list
			// helper.
			String bizCloudId = null;
			DynamicObject bizcloud = dataEntity.getDynamicObject("bizcloud");
			if (bizcloud != null) {
				bizCloudId = bizcloud.getString("id");
			}
			String bizAppId = null;
			DynamicObject bizapp = dataEntity.getDynamicObject("bizapp");
			if (bizapp != null) {
				bizAppId = bizapp.getString("id");
			}
			// Both name fields open the same list, because one selection fills service name and
			// method name together in closedCallBack.
			if ("servicename".equals(textEditKey)) {
				this.showMServiceConfigList(bizCloudId, bizAppId);
			}
			if ("methodname".equals(textEditKey)) {
				this.showMServiceConfigList(bizCloudId, bizAppId);
			}
		}
	}

	@Override
	@PluginEvent(enableOverride = true)
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (MSERVICECONFIGACTION.equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			// Any other return type, including null when the list closes without a choice, leaves
			// the form unchanged; only the first selected row is used.
			if (returnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
				if (listSelectedRows.size() > 0) {
					ListSelectedRow listSelectedRow = listSelectedRows.get(0);
					// The full config record is loaded by the row's primary key to read its cloud
					// and app ids.
					DynamicObject mserviceConfig = BusinessDataServiceHelper
							.loadSingleFromCache(listSelectedRow.getPrimaryKeyValue(), "pbd_mserviceconfig");
					if (mserviceConfig != null) {
						this.getModel().setValue("servicename", mserviceConfig.getString("name"));
						this.getModel().setValue("methodname", mserviceConfig.getString("number"));
						this.getModel().setValue("bizcloud", mserviceConfig.getString("bizcloud.id"));
						this.getModel().setValue("bizapp", mserviceConfig.getString("bizapp.id"));
					}
					// These run after the record is applied, so servicename and methodname end up
					// as the list row's name and number whether or not the record loaded.
					this.getModel().setValue("servicename", listSelectedRow.getName());
					this.getModel().setValue("methodname", listSelectedRow.getNumber());
				}
			}
		}
	}

	/**
	 * 打开微服务配置列表
	 *
	 * @param bizCloudId 云ID
	 * @param bizAppId   应用ID
	 */
	private void showMServiceConfigList(String bizCloudId, String bizAppId) {
		ListShowParameter listShowParameter = PbdMultiJointShowParamHelper.showMServiceConfigList(bizCloudId, bizAppId,
				new CloseCallBack(this, MSERVICECONFIGACTION));
		this.getView().showForm(listShowParameter);
	}

}
