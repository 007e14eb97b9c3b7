/*
 * Checks three maintenance forms: channel types, scene plugins and micro-service configurations.
 * Each test opens the forms through `Host` with the real plugin and inspects locks, messages and
 * the stored records. Two pieces of static state are shared across tests: the current ISV in
 * `ISVServiceHelper` and the service registry in `DispatchServiceHelper`. `reset` puts both back
 * after every test, so a maker login or a registered stub cannot leak into the next test.
 */
package kd.scm.pbd.formplugin.multijoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ISVInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.scm.pbd.formplugin.Host;
import kd.scm.pbd.formplugin.billrelation.Saved;

class JointMaintenanceFormsTest {

	/** A micro service of another application, as the dispatch reaches it. */
	public static class PurOrderService {
		public Object push() {
			return null;
		}

		public Object broken() {
			throw new NoClassDefFoundError("kd/scm/pur/Missing");
		}
	}

	@AfterEach
	void reset() {
		// Returns to a non-maker ISV with the flag false. Without this, a test that ran as the
		// maker would leave later tests with unlocked forms.
		ISVServiceHelper.setCurrent(new ISVInfo("isv", "developer"), false);
		// Removes the stub so that only `aMicroServiceIsCalledBeforeSaveAndAFailedCallReported`
		// can reach it by dispatch.
		DispatchServiceHelper.unregister("scm", "pur", "PurOrderService");
	}

	@Test
	void channelTypesScenePluginsAndMicroServicesAreLockedForAnyoneButTheMaker() {
		// A preset record opens in EDIT status, and while a non-maker is current its factory class
		// field is locked. The new scene plugin and micro-service forms opened next are locked as
		// well.
		Object preset = Saved.record("pbd_jointchanneltype", "preset", true).getPkValue();
		FormView channelType = Host.open("pbd_jointchanneltype", preset, new PbdJointChannelTypeEdit());
		FormView scenePlugin = Host.open("pbd_jointscenestd", new PbdJointSceneStdPlugin());
		FormView service = Host.open("pbd_mserviceconfig", new PbdMServiceConfigPlugin());
		assertEquals(BillOperationStatus.EDIT, channelType.getBillStatus());
		assertFalse(channelType.isEnabled("jointchannelfactoryclass"));
		assertFalse(scenePlugin.isEnabled("name"));
		assertFalse(service.isEnabled("bizapp"));
		// Unlike those two new forms, a new channel type stays editable for a non-maker, so the
		// lock on channel types depends on the preset record.
		FormView ownChannelType = Host.open("pbd_jointchanneltype", new PbdJointChannelTypeEdit());
		assertEquals(BillOperationStatus.ADDNEW, ownChannelType.getBillStatus());
		assertTrue(ownChannelType.isEnabled("number"));

		// Switching to the maker ISV with the flag true unlocks everything opened afterwards. The
		// preset channel type's number becomes editable, the scene plugin opens in ADDNEW and the
		// service name can be edited.
		ISVServiceHelper.setCurrent(new ISVInfo("maker", "maker"), true);
		assertTrue(Host.open("pbd_jointchanneltype", preset, new PbdJointChannelTypeEdit()).isEnabled("number"));
		assertEquals(BillOperationStatus.ADDNEW,
				Host.open("pbd_jointscenestd", new PbdJointSceneStdPlugin()).getBillStatus());
		assertTrue(Host.open("pbd_mserviceconfig", new PbdMServiceConfigPlugin()).isEnabled("name"));
	}

	@Test
	void factoryAndPluginClassesAreCheckedWhenEntered() {
		FormView channelType = Host.open("pbd_jointchanneltype", new PbdJointChannelTypeEdit());
		// Two values are entered in a row, and each one adds a check message. Message 0 belongs to
		// the existing stub class and message 1 to the missing class name.
		channelType.getModel().setValue("jointchannelfactoryclass", PurOrderService.class.getName());
		channelType.getModel().setValue("jointchannelfactoryclass", "kd.missing.Factory");
		assertEquals("插件部署检查成功。", channelType.getMessages().get(0));
		assertTrue(channelType.getMessages().get(1).startsWith("插件部署检查失败，"));

		FormView scenePlugin = Host.open("pbd_jointscenestd", new PbdJointSceneStdPlugin());
		scenePlugin.getModel().setValue("name", PurOrderService.class.getName());
		// `java.util.List` is on the classpath yet fails the check, so merely loading the class is
		// not enough to pass.
		scenePlugin.getModel().setValue("name", List.class.getName());
		assertEquals("插件部署检查成功。", scenePlugin.getMessages().get(0));
		assertTrue(scenePlugin.getMessages().get(1).startsWith("插件部署检查失败，"));
	}

	/**
	 * Fills cloud and app with fresh "PUR" records, puts the service name in `name` and the method
	 * in `number`, then saves. The save is where the method call is attempted.
	 */
	private static FormView microService(String method) {
		FormView service = Host.open("pbd_mserviceconfig", new PbdMServiceConfigPlugin());
		service.getModel().setValue("bizcloud", Saved.record("bos_devportal_bizcloud", "number", "PUR").getPkValue());
		service.getModel().setValue("bizapp", Saved.record("bos_devportal_bizapp", "number", "PUR").getPkValue());
		service.getModel().setValue("name", "PurOrderService");
		service.getModel().setValue("number", method);
		service.invokeOperation("save");
		return service;
	}

	/**
	 * A null result means the save did not persist the record.
	 */
	private static DynamicObject stored(FormView view) {
		return DataStore.find("pbd_mserviceconfig", view.getModel().getDataEntity().getPkValue());
	}

	@Test
	void aMicroServiceIsCalledBeforeSaveAndAFailedCallReported() {
		DispatchServiceHelper.register("scm", "pur", "PurOrderService", new PurOrderService());
		FormView reachable = microService("push");
		assertTrue(reachable.getMessages().isEmpty());
		assertNotNull(stored(reachable));

		// With a method the stub lacks, the message names "pull" but the record is still stored,
		// so a missing method only warns.
		FormView missing = microService("pull");
		assertTrue(missing.getMessages().get(0).contains("pull"));
		assertNotNull(stored(missing));

		// A linkage error shown as the message blocks the save. It is also written as an
		// exception-level trace, and the last trace is read because traces are not cleared between
		// tests.
		FormView broken = microService("broken");
		assertEquals("kd/scm/pur/Missing", broken.getMessages().get(0));
		assertNull(stored(broken));
		List<DynamicObject> traces = DataStore.list("srm_exceptiontrace", new QFilter("level", "=", "exception"));
		assertEquals("kd/scm/pur/Missing", traces.get(traces.size() - 1).getString("message"));
	}
}
