/*
 * Drives PbdStructEditPlugin through a hosted "pbd_struct" form and checks the tree entries it
 * builds. Setting type, source and entitycode fills the outputs tree. Clicking a field-id opens
 * "pbd_select_prop" with JSON tree nodes, and each test returns the chosen key by calling
 * closedCallBack itself. Imported JSON text fills the inputs or outputs tree in the same way. The
 * helpers read each entry by its field-id column, so assertions check row order, parent links
 * through "pid", and types.
 */
package kd.scm.pbd.formplugin.apiconfig;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.mvc.form.FormView;
import kd.scm.pbd.formplugin.Host;

class PbdStructEditPluginTest {
	/**
	 * The view is opened with this same instance, so the callbacks the tests call on it reach the
	 * plugin that opened the picker.
	 */
	private final PbdStructEditPlugin plugin = new PbdStructEditPlugin();

	@BeforeAll
	static void forms() {
		// Registers the source forms by number and caption once, before any test;
		// pbd_business_info carries the bill, shareholder and holderchange entities the tests
		// select.
		ApiData.entityObject("pbd_business_info", "企业信息");
		ApiData.entityObject("pbd_supplier_monitor", "供应商监控");
	}

	/** A struct of the business info form: header, shareholder and its change entry on the outputs side. */
	private FormView entityStruct() {
		// The order is needed: type 1 first, then source, then entitycode. A test below shows that
		// setting source rebuilds the outputs and resets entitycode to "bill", so setting
		// entitycode first would lose the chosen entities.
		FormView view = Host.open("pbd_struct", plugin);
		view.getModel().setValue("type", "1");
		view.getModel().setValue("source", "pbd_business_info");
		view.getModel().setValue("entitycode", "bill,shareholder,holderchange");
		return view;
	}

	static List<String> fields(FormView view, String entry) {
		// Derives the field-id column from the entry key, e.g. "outputsentity" becomes
		// "outputsfieldid" and "inputsentity" becomes "inputsfieldid"; returns one value per row,
		// in row order.
		String field = entry.replace("entity", "fieldid");
		return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
	}

	static DynamicObject row(FormView view, String entry, String key) {
		// Finds the first row whose field id equals key; callers pass only keys they expect to be
		// present.
		return view.getModel().getEntryEntity(entry).get(fields(view, entry).indexOf(key));
	}

	static FormShowParameter shown(FormView view) {
		// The last shown form is the most recently opened picker or dialog.
		return view.getShownForms().get(view.getShownForms().size() - 1);
	}

	/**
	 * Imitates a picker closing: "$row" names the entry row the choice is for, "key" is the chosen
	 * field, and callBack tells the plugin which picker answered.
	 */
	private void pick(FormView view, String callBack, int row, String key) {
		Map<String, Object> data = new HashMap<>();
		data.put("$row", row);
		data.put("key", key);
		plugin.closedCallBack(new ClosedCallBackEvent(view, callBack, data));
	}

	@Test
	void sourceFillsTheOutputsAndEntityCodesAddTheirEntityTrees() {
		FormView view = Host.open("pbd_struct", plugin);
		view.getModel().setValue("type", "1");
		view.getModel().setValue("source", "pbd_business_info");
		// Choosing a source alone resets entitycode to "bill" and lists only the header fields,
		// while the combo offers all three entities of the form.
		assertEquals("bill", view.getModel().getValue("entitycode"));
		assertEquals(asList("suppliername", "creditcode", "regcapital"), fields(view, "outputsentity"));
		assertEquals(asList("bill", "shareholder", "holderchange"), ((MulComboEdit) view.getControl("entitycode"))
				.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));

