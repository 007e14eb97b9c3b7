// Stand-in for the supply-chain library's data object helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public class DynamicObjectUtil {
    /** The value of a property of each object, as text. */
    public static List<String> getProVal2List(DynamicObject[] objs, String property) {
        List<String> values = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            values.add(obj.getString(property));
        }
        return values;
    }

    /** The value of a property of each entry row of the objects, as text. */
    public static List<String> getProVal2List(DynamicObject[] objs, String entryKey, String property) {
        List<String> values = new ArrayList<>();
        for (DynamicObject obj : objs) {
            values.addAll(getProVal2List(obj.getDynamicObjectCollection(entryKey).toArray(new DynamicObject[0]), property));
        }
        return values;
    }

    /** The rows by the text of a property. */
    public static Map<String, DynamicObject> colsToMap(DynamicObjectCollection rows, String keyProperty) {
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        rows.forEach(row -> map.put(row.getString(keyProperty), row));
        return map;
    }

    /** The header fields of an entity's design, comma separated; the id only when asked. */
    public static String getSelectfields(String entity, boolean withId) {
        return fields(EntityMetadataCache.getDataEntityType(entity), "", null, withId);
    }

    /** The fields of an entry of an entity's design as "entry.field", comma separated, less those excluded. */
    public static String getEntrySelectfields(Set<String> excluded, String entity, String entryKey, boolean withId) {
        return fields(EntityMetadataCache.getDataEntityType(entity).getAllEntities().get(entryKey), entryKey + ".",
                excluded, withId);
    }

    private static String fields(EntityType type, String prefix, Set<String> excluded, boolean withId) {
        List<String> names = new ArrayList<>();
        for (String name : type.getFields().keySet()) {
            if ((withId || !"id".equals(name)) && (excluded == null || !excluded.contains(name))) {
                names.add(prefix + name);
            }
        }
        return String.join(",", names);
    }
}
