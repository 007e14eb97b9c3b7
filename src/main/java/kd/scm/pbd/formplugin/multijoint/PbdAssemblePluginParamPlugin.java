/*
 * Backs a dialog that sets up an integration plugin parameter and sends it back to the form that
 * opened it. When the dialog opens, it copies the entity, scene, channel and a serialized
 * ScMultiPluginParamArgs from the custom params into the fields. It also fills the valueproperty
 * combo with the scene entity's combo fields and the valueoption combo with the chosen field's
 * items. Clicking executeplugin opens a plugin list, and the row picked there is written back in
 * closedCallBack. OK is validated in beforeClick, then click serializes the fields to JSON and
 * returns them.
 */
package kd.scm.pbd.formplugin.multijoint;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.scm.common.helper.multisystemjoint.param.ScMultiPluginParamArgs;
import kd.scm.pbd.formplugin.formhelper.PbdMultiJointShowParamHelper;

public final class PbdAssemblePluginParamPlugin extends AbstractFormPlugin {

	/**
	 * Action id given to the plugin list's CloseCallBack and matched in closedCallBack, so that
	 * only the list's return is treated as a plugin choice.
	 */
	private static final String EXECUTEPLUGINACTION = "executepluginaction";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both buttons go through beforeClick, where OK is validated, and then through click,
		// where the result is built or the dialog is closed.
		this.addClickListeners(new String[] { "btnok", "btncancel" });
		// The null check skips registration when the form has no executeplugin control; once
		// registered, clicking the field opens the plugin list.
		TextEdit executePlugin = this.getControl("executeplugin");
        if (executePlugin != null) {
            executePlugin.addClickListener(this);
        }
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		
		// 获取从场景配置传来的参数，并回写
		//执行动态实体
		Object executeentity = customParams.get("entity");
		// The custom param key is entity, while the model field is executeentity.
		if (executeentity != null) {
			this.getModel().setValue("executeentity", executeentity);
		}
		//执行场景
		Object executeScene = customParams.get("scene");
		if (executeScene != null) {
			// The scene must be set before executescene.entity.number is read. initValueProperty
			// runs here so that valueproperty already has combo items when a saved value is
			// restored below.
			this.getModel().setValue("executescene", executeScene);
			this.initValueProperty(this.getModel().getDataEntity().getString("executescene.entity.number"));
		}
		
		//执行渠道
		Object executechannel = customParams.get("executechannel");
		if (executechannel != null) {
			this.getModel().setValue("executechannel", executechannel);
		}
		
