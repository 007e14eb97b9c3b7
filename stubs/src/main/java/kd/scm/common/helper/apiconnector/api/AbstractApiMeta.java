// Stand-in for the supply-chain library's API metadata: the input parameter rows of a stored API.
package kd.scm.common.helper.apiconnector.api;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractApiMeta {
    private final DynamicObjectCollection inputs;

    protected AbstractApiMeta(DynamicObjectCollection inputs) {
        this.inputs = inputs;
    }

    public DynamicObjectCollection getInputs() {
        return inputs;
    }
}
