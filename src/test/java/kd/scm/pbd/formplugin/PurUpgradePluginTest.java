/*
 * Tests the upgrade and repair operations of PurUpgradePlugin on the pbd_purupgrade form. Before
 * each test the store and the recorded API calls are cleared and a fresh form is opened. Helpers
 * build bills and entry rows from key/value pairs, save them and read entries back from DataStore,
 * so the checks see what the operation stored. run sets form fields and invokes an operation, and
 * because field values and messages stay on the view, calls within one test build on each other.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.MessageUtil;

class PurUpgradePluginTest {
	/**
	 * Replaced before each test, so state never passes between tests.
	 */
	private FormView view;

	@BeforeEach
	void open() {
		DataStore.clear();
		ApiUtil.getSent().clear();
		view = Host.open("pbd_purupgrade", new PurUpgradePlugin());
	}

	/**
	 * Values come in name/value pairs; an odd count makes values[i + 1] throw out of bounds.
	 */
	private static DynamicObject set(DynamicObject obj, Object... values) {
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		return obj;
	}

	private static DynamicObject bill(String entity, Object... values) {
		return set(BusinessDataServiceHelper.newDynamicObject(entity), values);
	}

	private static DynamicObject row(DynamicObject bill, String entry, Object... values) {
		return set(bill.getDynamicObjectCollection(entry).addNew(), values);
	}

	private static Object save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj.getPkValue();
	}

	/**
	 * Reads the row from DataStore rather than the local object, so the check sees what the
	 * operation saved.
	 */
	private static DynamicObject stored(String entity, Object pk, String entry, int row) {
		return DataStore.find(entity, pk).getDynamicObjectCollection(entry).get(row);
	}

	/**
	 * Compares with compareTo, so scale is ignored: expected "5" matches 5.00.
	 */
	private static void assertNumber(String expected, Object actual) {
		assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
	}

	/** Sets the form's fields, runs the operation and gives the last message. */
	private String run(String operation, Object... values) {
		for (int i = 0; i < values.length; i += 2) {
			view.getModel().setValue((String) values[i], values[i + 1]);
		}
		view.invokeOperation(operation);
		List<String> messages = view.getMessages();
		// Messages pile up over the view's life, so the newest is the last one; null is returned
		// if there are none.
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	private static List<String> sent() {
		// Each recorded call becomes its first two parts joined by a space, for example "material
		// 'M2'".
		return ApiUtil.getSent().stream().map(s -> s[0] + " " + s[1]).collect(Collectors.toList());
	}

	@Test
	void aNewFormShowsTheTenantAndSendmsgCallsTheMessageCentre() {
		assertEquals("tenant", view.getModel().getValue("tenantid"));
		assertEquals("account", view.getModel().getValue("accountid"));
		// The counter is not reset between tests, so the check compares it with the value read
		// before the call.
		int sent = MessageUtil.getSent();
		run("sendmsg");
		assertEquals(sent + 1, MessageUtil.getSent());
	}

	@Test
	void invoiceUpgradeCountsTheInvoicedQuantityOntoTheOrder() {
		DynamicObject order = bill("pur_order");
		DynamicObject orderEntry = row(order, "materialentry", "suminvoiceqty", BigDecimal.TEN);
		save(order);
		for (String qty : new String[] {"2", "3"}) {
			DynamicObject invoice = bill("scp_invoice");
			// Two invoices on one order entry: quantities 2 and 3, amounts "2"+"0" = 20 and 30.
			row(invoice, "entryentity1", "poentryid1", orderEntry.getPkValue(), "qty1", new BigDecimal(qty), "taxamount1", new BigDecimal(qty + "0"));
			save(invoice);
		}
		assertEquals("开票单已开票数量升级成功。", run("updateinvoicedata"));
		DynamicObject entry = stored("pur_order", order.getPkValue(), "materialentry", 0);
		// The starting 10 is replaced rather than added to: 2 + 3 = 5 and 20 + 30 = 50.
		assertNumber("5", entry.get("suminvoiceqty"));
		assertNumber("50", entry.get("suminvoiceamount"));
	}

	@Test
	void rejectionUpgradeWritesRejectRowsAndTheOrderTotals() {
		DynamicObject order = bill("pur_order", "billstatus", "C");
		// The order entry starts with 1 rejected and 10 out of stock; the outbound row rejects 2.
		row(order, "materialentry", "poentryid", "P1", "sumrejqty", BigDecimal.ONE, "sumoutstockqty", BigDecimal.TEN);
		save(order);
		Date modified = new Date();
		DynamicObject salout = bill("scp_saloutstock", "logstatus", "H", "modifytime", modified);
		row(salout, "materialentry", "poentryid", "P1", "pobillno", "PO1", "rejectqty", new BigDecimal("2"),
				"rejectreason", "broken", "material", 9L);
		save(salout);
		assertEquals("不合格信息升级成功。", run("updaterejdata"));
		DynamicObject rej = stored("scp_saloutstock", salout.getPkValue(), "rejentryentity", 0);
		// The new reject row copies the PO number, material and reason, and takes its date from
		// the outbound bill's modifytime.
		assertEquals("PO1", rej.get("pobillno_rej"));
		assertEquals(9L, rej.get("materialid_rej"));
		assertEquals(modified, rej.get("rejdate_rej"));
		assertEquals("broken", rej.get("rejectreason_rej"));
		DynamicObject entry = stored("pur_order", order.getPkValue(), "materialentry", 0);
		// Both totals grow by the 2 rejected: 1 + 2 = 3 and 10 + 2 = 12.
		assertNumber("3", entry.get("sumrejqty"));
		assertNumber("12", entry.get("sumoutstockqty"));
	}

	@Test
	void materialUpgradeSendsStandardGroupsThenUngroupedMaterials() {
		save(bill("bd_materialgroup", "standard", 0L, "number", "G1"));
		save(bill("bd_materialgroup", "standard", 2L, "number", "G2"));
		DynamicObject grouped = bill("bd_material", "number", "M1");
		save(grouped);
		save(bill("bd_material", "number", "M2"));
		// M1 is in a standard-2 group, so only the standard-0 group G1 and the ungrouped M2 are
		// sent; G2 and M1 are not.
		save(bill("bd_materialgroupdetail", "standard", 2L, "material", grouped));
		run("materialupgrade");
		assertEquals(Arrays.asList("materialgroup 'G1'", "material 'M2'"), sent());
	}

	@Test
	void supplierUpgradeSendsGroupsThenUngroupedSuppliers() {
		save(bill("bd_suppliergroup", "standard", 0L, "number", "SG"));
		DynamicObject grouped = bill("bd_supplier", "number", "V1");
		save(grouped);
		save(bill("bd_supplier", "number", "V2"));
		// A material is saved as noise; the supplier upgrade sends only the standard-0 group and
		// the ungrouped supplier V2.
		save(bill("bd_material", "number", "M2"));
		save(bill("bd_suppliergroupdetail", "standard", 2L, "supplier", grouped));
		run("supplierupgrade");
		assertEquals(Arrays.asList("suppliergroup 'SG'", "supplier 'V2'"), sent());
	}

	@Test
	void baseDataUpgradeCopiesTheMissingRecordsWithTheirEntries() {
		save(bill("pur_location", "number", "L1", "name", "Dock"));
		save(bill("pur_location", "number", "L2", "name", "Yard"));
		save(bill("bd_location", "number", "L2", "name", "Old yard"));
		DynamicObject pay = bill("pur_paycond", "number", "P30", "name", "30 days");
		row(pay, "entry", "paydays", 30, "ratio", BigDecimal.ONE);
		save(pay);
		save(bill("pur_warehouse", "number", "W1", "name", "Main"));
		// Page size 1 with basedata ",1,2,3," covers the three kinds of base data. Records are
		// matched on number.
		assertEquals("付款条件，仓库，库位升级成功。", run("updatebasedata", "pagesize", 1, "basedata", ",1,2,3,", "selectkey", "number"));
		List<String> locations = DataStore.list("bd_location").stream().map(l -> l.getString("name"))
				.collect(Collectors.toList());
		// L2 already exists as "Old yard" and is left alone, while L1 is added as "Dock" after it.
		assertEquals(Arrays.asList("Old yard", "Dock"), locations);
		// The payment condition is copied together with its entry rows.
		assertEquals(30, DataStore.list("bd_paycondition").get(0).getDynamicObjectCollection("entry").get(0).get("paydays"));
		assertEquals("Main", DataStore.list("bd_warehouse").get(0).getString("name"));
	}

	@Test
	void purchaseTypeUpgradeFillsEveryEntryOfAuditedBillsMissingOne() {
		Object type = save(bill("pbd_mallextdata", "datatype", "purtype"));
		DynamicObject missing = bill("pur_instock", "billstatus", "C");
		// An audited bill with one empty row has every row set to the chosen type, even the row
		// that held 5.
		row(missing, "materialentry", "purtype", 5L);
		row(missing, "materialentry");
		DynamicObject full = bill("pur_instock", "billstatus", "C");
		row(full, "materialentry", "purtype", 5L);
		DynamicObject draft = bill("pur_instock", "billstatus", "A");
		row(draft, "materialentry");
		Object[] pks = {save(missing), save(full), save(draft)};
		assertEquals("升级成功！", run("ptupgrage", "billname", "pur_instock", "purtype", type));
		assertEquals(type, stored("pur_instock", pks[0], "materialentry", 0).get("purtype"));
		assertEquals(type, stored("pur_instock", pks[0], "materialentry", 1).get("purtype"));
		// A bill with no empty row keeps its type, and a draft ("A") bill is not touched.
		assertEquals(5L, stored("pur_instock", pks[1], "materialentry", 0).get("purtype"));
		assertNull(stored("pur_instock", pks[2], "materialentry", 0).get("purtype"));
	}

	@Test
	void checkTypeUpgradeFillsEmptyPurchaseTypes() {
		Object[] pks = {save(bill("pbd_mallextdata", "datatype", "purtype")),
			save(bill("pbd_mallextdata", "datatype", "purtype", "checktype", "2")), save(bill("pbd_mallextdata", "datatype", "other"))};
		assertEquals("对账类型升级成功。", run("upgradect", "checktype", "1"));
		// Only purtype records without a check type get "1"; an existing "2" and other data types
		// stay as they are.
		assertEquals("1", DataStore.find("pbd_mallextdata", pks[0]).get("checktype"));
		assertEquals("2", DataStore.find("pbd_mallextdata", pks[1]).get("checktype"));
		assertNull(DataStore.find("pbd_mallextdata", pks[2]).get("checktype"));
	}

	@Test
	void destinationTypeUpgradeFillsOnlyTheChosenPurchaseType() {
		// Only the record picked in purtypefordt is updated, even though the other one has no
		// destination type at all.
		Object chosen = save(bill("pbd_mallextdata", "datatype", "purtype", "desttype", " "));
		Object other = save(bill("pbd_mallextdata", "datatype", "purtype"));
		assertEquals("目的地类型升级成功。", run("dtupgrade", "desttype", "2", "purtypefordt", chosen));
		assertEquals("2", DataStore.find("pbd_mallextdata", chosen).get("desttype"));
		assertNull(DataStore.find("pbd_mallextdata", other).get("desttype"));
	}

	@Test
	void confirmStatusUpgradeRecountsBillsWithoutLogStatus() {
		DynamicObject open = bill("scp_saloutstock");
		// Row 0 is fully received (5 of 5) and row 1 has nothing received; the bill has no
		// logstatus.
		row(open, "materialentry", "qty", new BigDecimal("5"), "sumreceiveqty", new BigDecimal("5"));
		row(open, "materialentry", "qty", new BigDecimal("4"));
		DynamicObject logged = bill("scp_saloutstock", "logstatus", "H");
		Object[] pks = {save(open), save(logged)};
		assertEquals("更新协同确认状态成功。", run("updatecfmstatus"));
		// The bill becomes "B", the full row "C" and the empty row "A"; the bill with logstatus
		// "H" is skipped.
		assertEquals("B", DataStore.find("scp_saloutstock", pks[0]).get("cfmstatus"));
		assertEquals("C", stored("scp_saloutstock", pks[0], "materialentry", 0).get("rowlogstatus"));
		assertEquals("A", stored("scp_saloutstock", pks[0], "materialentry", 1).get("rowlogstatus"));
		assertNull(DataStore.find("scp_saloutstock", pks[1]).get("cfmstatus"));
	}

	private static Object storeChecksAndOrder() {
		// Two check rows on PO1/P1: 3 at 30 and 2 at 20. The order entry starts with a stale
		// payable quantity of 99.
		for (String qty : new String[] {"3", "2"}) {
			DynamicObject check = bill("pur_check");
			row(check, "materialentry", "pobillno", "PO1", "poentryid", "P1", "inqty", new BigDecimal(qty),
					"intaxamount", new BigDecimal(qty + "0"));
			save(check);
		}
		DynamicObject order = bill("pur_order", "billno", "PO1");
		row(order, "materialentry", "poentryid", "P1", "payableqty", new BigDecimal("99"));
		return save(order);
	}

	@Test
	void orderDataUpgradeSumsTheCheckedQuantitiesAndAmounts() {
		Object order = storeChecksAndOrder();
		assertEquals("累计对账数量，金额升级成功。", run("updatepurorderdata"));
		// 3 + 2 = 5 and 30 + 20 = 50 replace the stale value.
		assertNumber("5", stored("pur_order", order, "materialentry", 0).get("payableqty"));
		assertNumber("50", stored("pur_order", order, "materialentry", 0).get("payableamt"));
	}

	@Test
	void orderCheckRepairSetsTheCheckedTotals() {
		Object order = storeChecksAndOrder();
		assertEquals("修复成功！", run("fixordercheck"));
		assertNumber("5", stored("pur_order", order, "materialentry", 0).get("payableqty"));
		assertNumber("50", stored("pur_order", order, "materialentry", 0).get("payableamt"));
	}

	@Test
	void rebuildRelatesInStocksToDeliveriesAndReturnReceiptsToPushedSalesReturnsOnce() {
		// One day in milliseconds, used to place bills inside the date range from two days back to
		// one day ahead.
		long day = 86400000L;
		Date today = new Date();
		DynamicObject instock = bill("pur_instock", "billstatus", "C", "billdate", today, "iscentersettle", "0");
		row(instock, "materialentry", "poentryid", 501L, "qty", new BigDecimal("5"));
		DynamicObject later = bill("scp_saloutstock", "billstatus", "C", "billdate", today);
		row(later, "materialentry", "poentryid", 501L, "qty", new BigDecimal("4"));
		DynamicObject earlier = bill("scp_saloutstock", "billstatus", "C", "billdate", new Date(today.getTime() - day));
		row(earlier, "materialentry", "poentryid", 501L, "qty", new BigDecimal("3"));
		DynamicObject receipt = bill("pur_receipt", "billstatus", "C", "billdate", today, "isreturn", "1");
		row(receipt, "materialentry", "poentryid", 502L, "qty", new BigDecimal("2"));
		Object[] pks = {save(instock), save(later), save(earlier), save(receipt)};
		// Fields set here stay on the form, so the second run below uses the same range and entity
		// keys.
		Object[] dates = {"datefrom", new Date(today.getTime() - 2 * day), "dateto", new Date(today.getTime() + day),
			"entitykeys", "pur_instock,pur_receipt"};
		assertEquals("构建成功！", run("rebuildcheckrelation", dates));
		// A repeat run must not duplicate relations; the list still holds exactly three.
		run("rebuildcheckrelation");

		// No sales return was saved, so the one found here was created by the rebuild for the
		// return receipt.
		Object salReturn = DataStore.list("scp_salreturn").get(0).getPkValue();
		// The in-stock of 5 fills the earlier delivery of 3 first, and the 2 left go to the later
		// delivery of 4. The return receipt is linked to its generated sales return for 2.
		assertEquals(Arrays.asList(pks[0] + ">" + pks[2] + ":3", pks[0] + ">" + pks[1] + ":2", pks[3] + ">" + salReturn + ":2"),
				DataStore.list("pur_checkrelation").stream().map(r -> r.getString("srcid") + ">" + r.getString("tarid") + ":"
						+ r.getBigDecimal("qty").stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
	}

	private static List<String> relations() {
		return DataStore.list("pur_checkrelation").stream().map(r -> r.getString("srcid") + ">" + r.getString("tarid") + ":"
				+ r.getBigDecimal("qty").stripTrailingZeros().toPlainString()).collect(Collectors.toList());
	}

	/**
	 * Bills are one second apart, oldest first: in-stocks of 2 and 3, then deliveries of 2 and 3.
	 */
	@Test
	void rebuildFillsEachDeliveryFromTheFirstInStockWithQuantityLeft() {
		Date today = new Date();
		Object[] pks = new Object[4];
		for (int i = 0; i < 4; i++) {
			DynamicObject obj = bill(i < 2 ? "pur_instock" : "scp_saloutstock", "billstatus", "C", "iscentersettle", "0",
					"billdate", new Date(today.getTime() - 1000 * (4 - i)));
			row(obj, "materialentry", "poentryid", 501L, "qty", new BigDecimal(i % 2 == 0 ? "2" : "3"));
			pks[i] = save(obj);
		}
		run("rebuildcheckrelation", "datefrom", new Date(0), "dateto", today, "entitykeys", "pur_instock");
		// The delivery of 2 uses up the first in-stock; the delivery of 3 then takes the second
		// in-stock, the first one with quantity left.
		assertEquals(Arrays.asList(pks[0] + ">" + pks[2] + ":2", pks[1] + ">" + pks[3] + ":3"), relations());
	}

	@Test
	void rebuildRelatesReturnReceiptsOnlyToTheirTrackedSalesReturns() {
		Date today = new Date();
		DynamicObject receipt = bill("pur_receipt", "billstatus", "C", "billdate", today, "isreturn", "1");
		DynamicObject entry = row(receipt, "materialentry", "poentryid", 502L, "qty", new BigDecimal("2"));
		Object[] pks = {save(receipt), null, null};
		for (int i = 1; i < 3; i++) {
			DynamicObject salReturn = bill("scp_salreturn", "billstatus", "C");
			row(salReturn, "materialentry", "poentryid", 502L);
			pks[i] = save(salReturn);
		}
		// Only the first of the two sales returns is tracked from the receipt entry, so it alone
		// gets a relation.
		BFTrackerServiceHelper.addLink("scp_receipt", (Long) entry.getPkValue(), (Long) pks[1]);
		run("rebuildcheckrelation", "datefrom", today, "dateto", today, "entitykeys", "pur_receipt");
		assertEquals(Arrays.asList(pks[0] + ">" + pks[1] + ":2"), relations());
	}

	@Test
	void currencyUpgradeMovesBillsOfTheChosenCurrency() {
		Object moved = save(bill("pur_order", "curr", 1L, "loccurr", 1L));
		Object kept = save(bill("pur_order", "curr", 3L, "loccurr", 3L));
		// Bills in currency 1 move to 2 in both curr and loccurr; bills in currency 3 are not
		// touched.
		assertEquals("币种升级成功。", run("upgradecurr", "curr", 1L, "updatecurr", true, "tarcurr", 2L, "entitykey", "pur_order"));
		assertEquals(2L, DataStore.find("pur_order", moved).get("curr"));
		assertEquals(2L, DataStore.find("pur_order", moved).get("loccurr"));
		assertEquals(3L, DataStore.find("pur_order", kept).get("curr"));
	}

	@Test
	void emptyMandatoryFieldsShowTheirNoticesAndChangeNothing() {
		Object type = save(bill("pbd_mallextdata", "datatype", "purtype"));
		// Each call leaves one message. Values set in one run stay for the next: the date run at
		// 949 sets only datefrom, and the currency run at 951 sets curr.
		assertEquals("基础资料不能为空。", run("updatebasedata"));
		assertEquals("查找标识不能为空。", run("updatebasedata", "basedata", "3"));
		assertEquals("对账类型为空。", run("upgradect"));
		assertEquals("目的地类型为空。", run("dtupgrade"));
		assertEquals("开始日期不能为空。", run("rebuildcheckrelation"));
		assertEquals("截止日期不能为空。", run("rebuildcheckrelation", "datefrom", new Date()));
		assertEquals("币种不能为空。", run("upgradecurr"));
		assertEquals("目标币种不能为空。", run("upgradecurr", "curr", 1L, "updatecurr", true));
		// Eight refusals give eight messages in all, and nothing is written.
		assertEquals(8, view.getMessages().size());
		assertNull(DataStore.find("pbd_mallextdata", type).get("checktype"));
		assertEquals(0, DataStore.list("pur_checkrelation").size());
	}
}
