/*
 * Works out organization ranges and credit platforms for digital credit. getOrgEntityMap reads a
 * link's orgentity rows into a map from org id to include-subordinates flag. getAllSubordinateOrgs
 * turns such a map into a set of ids, using getSubordinateOrgs to walk bos_org downward one level
 * at a time. getLinkCompanyOrgIds chains the two, and updateApplyOrg writes the result into a
 * programme's applyorg. creditTypes lists the distinct platform system types of the configured
 * links.
 */
package kd.scm.pbd.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数字征信工具：组织范围与征信平台
 */
public class PbdCreditUtils {

    /**
     * 征信平台的系统类型：已配置连接（pbd_credit_link）的应用平台的系统类型。
     */
    public static List<String> creditTypes() {
        List<String> types = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query("pbd_credit_link", "platform.systype", null)) {
            String type = row.getString("platform.systype");
            // The contains check on a list keeps first-seen order and drops duplicate and empty
            // types.
            if (type != null && !type.isEmpty() && !types.contains(type)) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * 组织范围：每个组织本身（excludeSelf 为 TRUE 时不含），包含下级的再加上其全部下级组织（bos_org.parent）。
     */
    public static Set<Long> getAllSubordinateOrgs(Map<Long, Boolean> orgIdIncludeSubOrgMap, Boolean excludeSelf) {
        Set<Long> orgIds = new HashSet<>(8);
        for (Map.Entry<Long, Boolean> entry : orgIdIncludeSubOrgMap.entrySet()) {
            // A null excludeSelf counts as false, so the given orgs are included.
            if (!Boolean.TRUE.equals(excludeSelf)) {
                orgIds.add(entry.getKey());
            }
            if (Boolean.TRUE.equals(entry.getValue())) {
                orgIds.addAll(getSubordinateOrgs(entry.getKey()));
            }
        }
        return orgIds;
    }

    private static Set<Long> getSubordinateOrgs(Long orgId) {
        Set<Long> subOrgIds = new HashSet<>(8);
        List<Long> parents = new ArrayList<>(8);
        parents.add(orgId);
        while (!parents.isEmpty()) {
            // Each pass queries the children of the whole previous level at once; the list is
            // copied so that clearing parents cannot change the values held by the filter.
            QFilter filter = new QFilter("parent", "in", new ArrayList<>(parents));
            parents.clear();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[] {filter})) {
                // Only ids not seen before are queued, so an org reached twice, or a loop in
                // parent links, does not repeat the walk; the starting org itself is never added.
                if (subOrgIds.add(org.getLong("id"))) {
                    parents.add(org.getLong("id"));
                }
            }
        }
        return subOrgIds;
    }

    /**
     * 适用组织分录（orgentity）覆盖的组织：各行组织，包含下级的连同下级。
     */
    public static Set<Long> getLinkCompanyOrgIds(DynamicObject link) {
        return getAllSubordinateOrgs(getOrgEntityMap(link), Boolean.FALSE);
    }

    /**
     * 适用组织分录：组织 id -> 是否包含下级
     */
    public static Map<Long, Boolean> getOrgEntityMap(DynamicObject link) {
        Map<Long, Boolean> orgMap = new HashMap<>(8);
        for (DynamicObject row : link.getDynamicObjectCollection("orgentity")) {
            DynamicObject companyorg = row.getDynamicObject("companyorg");
            if (companyorg != null) {
                // A second row for the same org overwrites the first row's flag; rows without an
                // org are skipped.
                orgMap.put((Long) companyorg.getPkValue(), row.getBoolean("includesuborg"));
            }
        }
        return orgMap;
    }

    /**
     * 保存前更新业务方案的适用组织（applyorg）：集团统一时清空，否则为适用组织分录覆盖的全部组织。
     */
    public static void updateApplyOrg(IDataModel model, IFormView view) {
        DynamicObject programme = model.getDataEntity();
        DynamicObjectCollection applyorg = programme.getDynamicObjectCollection("applyorg");
        // Cleared first so that orgs from an earlier range never remain; with wholegroup set, the
        // collection stays empty.
        applyorg.clear();
        if (!programme.getBoolean("wholegroup")) {
            for (Long orgId : getLinkCompanyOrgIds(programme)) {
                applyorg.addNew().set("fbasedataid", orgId);
            }
        }
        view.updateView("applyorg");
    }
}
