// Stand-in for the credit provider's supplier monitoring, reached through the integration service: keeps in memory
// the companies watched for each data source the host gives it; any other data source answers as an
// unconfigured provider (no success).
package remote.credit;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CreditMonitorService {
    private static final Map<String, Set<String>> WATCHED = Collections.synchronizedMap(new HashMap<>());

    /** The host's part: the provider serves this data source; returns the companies it watches there. */
    public static Set<String> serve(String source) {
        return WATCHED.computeIfAbsent(source, k -> Collections.synchronizedSet(new HashSet<>()));
    }

    public Map<String, Object> addMonitor(String source, List<String> companies) {
        Set<String> watched = WATCHED.get(source);
        if (watched != null) {
            watched.addAll(companies);
        }
        return Collections.singletonMap("success", watched != null);
    }

    public Map<String, Object> removeMonitor(String source, List<String> companies) {
        Set<String> watched = WATCHED.get(source);
        if (watched != null) {
            watched.removeAll(companies);
        }
        return Collections.singletonMap("success", watched != null);
    }
}
