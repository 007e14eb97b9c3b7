/*
 * Drives the two small credit dialogs through Host. The user-notice form stays open, returns
 * nothing and shows a message until its agree box is ticked; once ticked, OK returns true and
 * closes it. The supplier-data form sets each change flag from whether its matching total is above
 * zero.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.formplugin.Host;

class DigitalCreditDialogsTest {

	@Test
	void noticeRefusesUntilAgreed() {
		FormView view = Host.open("pbd_needs_to_know", new PbdNeedsToKnowEditPlugin());
		view.getControl("btnok").click();
		// With the box unticked, the click only adds the message, so the form stays open and its
		// return data stays null.
		assertEquals("请勾选用户须知。", view.getMessages().get(0));
		assertFalse(view.isClosed());
		assertNull(view.getReturnData());
		view.getModel().setValue("isagreed", true);
		view.getControl("btnok").click();
		assertEquals(Boolean.TRUE, view.getReturnData());
		assertTrue(view.isClosed());
	}

	@Test
	void supplierDataFlagsEachPositiveTotal() {
		DynamicObject data = BusinessDataServiceHelper.newDynamicObject("pbd_supplier_data");
		// The totals 2, 1 and 0 are expected to give the flags true, true and false. The holder
		// flag, whose total is never set, stays false.
		data.set("companytotal", 2);
		data.set("newstotal", 1);
		data.set("exetotal", 0);
		SaveServiceHelper.save(new DynamicObject[] {data});
		FormView view = Host.open("pbd_supplier_data", data.getPkValue(), new PbdSupplierDataEditPlugin());
		DynamicObject shown = view.getModel().getDataEntity();
		assertTrue(shown.getBoolean("iscompanychg"));
		assertTrue(shown.getBoolean("isnewschg"));
		assertFalse(shown.getBoolean("isexechg"));
		assertFalse(shown.getBoolean("isholderchg"));
	}
}
