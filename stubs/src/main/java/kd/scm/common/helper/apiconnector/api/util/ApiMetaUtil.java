// Stand-in for the supply-chain library's API metadata helpers.
package kd.scm.common.helper.apiconnector.api.util;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ApiMetaUtil {
    /** The input parameters as JSON: each field with its data type, an array one in brackets. */
    public static String getInputParamSimpleString(DynamicObjectCollection inputs) {
        JSONObject params = new JSONObject(true);
        for (DynamicObject input : inputs) {
            String type = input.getString("input_data_type");
            params.put(input.getString("input_field"),
                    input.getBoolean("input_is_array") ? Collections.singletonList(type) : type);
        }
        return params.toJSONString();
    }
}
