// Stand-in for the supply-chain library's kinds of module in a product review template, by their stored codes.
package kd.scm.malcore.enums;

public enum ProdCommentTypeEnum {
    LEVEL("1"), STARS("2"), SCORE("3"), TEXT("4"), PICTURE("5"), LABEL("6");

    private final String val;

    ProdCommentTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /** The kind of a stored code, or null. */
    public static ProdCommentTypeEnum fromVal(String val) {
        for (ProdCommentTypeEnum type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }

    /** The constant's name of a stored code, or null. */
    public static String getEnumKey(String val) {
        ProdCommentTypeEnum type = fromVal(val);
        return type == null ? null : type.name();
    }
}
