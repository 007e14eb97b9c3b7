/*
 * Tests PbdExecuteBillRelationEdit. A preset record opens in EDIT status, locked and with a
 * notice, for a non-maker ISV, and opens editable in ADDNEW for the maker. The link-config picker
 * lists only the link nodes that share the relation's rule. The entity F7s are filtered by bizapp
 * depending on the app's usertype. The ISV is reset after each test because the lock depends on
 * it.
 */
package kd.scm.pbd.formplugin.billrelation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.scm.pbd.formplugin.Host;

class PbdExecuteBillRelationEditTest {

	@AfterEach
	void notTheMaker() {
		// Restores the non-maker ISV, since a test switches to the maker and the lock result
		// depends on the current ISV.
		ISVServiceHelper.setCurrent(new ISVInfo("isv", "developer"), false);
	}

	@Test
	void presetDataIsLockedForAnyoneButTheMaker() {
		DynamicObject bill = Saved.relation();
		bill.set("preset", true);
		DataStore.save(bill);
		// Bizapp and the row-0 fields are disabled, and a message says the record is preset data.
		FormView locked = Host.open("pbd_executebillrelation", bill.getPkValue(), new PbdExecuteBillRelationEdit());
		assertEquals(BillOperationStatus.EDIT, locked.getBillStatus());
		assertFalse(locked.isEnabled("bizapp"));
		assertFalse(locked.isEnabled("sourceentity", 0));
		assertFalse(locked.isEnabled("executelinkconfig", 0));
		assertTrue(locked.getMessages().get(0).startsWith("当前数据为预置数据"));

		ISVServiceHelper.setCurrent(new ISVInfo("maker", "maker"), true);
		FormView open = Host.open("pbd_executebillrelation", bill.getPkValue(), new PbdExecuteBillRelationEdit());
		assertEquals(BillOperationStatus.ADDNEW, open.getBillStatus());
		assertTrue(open.isEnabled("executelinkconfig", 0));
		assertTrue(open.getMessages().isEmpty());
	}

	@Test
	void linkConfigIsPickedFromTheMatchingLinkNodes() {
		DynamicObject rule = Saved.record("pbd_definelink");
		// This node shares both entities but has another rule, so it must be left out of the
		// picker list.
		Saved.record("pbd_linkbillnode", "name", "{\"other\":1}", "sourceentity", "tst_order",
				"targetentity", "tst_receipt", "definelink", Saved.record("pbd_definelink"));
		DynamicObject node = Saved.record("pbd_linkbillnode", "name", "{\"sourceEntity\":\"tst_order\"}",
				"sourceentity", "tst_order", "targetentity", "tst_receipt", "definelink", rule);
		PbdExecuteBillRelationEdit plugin = new PbdExecuteBillRelationEdit();
		// The relation carries the same rule as the second node, and the picker filters on it.
		FormView view = Host.open("pbd_executebillrelation", Saved.relation("definelink", rule).getPkValue(), plugin);
		view.getControl("executelinkconfig").click();

		ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
		assertEquals("pbd_linkbillnode", list.getBillFormId());
		List<DynamicObject> listed = DataStore.list(list.getBillFormId(),
				list.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
		assertEquals(1, listed.size());
		ListSelectedRow picked = new ListSelectedRow(listed.get(0).getPkValue());
		picked.setName(listed.get(0).getString("name"));
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(picked);
		// The picked row's name, the node's JSON, is written into executelinkconfig.
		plugin.closedCallBack(new ClosedCallBackEvent(view, "executelinkconfigaction", rows));
		assertEquals(node.getString("name"), view.getModel().getValue("executelinkconfig"));
	}

	@Test
	void entityPickersFollowTheBizAppsUserType() {
		FormView view = Host.open("pbd_executebillrelation", Saved.relation().getPkValue(),
				new PbdExecuteBillRelationEdit());
		BasedataEdit source = view.getControl("sourceentity");
		// Without a bizapp the source F7 is cancelled.
		assertTrue(source.showF7(0).isCancel());

		// An app with usertype "1,3" makes the source list filter on bizappid equal to the app key
		// as text.
		DynamicObject app = Saved.record("bos_devportal_bizapp", "usertype", "1,3");
		view.getModel().setValue("bizapp", app.getPkValue());
		source.showF7(0);
		QFilter filter = ((ListShowParameter) view.getShownForms().get(0)).getListFilterParameter().getQFilters().get(0);
		assertEquals("bizappid", filter.getProperty());
		assertEquals(String.valueOf(app.getPkValue()), filter.getValue());

		// For usertype "1" the target list opens with no filter.
		view.getModel().setValue("bizapp", Saved.record("bos_devportal_bizapp", "usertype", "1").getPkValue());
		((BasedataEdit) view.getControl("targetentity")).showF7(0);
		assertTrue(((ListShowParameter) view.getShownForms().get(1)).getListFilterParameter().getQFilters().isEmpty());
	}
}
