// Stand-in for the platform's data object: values kept by property name, in memory.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    /** An object of its own type, which gets its properties as they are set. */
    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get(type.getPrimaryKeyName());
    }

    public void setPkValue(Object pk) {
        values.put(type.getPrimaryKeyName(), pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /** Reads a value; a dotted path follows references, "ref_id" gives a reference's id. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null && name.endsWith("_id")) {
            IDataEntityProperty refProp = type.getProperty(name.substring(0, name.length() - 3));
            if (refProp instanceof DynamicComplexProperty) {
                Object ref = get(refProp.getName());
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
            }
        }
        if (prop instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = ((DynamicCollectionProperty) prop).newRows(this);
            values.put(name, rows);
            return rows;
        }
        return prop == null ? null : prop.getDefaultValue();
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null && name.endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
            name = name.substring(0, name.length() - 3);
            prop = type.getProperty(name);
        }
        if (prop == null) {
            type.addOpenProperty(name, value);
            prop = type.getProperty(name);
        }
        Object v = prop == null ? value : ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) prop).convert(this, value);
        if (v instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) v).setParent(this);
        }
        values.put(name, v);
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    /** The names with a value set on this object. */
    public Map<String, Object> getValues() {
        return values;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
