/*
 * Tests the confirm dialog that collects a reason and attachments before running the caller's
 * operation. storeBill saves a bill in status "B" with reason "old"; open passes the visibility
 * and mandatory flags, the "audit" key, the bill's key, its entity, the caller's page id and an
 * option JSON. Each test clicks btnok and checks the stored bill, the operation that ran, the
 * caller's page and the dialog's messages and closed state.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PbdOperateConfirmPluginTest {

	/**
	 * Saves a bill with the given reason field set to "old", status "B" and an empty
	 * rejectreasonatt collection, and returns its key.
	 */
	private static Object storeBill(String entity, String reasonProp) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		bill.set(reasonProp, "old");
		bill.set("billstatus", "B");
		bill.set("rejectreasonatt", new DynamicObjectCollection());
		SaveServiceHelper.save(new DynamicObject[] {bill});
		return bill.getPkValue();
	}

	/**
	 * show drives both visibility flags and must both mandatory flags. The keys of the
	 * operateOperation JSON become option variables, as the "from" check shows.
	 */
	private static FormView open(Object pk, String entity, String pageId, boolean show, boolean must) {
		return Host.open("pbd_operateconfirm", new PbdOperateConfirmPlugin(), "reasonvisible", show,
				"reasonmustinput", must, "reasonattvisible", show, "reasonattmustinput", must, "operateKey", "audit",
				"successPkId", pk, "entity", entity, "pageId", pageId, "operateOperation", "{\"from\":\"list\"}");
	}

	@Test
	void okSavesTheAttachmentsRunsTheCallersOperationWithTheReasonAndCloses() {
		Object pk = storeBill("tst_rejbill_str", "rejectreasonstr");
		// The caller is opened on the same bill so that the dialog can find it by page id and
		// refresh it afterwards.
		FormView caller = Host.open("tst_rejbill_str", pk, new AbstractFormPlugin() { });
		FormView view = open(pk, "tst_rejbill_str", caller.getPageId(), true, true);
		view.getModel().setValue("reason", "price too high");
		((DynamicObjectCollection) view.getModel().getValue("reasonatt")).addNew().set("fbasedataid", 77L);
		((Control) view.getControl("btnok")).click();

		DynamicObject bill = DataStore.find("tst_rejbill_str", pk);
		assertEquals(" ", bill.get("rejectreasonstr"));
		// The dialog's attachment row is saved onto the bill's rejectreasonatt.
		assertEquals(77L, bill.getDynamicObjectCollection("rejectreasonatt").get(0).getLong("fbasedataid"));
		assertEquals("C", bill.get("billstatus"));
		List<Object[]> executed = OperationServiceHelper.getExecuted();
		// The fourth element of the last executed operation is its OperateOption, which carries
		// the reason, the JSON keys, isOnlyValidator "false" and an AttachmentField value
		// containing the dialog's page id.
		OperateOption option = (OperateOption) executed.get(executed.size() - 1)[3];
		assertEquals("price too high", option.getVariableValue("reason"));
		assertEquals("list", option.getVariableValue("from"));
		assertEquals("false", option.getVariableValue("isOnlyValidator"));
		assertTrue(option.getVariableValue("AttachmentField").contains(view.getPageId()));
		// The caller's model is reloaded with the new status and shows the success message.
		assertEquals("C", caller.getModel().getValue("billstatus"));
		assertEquals(Collections.singletonList("操作成功"), caller.getMessages());
		assertTrue(view.isClosed());
	}

	@Test
	void withoutTheCallersPageTheReasonIsSavedButNoOperationRuns() {
		Object pk = storeBill("tst_rejbill", "rejectreason");
		// "gone" matches no open page, so the reason is still written but the status stays "B".
		FormView view = open(pk, "tst_rejbill", "gone", true, false);
		((Control) view.getControl("btnok")).click();
		DynamicObject bill = DataStore.find("tst_rejbill", pk);
		assertEquals(" ", bill.get("rejectreason"));
		assertEquals("B", bill.get("billstatus"));
		assertTrue(view.isClosed());
	}

	@Test
	void emptyMandatoryReasonAttachmentAndAnUploadStillRunningAreRefused() {
		Object pk = storeBill("tst_rejbill", "rejectreason");
		FormView view = open(pk, "tst_rejbill", "gone", true, true);
		// A non-empty uploading marker under this page's key blocks OK while an upload is still
		// running.
		view.getPageCache().put("UploadingImg:" + view.getPageId(), "[1]");
		((Control) view.getControl("btnok")).click();
		// All problems are joined into one message, and the stored bill keeps its old reason.
		assertEquals(Collections.singletonList("reason需要填写\n附件上传中，请稍后再试。reasonatt需要上传一个附件。"), view.getMessages());
		assertFalse(view.isClosed());
		assertEquals("old", DataStore.find("tst_rejbill", pk).get("rejectreason"));
	}

	@Test
	void hiddenFieldsAreNotMandatory() {
		Object pk = storeBill("tst_rejbill", "rejectreason");
		// With the fields hidden the mandatory flags are ignored, so an empty OK succeeds and
		// closes.
		FormView view = open(pk, "tst_rejbill", "gone", false, true);
		assertFalse(view.isVisible("reason"));
		assertFalse(view.isVisible("reasonatt"));
		((Control) view.getControl("btnok")).click();
		assertTrue(view.getMessages().isEmpty());
		assertTrue(view.isClosed());
	}
}
