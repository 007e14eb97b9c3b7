// Stand-in for the platform's item class edit: a base data picker whose entity a type field of the form chooses.
package kd.bos.form.field;

import kd.bos.entity.property.ItemClassProp;

public class ItemClassEdit extends BasedataEdit {
    @Override
    protected String listedEntity(int row) {
        return (String) getModel().getValue(((ItemClassProp) getProperty()).getTypePropName(), row);
    }
}