		//集成插件
        Object serviceConfigString = customParams.get("serviceconfigstring");
		if (serviceConfigString != null) {
			// The JSON has the same format that click produces on OK, so a saved configuration
			// goes full circle through this dialog.
			ScMultiPluginParamArgs scMultipluginParamArgs = SerializationUtils.fromJsonString(serviceConfigString.toString(), ScMultiPluginParamArgs.class);
			String executePluginString = scMultipluginParamArgs.getExecutePlugin();
			if (StringUtils.isNotBlank(executePluginString)) {
				this.getModel().setValue("executeplugin", executePluginString);
			}
			
			//单据处理属性
			String valueproperty = (String) scMultipluginParamArgs.getCustomConfigMapValue("valueproperty");
			if (valueproperty != null) {
				// The valueoption combo is filled from the restored property before valueoption
				// itself is restored below. Otherwise the saved option would have no matching
				// item.
				this.getModel().setValue("valueproperty", valueproperty);
				String sceneEntityNumber = this.getModel().getDataEntity().getString("executescene.entity.number");
				//查询到属性可能值
				this.initValeOptions(sceneEntityNumber, valueproperty);
			}
			
			//处理属性可能值
			String valueoption = (String) scMultipluginParamArgs.getCustomConfigMapValue("valueoption");
			if (valueoption != null) {
				// Restored last, once valueproperty and its option list are in place.
				this.getModel().setValue("valueoption", valueoption);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//处理渠道，场景，集成实体
		this.getView().setEnable(false, "executeentity", "executechannel", "executescene");
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if (StringUtils.equals(propertyName, "executeplugin")) {
			try {
				// Only the first change set entry is read. If the field is cleared, newValue is
				// null and toString throws, so the failure notification is shown. In either case
				// the typed value stays in the field.
				Object newValue = e.getChangeSet()[0].getNewValue();
				// Any exception while resolving the type name counts as a failed deployment check,
				// and its message goes into the notification.
				TypesContainer.getOrRegister(newValue.toString());
				this.getView().showTipNotification(ResManager.loadKDString("插件部署检查成功。", "PbdAssemblePluginParamPlugin_0", "scm-pbd-formplugin", new Object[0]));
			} catch (Exception ex) {
				this.getView().showErrorNotification(ResManager.loadKDString("插件部署检查失败，{0}", "PbdAssemblePluginParamPlugin_1", "scm-pbd-formplugin", new Object[] {ex.getLocalizedMessage()}));
			}
		}
		if (StringUtils.equals(propertyName, "valueproperty")) {
			// An option chosen for the previous property no longer applies.
			this.getModel().setValue("valueoption", null);
			Object newValue = e.getChangeSet()[0].getNewValue();
			// When the property is cleared, the option list keeps its previous items, but the
			// option value has already been reset above.
			if (newValue != null) {
				String sceneEntityNumber = this.getModel().getDataEntity().getString("executescene.entity.number");
				//查询到属性可能值
				this.initValeOptions(sceneEntityNumber, newValue.toString());
			}
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);

		if (evt.getSource() instanceof Button) {
			Button button = (Button) evt.getSource();
			String buttonKey = button.getKey();
			if ("btnok".equals(buttonKey)) {

				StringBuilder checkMessage = new StringBuilder();
				DynamicObject dataEntity = this.getModel().getDataEntity();
				//插件名称
				String executePlugin = dataEntity.getString("executeplugin");
				// Only the plugin name is required. checkMessage collects the labels of missing
				// fields, so more fields could be appended here before the single message is
				// shown.
				if (executePlugin == null || executePlugin.trim().isEmpty()) {
					checkMessage.append(ResManager.loadKDString("插件名称", "PbdAssemblePluginParamPlugin_2", "scm-pbd-formplugin", new Object[0]));
				}

				if (checkMessage.length() > 0) {
					// Cancelling stops the click handler from running for OK, so nothing is
					// returned and the dialog stays open.
					evt.setCancel(true);
					this.getView().showMessage(ResManager.loadKDString("必录检查失败", "PbdAssemblePluginParamPlugin_3", "scm-pbd-formplugin", new Object[0]), checkMessage.toString(), MessageTypes.Business);
				}
			}
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button button = (Button) source;
			String buttonKey = button.getKey();
			if ("btnok".equals(buttonKey)) {
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				ScMultiPluginParamArgs multiPluginParamArgs = new ScMultiPluginParamArgs();
				//插件名称
				multiPluginParamArgs.setExecutePlugin(dataEntity.getString("executeplugin"));
                //单据处理属性
				String valueproperty = dataEntity.getString("valueproperty");
				//属性可能值
				String valueoption = dataEntity.getString("valueoption");
				// The property and option are saved only as a pair. If either is missing, neither
				// is written, and the next time the dialog opens neither is restored.
				if (valueproperty != null && valueoption != null) {
					multiPluginParamArgs.putCustomConfigMap("valueproperty", valueproperty);
					multiPluginParamArgs.putCustomConfigMap("valueoption", valueoption);
				}
			
				// The parent receives this JSON string as the close return data.
				this.getView().returnDataToParent(SerializationUtils.toJsonString(multiPluginParamArgs));
				this.getView().close();
			} else if ("btncancel".equals(buttonKey)) {
				this.getView().close();
			}
		}
		// This is a separate check rather than an else branch, because text field clicks come from
		// a TextEdit, not a Button.
		if (evt.getSource() instanceof TextEdit) {
			TextEdit evtSource = (TextEdit) evt.getSource();
			String key = evtSource.getKey();
			if (StringUtils.equals(key, "executeplugin")) {
				this.showJointScenePluginList();
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (EXECUTEPLUGINACTION.equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
				// Only the first selected row is used. Its name becomes the plugin value, which
				// then runs the deployment check in propertyChanged.
				if (listSelectedRows.size() > 0) {
					ListSelectedRow listSelectedRow = listSelectedRows.get(0);
					this.getModel().setValue("executeplugin", listSelectedRow.getName());
				}
			}
		}
	}

	private void showJointScenePluginList() {
		DynamicObject dataEntity = getModel().getDataEntity();

		DynamicObject executechannel = dataEntity.getDynamicObject("executechannel");
		// These stay empty strings when no channel or scene is set, and they are passed to the
		// helper as they are.
		String channeltypeId = "";
		String sceneId = "";
		if (executechannel != null) {
			channeltypeId = executechannel.getString("jointchanneltype.id");
		}

		DynamicObject executescene = dataEntity.getDynamicObject("executescene");
		if (executescene != null) {
			sceneId = executescene.getString("id");
		}

		// The CloseCallBack carries EXECUTEPLUGINACTION back to this plugin's closedCallBack.
		ListShowParameter listShowParameter = PbdMultiJointShowParamHelper.showJointScenePluginList(channeltypeId, sceneId, new CloseCallBack(this, EXECUTEPLUGINACTION));

		this.getView().showForm(listShowParameter);
	}
	
	/**
	 * 装配属性属性值
	 *
	 * @param typeAllFields 待装配的属性
	 * @param suffix 属性标识需匹配的后缀
	 * @return 下拉项列表
	 */
	@SuppressWarnings("rawtypes")
	private List<ComboItem> assembleProperty(Map<String, IDataEntityProperty> typeAllFields, String suffix) {
		// Each key ending with suffix becomes one item; an empty suffix matches every key. A field
		// inside an entry gets the entry name as a prefix. For example, key status under entry
		// entryentity is stored as entryentity.status, with the label
		// DisplayName(entryentity.status).
		ComboItem property = null;
		List<ComboItem> comboItems = new ArrayList<ComboItem>(typeAllFields.size());
		for (Entry<String, IDataEntityProperty> entry : typeAllFields.entrySet()) {
			String key = entry.getKey();
			if (key.endsWith(suffix)) {
				IDataEntityProperty value = entry.getValue();
				if (value.getParent() instanceof EntryType) {
					key = value.getParent().getName() + "." + key;
				}
				property = new ComboItem(new LocaleString(value.getDisplayName() + "(" + key + ")"), key);
				comboItems.add(property);
			}
		}
		return comboItems;
	}

	private void initValueProperty(String sceneEntityNumber) {
		//单据处理属性
		@SuppressWarnings("rawtypes")
		ComboEdit valueproperty = this.getControl("valueproperty");
		// A blank scene entity number leaves the combo without items.
		if (sceneEntityNumber == null || sceneEntityNumber.trim().isEmpty()) {
			return;
		}
		// Only ComboProp fields are kept, so valueproperty can offer only combo fields.
		MainEntityType mainEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(sceneEntityNumber);

		Map<String, IDataEntityProperty> typeAllFields = new HashMap<>(1024);
		Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
		for (Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
			if (entry.getValue() instanceof ComboProp) {
				typeAllFields.put(entry.getKey(), entry.getValue());
			}
		}
		//装配所有的属性值
		valueproperty.setComboItems(this.assembleProperty(typeAllFields, ""));
	}
	
	private void initValeOptions(String sceneEntityNumber, String handleFiled) {
		//属性可能值
		@SuppressWarnings("rawtypes")
		ComboEdit valueoption = this.getControl("valueoption");
		if (sceneEntityNumber == null || sceneEntityNumber.trim().isEmpty()) {
			return;
		}
		// A blank property leaves the option combo as it is.
		if (handleFiled == null || handleFiled.trim().isEmpty()) {
			return;
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sceneEntityNumber);
		// The entry prefix that assembleProperty added is stripped before the lookup, so
		// entryentity.status is looked up as status. A field that is missing or is not a combo
		// fails the instanceof check below, and the option combo is then left unchanged.
		DynamicProperty handlepropertyType = (DynamicProperty) mainEntityType.getAllFields().get(handleFiled.substring(handleFiled.lastIndexOf('.') + 1));
		if (handlepropertyType instanceof ComboProp) {
			List<ComboItem> assembleHandleValues = this.assembleHandleValues((ComboProp) handlepropertyType);
			//装配处理属性值
			valueoption.setComboItems(assembleHandleValues);
		}
	}
	
	private List<ComboItem> assembleHandleValues(ComboProp comboProp) {
		List<ComboItem> comboItemList = new ArrayList<>();
		ComboItem property = null;
		// A null property, or one without combo items, yields an empty list rather than null.
		if (comboProp == null) {
			return comboItemList;
		}
		@SuppressWarnings("rawtypes")
		List<ValueMapItem> comboItems = comboProp.getComboItems();
		if (comboItems == null) {
			return comboItemList;
		}
		for (ValueMapItem valueMapItem : comboItems) {
			// The label shows the item name with its stored value, for example Approved(C). Only
			// the value C is kept as the option.
			property = new ComboItem(new LocaleString(valueMapItem.getName() + "(" +valueMapItem.getValue() + ")"), valueMapItem.getValue());
			comboItemList.add(property);
		}
		return comboItemList;
	}
}
