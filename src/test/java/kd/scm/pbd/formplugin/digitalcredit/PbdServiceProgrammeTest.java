/*
 * Tests the service-programme edit and list plugins on a fresh CreditData per test. It covers how
 * choosing a connection fills the applicable orgs and limits the org and API pickers, and how a
 * refused group-wide, include-subordinate, duplicate-org or duplicate-API edit leaves a message
 * and is rolled back. It also covers what save requires and stores, and how rule configuration,
 * enable and new are gated. Edit views open through Host and share one plugin unless an
 * independent view is needed, and list views are built with their rows already selected.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.formplugin.Host;
import kd.scm.pbd.formplugin.apiconfig.ApiData;

class PbdServiceProgrammeTest {
	/**
	 * This initializer runs for each test instance, so each test works on its own orgs, connection
	 * and APIs.
	 */
	private final CreditData data = new CreditData();
	private final PbdServiceProgrammeEditPlugin plugin = new PbdServiceProgrammeEditPlugin();

	/**
	 * Setting link copies the connection's org rows into orgentity, which most tests below rely
	 * on.
	 */
	private FormView linked() {
		FormView view = Host.open("pbd_service_programme", plugin);
		view.getModel().setValue("link", data.link.getPkValue());
		return view;
	}

	private static List<Object> orgs(IDataModel model) {
		// companyorg_id holds the stored id of the base-data field, so the results compare against
		// pk values.
		return model.getEntryEntity("orgentity").stream().map(r -> r.get("companyorg_id")).collect(Collectors.toList());
	}

	private static ListView list(Object... pks) {
		return list(new PbdServiceProgrammeListPlugin(), pks);
	}

	private static ListView list(PbdServiceProgrammeListPlugin listPlugin, Object... pks) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("pbd_service_programme");
		ListView list = new ListView(parameter, listPlugin);
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		for (Object pk : pks) {
			rows.add(new ListSelectedRow(pk));
		}
		list.setSelectedRows(rows);
		return list;
	}

	private static FormShowParameter shown(FormView view) {
		// Forms are appended as they are shown, so the last entry is the most recent one.
		return view.getShownForms().get(view.getShownForms().size() - 1);
	}

	@Test
	void linkGivesTheOrgsAndTheBillGivesTheOperators() {
		FormView view = linked();
		// The connection's rows come over in order: east with its subordinates, then west alone.
		assertEquals(asList(data.east.getPkValue(), data.west.getPkValue()), orgs(view.getModel()));
		assertTrue((Boolean) view.getModel().getValue("includesuborg", 0));
		view.getModel().setValue("billentity", "pbd_business_info");
		// The operator choices depend on the chosen bill entity, and choosing an operator copies
		// its value into operatorname.
		assertEquals(asList("save", "audit"), ((ComboEdit) view.getControl("operator")).getComboItems().stream()
				.map(ComboItem::getValue).collect(Collectors.toList()));
		view.getModel().setValue("operator", "audit");
		assertEquals("audit", view.getModel().getValue("operatorname"));
	}

	@Test
	void groupWideNeedsAGroupWideLink() {
		FormView view = Host.open("pbd_service_programme", plugin);
		view.getModel().setValue("wholegroup", true);
		// Without a connection, group-wide is refused. With a connection that is not group-wide,
		// it is refused with a different message and reset to false.
		assertEquals("请先选择连接配置。", view.getMessages().get(0));
		view.getModel().setValue("link", data.link.getPkValue());
		view.getModel().setValue("wholegroup", true);
		assertEquals("连接配置不支持集团统一的业务方案。", view.getMessages().get(1));
		assertFalse((Boolean) view.getModel().getValue("wholegroup"));

		// Switching to a group-wide connection turns wholegroup on by itself and hides the org
		// panel.
		view.getModel().setValue("link", data.link(true).getPkValue());
		assertTrue((Boolean) view.getModel().getValue("wholegroup"));
		assertFalse(view.isVisible("pl_orgentity"));
		// Turning group-wide off and on again leaves no org rows, and save still succeeds without
		// any.
		view.getModel().setValue("wholegroup", false);
		view.getModel().setValue("wholegroup", true);
		assertTrue(orgs(view.getModel()).isEmpty());
		assertTrue(view.invokeOperation("save").isSuccess());
	}

	@Test
	void orgRowsMayNotOverlapNorIncludeWhatTheLinkLeavesOut() {
		FormView view = linked();
		// The new row gets index 2, after east and west. Shanghai lies under east, which already
		// includes subordinates, so it counts as a duplicate and is cleared.
		int row = view.getModel().createNewEntryRow("orgentity");
		view.getModel().setValue("companyorg", data.shanghai.getPkValue(), row);
		assertEquals("组织或下级组织不允许重复。", view.getMessages().get(0));
		assertNull(view.getModel().getValue("companyorg", row));
		// Row 1 is west, which the connection gives without subordinates, so including them there
		// is refused and reset.
		view.getModel().setValue("includesuborg", true, 1);
		assertEquals("连接配置不支持包含下级的业务方案。", view.getMessages().get(1));
		assertFalse((Boolean) view.getModel().getValue("includesuborg", 1));

		// A separate plugin instance is used so this unlinked view does not share state with the
		// linked one.
		FormView unlinked = Host.open("pbd_service_programme", new PbdServiceProgrammeEditPlugin());
		row = unlinked.getModel().createNewEntryRow("orgentity");
		unlinked.getModel().setValue("companyorg", data.east.getPkValue(), row);
		unlinked.getModel().setValue("includesuborg", true, row);
		assertEquals("请先选择连接配置。", unlinked.getMessages().get(0));
		assertFalse((Boolean) unlinked.getModel().getValue("includesuborg", row));
	}

	@Test
	void saveWantsAnOrgInEveryRowAndKeepsTheOrgsItAppliesTo() {
		FormView view = linked();
		// An empty org row makes save fail, and no pk is assigned.
		view.getModel().createNewEntryRow("orgentity");
		assertFalse(view.invokeOperation("save").isSuccess());
		assertEquals("适用组织配置不能为空。", view.getMessages().get(0));
		assertNull(view.getModel().getDataEntity().getPkValue());

		// After the empty row at index 2 is removed, save succeeds. applyorg expands
		// east-with-subordinates to {east, shanghai} and adds west, and it never includes group.
		view.getModel().deleteEntryRow("orgentity", 2);
		assertTrue(view.invokeOperation("save").isSuccess());
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(),
				"pbd_service_programme");
		assertEquals(new HashSet<>(asList(data.east.getPkValue(), data.shanghai.getPkValue(), data.west.getPkValue())),
				stored.getDynamicObjectCollection("applyorg").stream().map(r -> r.get("fbasedataid_id"))
						.collect(Collectors.toSet()));
	}

	@Test
	void standardApiBringsThePlatformApiOfTheLinkAndMayNotRepeat() {
		FormView view = linked();
		view.getModel().createNewEntryRow("apiassosettingentity");
		// Choosing the standard API fills platformapi with the API mapped in that standard API's
		// row.
		view.getModel().setValue("standardapi", data.standardApi.getPkValue(), 0);
		assertEquals(data.api.getPkValue(), view.getModel().getValue("platformapi_id", 0));
		view.getModel().createNewEntryRow("apiassosettingentity");
		view.getModel().setValue("standardapi", data.standardApi.getPkValue(), 1);
		// The same standard API in a second row is refused and cleared.
		assertEquals("标准接口名称不能重复。", view.getMessages().get(0));
		assertNull(view.getModel().getValue("standardapi", 1));
	}

	@Test
	void pickersFollowTheLink() {
		FormView unlinked = Host.open("pbd_service_programme", new PbdServiceProgrammeEditPlugin());
		// Without a connection, the org picker is cancelled with a message.
		assertTrue(((BasedataEdit) unlinked.getControl("companyorg")).showF7(0).isCancel());
		assertEquals("请先选择连接配置。", unlinked.getMessages().get(0));

		FormView view = linked();
		ListShowParameter orgF7 = (ListShowParameter) ((BasedataEdit) view.getControl("companyorg")).showF7(0)
				.getFormShowParameter();
		// The org filter accepts shanghai, which lies under east, and rejects group, which the
		// connection leaves out.
		QFilter orgFilter = orgF7.getListFilterParameter().getQFilters().get(0);
		assertTrue(orgFilter.test(data.shanghai));
		assertFalse(orgFilter.test(data.group));

		view.getModel().createNewEntryRow("apiassosettingentity");
		view.getModel().setValue("standardapi", data.standardApi.getPkValue(), 0);
		((EntryGrid) view.getControl("apiassosettingentity")).selectRows(0);
		BeforeF7SelectEvent apiF7 = ((BasedataEdit) view.getControl("platformapi")).showF7(0);
		ListShowParameter apiList = (ListShowParameter) apiF7.getFormShowParameter();
		assertFalse(apiList.isShowApproved());
		// The list filter accepts only the API mapped by the row's standard API and rejects
		// another credit API. The tree filter accepts the connection's platform group.
		assertTrue(apiList.getListFilterParameter().getQFilters().get(0).test(data.api));
		assertFalse(apiList.getListFilterParameter().getQFilters().get(0).test(ApiData.creditApi("企查查", "word")));
		assertTrue(apiList.getTreeFilterParameter().getQFilters().get(0).test(data.api.getDynamicObject("group")));
		// isShowApproved is false on both the platform-API picker and the connection picker.
		assertFalse(((ListShowParameter) ((BasedataEdit) view.getControl("link")).showF7(-1).getFormShowParameter())
				.isShowApproved());
	}

	@Test
	void platformApiPickerWithNoRowMarkedFollowsTheRowItOpensOn() {
		FormView view = linked();
		view.getModel().createNewEntryRow("apiassosettingentity");
		view.getModel().setValue("standardapi", data.standardApi.getPkValue(), 0);
		ListShowParameter apiList = (ListShowParameter) ((BasedataEdit) view.getControl("platformapi")).showF7(0)
				.getFormShowParameter();
		QFilter filter = apiList.getListFilterParameter().getQFilters().get(0);
		assertTrue(filter.test(data.api));
		// With no row selected, the filter follows row 0, where the picker opens. It rejects
		// another API of the same platform group, so it narrows to the API itself and not just its
		// platform.
		assertFalse(filter.test(ApiData.record("pbd_extsys_api", "group", data.api.getDynamicObject("group"))));
	}

	@Test
	void ruleConfigAsksThenOpensTheRulePageForTheChosenRow() {
		// The stored programme still gets the save-first question when ruleconfig runs. Nothing is
		// shown until Yes comes back on the "ruleconfig_comfirm" callback.
		DynamicObject programme = data.programme(false, "B");
		FormView view = Host.open("pbd_service_programme", programme.getPkValue(), plugin);
		((EntryGrid) view.getControl("apiassosettingentity")).selectRows(0);
		view.invokeOperation("ruleconfig");
		assertEquals("请先保存数据再进行业务规则配置。", view.getMessages().get(0));
		assertTrue(view.getShownForms().isEmpty());
		plugin.confirmCallBack(new MessageBoxClosedEvent(view, "ruleconfig_comfirm", MessageBoxResult.Yes));
		assertEquals("pbd_service_rule", shown(view).getFormId());
		// billid is passed as a list holding the one programme pk, and entryid is the pk of the
		// selected API row.
		assertEquals(asList(programme.getPkValue()), shown(view).getCustomParams().get("billid"));
		assertEquals(view.getModel().getEntryRowEntity("apiassosettingentity", 0).getPkValue(),
				shown(view).getCustomParams().get("entryid"));

		// The preset programme opens the rule page with no question. No row is selected there, and
		// entryid is null.
		FormView preset = Host.open("pbd_service_programme", data.programme(true, "B").getPkValue(),
				new PbdServiceProgrammeEditPlugin());
		preset.invokeOperation("ruleconfig");
		assertTrue(preset.getMessages().isEmpty());
		assertNull(shown(preset).getCustomParams().get("entryid"));
	}

	@Test
	void listRuleConfigOpensTheRulePageForTheChosenProgrammes() {
		Object first = data.programme(false, "B").getPkValue();
		Object second = data.programme(false, "B").getPkValue();
		ListView list = list(first, second);
		list.invokeOperation("ruleconfig");
		assertEquals("pbd_service_rule", shown(list).getFormId());
		// The two pks are compared as sets because the test does not fix the order of billid.
		assertEquals(new HashSet<>(asList(first, second)),
				new HashSet<>((List<?>) shown(list).getCustomParams().get("billid")));
	}

	@Test
	void enableWantsOneProgrammeOnARunningLinkThatCoversItsOrgs() {
		DynamicObject programme = data.programme(false, "B");
		// A single programme on a running connection, with east inside the connection's orgs, is
		// enabled, and enable is stored as "1".
		assertTrue(list(programme.getPkValue()).invokeOperation("enable").isSuccess());
		assertEquals("1", BusinessDataServiceHelper.loadSingle(programme.getPkValue(), "pbd_service_programme")
				.getString("enable"));

		ListView two = list(programme.getPkValue(), data.programme(false, "B").getPkValue());
		assertFalse(two.invokeOperation("enable").isSuccess());
		assertEquals("启用操作只允许启用一条。", two.getMessages().get(0));

		// Moving the org row to group makes the programme wider than the connection's east and
		// west, so enable is refused.
		programme.getDynamicObjectCollection("orgentity").get(0).set("companyorg", data.group);
		SaveServiceHelper.save(new DynamicObject[] {programme});
		ListView wider = list(programme.getPkValue());
		assertFalse(wider.invokeOperation("enable").isSuccess());
		assertEquals("连接配置适用组织不包含业务方案适用组织。", wider.getMessages().get(0));

		// The in-memory connection is changed to "3" and saved, so a programme created afterwards
		// sits on a stopped connection.
		data.link.set("openstatus", "3");
		SaveServiceHelper.save(new DynamicObject[] {data.link});
		ListView stopped = list(data.programme(false, "B").getPkValue());
		assertFalse(stopped.invokeOperation("enable").isSuccess());
		assertEquals("请先配置运行中的连接配置。", stopped.getMessages().get(0));
	}

	@Test
	void newWantsASceneChosenInTheTree() {
		PbdServiceProgrammeListPlugin listPlugin = new PbdServiceProgrammeListPlugin();
		ListView list = list(listPlugin);
		// At the tree root no scene is current, so new is cancelled. Once the scene's pk is the
		// current node, new goes ahead.
		BeforeItemClickEvent atRoot = new BeforeItemClickEvent(list, "tbladdnew", "new");
		listPlugin.beforeItemClick(atRoot);
		assertTrue(atRoot.isCancel());
		assertEquals("请在左树选择合适的业务场景，再新增。", list.getMessages().get(0));
		((TreeListModel) list.getTreeListView().getTreeModel()).setCurrentNodeId(data.scene.getPkValue());
		BeforeItemClickEvent atScene = new BeforeItemClickEvent(list, "tbladdnew", "new");
		listPlugin.beforeItemClick(atScene);
		assertFalse(atScene.isCancel());
	}
}
