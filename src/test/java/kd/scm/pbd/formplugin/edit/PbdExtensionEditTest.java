/*
 * Checks PbdExtensionEdit on three entryentity rows: checking default on one row unchecks it on
 * the others, and unchecking the checked row leaves it unchecked.
 */
package kd.scm.pbd.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.scm.pbd.formplugin.Host;

class PbdExtensionEditTest {

	@Test
	void checkingDefaultOnOneRowClearsTheOthers() {
		FormView view = Host.open("pbd_extension", new PbdExtensionEdit());
		IDataModel model = view.getModel();
		model.batchCreateNewEntryRow("entryentity", 3);
		model.setValue("default", true, 0);
		// Row 0 was checked first, so checking row 2 is what clears it.
		model.setValue("default", true, 2);
		assertEquals(false, model.getValue("default", 0));
		assertEquals(false, model.getValue("default", 1));
		assertEquals(true, model.getValue("default", 2));
		model.setValue("default", false, 2);
		assertEquals(false, model.getValue("default", 2));
	}
}
