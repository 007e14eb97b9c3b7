/*
 * Checks the dialog that assembles an RPC micro-service call. It restores a passed configuration
 * and its parameter rows, and locks a passed entity. It picks a service from the list for the
 * chosen cloud and app, returns JSON on OK, and refuses OK when required fields are empty.
 * `pickFirst` here is shared by the other dialog tests to play a user's pick.
 */
package kd.scm.pbd.formplugin.multijoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.pbd.formplugin.Host;
import kd.scm.pbd.formplugin.billrelation.Saved;

class PbdAssembleRpcParamPluginTest {

	/** The first record a picker list shows, as the row the user picks. */
	static ListSelectedRowCollection pickFirst(ListShowParameter list) {
		// The store is queried with the list's own filters, so the row is the one the filtered
		// picker would show first. An empty result throws `IndexOutOfBoundsException`. The name
		// and number are copied because the pick callbacks read them.
		List<DynamicObject> listed = DataStore.list(list.getBillFormId(),
				list.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
		ListSelectedRow row = new ListSelectedRow(listed.get(0).getPkValue());
		row.setName(listed.get(0).getString("name"));
		row.setNumber(listed.get(0).getString("number"));
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(row);
		return rows;
	}

	@Test
	void aGivenConfigurationIsRestoredAndReturnedOnOk() {
		DynamicObject cloud = Saved.record("bos_devportal_bizcloud", "number", "PUR");
		DynamicObject app = Saved.record("bos_devportal_bizapp", "number", "pbd");
		// The parameter type `MAP` appears in the combo as "map". The two parameter rows become
		// two entry rows.
		ScMultiCosmicStdParamArgs given = new ScMultiCosmicStdParamArgs();
		given.setCloudId(String.valueOf(cloud.getPkValue()));
		given.setAppId(String.valueOf(app.getPkValue()));
		given.setServiceName("PbdSyncService");
		given.setMethodName("sync");
		given.setParamType(MServiceParamType.MAP);
		given.setParamEntry(Arrays.asList(Collections.singletonMap("paramvalue", "a"),
				Collections.singletonMap("paramvalue", "b")));
		// Passing `entity` fills `executeentity` from that entity object and locks the field.
		FormView dialog = Host.open("pbd_assemblerpcparam", new PbdAssembleRpcParamPlugin(),
				"serviceconfigstring", SerializationUtils.toJsonString(given),
				"entity", Saved.entityObject("tst_order").getPkValue());
		assertEquals("PUR", dialog.getModel().getDataEntity().getString("bizcloud.number"));
		assertEquals("map", dialog.getModel().getValue("mserviceparamtype"));
		assertEquals(2, dialog.getModel().getEntryRowCount("paramentry"));
		assertEquals("tst_order", dialog.getModel().getDataEntity().getString("executeentity.number"));
		assertFalse(dialog.isEnabled("executeentity"));

		// OK returns the configuration as JSON and closes the dialog. Cloud, method, type and rows
		// match what was given.
		dialog.getControl("btnok").click();
		ScMultiCosmicStdParamArgs back = SerializationUtils.fromJsonString((String) dialog.getReturnData(),
				ScMultiCosmicStdParamArgs.class);
		assertEquals(given.getCloudId(), back.getCloudId());
		assertEquals("sync", back.getMethodName());
		assertEquals(MServiceParamType.MAP, back.getParamType());
		assertEquals(given.getParamEntry(), back.getParamEntry());
		assertTrue(dialog.isClosed());
	}

	@Test
	void aMicroServiceIsPickedFromTheCloudAndAppsList() {
		DynamicObject cloud = Saved.record("bos_devportal_bizcloud", "number", "SCM");
		// The second config sits under another app of the same cloud. The service list, filtered
		// by app, must leave it out.
		DynamicObject app = Saved.record("bos_devportal_bizapp", "number", "pur", "bizcloud", cloud);
		DynamicObject config = Saved.record("pbd_mserviceconfig", "bizcloud", cloud, "bizapp", app,
				"name", "PurOrderService", "number", "push");
		Saved.record("pbd_mserviceconfig", "bizcloud", cloud, "bizapp", Saved.record("bos_devportal_bizapp"),
				"name", "OtherService", "number", "other");
		PbdAssembleRpcParamPlugin plugin = new PbdAssembleRpcParamPlugin();
		FormView dialog = Host.open("pbd_assemblerpcparam", plugin);
		dialog.getModel().setValue("bizcloud", cloud.getPkValue());
		((BasedataEdit) dialog.getControl("bizapp")).showF7(0);
		assertEquals("bizcloud", ((ListShowParameter) dialog.getShownForms().get(0)).getListFilterParameter()
				.getQFilters().get(0).getProperty());
		dialog.getModel().setValue("bizapp", app.getPkValue());
		// Clicking the service name opens the micro-service list as shown form 1, after the app
		// picker.
		dialog.getControl("servicename").click();

		ListShowParameter list = (ListShowParameter) dialog.getShownForms().get(1);
		assertEquals("pbd_mserviceconfig", list.getBillFormId());
		// The pick fills the service from the row's name and the method from its number. The
		// chosen app stays the config's app.
		plugin.closedCallBack(new ClosedCallBackEvent(dialog, "mserviceconfigaction", pickFirst(list)));
		assertEquals("PurOrderService", dialog.getModel().getValue("servicename"));
		assertEquals("push", dialog.getModel().getValue("methodname"));
		assertEquals(config.getString("bizapp.id"), dialog.getModel().getDataEntity().getString("bizapp.id"));
	}

	@Test
	void okWithRequiredFieldsMissingIsRefused() {
		// With only a service name entered, OK shows the required-check message as message 1,
		// returns nothing and leaves the dialog open.
		FormView dialog = Host.open("pbd_assemblerpcparam", new PbdAssembleRpcParamPlugin());
		dialog.getModel().setValue("servicename", "PbdSyncService");
		dialog.getControl("btnok").click();
		assertEquals("必录检查失败", dialog.getMessages().get(1));
		assertNull(dialog.getReturnData());
		assertFalse(dialog.isClosed());
	}
}
