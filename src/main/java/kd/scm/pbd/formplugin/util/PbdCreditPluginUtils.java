/*
 * Helpers for digital credit form plugins. They open the business rule form, reload a link
 * configuration, fill the operator combo from an entity's designed operations, read and clear
 * entry values, and build the JSON tree for the field selection page. bulidNodesJson consumes
 * FieldProp lists such as those built by MetadataUtils, linking nodes by id or by key and hanging
 * nodes whose parent is missing under a single root.
 */
package kd.scm.pbd.formplugin.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.login.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.common.entity.FieldProp;
import kd.scm.pbd.common.utils.FieldPropUtils;
import kd.scm.pbd.common.utils.PbdCreditUtils;

/**
 * 数字征信表单插件工具
 */
public class PbdCreditPluginUtils {

    /**
     * 打开业务规则配置页面（pbd_service_rule）：billid 为业务方案 id，给出分录行时 entryid 为其 id。
     */
    public static void toServiceRule(IFormView view, List<Object> billIds, DynamicObject entryRow,
            CloseCallBack callBack) {
        // The rule form opens modally. It always receives the whole list of plan ids, and the
        // close callback lets the caller act on its result.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_service_rule");
        showParameter.getCustomParams().put("billid", billIds);
        if (entryRow != null) {
            showParameter.getCustomParams().put("entryid", entryRow.getPkValue());
        }
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 连接配置的完整数据，未选择或不存在时为 null。
     */
    public static DynamicObject getLinkSource(DynamicObject link) {
        // No link selected means there is no query and the result is null.
        if (link == null) {
            return null;
        }
        // The link is reloaded by primary key with the full pbd_credit_link type, so all its
        // fields are present and not only those carried by the reference.
        DynamicObject[] links = BusinessDataServiceHelper.load(new Object[] {link.getPkValue()},
                EntityMetadataCache.getDataEntityType("pbd_credit_link"));
        // The load returns an empty array when the record no longer exists.
        return links.length == 0 ? null : links[0];
    }

    /**
     * 业务方案适用组织分录覆盖的组织
     */
    public static Set<Long> getProgrammeCompanyOrgIds(DynamicObject programme) {
        return PbdCreditUtils.getLinkCompanyOrgIds(programme);
    }

    /**
     * 操作人下拉项取单据实体（billentity）的操作，并把操作人设为 operator。
     */
    public static void setBillOpratorItems(IFormView view, IDataModel model, DynamicObject bill, String operator) {
        DynamicObject billentity = bill.getDynamicObject("billentity");
        // Without a bill entity the combo is emptied. The operator value is still set afterwards,
        // even if it matches no item.
        List<ComboItem> items = billentity == null ? new ArrayList<>(8)
                : getOpertorConList(bill, billentity.getString("number"));
        ComboEdit operatorEdit = view.getControl("operator");
        operatorEdit.setComboItems(items);
        model.setValue("operator", operator);
    }

    /**
     * 实体的操作：值为操作标识。
     */
    public static List<ComboItem> getOpertorConList(DynamicObject bill, String entityNumber) {
        List<ComboItem> items = new ArrayList<>(8);
        // The operations are read from the entity's design JSON, and a design without an
        // "operations" object gives an empty list.
        JSONObject operations = EntityMetadataCache.getDesign(entityNumber).getJSONObject("operations");
        if (operations != null) {
            for (String operationKey : operations.keySet()) {
                // The caption is the operation key itself, and not a localized operation name.
                items.add(new ComboItem(new LocaleString(operationKey), operationKey));
            }
        }
        return items;
    }

    /**
     * 分录各行该字段的非空值
     */
    public static List<String> getCurFieldIds(IDataModel model, String entryKey, String fieldKey) {
        List<String> fieldIds = new ArrayList<>(8);
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            String fieldId = row.getString(fieldKey);
            // Both null and empty values are skipped, while duplicates are kept.
            if (StringUtils.isNotEmpty(fieldId)) {
                fieldIds.add(fieldId);
            }
        }
        return fieldIds;
    }

    /**
     * 字段选择页面（pbd_select_prop）的树：根节点为 rootTitle，每个字段一个节点（id、parentid、text、key），
     * 父子关系按 id/parentId（mode 为 "key" 时按 key/parentKey），父节点不在其中的挂在根下；
     * excludeKeys 中的字段置为不可选（disabled）。
     */
    public static String bulidNodesJson(List<FieldProp> fieldProps, String rootTitle, List<String> excludeKeys,
            String mode) {
        // Any mode other than "key", including null, links nodes by id and parentId.
        boolean byKey = "key".equals(mode);
        // Passing true makes the JSONObject keep insertion order, so the output lists id, text and
        // key in that order.
        JSONObject root = new JSONObject(true);
        root.put("id", "0");
        root.put("text", rootTitle);
        Map<String, JSONObject> nodes = new LinkedHashMap<>(8);
        for (FieldProp prop : fieldProps) {
            JSONObject node = new JSONObject(true);
            node.put("id", byKey ? prop.getKey() : prop.getId());
            node.put("text", prop.getName());
            node.put("key", prop.getKey());
            // A null excludeKeys disables nothing. Otherwise a field is disabled if either its
            // plain key or the key built by FieldPropUtils with its parent is excluded.
            if (excludeKeys != null && (excludeKeys.contains(prop.getKey())
                    || excludeKeys.contains(FieldPropUtils.updateKeyIncludeParentKey(fieldProps, prop, prop.getKey())))) {
                node.put("disabled", true);
            }
            // Nodes are first collected by id so that the second pass can find a parent listed
            // after its child.
            nodes.put(node.getString("id"), node);
        }
        for (FieldProp prop : fieldProps) {
            JSONObject node = nodes.get(byKey ? prop.getKey() : prop.getId());
            // A parent id with no node falls back to the root. For example, an entry with
            // parentKey "" gets parentid "0", and a field with parent "e1" nests under entry e1.
            JSONObject parent = nodes.getOrDefault(byKey ? prop.getParentKey() : prop.getParentId(), root);
            node.put("parentid", parent.get("id"));
            JSONArray children = parent.getJSONArray("children");
            // The children array is created on first use, so leaf nodes carry no "children" key.
            if (children == null) {
                children = new JSONArray();
                parent.put("children", children);
            }
            children.add(node);
        }
        return root.toJSONString();
    }

    /**
     * 清空变更行的该字段
     */
    public static void doClearFieldValue(IDataModel model, String fieldKey, ChangeData[] changeDatas) {
        for (ChangeData changeData : changeDatas) {
            // Each changed row's own index is cleared, which clears only the rows in the change
            // event.
            model.setValue(fieldKey, null, changeData.getRowIndex());
        }
    }
}
