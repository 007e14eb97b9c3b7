/*
 * These tests drive the standard API form, where each row of the main entry binds a third-party
 * platform API. The inputsentity tree holds the input fields of the chosen pbd_struct, copied once
 * for each main row and stamped with that row's pk in inputsentryentityid, so that only the
 * current row's mappings are on screen. struct() builds the fixture structure, open() fills the
 * tree by setting source, and pick() stands in for a tree picker closing. The shared helpers
 * fields, row and shown come from the structure form's test. Cases cover tree order, picker
 * filters, mappings kept per row through save and reload, duplicate platforms, deletions and the
 * unsaved-change check on close.
 */
package kd.scm.pbd.formplugin.apiconfig;

import static java.util.Arrays.asList;
import static kd.scm.pbd.formplugin.apiconfig.PbdStructEditPluginTest.fields;
import static kd.scm.pbd.formplugin.apiconfig.PbdStructEditPluginTest.row;
import static kd.scm.pbd.formplugin.apiconfig.PbdStructEditPluginTest.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.StringUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.formplugin.Host;

class PbdStandardApiEditPluginTest {
	/**
	 * A single instance serves both the opened view and pick(), which calls closedCallBack on it
	 * directly, so the two must be the same plugin.
	 */
	private final PbdStandardApiEditPlugin plugin = new PbdStandardApiEditPlugin();
	/**
	 * Rebuilt before every test; the last test replaces it with a structure of fixed ids.
	 */
	private DynamicObject struct;

	/** Inputs owner > name > city, contact > phone, code; output result. */
	@BeforeEach
	void struct() {
		struct = BusinessDataServiceHelper.newDynamicObject("pbd_struct");
		struct.set("type", "2");
		DynamicObjectCollection in = struct.getDynamicObjectCollection("inputsentity");
		// Each row gets a fresh generated pk, and a non-null parent argument sets its pid, which
		// links the tree.
		Object owner = ApiData.row(in, null, "inputsfieldid", "owner", "inputsfieldtype", "STRUCT").getPkValue();
		Object name = ApiData.row(in, owner, "inputsfieldid", "name", "inputsfieldname", "姓名").getPkValue();
		ApiData.row(in, name, "inputsfieldid", "city");
		Object contact = ApiData.row(in, null, "inputsfieldid", "contact").getPkValue();
		ApiData.row(in, contact, "inputsfieldid", "phone");
		// In the form's display order (contact, phone, owner, name, city, code), code sits at row
		// 5, which is why the picks below pass 5.
		ApiData.row(in, null, "inputsfieldid", "code", "inputsfieldtype", "string");
		ApiData.row(struct.getDynamicObjectCollection("outputsentity"), null, "outputsfieldid", "result");
		SaveServiceHelper.save(new DynamicObject[] {struct});
	}

	private FormView open() {
		FormView view = Host.open("pbd_standard_api", plugin);
		// Setting source after opening is what copies the structure's fields into both trees.
		view.getModel().setValue("source", struct.getPkValue());
		return view;
	}

	/**
	 * $row is the inputsentity row the picker was opened for, and key is the chosen node's field.
	 */
	private void pick(FormView view, String callBack, int row, String key) {
		Map<String, Object> data = new HashMap<>();
		data.put("$row", row);
		data.put("key", key);
		plugin.closedCallBack(new ClosedCallBackEvent(view, callBack, data));
	}

	private static String third(FormView view, String field) {
		return row(view, "inputsentity", field).getString("inputsthirdfieldid");
	}

	/**
	 * isCheckDataChange being true means closing will ask the user about unsaved data.
	 */
	private static boolean asksOnClose(PbdStandardApiEditPlugin plugin, FormView view) {
		BeforeClosedEvent e = new BeforeClosedEvent(view);
		plugin.beforeClosed(e);
		return e.isCheckDataChange();
	}

