// Stand-in for the platform's operation type registry: form-only operations are not entity operations.
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.List;

public class OperationTypeCache {
    private static final List<String> FORM_OPERATIONS = Arrays.asList("close", "refresh", "new", "copy", "print",
            "previewprint", "donothing", "exit");

    public static boolean isEntityOperation(String type) {
        return type != null && !FORM_OPERATIONS.contains(type);
    }
}
