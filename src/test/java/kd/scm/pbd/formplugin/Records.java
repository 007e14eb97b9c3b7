package kd.scm.pbd.formplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data: records stored with their values, and maps, given as key, value pairs. */
final class Records {
	/**
	 * Static helpers only; no instances.
	 */
	private Records() {
	}

	static DynamicObject save(String entity, Object... values) {
		return save(put(BusinessDataServiceHelper.newDynamicObject(entity), values));
	}

	static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/**
	 * Values alternate name, value. An odd count throws at values[i + 1], and a non-String name
	 * fails the cast.
	 */
	static DynamicObject put(DynamicObject obj, Object... values) {
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		return obj;
	}

	/** A new row of an entry of the object. */
	static DynamicObject row(DynamicObject obj, String entry, Object... values) {
		return put(obj.getDynamicObjectCollection(entry).addNew(), values);
	}

	/**
	 * The cast to T is unchecked, so a value of the wrong type fails only where it is read.
	 */
	@SuppressWarnings("unchecked")
	static <T> Map<String, T> map(Object... values) {
		// A LinkedHashMap keeps the pairs in the order given.
		Map<String, T> map = new LinkedHashMap<>();
		for (int i = 0; i < values.length; i += 2) {
			map.put((String) values[i], (T) values[i + 1]);
		}
		return map;
	}
}
