/*
 * Tests the open and stop operations of the credit connection list plugin against the data store,
 * which is cleared before each test. Helpers store records and connections, select rows on the
 * list and run an operation, then read the last message or the stored status. Open has to pass
 * checks on row count, status, data source, reachability and org overlap, then shows the notice
 * form and changes the status only when that form returns true. Stop asks for confirmation and
 * changes the status only on Yes.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import remote.isc.ISCDataCopyService;

class PbdDigitalCreditLinkListPluginTest {
	/**
	 * The same plugin instance backs the list view and receives the callbacks the tests fire by
	 * hand, so both share one plugin's state.
	 */
	private final PbdDigitalCreditLinkListPlugin plugin = new PbdDigitalCreditLinkListPlugin();
	private ListView view;

	@BeforeEach
	void openList() {
		// Clearing the store keeps the counts of schema and copy records starting from zero in
		// each test.
		DataStore.clear();
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("pbd_credit_link");
		view = new ListView(parameter, plugin);
	}

	static DynamicObject save(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/**
	 * A null source leaves syssource empty, which open refuses with the save-first message.
	 * Otherwise the link gets a data source with a database link at db.x, and that source counts
	 * as reachable only if the test names it through setReachable.
	 */
	static Object link(DynamicObject platform, String status, DynamicObject org, boolean withSub, String source) {
		DynamicObject link = save("pbd_credit_link", "platform", platform, "openstatus", status, "syssource", source == null
				? null : save("isc_data_source", "number", source, "dblink", save("isc_database_link", "server_ip", "db.x")));
		DynamicObject row = link.getDynamicObjectCollection("orgentity").addNew();
		row.set("companyorg", org);
		row.set("includesuborg", withSub);
		// The org row is added after the first save, and the link is saved again so the stored
		// connection carries it.
		SaveServiceHelper.save(new DynamicObject[] {link});
		return link.getPkValue();
	}

	private boolean run(String operation, Object... pks) {
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		for (Object pk : pks) {
			rows.add(new ListSelectedRow(pk));
		}
		view.setSelectedRows(rows);
		return view.invokeOperation(operation).isSuccess();
	}

	/**
	 * Messages build up on the view across operations, so the last one belongs to the most recent
	 * operation.
	 */
	static String last(FormView view) {
		return view.getMessages().get(view.getMessages().size() - 1);
	}

	private static String status(Object pk) {
		return BusinessDataServiceHelper.loadSingle(pk, "pbd_credit_link").getString("openstatus");
	}

	@Test
	void openAsksNoticeThenImportsAndRuns() {
		DynamicObject org = save("bos_org");
		// A running connection of a different platform on the same org does not block opening pk,
		// because the overlap check is tied to the platform.
		link(save("pbd_extsys", "number", "OTHER", "name", "其他"), "2", org, false, "o");
		Object pk = link(save("pbd_extsys", "number", "TYC", "name", "征信平台"), "1", org, true, "t");
		ISCDataCopyService.setReachable("t");
		assertTrue(run("open", pk));
		FormShowParameter notice = view.getShownForms().get(0);
		assertEquals("pbd_needs_to_know", notice.getFormId());
		String actionId = notice.getCloseCallBack().getActionId();
		// Closing the notice with null return data leaves the status at "1"; only Boolean.TRUE
		// opens the connection.
		plugin.closedCallBack(new ClosedCallBackEvent(view, actionId, null));
		assertEquals("1", status(pk));
		plugin.closedCallBack(new ClosedCallBackEvent(view, actionId, Boolean.TRUE));
		assertEquals("2", status(pk));
		assertEquals("开通成功。", last(view));
		assertEquals(1, DataStore.list("isc_metadata_schema").size());
		assertEquals("TYC_company_copy", DataStore.list("isc_data_copy").get(0).getString("number"));
	}

	@Test
	void openRefusesManyRowsRunningNoSourceUnreachableOrTakenOrg() {
		DynamicObject parent = save("bos_org");
		DynamicObject child = save("bos_org", "parent", parent);
		DynamicObject platform = save("pbd_extsys", "number", "P1", "name", "平台一");
		Object wide = link(platform, "1", parent, true, "w");
		Object narrow = link(platform, "1", child, false, "n");
		ISCDataCopyService.setReachable("n");
		// Each case lists the expected message prefix, then the pks to select. The cases cover two
		// rows at once, a connection already running, no data source, wide's unreachable source
		// "w", and narrow, whose child org lies inside wide's parent-with-subordinates on the same
		// platform.
		Object[][] cases = {{"开通操作只允许开通一条。", wide, narrow},
			{"仅支持开通状态为待开通和停用的方案。", link(platform, "2", child, false, "r")},
			{"请先保存数据，生成数据源。", link(platform, "1", child, false, null)},
			{"无法访问域名：db.x,", wide},
			{"该组织或下级组织已关联了平台一的配置方案，不允许重复。", narrow}};
		for (Object[] c : cases) {
			assertFalse(run("open", java.util.Arrays.copyOfRange(c, 1, c.length)));
			assertTrue(last(view).startsWith((String) c[0]), last(view));
		}
		// No refused case gets as far as showing the notice form.
		assertTrue(view.getShownForms().isEmpty());
	}

	@Test
	void stopAsksThenStopsRunningLinkThatReopensWithoutSchemes() {
		DynamicObject platform = save("pbd_extsys", "number", "S", "name", "二");
		// A connection with status "1" is not running, so stop refuses it.
		assertFalse(run("stop", link(platform, "1", save("bos_org"), false, "s1")));
		assertEquals("仅支持停用运行中的数据。", last(view));
		Object pk = link(platform, "2", save("bos_org"), false, "s2");
		assertTrue(run("stop", pk));
		assertEquals("与二的连接正在运行中，停用后则无法调用第三方数据，确认要停用吗？", last(view));
		String callBackId = view.getConfirmCallBacks().get(0).getCallBackId();
		// Cancel leaves the connection running at "2", and Yes sets it to "3".
		plugin.confirmCallBack(new MessageBoxClosedEvent(view, callBackId, MessageBoxResult.Cancel));
		assertEquals("2", status(pk));
		plugin.confirmCallBack(new MessageBoxClosedEvent(view, callBackId, MessageBoxResult.Yes));
		assertEquals("3", status(pk));
		// Returning true through the notice callback id sets the stopped connection running again
		// without creating any metadata schema record.
		plugin.closedCallBack(new ClosedCallBackEvent(view, "PBD_NEEDS_TO_KNOW", Boolean.TRUE));
		assertEquals("2", status(pk));
		assertTrue(DataStore.list("isc_metadata_schema").isEmpty());
	}
}
