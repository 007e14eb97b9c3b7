// Stand-in for the platform's edit control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormDataModel;

public class FieldEdit extends Control {
    private boolean mustInput;

    public String getFieldKey() {
        return key;
    }

    public IDataEntityProperty getProperty() {
        return ((MainEntityType) getModel().getDataEntityType()).findProperty(key);
    }

    /** The entry that holds the field, or null for a header field. */
    public String getEntryKey() {
        IDataEntityProperty p = getProperty();
        return p == null || p.getParent() == getModel().getDataEntityType() ? null : p.getParent().getName();
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** Makes the field mandatory or optional on this form: its property in the form's model follows. */
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        if (view != null && getModel() instanceof FormDataModel) {
            ((FormDataModel) getModel()).setMustInput(key, mustInput);
        }
    }
}
