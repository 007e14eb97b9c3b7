/*
 * Exercises PbdExtSysApiEdit and PbdExtSysApiGroupEdit on forms opened through Host. Records are
 * built with source and row, stored with saved, and chained into an external system by system. The
 * schema, monitor API and web API cases pick a source through pick. They then check how its header
 * fields and parameter rows land in the inputs and outputs entries, including how types are
 * mapped. Other cases check the schema picker's filter, the dialog opened by the test operation,
 * and the group form's need for an entry row.
 */
package kd.scm.pbd.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.formplugin.Host;

class PbdExtSysApiEditTest {

	/**
	 * Appends one row to the named entry and sets each comma-separated name to the value at the
	 * same position, so values needs at least as many items as there are names. Rows keep the
	 * order they are added in, which the index-0 reads and the column lists rely on.
	 */
	static void row(DynamicObject obj, String entry, String fields, Object... values) {
		DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
		String[] names = fields.split(",");
		for (int i = 0; i < names.length; i++) {
			row.set(names[i], values[i]);
		}
	}

	/**
	 * Builds an unsaved record from alternating name and value arguments; for example "number",
	 * "S1" sets number to S1, and an odd count makes the last pair read past the array.
	 */
	static DynamicObject source(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		return obj;
	}

	/**
	 * Saves the record and returns its primary key, read after the save; the cases pass it as a
	 * reference value for conconfig, group or extsysapi.
	 */
	static Object saved(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj.getPkValue();
	}

	/**
	 * Saves a localhost http database link on the given port, a data source pointing at it, and an
	 * erp external system using that source, then returns only the system's key.
	 */
	static Object system(String port) {
		Object link = saved(source("isc_database_link", "server_ip", "localhost", "http_protocal", "http", "server_port",
				port));
		return saved(source("pbd_extsys", "systype", "erp", "syssource", saved(source("isc_data_source", "dblink", link))));
	}

	/**
	 * Sets contype before conconfig; every caller passes as contype the entity of the record whose
	 * key goes into conconfig.
	 */
	static FormView pick(String contype, Object id) {
		FormView view = Host.open("pbd_extsys_api", new PbdExtSysApiEdit());
		view.getModel().setValue("contype", contype);
		view.getModel().setValue("conconfig", id);
		return view;
	}

	/**
	 * Collects one field from each entry row in row order, so a whole column is compared with a
	 * single list.
	 */
	static List<Object> column(IDataModel model, String entry, String field) {
		List<Object> values = new ArrayList<>();
		for (DynamicObject row : model.getEntryEntity(entry)) {
			values.add(row.get(field));
		}
		return values;
	}

	@Test
	void schemaFillsTheApiAndClearingEmptiesIt() {
		DynamicObject schema = source("isc_metadata_schema", "number", "S1", "name", "Order", "remark", "orders",
				"full_name", "/api/order");
		// param_type Date is expected as input type datetime and not an array, while List becomes
		// string with the array flag set; both inputs come out required.
		row(schema, "param_entryentity", "param_number,param_remark,param_type", "code", "编码", "Date");
		row(schema, "param_entryentity", "param_number,param_remark,param_type", "lines", "行", "List");
		// The first output's description joins a non-empty prop_label and prop_remark with a
		// comma, giving 结果,是否成功. The second has an empty label and keeps only 明细, and its map type
		// becomes STRUCT.
		row(schema, "prop_entryentity", "prop_name,prop_label,prop_remark,data_type", "ok", "结果", "是否成功", "boolean");
		row(schema, "prop_entryentity", "prop_name,prop_label,prop_remark,data_type", "items", "", "明细", "map");
		FormView view = pick("isc_metadata_schema", saved(schema));
		IDataModel model = view.getModel();
		assertEquals(Arrays.asList("S1", "Order", "orders", "/api/order"), Arrays.asList(model.getValue("number"),
				model.getValue("name"), model.getValue("description"), model.getValue("full_name")));
		assertEquals(Arrays.asList("code", "lines"), column(model, "inputs", "input_field"));
		assertEquals(Arrays.asList("datetime", "string"), column(model, "inputs", "input_data_type"));
		assertEquals(Arrays.asList(false, true), column(model, "inputs", "input_is_array"));
		assertEquals(Arrays.asList(true, true), column(model, "inputs", "required"));
		assertEquals(Arrays.asList("结果,是否成功", "明细"), column(model, "outputs", "output_description"));
		assertEquals(Arrays.asList("boolean", "STRUCT"), column(model, "outputs", "output_data_type"));

		// Clearing conconfig empties both entries and the header fields filled from the schema.
		model.setValue("conconfig", null);
		assertEquals(0, model.getEntryRowCount("inputs") + model.getEntryRowCount("outputs"));
		assertNull(model.getValue("number"));
		assertNull(model.getValue("full_name"));
	}

