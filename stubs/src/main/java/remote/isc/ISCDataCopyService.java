// Stand-in for the integration service's data copy service (testConnection): a data source the host marks as
// reachable answers success; any other answers as an unreachable one.
package remote.isc;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ISCDataCopyService {
    private static final Set<String> REACHABLE = Collections.synchronizedSet(new HashSet<>());

    /** The host's part: the data source (by number) answers. */
    public static void setReachable(String source) {
        REACHABLE.add(source);
    }

    public Map<String, Object> testConnection(String source) {
        return Collections.singletonMap("success", REACHABLE.contains(source));
    }
}
