// Stand-in for the supply-chain library's table of the micro service that runs each integration resource type
// (isc_metadata_schema, isc_data_copy, isc_service_flow, isc_data_copy_trigger). The host fills it; a type it
// was given nothing for has no service.
package kd.scm.common.helper.multisystemjoint.business;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultiIscSourceTypeServiceHelper {
    private static final Map<String, Map<String, String>> DEFINES = new ConcurrentHashMap<>();

    /** The host's part: the service and method that run a resource type. */
    public static void setMServiceDefine(String iscSourceType, String serviceName, String methodName) {
        Map<String, String> define = new HashMap<>();
        define.put("servicename", serviceName);
        define.put("methodname", methodName);
        DEFINES.put(iscSourceType, define);
    }

    /** The "servicename" and "methodname" that run a resource type; empty for a type with none. */
    public static Map<String, String> getMServiceDefine(String iscSourceType) {
        return new HashMap<>(DEFINES.getOrDefault(iscSourceType, new HashMap<>()));
    }
}