	/**
	 * A monitor API's fields and types are copied as they are, its platformapitype keeps key 77
	 * and its input comes out required. Unlike the schema case, clearing conconfig leaves the
	 * number and the input row in place.
	 */
	@Test
	void monitorApiFillsTheApi() {
		DynamicObject api = source("pbd_monitor_api", "number", "M1", "name", "Stock", "full_name", "/api/stock",
				"platformapitype", 77L);
		row(api, "inputs", "input_field,input_description,input_data_type,input_is_array", "sku", "物料", "string", true);
		row(api, "outputs", "output_field,output_description,output_data_type,output_is_array", "qty", "数量", "int", false);
		FormView view = pick("pbd_monitor_api", saved(api));
		IDataModel model = view.getModel();
		assertEquals(Arrays.asList("M1", "Stock", "/api/stock"), Arrays.asList(model.getValue("number"),
				model.getValue("name"), model.getValue("full_name")));
		assertEquals(77L, ((DynamicObject) model.getValue("platformapitype")).getPkValue());
		assertEquals(Arrays.asList("sku", "string", true, true), Arrays.asList(model.getValue("input_field", 0),
				model.getValue("input_data_type", 0), model.getValue("input_is_array", 0), model.getValue("required", 0)));
		assertEquals(Arrays.asList("qty", "数量", "int"), Arrays.asList(model.getValue("output_field", 0),
				model.getValue("output_description", 0), model.getValue("output_data_type", 0)));
		model.setValue("conconfig", null);
		assertEquals("M1", model.getValue("number"));
		assertEquals(1, model.getEntryRowCount("inputs"));
	}

	@Test
	void webApiFillsTheApi() {
		// With only number and name given, description takes the name and full_name takes the
		// number. Request type Long becomes long, and response type list becomes string with the
		// array flag set.
		DynamicObject api = source("isc_apic_webapi", "number", "W1", "name", "Price");
		row(api, "web_req_body", "req_b_param_name,req_b_param_desc,req_b_param_type", "id", "编号", "Long");
		row(api, "web_resp_body", "resp_b_param_name,resp_b_param_desc,resp_b_param_type", "prices", "价格", "list");
		IDataModel model = pick("isc_apic_webapi", saved(api)).getModel();
		assertEquals(Arrays.asList("W1", "Price", "Price", "W1"), Arrays.asList(model.getValue("number"),
				model.getValue("name"), model.getValue("description"), model.getValue("full_name")));
		assertEquals(Arrays.asList("id", "编号", "long", true), Arrays.asList(model.getValue("input_field", 0),
				model.getValue("input_description", 0), model.getValue("input_data_type", 0), model.getValue("required", 0)));
		assertEquals(Arrays.asList("prices", "string", true), Arrays.asList(model.getValue("output_field", 0),
				model.getValue("output_data_type", 0), model.getValue("output_is_array", 0)));
	}

	/**
	 * A null param_type or data_type falls back to string without the array flag, for schema
	 * inputs and outputs and for web API request rows.
	 */
	@Test
	void parametersWithoutATypeAreStrings() {
		DynamicObject schema = source("isc_metadata_schema", "number", "S4");
		row(schema, "param_entryentity", "param_number,param_type", "code", null);
		row(schema, "prop_entryentity", "prop_name,data_type", "ok", null);
		IDataModel model = pick("isc_metadata_schema", saved(schema)).getModel();
		assertEquals(Arrays.asList("string", false), Arrays.asList(model.getValue("input_data_type", 0),
				model.getValue("input_is_array", 0)));
		assertEquals(Arrays.asList("string", false), Arrays.asList(model.getValue("output_data_type", 0),
				model.getValue("output_is_array", 0)));
		DynamicObject api = source("isc_apic_webapi", "number", "W2");
		row(api, "web_req_body", "req_b_param_name,req_b_param_type", "id", null);
		model = pick("isc_apic_webapi", saved(api)).getModel();
		assertEquals(Arrays.asList("string", false), Arrays.asList(model.getValue("input_data_type", 0),
				model.getValue("input_is_array", 0)));
	}

