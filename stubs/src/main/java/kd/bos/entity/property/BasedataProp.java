// Stand-in for the platform's base data reference property: an id set becomes the stored record.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.DataStore;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;

    public BasedataProp() {
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        setPropertyType(DynamicObject.class);
    }

    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() {
        return baseEntityId == null ? super.getComplexType() : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    protected DynamicObject resolve(Object id) {
        if (baseEntityId != null) {
            DynamicObject stored = DataStore.find(baseEntityId, id);
            if (stored != null) {
                return stored;
            }
        }
        return super.resolve(id);
    }
}
