// Stand-in for the supply-chain library's way a micro service takes its parameter rows: as a list of values or
// as a map.
package kd.scm.common.helper.multisystemjoint.constant;

public enum MServiceParamType {
    LIST("list"), MAP("map");

    private final String value;

    MServiceParamType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of a combo value, or null for none. */
    public static MServiceParamType forValue(String value) {
        for (MServiceParamType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