	@Test
	void schemaPickerShowsOnlyTheSystemsDataSource() {
		// S2 belongs to the system's data source and S3 to none. The monitor picker opens first
		// and the schema picker second, so they sit at shown-form indexes 0 and 1; applying the
		// schema filters leaves only S2.
		Object system = system("8080");
		// system returns only the system key, so the system is loaded again to reach the key of
		// its data source.
		Object dataSource = ((DynamicObject) BusinessDataServiceHelper.loadSingle(system, "pbd_extsys").get("syssource"))
				.getPkValue();
		Object own = saved(source("isc_metadata_schema", "number", "S2", "group", dataSource));
		saved(source("isc_metadata_schema", "number", "S3"));
		FormView view = Host.open("pbd_extsys_api", new PbdExtSysApiEdit());
		view.getModel().setValue("group", system);
		view.getModel().setValue("contype", "pbd_monitor_api");
		((ItemClassEdit) view.getControl("conconfig")).showF7(-1);
		view.getModel().setValue("contype", "isc_metadata_schema");
		((ItemClassEdit) view.getControl("conconfig")).showF7(-1);
		ListShowParameter monitors = (ListShowParameter) view.getShownForms().get(0);
		assertEquals("pbd_monitor_api", monitors.getBillFormId());
		assertTrue(monitors.getListFilterParameter().getQFilters().isEmpty());
		ListShowParameter schemas = (ListShowParameter) view.getShownForms().get(1);
		List<DynamicObject> shown = DataStore.list(schemas.getBillFormId(),
				schemas.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
		assertEquals(1, shown.size());
		assertEquals(own, shown.get(0).getPkValue());
	}

	@Test
	void testOperationOpensTheTestFormOfAnEnabledApi() {
		DynamicObject api = source("pbd_extsys_api", "number", "A1", "name", "Order", "full_name", "/api/order",
				"enable", "1", "group", system("8080"));
		row(api, "inputs", "input_field,input_data_type,input_is_array", "code", "string", false);
		row(api, "inputs", "input_field,input_data_type,input_is_array", "lines", "STRUCT", true);
		FormView view = Host.open("pbd_extsys_api", saved(api), new PbdExtSysApiEdit());
		assertTrue(view.invokeOperation("test").isSuccess());
		FormShowParameter shown = view.getShownForms().get(0);
		assertEquals("pbd_api_test", shown.getFormId());
		assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
		Map<String, Object> params = shown.getCustomParams();
		assertEquals("Order", params.get("name"));
		assertEquals("A1", params.get("apiNumber"));
		// The URL joins http, localhost and 8080 from the system's database link with the API's
		// full_name /api/order.
		assertEquals("http://localhost:8080/api/order", params.get("url"));
		// paramStr maps each input field to its data type and wraps an array input's type in a
		// list, so lines with STRUCT and the array flag becomes ["STRUCT"].
		assertEquals("{\"code\":\"string\",\"lines\":[\"STRUCT\"]}", params.get("paramStr"));

		// With enable set to 0 the operation fails with one message and opens no second form, so
		// the count stays at 1.
		view.getModel().setValue("enable", "0");
		assertFalse(view.invokeOperation("test").isSuccess());
		assertEquals(Arrays.asList("请先启用该API。"), view.getMessages());
		assertEquals(1, view.getShownForms().size());

		// An enabled API whose system has no data source gets one message and no dialog from the
		// test operation.
		Object orphan = saved(source("pbd_extsys_api", "number", "A2", "enable", "1",
				"group", saved(source("pbd_extsys", "systype", "erp"))));
		view = Host.open("pbd_extsys_api", orphan, new PbdExtSysApiEdit());
		view.invokeOperation("test");
		assertEquals(1, view.getMessages().size());
		assertTrue(view.getShownForms().isEmpty());
	}

	@Test
	void groupTakesEachApisSystemTypeAndNeedsARow() {
		// Saving a group with no entry row fails with a message and stores nothing under the
		// form's id.
		Object api = saved(source("pbd_extsys_api", "number", "A3", "group", system("0")));
		FormView view = Host.open("pbd_extsys_apigroup", new PbdExtSysApiGroupEdit());
		IDataModel model = view.getModel();
		assertFalse(view.invokeOperation("save").isSuccess());
		assertEquals(Arrays.asList("接口组分录至少需要一条记录。"), view.getMessages());
		assertNull(DataStore.find("pbd_extsys_apigroup", model.getValue("id")));

		// Choosing an API on a row copies its system's systype into the row; the saved row keeps
		// it, and clearing the API clears it again.
		model.createNewEntryRow("entryentity");
		model.setValue("extsysapi", api, 0);
		assertEquals("erp", model.getValue("systype", 0));
		assertTrue(view.invokeOperation("save").isSuccess());
		assertEquals("erp", DataStore.find("pbd_extsys_apigroup", model.getValue("id"))
				.getDynamicObjectCollection("entryentity").get(0).get("systype"));
		model.setValue("extsysapi", null, 0);
		assertNull(model.getValue("systype", 0));
	}
}
