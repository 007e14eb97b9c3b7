/*
 * Tests the search forms against the in-memory EsEngine and DataStore. It covers the check form's
 * mapping display, paged search, returned filter and query field picker, the settings tree editor,
 * the output template filled from indexed goods, and the property select tree. Each test starts
 * with empty indexes, and EsData supplies a config whose index entity is the output template.
 */
package kd.scm.pbd.formplugin;

import static kd.scm.pbd.formplugin.EsData.INDEX;
import static kd.scm.pbd.formplugin.EsData.esConfig;
import static kd.scm.pbd.formplugin.EsData.map;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.scm.common.es.EsEngine;
import kd.scm.common.es.storage.EsFilterField;

class EsSearchFormsTest {

	/**
	 * Clearing before each test keeps documents from other tests from changing totals.
	 */
	@BeforeEach
	void emptyIndexes() {
		EsEngine.clear();
	}

	/**
	 * Stores a mapping property record, whose saved result serves as the queryfield basedata
	 * value.
	 */
	private static Object mapping(String number) {
		DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("pbd_esmapping_property");
		mapping.set("number", number);
		return DataStore.save(mapping);
	}

	/**
	 * Opens the check form with the config id under PbdEsCheckEdit.ES_CONFIG_ID.
	 */
	private static FormView check(DynamicObject config) {
		return Host.open("pbd_escheck", new PbdEsCheckEdit(), PbdEsCheckEdit.ES_CONFIG_ID, config.getPkValue());
	}

	private static JSONObject shown(FormView view) {
		return JSON.parseObject(((CodeEdit) view.getControl("codeeditap")).getText());
	}

	@Test
	void checkMappingShowsTheIndexMappingOnlyWithAConfig() {
		EsEngine.putMapping(INDEX, map("properties", map("goodsname", map("type", "text"))));
		// Without a config id, check_mapping leaves the editor empty.
		FormView noConfig = Host.open("pbd_escheck", new PbdEsCheckEdit());
		noConfig.invokeOperation("check_mapping");
		assertNull(((CodeEdit) noConfig.getControl("codeeditap")).getText());
		FormView view = check(esConfig(null));
		view.invokeOperation("check_mapping");
		assertEquals("text", shown(view).getJSONObject("properties").getJSONObject("goodsname").getString("type"));
	}

