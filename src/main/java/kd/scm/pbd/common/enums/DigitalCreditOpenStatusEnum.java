/*
 * Maps the two open statuses of a credit connection to the strings stored in its openstatus field.
 */
package kd.scm.pbd.common.enums;

/**
 * 数字征信-配置连接-开通状态：2 运行中，3 停用
 */
public enum DigitalCreditOpenStatusEnum {
    OPENSTATUS_2("2"),
    OPENSTATUS_3("3");

    private final String val;

    DigitalCreditOpenStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
