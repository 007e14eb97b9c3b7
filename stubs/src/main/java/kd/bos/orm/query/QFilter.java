// Stand-in for the platform's query filter, evaluated on in-memory data objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.DataStore;

/**
 * Records are checked in memory, while the platform turns the filter into SQL that the database
 * runs, so matching here follows compare below rather than the database's rules.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether a record passes all the filters; a null filter passes all. */
    public static boolean matches(DynamicObject obj, String entry, DynamicObject entryRow, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, entry, entryRow)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject obj) {
        return test(obj, null, null);
    }

    private boolean test(DynamicObject obj, String entry, DynamicObject entryRow) {
        boolean result = testSelf(values(obj, entry, entryRow, property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj, entry, entryRow);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(List<Object> found) {
        if ("1".equals(property) && value != null) {
            return compare(1, value) == 0 == ("=".equals(cp));
        }
        if (found.isEmpty()) {
            found = Collections.singletonList(null);
        }
        for (Object v : found) {
            if (testOne(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean testOne(Object v) {
        switch (cp) {
            case "is null":
                return v == null || v.toString().trim().isEmpty();
            case "is not null":
                return v != null && !v.toString().trim().isEmpty();
            case "=":
                return value == null ? v == null : compare(v, value) == 0;
            case "!=":
            case "<>":
                return value == null ? v != null : compare(v, value) != 0;
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                // The pattern is matched as a case-sensitive Java regular expression over the
                // whole text, with % as any run and _ as one character, while a database LIKE may
                // ignore case depending on its collation.
                return v != null && v.toString().matches(
                        ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            default:
                throw new UnsupportedOperationException("filter operator " + cp);
        }
    }

    private boolean in(Object v) {
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) value) {
                l.add(x);
            }
            items = l;
        } else if (value instanceof String) {
            items = Arrays.asList(((String) value).split(","));
        } else {
            items = Collections.singletonList(value);
        }
        for (Object item : items) {
            if (v == null ? item == null : item != null && compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The values at a dotted path; a path through an entry gives one value a row, a reference gives its id. With an
     * entry row given ("a.b" for a sub-entry row), a path into that entry or an outer one reads that row or its parent,
     * and the entry's own name gives the row's id.
     */
    public static List<Object> values(DynamicObject obj, String entry, DynamicObject entryRow, String path) {
        List<Object> out = new ArrayList<>();
        while (entry != null && entryRow != null) {
            if (path.equals(entry)) {
                out.add(entryRow.getPkValue());
                return out;
            }
            if (path.startsWith(entry + ".")) {
                walk(entryRow, path.substring(entry.length() + 1).split("\\."), 0, out);
                return out;
            }
            entry = entry.contains(".") ? entry.substring(0, entry.lastIndexOf('.')) : null;
            entryRow = entryRow.getParent() instanceof DynamicObject ? (DynamicObject) entryRow.getParent() : null;
        }
        walk(obj, path.split("\\."), 0, out);
        return out;
    }

    private static void walk(Object cur, String[] parts, int i, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                walk(row, parts, i, out);
            }
            return;
        }
        if (i == parts.length) {
            out.add(cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            if (cur == null) {
                out.add(null);
            }
            return;
        }
        DynamicObject obj = i == 0 ? (DynamicObject) cur : DataStore.current((DynamicObject) cur);
        String rest = String.join(".", Arrays.copyOfRange(parts, i, parts.length));
        if (obj.getValues().containsKey(rest)) {
            out.add(obj.get(rest));
            return;
        }
        walk("id".equals(parts[i]) ? obj.getPkValue() : obj.get(fieldName(obj, parts[i])), parts, i + 1, out);
    }

    /** Field names ignore case, as in the database: the object's own spelling of a name. */
    private static String fieldName(DynamicObject obj, String name) {
        if (obj.getDataEntityType().getProperty(name) == null) {
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (p.getName().equalsIgnoreCase(name)) {
                    return p.getName();
                }
            }
        }
        return name;
    }

    /** Compares two values: numbers by value, booleans with "1"/"0", dates by time, the rest as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if ((a instanceof Number || b instanceof Number) && isNumber(a) && isNumber(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static boolean isNumber(Object v) {
        return v instanceof Number || v.toString().trim().matches("-?\\d+(\\.\\d+)?");
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
