// Stand-in for the platform's builder of property trees and filter columns, read from an entity's design.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    /**
     * The entity as a root node (id: the entity's number) and its properties below it, each node's id the
     * property's path: a reference's own properties under it ("supplier.name"), an entry's fields under the entry.
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().getLocaleValue());
        addNodes(root, type, "", option == null ? new PropTreeBuildOption() : option, true);
        return root;
    }

    /**
     * The id of a top entity or entry is left out; a reference's id and entries only when the option asks for them.
     */
    private static void addNodes(TreeNode parent, DynamicObjectType type, String prefix, PropTreeBuildOption option,
            boolean top) {
        for (IDataEntityProperty p : type.getProperties()) {
            if ("id".equals(p.getName()) && (top || !option.isIncludeBDPropPK())
                    || p instanceof EntryProp && !top && !option.isIncludeChildEntity()) {
                continue;
            }
            String id = prefix + p.getName();
            TreeNode node = new TreeNode(parent.getId(), id, p.getDisplayName().getLocaleValue());
            parent.addChild(node);
            if (p instanceof EntryProp) {
                boolean keyPrefix = !top || option.isIncludeEntryEntityAsKeyPrefix();
                addNodes(node, ((EntryProp) p).getItemType(), keyPrefix ? id + "." : prefix, option, top);
            } else if (top && p instanceof DynamicComplexProperty) {
                addNodes(node, ((DynamicComplexProperty) p).getComplexType(), id + ".", option, false);
            }
        }
    }

    /** One column a field of the entity and of its entries ("entry.field"), with its caption. */
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType type, FilterFieldBuildOption option) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntityType entity : type.getAllEntities().values()) {
            String prefix = entity == type ? "" : entity.getName() + ".";
            for (IDataEntityProperty p : entity.getFields().values()) {
                Map<String, Object> column = new LinkedHashMap<>();
                column.put("fieldName", prefix + p.getName());
                column.put("caption", p.getDisplayName().getLocaleValue());
                columns.add(column);
            }
        }
        return columns;
    }
}
