// Stand-in for the platform's design of a control on a form: its key, caption and the container it sits in.
package kd.bos.metadata.form;

public class ControlAp<T> {
    private final String key;
    private final String name;
    private final String parentId;

    public ControlAp(String key, String name, String parentId) {
        this.key = key;
        this.name = name;
        this.parentId = parentId;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** The key of the container: the form, an entry, or a field-set panel. */
    public String getParentId() {
        return parentId;
    }
}
