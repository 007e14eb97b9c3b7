// Stand-in for the platform's operation helper: runs an operation on stored records, as its name says.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;

public class OperationServiceHelper {
    private static final List<Object[]> EXECUTED = new ArrayList<>();

    /** Each operation run so far: key, entity, primary keys, option. */
    public static List<Object[]> getExecuted() {
        return EXECUTED;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.find(entityNumber, pk);
            if (obj == null) {
                result.addErrorInfo(new OperateErrorInfo("数据不存在", pk));
            } else {
                objs.add(obj);
            }
        }
        return run(operationKey, entityNumber, objs, option, result);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            objs.add(obj);
        }
        return run(operationKey, entityNumber, objs, option, new OperationResult());
    }

    /** The operation's type: its entry in the design's "operations", else its key. */
    public static String operationType(String entityNumber, String operationKey) {
        com.alibaba.fastjson.JSONObject ops = EntityMetadataCache.getDesign(entityNumber).getJSONObject("operations");
        return ops != null && ops.containsKey(operationKey) ? ops.getString(operationKey) : operationKey;
    }

    /**
     * No validation rules or operation plug-ins run here. Each known operation type only sets a
     * fixed field value and saves, any other type does nothing, and every record passed in counts
     * as a success. The platform runs the operation's validators and plug-ins, which can reject
     * records.
     */
    static OperationResult run(String operationKey, String entityNumber, List<DynamicObject> objs,
            OperateOption option, OperationResult result) {
        EXECUTED.add(new Object[] {operationKey, entityNumber, objs, option});
        String type = operationType(entityNumber, operationKey);
        for (DynamicObject obj : objs) {
            switch (type) {
                case "delete":
                    DataStore.delete(entityNumber, obj.getPkValue());
                    break;
                case "submit":
                    obj.set("billstatus", "B");
                    DataStore.save(obj);
                    break;
                case "audit":
                    obj.set("billstatus", "C");
                    DataStore.save(obj);
                    break;
                case "unaudit":
                    obj.set("billstatus", "A");
                    DataStore.save(obj);
                    break;
                case "enable":
                    obj.set("enable", "1");
                    DataStore.save(obj);
                    break;
                case "disable":
                    obj.set("enable", "0");
                    DataStore.save(obj);
                    break;
                case "save":
                    DataStore.save(obj);
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }
}
