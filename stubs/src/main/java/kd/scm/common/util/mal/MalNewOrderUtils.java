// Stand-in for the supply-chain library's platform order helper (cloud mall version), over the store.
package kd.scm.common.util.mal;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class MalNewOrderUtils {
    private static boolean isJdFamily(String platform) {
        return EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
                || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform);
    }

    /** The entity of a platform's orders: pbd_jdorder for JD, else pbd_<platform>order. */
    public static String getPlatformId(String platform) {
        return isJdFamily(platform) ? "pbd_jdorder"
                : "pbd_" + EcPlatformEnum.of(platform).name().substring("ECPLATFORM_".length()).toLowerCase() + "order";
    }

    /** The field that holds the platform's own order id (number on JD orders). */
    private static String orderIdField(String platform) {
        return isJdFamily(platform) ? "number" : "orderid";
    }

    /** The platform's order id of an order by its primary key, or null. */
    public static String getOrderId(String platform, String pOrderPk) {
        DynamicObject order = QueryServiceHelper.queryOne(getPlatformId(platform), orderIdField(platform),
                new QFilter[] {new QFilter("id", "=", pOrderPk)});
        return order == null ? null : order.getString(orderIdField(platform));
    }

    /** The primary keys of the platform's orders with the given order ids. */
    public static Collection<Object> getEcOrderPks(String platform, Set<String> ecOrderIds) {
        return QueryServiceHelper.queryPrimaryKeys(getPlatformId(platform),
                new QFilter[] {new QFilter(orderIdField(platform), "in", ecOrderIds)}, null, -1);
    }

    /** The platform's order with the given order id, or null. */
    public static DynamicObject getEcOrderDynByEcOrderId(String ecOrderId, String platform) {
        return BusinessDataServiceHelper.loadSingle(getPlatformId(platform), null,
                new QFilter[] {new QFilter(orderIdField(platform), "=", ecOrderId)});
    }
}
