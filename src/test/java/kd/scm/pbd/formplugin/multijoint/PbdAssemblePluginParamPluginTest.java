/*
 * Checks the dialog that assembles a scene-plugin call. It opens with the scene and channel passed
 * in, lists plugins for that channel type and scene, and offers value properties and options from
 * the scene entity's combo fields. OK returns the choice as JSON, and reopening with that JSON
 * restores both values and option lists. Entering a class name runs a deployment check, a blank
 * plugin is refused on OK, and cancel closes the dialog without data.
 */
package kd.scm.pbd.formplugin.multijoint;

import static kd.scm.pbd.formplugin.billrelation.Saved.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scm.common.helper.multisystemjoint.param.ScMultiPluginParamArgs;
import kd.scm.pbd.formplugin.Host;
import kd.scm.pbd.formplugin.billrelation.Saved;

class PbdAssemblePluginParamPluginTest {

	/**
	 * A class present on the test classpath, so the deployment check for it succeeds.
	 */
	private static final String PLUGIN = PbdJointSceneStdPlugin.class.getName();

	@Test
	void aScenePluginIsPickedForTheChannelTypeAndScene() {
		DynamicObject type = Saved.record("pbd_jointchanneltype", "number", "srm");
		DynamicObject channel = Saved.record("pbd_jointchannel", "jointchanneltype", type);
		DynamicObject scene = Saved.record("pbd_jointscene", "entity", Saved.entityObject("tst_order"));
		// This record has the same channel type but a different scene. The picker's filter must
		// exclude it for the first listed row to be `PLUGIN`.
		Saved.record("pbd_jointscenestd", "channeltype", type, "pluginscene", Saved.record("pbd_jointscene"),
				"name", "other.Plugin");
		Saved.record("pbd_jointscenestd", "channeltype", type, "pluginscene", scene, "name", PLUGIN);
		PbdAssemblePluginParamPlugin plugin = new PbdAssemblePluginParamPlugin();
		FormView dialog = Host.open("pbd_assemblepluginparam", plugin, "scene", scene.getPkValue(),
				"executechannel", channel.getPkValue());
		// A scene passed in by the caller locks the scene field.
		assertFalse(dialog.isEnabled("executescene"));
		dialog.getControl("executeplugin").click();

		ListShowParameter list = (ListShowParameter) dialog.getShownForms().get(0);
		assertEquals("pbd_jointscenestd", list.getBillFormId());
		// Calling `closedCallBack` with `executepluginaction` plays the pick of the first filtered
		// row. The row's name becomes `executeplugin`.
		plugin.closedCallBack(new ClosedCallBackEvent(dialog, "executepluginaction",
				PbdAssembleRpcParamPluginTest.pickFirst(list)));
		assertEquals(PLUGIN, dialog.getModel().getValue("executeplugin"));
		// Setting the plugin by a pick runs the same deployment check as typing it, so a success
		// message comes first.
		assertEquals("插件部署检查成功。", dialog.getMessages().get(0));
		dialog.getControl("btnok").click();
		assertEquals(PLUGIN, SerializationUtils.fromJsonString((String) dialog.getReturnData(),
				ScMultiPluginParamArgs.class).getExecutePlugin());
	}

	@Test
	void customValuesAreChosenFromTheScenesCombosAndKept() {
		DynamicObject scene = Saved.record("pbd_jointscene", "entity", Saved.entityObject("tst_order"));
		FormView dialog = Host.open("pbd_assemblepluginparam", new PbdAssemblePluginParamPlugin(),
				"scene", scene.getPkValue());
		// Choices come from the combo fields of the scene's entity, from both header and entry.
		// They are compared as sets because the order is not fixed.
		assertEquals(new HashSet<>(Arrays.asList("billstatus", "billentry.linestatus")),
				new HashSet<>(values(dialog, "valueproperty")));
		dialog.getModel().setValue("executeplugin", PLUGIN);
		// Picking the entry property rebuilds `valueoption` from that field's items, A and B.
		dialog.getModel().setValue("valueproperty", "billentry.linestatus");
		assertEquals(Arrays.asList("A", "B"), values(dialog, "valueoption"));
		dialog.getModel().setValue("valueoption", "B");
		dialog.getControl("btnok").click();

		// Reopening with the returned JSON restores the values and also rebuilds the option list
		// for the restored property.
		FormView reopened = Host.open("pbd_assemblepluginparam", new PbdAssemblePluginParamPlugin(),
				"scene", scene.getPkValue(), "serviceconfigstring", dialog.getReturnData());
		assertEquals(PLUGIN, reopened.getModel().getValue("executeplugin"));
		assertEquals("billentry.linestatus", reopened.getModel().getValue("valueproperty"));
		assertEquals("B", reopened.getModel().getValue("valueoption"));
		assertEquals(Arrays.asList("A", "B"), values(reopened, "valueoption"));
	}

	@Test
	void anUndeployedPluginIsReportedAndABlankOneRefused() {
		FormView dialog = Host.open("pbd_assemblepluginparam", new PbdAssemblePluginParamPlugin());
		// A missing class makes message 0 the failure-prefixed check result.
		dialog.getModel().setValue("executeplugin", "kd.missing.Plugin");
		assertTrue(dialog.getMessages().get(0).startsWith("插件部署检查失败，"));
		// A single space counts as blank. OK shows the required-check message at index 2 and
		// returns nothing.
		dialog.getModel().setValue("executeplugin", " ");
		dialog.getControl("btnok").click();
		assertEquals("必录检查失败", dialog.getMessages().get(2));
		assertNull(dialog.getReturnData());
	}

	@Test
	void cancelClosesTheDialogWithNothingReturned() {
		FormView dialog = Host.open("pbd_assemblepluginparam", new PbdAssemblePluginParamPlugin());
		// Cancel closes the dialog and leaves no return data.
		dialog.getControl("btncancel").click();
		assertTrue(dialog.isClosed());
		assertNull(dialog.getReturnData());
	}
}
