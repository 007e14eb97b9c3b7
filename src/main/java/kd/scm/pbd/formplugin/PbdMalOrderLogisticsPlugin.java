/*
 * Shows logistics tracking for one mall order bill, identified by the "billno" and platform custom
 * parameters. On opening, getLogisticsData reads the bill's rows from mal_order and works out the
 * platform order ids by one of three platform branches. It calls EcGroupApiUtil.getEcOrderTrack
 * and merges the replies into one map keyed by order id, or by send number for XY. It caches that
 * map as JSON under "orderTrackMap" and fills the "entryentity" grid from it. The first row on
 * load and each clicked row then go through showLogisticsDetailData, which reads the cache back to
 * fill the tracking-message grid and, for XY, the package SKU grid. The cache must be written
 * before any detail is shown.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.OrderLogistics;
import kd.scm.common.ecapi.entity.OrderTrackDTO;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.util.ValidateMatchUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 第三方单据物流信息
 */
public class PbdMalOrderLogisticsPlugin extends PbdLogisticsPlugin implements RowClickEventListener {
    private static Log log = LogFactory.getLog(PbdMalOrderLogisticsPlugin.class);

    /**
     * getLogisticsData has to run before showLogisticsDetailData, because the detail step reads
     * the page cache that the load step writes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String source = (String) this.getView().getFormShowParameter().getCustomParam(PLATFORM);
        // Package id and SKU entry stay visible only when the source is blank or is the XY
        // platform; every other platform hides both.
        if (!StringUtils.isNotBlank(source) || source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {
        } else {
            this.getView().setVisible(Boolean.FALSE, "packageid", "skuentryentity");
        }
        getLogisticsData();
        // Row 0 exists only if getLogisticsData created rows, so this is null when no tracking was
        // found and the detail grid stays empty.
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", 0);
        if (null != dynamicObject) {
            this.showLogisticsDetailData(dynamicObject);
        }

    }

    /**
     * Sends row clicks on the main grid to entryRowClick so the detail grids follow the selected
     * row.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        grid.addRowClickListener(this);
    }

    /**
     * Builds a map from order id (or XY send number) to tracking DTO, caches it as JSON and writes
     * one "entryentity" row per map entry. JD, JDPRO and XFS use the else branch; all other
     * platforms use the first branch, with XY handled inside it.
     */
    protected void getLogisticsData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billno = (String)formShowParameter.getCustomParam("billno");
        String source = (String)formShowParameter.getCustomParam(PLATFORM);
        // sendNoMap links an XY send number to the parent order id, and sendNoPackageMap links it
        // to the package id; only XY fills them, for the grid rows built below.
        Map<String, String> sendNoMap = new HashMap(4);
        Map<String, String> sendNoPackageMap = new HashMap(4);
        DynamicObjectCollection malOrderCol = this.getMalOrderEntity(billno, source);
        Map<String, OrderTrackDTO> result = new HashMap(2);
        String pOrderId = "";
        DynamicObject malOrderColDyn = null;
        // The query also selects entry fields, so one bill can return several rows; header values
        // such as pOrder and oldOrder are read from the first row.
        if (malOrderCol != null && !malOrderCol.isEmpty()) {
            malOrderColDyn = malOrderCol.get(0);
        }

