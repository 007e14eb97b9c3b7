/*
 * Tests the logistics form (PbdLogisticsPlugin) and the mall-order logistics form
 * (PbdMalOrderLogisticsPlugin). Each test builds a mal_order whose entry rows point at platform
 * child orders or at an ERP bill, registers fake tracks on JdApiUtil, EcGroupApiUtil, EcApiUtil or
 * kuaidiQueryHelper, opens the form through Host.open and checks rows, visible fields and
 * messages. The store is not cleared here; uid() keeps bill and order numbers apart between tests.
 * The after-each hook turns off the mall version and clears the Kuaidi account that single tests
 * turn on.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.scm.pbd.formplugin.Records.map;
import static kd.scm.pbd.formplugin.Records.row;
import static kd.scm.pbd.formplugin.Records.save;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ecapi.entity.OrderLogistics;
import kd.scm.common.ecapi.entity.OrderTrackDTO;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.kuaidi100.impl.kuaidiQueryHelper;
import kd.scm.common.kuaidi100.util.KuaidiUtil;
import kd.scm.common.util.MalOrderUtil;

class LogisticsFormsTest {
	/**
	 * The platform code "2" used on mall orders here; "3" and "4" select the other platform paths
	 * in later tests.
	 */
	private static final String JD = "2";

	@AfterEach
	void resetSettings() {
		MalOrderUtil.setDefaultMalVersion(false);
		KuaidiUtil.setAccount(null);
	}

	/**
	 * A System.nanoTime() suffix makes each number different from those of earlier tests, since
	 * stored rows are kept across tests.
	 */
	private static String uid(String prefix) {
		return prefix + System.nanoTime();
	}

	/** A mall order of a platform with one entry row a child order: (jdorder or order) id, ERP bill number. */
	private static String malOrder(String platform, String childField, Object... children) {
		// Children come in pairs, (child reference, ERP bill number); an odd count makes
		// children[i + 1] throw out of bounds. Every row gets supplier 9.
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mal_order");
		String billno = uid("MO");
		// jdorderid is "P" + billno, which the invoice test expects back as the parent id of each
		// child row.
		Records.put(order, "billno", billno, "platform", platform, "jdorderid", "P" + billno, "settleorg", 55L);
		for (int i = 0; i < children.length; i += 2) {
			row(order, "entryentity", "supplier", 9L, childField, children[i], "erpbillnumber", children[i + 1]);
		}
		save(order);
		return billno;
	}

	/**
	 * Saves a child order record and returns its primary key, which the mall order's entry rows
	 * reference.
	 */
	private static Object jdOrder(String number) {
		return save("pbd_jdorder", "number", number).getPkValue();
	}

	private static FormView open(Object... params) {
		return Host.open("pbd_logistics", new PbdLogisticsPlugin(), params);
	}

	@Test
	void invoiceListsChildOrdersAndTheirWaybillNewestFirst() {
		String jd1 = uid("");
		String jd2 = uid("");
		String po = uid("PO");
		// The ERP order gives rcvorg 77, which each invoice row shows.
		save("scp_order", "billno", po, "rcvorg", 77L);
		String billno = malOrder(JD, "jdorder", jdOrder(jd1), po, jdOrder(jd2), po);
		// jd1's steps are given oldest first (t1 then t2). The grid shows "sent" in row 0 and t1
		// in row 1, so tracks are listed newest first.
		JdApiUtil.putDeliveryNo(jd1, "[{opeTime:'t1',opeRemark:'picked'},{opeTime:'t2',opeRemark:'sent'}]");
		JdApiUtil.putDeliveryNo(jd2, "[{opeTime:'t3',opeRemark:'signed'}]");
		FormView view = open("LOGISTICS_TYPE", "invoice", "platform", JD, "ecChildOrderids", Arrays.asList(jd1, jd2));
		IDataModel model = view.getModel();
		assertEquals(2, model.getEntryRowCount("entryentity"));
		DynamicObject first = model.getEntryRowEntity("entryentity", 0);
		assertEquals(jd1, first.getString("jdchildid"));
		assertEquals(jd1, first.getString("logisticsno"));
		// Fixed supplier and logistics-supplier values that the form fills for this platform, as
		// opposed to the supplier stored on the entry rows.
		assertEquals(486095512240421888L, first.getLong("supplier"));
		assertEquals(77L, first.getLong("rcvorg"));
		assertEquals(457L, first.getLong("logisticssupplier"));
		assertEquals(billno, first.getString("billno"));
		assertEquals("P" + billno, first.getString("jdparentid"));
		assertFalse(view.isVisible("logisticssupplier"));
		assertEquals("sent", model.getValue("context", 0));
		assertEquals("t1", model.getValue("time", 1));

		((EntryGrid) view.getControl("entryentity")).entryRowClick(1);
		assertEquals(1, model.getEntryRowCount("entryentity1"));
		assertEquals("signed", model.getValue("context", 0));
	}

	@Test
	void invoiceOnTheCloudVersionAsksThePlatformForWaybills() {
		// On the cloud version, waybills come from EcGroupApiUtil instead of JdApiUtil.
		MalOrderUtil.setDefaultMalVersion(true);
		String sn1 = uid("SN");
		String sn2 = uid("SN");
		Object pk1 = save("pbd_suningorder", "orderid", sn1).getPkValue();
		Object pk2 = save("pbd_suningorder", "orderid", sn2).getPkValue();
		malOrder("3", "order", pk1, null, pk2, null);
		// Only sn1 has a track. Both rows are still listed, row 0 takes waybill YT1 and the newest
		// state "in", and the missing track for sn2 raises a message.
		EcGroupApiUtil.putInvoiceTrack("3", sn1, Arrays.asList(
				map("operateTime", "t1", "operateState", "out", "logisticsNo", "YT1"),
				map("operateTime", "t2", "operateState", "in", "logisticsNo", "YT1")));
		FormView view = open("LOGISTICS_TYPE", "invoice", "platform", "3", "ecChildOrderids", Arrays.asList(sn1, sn2));
		IDataModel model = view.getModel();
		assertEquals(2, model.getEntryRowCount("entryentity"));
		assertEquals("YT1", model.getValue("logisticsno", 0));
		assertEquals(968563370657601536L, model.getEntryRowEntity("entryentity", 0).getLong("supplier"));
		assertEquals(815L, model.getEntryRowEntity("entryentity", 0).getLong("logisticssupplier"));
		assertEquals("in", model.getValue("context", 0));
		assertEquals("暂无运单信息,请联系管理员处理。", view.getMessages().get(0));
	}

	@Test
	void invoiceWithoutPlatformOrChildOrdersShowsNothing() {
		// Without a platform nothing is listed and no message is shown.
		FormView view = open("LOGISTICS_TYPE", "invoice", "ecChildOrderids", Arrays.asList("1"));
		assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
		assertTrue(view.getMessages().isEmpty());

		view = open("LOGISTICS_TYPE", "invoice", "platform", JD, "ecChildOrderids", Arrays.asList(uid("")));
		// For an unknown child order on platform "2" the same message is expected twice.
		assertEquals(Arrays.asList("暂无相关物流信息。", "暂无相关物流信息。"), view.getMessages());
	}

	@Test
	void orderListsJdDeliveriesWithTheirTracks() {
		String jd1 = uid("");
		String jd2 = uid("");
		String billno = malOrder(JD, "jdorder", jdOrder(jd1), null, jdOrder(jd2), null);
		JdApiUtil.putOrderTrack(jd1, "[{msgTime:'t1',content:'picked'},{msgTime:'t2',content:'sent'}]");
		JdApiUtil.putOrderTrack(jd2, "[{msgTime:'t3',content:'signed'}]");
		// Opening by bill number alone lists the order's platform deliveries; logisticsdate is
		// hidden for this platform.
		FormView view = open("billno", billno);
		IDataModel model = view.getModel();
		assertEquals(2, model.getEntryRowCount("entryentity"));
		assertEquals(jd1, model.getValue("logisticsno", 0));
		assertEquals(457L, model.getEntryRowEntity("entryentity", 0).getLong("logisticssupplier"));
		assertFalse(view.isVisible("logisticsdate"));
		assertEquals("sent", model.getValue("context", 0));
		((EntryGrid) view.getControl("entryentity")).entryRowClick(1);
		assertEquals("signed", model.getValue("context", 0));

		// Opening with a single child id still lists both children of its mall order, with the
		// bill number on each row.
		model = open("JDCHILDORDERIDS", Collections.singletonList(jd2)).getModel();
		assertEquals(2, model.getEntryRowCount("entryentity"));
		assertEquals(billno, model.getValue("billno", 1));
	}

	@Test
	void selfOrdersTrackWaybillsThroughKuaidi100WithAnAccount() throws Exception {
		String po = uid("PO");
		Object carrier = save("bd_logisticscompany", "number", "shunfeng").getPkValue();
		DynamicObject scp = BusinessDataServiceHelper.newDynamicObject("scp_order");
		// The ERP order's log rows hold SF1 twice and SF2 once; the grid shows two rows, so
		// repeated waybill numbers are listed once, with the date and note of the first SF1 row.
		Records.put(scp, "billno", po, "supplier", 9L, "rcvorg", 77L);
		java.util.Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2023-05-01");
		row(scp, "logentryentity", "logsupplier", carrier, "logbillno", "SF1", "logdate", day, "lognote", "fragile");
		row(scp, "logentryentity", "logsupplier", carrier, "logbillno", "SF1");
		row(scp, "logentryentity", "logsupplier", carrier, "logbillno", "SF2");
		save(scp);
		// Platform "1" with a "note" child makes this a self order, tracked through the ERP bill
		// po.
		String billno = malOrder("1", "note", "x", po);
		kuaidiQueryHelper.putTrack("shunfeng", "SF1", Arrays.asList(map("time", "t1", "ftime", "f1", "context", "got"),
				map("time", "t2", "ftime", "f2", "context", "sent", "status", "ok")));

		FormView view = open("billno", billno);
		// Without a Kuaidi account the form asks for one to be set up.
		assertEquals("需要配置快递100账号才能查询物流，请联系管理员配置。", view.getMessages().get(0));
		KuaidiUtil.setAccount("key");
		view = open("billno", billno);
		IDataModel model = view.getModel();
		assertEquals(2, model.getEntryRowCount("entryentity"));
		DynamicObject first = model.getEntryRowEntity("entryentity", 0);
		assertEquals(po, first.getString("erpbillnumber"));
		assertEquals(billno, first.getString("billno"));
		assertEquals("SF1", first.getString("logisticsno"));
		assertEquals(day, first.getDate("logisticsdate"));
		assertEquals("fragile", first.getString("logisticsnote"));
		assertFalse(view.isVisible("jdchildid"));
		// Unlike the platform tracks, these steps keep the order they were registered in: "got"
		// first, and the second row's ftime is "f2".
		assertEquals("got", model.getValue("context", 0));
		assertEquals("f2", model.getValue("ftime", 1));

		((EntryGrid) view.getControl("entryentity")).entryRowClick(1);
		// SF2 has no registered track, so clicking it empties the track grid and shows a no-result
		// message.
		assertEquals(0, model.getEntryRowCount("entryentity1"));
		assertEquals("查询无结果，请隔段时间再查", view.getMessages().get(0));
	}

	@Test
	void orderOfAnotherPlatformHasNoLogistics() {
		// Platform "3" with a plain note child has no logistics source, so the grid is empty and a
		// message is shown.
		FormView view = open("billno", malOrder("3", "note", "x", null));
		assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
		assertEquals("暂无相关物流信息。", view.getMessages().get(0));
	}

	/**
	 * Steps are (time, content) pairs; the array length is steps.length / 2, so a trailing odd
	 * step is dropped. For example four steps give two entries. The type is always "express".
	 */
	private static OrderTrackDTO track(String logisticNumber, String pOrderId, String... steps) {
		OrderLogistics[] list = new OrderLogistics[steps.length / 2];
		for (int i = 0; i < list.length; i++) {
			list[i] = new OrderLogistics(steps[2 * i], steps[2 * i + 1]);
		}
		return new OrderTrackDTO(logisticNumber, "express", pOrderId, Arrays.asList(list));
	}

	private static FormView openMall(String billno, String platform) {
		return Host.open("pbd_malorderlogistics", new PbdMalOrderLogisticsPlugin(), "billno", billno, "platform",
				platform);
	}

	@Test
	void mallOrderTracksEachJdChildOrder() {
		String jd1 = String.valueOf(System.nanoTime());
		String billno = malOrder(JD, "jdorder", jdOrder(jd1), null);
		EcGroupApiUtil.putOrderTrack(JD, jd1, track("JDVA1", "P1", "t1", "picked", "t2", "sent"));
		FormView view = openMall(billno, JD);
		IDataModel model = view.getModel();
		assertEquals(1, model.getEntryRowCount("entryentity"));
		// For a platform-"2" child, orderid is the child number and the waybill and parent id come
		// from the track. The SKU grid is hidden.
		assertEquals(jd1, model.getValue("orderid", 0));
		assertEquals("JDVA1", model.getValue("logisticnumber", 0));
		assertEquals("P1", model.getValue("porderid", 0));
		assertEquals("sent", model.getValue("content", 0));
		assertFalse(view.isVisible("skuentryentity"));
	}

	@Test
	void mallOrderTracksSuningOrdersBySkuAndFormatsTheirTimes() {
		DynamicObject goods = save("mdr_goods", "number", "SKU1");
		DynamicObject child = BusinessDataServiceHelper.newDynamicObject("pbd_suningorder");
		row(child, "entryentity", "goods", goods.getPkValue());
		String sn = uid("SN");
		save(Records.put(child, "orderid", sn));
		DynamicObject parent = save("pbd_suningorder", "orderid", uid("SNP"));
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mal_order");
		String billno = uid("MO");
		// The parent order goes in ecorderid, while the entry row points at the child order, whose
		// number shows as porderid.
		Records.put(order, "billno", billno, "platform", "3", "ecorderid", parent.getPkValue());
		row(order, "entryentity", "order", child.getPkValue());
		save(order);
		EcGroupApiUtil.putOrderTrack("3", sn, track("SNW1", null, "20230501083000", "sent"));
		IDataModel model = openMall(billno, "3").getModel();
		assertEquals(sn, model.getValue("porderid", 0));
		// The compact time stamp from the track is shown with date and time separators.
		assertEquals("2023-05-01 08:30:00", model.getValue("msgtime", 0));
	}

	@Test
	void mallOrderTracksXyShipmentsWithTheirGoods() {
		DynamicObject goods = save("mdr_goods", "number", "SKU1", "name", "pen", "mainpic", "pen.png");
		String send = uid("S");
		String pack = uid("PK");
		DynamicObject xy = BusinessDataServiceHelper.newDynamicObject("pbd_xyorder");
		// Each order row carries a package id and a send number; the track is looked up by the
		// send number and the package's goods by the package id.
		row(xy, "entryentity", "goods", goods.getPkValue(), "packageid", pack, "sendno", send);
		save(Records.put(xy, "orderid", uid("XY")));
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mal_order");
		String billno = uid("MO");
		Records.put(order, "billno", billno, "platform", "4", "ecorderid", xy.getPkValue());
		row(order, "entryentity", "order", xy.getPkValue());
		save(order);
		EcGroupApiUtil.putOrderTrack("4", send, track(send, null, "t1", "sent"));
		EcApiUtil.putXyOrderPackage(pack, Arrays.asList(map("skuId", "sku1", "num", 3)));
		FormView view = openMall(billno, "4");
		IDataModel model = view.getModel();
		assertEquals(pack, model.getValue("packageid", 0));
		assertEquals(xy.getString("orderid"), model.getValue("orderid", 0));
		assertEquals("sent", model.getValue("content", 0));
		// The SKU grid is visible and shows the goods name from mdr_goods together with the
		// quantity from the package lookup.
		assertEquals("pen", model.getValue("skuname", 0));
		assertEquals(3, model.getValue("qty", 0));
		assertTrue(view.isVisible("skuentryentity"));
	}

	@Test
	void mallOrderWithoutTracksSaysSo() {
		// A bill number that was never saved gives an empty grid and the no-logistics message.
		FormView view = openMall(uid("MO"), JD);
		assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
		assertEquals("暂无相关物流信息。", view.getMessages().get(0));
	}
}
