// Stand-in for the integration service's trigger and execution state: a trigger gets an execution number, whose
// state is what the host tells this stand-in.
package kd.scm.common.helper.apiconnector.api;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.servicehelper.DBServiceHelper;

public class ApiAccessor {
    private static final Map<String, Map<String, Object>> EXECUTIONS = new ConcurrentHashMap<>();

    public static Map<String, Object> invokeTrigger(String triggerNumber, Map<String, Object> params) {
        String number = triggerNumber + "-" + DBServiceHelper.genGlobalLongId();
        Map<String, Object> execution = new HashMap<>();
        execution.put("params", params);
        EXECUTIONS.put(number, execution);
        Map<String, Object> result = new HashMap<>();
        result.put("execution_number", number);
        return result;
    }

    /** The execution's state ("S" when done) and success_count; empty for an unknown number. */
    public static Map<String, Object> invokeExecutionState(String executionNumber) {
        return new HashMap<>(EXECUTIONS.getOrDefault(executionNumber, new HashMap<>()));
    }

    /** The parameters a trigger was started with. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getParams(String executionNumber) {
        return (Map<String, Object>) EXECUTIONS.get(executionNumber).get("params");
    }

    /** The host's part: the state of an execution. */
    public static void setState(String executionNumber, String state, Object successCount) {
        EXECUTIONS.get(executionNumber).put("state", state);
        EXECUTIONS.get(executionNumber).put("success_count", successCount);
    }
}
