/*
 * Checks the dialog that assembles an integration-resource call. On opening it picks defaults and
 * restores any JSON passed in `serviceconfigstring`. The chosen resource type sets the service
 * name and filters the resource picker, a micro service can be picked only once cloud and app are
 * set, and OK is refused without a resource type. The store is emptied before each test. The
 * service defines registered per resource type through `MultiIscSourceTypeServiceHelper` are reset
 * after each test, so one test's define cannot change another test's defaults.
 */
package kd.scm.pbd.formplugin.multijoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.scm.common.helper.multisystemjoint.business.MultiIscSourceTypeServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.pbd.formplugin.Host;
import kd.scm.pbd.formplugin.billrelation.Saved;

class PbdAssembleIscbParamPluginTest {

	@BeforeEach
	void emptyStore() {
		// Clearing ensures the lookups by number inside the dialog find only this test's records.
		DataStore.clear();
	}

	@AfterEach
	void noServiceDefines() {
		// Sets the service and method back to null for both resource types the tests register.
		MultiIscSourceTypeServiceHelper.setMServiceDefine("isc_metadata_schema", null, null);
		MultiIscSourceTypeServiceHelper.setMServiceDefine("isc_service_flow", null, null);
	}

	@Test
	void aNewDialogTakesTheIntegrationAppAndTheServiceOfItsResourceType() {
		// An "EIP" cloud is saved first as a distractor. The dialog must still take the app
		// numbered "iscb" and its "ISC" cloud.
		Saved.record("bos_devportal_bizcloud", "number", "EIP");
		DynamicObject appCloud = Saved.record("bos_devportal_bizcloud", "number", "ISC");
		DynamicObject app = Saved.record("bos_devportal_bizapp", "number", "iscb", "bizcloud", appCloud);
		// `servicename` comes out as the service registered for `isc_metadata_schema`, so that
		// define is what the new dialog applies by default.
		MultiIscSourceTypeServiceHelper.setMServiceDefine("isc_metadata_schema", "IscSchemaService", "execute");
		FormView dialog = Host.open("pbd_assembleiscbparam", new PbdAssembleIscbParamPlugin());
		DynamicObject data = dialog.getModel().getDataEntity();
		assertEquals(app.getPkValue(), data.getDynamicObject("bizapp").getPkValue());
		assertEquals("ISC", data.getString("bizcloud.number"));
		assertEquals("IscSchemaService", data.getString("servicename"));
	}

	@Test
	void aGivenConfigurationIsRestoredAndReturnedOnOk() {
		// The given configuration refers to a stored data copy by its pk.
		ScMultiCosmicIscParamArgs given = givenCopy();
		FormView dialog = Host.open("pbd_assembleiscbparam", new PbdAssembleIscbParamPlugin(),
				"serviceconfigstring", SerializationUtils.toJsonString(given));
		// The dialog resolves `iscsource` from the id in the JSON, so the number shown is read
		// from the stored record.
		assertEquals("COPY-1", dialog.getModel().getDataEntity().getString("iscsource.number"));

		// OK serializes the dialog back. Id, number, method name and parameter rows must survive
		// the round trip unchanged.
		dialog.getControl("btnok").click();
		ScMultiCosmicIscParamArgs back = SerializationUtils.fromJsonString((String) dialog.getReturnData(),
				ScMultiCosmicIscParamArgs.class);
		assertEquals(given.getIscSourceId(), back.getIscSourceId());
		assertEquals("COPY-1", back.getIscSourceNumber());
		assertEquals("execute", back.getStdDelegate().getMethodName());
		assertEquals(given.getParamEntry(), back.getParamEntry());
	}

