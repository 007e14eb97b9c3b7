/*
 * Exercises the search index configuration form, the mapping property form and the data sync
 * trigger form through their plugins. Most tests choose an index entity first. The filter grid,
 * the mapping and aggregation pickers, the property tree and nested mappings all depend on that
 * choice. Results are read from the model, from the filters a picker applies, and from the forms
 * the view was asked to show. Saved records are reopened by primary key to check that filter
 * conditions and event choices survive the round trip.
 */
package kd.scm.pbd.formplugin.edit;

import static kd.scm.pbd.formplugin.EsData.INDEX;
import static kd.scm.pbd.formplugin.EsData.entityObject;
import static kd.scm.pbd.formplugin.EsData.esConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.scm.pbd.formplugin.EsData;
import kd.scm.pbd.formplugin.Host;

class EsConfigFormsTest {

	@BeforeEach
	void emptyStore() {
		DataStore.clear();
	}

	/**
	 * Filter grid that follows the entity chosen in indexentity.
	 */
	private static FilterGrid grid(FormView view) {
		return view.getControl("filtergridap");
	}

	@Test
	void indexEntityBuildsTheFilterColumnsAndResetsKeyAndRows() {
		FormView view = Host.open("pbd_esconfig", new PbdEsConfigEdit());
		IDataModel model = view.getModel();
		// An entry row is added first, so the test can see that changing the index entity empties
		// the entry.
		model.createNewEntryRow("entryentity");
		model.setValue("indexentity", entityObject(INDEX).getPkValue());
		assertEquals(INDEX, grid(view).getEntityNumber());
		// Filter columns also cover fields of the entity's entries, named with the entry prefix,
		// such as entryentity.price.
		assertTrue(grid(view).getFilterColumns().stream().anyMatch(c -> "entryentity.price".equals(c.get("fieldName"))));
		assertEquals(INDEX, model.getValue("indexkey"));
		assertEquals(0, model.getEntryRowCount("entryentity"));
	}

	@Test
	void filterConditionIsSavedAndShownAgain() {
		FormView view = Host.open("pbd_esconfig", new PbdEsConfigEdit());
		view.getModel().setValue("indexentity", entityObject(INDEX).getPkValue());
		FilterCondition condition = new FilterCondition();
		// One row filters goodsid by 5; after saving, a fresh view must rebuild both the grid
		// entity and this condition from the stored record.
		condition.getFilterRow().add(EsData.map("FieldName", "goodsid", "Value", "5"));
		grid(view).SetValue(condition);
		view.invokeOperation("save");
		FormView again = Host.open("pbd_esconfig", view.getModel().getDataEntity().getPkValue(), new PbdEsConfigEdit());
		assertEquals(INDEX, grid(again).getEntityNumber());
		assertEquals("goodsid", grid(again).getFilterGridState().getFilterCondition().getFilterRow().get(0).get("FieldName"));
	}