	@Test
	void sourceShowsTheStructureTreeStampedWithTheCurrentRow() {
		FormView view = open();
		// The shown order differs from the stored order: the contact subtree comes before the
		// owner subtree, and code comes last.
		assertEquals(asList("contact", "phone", "owner", "name", "city", "code"), fields(view, "inputsentity"));
		assertEquals(row(view, "inputsentity", "owner").getPkValue(), row(view, "inputsentity", "name").get("pid"));
		assertEquals(row(view, "inputsentity", "name").getPkValue(), row(view, "inputsentity", "city").get("pid"));
		assertEquals(asList("result"), fields(view, "outputsentity"));
		// Every copied field row carries the pk of main row 0, and so does a row added afterwards.
		Object mainRow = view.getModel().getEntryRowEntity("entryentity", 0).getPkValue();
		assertTrue(view.getModel().getEntryEntity("inputsentity").stream()
				.allMatch(r -> mainRow.equals(r.get("inputsentryentityid"))));
		int added = view.getModel().createNewEntryRow("inputsentity");
		assertEquals(mainRow, view.getModel().getValue("inputsentryentityid", added));

		// Clearing source empties both trees.
		view.getModel().setValue("source", null);
		assertTrue(fields(view, "inputsentity").isEmpty());
		assertTrue(fields(view, "outputsentity").isEmpty());
	}

