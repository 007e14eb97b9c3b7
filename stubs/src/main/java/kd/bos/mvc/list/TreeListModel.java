// Stand-in for the platform's model of a list's tree: its root and the node chosen.
package kd.bos.mvc.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel {
    private TreeNode root = new TreeNode(null, "root", "root");
    private Object currentNodeId;

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
