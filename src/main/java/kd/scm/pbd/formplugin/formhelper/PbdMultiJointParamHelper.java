/*
 * Converts the multi-system joint parameter form to and from plain data. setStdMServiceDefine and
 * set write a standard microservice definition and parameter rows into the form, and
 * getStdMServiceDefineMap and getParamRowMap read them back as string maps. Cloud and app are
 * written through the "_id" keys and read through "bizcloud.id" and "bizapp.id", so both
 * directions handle basedata by id. Rows come back keyed by the entry's own property names, which
 * is the shape set expects when it replays them.
 */
package kd.scm.pbd.formplugin.formhelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;

/** <p>多系统对接：微服务参数界面与参数对象的互转</p> */
public final class PbdMultiJointParamHelper {

    /**
     * Only static helpers, so no instances.
     */
    private PbdMultiJointParamHelper() {
    }

    /**
     * <p>将标准微服务定义回写到界面：业务云、业务应用（按id）、服务名、方法名、参数类型</p>
     *
     * @param dataEntity 参数界面数据
     * @param args 标准微服务调用参数
     */
    public static void setStdMServiceDefine(final DynamicObject dataEntity, final ScMultiCosmicStdParamArgs args) {
        dataEntity.set("bizcloud_id", args.getCloudId());
        dataEntity.set("bizapp_id", args.getAppId());
        dataEntity.set("servicename", args.getServiceName());
        dataEntity.set("methodname", args.getMethodName());
        // A null parameter type is stored as null instead of calling getValue on it.
        dataEntity.set("mserviceparamtype", args.getParamType() == null ? null : args.getParamType().getValue());
    }

    /**
     * <p>按参数行追加分录行，键为分录字段标识</p>
     *
     * @param paramEntry 参数分录
     * @param rows 参数行
     */
    public static void set(final DynamicObjectCollection paramEntry, final List<Map<String, String>> rows) {
        // Each map is appended as a new row after the rows already present; the entry is not
        // cleared, so replaying the same list twice doubles the rows, and an empty list adds
        // nothing.
        for (Map<String, String> row : rows) {
            DynamicObject entryRow = paramEntry.addNew();
            // Every key of the map is set on the new row as a field identifier, with its string
            // value.
            row.forEach(entryRow::set);
        }
    }

    /**
     * <p>界面上的标准微服务定义：bizcloud、bizapp（id）、servicename、methodname、mserviceparamtype</p>
     *
     * @param dataEntity 参数界面数据
     * @return 标准微服务定义
     */
    public static Map<String, String> getStdMServiceDefineMap(final DynamicObject dataEntity) {
        // All five values are read with getString, so the map holds strings only.
        Map<String, String> define = new HashMap<>(8);
        define.put("bizcloud", dataEntity.getString("bizcloud.id"));
        define.put("bizapp", dataEntity.getString("bizapp.id"));
        define.put("servicename", dataEntity.getString("servicename"));
        define.put("methodname", dataEntity.getString("methodname"));
        define.put("mserviceparamtype", dataEntity.getString("mserviceparamtype"));
        return define;
    }

    /**
     * <p>参数分录各行的字段值，主键与行号除外</p>
     *
     * @param paramEntry 参数分录
     * @return 参数行
     */
    public static List<Map<String, String>> getParamRowMap(final DynamicObjectCollection paramEntry) {
        List<Map<String, String>> rows = new ArrayList<>(paramEntry.size());
        for (DynamicObject entryRow : paramEntry) {
            // The type is read per row, so the property list follows each row's own entry type.
            DynamicObjectType rowType = entryRow.getDynamicObjectType();
            // A LinkedHashMap keeps the properties in the entry type's order.
            Map<String, String> row = new LinkedHashMap<>();
            for (IDataEntityProperty property : rowType.getProperties()) {
                String name = property.getName();
                // Skipping the primary key and "seq" keeps row ids and row numbers out of the map,
                // so a replay through set does not carry them onto the new rows.
                if (!name.equals(rowType.getPrimaryKeyName()) && !"seq".equals(name)) {
                    row.put(name, entryRow.getString(name));
                }
            }
            rows.add(row);
        }
        return rows;
    }
}
