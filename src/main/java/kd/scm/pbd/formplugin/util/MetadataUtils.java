/*
 * Reads form metadata and turns its entries and fields into FieldProp lists for a field picker
 * tree. bulidNodesJson drives the flow: it reads the metadata of the chosen bill entity, collects
 * entries through getEntityAp when asked, groups field controls by owning entity through
 * getProEntitykey, optionally keeps only one field class, flattens the groups with getProItemMap
 * and passes the list to PbdCreditPluginUtils.bulidNodesJson. getEntityKey resolves each control's
 * owning entity by climbing through non-entry containers.
 */
package kd.scm.pbd.formplugin.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.scm.pbd.common.entity.FieldProp;

/**
 * 表单元数据工具：单据体和字段，以 FieldProp 表示（id 为标识，parentId 为所属实体标识，单据头为 "bill"）。
 */
public class MetadataUtils {

    /**
     * Key for the bill header. It is used as a grouping key, and it is turned into "" when it
     * would be an entry's parent.
     */
    private static final String BILL = "bill";

    /**
     * 表单元数据，表单不存在时为 null。
     */
    public static FormMetadata getFormMetaData(String formNumber) {
        return FormMetadata.read(formNumber);
    }

    /**
     * 单据体和子单据体，数据类型为 STRUCT，parentKey 为上级单据体（单据头下的为空）。
     */
    public static List<FieldProp> getEntityAp(FormMetadata formmeta) {
        List<FieldProp> entityAps = new ArrayList<>(8);
        for (ControlAp<?> ap : formmeta.getItems()) {
            if (ap instanceof EntryAp) {
                // Nested entries get the key of their parent entry, and entries under the header
                // get "", which is not a node id, so the tree hangs them under the root.
                String parentKey = getEntityKey(formmeta, ap);
                entityAps.add(toFieldProp(ap, "STRUCT", BILL.equals(parentKey) ? "" : parentKey));
            }
        }
        return entityAps;
    }

    /**
     * 所选实体（"bill" 为单据头）的字段，按元数据中实体的顺序（上级在前）分组。
     */
    public static Map<String, List<ControlAp<?>>> getProEntitykey(FormMetadata formmeta, List<String> entityKeys) {
        Map<String, List<ControlAp<?>>> entityFields = new LinkedHashMap<>(8);
        // Keys are ordered with the header first and then entries in metadata order, so the result
        // follows the metadata and not the order of entityKeys.
        List<String> keys = new ArrayList<>(8);
        keys.add(BILL);
        for (ControlAp<?> ap : formmeta.getItems()) {
            if (ap instanceof EntryAp) {
                keys.add(ap.getKey());
            }
        }
        for (String key : keys) {
            // Entities that were not asked for get no list, so their fields are dropped below
            // because the lookup returns null.
            if (entityKeys.contains(key)) {
                entityFields.put(key, new ArrayList<>(8));
            }
        }
        for (ControlAp<?> ap : formmeta.getItems()) {
            // getEntityKey scans all items for each item, so this loop grows quadratically with
            // the form size.
            List<ControlAp<?>> fields = entityFields.get(getEntityKey(formmeta, ap));
            if (ap instanceof FieldAp && fields != null) {
                fields.add(ap);
            }
        }
        return entityFields;
    }

    /**
     * 字段集面板中的字段，按所属实体分组。
     */
    public static Map<String, List<ControlAp<?>>> getFieldSetPanelAp(FormMetadata formmeta, String fieldSetKey) {
        Map<String, List<ControlAp<?>>> entityFields = new LinkedHashMap<>(8);
        for (ControlAp<?> ap : formmeta.getItems()) {
            // Only direct children of the panel count. Each one is grouped under the entity that
            // getEntityKey finds by climbing from the panel.
            if (ap instanceof FieldAp && fieldSetKey.equals(ap.getParentId())) {
                entityFields.computeIfAbsent(getEntityKey(formmeta, ap), k -> new ArrayList<>(8)).add(ap);
            }
        }
        return entityFields;
    }

