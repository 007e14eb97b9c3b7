// Stand-in for the supply-chain library's data types of a search index field.
package kd.scm.common.es.storage;

public enum EsDataType {
    KEYWORD("keyword"),
    NESTED("nested");

    private final String val;

    EsDataType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
