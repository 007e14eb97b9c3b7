/*
 * Backs a dialog that edits one link relation between a source bill and a target bill and hands it
 * back to the calling form as JSON. On opening it takes the entities from the show parameters, and
 * optionally a saved JSON config, writes them to the model, then fills four dropdowns: the entry
 * list and the linking-field list for each side. Changing either entity rebuilds that side's two
 * dropdowns from entity metadata. On the OK button the model values are packed into a
 * BillLinkRelationParam and returned serialized, in the same shape as the linkconfigstring read
 * back on the next opening.
 */
package kd.scm.pbd.formplugin.billrelation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.helper.businesstracking.domain.BillLinkRelationParam;

/**
 * 单据关联关系
 *
 */
public final class PbdBillRelationModeParamPlugin extends AbstractFormPlugin {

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
		// A saved config takes precedence: its entity values overwrite those set from the plain
		// sourceentity and targetentity params above, and it also restores the linking fields and
		// the chosen entries.
		Object linkConfigString = customParams.get("linkconfigstring");
		if (linkConfigString != null) {
			BillLinkRelationParam billRelationParam = SerializationUtils.fromJsonString(linkConfigString.toString(), BillLinkRelationParam.class);
			this.getModel().setValue("targetentity", billRelationParam.getTargetEntity());
			this.getModel().setValue("sourceentity", billRelationParam.getSourceEntity());
			this.getModel().setValue("originlinkfiledkey", billRelationParam.getOriginLinkFiledKey());
			this.getModel().setValue("targetlinkfiledkey", billRelationParam.getTargetLinkFiledKey());
			this.getModel().setValue("sourceentry", billRelationParam.getSourceEntry());
			this.getModel().setValue("targetentry", billRelationParam.getTargetEntry());
		}
		// Dropdowns are built only after every value is on the model, so they follow whichever
		// entities ended up set, from the plain params or from the saved config.
		initEntryEntityValue(this.getModel().getDataEntity().getString("sourceentity.id"), "sourceentry");
		initEntryEntityValue(this.getModel().getDataEntity().getString("targetentity.id"), "targetentry");
		initOriginLinkFiledKey();
		initTargetLinkFiledKey();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Each branch rebuilds only the dropdowns that depend on the changed field; a previously
		// selected entry or link field value is not cleared here.
		String proName = e.getProperty().getName();
		if ("sourceentity".equals(proName)) {
			initEntryEntityValue(this.getModel().getDataEntity().getString("sourceentity.id"), "sourceentry");
			initOriginLinkFiledKey();
		}
		if ("targetentity".equals(proName)) {
			initEntryEntityValue(this.getModel().getDataEntity().getString("targetentity.id"), "targetentry");
			initTargetLinkFiledKey();
		}
		// Changing definelink blanks executelinkconfig on the row currently selected in
		// targetentryentity, dropping whatever config that row held.
		if ("definelink".equals(proName)) {
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex("targetentryentity");
			this.getModel().setValue("executelinkconfig", null, currentRowIndex);
		}
	}

	/**
	 * 单据体下拉
	 */
	private void initEntryEntityValue(String entityNumber, String entryFiledKey) {
		// If the control is not on the layout nothing is done. Items come from every entity type
		// whose class is exactly BillEntityType, BasedataEntityType or EntryType, so the main type
		// is listed along with its entries; e.g. display name Details with key entryentity gives
		// caption Details(entryentity) and value entryentity.
		ComboEdit comboEdit = this.getView().getControl(entryFiledKey);
		if (comboEdit != null) {
			List<ComboItem> comboItems = new ArrayList<>(1024);
			// With no entity chosen the dropdown is left empty.
			if (entityNumber == null) {
				comboEdit.setComboItems(comboItems);
				return;
			}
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

	/**
	 * 起源单据通过字段
	 */
	private void initOriginLinkFiledKey() {
		ComboEdit originlinkfiledkey = this.getView().getControl("originlinkfiledkey");
		if (originlinkfiledkey == null) {
			return;
		}
		String entityNumber = this.getModel().getDataEntity().getString("sourceentity.number");
		// With no entity chosen the dropdown is left empty.
		if (entityNumber == null) {
			originlinkfiledkey.setComboItems(new ArrayList<>());
			return;
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		List<ComboItem> comboItems = new ArrayList<>(1024);
		List<ISimpleProperty> pkList = mainEntityType.getPkList();
		// Primary key items come first, then the text, basedata and main-org fields; the empty
		// suffix means no field is dropped because of its key.
		comboItems.addAll(assemblePkProperty(pkList));
		comboItems.addAll(assembleProperty(mainEntityType.getAllFields(), ""));
		originlinkfiledkey.setComboItems(comboItems);
	}

	/**
	 * 目标单据通过字段
	 */
	private void initTargetLinkFiledKey() {
		ComboEdit targetlinkfiledkey = this.getView().getControl("targetlinkfiledkey");
		if (targetlinkfiledkey == null) {
			return;
		}
		// Mirrors initOriginLinkFiledKey for the target entity, keyed by the entity number; with
		// no entity chosen the dropdown is emptied.
		String entityNumber = this.getModel().getDataEntity().getString("targetentity.number");
		if (entityNumber == null) {
			targetlinkfiledkey.setComboItems(new ArrayList<>());
			return;
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		List<ISimpleProperty> pkList = mainEntityType.getPkList();
		List<ComboItem> comboItems = new ArrayList<>(1024);
		comboItems.addAll(assemblePkProperty(pkList));
		comboItems.addAll(assembleProperty(mainEntityType.getAllFields(), ""));
		targetlinkfiledkey.setComboItems(comboItems);
	}

	/**
	 * 组装主键字段
	 */
	private List<ComboItem> assemblePkProperty(List<ISimpleProperty> pkList) {
		// Keeps only key properties whose owner is exactly a BillEntityType or BasedataEntityType,
		// so keys owned by entries are skipped; e.g. owner Order with key id gives caption
		// Order(id) and value id.
		List<ComboItem> comboItems = new ArrayList<>(1024);
		ComboItem property = null;
		String filedkey = null;
		String name = null;
		for (ISimpleProperty simpleProperty : pkList) {
			name = "";
			filedkey = "";
			Class<?> entityClass = simpleProperty.getParent().getClass();
			if (entityClass.equals(BillEntityType.class) || entityClass.equals(BasedataEntityType.class)) {
				name = simpleProperty.getParent().getDisplayName().getLocaleValue();
				filedkey = simpleProperty.getName();
				property = new ComboItem(new LocaleString(name + '(' + filedkey + ')'), filedkey);
				comboItems.add(property);
			}
		}
		return comboItems;
	}

	/**
	 * 组装字段
	 */
	private List<ComboItem> assembleProperty(Map<String, IDataEntityProperty> typeAllFields, String suffix) {
		ComboItem property = null;
		String name;
		// Capacity is the field count, the most items the loop can add.
		List<ComboItem> comboItems = new ArrayList<>(typeAllFields.size());
		for (Map.Entry<String, IDataEntityProperty> entry : typeAllFields.entrySet()) {
			String key = entry.getKey();
			IDataEntityProperty value = entry.getValue();
			Class<?> valueClass = value.getClass();
			// True means the field is kept. Only exact TextProp, BasedataProp
			// and MainOrgProp match, and subclasses are excluded.
			boolean keptType = valueClass.equals(TextProp.class) || valueClass.equals(BasedataProp.class)
					|| valueClass.equals(MainOrgProp.class);
			// Every key ends with an empty string, so with the "" passed by both callers only the
			// type test decides.
			if (key.endsWith(suffix) && keptType) {
				name = "";
				// Fields owned by an entry get the entry's name as a prefix, e.g. entry Details
				// and field Material with key material give Details:Material(material); header
				// fields show only their own name.
				if (value.getParent().getClass().equals(EntryType.class)) {
					name = value.getParent().getDisplayName().getLocaleValue() + ':' + value.getDisplayName().getLocaleValue();
				} else {
					name = value.getDisplayName().getLocaleValue();
				}
				property = new ComboItem(new LocaleString(name + '(' + key + ')'), key);
				comboItems.add(property);
			}
		}
		return comboItems;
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
				// Each value is copied only when non-null, so fields left empty in the dialog stay
				// unset on the param.
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				BillLinkRelationParam billRelationParam = new BillLinkRelationParam();
				// Entities are stored by number rather than id.
				String targetNumber = dataEntity.getString("targetentity.number");
				if (targetNumber != null) {
					billRelationParam.setTargetEntity(targetNumber);
				}
				String sourceNumber = dataEntity.getString("sourceentity.number");
				if (sourceNumber != null) {
					billRelationParam.setSourceEntity(sourceNumber);
				}
				String originlinkfiledkey = dataEntity.getString("originlinkfiledkey");
				if (originlinkfiledkey != null) {
					billRelationParam.setOriginLinkFiledKey(originlinkfiledkey);
				}
				String targetlinkfiledkey = dataEntity.getString("targetlinkfiledkey");
				if (targetlinkfiledkey != null) {
					billRelationParam.setTargetLinkFiledKey(targetlinkfiledkey);
				}
				String sourceEntry = dataEntity.getString("sourceentry");
				if (sourceEntry != null) {
					billRelationParam.setSourceEntry(sourceEntry);
				}
				String targetEntry = dataEntity.getString("targetentry");
				if (targetEntry != null) {
					billRelationParam.setTargetEntry(targetEntry);
				}
				// The JSON string goes back to the calling form before the dialog closes; it is
				// the same format parsed from linkconfigstring when the dialog is opened again.
				this.getView().returnDataToParent(SerializationUtils.toJsonString(billRelationParam));
				this.getView().close();
			}
		}
	}
}