    /**
     * 各实体的字段，parentKey 为所属实体。
     */
    public static List<FieldProp> getProItemMap(Map<String, List<ControlAp<?>>> entityFields) {
        List<FieldProp> fieldProps = new ArrayList<>(8);
        for (Map.Entry<String, List<ControlAp<?>>> entry : entityFields.entrySet()) {
            for (ControlAp<?> ap : entry.getValue()) {
                // Every control is cast to FieldAp, which holds for the maps built by
                // getProEntitykey and getFieldSetPanelAp because both collect only FieldAp
                // controls.
                fieldProps.add(toFieldProp(ap, getDataType(((FieldAp) ap).getField().getType()), entry.getKey()));
            }
        }
        return fieldProps;
    }

    /**
     * 单据实体（dataEntity 的 billEntity 字段）的字段树，供字段选择页面使用；flag 为 TRUE 时含单据体，
     * fieldClass 不为空时只取该类的字段。
     */
    public static String bulidNodesJson(DynamicObject dataEntity, String billEntity, Boolean flag, Class<?> fieldClass) {
        // The billEntity reference must be set, because its number names the form whose metadata
        // is read.
        DynamicObject bill = dataEntity.getDynamicObject(billEntity);
        FormMetadata formmeta = getFormMetaData(bill.getString("number"));
        // When flag is not TRUE there are no entries, so only the header group "bill" is
        // requested.
        List<FieldProp> entityAps = Boolean.TRUE.equals(flag) ? getEntityAp(formmeta) : new ArrayList<>(8);
        List<String> entityKeys = new ArrayList<>(8);
        entityKeys.add(BILL);
        entityAps.forEach(e -> entityKeys.add(e.getKey()));
        Map<String, List<ControlAp<?>>> entityFields = getProEntitykey(formmeta, entityKeys);
        if (fieldClass != null) {
            // Filtering removes fields from the lists but keeps the entity groups, even when a
            // group becomes empty.
            entityFields.values().forEach(l -> l.removeIf(ap -> !fieldClass.isInstance(((FieldAp) ap).getField())));
        }
        List<FieldProp> fieldProps = getProItemMap(entityFields);
        // Entries are added after the fields. The tree is built in "id" mode, which works because
        // toFieldProp sets id equal to key.
        fieldProps.addAll(entityAps);
        return PbdCreditPluginUtils.bulidNodesJson(fieldProps, bill.getString("name"), null, "id");
    }

    /**
     * 控件所属实体：单据体标识，单据头为 "bill"；字段集面板中的取面板所属实体。
     */
    private static String getEntityKey(FormMetadata formmeta, ControlAp<?> ap) {
        // For example, a field whose parent is panel p1, where p1 sits under entry e1, recurses
        // with p1. The entry e1 fails the non-entry test, so the call returns "e1".
        for (ControlAp<?> container : formmeta.getItems()) {
            if (container.getKey().equals(ap.getParentId()) && !(container instanceof EntryAp)) {
                return getEntityKey(formmeta, container);
            }
        }
        // A parent equal to the form key means the header. Otherwise the parent id is taken as the
        // entity key.
        return formmeta.getKey().equals(ap.getParentId()) ? BILL : ap.getParentId();
    }

    /**
     * id/parentId and key/parentKey get the same values, so the tree nests the same way in either
     * mode.
     */
    private static FieldProp toFieldProp(ControlAp<?> ap, String dataType, String parentKey) {
        FieldProp prop = new FieldProp();
        prop.setId(ap.getKey());
        prop.setParentId(parentKey);
        prop.setKey(ap.getKey());
        prop.setParentKey(parentKey);
        prop.setName(ap.getName().getLocaleValue());
        prop.setDataType(dataType);
        return prop;
    }

    /**
     * For example, "integer" maps to "decimal" and "checkbox" maps to "boolean". Every other field
     * type falls back to "string".
     */
    private static String getDataType(String fieldType) {
        switch (fieldType) {
            case "checkbox":
                return "boolean";
            case "decimal":
            case "integer":
            case "long":
                return "decimal";
            default:
                return "string";
        }
    }
}
