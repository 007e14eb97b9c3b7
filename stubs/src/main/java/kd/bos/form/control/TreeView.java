// Stand-in for the platform's tree view: keeps its nodes and focus, and fires node clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private TreeNode focus;

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> added) {
        nodes.addAll(added);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void focusNode(TreeNode node) {
        focus = node;
    }

    public TreeNode getFocusNode() {
        return focus;
    }

    /**
     * Does nothing in this stub and records no expanded node, unlike the platform's tree view,
     * which expands the node with this id on the client.
     */
    public void expand(String nodeId) {
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    /** The host's part: a click on a node. */
    public void treeNodeClick(String parentNodeId, String nodeId) {
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentNodeId, nodeId));
        }
    }
}
