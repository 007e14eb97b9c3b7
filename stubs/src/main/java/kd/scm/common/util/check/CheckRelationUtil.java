// Stand-in for the supply-chain library's check relations: which source bill rows are matched to which target
// bill rows for checking, kept as pur_checkrelation records.
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CheckRelationUtil {
    private static final String ENTITY = "pur_checkrelation";

    /** The relations of the given source bills. */
    public static DynamicObjectCollection getCheckRelation(List<String> srcIds) {
        return QueryServiceHelper.query(ENTITY, "id,srcid,srcentryid,tarid,tarentryid,qty",
                new QFilter[] {new QFilter("srcid", "in", srcIds)});
    }

    /** A new relation of a source entry to a target entry for an order entry; the caller completes and saves it. */
    public static DynamicObject createRelationObj(String poEntryId, String srcEntryId, String tarEntryId,
            BigDecimal qty) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        relation.set("poentryid", poEntryId);
        relation.set("srcentryid", srcEntryId);
        relation.set("tarentryid", tarEntryId);
        relation.set("qty", qty);
        return relation;
    }

    /** Fills in the bills of a relation: the source bill from the write data, the target bill given. */
    public static void setRelationData(DynamicObject target, DynamicObject relation, CheckWriteDataEntity writeData) {
        relation.set("srcid", writeData.getBillId(relation.getString("srcentryid")));
        relation.set("srcentitykey", writeData.getSrcEntityKey());
        relation.set("tarid", String.valueOf(target.getPkValue()));
        relation.set("tarentitykey", writeData.getTarEntityKey());
    }

    /** Relates each source entry to the target entries of the same order entry, with the source quantity. */
    public static void createCheckRelation(List<DynamicObject> srcBills, List<DynamicObject> tarBills,
            String srcEntityKey) {
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject src : srcBills) {
            for (DynamicObject srcEntry : src.getDynamicObjectCollection("materialentry")) {
                for (DynamicObject tar : tarBills) {
                    for (DynamicObject tarEntry : tar.getDynamicObjectCollection("materialentry")) {
                        String poEntryId = srcEntry.getString("poentryid");
                        if (poEntryId != null && poEntryId.equals(tarEntry.getString("poentryid"))) {
                            DynamicObject relation = createRelationObj(poEntryId, srcEntry.getString("id"),
                                    tarEntry.getString("id"), srcEntry.getBigDecimal("qty"));
                            relation.set("srcid", String.valueOf(src.getPkValue()));
                            relation.set("srcentitykey", srcEntityKey);
                            relation.set("tarid", String.valueOf(tar.getPkValue()));
                            relation.set("tarentitykey", tar.getDataEntityType().getName());
                            relations.add(relation);
                        }
                    }
                }
            }
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }
}
