// Stand-in for the platform's collection property: rows of one row type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObjectCollection) {
            return value;
        }
        DynamicObjectCollection rows = newRows(null);
        rows.addAll((Collection<DynamicObject>) value);
        return rows;
    }

    /** An empty collection of this property's rows. */
    public DynamicObjectCollection newRows(Object parent) {
        return new DynamicObjectCollection(itemType, parent);
    }
}
