// Stand-in for the supply-chain library's call of a platform micro service: cloud and app ids, service, method,
// parameter type and parameter rows.
package kd.scm.common.helper.multisystemjoint.param;

import java.util.List;
import java.util.Map;

import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;

public class ScMultiCosmicStdParamArgs {
    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;
    private MServiceParamType paramType;
    private List<Map<String, String>> paramEntry;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public MServiceParamType getParamType() {
        return paramType;
    }

    public void setParamType(MServiceParamType paramType) {
        this.paramType = paramType;
    }

    public List<Map<String, String>> getParamEntry() {
        return paramEntry;
    }

    public void setParamEntry(List<Map<String, String>> paramEntry) {
        this.paramEntry = paramEntry;
    }
}