        if (!EcPlatformEnum.ECPLATFORM_JD.getVal().equalsIgnoreCase(source) && !EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equalsIgnoreCase(source) && !EcPlatformEnum.ECPLATFORM_XFS.getVal().equalsIgnoreCase(source)) {
            if (malOrderColDyn != null) {
                pOrderId = MalNewOrderUtils.getOrderId(source, malOrderColDyn.getString("pOrder"));
                Map<String, String> orderTrack = new HashMap(malOrderCol.size());
                List<Long> pkIds = new ArrayList(malOrderCol.size());
                Iterator malOrderIterator = malOrderCol.iterator();

                while(malOrderIterator.hasNext()) {
                    DynamicObject malOrder = (DynamicObject)malOrderIterator.next();
                    pkIds.add(malOrder.getLong("order"));
                }

                // Loads the platform order bills that the mal_order entries point to; for XY the
                // query also reads each entry's package id and send number.
                QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", pkIds)};
                String selectFields = "entryentity.goods.number sku,orderid";
                if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {
                    selectFields = "entryentity.goods.number sku,orderid,entryentity.packageid,entryentity.sendno";
                }

                DynamicObjectCollection orderCol = QueryServiceHelper.query(MalNewOrderUtils.getPlatformId(source), selectFields, qFilters);
                // XY tracking is fetched once per send number, and the reply map is keyed by send
                // number. orderTrack stays empty in this path.
                if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {

                    Map data;
                    String sendNo;
                    Iterator xyOrderIterator = orderCol.iterator();

                    while(xyOrderIterator.hasNext()) {
                        DynamicObject xyOrder = (DynamicObject)xyOrderIterator.next();
                        sendNo = xyOrder.getString("entryentity.sendno");
                        // The utility returns a map keyed by platform value; the inner map for
                        // this source holds the DTOs keyed by order or send id.
                        data = (Map) EcGroupApiUtil.getEcOrderTrack(orderTrack, sendNo, source).get(source);
                        if (null != data) {
                            sendNoMap.put(sendNo, pOrderId);
                            sendNoPackageMap.put(sendNo, xyOrder.getString("entryentity.packageid"));
                            result.putAll(data);
                        }
                    }
                } else {
                    Iterator orderIterator = orderCol.iterator();

                    while(orderIterator.hasNext()) {
                        DynamicObject order = (DynamicObject)orderIterator.next();
                        // Maps each SKU number to its platform order id; a repeated SKU keeps the
                        // last order id.
                        orderTrack.put(order.getString("sku"), order.getString("orderid"));
                    }

                    // One call for the whole parent order replaces result outright, so result can
                    // be null here; the check before the grid fill covers that.
                    result = (Map) EcGroupApiUtil.getEcOrderTrack(orderTrack, pOrderId, source).get(source);
                }
            }
        } else {
            DynamicObject malOrder;
            if (malOrderColDyn != null) {
                // A non-zero oldOrder means the bill holds older order numbers; tracking is
                // fetched per entry, with oldParentOrder as the fallback id when an entry's old
                // order is null.
                if (malOrderColDyn.getLong("oldOrder") != 0L) {
                    pOrderId = malOrderColDyn.getString("oldParentOrder");
                    Iterator malOrderIterator = malOrderCol.iterator();

                    while(malOrderIterator.hasNext()) {
                        malOrder = (DynamicObject)malOrderIterator.next();
                        String orderId = malOrder.getString("oldOrder");
                        // Each call gets a new empty SKU map, so only the order id drives the
                        // lookup.
                        Map<String, String> orderTrack = new HashMap(malOrderCol.size());
                        Map<String, OrderTrackDTO> data = null;
                        if (null != orderId) {
                            data = (Map) EcGroupApiUtil.getEcOrderTrack(orderTrack, orderId, source).get(source);
                        } else {
                            data = (Map) EcGroupApiUtil.getEcOrderTrack(orderTrack, pOrderId, source).get(source);
                        }

                        if (null != data) {
                            result.putAll(data);
                        }
                    }
                } else {
                    pOrderId = MalNewOrderUtils.getOrderId(source, malOrderColDyn.getString("pOrder"));
                    Map<String, String> orderTrack = new HashMap(malOrderCol.size());
                    Set<Long> pkIds = new HashSet(malOrderCol.size());
                    Iterator iterator = malOrderCol.iterator();

                    while(iterator.hasNext()) {
                        malOrder = (DynamicObject)iterator.next();
                        // Entries with no order link add the header pOrder id instead, so the
                        // query still finds the parent bill.
                        if (null != malOrder.get("order") && 0L != malOrder.getLong("order")) {
                            pkIds.add(malOrder.getLong("order"));
                        } else {
                            pkIds.add(malOrderColDyn.getLong("pOrder"));
                        }
                    }

                    QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", pkIds)};
                    DynamicObjectCollection orderCol;
                    // JD and JDPRO read the platform order id from the bill's "number" field; XFS
                    // reads it from "orderid". Both are aliased to orderid.
                    if (!EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source) && !EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equalsIgnoreCase(source)) {
                        orderCol = QueryServiceHelper.query(MalNewOrderUtils.getPlatformId(source), "entryentity.goods.number sku,orderid", qFilters);
                    } else {
                        orderCol = QueryServiceHelper.query(MalNewOrderUtils.getPlatformId(source), "entryentity.goods.number sku,number orderid", qFilters);
                    }

                    iterator = orderCol.iterator();

                    while(iterator.hasNext()) {
                        DynamicObject order = (DynamicObject)iterator.next();
                        String orderId = order.getString("orderid");
                        Map<String, OrderTrackDTO> data = null;
                        // A null or "0" order id falls back to the parent order id, so the lookup
                        // still has a key.
                        if (null != orderId && !"0".equalsIgnoreCase(orderId)) {
                            data = (Map) EcGroupApiUtil.getEcOrderTrack(orderTrack, orderId, source).get(source);
                        } else {
                            data = (Map) EcGroupApiUtil.getEcOrderTrack(orderTrack, pOrderId, source).get(source);
                        }

                        if (null != data) {
                            result.putAll(data);
                        }
                    }
                }
            }
        }

        // The map is cached even when it is empty, so row clicks always find the cache key.
        String resultStr = SerializationUtils.toJsonString(result);
        this.getPageCache().put("orderTrackMap", resultStr);
        if (null != result && result.size() > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            int index = 0;

            // Builds one grid row per map entry, with index going 0, 1, 2. Example for XY: result
            // {"S1": dto}, sendNoMap S1→P9 and sendNoPackageMap S1→K3 give a row with packageid K3
            // and orderid P9.
            for(Iterator resultIterator = result.entrySet().iterator(); resultIterator.hasNext(); ++index) {
                Map.Entry<String, OrderTrackDTO> orderTrack = (Map.Entry)resultIterator.next();
                vs.set("source", source, index);
                String orderId = orderTrack.getKey();
                if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {
                    vs.set("packageid", sendNoPackageMap.get(orderId), index);
                    orderId = sendNoMap.get(orderId);
                }

                OrderTrackDTO orderTrackDTO = orderTrack.getValue();
                vs.set("orderid", orderId, index);
                vs.set("logisticnumber", orderTrackDTO.getLogisticNumber(), index);
                vs.set("expresscompany", orderTrackDTO.getExpressCompany(), index);
                vs.set("billno", billno, index);
                String parentOrderId = orderTrackDTO.getpOrderId();
                // A null or "0" parent id, or any XY row, uses the row's own order id as the
                // parent id.
                if (null == parentOrderId || "0".equalsIgnoreCase(parentOrderId) || source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {
                    parentOrderId = orderId;
                }

                vs.set("porderid", parentOrderId, index);
            }

            // Creates all rows in one call from the values collected by index.
            model.batchCreateNewEntryRow("entryentity", vs);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("暂无相关物流信息。", "PbdMalOrderLogisticsPlugin_0", "scm-pbd-formplugin", new Object[0]));
        }

    }

    /**
     * Reads the bill's header and entry fields under the aliases pOrder, order, oldParentOrder and
     * oldOrder, filtered by bill number and platform. The empty collection made first is replaced
     * by the query result.
     */
    public DynamicObjectCollection getMalOrderEntity(String billno, String source) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        String selectProperties = "billno,cfmstatus, ecorderid pOrder, entryentity.order order, jdorderid oldParentOrder, entryentity.jdorder.number oldOrder";
        QFilter[] qFilters = new QFilter[]{new QFilter("billno", "=", billno), new QFilter("platform", "=", source)};
        result = QueryServiceHelper.query("mal_order", selectProperties, qFilters);
        return result;
    }

    /**
     * Shows the details for the clicked row; a row index with no entry gives null and nothing is
     * refreshed.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int rowIndex = evt.getRow();
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        if (null != dynamicObject) {
            this.showLogisticsDetailData(dynamicObject);
        }
    }

    /**
     * Looks up the cached DTO by the row's orderid, or by its logisticnumber for XY, matching how
     * getLogisticsData keyed the map. It refills the message grid newest-last-to-first and, for
     * XY, the package SKU grid.
     */
    protected void showLogisticsDetailData(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关物流信息。", "PbdMalOrderLogisticsPlugin_0", "scm-pbd-formplugin", new Object[0]));
        } else {
            String orderId = dynamicObject.getString("orderid");
            String sendNo = dynamicObject.getString("logisticnumber");
            String source = dynamicObject.getString("source");
            // After a JSON round trip the DTOs come back as plain maps, so fields such as
            // "orderLogistics", "msgTime" and "content" are read by name.
            Map<String, Object> orderTrackMap = SerializationUtils.fromJsonString(this.getPageCache().get("orderTrackMap"), Map.class);
            Map orderTrackDTO = (Map)orderTrackMap.get(orderId);
            if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {
                orderTrackDTO = (Map)orderTrackMap.get(sendNo);
            }

            List<OrderLogistics> orderLogistics = (List)orderTrackDTO.get("orderLogistics");
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            // Clears earlier rows first so details from a previously clicked row do not stay
            // behind.
            model.deleteEntryData("childentryentity");
            int index = 0;

            // Walks the list backwards, so the last message in the reply becomes the first grid
            // row.
            for(int i = orderLogistics.size() - 1; i >= 0; --i) {
                String time = (String)((Map)orderLogistics.get(i)).get("msgTime");
                if (null != time && dynamicObject.getString("source").equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SUNING.getVal()) && ValidateMatchUtil.isPositiveNumber(time)) {
                    // An all-digit Suning time is split as yyyyMMddHHmmss, which needs at least 14
                    // characters; for example "12345678901234" becomes "1234-56-78 90:12:34".
                    time = time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " " + time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12, 14);
                }

                vs.set("msgtime", time, index);
                //详情
                vs.set("content", ((Map)orderLogistics.get(i)).get("content"), index++);
            }

            model.batchCreateNewEntryRow("childentryentity", vs);
            // For XY, lists the goods of the bill entries that share this order id and send
            // number, and takes the shipped quantities from the package detail.
            if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {
                String packageId = dynamicObject.getString("packageid");
                QFilter[] qFilters = new QFilter[]{(new QFilter("orderid", "=", orderId)).and(new QFilter("entryentity.sendno", "=", sendNo))};
                String selectFields = "entryentity.goods.number sku,entryentity.goods.name skuName,entryentity.goods.mainpic skuMainpic,orderid";
                DynamicObjectCollection orderCol = QueryServiceHelper.query(MalNewOrderUtils.getPlatformId(source), selectFields, qFilters);
                Map<String, Object> result = EcApiUtil.getXyOrderPackage(packageId);
                // Fills the SKU grid only when both "result" and "success" are present and
                // "success" does not parse as false.
                if (null != result.get("result") && null != result.get("success") && !Boolean.valueOf(result.get("success").toString()).equals(Boolean.FALSE)) {
                    Map<String, Object> detail = (Map)result.get("result");
                    TableValueSetter skuSetter = new TableValueSetter(new String[0]);
                    model.deleteEntryData("skuentryentity");
                    int tableIndex = 0;

                    for(Iterator xyOrderIterator = orderCol.iterator(); xyOrderIterator.hasNext(); ++tableIndex) {
                        DynamicObject xyOrder = (DynamicObject)xyOrderIterator.next();
                        skuSetter.set("picture", xyOrder.get("skuMainpic"), tableIndex);
                        skuSetter.set("skuname", xyOrder.get("skuName"), tableIndex);
                        skuSetter.set("sku", xyOrder.get("sku"), tableIndex);
                        // Sets qty from each delivery item whose skuId equals the SKU, ignoring
                        // case. If several items match, the last one wins; if none match, qty is
                        // left unset.
                        List<Map<String, Object>> deliveryItems = (List)detail.get("deliveryItems");
                        Iterator itemIterator = deliveryItems.iterator();

                        while(itemIterator.hasNext()) {
                            Map<String, Object> item = (Map)itemIterator.next();
                            if (null != item.get("skuId") && null != xyOrder.get("sku") && item.get("skuId").toString().equalsIgnoreCase(xyOrder.get("sku").toString())) {
                                skuSetter.set("qty", item.get("num"), tableIndex);
                            }
                        }
                    }

                    model.batchCreateNewEntryRow("skuentryentity", skuSetter);
                }

            }
        }
    }
}
