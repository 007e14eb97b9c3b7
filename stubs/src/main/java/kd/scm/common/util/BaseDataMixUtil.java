// Stand-in for the supply-chain library's base data merge: purchase-side base data into the shared base data.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BaseDataMixUtil {
    /**
     * Page by page, each record of the purchase-side entity that has no record of the same select key value in the
     * base data entity is copied there: the selected fields, "entry.field" into the entry rows.
     */
    public void doMixBaseData(String purEntity, String bdEntity, int pageSize, String selectFields, String selectKey) {
        for (int page = 0; pageSize > 0; page++) {
            DynamicObject[] purs = BusinessDataServiceHelper.load(purEntity, selectFields, null, "id", page, pageSize);
            if (purs.length == 0) {
                return;
            }
            for (DynamicObject pur : purs) {
                if (QueryServiceHelper.exists(bdEntity, new QFilter[] {new QFilter(selectKey, "=", pur.get(selectKey))})) {
                    continue;
                }
                DynamicObject bd = BusinessDataServiceHelper.newDynamicObject(bdEntity);
                for (String field : selectFields.split(",")) {
                    String[] path = field.trim().split("\\.");
                    if (path.length == 1) {
                        bd.set(path[0], pur.get(path[0]));
                        continue;
                    }
                    DynamicObjectCollection from = pur.getDynamicObjectCollection(path[0]);
                    DynamicObjectCollection to = bd.getDynamicObjectCollection(path[0]);
                    for (int i = 0; i < from.size(); i++) {
                        (i < to.size() ? to.get(i) : to.addNew()).set(path[1], from.get(i).get(path[1]));
                    }
                }
                SaveServiceHelper.save(new DynamicObject[] {bd});
            }
        }
    }
}
