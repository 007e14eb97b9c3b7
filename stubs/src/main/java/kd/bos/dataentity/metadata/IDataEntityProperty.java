// Stand-in for the platform's property description of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    DynamicObjectType getParent();

    LocaleString getDisplayName();

    Object getDefaultValue();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
