// Stand-in for the platform's type of a dynamic object: its name and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrimaryKeyName() {
        // Always "id" in this stub; the platform gives the name of the type's own primary key
        // property.
        return "id";
    }

    public DynamicProperty getPrimaryKey() {
        return (DynamicProperty) getProperty(getPrimaryKeyName());
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    /** Adds a property of the kind of a value set under a name that the type does not have. */
    public void addOpenProperty(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            addProperty(new DynamicCollectionProperty(name, ((DynamicObjectCollection) value).getDynamicObjectType()));
        } else if (value instanceof DynamicObject) {
            addProperty(new DynamicComplexProperty(name, ((DynamicObject) value).getDynamicObjectType()));
        } else {
            addProperty(new DynamicProperty(name, Object.class, null));
        }
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
