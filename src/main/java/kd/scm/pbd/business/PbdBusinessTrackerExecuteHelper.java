package kd.scm.pbd.business;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.helper.businesstracking.domain.BillBotpRelationParam;
import kd.scm.common.helper.businesstracking.domain.BillLinkRelationParam;

/** <p>业务追踪：按执行关联配置查找与单据关联的单据</p> */
public final class PbdBusinessTrackerExecuteHelper {

    private PbdBusinessTrackerExecuteHelper() {
    }

    /**
     * <p>按执行关联配置（pbd_executebillrelation）逐个源单、目标单查找关联单据</p>
     * Each source row of the configuration takes the bills already found of its source entity and finds, for each
     * of its target rows, the related bills of the target entity: by the configured source and target fields, or
     * through the business flow links. The given bill heads the map, and is listed only when a related bill was
     * found, so a map whose collections are all empty means none.
     *
     * @param executeTrackingId 执行关联配置id
     * @param entityNumber 单据标识
     * @param billId 单据id
     * @return 单据标识及其关联单据id，按配置顺序
     */
    public static LinkedHashMap<String, Collection<Long>> assembleTrackerList(final String executeTrackingId,
            final String entityNumber, final long billId) {
        LinkedHashMap<String, Collection<Long>> trackerList = new LinkedHashMap<>();
        // The given bill seeds the map. A source row whose source entity is this bill's entity
        // then starts from it.
        trackerList.put(entityNumber, new LinkedHashSet<>(Collections.singleton(billId)));
        boolean found = false;
        DynamicObject config = BusinessDataServiceHelper.loadSingle(executeTrackingId, "pbd_executebillrelation");
        for (DynamicObject sourceRow : config.getDynamicObjectCollection("entryentity")) {
            String sourceEntity = sourceRow.getString("sourceentity.number");
            // Rows run in configuration order. A source row sees only the bills found by earlier
            // rows; an entity not yet found gives no ids.
            Collection<Long> sourceIds = trackerList.getOrDefault(sourceEntity, Collections.emptySet());
            for (DynamicObject targetRow : sourceRow.getDynamicObjectCollection("targetentryentity")) {
                String targetEntity = targetRow.getString("targetentity.number");
                String linkConfig = targetRow.getString("executelinkconfig");
                // With no source ids or a blank link config, the target entity still gets a key
                // (with an empty collection).
                Set<Long> targetIds = sourceIds.isEmpty() || StringUtils.isBlank(linkConfig) ? Collections.emptySet()
                        : findTargetIds(sourceEntity, targetEntity, linkConfig, sourceIds);
                // Several rows may target the same entity. Their ids merge in first-found order,
                // without duplicates.
                trackerList.computeIfAbsent(targetEntity, k -> new LinkedHashSet<>()).addAll(targetIds);
                found |= !targetIds.isEmpty();
            }
        }
        if (!found) {
            // Cleared rather than removed, so the given entity stays first in the map.
            trackerList.get(entityNumber).clear();
        }
        return trackerList;
    }

    private static Set<Long> findTargetIds(final String sourceEntity, final String targetEntity,
            final String linkConfig, final Collection<Long> sourceIds) {
        BillLinkRelationParam link = SerializationUtils.fromJsonString(linkConfig, BillLinkRelationParam.class);
        String targetPath = "id";
        Set<Object> values = new HashSet<>();
        // When either link field key is blank, the config is read as a BOTP link instead.
        if (StringUtils.isBlank(link.getOriginLinkFiledKey()) || StringUtils.isBlank(link.getTargetLinkFiledKey())) {
            // 单据BOTP模式：源单分录行下推生成的目标单
            BillBotpRelationParam botp = SerializationUtils.fromJsonString(linkConfig, BillBotpRelationParam.class);
            // These are the ids of the source entry rows, or the bill ids when the entry is the
            // bill itself. Each is converted through its string form.
            Long[] rowIds = fieldValues(sourceEntity, fieldPath(sourceEntity, botp.getSourceEntry(), "id"), sourceIds)
                    .stream().map(rowId -> Long.valueOf(rowId.toString())).toArray(Long[]::new);
            for (BFRow row : BFTrackerServiceHelper.loadTargetRowIds(sourceEntity, botp.getSourceEntry(), rowIds)) {
                // Pushed-down rows give their bill ids. targetPath stays "id", so the query below
                // keeps only those ids that exist in targetEntity.
                values.add(row.getId().getBillId());
            }
        } else {
            // 单据关联关系：源单字段值等于目标单字段值
            values = fieldValues(sourceEntity,
                    fieldPath(sourceEntity, link.getSourceEntry(), link.getOriginLinkFiledKey()), sourceIds);
            targetPath = fieldPath(targetEntity, link.getTargetEntry(), link.getTargetLinkFiledKey());
        }
        Set<Long> targetIds = new LinkedHashSet<>();
        // Skips the query when there is nothing to match, avoiding an "in" filter with an empty
        // list.
        if (!values.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(targetEntity, "id",
                    new QFilter[] {new QFilter(targetPath, "in", values)})) {
                targetIds.add(row.getLong("id"));
            }
        }
        return targetIds;
    }

    /** The values at a path of the given bills, blank ones left out. */
    private static Set<Object> fieldValues(final String entityNumber, final String path,
            final Collection<Long> billIds) {
        Set<Object> values = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, path,
                new QFilter[] {new QFilter("id", "in", billIds)})) {
            // Blank values are left out, so they never match blank target fields.
            if (StringUtils.isNotBlank(row.getString(path))) {
                values.add(row.get(path));
            }
        }
        return values;
    }

    /** A field's path from its bill: a field of an entry is reached through the entry and those above it. */
    private static String fieldPath(final String entityNumber, final String entryKey, final String fieldKey) {
        String path = fieldKey;
        DynamicObjectType entry = EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities().get(entryKey);
        // Walks up nested entries until it reaches the bill's own type. For example, qty in
        // subentry below entryentity gives "entryentity.subentry.qty". An unknown or header entry
        // key leaves the field key alone.
        for (DynamicObjectType type = entry; type instanceof EntryType; type = type.getParent()) {
            path = type.getName() + '.' + path;
        }
        return path;
    }
}
