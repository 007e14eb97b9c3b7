/*
 * Fills a log view when it loads: it reads datahandlefailid from the loaded record and queries at
 * most one pbd_scdatahandlefail row with that id. From that row it copies the operation name,
 * description, params and config, each with its _tag counterpart, into the current record. If no
 * row matches, those fields keep their loaded values.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PbdScDataHandleLog extends AbstractBillPlugIn {

    @Override
    public void afterLoadData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String datahandlefailid = dataEntity.getString("datahandlefailid");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pbd_scdatahandlefail",
            "entitydesc,operatedesc,config,config_tag,params,params_tag",
            new QFilter[] {new QFilter("id", "=", datahandlefailid)}, "id", 1)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                dataEntity.set("opname", row.getString("operatedesc"));
                // opdesc joins entity and operation descriptions with no separator, e.g. "Order"
                // and "Save" give "OrderSave".
                dataEntity.set("opdesc", row.getString("entitydesc") + row.getString("operatedesc"));
                dataEntity.set("params", row.getString("params"));
                dataEntity.set("params_tag", row.getString("params_tag"));
                dataEntity.set("config", row.getString("config"));
                dataEntity.set("config_tag", row.getString("config_tag"));
            }
        }
    }

}
