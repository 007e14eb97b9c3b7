/*
 * Drives the editor of an execution scheme, whose header names an entity, scene, channel and
 * execution type and whose entry rows each pick an execution service and keep its configuration
 * string. The operation drop-down is rebuilt from the chosen entity's operations on create, load
 * and entity change, and the operation and interface fields are shown and required only for the
 * operateevent type. Preset schemes are locked whenever ISVServiceHelper.isKingdeeISV returns
 * false. Clicking a row's configuration field is validated in beforeClick; click then opens the
 * service's own configuration form modally, and closedCallBack writes the string it returns into
 * that row.
 */
package kd.scm.pbd.formplugin.multijoint;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.servicehelper.ISVServiceHelper;

/**
 * @description: 执行方案配置详情
 */
public final class PbdDataExecuteSchemeEdit extends AbstractBillPlugIn {

	private static final String ENTRYENTITY = "entryentity";
	/**
	 * Action id tying the modal form opened by showParam to the branch in closedCallBack.
	 */
	private static final String SERVICECONFIGACTION = "serviceconfigaction";
	// 预置方案下需要管控的字段
	private String[] lockFileds = { "number", "entity", "executescene", "executechannel", "executetype", "preset",
			"operatekey", "executeinterface" };
	// 预置方案下需要管控的分录字段
	private String[] lockEntryFileds = { "executeservice", "executeserviceconfig", "executeplugin" };

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TextEdit serviceconfig = (TextEdit) this.getControl("executeserviceconfig");
		if (serviceconfig != null) {
			serviceconfig.addClickListener(this);
		}
		TextEdit executeplugin = (TextEdit) this.getControl("executeplugin");
		if (executeplugin != null) {
			executeplugin.addClickListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// New and loaded records both get the drop-down built from their entity; with no entity it
		// becomes an empty list.
		this.initOperate(true);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		this.initOperate(true);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Preset records are shown in EDIT status with lockFileds and lockEntryFileds disabled
		// when isKingdeeISV is false; otherwise the bill shows as ADDNEW with those fields
		// enabled.
		boolean isPreSet = this.getModel().getDataEntity().getBoolean("preset");
		if (isPreSet && !ISVServiceHelper.isKingdeeISV()) {
			((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
			this.setIsvViewEnable(false);
		} else {
			((IBillView) this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
			this.setIsvViewEnable(true);
		}
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// A case-insensitive match on operateevent decides whether operatekey and executeinterface
		// are shown and required.
		String executeType = dataEntity.getString("executetype");
		this.setMustInput(executeType.equalsIgnoreCase("operateevent"));
		this.setViewEnable(executeType.equalsIgnoreCase("operateevent"));
	}

	/**
	 * 设置视图的可编辑属性
	 *
	 * @param viewEnable true-可编辑; false-不可编辑
	 */
	private void setIsvViewEnable(boolean viewEnable) {
		this.getView().setEnable(viewEnable, this.lockFileds);
		// 分录管控
		int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
		for (int index = 0; index < rowCount; index++) {
			this.getView().setEnable(viewEnable, index, this.lockEntryFileds);
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		if (evt.getSource() instanceof TextEdit) {
			TextEdit evtSource = (TextEdit) evt.getSource();
			String key = evtSource.getKey();
			if (StringUtils.equals(key, "executeserviceconfig")) {
				// Checks run before the click so that the config form opens only when the header
				// entity, channel and scene and the row's service are all set.
				StringBuilder checkMessage = new StringBuilder();
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				DynamicObject executeservice = (DynamicObject) this.getModel().getValue("executeservice");
				DynamicObject executechannel = dataEntity.getDynamicObject("executechannel");
				DynamicObject executescene = dataEntity.getDynamicObject("executescene");
				DynamicObject entity = dataEntity.getDynamicObject("entity");
				if (entity == null) {
					// Each missing field adds one line built from its localized display name, e.g.
					// an unset entity gives its label in 【】 followed by the not-entered text and a
					// newline.
					String entityName = this.getModel().getProperty("entity").getDisplayName().getLocaleValue();
					checkMessage.append('【').append(entityName).append('】').append(ResManager
							.loadKDString("未录入。", "PbdDataExecuteSchemeEdit_0", "scm-pbd-formplugin", new Object[0]))
							.append('\n');
				}
				if (executechannel == null) {
					String executechannelName = this.getModel().getProperty("executechannel").getDisplayName()
							.getLocaleValue();
					checkMessage.append('【').append(executechannelName).append('】').append(ResManager
							.loadKDString("未录入。", "PbdDataExecuteSchemeEdit_0", "scm-pbd-formplugin", new Object[0]))
							.append('\n');
				}
				if (executeservice == null) {
					String executeserviceName = this.getModel().getProperty("executeservice").getDisplayName()
							.getLocaleValue();
					checkMessage.append('【').append(executeserviceName).append('】').append(ResManager
							.loadKDString("未录入。", "PbdDataExecuteSchemeEdit_0", "scm-pbd-formplugin", new Object[0]))
							.append('\n');
				}
				if (executescene == null) {
					String executeSceneName = this.getModel().getProperty("executescene").getDisplayName()
							.getLocaleValue();
					checkMessage.append('【').append(executeSceneName).append('】').append(ResManager
							.loadKDString("未录入。", "PbdDataExecuteSchemeEdit_0", "scm-pbd-formplugin", new Object[0]))
							.append('\n');
				}
				// Cancelling stops click, so the config form never opens with missing values.
				if (checkMessage.length() > 0) {
					evt.setCancel(true);
					this.getView().showTipNotification(checkMessage.toString());
				}
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (evt.getSource() instanceof TextEdit) {
			TextEdit evtSource = (TextEdit) evt.getSource();
			String key = evtSource.getKey();
			if (StringUtils.equals(key, "executeserviceconfig")) {
				// The clicked field's own entry key and current row locate the row whose service
				// and saved config are used.
				int currentRowIndex = evtSource.getModel().getEntryCurrentRowIndex(evtSource.getEntryKey());
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				DynamicObject rowData = this.getModel().getEntryRowEntity(evtSource.getEntryKey(), currentRowIndex);
				DynamicObject executeservice = rowData.getDynamicObject("executeservice");
				DynamicObject executescene = dataEntity.getDynamicObject("executescene");
				String serviceconfig = rowData.getString("executeserviceconfig");
				DynamicObject executechannel = dataEntity.getDynamicObject("executechannel");
				// These keys are the ones the RPC parameter dialog in this document reads in
				// afterCreateNewData (executechannel, entity, scene, serviceconfigstring);
				// sceneentity is sent as well.
				Map<String, Object> customMap = new HashMap<>();
				if (executechannel != null) {
					customMap.put("executechannel", executechannel.getString("id"));
				}
				DynamicObject entity = dataEntity.getDynamicObject("entity");
				if (entity != null) {
					customMap.put("entity", entity.getString("id"));
				}
				if (executescene != null) {
					customMap.put("scene", executescene.getString("id"));
					DynamicObject sceneEntity = executescene.getDynamicObject("entity");
					if (sceneEntity != null) {
						customMap.put("sceneentity", sceneEntity.getString("id"));
					}
				}
				// Nothing opens when the row has no service; the form id is the number of the
				// service's configform.
				if (executeservice != null) {
					DynamicObject configform = executeservice.getDynamicObject("configform");
					String number = configform.getString("number");
					// The saved string is sent only when non-blank, so a first-time config form
					// starts empty.
					if (serviceconfig != null && !serviceconfig.trim().isEmpty()) {
						customMap.put("serviceconfigstring", serviceconfig);
					}
					this.showParam(number, customMap);
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
		case "entity":
			// 在执行实体变更后，刷新执行操作下拉列表的可选项
			this.initOperate(false);
			break;
		case "executetype":
			// Re-applies required state and visibility from the new executetype value, using the
			// same two helpers as afterBindData.
			this.setMustInput("operateevent".equals(e.getChangeSet()[0].getNewValue().toString()));
			this.setViewEnable("operateevent".equals(e.getChangeSet()[0].getNewValue().toString()));
			break;
		default:
			break;
		}
	}

	/**
	 * 打开服务配置界面
	 *
	 * @param formId    标识
	 * @param customMap 自定义参数
	 */
	private void showParam(String formId, Map<String, Object> customMap) {
		FormShowParameter formShowParameter = new FormShowParameter();
		// 设置目标界面
		formShowParameter.setFormId(formId);
		formShowParameter.setCustomParams(customMap);
		// The form opens modal at 960 by 780 pixels, and closing it calls closedCallBack with
		// SERVICECONFIGACTION.
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 设置弹框大小
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960px");
		styleCss.setHeight("780px");
		formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
		// 设置回调，在回调中通过ActionId来标识 弹出窗口
		formShowParameter.setCloseCallBack(new CloseCallBack(this, SERVICECONFIGACTION));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (SERVICECONFIGACTION.equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			// Null or empty return data, as when the form closes through cancel, leaves the row's
			// config unchanged; otherwise the string goes into the entry's current row.
			if (returnData != null && !returnData.toString().isEmpty()) {
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
				this.getModel().setValue("executeserviceconfig", returnData, currentRowIndex);
			}
		}
	}

	/**
	 * 设置必录字段执行接口、执行操作
	 *
	 * @param isMust 是否必录
	 */
	private void setMustInput(boolean isMust) {
		// Each control is null-checked, so a layout lacking one of them is simply skipped.
		FieldEdit operatekey = (FieldEdit) this.getView().getControl("operatekey");
		if (operatekey != null) {
			operatekey.setMustInput(isMust);
		}
		FieldEdit executeinterface = (FieldEdit) this.getView().getControl("executeinterface");
		if (executeinterface != null) {
			executeinterface.setMustInput(isMust);
		}
	}

	/**
	 *
	 * 设置执行接口、执行操作的可见情况
	 *
	 * @param viewEnable 是否可见
	 */
	private void setViewEnable(boolean viewEnable) {
		this.getView().setVisible(viewEnable, "operatekey", "executeinterface");
	}

	/**
	 * 初始化操作下拉选项
	 *
	 * @param isInit true-初始化; false-刷新
	 */
	private void initOperate(boolean isInit) {
		ComboEdit operatekey = (ComboEdit) this.getView().getControl("operatekey");
		// Options are rebuilt from scratch on each call, so changing the entity drops the old
		// entity's operations.
		List<ComboItem> comboItems = new ArrayList<>();
		DynamicObject entity = this.getModel().getDataEntity().getDynamicObject("entity");
		ComboItem operate = null;
		if (entity != null) {
			// 加载实体操作
			List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entity.getString("number"));
			for (Map<String, Object> op : ops) {
				String opTypeId = (String) op.get("type");
				// Only operations whose type id OperationTypeCache reports as entity operations
				// become options.
				if (OperationTypeCache.isEntityOperation(opTypeId)) {
					String opKey = (String) op.get("key");
					Map<String, String> mapLocaleString = (Map<String, String>) op.get("name");
					// The label falls back to the bare key when no name map exists; otherwise a
					// name resolving to Save with key save shows as Save(save) and stores save as
					// the value.
					String opName = opKey;
					if (mapLocaleString != null) {
						opName = LocaleString.fromMap(mapLocaleString).toString() + "(" + opKey + ")";
					}
					operate = new ComboItem(new LocaleString(opName), opKey);
					comboItems.add(operate);
				}
			}
		}
		// With no entity the empty list clears every option.
		operatekey.setComboItems(comboItems);
	}

}