	@Test
	void theResourceTypeSetsTheServiceAndFiltersTheResourcePicker() {
		// The channel points at a data source through `iscdatasource`. Opening with
		// `executechannel` makes the resource picker filter on `group` equal to that data source's
		// pk.
		DynamicObject dataSource = Saved.record("isc_data_source");
		DynamicObject channel = Saved.record("pbd_jointchannel", "iscdatasource", dataSource);
		MultiIscSourceTypeServiceHelper.setMServiceDefine("isc_service_flow", "IscFlowService", "start");
		FormView dialog = Host.open("pbd_assembleiscbparam", new PbdAssembleIscbParamPlugin(),
				"executechannel", channel.getPkValue());
		BasedataEdit source = dialog.getControl("iscsource");
		QFilter byGroup = source.showF7(0).getCustomQFilters().get(0);
		assertEquals("group", byGroup.getProperty());
		assertEquals(dataSource.getPkValue(), byGroup.getValue());

		// Changing the type adds a notice as message 1 and switches `servicename` to the define
		// registered for `isc_service_flow`.
		dialog.getModel().setValue("iscsourcetype", "isc_service_flow");
		assertTrue(dialog.getMessages().get(1).startsWith("你选择的集成资源类型是服务流程"));
		assertEquals("IscFlowService", dialog.getModel().getValue("servicename"));
		// Two flows are saved after the type change, and the picker is reopened as shown form 1.
		// Its filters must return only the flow whose `init_mode` is MANUAL.
		DynamicObject manual = Saved.record("isc_service_flow", "number", "FLOW-1", "init_mode", "MANUAL");
		Saved.record("isc_service_flow", "number", "FLOW-2", "init_mode", "AUTO");
		source.showF7(0);
		ListShowParameter flows = (ListShowParameter) dialog.getShownForms().get(1);
		assertEquals(Collections.singletonList(manual.getPkValue()), DataStore.list(flows.getBillFormId(),
				flows.getListFilterParameter().getQFilters().toArray(new QFilter[0])).stream()
				.map(DynamicObject::getPkValue).collect(Collectors.toList()));

		// Picking a resource also copies its number into `iscsourcenumber`.
		dialog.getModel().setValue("iscsource", manual.getPkValue());
		assertEquals("FLOW-1", dialog.getModel().getValue("iscsourcenumber"));
	}

	@Test
	void aMicroServiceIsPickedOnlyWithinACloudAndApp() {
		// A config saved under this cloud and app is the only one the method picker can list.
		DynamicObject cloud = Saved.record("bos_devportal_bizcloud", "number", "EIP");
		DynamicObject app = Saved.record("bos_devportal_bizapp", "number", "isc_flow", "bizcloud", cloud);
		Saved.record("pbd_mserviceconfig", "bizcloud", cloud, "bizapp", app, "name", "IscFlowService", "number", "start");
		PbdAssembleIscbParamPlugin plugin = new PbdAssembleIscbParamPlugin();
		FormView dialog = Host.open("pbd_assembleiscbparam", plugin);
		// With no app chosen, clicking the method name opens no picker.
		dialog.getControl("methodname").click();
		assertTrue(dialog.getShownForms().isEmpty());

		dialog.getModel().setValue("bizapp", app.getPkValue());
		dialog.getControl("methodname").click();
		ListShowParameter list = (ListShowParameter) dialog.getShownForms().get(0);
		// Calling `closedCallBack` with action `mserviceconfigaction` stands in for the user
		// choosing the picker's first row. The row's name fills `servicename` and its number fills
		// `methodname`.
		plugin.closedCallBack(new ClosedCallBackEvent(dialog, "mserviceconfigaction",
				PbdAssembleRpcParamPluginTest.pickFirst(list)));
		assertEquals("IscFlowService", dialog.getModel().getValue("servicename"));
		assertEquals("start", dialog.getModel().getValue("methodname"));
	}

	@Test
	void okWithAnEmptyResourceTypeIsRefused() {
		FormView dialog = Host.open("pbd_assembleiscbparam", new PbdAssembleIscbParamPlugin(),
				"serviceconfigstring", SerializationUtils.toJsonString(givenCopy()));
		// The type of a restored configuration is blanked. OK then ends with the required-check
		// message and returns nothing.
		dialog.getModel().setValue("iscsourcetype", "");
		dialog.getControl("btnok").click();
		assertEquals("必录检查失败", dialog.getMessages().get(dialog.getMessages().size() - 1));
		assertNull(dialog.getReturnData());
	}

	/** A configuration that names a stored data copy. */
	private static ScMultiCosmicIscParamArgs givenCopy() {
		// The copy must be stored, because the dialog resolves `iscSourceId` back to a record when
		// it restores the configuration.
		DynamicObject copy = Saved.record("isc_data_copy", "number", "COPY-1");
		ScMultiCosmicIscParamArgs given = new ScMultiCosmicIscParamArgs();
		given.getStdDelegate().setServiceName("IscSchemaService");
		given.getStdDelegate().setMethodName("execute");
		given.setIscSourceType("isc_data_copy");
		given.setIscSourceId(String.valueOf(copy.getPkValue()));
		given.setIscSourceNumber("COPY-1");
		given.setParamEntry(Collections.singletonList(Collections.singletonMap("paramvalue", "x")));
		return given;
	}
}
