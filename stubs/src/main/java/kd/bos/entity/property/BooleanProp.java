// Stand-in for the platform's check box field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        super(null, Boolean.class, Boolean.FALSE);
    }
}