		// Each added entity is appended as a row of its own, followed by its fields.
		view.getModel().setValue("entitycode", "bill,shareholder,holderchange");
		assertEquals(asList("suppliername", "creditcode", "regcapital", "shareholder", "holder", "ratio",
				"holderchange", "changedate"), fields(view, "outputsentity"));
		DynamicObject shareholder = row(view, "outputsentity", "shareholder");
		// An entity row is an array STRUCT whose children point to it through pid.
		assertEquals("STRUCT", shareholder.getString("outputsfieldtype"));
		assertTrue(shareholder.getBoolean("outputsisarray"));
		assertEquals("PU", shareholder.getString("outputskeystatus"));
		assertEquals(shareholder.getPkValue(), row(view, "outputsentity", "ratio").get("pid"));
		assertEquals("decimal", row(view, "outputsentity", "ratio").getString("outputsfieldtype"));
		assertEquals(row(view, "outputsentity", "holderchange").getPkValue(),
				row(view, "outputsentity", "changedate").get("pid"));
		// Indexes 3 and 6 in the list above are the shareholder and holderchange rows, the two
		// rows that have children; sorting makes the check independent of the order of expansion.
		int[] expanded = ((TreeEntryGrid) view.getControl("outputsentity")).getExpanded();
		Arrays.sort(expanded);
		assertArrayEquals(new int[] {3, 6}, expanded);
	}

	@Test
	void savedStructOpensWithItsTreesAndChoices() {
		FormView view = entityStruct();
		view.invokeOperation("save");
		// Reopens the saved record by primary key with a fresh plugin, so the entity combo and the
		// tree must be rebuilt from the stored values alone.
		FormView again = Host.open("pbd_struct", view.getModel().getDataEntity().getPkValue(), new PbdStructEditPlugin());
		assertEquals("bill,shareholder,holderchange", again.getModel().getValue("entitycode"));
		assertEquals(fields(view, "outputsentity"), fields(again, "outputsentity"));
		assertEquals(3, ((MulComboEdit) again.getControl("entitycode")).getComboItems().size());
	}

	@Test
	void pickerOffersMissingFieldsAndPutsThePickedOneUnderItsEntity() {
		FormView view = entityStruct();
		((EntryGrid) view.getControl("outputsentity")).selectRows(5);
		// Row 5 is "ratio" (suppliername 0, creditcode 1, regcapital 2, shareholder 3, holder 4,
		// ratio 5); after deleting it the grid must stay expanded.
		view.invokeOperation("deleteentryoutputs");
		assertFalse(fields(view, "outputsentity").contains("ratio"));
		assertFalse(((TreeEntryGrid) view.getControl("outputsentity")).isCollapse());

		// The current row becomes the "$row" the picker is opened for.
		view.getModel().setEntryCurrentRowIndex("outputsentity", 0);
		view.getControl("outputsfieldid").click();
		assertEquals("pbd_select_prop", shown(view).getFormId());
		assertEquals(0, shown(view).getCustomParams().get("$row"));
		String nodes = (String) shown(view).getCustomParams().get("treenodes");
		// The removed field is offered again as an enabled node under its entity, and fields still
		// present are sent disabled.
		assertTrue(nodes.contains("{\"id\":\"ratio\",\"text\":\"ratio\",\"key\":\"ratio\",\"parentid\""));
		assertTrue(nodes.contains("\"key\":\"suppliername\",\"disabled\":true"));

		// The picked field replaces row 0, so suppliername is gone. It is appended last, but its
		// pid points to shareholder, so the tree nesting comes from pid and not from row position.
		pick(view, "OUTPUTSFIELDID_CALLBACK", 0, "ratio");
		assertEquals(asList("creditcode", "regcapital", "shareholder", "holder", "holderchange", "changedate", "ratio"),
				fields(view, "outputsentity"));
		assertEquals(row(view, "outputsentity", "shareholder").getPkValue(),
				row(view, "outputsentity", "ratio").get("pid"));
	}

	@Test
	void inputPickerOffersTheInputFieldSet() {
		FormView view = entityStruct();
		// The input picker draws on a different field set from the outputs: creditcode is offered
		// and regcapital is not.
		view.getControl("inputsfieldid").click();
		String nodes = (String) shown(view).getCustomParams().get("treenodes");
		assertTrue(nodes.contains("creditcode"));
		assertFalse(nodes.contains("regcapital"));

		// A row must exist at index 0 before a choice can be written into it.
		view.getModel().createNewEntryRow("inputsentity");
		pick(view, "INPUTSFIELDID_CALLBACK", 0, "creditcode");
		DynamicObject row = row(view, "inputsentity", "creditcode");
		assertEquals("信用代码", row.getString("inputsfieldname"));
		assertEquals("kingdee", row.getString("inputskeyisv"));
		assertEquals("PU", row.getString("inputskeystatus"));

		// After the source changes, the picker rebuilds its tree for the new form: a single root
		// "0" with that form's one field under it.
		view.getModel().setValue("source", "pbd_supplier_monitor");
		view.getControl("inputsfieldid").click();
		assertEquals("{\"id\":\"0\",\"text\":\"单据\",\"children\":[{\"id\":\"suppliername\",\"text\":\"suppliername\","
				+ "\"key\":\"suppliername\",\"parentid\":\"0\"}]}", shown(view).getCustomParams().get("treenodes"));
	}

	@Test
	void pickerWantsAnEntityStructWithItsFormAndRefusesPresentFields() {
		FormView view = Host.open("pbd_struct", plugin);
		// With no type chosen, the click only shows a message asking for type "entity" and points
		// type "structure" to the import function.
		view.getControl("outputsfieldid").click();
		assertEquals("请选择类型为“实体”后再点击，类型为“结构”请使用导入结构功能。", view.getMessages().get(0));
		view.getModel().setValue("type", "1");
		// With type 1 but no source, the click throws and opens nothing.
		KDBizException e = assertThrows(KDBizException.class, () -> view.getControl("outputsfieldid").click());
		assertEquals("请先配置元数据。", e.getMessage());
		assertTrue(view.getShownForms().isEmpty());

		view.getModel().setValue("source", "pbd_business_info");
		// A key already in the tree is refused with a second message, and the rows stay unchanged.
		pick(view, "OUTPUTSFIELDID_CALLBACK", 0, "regcapital");
		assertEquals("该字段已经存在，请重新选择。", view.getMessages().get(1));
		assertEquals(asList("suppliername", "creditcode", "regcapital"), fields(view, "outputsentity"));
	}

	@Test
	void structureTypeHidesTheFormAndEmptiesTheTrees() {
		FormView view = entityStruct();
		// Switching to type 2 clears and hides source, shows the import button and empties the
		// outputs tree.
		view.getModel().setValue("type", "2");
		assertNull(view.getModel().getValue("source"));
		assertFalse(view.isVisible("source"));
		assertTrue(view.isVisible("inputsimportstruts"));
		assertTrue(fields(view, "outputsentity").isEmpty());
	}

	@Test
	void editingAFieldIdClearsItsNameAndType() {
		FormView view = entityStruct();
		// Changing row 2's field id clears the name and type that belonged to the old field.
		view.getModel().setValue("outputsfieldid", "capital", 2);
		DynamicObject row = view.getModel().getEntryRowEntity("outputsentity", 2);
		assertNull(row.get("outputsfieldname"));
		assertNull(row.get("outputsfieldtype"));
	}

	@Test
	void importFillsTheTreeFromTheKeysTypesAndNestingOfJson() {
		FormView view = Host.open("pbd_struct", plugin);
		view.getModel().setValue("type", "2");
		// The import button opens "pbd_import_struct"; its JSON comes back as return data under
		// the button key.
		view.getControl("advcon_inputs").itemClick("inputsimportstruts", "inputsimportstruts");
		assertEquals("pbd_import_struct", shown(view).getFormId());
		plugin.closedCallBack(new ClosedCallBackEvent(view, "inputsimportstruts",
				"{\"code\":\"x\",\"price\":1.5,\"count\":3,\"ok\":true,\"items\":[{\"sku\":\"a\"}],\"owner\":{\"name\":\"n\"}}"));
		// Rows follow the JSON depth first, children right after their parent. The types follow
		// the values: "x" gives string, 1.5 decimal, 3 string, true boolean; an array of objects
		// gives an array STRUCT and an object gives a plain STRUCT.
		assertEquals(asList("code", "price", "count", "ok", "items", "sku", "owner", "name"), fields(view, "inputsentity"));
		assertEquals(asList("string", "decimal", "string", "boolean", "STRUCT", "string", "STRUCT", "string"),
				view.getModel().getEntryEntity("inputsentity").stream().map(r -> r.getString("inputsfieldtype"))
						.collect(Collectors.toList()));
		assertTrue(row(view, "inputsentity", "items").getBoolean("inputsisarray"));
		assertFalse(row(view, "inputsentity", "owner").getBoolean("inputsisarray"));
		assertEquals(row(view, "inputsentity", "items").getPkValue(), row(view, "inputsentity", "sku").get("pid"));
		assertEquals(row(view, "inputsentity", "owner").getPkValue(), row(view, "inputsentity", "name").get("pid"));
		assertEquals("PU", row(view, "inputsentity", "name").getString("inputskeystatus"));
	}

	@Test
	void importOfAnArrayTakesTheKeysOfItsFirstElement() {
		FormView view = Host.open("pbd_struct", plugin);
		// The callback works without the dialog having been opened. Only the first element's keys
		// are used, so "z" from the second element is absent.
		plugin.closedCallBack(new ClosedCallBackEvent(view, "outputsimportstruts", "[{\"a\":1,\"b\":{\"c\":true}},{\"z\":1}]"));
		assertEquals(asList("a", "b", "c"), fields(view, "outputsentity"));
		// Top-level rows carry pid 0.
		assertEquals(0L, row(view, "outputsentity", "b").get("pid"));
		assertEquals(row(view, "outputsentity", "b").getPkValue(), row(view, "outputsentity", "c").get("pid"));
	}

	@Test
	void anEntityCodeWithoutASourceLeavesLaterChangesLive() {
		FormView view = Host.open("pbd_struct", plugin);
		view.getModel().setValue("type", "1");
		// Set before any source, this entitycode must not block the later source change from
		// filling the outputs.
		view.getModel().setValue("entitycode", "bill");
		view.getModel().setValue("source", "pbd_business_info");
		assertEquals(asList("suppliername", "creditcode", "regcapital"), fields(view, "outputsentity"));
	}

	@Test
	void aThirdLevelEntityNestsUnderItsParentUnderItsOwnParent() {
		ApiData.entityObject("tst_nested", "nested");
		FormView view = Host.open("pbd_struct", plugin);
		view.getModel().setValue("type", "1");
		view.getModel().setValue("source", "tst_nested");
		// Only bill and grandchild are chosen, yet top and child come before grandchild and
		// child's pid is top's row, so a deep entity brings its chain of parent rows with it.
		view.getModel().setValue("entitycode", "bill,grandchild");
		assertEquals(asList("top", "child", "grandchild", "note"), fields(view, "outputsentity"));
		assertEquals(row(view, "outputsentity", "top").getPkValue(), row(view, "outputsentity", "child").get("pid"));
	}
}