	@Test
	void searchShowsTheMatchingPage() {
		// Four documents: ids 1–3 are named "phone 1" to "phone 3", and id 4 is "desk".
		for (int i = 1; i <= 4; i++) {
			EsEngine.putDocument(INDEX, map("goodsid", i, "goodsname", i < 4 ? "phone " + i : "desk"));
		}
		DynamicObject config = esConfig(null);
		FormView view = check(config);
		IDataModel model = view.getModel();
		model.setValue("queryfield", mapping("goodsname"));
		// The uppercase "PHONE" still matches all three phones.
		model.setValue("value", "PHONE");
		// With pagesize 2, page 1 holds only the third match, so pages count from 0: page 0 holds
		// phones 1 and 2.
		model.setValue("pagenum", 1);
		model.setValue("pagesize", 2);
		view.invokeOperation("search");
		JSONObject result = shown(view);
		assertEquals(3, result.getIntValue("total"));
		assertEquals("phone 3", result.getJSONArray("dataList").getJSONObject(0).getString("goodsname"));
		assertEquals(1, result.getJSONArray("dataList").size());
		// The shown result carries no "targetDyn".
		assertNull(result.get("targetDyn"));

		model.setValue("queryfield", mapping("goodsid"));
		// goodsid >= 3 matches ids 3 and 4, so the total is 2.
		model.setValue("qcp", ">=");
		model.setValue("value", "3");
		model.setValue("pagenum", 0);
		view.invokeOperation("search");
		assertEquals(2, shown(view).getIntValue("total"));
		// The "like" comparison is rejected with KDBizException.
		model.setValue("qcp", "like");
		assertThrows(KDBizException.class, () -> view.invokeOperation("search"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void returnFilterHandsBackTheFieldWithMatchByDefault() {
		// No config is needed here. The filter takes the default qcp "match", carries the typed
		// value, and closes the form.
		FormView view = Host.open("pbd_escheck", new PbdEsCheckEdit());
		view.getModel().setValue("queryfield", mapping("goodsname"));
		view.getModel().setValue("value", "phone");
		view.invokeOperation("returnfilter");
		EsFilterField filter = ((List<EsFilterField>) view.getReturnData()).get(0);
		assertEquals("goodsname", filter.getField());
		assertEquals("match", filter.getQcp());
		assertArrayEquals(new Object[] {"phone"}, filter.getValues());
		assertTrue(view.isClosed());
	}

	@Test
	void queryFieldPickerOffersTheMappingsOfTheIndexEntity() {
		DynamicObject config = esConfig(null);
		// showF7(-1) yields a filter that limits the mapping picker to the config's index entity
		// id.
		assertEquals("indexentity.id = " + config.getString("indexentity.id"), ((BasedataEdit) check(config)
				.getControl("queryField")).showF7(-1).getCustomQFilters().get(0).toString());
	}

	/**
	 * Joins one column of the tree entry rows with commas.
	 */
	private static String column(IDataModel model, String field) {
		return model.getEntryEntity("treeentryentity").stream().map(r -> r.getString(field))
				.collect(Collectors.joining(","));
	}

	@Test
	void settingsShowAsATreeWithTheFixedKeysLocked() {
		// The nested settings are flattened depth first: index, its two keys, merge, then merge's
		// two keys.
		FormView view = Host.open("pbd_essetting", new PbdEsSettingEdit(), "setting", "{\"index\":{\"number_of_shards\""
				+ ":\"1\",\"number_of_replicas\":2,\"merge\":{\"reclaim_deletes_weight\":2.5,\"enabled\":true}}}");
		IDataModel model = view.getModel();
		assertEquals("index,number_of_shards,number_of_replicas,merge,reclaim_deletes_weight,enabled",
				column(model, "fieldkey"));
		// Objects are typed STRUCT. The string "1" and the integer 2 are both typed string, while
		// 2.5 is decimal and true is boolean.
		assertEquals("STRUCT,string,string,STRUCT,decimal,boolean", column(model, "fieldtype"));
		// STRUCT rows have an empty value.
		assertEquals(",1,2,,2.5,true", column(model, "fieldvalue"));
		List<DynamicObject> rows = model.getEntryEntity("treeentryentity");
		// pid links each child row to its parent row: number_of_replicas to index, and enabled to
		// merge.
		assertEquals(rows.get(0).getPkValue(), rows.get(2).get("pid"));
		assertEquals(rows.get(3).getPkValue(), rows.get(5).get("pid"));
		TreeEntryGrid grid = view.getControl("treeentryentity");
		// Only the number_of_replicas row stays unlocked, including among the nested merge keys.
		assertEquals(Arrays.asList(true, true, false, true, true, true),
				Arrays.asList(0, 1, 2, 3, 4, 5).stream().map(grid::isRowLock).collect(Collectors.toList()));
	}

	@Test
	void updateSettingWritesBackOnlyTheUpdatableKeys() {
		EsEngine.updateSettings(INDEX, map("index", map("number_of_shards", "1", "number_of_replicas", "1")));
		FormView view = Host.open("pbd_essetting", new PbdEsSettingEdit(), "setting",
				JSON.toJSONString(EsEngine.getSettings(INDEX)), "esconfigid", esConfig(null).getPkValue());
		// Row 1 is number_of_shards, set to 5, and row 2 is number_of_replicas, set to 2. Only
		// replicas is written back, so shards keeps 1.
		view.getModel().setValue("fieldvalue", "5", 1);
		view.getModel().setValue("fieldvalue", "2", 2);
		view.invokeOperation("update_setting");
		assertEquals(map("index", map("number_of_shards", "1", "number_of_replicas", "2")), EsEngine.getSettings(INDEX));
	}

	@Test
	void outputTemplateIsFilledFromTheFirstGoods() {
		// The config is stored under the fixed id 1001.
		esConfig(1001L);
		// Of the documents with goodsid 0, 7 and 8, the template takes goods 7 with its two entry
		// rows.
		EsEngine.putDocument(INDEX, map("goodsid", 0, "goodsname", "none"));
		EsEngine.putDocument(INDEX, map("goodsid", 7, "goodsname", "phone", "supplier_id", 55L, "entryentity",
				Arrays.asList(map("unit", "pcs", "price", 2.5), map("unit", "box", "price", 20))));
		EsEngine.putDocument(INDEX, map("goodsid", 8, "goodsname", "desk"));
		IDataModel model = Host.open(INDEX, new PbdEsOutputTplEdit()).getModel();
		assertEquals(7L, model.getValue("goodsid"));
		assertEquals("phone", model.getValue("goodsname"));
		assertEquals(55L, model.getValue("supplier_id"));
		assertEquals(2, model.getEntryRowCount("entryentity"));
		assertEquals("box", model.getValue("unit", 1));
		// The price 2.5 is filled as a BigDecimal, and the second row's unit is "box".
		assertEquals(new BigDecimal("2.5"), model.getValue("price", 0));
	}

	@Test
	void outputTemplateStaysBlankWithoutGoods() {
		// With no documents, goodsname is "" and the entry has no rows.
		esConfig(1001L);
		IDataModel model = Host.open(INDEX, new PbdEsOutputTplEdit()).getModel();
		assertEquals("", model.getValue("goodsname"));
		assertEquals(0, model.getEntryRowCount("entryentity"));
	}

	@Test
	void propertyTreeReturnsTheClickedNode() {
		// Tree node ids are dotted paths such as entryentity.price and supplier.id.
		FormView view = Host.open("pbd_property_select", new PbdPropertySelectPlugin(), "entityNumber", INDEX);
		TreeView tree = view.getControl("treeviewap");
		TreeNode root = tree.getNodes().get(0);
		assertNotNull(root.getTreeNode("entryentity.price"));
		assertNotNull(root.getTreeNode("supplier.id"));
		// Clicking the " " node neither returns data nor closes the view.
		tree.treeNodeClick(INDEX, " ");
		assertFalse(view.isClosed());
		// Clicking esconfig.name returns that node, whose text is its last segment, and closes the
		// view.
		tree.treeNodeClick(INDEX, "esconfig.name");
		TreeNode node = (TreeNode) view.getReturnData();
		assertEquals("esconfig.name", node.getId());
		assertEquals("name", node.getText());
		assertTrue(view.isClosed());
	}
}
