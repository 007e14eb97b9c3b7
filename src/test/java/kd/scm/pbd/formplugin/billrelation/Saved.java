package kd.scm.pbd.formplugin.billrelation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records the tests put in the store. */
public final class Saved {
	private Saved() {
	}

	/** A stored record of an entity with the given name, value pairs. */
	public static DynamicObject record(String entity, Object... keyValues) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/** The entity object of an entity: its id is its number. */
	public static DynamicObject entityObject(String number) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		obj.setPkValue(number);
		obj.set("number", number);
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}
}
