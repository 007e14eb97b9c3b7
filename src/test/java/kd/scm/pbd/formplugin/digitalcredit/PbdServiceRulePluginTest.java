/*
 * Tests the rule-configuration page, which receives a billid list of programme pks. It locks each
 * programme while open and builds a tree node for each API row. It fills the input and output
 * mapping grids from the standard API and saves the picks as a pbd_service_rule_config whose id is
 * the API row's pk. It also covers refusing preset programmes, a changed purpose and a missing
 * billid. Extra pages get a fresh plugin, while pick sends its callbacks to the shared plugin.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.formplugin.Host;
import kd.scm.pbd.formplugin.apiconfig.ApiData;

class PbdServiceRulePluginTest {
	private final CreditData data = new CreditData();
	private final PbdServiceRulePlugin plugin = new PbdServiceRulePlugin();

	/**
	 * billid is a list of the given programmes' pks, in argument order.
	 */
	private FormView open(PbdServiceRulePlugin rulePlugin, DynamicObject... programmes) {
		return Host.open("pbd_service_rule", rulePlugin, "billid",
				asList(programmes).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
	}

	private static Object entry(DynamicObject programme, int row) {
		return programme.getDynamicObjectCollection("apiassosettingentity").get(row).getPkValue();
	}

	private static List<String> column(FormView view, String entry, String field) {
		return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
	}

	/**
	 * The config id is the API row's pk, so loading by that pk counts whether the entry has been
	 * saved: 0 or 1.
	 */
	private static int configs(Object entry) {
		return BusinessDataServiceHelper.loadFromCache(new Object[] {entry}, "pbd_service_rule_config").size();
	}

	/**
	 * Acts as the field picker closing: $row is the target row and key is the chosen field. The
	 * field name also serves as the callback's action id.
	 */
	private void pick(FormView view, String field, int row, String key) {
		Map<String, Object> picked = new HashMap<>();
		picked.put("$row", row);
		picked.put("key", key);
		plugin.closedCallBack(new ClosedCallBackEvent(view, field, picked));
	}

	/**
	 * Checks that the most recent form is the field picker and returns its treenodes JSON text.
	 */
	private static String treenodes(FormView view) {
		FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
		assertEquals("pbd_select_prop", shown.getFormId());
		return (String) shown.getCustomParams().get("treenodes");
	}

	@Test
	void openingLocksTheProgrammeAndFillsTheGridsFromTheStandardApi() {
		DynamicObject programme = data.programme(false, "B");
		FormView view = open(plugin, programme);
		TreeView tree = view.getControl("tv_rules");
		// The node text joins the scene, programme, bill entity, operator and standard API names
		// with underscores. Focus starts on the node of API row 0.
		TreeNode node = tree.getNodes().get(0).getChildren().get(0);
		assertEquals("供应商准入_准入校验_企业信息_audit_企业查询", node.getText());
		assertEquals(String.valueOf(entry(programme, 0)), tree.getFocusNode().getId());
		assertEquals("audit", view.getModel().getValue("operator"));
		assertEquals(data.standardApi.getPkValue(), view.getModel().getValue("standardapi_id"));
		// Input rows come out as nested paths built from the parent rows. The platform
		// descriptions come from inputsthirdfieldname and are empty where none was set.
		assertEquals(asList("company", "company.shareholder", "company.shareholder.holder", "suppliername"),
				column(view, "inputsfieldmap", "inputsourcefield"));
		assertEquals(asList("", "", "holdername", "keyword"), column(view, "inputsfieldmap", "inputplatfielddesc"));
		assertEquals(asList("capital"), column(view, "outputsfieldmap", "outputplatfielddesc"));
		// Purpose B opens the field-map tab and disables the check-data tab.
		assertEquals("tbpage_fieldmap", ((Tab) view.getControl("tbctrl_design")).getCurrentTab());
		assertFalse(view.isEnabled("tbpage_checkdata"));

		// While the first view is open, a second open throws the lock message. Closing the view
		// releases the lock, and the reopened page again shows 4 input rows.
		KDBizException locked = assertThrows(KDBizException.class, () -> open(new PbdServiceRulePlugin(), programme));
		assertEquals("准入校验正在进行业务规则配置，请稍后再试。", locked.getMessage());
		view.close();
		assertEquals(4, open(new PbdServiceRulePlugin(), programme).getModel().getEntryRowCount("inputsfieldmap"));
	}

	@Test
	void aProgrammeLockedElsewhereLeavesNoLockOnThoseOpenedWithIt() {
		DynamicObject free = data.programme(false, "B");
		DynamicObject taken = data.programme(false, "B");
		open(new PbdServiceRulePlugin(), taken);
		FormShowParameter both = new FormShowParameter();
		both.setFormId("pbd_service_rule");
		both.setCustomParam("billid", asList(free.getPkValue(), taken.getPkValue()));
		// Opening free and taken together fails. The failed page is found by its page id and
		// closed, after which free opens, so the failure left free unlocked while taken stays
		// locked by the first page.
		assertThrows(KDBizException.class, () -> new FormView(both, new PbdServiceRulePlugin()));
		FormView.find(both.getPageId()).close();
		open(new PbdServiceRulePlugin(), free);
		assertThrows(KDBizException.class, () -> open(new PbdServiceRulePlugin(), taken));
	}

	@Test
	void pickedFieldsAreSavedAsTheConfigOfTheEntry() {
		DynamicObject programme = data.programme(false, "B");
		FormView view = open(plugin, programme);
		// Clearing the description on row 3 also clears its source field and platform description.
		view.getModel().setValue("inputsourcefielddesc", "", 3);
		assertNull(view.getModel().getValue("inputsourcefield", 3));
		assertNull(view.getModel().getValue("inputplatfielddesc", 3));
		view.getModel().setEntryCurrentRowIndex("inputsfieldmap", 3);
		view.getControl("inputsourcefielddesc").click();
		// holder, still used by row 2, is offered disabled. suppliername, freed by clearing row 3,
		// is offered enabled, and picking it brings back keyword.
		assertTrue(treenodes(view).contains("\"key\":\"holder\",\"disabled\":true"));
		assertFalse(treenodes(view).contains("\"key\":\"suppliername\",\"disabled\""));
		pick(view, "inputsourcefielddesc", 3, "suppliername");
		assertEquals("keyword", view.getModel().getValue("inputplatfielddesc", 3));
		// Picking suppliername again for row 1 is refused as a duplicate of row 3.
		pick(view, "inputsourcefielddesc", 1, "suppliername");
		assertEquals("该字段已经存在，请重新选择。", view.getMessages().get(0));

		view.getControl("inputtargetfieldname").click();
		assertTrue(treenodes(view).startsWith("{\"id\":\"0\",\"text\":\"企业信息\""));
		// The target picker's tree is rooted at the entity name. Picking ratio on row 1 stores the
		// path shareholder.ratio.
		pick(view, "inputtargetfieldname", 1, "ratio");
		assertEquals("shareholder.ratio", view.getModel().getValue("inputtargetfield", 1));

		view.invokeOperation("save");
		assertEquals("保存成功。", view.getMessages().get(1));
		DynamicObject config = BusinessDataServiceHelper.loadSingle(entry(programme, 0), "pbd_service_rule_config");
		assertEquals(programme.getPkValue(), config.get("billid"));
		assertEquals("C", config.getString("billstatus"));
		// The saved config has status C and an eight-digit billno, and billid holds the
		// programme's pk.
		assertTrue(config.getString("billno").matches("\\d{8}"));
		assertEquals("shareholder.ratio", config.getDynamicObjectCollection("inputsfieldmap").get(1)
				.getString("inputtargetfield"));

		view.close();
		FormView again = open(new PbdServiceRulePlugin(), programme);
		// Reopening loads the saved config: row 1 keeps its target, and the billno stays the same.
		assertEquals(asList("", "shareholder.ratio", "", ""), column(again, "inputsfieldmap", "inputtargetfield"));
		assertEquals(asList("", "", "holdername", "keyword"), column(again, "inputsfieldmap", "inputplatfielddesc"));
		assertEquals(config.getString("billno"), again.getModel().getValue("billno"));
	}

	@Test
	void switchingEntriesSavesTheCurrentOneAndShowsTheOther() {
		DynamicObject programme = data.programme(false, "B", "A");
		FormView view = open(plugin, programme);
		TreeView tree = view.getControl("tv_rules");
		// Clicking row 1's node first saves row 0's config, then shows row 1 with purpose A on the
		// check-data tab and empties the field-map grid.
		tree.treeNodeClick("0", String.valueOf(entry(programme, 1)));
		assertEquals(1, configs(entry(programme, 0)));
		assertEquals("A", view.getModel().getValue("ruletype"));
		assertEquals("tbpage_checkdata", ((Tab) view.getControl("tbctrl_design")).getCurrentTab());
		assertEquals(asList("company", "company.shareholder", "company.shareholder.holder", "suppliername"),
				column(view, "inputscheckdata", "inputsrcrulefield"));
		assertEquals(0, view.getModel().getEntryRowCount("inputsfieldmap"));
		// Clicking the root node "0" leaves focus on the current entry.
		tree.treeNodeClick("", "0");
		assertEquals(String.valueOf(entry(programme, 1)), tree.getFocusNode().getId());
	}

	@Test
	void presetProgrammesCannotBeEdited() {
		DynamicObject normal = data.programme(false, "B");
		DynamicObject programme = data.programme(true, "B");
		FormView view = open(plugin, normal, programme);
		TreeView tree = view.getControl("tv_rules");
		assertTrue(view.isEnabled("baritemap"));
		// Leaving the normal programme saves its config. The preset programme's entry disables the
		// map and new-entry controls, and leaving it saves nothing.
		tree.treeNodeClick("0", String.valueOf(entry(programme, 0)));
		assertEquals(1, configs(entry(normal, 0)));
		assertFalse(view.isEnabled("baritemap"));
		assertFalse(view.isEnabled("newentry_fin"));
		tree.treeNodeClick("0", String.valueOf(entry(normal, 0)));
		assertEquals(0, configs(entry(programme, 0)));
		assertTrue(view.isEnabled("newentry_fin"));
	}

	@Test
	void aChangedPurposeAsksToConfigureAgain() {
		DynamicObject programme = data.programme(false, "B");
		// A stored config with purpose A on an entry whose purpose is now B triggers the question.
		// Yes rebuilds the 4 input rows and Cancel closes the page. Opening again afterwards does
		// not throw, so closing released the lock.
		ApiData.record("pbd_service_rule_config", "id", entry(programme, 0), "ruletype", "A");
		FormView view = open(plugin, programme);
		assertEquals("接口用途发生变化，需要重新配置业务规则，如不需要，请退出修改接口用途后再次配置。", view.getMessages().get(0));
		plugin.confirmCallBack(new MessageBoxClosedEvent(view, "RULETYPECHANGE_COMFIRM", MessageBoxResult.Yes));
		assertEquals(4, view.getModel().getEntryRowCount("inputsfieldmap"));
		plugin.confirmCallBack(new MessageBoxClosedEvent(view, "RULETYPECHANGE_COMFIRM", MessageBoxResult.Cancel));
		assertTrue(view.isClosed());
		open(new PbdServiceRulePlugin(), programme);
	}

	@Test
	void thePageWantsAProgramme() {
		// Without a billid the page refuses to open and throws.
		KDBizException e = assertThrows(KDBizException.class, () -> Host.open("pbd_service_rule", plugin));
		assertEquals("请选择业务规则。", e.getMessage());
	}
}
