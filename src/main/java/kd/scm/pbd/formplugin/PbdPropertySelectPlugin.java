/*
 * Lets the user pick one property of an entity from a tree. On creation it builds a property tree
 * for the entity named by the "entityNumber" custom parameter, displays it and caches it as JSON
 * in the page cache. A node click restores the tree from that cache, finds the clicked node and
 * returns it to the parent before closing.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.util.StringUtils;

public class PbdPropertySelectPlugin extends AbstractFormPlugin implements TreeNodeClickListener{

    private static final String FIELD_TREE = "field_tree";
    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // 添加监听事件
        TreeView tree =  (TreeView) this.getView().getControl("TreeViewAp");
        tree.addTreeNodeClickListener(this);
    }

    /**
     * 按传入的实体标识构建属性树，显示并缓存根节点
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
        // With no entity number the tree stays empty and the cache entry is never written.
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        TreeNode root = getTreeNode(entityNumber);
        TreeView treeview = this.getView().getControl("treeviewap");
        // 把树节点显示至树形
        treeview.addNode(root);

        // The click handler rebuilds the tree from this entry, so it must be written before any
        // click is handled.
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
    }

    private TreeNode getTreeNode(String entityNumber) {
        PropTreeBuildOption option = new PropTreeBuildOption();
        // 包含基础资料属性的主键
        option.setIncludeBDPropPK(true);
        // 支持加载有子实体的普通基础资料的子实体信息
        option.setIncludeChildEntity(true);
        // 分录属性以分录标识作为前缀
        option.setIncludeEntryEntityAsKeyPrefix(true);
        return  FormTreeBuilder.buildDynamicPropertyTree(EntityMetadataCache.getDataEntityType(entityNumber), option);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Clicks on nodes whose id is null or blank are ignored.
        if (e.getNodeId() != null && !"".equals(e.getNodeId().toString().trim())) {
            TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
            TreeNode node = root.getTreeNode(e.getNodeId().toString());
            this.getView().returnDataToParent(node);
            this.getView().close();
        }
    }

}
