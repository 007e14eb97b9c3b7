// Stand-in for the supply-chain library's kinds of mall extension data (pbd_mallextdata.datatype).
package kd.scm.common.enums;

public enum DataTypeEnum {
    PURTYPE("purtype");

    private final String value;

    DataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
