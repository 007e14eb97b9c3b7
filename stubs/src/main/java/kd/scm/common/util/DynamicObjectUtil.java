// Stand-in for the supply-chain library's data object helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtil {
    /** The value of a property of each object, as text. */
    public static List<String> getProVal2List(DynamicObject[] objs, String property) {
        List<String> values = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            values.add(obj.getString(property));
        }
        return values;
    }
}
