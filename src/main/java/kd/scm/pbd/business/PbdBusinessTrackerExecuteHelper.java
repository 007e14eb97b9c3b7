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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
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
        trackerList.put(entityNumber, new LinkedHashSet<>(Collections.singleton(billId)));
        boolean found = false;
        DynamicObject config = BusinessDataServiceHelper.loadSingle(executeTrackingId, "pbd_executebillrelation");
        for (DynamicObject sourceRow : config.getDynamicObjectCollection("entryentity")) {
            String sourceEntity = sourceRow.getString("sourceentity.number");
            Collection<Long> sourceIds = trackerList.getOrDefault(sourceEntity, Collections.emptySet());
            for (DynamicObject targetRow : sourceRow.getDynamicObjectCollection("targetentryentity")) {
                String targetEntity = targetRow.getString("targetentity.number");
                String linkConfig = targetRow.getString("executelinkconfig");
                Set<Long> targetIds = sourceIds.isEmpty() || StringUtils.isBlank(linkConfig) ? Collections.emptySet()
                        : findTargetIds(sourceEntity, targetEntity, linkConfig, sourceIds);
                trackerList.computeIfAbsent(targetEntity, k -> new LinkedHashSet<>()).addAll(targetIds);
                found |= !targetIds.isEmpty();
            }
        }
        if (!found) {
            trackerList.get(entityNumber).clear();
        }
        return trackerList;
    }

    private static Set<Long> findTargetIds(final String sourceEntity, final String targetEntity,
            final String linkConfig, final Collection<Long> sourceIds) {
        Set<Long> targetIds = new LinkedHashSet<>();
        BillLinkRelationParam link = SerializationUtils.fromJsonString(linkConfig, BillLinkRelationParam.class);
        if (StringUtils.isBlank(link.getOriginLinkFiledKey()) || StringUtils.isBlank(link.getTargetLinkFiledKey())) {
            // 单据BOTP模式：取单据转换记录的下游单据
            Set<Long> linked = BFTrackerServiceHelper.findTargetBills(sourceEntity, sourceIds.toArray(new Long[0]))
                    .get(targetEntity);
            if (linked != null) {
                targetIds.addAll(linked);
            }
            return targetIds;
        }
        // 单据关联关系：源单字段值等于目标单字段值
        String sourcePath = fieldPath(sourceEntity, link.getSourceEntry(), link.getOriginLinkFiledKey());
        Set<Object> values = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(sourceEntity, sourcePath,
                new QFilter[] {new QFilter("id", "in", sourceIds)})) {
            if (StringUtils.isNotBlank(row.getString(sourcePath))) {
                values.add(row.get(sourcePath));
            }
        }
        if (!values.isEmpty()) {
            String targetPath = fieldPath(targetEntity, link.getTargetEntry(), link.getTargetLinkFiledKey());
            for (DynamicObject row : QueryServiceHelper.query(targetEntity, "id",
                    new QFilter[] {new QFilter(targetPath, "in", values)})) {
                targetIds.add(row.getLong("id"));
            }
        }
        return targetIds;
    }

    /** A field's path from its bill: a field of an entry is reached through the entry and those above it. */
    private static String fieldPath(final String entityNumber, final String entryKey, final String fieldKey) {
        String path = fieldKey;
        DynamicObjectType entry = EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities().get(entryKey);
        for (DynamicObjectType type = entry; type instanceof EntryType; type = type.getParent()) {
            path = type.getName() + '.' + path;
        }
        return path;
    }
}
