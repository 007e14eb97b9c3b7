// Stand-in for the platform's tree (left panel) of a list.
package kd.bos.list;

public interface ITreeListView {
    Object getTreeModel();
}
