// Stand-in for the platform's parameter helper: a new data object with the default values of its design.
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class ParameterUtils {
    public static DynamicObject createDefaultEntity(MainEntityType type, DynamicObject obj) {
        for (IDataEntityProperty p : type.getFields().values()) {
            if (p.getDefaultValue() != null && !obj.getValues().containsKey(p.getName())) {
                obj.set(p.getName(), p.getDefaultValue());
            }
        }
        return obj;
    }
}
