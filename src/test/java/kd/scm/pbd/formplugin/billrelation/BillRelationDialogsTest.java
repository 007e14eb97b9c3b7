/*
 * Tests the link-node form and the two relation-mode dialogs, one linking bills and one for BOTP.
 * Their returned JSON is checked by reading it back into BillLinkRelationParam or
 * BillBotpRelationParam. Before each test, tst_order, which has a "billentry" entry, and
 * tst_receipt are registered. Dialogs are built from the FormShowParameter the node recorded, so
 * the custom parameters the node passes are what the dialog plugin receives. The statically
 * imported values helper reads the options offered by an entry or field combo.
 */
package kd.scm.pbd.formplugin.billrelation;

import static kd.scm.pbd.formplugin.billrelation.Saved.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;
import kd.scm.common.helper.businesstracking.domain.BillBotpRelationParam;
import kd.scm.common.helper.businesstracking.domain.BillLinkRelationParam;
import kd.scm.pbd.formplugin.Host;

class BillRelationDialogsTest {

	@BeforeEach
	void entities() {
		Saved.entityObject("tst_order");
		Saved.entityObject("tst_receipt");
	}

	@Test
	void linkNodeOpensItsDialogWithTheEntitiesAndStoresTheReturnedJson() {
		// The rule's configform points to the form meta numbered pbd_billrelationmodeparam, and
		// the node opens that form when its name is clicked.
		DynamicObject form = Saved.record("bos_formmeta", "number", "pbd_billrelationmodeparam");
		DynamicObject rule = Saved.record("pbd_definelink", "configform", form);
		PbdLinkBillNodeEdit plugin = new PbdLinkBillNodeEdit();
		FormView node = Host.open("pbd_linkbillnode", plugin);
		node.getModel().setValue("sourceentity", "tst_order");
		node.getModel().setValue("targetentity", "tst_receipt");
		node.getModel().setValue("definelink", rule.getPkValue());
		node.getControl("name").click();

		FormShowParameter shown = node.getShownForms().get(0);
		assertEquals("pbd_billrelationmodeparam", shown.getFormId());
		assertEquals("tst_order", shown.getCustomParam("sourceentity"));
		assertEquals("tst_receipt", shown.getCustomParam("targetentity"));
		// Building the dialog from the recorded parameter hands it the source and target entities
		// the node sent.
		FormView dialog = new FormView(shown, new PbdBillRelationModeParamPlugin());
		dialog.getModel().setValue("originlinkfiledkey", "billno");
		dialog.getModel().setValue("targetlinkfiledkey", "srcbillno");
		dialog.getControl("btnok").click();
		// The dialog's JSON goes back to the node under callback id "linkconfigaction".
		plugin.closedCallBack(new ClosedCallBackEvent(dialog, "linkconfigaction", dialog.getReturnData()));
		node.invokeOperation("save");

		// After saving, the name column holds the returned JSON unchanged.
		String stored = DataStore.find("pbd_linkbillnode", node.getModel().getDataEntity().getPkValue()).getString("name");
		assertEquals(dialog.getReturnData(), stored);
		node.getControl("name").click();
		// A second click passes the stored JSON as "linkconfigstring" so the dialog can restore
		// it; index 1 because the first dialog is still in the shown list.
		assertEquals(stored, node.getShownForms().get(1).getCustomParam("linkconfigstring"));
	}

	@Test
	void linkNodeRulesNeedABizAppForTheSourcePickerAndClearTheConfigWithTheRule() {
		FormView node = Host.open("pbd_linkbillnode", new PbdLinkBillNodeEdit());
		// Without a bizapp the source F7 is cancelled.
		assertTrue(((BasedataEdit) node.getControl("sourceentity")).showF7(0).isCancel());
		DynamicObject app = Saved.record("bos_devportal_bizapp", "number", "pur");
		node.getModel().setValue("bizapp", app.getPkValue());
		((BasedataEdit) node.getControl("sourceentity")).showF7(0);
		ListShowParameter list = (ListShowParameter) node.getShownForms().get(0);
		assertEquals("bizappid", list.getListFilterParameter().getQFilters().get(0).getProperty());

		// With no rule set, clicking name opens nothing; the one shown form is the F7 list.
		node.getControl("name").click();
		assertEquals(1, node.getShownForms().size());
		node.getModel().setValue("name", "{}");
		// Changing the rule clears the stored configuration in name.
		node.getModel().setValue("definelink", Saved.record("pbd_definelink").getPkValue());
		assertNull(node.getModel().getValue("name"));
	}

