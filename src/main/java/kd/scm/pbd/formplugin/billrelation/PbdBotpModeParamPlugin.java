/*
 * Backs a dialog for a BOTP relation between a source and a target bill, carrying the two entities
 * and their chosen entries but no linking fields. On opening it writes the entities from the show
 * parameters, lets a saved JSON config in linkconfigstring override them, then fills the source
 * and target entry dropdowns from entity metadata. There is no property-changed handling here, so
 * the entry dropdowns are built once when the data is created. The OK button packs the model
 * values into a BillBotpRelationParam and returns it to the caller as JSON.
 */
package kd.scm.pbd.formplugin.billrelation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.helper.businesstracking.domain.BillBotpRelationParam;

/**
 * 单据BOTP模式
 *
 */
public final class PbdBotpModeParamPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok", "btncancel" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object sourceentity = customParams.get("sourceentity");
		if (sourceentity != null) {
			this.getModel().setValue("sourceentity", sourceentity);
		}
		Object targetentity = customParams.get("targetentity");
		if (targetentity != null) {
			this.getModel().setValue("targetentity", targetentity);
		}
		// The saved config's execute entities replace any set from the plain params, and it also
		// restores the chosen entries.
		Object linkConfigString = customParams.get("linkconfigstring");
		if (linkConfigString != null) {
			BillBotpRelationParam billRelationParam = SerializationUtils.fromJsonString(linkConfigString.toString(), BillBotpRelationParam.class);
			this.getModel().setValue("targetentity", billRelationParam.getExecuteTargetEntity());
			this.getModel().setValue("sourceentity", billRelationParam.getExecuteSourceEntity());
			this.getModel().setValue("sourceentry", billRelationParam.getSourceEntry());
			this.getModel().setValue("targetentry", billRelationParam.getTargetEntry());
		}
		// Runs after all values are set so the dropdowns follow the final entities.
		initEntryEntityValue(this.getModel().getDataEntity().getString("sourceentity.id"), "sourceentry");
		initEntryEntityValue(this.getModel().getDataEntity().getString("targetentity.id"), "targetentry");
	}

	/**
	 * 单据体下拉
	 */
	private void initEntryEntityValue(String entityNumber, String entryFiledKey) {
		ComboEdit comboEdit = this.getView().getControl(entryFiledKey);
		if (comboEdit != null) {
			// Items come from every entity type whose class is exactly BillEntityType,
			// BasedataEntityType or EntryType, each captioned as the display name with its key in
			// brackets and valued by that key.
			List<ComboItem> comboItems = new ArrayList<>(1024);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			Map<String, EntityType> entityTypeAllEntities = mainEntityType.getAllEntities();
			ComboItem property = null;
			for (Map.Entry<String, EntityType> entry : entityTypeAllEntities.entrySet()) {
				EntityType entityType = entry.getValue();
				String entryKey = entry.getKey();
				Class<?> entityClass = entityType.getClass();
				if (entityClass.equals(BillEntityType.class) || entityClass.equals(BasedataEntityType.class)
						|| entityClass.equals(EntryType.class)) {
					String name = entityType.getDisplayName().getLocaleValue();
					property = new ComboItem(new LocaleString(name + '(' + entryKey + ')'), entryKey);
					comboItems.add(property);
				}
			}
			comboEdit.setComboItems(comboItems);
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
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
				// Only non-null values are copied; the entities are stored by number through the
				// execute setters.
				BillBotpRelationParam billRelationParam = new BillBotpRelationParam();
				String targetNumber = dataEntity.getString("targetentity.number");
				if (targetNumber != null) {
					billRelationParam.setExecuteTargetEntity(targetNumber);
				}
				String sourceNumber = dataEntity.getString("sourceentity.number");
				if (sourceNumber != null) {
					billRelationParam.setExecuteSourceEntity(sourceNumber);
				}
				String sourceEntry = dataEntity.getString("sourceentry");
				if (sourceEntry != null) {
					billRelationParam.setSourceEntry(sourceEntry);
				}
				String targetEntry = dataEntity.getString("targetentry");
				if (targetEntry != null) {
					billRelationParam.setTargetEntry(targetEntry);
				}
				// Returns the JSON to the caller and closes; the same format is parsed from
				// linkconfigstring when the dialog is reopened.
				this.getView().returnDataToParent(SerializationUtils.toJsonString(billRelationParam));
				this.getView().close();
			}
		}
	}
}
