// Stand-in for the platform's text field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        super(null, String.class, "");
    }
}
