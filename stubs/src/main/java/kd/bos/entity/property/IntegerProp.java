// Stand-in for the platform's integer field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        super(null, Integer.class, 0);
    }
}
