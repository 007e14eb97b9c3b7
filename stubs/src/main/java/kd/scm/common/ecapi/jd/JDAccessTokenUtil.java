// Stand-in for the supply-chain library's JD token of a company: the current tenant's JD account token.
package kd.scm.common.ecapi.jd;

import kd.bos.context.RequestContext;

public class JDAccessTokenUtil {
    public static String getValidToken(String companyOrgId, String platform) {
        return kd.scm.common.jd.util.JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId());
    }
}
