// Stand-in for the platform's request context: the one current user, org and tenant that the host sets.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    /**
     * One context is shared by all threads in this stub; the platform keeps one per request
     * thread.
     */
    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String userName = "user";
    private String traceId = "trace";

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public Lang getLang() {
        // Fixed here; the platform gives the request's language.
        return Lang.zh_CN;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTraceId() {
        return traceId;
    }
}
