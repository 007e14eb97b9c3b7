/*
 * Covers PbdScDataHandleEdit, PbdScDataServiceEdit, PbdScDataHandleConfigEdit,
 * PbdScDataServiceParamConfigEdit and PbdScDataHandleLog. Each case starts from an emptied
 * DataStore holding only a bos_entityobject for pbd_testorder, and ends by setting the current
 * ISVInfo back to isv. Cases check that new records take the current developer, and that records
 * of another developer, or with none set, open in VIEW. They also check entity-driven combos,
 * class-load checks, config dialogs opened by clicks and written back by closed callbacks, and the
 * log form.
 */
package kd.scm.pbd.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.scdatahandle.entity.ScDataServiceInfo;
import kd.scm.pbd.formplugin.Host;

class ScDataHandleFormsTest {
	/**
	 * Entity key stored before each case; its operations save and audit and its fields such as
	 * billstatus, supplierid and billentry.materialid are what the combos list.
	 */
	private static final String ENTITY = "pbd_testorder";

	/**
	 * Builds a record from alternating name and value arguments, saves it at once and returns the
	 * record itself, so callers use getPkValue for its key.
	 */
	static DynamicObject store(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/**
	 * Lists the values of a combo's items in their order.
	 */
	static List<String> values(FormView view, String combo) {
		return ((ComboEdit) view.getControl(combo)).getComboItems().stream().map(ComboItem::getValue)
				.collect(Collectors.toList());
	}

	/**
	 * Clearing keeps records of earlier cases out, which counts such as the single enabled config
	 * rely on. The entity object's key is the entity key itself, so a plain string in an entity
	 * field finds it.
	 */
	@BeforeEach
	void entityObject() {
		DataStore.clear();
		DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		entity.setPkValue(ENTITY);
		entity.set("number", ENTITY);
		SaveServiceHelper.save(new DynamicObject[] {entity});
	}

	/**
	 * Resetting after every case undoes the null developer set in
	 * recordsOfAnotherDeveloperAreLocked before the next case runs.
	 */
	@AfterEach
	void developer() {
		ISVServiceHelper.setCurrent(new ISVInfo("isv", "developer"), false);
	}

	/**
	 * New handle and service records take isv from the current developer and open in ADDNEW
	 * without a message; the service's field combo includes billstatus and billentry.materialid.
	 */
	@Test
	void newRecordsAreStampedAndListTheEntitysOperationsAndFields() {
		FormView handle = Host.open("pbd_scdatahandle", new PbdScDataHandleEdit());
		assertEquals("isv", handle.getModel().getValue("isv"));
		assertEquals(BillOperationStatus.ADDNEW, handle.getBillStatus());
		assertTrue(handle.getMessages().isEmpty());
		handle.getModel().setValue("entity", ENTITY);
		assertEquals(Arrays.asList("save", "audit"), values(handle, "operate"));

		FormView service = Host.open("pbd_scdataservice", new PbdScDataServiceEdit());
		assertEquals("isv", service.getModel().getValue("isv"));
		service.getModel().setValue("entity", ENTITY);
		assertTrue(values(service, "handleproperty").containsAll(Arrays.asList("billstatus", "billentry.materialid")));
		assertEquals(BillOperationStatus.ADDNEW, service.getBillStatus());
	}

	/**
	 * A record stored with isv other opens in VIEW with a message, but its combos are still filled
	 * and isv stays enabled. With no current developer, a new record opens in VIEW with another
	 * message and isv disabled.
	 */
	@Test
	void recordsOfAnotherDeveloperAreLocked() {
		Object handle = store("pbd_scdatahandle", "isv", "other", "entity", ENTITY).getPkValue();
		FormView view = Host.open("pbd_scdatahandle", handle, new PbdScDataHandleEdit());
		assertEquals(Arrays.asList("数据不属于当前开发商，暂不支持调整。"), view.getMessages());
		assertEquals(BillOperationStatus.VIEW, view.getBillStatus());
		assertEquals(Arrays.asList("save", "audit"), values(view, "operate"));
		assertTrue(view.isEnabled("isv"));

		Object service = store("pbd_scdataservice", "isv", "other", "entity", ENTITY).getPkValue();
		view = Host.open("pbd_scdataservice", service, new PbdScDataServiceEdit());
		assertEquals(Arrays.asList("数据不属于当前开发商，暂不支持调整。"), view.getMessages());
		assertEquals(BillOperationStatus.VIEW, view.getBillStatus());
		assertTrue(values(view, "handleproperty").contains("supplierid"));

		ISVServiceHelper.setCurrent(null, true);
		view = Host.open("pbd_scdatahandle", new PbdScDataHandleEdit());
		assertEquals(Arrays.asList("当前环境暂未设置开发商，暂不支持调整。"), view.getMessages());
		assertEquals(BillOperationStatus.VIEW, view.getBillStatus());
		assertFalse(view.isEnabled("isv"));
	}

	/**
	 * Records whose isv matches the current developer stay in EDIT.
	 */
	@Test
	void ownStoredRecordsStayInEdit() {
		Object handle = store("pbd_scdatahandle", "isv", "isv", "entity", ENTITY).getPkValue();
		assertEquals(BillOperationStatus.EDIT,
				Host.open("pbd_scdatahandle", handle, new PbdScDataHandleEdit()).getBillStatus());
		Object service = store("pbd_scdataservice", "isv", "isv", "entity", ENTITY).getPkValue();
		assertEquals(BillOperationStatus.EDIT,
				Host.open("pbd_scdataservice", service, new PbdScDataServiceEdit()).getBillStatus());
	}

	/**
	 * Each form's class field reports success for a class that loads and a failure naming the
	 * class for one that does not. Null adds no message, so two messages remain.
	 */
	@Test
	void classFieldsCheckThatTheClassLoads() {
		Object[][] forms = {{"pbd_scdataconfig", new PbdScDataHandleConfigEdit(), "storeeclass"},
			{"pbd_scdatahandle", new PbdScDataHandleEdit(), "handleclass"},
			{"pbd_scdataservice", new PbdScDataServiceEdit(), "serviceclass"}};
		for (Object[] form : forms) {
			FormView view = Host.open((String) form[0], (AbstractFormPlugin) form[1]);
			view.getModel().setValue((String) form[2], "java.util.ArrayList");
			view.getModel().setValue((String) form[2], "no.such.Handler");
			view.getModel().setValue((String) form[2], null);
			assertEquals(Arrays.asList("插件部署检查成功。", "插件部署检查失败，class not found: no.such.Handler"),
					view.getMessages());
		}
	}

	@Test
	void handleBillOpensTheServiceConfigDialogAndTakesItsAnswer() {
		// The service carries handleproperty billstatus, and the handle is stored with no entity,
		// which is set on the model later.
		Object service = store("pbd_scdataservice", "entity", ENTITY, "handleproperty", "billstatus").getPkValue();
		Object handle = store("pbd_scdatahandle", "isv", "isv").getPkValue();
		PbdScDataHandleEdit plugin = new PbdScDataHandleEdit();
		FormView view = Host.open("pbd_scdatahandle", handle, plugin);
		IDataModel model = view.getModel();
		model.createNewEntryRow("refentity");
		// Without an entity the click asks for the entity, and with an entity but no service on
		// the row it asks for the service; neither click shows a form.
		view.getControl("scserviceconfig").click();
		model.setValue("entity", ENTITY);
		view.getControl("scserviceconfig").click();
		assertEquals(Arrays.asList("需要先设置“执行请求实体”的值。", "需要先设置当前行“执行服务”的值。"), view.getMessages());
		assertTrue(view.getShownForms().isEmpty());

		model.setValue("scdataservice", service, 0);
		model.setValue("scserviceconfig", "{}", 0);
		view.getControl("scserviceconfig").click();
		FormShowParameter shown = view.getShownForms().get(0);
		assertEquals("pbd_serviceconfig", shown.getFormId());
		assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
		// The dialog receives the handle and service keys as strings, the handle's isv and entity,
		// the service's entity and handleproperty, and the row's current configuration.
		Map<String, Object> params = shown.getCustomParams();
		assertEquals(handle.toString(), params.get("scdatahandle"));
		assertEquals("isv", params.get("isv"));
		assertEquals(ENTITY, params.get("scdatahandleentity"));
		assertEquals(service.toString(), params.get("scdataservice"));
		assertEquals(ENTITY, params.get("scdataserviceentity"));
		assertEquals("billstatus", params.get("handleproperty"));
		assertEquals("{}", params.get("scserviceconfig"));
		// A callback with action id scserviceconfig writes its data into row 0, while handleconfig
		// writes to the header field.
		plugin.closedCallBack(new ClosedCallBackEvent(view, "scserviceconfig", "{\"isv\":\"isv\"}"));
		assertEquals("{\"isv\":\"isv\"}", model.getValue("scserviceconfig", 0));

		view.getControl("handleconfig").click();
		shown = view.getShownForms().get(1);
		assertEquals("pbd_handleconfig", shown.getFormId());
		assertEquals("580px", shown.getOpenStyle().getInlineStyleCss().getHeight());
		plugin.closedCallBack(new ClosedCallBackEvent(view, "handleconfig", "{\"a\":1}"));
		assertEquals("{\"a\":1}", model.getValue("handleconfig"));
	}

	@Test
	void dataConfigRowsOpenTheirChannelsForm() {
		Object channel = store("pbd_scdatachannel", "configform", "pbd_scdataconfig_mdm").getPkValue();
		Object config = store("pbd_scdataconfig", "scdatachannel", channel).getPkValue();
		AbstractFormPlugin[] plugins = {new PbdScDataHandleEdit(), new PbdScDataServiceParamConfigEdit()};
		String[] forms = {"pbd_scdatahandle", "pbd_serviceconfig"};
		for (int i = 0; i < forms.length; i++) {
			FormView view = Host.open(forms[i], plugins[i]);
			view.getModel().createNewEntryRow("configentity");
			view.getControl("scdataconfigtext").click();
			assertTrue(view.getMessages().get(view.getMessages().size() - 1).endsWith("设置“处理参数”的值。"));
			view.getModel().setValue("scdataconfig", config, 0);
			view.getModel().setValue("scdataconfigtext", "old", 0);
			view.getControl("scdataconfigtext").click();
			BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
			assertEquals("pbd_scdataconfig_mdm", shown.getFormId());
			assertEquals(config.toString(), shown.getPkId());
			assertEquals(BillOperationStatus.EDIT, shown.getBillStatus());
			assertEquals("old", shown.getCustomParams().get("scdatahandleargs"));
			plugins[i].closedCallBack(new ClosedCallBackEvent(view, "scdataconfigtext", "new"));
			assertEquals("new", view.getModel().getValue("scdataconfigtext", 0));
		}
	}

	@Test
	void dialogRestoresAConfigurationAndReturnsIt() {
		Object config = store("pbd_scdataconfig").getPkValue();
		Object service = store("pbd_scdataservice", "entity", ENTITY, "serviceclass", "a.Service", "isv", "isv")
				.getPkValue();
		// The given configuration holds link and value properties, handle values ,A, and an args
		// map keyed by the config's key.
		String given = "{\"linkProperty\":\"supplierid\",\"valueProperty\":\",supplierid,\",\"handleValues\":\",A,\","
				+ "\"scDataHandleArgsMap\":{\"" + config + "\":\"args\"}}";
		FormView view = Host.open("pbd_serviceconfig", new PbdScDataServiceParamConfigEdit(), "isv", "isv",
				"scdatahandleentity", ENTITY, "scdataservice", service.toString(), "scdataserviceentity", ENTITY,
				"handleproperty", "billstatus", "scserviceconfig", given);
		IDataModel model = view.getModel();
		// The link combo lists the entity's fields except the handle property billstatus, which
		// only the value and handle property combos offer.
		assertTrue(values(view, "linkproperty").containsAll(Arrays.asList("supplierid", "billentry.materialid")));
		assertFalse(values(view, "linkproperty").contains("billstatus"));
		assertTrue(values(view, "valueproperty").contains("billstatus"));
		assertEquals(Arrays.asList("A", "C"), values(view, "handlevalues"));
		assertEquals(Arrays.asList("billstatus"), values(view, "handleproperty"));
		assertEquals("billstatus", model.getValue("handleproperty"));
		assertEquals("supplierid", model.getValue("linkproperty"));
		assertEquals(",A,", model.getValue("handlevalues"));
		// Row 0's text comes from the args map entry under the config's key.
		assertEquals("args", model.getValue("scdataconfigtext", 0));
		assertTrue(view.isEnabled("linkproperty"));

		// OK returns ScDataServiceInfo as JSON and closes. Id, class and entity come from the
		// stored service, and the handle property is appended to the value property, so
		// ,supplierid, becomes ,supplierid,billstatus. The handle values ,A, become the set {A}.
		view.getControl("btnok").click();
		ScDataServiceInfo info = SerializationUtils.fromJsonString((String) view.getReturnData(), ScDataServiceInfo.class);
		assertEquals(service.toString(), info.getServiceId());
		assertEquals("a.Service", info.getServiceClass());
		assertEquals(ENTITY, info.getEntityKey());
		assertEquals(",supplierid,billstatus", info.getValueProperty());
		assertEquals(Collections.singleton("A"), info.getHandleValuesSet());
		assertEquals(Collections.singletonMap(config.toString(), "args"), info.getScDataHandleArgsMap());
		assertTrue(view.isClosed());
	}

	@Test
	void dialogSkipsAConfigRowLeftEmpty() {
		Object service = store("pbd_scdataservice", "entity", ENTITY).getPkValue();
		// With no handleproperty parameter the value property comes back unchanged, and a
		// configentity row with no config adds nothing to the args map.
		FormView view = Host.open("pbd_serviceconfig", new PbdScDataServiceParamConfigEdit(), "isv", "isv",
				"scdataservice", service.toString(), "scserviceconfig", "{\"valueProperty\":\",supplierid,\"}");
		view.getModel().createNewEntryRow("configentity");
		view.getControl("btnok").click();
		ScDataServiceInfo info = SerializationUtils.fromJsonString((String) view.getReturnData(), ScDataServiceInfo.class);
		assertEquals(",supplierid,", info.getValueProperty());
		assertTrue(info.getScDataHandleArgsMap().isEmpty());
	}

	@Test
	void dialogListsEnabledConfigsAndLocksForOthers() {
		// Only the config with enable 1 becomes a row.
		Object enabled = store("pbd_scdataconfig", "enable", "1").getPkValue();
		store("pbd_scdataconfig", "enable", "0");
		// isv other differs from the current developer, so the dialog shows the message and
		// disables handlevalues.
		FormView view = Host.open("pbd_serviceconfig", new PbdScDataServiceParamConfigEdit(), "isv", "other");
		assertEquals(1, view.getModel().getEntryRowCount("configentity"));
		assertEquals(enabled, ((DynamicObject) view.getModel().getValue("scdataconfig", 0)).getPkValue());
		assertEquals(Arrays.asList("数据不属于当前开发商，暂不支持调整。"), view.getMessages());
		assertFalse(view.isEnabled("handlevalues"));

		// Opened with no parameters, the link combo is disabled, and OK returns nothing but still
		// closes.
		view = Host.open("pbd_serviceconfig", new PbdScDataServiceParamConfigEdit());
		assertFalse(view.isEnabled("linkproperty"));
		view.getControl("btnok").click();
		assertEquals(null, view.getReturnData());
		assertTrue(view.isClosed());
	}

	@Test
	void savingADataConfigOpensItsChannelsOwnForm() {
		Object channel = store("pbd_scdatachannel", "configform", "pbd_scdataconfig_mdm").getPkValue();
		// The form is built directly under a list page, so the case can check that the channel
		// form opens in the current form under that same parent.
		ListShowParameter listParameter = new ListShowParameter();
		listParameter.setBillFormId("pbd_scdataconfig");
		ListView list = new ListView(listParameter);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("pbd_scdataconfig");
		parameter.setParentPageId(list.getPageId());
		FormView view = new FormView(parameter, new PbdScDataHandleConfigEdit());
		view.getModel().setValue("scdatachannel", channel);
		view.invokeOperation("save");
		FormShowParameter shown = view.getShownForms().get(0);
		assertEquals("pbd_scdataconfig_mdm", shown.getFormId());
		assertEquals(view.getModel().getValue("id"), shown.getPkId());
		assertEquals(ShowType.InCurrentForm, shown.getOpenStyle().getShowType());
		assertEquals(list.getPageId(), shown.getParentPageId());

		// Saving the channel's own form opens nothing further.
		FormView channelForm = Host.open("pbd_scdataconfig_mdm", new PbdScDataHandleConfigEdit());
		channelForm.invokeOperation("save");
		assertTrue(channelForm.getShownForms().isEmpty());
	}

	/**
	 * The log holds the failure's key as a string. Opening it fills opname from operatedesc and
	 * opdesc from entitydesc plus operatedesc, 采购订单 + 审核, and copies the config and params texts.
	 */
	@Test
	void logShowsTheFailuresTexts() {
		Object fail = store("pbd_scdatahandlefail", "entitydesc", "采购订单", "operatedesc", "审核", "config", "c",
				"config_tag", "ct", "params", "p", "params_tag", "pt").getPkValue();
		Object log = store("pbd_scdatahandlelog", "datahandlefailid", fail.toString()).getPkValue();
		DynamicObject shown = Host.open("pbd_scdatahandlelog", log, new PbdScDataHandleLog()).getModel().getDataEntity();
		assertEquals("审核", shown.get("opname"));
		assertEquals("采购订单审核", shown.get("opdesc"));
		assertEquals(Arrays.asList("c", "ct", "p", "pt"), Arrays.asList(shown.get("config"), shown.get("config_tag"),
				shown.get("params"), shown.get("params_tag")));
	}
}
