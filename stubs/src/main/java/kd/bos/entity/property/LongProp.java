// Stand-in for the platform's long integer field property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        super(null, Long.class, 0L);
    }
}
