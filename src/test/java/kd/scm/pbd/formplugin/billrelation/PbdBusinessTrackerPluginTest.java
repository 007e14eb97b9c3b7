/*
 * Tests PbdBusinessTrackerPlugin. It opens from a relation id, a bill id and an entity number, and
 * registers a "tracklist" client callback. When that callback runs, it opens one list per entity,
 * one for the source bill and one for each entity of related bills. The open helper replays the
 * first client callback. The listed helper runs a list's filters against DataStore to see which
 * bills it would show. Bills are related either by a field match set in the relation's link
 * configuration or by business-flow links.
 */
package kd.scm.pbd.formplugin.billrelation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.pbd.formplugin.Host;

class PbdBusinessTrackerPluginTest {

	/**
	 * Saves a relation whose executelinkconfig is the given JSON and returns its key.
	 */
	private static Object relation(String linkConfig) {
		return Saved.relation("executelinkconfig", linkConfig).getPkValue();
	}

	/**
	 * Matches a source bill's billno against the target's srcbillno.
	 */
	private static final String BY_BILLNO = "{\"originLinkFiledKey\":\"billno\",\"targetLinkFiledKey\":\"srcbillno\"}";

	private static FormView open(PbdBusinessTrackerPlugin plugin, Object relationId, Object billId) {
		FormView view = Host.open("pbd_businesstracker", plugin, "executetrackingid", relationId,
				"executebillid", billId, "entitynumber", "tst_order");
		// The lists are built only when the client callback runs, so it must be replayed before
		// asserting.
		plugin.clientCallBack(new ClientCallBackEvent(view, view.getClientCallBacks().get(0)));
		return view;
	}

	private static List<Object> listed(FormView view, int tab) {
		ListShowParameter list = (ListShowParameter) view.getShownForms().get(tab);
		QFilter[] filters = list.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
		return Arrays.asList(DataStore.list(list.getBillFormId(), filters).stream().map(DynamicObject::getPkValue).toArray());
	}

	@Test
	void opensOnTheListTabWithOneTabPerEntityOfRelatedBills() {
		// A fresh bill number keeps receipts made by other runs from matching.
		String billNo = "PO-" + DBServiceHelper.genGlobalLongId();
		DynamicObject order = Saved.record("tst_order", "billno", billNo);
		DynamicObject receipt = Saved.record("tst_receipt", "srcbillno", billNo);
		// A receipt with a different srcbillno must not be listed.
		Saved.record("tst_receipt", "srcbillno", billNo + "-other");
		// The license record binds tst_receipt to bizapp "pur", which the receipts list then
		// carries as its app id.
		Saved.record("pbd_trackerlicens", "targetbill", "tst_receipt",
				"bizappid", Saved.record("bos_devportal_bizapp", "number", "pur"));
		PbdBusinessTrackerPlugin plugin = new PbdBusinessTrackerPlugin();
		FormView view = open(plugin, relation(BY_BILLNO), order.getPkValue());

		assertEquals("tracklist", view.getClientCallBacks().get(0));
		assertTrue(view.isVisible("fp_tracklist"));
		assertEquals(2, view.getShownForms().size());
		// Tab 0 lists the order itself and tab 1 the matching receipt.
		assertEquals(Arrays.asList(order.getPkValue()), listed(view, 0));
		assertEquals(Arrays.asList(receipt.getPkValue()), listed(view, 1));
		ListShowParameter receipts = (ListShowParameter) view.getShownForms().get(1);
		assertEquals("采购收货单", receipts.getCaption());
		assertEquals("pur", receipts.getAppId());
		assertEquals("tst_order", ((Tab) view.getControl("tabbills")).getCurrentTab());

		// Closing a related list leaves the tracker open; closing the source entity's list closes
		// it.
		plugin.closedCallBack(new ClosedCallBackEvent(view, "tst_receipt", null));
		assertFalse(view.isClosed());
		plugin.closedCallBack(new ClosedCallBackEvent(view, "tst_order", null));
		assertTrue(view.isClosed());
	}

	@Test
	void billsMadeThroughTheBusinessFlowAreTracked() {
		DynamicObject order = Saved.record("tst_order");
		// The entry row is saved first so it has the id the flow link is recorded against.
		order.getDynamicObjectCollection("billentry").addNew();
		DataStore.save(order);
		DynamicObject receipt = Saved.record("tst_receipt");
		BFTrackerServiceHelper.addLink("tst_order", order.getDynamicObjectCollection("billentry").get(0).getLong("id"),
				(Long) receipt.getPkValue());
		FormView view = open(new PbdBusinessTrackerPlugin(), relation("{\"sourceEntry\":\"billentry\"}"),
				order.getPkValue());
		assertEquals(Arrays.asList(receipt.getPkValue()), listed(view, 1));
		// With no license record for tst_receipt, the list has no app id.
		assertNull(((ListShowParameter) view.getShownForms().get(1)).getAppId());
	}

	@Test
	void sayingSoWhenNoBillIsRelated() {
		DynamicObject order = Saved.record("tst_order", "billno", "PO-" + DBServiceHelper.genGlobalLongId());
		PbdBusinessTrackerPlugin plugin = new PbdBusinessTrackerPlugin();
		FormView view = Host.open("pbd_businesstracker", plugin, "executetrackingid", relation(BY_BILLNO),
				"executebillid", order.getPkValue(), "entitynumber", "tst_order");
		// Opened without replaying the callback, the toolbar button runs the lookup; no receipt
		// matches, so only a message appears and no list opens.
		view.getControl("toolbarap").itemClick("barshiftlist", "");
		assertTrue(view.getShownForms().isEmpty());
		assertTrue(view.getMessages().get(0).startsWith("没有查询到有效关联数据"));
	}

	@Test
	void aFailedLookupIsTracedAndShown() {
		// A relation id with no record and a bill id that is not a number make the lookup fail;
		// the failure is shown and logged as a warn-level trace that contains the bill id.
		FormView view = open(new PbdBusinessTrackerPlugin(), DBServiceHelper.genGlobalLongId(), "not-a-bill-id");
		assertTrue(view.getMessages().get(0).startsWith("展示业务追踪列表遇到了一些意料之外的情况"));
		List<DynamicObject> traces = DataStore.list("srm_exceptiontrace", new QFilter("level", "=", "warn"));
		assertTrue(traces.get(traces.size() - 1).getString("message").contains("not-a-bill-id"));
	}
}