	@Test
	void mappingAndAggregationPickersNeedTheIndexEntityAndKeepToIt() {
		FormView view = Host.open("pbd_esconfig", new PbdEsConfigEdit());
		// Before an index entity is chosen, opening the mapping picker throws instead of showing a
		// list.
		assertThrows(KDBizException.class, () -> ((BasedataEdit) view.getControl("esmapping")).showF7(-1));
		DynamicObject entity = entityObject(INDEX);
		view.getModel().setValue("indexentity", entity.getPkValue());
		for (String key : new String[] {"esmapping", "esaggregation"}) {
			// Both pickers restrict their list to records whose index entity has the chosen id.
			assertEquals("indexentity.id = " + entity.getPkValue(),
					((BasedataEdit) view.getControl(key)).showF7(-1).getCustomQFilters().get(0).toString());
		}
		List<Object> aggregations = new ArrayList<>();
		// One aggregation points at the index entity and one at another entity, so the filter can
		// be shown to keep just the first.
		for (DynamicObject index : new DynamicObject[] {entity, entityObject("pbd_esconfig")}) {
			DynamicObject aggregation = BusinessDataServiceHelper.newDynamicObject("pbd_esaggregation");
			aggregation.set("indexentity", index);
			aggregations.add(DataStore.save(aggregation));
		}
		// Index 1 is the aggregation picker, shown after the mapping picker in the loop; the
		// refused call above added no form.
		ListShowParameter picker = (ListShowParameter) view.getShownForms().get(1);
		// Runs the picker's own filters against the store and expects only the aggregation on the
		// chosen entity.
		assertEquals(aggregations.subList(0, 1), DataStore.list(picker.getBillFormId(), picker.getListFilterParameter()
				.getQFilters().toArray(new QFilter[0])).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
	}

	@Test
	void testSearchAndSyncTriggersOpenTheirForms() {
		Object id = esConfig(null).getPkValue();
		FormView view = Host.open("pbd_esconfig", id, new PbdEsConfigEdit());
		// Invoked in this order, the two operations fill shown forms 0 and 1.
		view.invokeOperation("testsearch");
		view.invokeOperation("data_sync_trigger");
		FormShowParameter check = view.getShownForms().get(0);
		assertEquals("pbd_escheck", check.getFormId());
		assertEquals(id, check.getCustomParam("esConfigId"));
		ListShowParameter list = (ListShowParameter) view.getShownForms().get(1);
		assertEquals("pbd_data_sync_trigger", list.getBillFormId());
		// The trigger list is limited to triggers of this configuration by its id.
		assertEquals("esconfig.id = " + id, list.getListFilterParameter().getQFilters().get(0).toString());
	}

	/**
	 * Choosing the index entity is the setup every mapping form test needs before picking fields.
	 */
	private static IDataModel mappingForm(FormView view) {
		view.getModel().setValue("indexentity", entityObject(INDEX).getPkValue());
		return view.getModel();
	}

	@Test
	void mappingFieldIsPickedFromThePropertyTree() {
		PbdEsMappingPropertyEdit plugin = new PbdEsMappingPropertyEdit();
		FormView view = Host.open("pbd_esmapping_property", plugin);
		TextEdit field = view.getControl("mappingfield");
		// With no index entity, clicking opens no tree form.
		field.click();
		assertTrue(view.getShownForms().isEmpty());
		mappingForm(view);
		field.click();
		assertEquals(INDEX, view.getShownForms().get(0).getCustomParam("entityNumber"));
		// The node's second argument fills both number and mappingfield, and its third fills name.
		plugin.closedCallBack(new ClosedCallBackEvent(view, "pbd_esmapping_property",
				new TreeNode(INDEX, "goodsname", "goods name")));
		assertEquals("goodsname", view.getModel().getValue("number"));
		assertEquals("goods name", view.getModel().getValue("name"));
		assertEquals("goodsname", view.getModel().getValue("mappingfield"));
	}

	private static List<DynamicObject> children(DynamicObject subEntity) {
		return DataStore.list("pbd_esmapping_property", new QFilter("indexentity", "=", subEntity.getPkValue()));
	}

	@Test
	void nestedOnAReferenceCreatesAuditedChildMappings() {
		DynamicObject subEntity = entityObject("pbd_esconfig");
		IDataModel model = mappingForm(Host.open("pbd_esmapping_property", new PbdEsMappingPropertyEdit()));
		// esconfig is a reference to the pbd_esconfig entity, so choosing nested for it creates
		// child mappings under that entity.
		model.setValue("mappingfield", "esconfig");
		model.setValue("datatype", "nested");
		List<DynamicObject> children = children(subEntity);
		// Child fields carry the parent field as prefix; these are the first two in store order.
		assertEquals("esconfig.number,esconfig.name", children.stream().limit(2).map(c -> c.getString("mappingfield"))
				.collect(Collectors.joining(",")));
		// Children are stored with keyword type, the plain field name and audited status C.
		assertEquals("keyword", children.get(1).getString("datatype"));
		assertEquals("name", children.get(1).getString("name"));
		assertEquals("C", children.get(1).getString("billstatus"));
		// Leaving nested clears the nests reference.
		model.setValue("datatype", "keyword");
		assertNull(model.getValue("nests"));
	}

	@Test
	void nestedFitsOnlyReferencesAndEntries() {
		DynamicObject subEntity = entityObject("pbd_esconfig");
		FormView view = Host.open("pbd_esmapping_property", new PbdEsMappingPropertyEdit());
		IDataModel model = mappingForm(view);
		model.setValue("datatype", "keyword");
		model.setValue("mappingfield", "goodsname");
		// goodsname is a plain field, so nested is refused, the type reverts to keyword and a
		// message is shown.
		model.setValue("datatype", "nested");
		assertEquals("keyword", model.getValue("datatype"));
		assertEquals(Collections.singletonList("该映射字段不支持嵌套类型。"), view.getMessages());
		// An entry field accepts nested but creates no children under pbd_esconfig.
		model.setValue("mappingfield", "entryentity");
		model.setValue("datatype", "nested");
		assertEquals("nested", model.getValue("datatype"));
		assertTrue(children(subEntity).isEmpty());
		// Switching to the reference field while the type is already nested creates the children
		// then.
		model.setValue("mappingfield", "esconfig");
		assertFalse(children(subEntity).isEmpty());
		// Moving to a plain field resets the type from nested to keyword.
		model.setValue("mappingfield", "goodsid");
		assertEquals("keyword", model.getValue("datatype"));
	}

	@Test
	void nestsPickerKeepsToTheReferencedEntity() {
		FormView view = Host.open("pbd_esmapping_property", new PbdEsMappingPropertyEdit());
		BasedataEdit nests = view.getControl("nests");
		// With no index entity, the nests picker is cancelled.
		assertTrue(nests.showF7(-1).isCancel());
		mappingForm(view).setValue("mappingfield", "esconfig");
		assertEquals("indexentity.number = pbd_esconfig", nests.showF7(-1).getCustomQFilters().get(0).toString());
	}

	@Test
	void nestedBeforeAMappingFieldIsRefused() {
		FormView view = Host.open("pbd_esmapping_property", new PbdEsMappingPropertyEdit());
		IDataModel model = mappingForm(view);
		// With an index entity but no mapping field, the nests picker still opens, yet choosing
		// nested is refused.
		assertFalse(((BasedataEdit) view.getControl("nests")).showF7(-1).isCancel());
		model.setValue("datatype", "nested");
		assertEquals(Collections.singletonList("该映射字段不支持嵌套类型。"), view.getMessages());
	}

	@Test
	void eventTriggerMirrorsTheConfigAndOffersItsIndexOperations() {
		DynamicObject config = esConfig(null);
		FormView view = Host.open("pbd_data_sync_trigger", new PbdEsDataSyncTriggerEdit());
		IDataModel model = view.getModel();
		// Type and event are set before the config, so the config change can be seen clearing the
		// event.
		model.setValue("trigger_type", "event");
		model.setValue("events", "save");
		model.setValue("esconfig", config.getPkValue());
		// Number and name are copied from the stored config.
		assertEquals("goods", model.getValue("number"));
		assertEquals("goods search", model.getValue("name"));
		assertNull(model.getValue("events"));
		List<String> operations = Arrays.asList("save", "audit");
		ComboEdit events = view.getControl("events");
		// The offered events are save and audit, in that order; the same list is rebuilt when the
		// saved trigger is reopened.
		assertEquals(operations, events.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
		DataStore.save(model.getDataEntity());
		FormView again = Host.open("pbd_data_sync_trigger", model.getDataEntity().getPkValue(),
				new PbdEsDataSyncTriggerEdit());
		events = again.getControl("events");
		assertEquals(operations, events.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
	}

	@Test
	void scheduleIsEditedInTheCronDialog() {
		PbdEsDataSyncTriggerEdit plugin = new PbdEsDataSyncTriggerEdit();
		FormView view = Host.open("pbd_data_sync_trigger", plugin);
		view.getModel().setValue("schedule", "0 0 1 * * ?");
		((TextEdit) view.getControl("schedule")).click();
		// Clicking the field opens the cron dialog seeded with the current expression.
		FormShowParameter cron = view.getShownForms().get(0);
		assertEquals("isc_cron_expression", cron.getFormId());
		assertEquals("0 0 1 * * ?", cron.getCustomParam("cron_expr"));
		// Closing with no data keeps the old expression; closing with a map sets schedule from its
		// cron_expr entry.
		plugin.closedCallBack(new ClosedCallBackEvent(view, "schedule", null));
		assertEquals("0 0 1 * * ?", view.getModel().getValue("schedule"));
		plugin.closedCallBack(new ClosedCallBackEvent(view, "schedule", Collections.singletonMap("cron_expr", "0 0 2 * * ?")));
		assertEquals("0 0 2 * * ?", view.getModel().getValue("schedule"));
	}
}
