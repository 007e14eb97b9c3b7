// Stand-in for the platform's database: one in-memory store keyed by entity name, shared by the service helpers.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Records live only in these static maps for the life of the process and are lost when it ends;
 * the platform's store writes them to a database.
 */
public final class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private DataStore() {
    }

    /** Empties the store. */
    public static void clear() {
        TABLES.clear();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A number-like key compares as a long, so 1, 1L and "1" name the same record. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).trim().matches("-?\\d{1,18}")) {
            return Long.parseLong(((String) pk).trim());
        }
        return pk;
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = table(entity).get(key(pk));
        return stored == null ? null : copy(stored, true);
    }

    /** Copies of the stored records of an entity that pass all the filters, in the order they were stored. */
    public static synchronized List<DynamicObject> list(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            if (QFilter.matches(stored, null, null, filters)) {
                out.add(copy(stored, true));
            }
        }
        return out;
    }

    /** Stores a copy of the object; a new object, and its new entry rows, get fresh ids. */
    public static synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        table(entityOf(obj)).put(key(obj.getPkValue()), copy(obj, false));
        return obj.getPkValue();
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    public static String entityOf(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        while (type.getParent() != null) {
            type = type.getParent();
        }
        return type.getName();
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.setPkValue(DBServiceHelper.genGlobalLongId());
        }
        for (Object v : new ArrayList<>(obj.getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getDataEntityType().getProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** Copies entry rows; a reference is read again from the store when it is stored there. */
    static DynamicObject copy(DynamicObject obj, boolean refresh) {
        DynamicObject c = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType(), c);
                for (DynamicObject row : rows) {
                    copyRows.add(copy(row, refresh));
                }
                v = copyRows;
            } else if (v instanceof DynamicObject && refresh) {
                DynamicObject stored = current((DynamicObject) v);
                v = stored == v ? v : copy(stored, false);
            }
            c.getValues().put(e.getKey(), v);
        }
        return c;
    }

    /** The stored record that a reference names, as it is now; the reference itself when it names none. */
    public static synchronized DynamicObject current(DynamicObject ref) {
        DynamicObject stored = ref.getDataEntityType() instanceof MainEntityType
                ? table(ref.getDataEntityType().getName()).get(key(ref.getPkValue())) : null;
        return stored == null ? ref : stored;
    }

    /**
     * Flat rows of the records that pass the filters, keyed by the selected names ("a.b", or the alias after a
     * space); a name inside an entry (or a sub-entry, "a.b.c") gives one row an entry (sub-entry) row.
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        String[] fields = selectFields == null || selectFields.trim().isEmpty() ? new String[] {"id"}
                : selectFields.split(",");
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            String entry = null;
            for (String f : fields) {
                String path = null;
                DynamicObjectType type = stored.getDataEntityType();
                for (String part : f.trim().split("\\s+")[0].split("\\.")) {
                    if (!(type.getProperty(part) instanceof DynamicCollectionProperty)) {
                        break;
                    }
                    path = path == null ? part : path + "." + part;
                    type = ((DynamicCollectionProperty) type.getProperty(part)).getItemType();
                }
                if (path != null && (entry == null || path.split("\\.").length > entry.split("\\.").length)) {
                    entry = path;
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            entryRows.add(stored);
            for (String part : entry == null ? new String[0] : entry.split("\\.")) {
                List<DynamicObject> inner = new ArrayList<>();
                entryRows.forEach(r -> inner.addAll(r.getDynamicObjectCollection(part)));
                entryRows = inner;
            }
            if (entry == null || entryRows.isEmpty()) {
                entryRows = new ArrayList<>();
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (QFilter.matches(stored, entry, entryRow, filters)) {
                    found.add(new Object[] {stored, entry, entryRow});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> order = null;
            for (String part : orderBy.split(",")) {
                String[] p = part.trim().split("\\s+");
                Comparator<Object[]> c = (a, b) -> QFilter.compare(first(a, p[0]), first(b, p[0]));
                c = p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            found.sort(order);
        }
        for (Object[] x : found) {
            DynamicObject row = new DynamicObject(rowType);
            for (String f : fields) {
                String[] parts = f.trim().split("\\s+");
                Object v = first(x, parts[0]);
                row.set(parts[parts.length - 1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            rows.add(row);
        }
        sort(rows, orderBy);
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    private static Object first(Object[] found, String path) {
        List<Object> values = QFilter.values((DynamicObject) found[0], (String) found[1], (DynamicObject) found[2], path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Sorts rows by "a, b desc". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.get(p[0]), b.get(p[0]));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    static BigDecimal number(Object v) {
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
