// Stand-in for the supply-chain library's search filter: a field, its compare operator and the values.
package kd.scm.common.es.storage;

public class EsFilterField {
    private final String field;
    private final String qcp;
    private final Object[] values;

    public EsFilterField(String field, String qcp, Object[] values) {
        this.field = field;
        this.qcp = qcp;
        this.values = values;
    }

    public String getField() {
        return field;
    }

    public String getQcp() {
        return qcp;
    }

    public Object[] getValues() {
        return values;
    }
}
