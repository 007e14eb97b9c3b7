// Stand-in for the platform's event when a tree node is checked.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {
    private static final long serialVersionUID = 1L;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source, parentNodeId, nodeId);
    }
}
