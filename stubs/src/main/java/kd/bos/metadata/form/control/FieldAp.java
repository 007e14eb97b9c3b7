// Stand-in for the platform's design of a field control on a form.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    private final Field<?> field;

    public FieldAp(String key, String name, String parentId, Field<?> field) {
        super(key, name, parentId);
        this.field = field;
    }

    public Field<?> getField() {
        return field;
    }
}
