/*
 * Looks up nodes in a flat FieldProp list and builds a field's dotted key from its ancestors, each
 * found by matching a node's parentId with another node's id.
 */
package kd.scm.pbd.common.utils;

import java.util.List;

import kd.scm.pbd.common.entity.FieldProp;

/**
 * 字段属性工具
 */
public class FieldPropUtils {

    /**
     * 按字段标识查找字段；parentKey 不为空时只在该父级下查找。找不到返回 null。
     */
    public static FieldProp findCheckedField(String parentKey, Object key, List<FieldProp> fieldProps) {
        if (key == null || fieldProps == null) {
            return null;
        }
        for (FieldProp prop : fieldProps) {
            // Keys are compared as strings, so a key that is not a string matches through its
            // toString; the first match in list order wins.
            if (key.toString().equals(prop.getKey()) && (parentKey == null || parentKey.equals(prop.getParentKey()))) {
                return prop;
            }
        }
        return null;
    }

    /**
     * 字段标识前加上各级父节点的标识，以“.”分隔，如 entryentity.qty。父节点按 parentId 与 id 查找，
     * 各级只取标识的最后一段，所以已加过前缀的标识不会重复加。
     */
    public static String updateKeyIncludeParentKey(List<FieldProp> fieldProps, FieldProp prop, String key) {
        String fullKey = lastSegment(key);
        FieldProp parent = findParent(fieldProps, prop);
        // The walk ends at a node whose parent is not found, or at a node listed as its own
        // parent. Example: qty with parentId e, under entryentity with id e and no parent, gives
        // entryentity.qty.
        while (parent != null && parent != prop) {
            fullKey = lastSegment(parent.getKey()) + "." + fullKey;
            parent = findParent(fieldProps, parent);
        }
        return fullKey;
    }

    private static FieldProp findParent(List<FieldProp> fieldProps, FieldProp prop) {
        for (FieldProp f : fieldProps) {
            if (f.getId() != null && f.getId().equals(prop.getParentId())) {
                return f;
            }
        }
        return null;
    }

    private static String lastSegment(String key) {
        return key == null ? null : key.substring(key.lastIndexOf('.') + 1);
    }
}
