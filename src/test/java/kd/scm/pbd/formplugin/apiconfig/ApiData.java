package kd.scm.pbd.formplugin.apiconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stored records the tests of the API and credit forms make. */
public final class ApiData {
	private ApiData() {
	}

	/** A new stored record of an entity with the given name, value pairs. */
	public static DynamicObject record(String entity, Object... values) {
		// The values are set before the save, so the stored record already holds them.
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		set(obj, values);
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/** A row added to an entry; a tree row takes an id of its own and its parent's id. */
	public static DynamicObject row(DynamicObjectCollection rows, Object pid, Object... values) {
		DynamicObject row = rows.addNew();
		// The generated id is set before the values, so an "id" pair in values replaces it.
		row.set("id", DBServiceHelper.genGlobalLongId());
		// A null pid leaves the row a root of the tree.
		if (pid != null) {
			row.set("pid", pid);
		}
		set(row, values);
		return row;
	}

	/** The entity object of a form, whose id is the form's number. */
	public static void entityObject(String number, String name) {
		// Both id and number are the form number.
		DynamicObject obj = new DynamicObject(new DynamicObjectType("bos_entityobject"));
		set(obj, "id", number, "number", number, "name", name);
		SaveServiceHelper.save(new DynamicObject[] {obj});
	}

	/** An API of a credit platform (a system a credit link connects) with input fields a, b, ... */
	public static DynamicObject creditApi(String system, String... inputs) {
		DynamicObject sys = record("pbd_extsys", "name", system, "systype", "credit");
		record("pbd_credit_link", "platform", sys, "openstatus", "2");
		DynamicObject api = BusinessDataServiceHelper.newDynamicObject("pbd_extsys_api");
		api.set("group", sys);
		for (String input : inputs) {
			row(api.getDynamicObjectCollection("inputs"), null, "input_field", input, "input_description",
					input + "说明", "input_data_type", "string");
			row(api.getDynamicObjectCollection("outputs"), null, "output_field", "r" + input);
		}
		SaveServiceHelper.save(new DynamicObject[] {api});
		return api;
	}

	/**
	 * Pairs as in put: an odd count throws at values[i + 1].
	 */
	private static void set(DynamicObject obj, Object... values) {
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
	}
}