	@Test
	void platformPickerOffersTheApisOfCreditSystems() {
		// creditApi also stores a credit system and an open credit link pointing to it.
		DynamicObject api = ApiData.creditApi("天眼查", "keyword");
		FormView view = open();
		ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) view.getControl("platformapi")).showF7(0)
				.getFormShowParameter();
		// The tree filter limits systems to those whose systype list contains credit, and the list
		// filter limits APIs to those in such a group.
		QFilter tree = f7.getTreeFilterParameter().getQFilters().get(0);
		assertEquals("systype", tree.getProperty());
		assertTrue(((List<?>) tree.getValue()).contains("credit"));
		QFilter list = f7.getListFilterParameter().getQFilters().get(0);
		assertEquals("group", list.getProperty());
		assertTrue(((List<?>) list.getValue()).contains(api.getDynamicObject("group").getPkValue()));

		// The source picker, opened for the header field with index -1, must not be limited to
		// approved records.
		ListShowParameter sourceF7 = (ListShowParameter) ((BasedataEdit) view.getControl("source")).showF7(-1)
				.getFormShowParameter();
		assertFalse(sourceF7.isShowApproved());
	}

	@Test
	void mappingsStayWithTheirRowAndAreAllSaved() {
		DynamicObject tyc = ApiData.creditApi("天眼查", "keyword", "uscc");
		DynamicObject qcc = ApiData.creditApi("企查查", "word");
		FormView view = open();
		view.getModel().setValue("platformapi", tyc.getPkValue(), 0);
		// Each node of the platform-field picker takes its text from an input's description and
		// its key from the input's field.
		view.getControl("inputsthirdfieldid").click();
		String nodes = (String) shown(view).getCustomParams().get("treenodes");
		assertTrue(nodes.contains("\"text\":\"uscc说明\",\"key\":\"uscc\""));
		// Picking uscc for row 5 (code) fills in both the third-party id and the description name.
		pick(view, "INPUTSTHIRDFIELDID_CALLBACK", 5, "uscc");
		assertEquals("uscc说明", row(view, "inputsentity", "code").getString("inputsthirdfieldname"));

		// The new main row becomes current, and its freshly copied tree has no mapping yet.
		view.invokeOperation("newentry");
		assertTrue(StringUtils.isEmpty(third(view, "code")));
		view.getModel().setValue("platformapi", qcc.getPkValue(), 1);
		pick(view, "INPUTSTHIRDFIELDID_CALLBACK", 5, "word");
		((EntryGrid) view.getControl("entryentity")).entryRowClick(0);
		assertEquals("uscc", third(view, "code"));
		((EntryGrid) view.getControl("entryentity")).entryRowClick(1);
		assertEquals("word", third(view, "code"));

		// The view shows 6 fields, but the stored bill holds 12, that is, 6 fields for each of the
		// 2 main rows, with one mapping in each copy.
		assertTrue(view.invokeOperation("save").isSuccess());
		assertEquals(6, fields(view, "inputsentity").size());
		Object pk = view.getModel().getDataEntity().getPkValue();
		DynamicObjectCollection stored = BusinessDataServiceHelper.loadSingle(pk, "pbd_standard_api")
				.getDynamicObjectCollection("inputsentity");
		assertEquals(12, stored.size());
		assertEquals(asList("uscc", "word"), stored.stream().map(r -> r.getString("inputsthirdfieldid"))
				.filter(t -> t != null && !t.isEmpty()).sorted().collect(Collectors.toList()));
		FormView again = Host.open("pbd_standard_api", pk, new PbdStandardApiEditPlugin());
		assertEquals("uscc", third(again, "code"));
		assertEquals(6, fields(again, "inputsentity").size());
	}

	@Test
	void deletingTheCurrentRowShowsTheMappingsOfTheFirst() {
		DynamicObject tyc = ApiData.creditApi("天眼查", "uscc");
		FormView view = open();
		view.getModel().setValue("platformapi", tyc.getPkValue(), 0);
		pick(view, "INPUTSTHIRDFIELDID_CALLBACK", 5, "uscc");
		view.invokeOperation("newentry");
		// Deleting current row 1 leaves row 0, whose mapping of code to uscc comes back on screen.
		view.invokeOperation("deleteentry");
		assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
		assertEquals("uscc", third(view, "code"));
	}

	@Test
	void aSecondRowOfTheSamePlatformIsRefused() {
		DynamicObject tyc = ApiData.creditApi("天眼查", "uscc");
		// A second API in the same credit system counts as the same platform, so row 1 is refused
		// and its value cleared.
		DynamicObject other = ApiData.record("pbd_extsys_api", "group", tyc.getDynamicObject("group"));
		FormView view = open();
		view.getModel().setValue("platformapi", tyc.getPkValue(), 0);
		view.invokeOperation("newentry");
		view.getModel().setValue("platformapi", other.getPkValue(), 1);
		assertEquals("已存在相同的来源第三方平台。", view.getMessages().get(0));
		assertNull(view.getModel().getValue("platformapi", 1));
	}

	@Test
	void standardPickerPutsTheFieldUnderItsParent() {
		FormView view = open();
		((EntryGrid) view.getControl("inputsentity")).selectRows(4);
		view.invokeOperation("deleteentryinputs");
		assertEquals(asList("contact", "phone", "owner", "name", "code"), fields(view, "inputsentity"));

		// Row 1 is phone, so its own node is disabled as already used, while the deleted city can
		// be picked again.
		view.getModel().setEntryCurrentRowIndex("inputsentity", 1);
		view.getControl("inputsfieldid").click();
		String nodes = (String) shown(view).getCustomParams().get("treenodes");
		assertTrue(nodes.contains("\"key\":\"phone\",\"disabled\":true"));
		assertFalse(nodes.contains("\"key\":\"city\",\"disabled\""));
		// Picking city in place of phone drops phone and puts city back under name, its parent in
		// the structure.
		pick(view, "INPUTSFIELDID_CALLBACK", 1, "city");
		assertEquals(asList("contact", "owner", "name", "city", "code"), fields(view, "inputsentity"));
		assertEquals(row(view, "inputsentity", "name").getPkValue(), row(view, "inputsentity", "city").get("pid"));

		// code already has a row, so the pick is refused with a message.
		pick(view, "INPUTSFIELDID_CALLBACK", 1, "code");
		assertEquals("该字段已经存在，请重新选择。", view.getMessages().get(0));
	}

	@Test
	void pickersWantAMainRowAndFieldsToOffer() {
		FormView view = open();
		// With no platform API on the main row the third-party picker has nothing to offer;
		// messages accumulate, so later ones are at indexes 1 and 2.
		view.getControl("inputsthirdfieldid").click();
		assertEquals("未查询到相关数据。", view.getMessages().get(0));
		// After the only main row is deleted, both the field picker and deletion of input rows are
		// refused, and no form is shown.
		view.invokeOperation("deleteentry");
		view.getControl("inputsfieldid").click();
		assertEquals("请选中一条关联第三方接口才能映射。", view.getMessages().get(1));
		assertFalse(view.invokeOperation("deleteentryinputs").isSuccess());
		assertEquals("请选中一条关联第三方接口才能删除。", view.getMessages().get(2));
		assertTrue(view.getShownForms().isEmpty());
	}

	@Test
	void editingAFieldIdClearsItsNameAndType() {
		FormView view = open();
		// Row 5 is code, typed string; changing its field id clears the type.
		view.getModel().setValue("inputsfieldid", "mobile", 5);
		assertNull(view.getModel().getValue("inputsfieldtype", 5));
	}

	@Test
	void closingAsksOnlyWithUnsavedEdits() {
		DynamicObject tyc = ApiData.creditApi("天眼查", "uscc");
		FormView view = open();
		// A new, unsaved bill asks; after save it does not, and a new mapping makes it ask again.
		assertTrue(asksOnClose(plugin, view));
		view.invokeOperation("save");
		assertFalse(asksOnClose(plugin, view));
		view.getModel().setValue("platformapi", tyc.getPkValue(), 0);
		pick(view, "INPUTSTHIRDFIELDID_CALLBACK", 5, "uscc");
		assertTrue(asksOnClose(plugin, view));
	}

	@Test
	void aBillWithoutRowsOpensOnTheStructureTree() {
		// A stored bill with a source but no field rows is filled from the structure when opened,
		// giving all 6 fields.
		DynamicObject bill = ApiData.record("pbd_standard_api", "source", struct);
		FormView view = Host.open("pbd_standard_api", bill.getPkValue(), plugin);
		assertEquals(6, fields(view, "inputsentity").size());
	}

	@Test
	void deletingEveryMappingRowOfARowIsKept() {
		FormView view = open();
		((EntryGrid) view.getControl("inputsentity")).selectRows(new int[] {0, 1, 2, 3, 4, 5}, 0);
		view.invokeOperation("deleteentryinputs");
		((EntryGrid) view.getControl("entryentity")).entryRowClick(0);
		assertTrue(fields(view, "inputsentity").isEmpty());
		view.invokeOperation("save");
		assertTrue(BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(),
				"pbd_standard_api").getDynamicObjectCollection("inputsentity").isEmpty());
	}

	@Test
	void aChildWrittenAfterAnotherTreeMovedDownStaysUnderItsParent() {
		// The ids are 9000000 plus 1 to 8, and pid 0 marks a root: f1 holds f3 (with f6 below) and
		// f8, and f2 holds f4 (with f5 below) and f7. f8 is written after all of f2's tree, yet it
		// must still end up under f1.
		struct = BusinessDataServiceHelper.newDynamicObject("pbd_struct");
		DynamicObjectCollection in = struct.getDynamicObjectCollection("inputsentity");
		long[][] idPid = {{1, 0}, {2, 0}, {3, 1}, {4, 2}, {5, 4}, {6, 3}, {7, 2}, {8, 1}};
		for (long[] r : idPid) {
			ApiData.row(in, r[1] == 0 ? null : 9000000 + r[1], "id", 9000000 + r[0], "inputsfieldid", "f" + r[0]);
		}
		SaveServiceHelper.save(new DynamicObject[] {struct});
		FormView view = open();
		assertEquals(row(view, "inputsentity", "f1").getPkValue(), row(view, "inputsentity", "f8").get("pid"));
	}
}
