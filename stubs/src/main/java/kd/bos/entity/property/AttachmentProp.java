// Stand-in for the platform's attachment field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp extends MulBasedataProp {
    private boolean mustInput;

    public AttachmentProp(String name, DynamicObjectType itemType) {
        super(name, itemType, "bd_attachment");
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
