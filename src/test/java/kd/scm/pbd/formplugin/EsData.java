package kd.scm.pbd.formplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

/** Stored records and documents for the search forms' tests; the output template's design is the index entity. */
public final class EsData {
	/**
	 * The output template's form number serves as the index name, so documents and mappings put
	 * under INDEX are what these forms read.
	 */
	public static final String INDEX = "pbd_esoutputtpl";

	private EsData() {
	}

	/** The stored entity-list record of an entity. */
	public static DynamicObject entityObject(String number) {
		DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		entity.set("number", number);
		entity.set("name", number);
		DataStore.save(entity);
		return entity;
	}

	/** A stored search configuration (a fresh id when none is given) whose index holds the output template. */
	public static DynamicObject esConfig(Long id) {
		DynamicObject config = BusinessDataServiceHelper.newDynamicObject("pbd_esconfig");
		// A null id lets DataStore assign a new one on save.
		config.setPkValue(id);
		config.set("number", "goods");
		config.set("name", "goods search");
		// Every call stores another entity-list record for INDEX.
		config.set("indexentity", entityObject(INDEX));
		DataStore.save(config);
		return config;
	}

	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		// Arguments are key, value pairs with String keys; an odd count reads past the end of the
		// array. Insertion order is kept.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
