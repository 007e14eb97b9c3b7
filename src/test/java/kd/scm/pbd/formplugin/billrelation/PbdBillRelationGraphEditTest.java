/*
 * Checks that the executeentity F7 on the relation graph form is limited to the chosen bizapp.
 * With a bizapp set, it opens a list filtered on bizappid equal to the app's primary key as text.
 * Without one, the event is cancelled and no list opens.
 */
package kd.scm.pbd.formplugin.billrelation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.formplugin.Host;

class PbdBillRelationGraphEditTest {

	@Test
	void executeEntityPickerIsFilteredToTheBizApp() {
		DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
		app.set("number", "pbd");
		// Saving gives the app the primary key the filter is compared against.
		SaveServiceHelper.save(new DynamicObject[] {app});
		FormView view = Host.open("pbd_billrelationgraph", new PbdBillRelationGraphEdit());
		view.getModel().setValue("bizapp", app.getPkValue());
		BeforeF7SelectEvent evt = ((BasedataEdit) view.getControl("executeentity")).showF7(0);
		assertFalse(evt.isCancel());
		ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
		QFilter filter = shown.getListFilterParameter().getQFilters().get(0);
		assertEquals("bizappid", filter.getProperty());
		// The filter compares against the text form of the key, not the number.
		assertEquals(String.valueOf(app.getPkValue()), filter.getValue());
	}

	@Test
	void executeEntityPickerIsCancelledWithoutBizApp() {
		FormView view = Host.open("pbd_billrelationgraph", new PbdBillRelationGraphEdit());
		BeforeF7SelectEvent evt = ((BasedataEdit) view.getControl("executeentity")).showF7(0);
		assertTrue(evt.isCancel());
		assertTrue(view.getShownForms().isEmpty());
	}
}
