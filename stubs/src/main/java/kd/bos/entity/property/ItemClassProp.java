// Stand-in for the platform's item class property: a reference whose entity is the value of a type field beside it.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    /** An id set resolves in the entity that the object's type field names. */
    @Override
    public Object convert(DynamicObject owner, Object value) {
        Object ref = convert(value);
        String entity = owner.getString(typePropName);
        DynamicObject stored = ref == value || entity == null ? null : DataStore.find(entity, value);
        return stored != null ? stored : ref;
    }
}
