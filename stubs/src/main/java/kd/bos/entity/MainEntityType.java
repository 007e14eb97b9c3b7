// Stand-in for the platform's main entity type: the header with all its entries.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The main entity and every entry below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect((EntityType) ((EntryProp) p).getItemType(), all);
            }
        }
    }

    /** Every field of the main entity and its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            fields.putAll(type.getFields());
        }
        return fields;
    }

    /** The primary keys of the main entity and of each entry. */
    public List<ISimpleProperty> getPkList() {
        List<ISimpleProperty> pks = new ArrayList<>();
        for (EntityType type : getAllEntities().values()) {
            pks.add((ISimpleProperty) type.getPrimaryKey());
        }
        return pks;
    }

    /** A field or entry of the main entity or of any entry. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType type : getAllEntities().values()) {
            IDataEntityProperty p = type.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** The entity that holds a property, or null. */
    public DynamicObjectType findOwner(String name) {
        IDataEntityProperty p = findProperty(name);
        return p == null ? null : p.getParent();
    }
}
