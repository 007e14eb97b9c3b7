/*
 * Drives the supplier monitor bill form through its plugin and checks new-bill defaults, locking
 * of audited bills, the supplier picker, and the add and remove monitoring operations. Each test
 * saves its records with the shared save helper and the local bill builder. It then opens the form
 * by primary key and reads results from the model, the stored bill or the last message. Row dates
 * are offsets from now, so a row's period either contains today or lies wholly before or after it.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import static kd.scm.pbd.formplugin.digitalcredit.PbdDigitalCreditLinkListPluginTest.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.formplugin.Host;
import remote.credit.CreditMonitorService;

class PbdSupplierMonitorEditPluginTest {
	@BeforeEach
	void clear() {
		DataStore.clear();
	}

	/**
	 * Multiplying by the long literal keeps the product in long; in int, 25 days would already be
	 * 2,160,000,000 ms and overflow. A negative d gives a past date.
	 */
	private static Date day(int d) {
		return new Date(System.currentTimeMillis() + d * 86400000L);
	}

	/** Rows: supplier (or its name), days to start, days to end, status. */
	private static DynamicObject bill(String status, Object[]... rows) {
		DynamicObject bill = save("pbd_supplier_monitor", "billstatus", status);
		// Each row array holds the supplier, two Integer day offsets and a status string; any
		// other type at index 1 or 2 fails the cast.
		for (Object[] r : rows) {
			DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
			// A String fills only the name column, so a row can name a supplier that has no
			// record; any other value goes to the supplier reference.
			row.set(r[0] instanceof String ? "suppliername" : "supplier", r[0]);
			row.set("monitorbeforetime", day((Integer) r[1]));
			row.set("monitoraftertime", day((Integer) r[2]));
			row.set("monitorstatus", r[3]);
		}
		// Saved again after the rows are added, so that a reopened form finds them.
		SaveServiceHelper.save(new DynamicObject[] {bill});
		return bill;
	}

	/**
	 * A null pk opens a new bill; params are passed on as name and value pairs, as in the
	 * changemonitor test.
	 */
	private static FormView open(Object pk, Object... params) {
		return Host.open("pbd_supplier_monitor", pk, new PbdSupplierMonitorEditPlugin(), params);
	}

	/**
	 * Called with no indexes, the operation runs with nothing selected.
	 */
	private static String run(FormView view, String operation, int... rows) {
		((EntryGrid) view.getControl("entryentity")).selectRows(rows, -1);
		view.invokeOperation(operation);
		// Only the final message is returned, so earlier messages from the same run go unchecked.
		return PbdDigitalCreditLinkListPluginTest.last(view);
	}

	@Test
	void newBillFillsOrgNameGroupAndKeepsEndAfterStart() {
		FormView view = open(null);
		IDataModel model = view.getModel();
		assertEquals(RequestContext.get().getOrgId(), model.getDataEntity().getLong("org"));
		model.createNewEntryRow("entryentity");
		model.setValue("supplier", save("bd_supplier", "name", "丙").getPkValue(), 0);
		assertEquals("丙", model.getValue("suppliername", 0));
		model.setValue("group", save("pbd_monitor_group", "group", "重点").getPkValue());
		assertEquals("重点", model.getValue("groupstr"));
		Date end = day(20);
		model.setValue("monitorbeforetime", day(10), 0);
		model.setValue("monitoraftertime", end, 0);
		// The end (day 5) is set earlier than the start (day 10), so it is refused; the day 20
		// value stays and the ordering message is shown.
		model.setValue("monitoraftertime", day(5), 0);
		assertEquals(end, model.getValue("monitoraftertime", 0));
		assertEquals("“监控开始时间”不能晚于“监控结束时间”。", view.getMessages().get(0));
	}

	@Test
	void auditedBillIsLockedUnlessOpenedToChangeRows() {
		DynamicObject bill = bill("C", new Object[] {"a", 0, 1, "0"}, new Object[] {"b", 0, 1, "0"});
		FormView locked = open(bill.getPkValue());
		assertFalse(locked.isEnabled("entryentity"));
		assertFalse(locked.isEnabled("bar_save"));
		Object rowId = bill.getDynamicObjectCollection("entryentity").get(1).getPkValue();
		// Reopening with the second row's id and changemonitor true unlocks the entry and
		// preselects that row, index 1.
		FormView view = open(bill.getPkValue(), "entryPrimaryKeyValues", new JSONArray(Collections.singletonList(rowId)), "changemonitor", true);
		assertTrue(view.isEnabled("entryentity"));
		assertArrayEquals(new int[] {1}, ((EntryGrid) view.getControl("entryentity")).getSelectRows());
	}

	@Test
	void supplierPickerNeedsOrgAndSkipsOtherBillsSuppliers() {
		DynamicObject org = save("bos_org");
		DynamicObject taken = save("bd_supplier", "createorg", org);
		DynamicObject free = save("bd_supplier", "createorg", org);
		// taken and free share an org; away belongs to another one.
		DynamicObject away = save("bd_supplier", "createorg", save("bos_org"));
		// Putting taken on another saved bill is what the picker must exclude.
		bill("A", new Object[] {taken, 0, 1, "0"});
		FormView view = open(null);
		IDataModel model = view.getModel();
		model.createNewEntryRow("entryentity");
		model.setValue("org", org.getPkValue());
		BasedataEdit picker = view.getControl("supplier");
		QFilter filter = ((ListShowParameter) picker.showF7(0).getFormShowParameter()).getListFilterParameter()
				.getQFilters().get(0);
		assertFalse(filter.test(taken));
		assertTrue(filter.test(free));
		assertFalse(filter.test(away));
		// With the org cleared, the picker is cancelled and asks for the org first.
		model.setValue("org", null);
		assertTrue(picker.showF7(0).isCancel());
		assertEquals("请先选择审批组织。", view.getMessages().get(0));
	}

	@Test
	void addsAndRemovesRowsInPeriod() {
		Set<String> watched = CreditMonitorService.serve("m");
		// A credit link with open status "2" whose data source number matches the name given to
		// serve.
		save("pbd_credit_link", "openstatus", "2", "syssource", save("isc_data_source", "number", "m"));
		// Row 0 runs from yesterday to tomorrow, while row 1 ended two days ago. So of the two
		// selected rows only 甲 is added, and the count is 1.
		DynamicObject bill = bill("A", new Object[] {"甲", -1, 1, "0"}, new Object[] {"乙", -9, -2, "0"});
		FormView view = open(bill.getPkValue());
		assertEquals("已加入监控1家企业。", run(view, "addmonitor", 0, 1));
		assertEquals(Collections.singleton("甲"), watched);
		// Status "1" is stored on the saved bill, not only on the form.
		assertEquals("1", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pbd_supplier_monitor")
				.getDynamicObjectCollection("entryentity").get(0).getString("monitorstatus"));
		assertEquals("已移除监控1家企业。", run(view, "delmonitor", 0));
		assertTrue(watched.isEmpty());
	}

	@Test
	void refusesRowsInWrongStateOrWithoutRunningLink() {
		// No credit link is saved here. Row 0 already has status "1", and row 1's period starts
		// tomorrow.
		DynamicObject bill = bill("A", new Object[] {"甲", -1, 1, "1"}, new Object[] {"乙", 1, 3, "0"});
		FormView view = open(bill.getPkValue());
		assertEquals("请至少选中一行分录再操作。", run(view, "addmonitor"));
		// Row numbers in messages are 1-based, and each message line ends with CRLF.
		assertEquals("第1行监控状态为监控中或者不在监控周期内不能加入监控。\r\n", run(view, "addmonitor", 0));
		assertEquals("操作失败", run(view, "addmonitor", 0, 1));
		// Row 2 with status "0" is refused; row 1 passes the state check, but the removal itself
		// fails.
		assertEquals("第2行监控状态为监控中才能移除监控。\r\n", run(view, "delmonitor", 1));
		assertEquals("移除监控企业失败。", run(view, "delmonitor", 0));
	}
}
