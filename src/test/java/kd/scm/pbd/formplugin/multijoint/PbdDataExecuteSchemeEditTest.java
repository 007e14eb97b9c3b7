/*
 * Checks the execute scheme editor. An entry row's config button opens the form named by its
 * service's `configform`, passing the header's entity, scene and channel as custom parameters. It
 * stores the JSON the form returns in the row and hands that JSON back on the next open. Empty
 * header fields and a missing service are listed instead of opening a form. The operation choices
 * come from the entity, and the execute type switches visibility and must-input flags. Preset
 * schemes are locked for a non-maker.
 */
package kd.scm.pbd.formplugin.multijoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;
import kd.scm.pbd.formplugin.Host;
import kd.scm.pbd.formplugin.billrelation.Saved;

class PbdDataExecuteSchemeEditTest {

	@Test
	void aRowOpensTheDialogItsServiceNamesAndKeepsTheJsonItReturns() {
		// The number of the form metadata that `configform` points to becomes the form id of the
		// opened dialog.
		DynamicObject service = Saved.record("pbd_executeservice", "configform",
				Saved.record("bos_formmeta", "number", "pbd_assemblerpcparam"));
		DynamicObject scene = Saved.record("pbd_jointscene", "entity", Saved.entityObject("tst_order"));
		DynamicObject channel = Saved.record("pbd_jointchannel");
		PbdDataExecuteSchemeEdit plugin = new PbdDataExecuteSchemeEdit();
		FormView scheme = Host.open("pbd_dataexecutescheme", plugin);
		scheme.getModel().setValue("entity", "tst_order");
		scheme.getModel().setValue("executescene", scene.getPkValue());
		scheme.getModel().setValue("executechannel", channel.getPkValue());
		scheme.getModel().createNewEntryRow("entryentity");
		scheme.getModel().setValue("executeservice", service.getPkValue(), 0);
		scheme.getControl("executeserviceconfig").click();

		assertTrue(scheme.getMessages().isEmpty());
		FormShowParameter shown = scheme.getShownForms().get(0);
		assertEquals("pbd_assemblerpcparam", shown.getFormId());
		// `entity` comes from the header. `sceneentity` comes from the scene's own entity, which
		// here is also "tst_order". Scene and channel pks are passed as strings.
		assertEquals("tst_order", shown.getCustomParam("entity"));
		assertEquals("tst_order", shown.getCustomParam("sceneentity"));
		assertEquals(String.valueOf(scene.getPkValue()), shown.getCustomParam("scene"));
		assertEquals(String.valueOf(channel.getPkValue()), shown.getCustomParam("executechannel"));
		// The callback for `serviceconfigaction` stores the returned string unchanged in row 0's
		// config field.
		plugin.closedCallBack(new ClosedCallBackEvent(scheme, "serviceconfigaction", "{\"serviceName\":\"s\"}"));
		assertEquals("{\"serviceName\":\"s\"}", scheme.getModel().getValue("executeserviceconfig", 0));

		// The second click passes the stored JSON back as `serviceconfigstring`, so the dialog can
		// restore it.
		scheme.getControl("executeserviceconfig").click();
		assertEquals("{\"serviceName\":\"s\"}", scheme.getShownForms().get(1).getCustomParam("serviceconfigstring"));
	}

	@Test
	void missingFieldsAreNamedAndNoDialogOpensWithoutAService() {
		FormView scheme = Host.open("pbd_dataexecutescheme", new PbdDataExecuteSchemeEdit());
		scheme.getModel().createNewEntryRow("entryentity");
		scheme.getControl("executeserviceconfig").click();
		// Each missing field is named on its own line, ending in a newline, in this order. With a
		// service missing too, no form is opened.
		assertEquals("【entity】未录入。\n【executechannel】未录入。\n【executeservice】未录入。\n【executescene】未录入。\n",
				scheme.getMessages().get(0));
		assertTrue(scheme.getShownForms().isEmpty());
	}

	@Test
	void operationChoicesComeFromTheEntityAndOperateEventsNeedThem() {
		FormView scheme = Host.open("pbd_dataexecutescheme", new PbdDataExecuteSchemeEdit());
		// The operation field stays hidden until an execute type that needs it is chosen.
		assertFalse(scheme.isVisible("operatekey"));
		// The combo is rebuilt from the entity's operations, and "tst_order" has only "save".
		scheme.getModel().setValue("entity", Saved.entityObject("tst_order").getPkValue());
		ComboEdit operate = scheme.getControl("operatekey");
		assertEquals(Arrays.asList("save"),
				operate.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));

		// `operateevent` shows `executeinterface` and makes it required. `schedule` hides
		// `operatekey` and drops its must-input flag again.
		scheme.getModel().setValue("executetype", "operateevent");
		assertTrue(scheme.isVisible("executeinterface"));
		assertTrue(((FieldEdit) scheme.getControl("executeinterface")).isMustInput());
		scheme.getModel().setValue("executetype", "schedule");
		assertFalse(scheme.isVisible("operatekey"));
		assertFalse(operate.isMustInput());
	}

	@Test
	void presetSchemesAreLockedForAnyoneButTheMaker() {
		// The entry row is added and saved again, so that row 0 exists when the preset scheme is
		// opened in EDIT status.
		DynamicObject stored = Saved.record("pbd_dataexecutescheme", "preset", true);
		stored.getDynamicObjectCollection("entryentity").addNew();
		DataStore.save(stored);
		FormView scheme = Host.open("pbd_dataexecutescheme", stored.getPkValue(), new PbdDataExecuteSchemeEdit());
		assertEquals(BillOperationStatus.EDIT, scheme.getBillStatus());
		assertFalse(scheme.isEnabled("operatekey"));
		assertFalse(scheme.isEnabled("executeserviceconfig", 0));
	}

	@Test
	void aRowWithAServiceOpensNoDialogWhileTheHeaderIsIncomplete() {
		DynamicObject service = Saved.record("pbd_executeservice", "configform",
				Saved.record("bos_formmeta", "number", "pbd_assemblerpcparam"));
		FormView scheme = Host.open("pbd_dataexecutescheme", new PbdDataExecuteSchemeEdit());
		scheme.getModel().createNewEntryRow("entryentity");
		scheme.getModel().setValue("executeservice", service.getPkValue(), 0);
		scheme.getControl("executeserviceconfig").click();
		// With the service set, only the header fields are listed, yet the dialog still does not
		// open.
		assertEquals("【entity】未录入。\n【executechannel】未录入。\n【executescene】未录入。\n", scheme.getMessages().get(0));
		assertTrue(scheme.getShownForms().isEmpty());
	}
}