	@Test
	void relationDialogListsEntriesAndFieldsFromTheDesignsAndReturnsItsJson() {
		FormView dialog = Host.open("pbd_billrelationmodeparam", new PbdBillRelationModeParamPlugin(),
				"sourceentity", "tst_order", "targetentity", "tst_receipt");
		// The entry combo lists the entity itself first, then its entries.
		assertEquals(Arrays.asList("tst_order", "billentry"), values(dialog, "sourceentry"));
		assertEquals(Arrays.asList("id", "billno", "org", "supplier", "material"), values(dialog, "originlinkfiledkey"));
		// A field on an entry is captioned as entry:key(name).
		assertEquals("billentry:material(material)",
				((ComboEdit) dialog.getControl("originlinkfiledkey")).getComboItems().get(4).getCaption().toString());
		assertEquals(Arrays.asList("id", "srcbillno"), values(dialog, "targetlinkfiledkey"));

		dialog.getModel().setValue("sourceentry", "billentry");
		dialog.getModel().setValue("originlinkfiledkey", "material");
		dialog.getModel().setValue("targetlinkfiledkey", "srcbillno");
		// OK returns the JSON of the entities and the chosen entry and fields, and closes the
		// dialog.
		dialog.getControl("btnok").click();
		BillLinkRelationParam param = SerializationUtils.fromJsonString((String) dialog.getReturnData(),
				BillLinkRelationParam.class);
		assertEquals("tst_order", param.getSourceEntity());
		assertEquals("tst_receipt", param.getTargetEntity());
		assertEquals("billentry", param.getSourceEntry());
		assertEquals("material", param.getOriginLinkFiledKey());
		assertEquals("srcbillno", param.getTargetLinkFiledKey());
		assertTrue(dialog.isClosed());
	}

	@Test
	void relationDialogListsFollowChangedEntitiesAndEmptyWithoutOne() {
		FormView dialog = Host.open("pbd_billrelationmodeparam", new PbdBillRelationModeParamPlugin(),
				"sourceentity", "tst_order", "targetentity", "tst_receipt");
		dialog.getModel().setValue("sourceentity", "tst_receipt");
		assertEquals(Arrays.asList("tst_receipt"), values(dialog, "sourceentry"));
		dialog.getModel().setValue("targetentity", "tst_order");
		assertEquals(Arrays.asList("tst_order", "billentry"), values(dialog, "targetentry"));
		// Clearing the source entity empties both its entry list and its field list; a dialog
		// opened without parameters starts with empty lists.
		dialog.getModel().setValue("sourceentity", null);
		assertTrue(values(dialog, "sourceentry").isEmpty());
		assertTrue(values(dialog, "originlinkfiledkey").isEmpty());
		FormView bare = Host.open("pbd_billrelationmodeparam", new PbdBillRelationModeParamPlugin());
		assertTrue(values(bare, "targetlinkfiledkey").isEmpty());
	}

	@Test
	void relationDialogRestoresAGivenConfigurationOverTheEntitiesItIsGiven() {
		BillLinkRelationParam given = new BillLinkRelationParam();
		given.setSourceEntity("tst_receipt");
		given.setTargetEntity("tst_order");
		given.setOriginLinkFiledKey("srcbillno");
		given.setTargetLinkFiledKey("billno");
		// The given configuration wins over the custom parameters: source becomes tst_receipt, so
		// the source fields are tst_receipt's id and srcbillno.
		FormView dialog = Host.open("pbd_billrelationmodeparam", new PbdBillRelationModeParamPlugin(),
				"sourceentity", "tst_order", "targetentity", "tst_receipt",
				"linkconfigstring", SerializationUtils.toJsonString(given));
		assertEquals("tst_receipt", dialog.getModel().getDataEntity().getString("sourceentity.number"));
		assertEquals("srcbillno", dialog.getModel().getValue("originlinkfiledkey"));
		assertEquals(Arrays.asList("id", "srcbillno"), values(dialog, "originlinkfiledkey"));
		// Cancel closes without return data.
		dialog.getControl("btncancel").click();
		assertNull(dialog.getReturnData());
	}

	@Test
	void botpDialogListsEntriesRestoresItsConfigurationAndReturnsItsJson() {
		BillBotpRelationParam given = new BillBotpRelationParam();
		given.setExecuteSourceEntity("tst_order");
		given.setExecuteTargetEntity("tst_receipt");
		given.setSourceEntry("billentry");
		// Only linkconfigstring is passed; the BOTP dialog takes its source and target entities
		// from it and preselects its source entry.
		FormView dialog = Host.open("pbd_botpmodeparam", new PbdBotpModeParamPlugin(),
				"linkconfigstring", SerializationUtils.toJsonString(given));
		assertEquals(Arrays.asList("tst_order", "billentry"), values(dialog, "sourceentry"));
		assertEquals(Arrays.asList("tst_receipt"), values(dialog, "targetentry"));
		assertEquals("billentry", dialog.getModel().getValue("sourceentry"));

		dialog.getModel().setValue("targetentry", "tst_receipt");
		dialog.getControl("btnok").click();
		BillBotpRelationParam param = SerializationUtils.fromJsonString((String) dialog.getReturnData(),
				BillBotpRelationParam.class);
		assertEquals("tst_order", param.getExecuteSourceEntity());
		assertEquals("tst_receipt", param.getExecuteTargetEntity());
		assertEquals("billentry", param.getSourceEntry());
		assertEquals("tst_receipt", param.getTargetEntry());
	}
}
