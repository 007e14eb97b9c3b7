// Stand-in for the platform's design of an entity field: its type as the design file gives it.
package kd.bos.metadata.entity.commonfield;

public class Field<T> {
    private final String type;

    public Field(String type) {
        this.type = type;
    }

    /** "text", "decimal", "checkbox", "basedata:bos_org", ... */
    public String getType() {
        return type;
    }
}
