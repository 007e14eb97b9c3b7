// Stand-in for the supply-chain library's e-commerce platforms: the code a mall order stores and the platform's name.
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {
    ECPLATFORM_SELF("1", "自营"),
    ECPLATFORM_JD("2", "京东"),
    ECPLATFORM_SUNING("3", "苏宁"),
    ECPLATFORM_XY("4", "西域"),
    ECPLATFORM_CG("5", "晨光"),
    ECPLATFORM_XFS("6", "鑫方盛"),
    ECPLATFORM_ZKH("7", "震坤行"),
    ECPLATFORM_JDPRO("8", "京东专业版");

    private final String val;
    private final String name;

    EcPlatformEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    /** The platform of a code, or null. */
    public static EcPlatformEnum of(String val) {
        for (EcPlatformEnum p : values()) {
            if (p.val.equals(val)) {
                return p;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }
}
