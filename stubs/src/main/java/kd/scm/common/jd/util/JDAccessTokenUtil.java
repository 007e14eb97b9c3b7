// Stand-in for the supply-chain library's JD access tokens: the token of each tenant's JD account, as the host sets it.
package kd.scm.common.jd.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JDAccessTokenUtil {
    private static final Map<String, String> TOKENS = Collections.synchronizedMap(new HashMap<>());

    /** The tenant's token, or null when no JD account is set up. */
    public static String getAccessTokenByKD(String tenantId) {
        return TOKENS.get(tenantId);
    }

    /** The host's part: the tenant's JD account token (null: none). */
    public static void setAccessToken(String tenantId, String token) {
        TOKENS.put(tenantId, token);
    }

    static boolean isIssued(String token) {
        return TOKENS.containsValue(token);
    }
}
