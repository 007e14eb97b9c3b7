// Stand-in for the platform's simple property: converts a value to the property's type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    @Override
    public Object convert(Object value) {
        Class<?> t = getPropertyType();
        if (value instanceof DynamicObject && t != Object.class) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || t.isInstance(value)) {
            return value == null ? null : value;
        }
        String s = value.toString().trim();
        if (t == String.class) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (t == BigDecimal.class) {
            return s.isEmpty() ? null : new BigDecimal(s);
        }
        if (t == Integer.class) {
            return s.isEmpty() ? null : new BigDecimal(s).intValue();
        }
        if (t == Long.class) {
            return s.isEmpty() ? null : new BigDecimal(s).longValue();
        }
        if (t == Boolean.class) {
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (t == String.class && value instanceof LocaleString) {
            return value;
        }
        return value;
    }
}
