// Stand-in for the platform's multi-select base data property: rows holding "fbasedataid"; ids set become rows.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public DynamicObjectCollection newRows(Object parent) {
        return new MulBasedataDynamicObjectCollection(getItemType(), parent);
    }

    /** The ids of the chosen records (an Object[]) become one row each. */
    @Override
    public Object convert(Object value) {
        if (!(value instanceof Object[])) {
            return super.convert(value);
        }
        DynamicObjectCollection rows = newRows(null);
        for (Object id : (Object[]) value) {
            rows.addNew().set("fbasedataid", id);
        }
        return rows;
    }
}
