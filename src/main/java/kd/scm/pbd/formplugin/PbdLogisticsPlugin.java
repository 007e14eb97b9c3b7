/*
 * Builds a read-only logistics view for mall orders: a waybill grid named entryentity, and a grid
 * named entryentity1 with the tracking events of the selected waybill. When the form opens, the
 * LOGISTICS_TYPE parameter picks a path. The invoice path joins platform child orders with
 * mal_order and may ask the platform for the invoice waybill. The order path reads mal_order by
 * bill number or child order ids and maps self-operated or JD rows. After binding, row 0 is
 * selected, and each row click reloads the events for that row. Each detail method clears
 * entryentity1 before batch-creating rows, so a selection replaces the previous events.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.exception.EcApiException;
import kd.scm.common.ecapi.jd.JDAccessTokenUtil;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.kuaidi100.impl.kuaidiQueryHelper;
import kd.scm.common.kuaidi100.util.KuaidiUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.GenericLogisticsInfoQueryUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 物流信息表单
 */
public class PbdLogisticsPlugin extends AbstractFormPlugin implements RowClickEventListener {

    // 物流信息查询类型
    public static final String LOGISTICS_TYPE = "LOGISTICS_TYPE";
    private static final Log log = LogFactory.getLog(PbdLogisticsPlugin.class);
    // 物流信息类型是发票
    public static final String LOGISTICS_TYPE_VALUE = "invoice";
    // 电商子订单id
    public static final String ECCHILDORDERIDS = "ecChildOrderids";
    // 京东子订单id
    public static final String JDCHILDORDERIDS = "JDCHILDORDERIDS";
    // 平台
    public static final String PLATFORM = "platform";
    /**
     * Logistics supplier ids written into JD and SN rows; showLogDetailData compares the selected
     * row's logistics supplier id with LOGISTICSJD to choose the JD track API over the kuaidi100
     * query.
     */
    private static final Long LOGISTICSJD = 457L;
    private static final Long LOGISTICSSN = 815L;
    /**
     * Supplier ids written over the queried supplier: packageJdData writes the JD one on every
     * row, and the DataSet fillEntryentity writes the JD or SN one by platform.
     */
    private static final Long SUPPLIER_JD = 486095512240421888L;
    private static final Long SUPPLIER_SN = 968563370657601536L;
    /**
     * Both aliases take the joined child order id, so each invoice row starts with its waybill
     * number equal to its child order id; fillEntryentity may later replace logisticsno with the
     * number the platform returns.
     */
    private static final String[] rightSelectFields =
            new String[]{"childOrderId jdchildid", "childOrderId logisticsno"};
    /**
     * Columns kept from the mal_order side of the join; each name must exist as a field or alias
     * in getInvoiceLogisticData's selectFields, or the select fails.
     */
    private static final String[] leftSelectFields =
            new String[]{"billno", "platform", "cfmstatus", "id", "supplier", "logisticssupplier", "rcvorg",
                    "jdparentid", "erpbillnumber", "settleorg"};

    @Override
    public void afterCreateNewData(EventObject e) {
        // Any LOGISTICS_TYPE other than invoice, including a missing one, takes the order path.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String logisticsTypeName = (String) formShowParameter.getCustomParam(LOGISTICS_TYPE);
        if (LOGISTICS_TYPE_VALUE.equals(logisticsTypeName)) {
            showInvoiceLogisticsData();
        } else {
            showOrderLogisticsData();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entry = this.getControl("entryentity");
        // Both opening paths already loaded the events of row 0, so selecting row 0 keeps the
        // highlighted row in step with entryentity1.
        entry.selectRows(0);
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getView().getControl("entryentity");
        // Without this listener, clicking another waybill row would not refresh the event grid.
        grid.addRowClickListener(this);
    }

    /**
     * 展示发票物流信息数据
     */
    private void showInvoiceLogisticsData() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String source = (String) formShowParameter.getCustomParam(PLATFORM);
        // Without a platform nothing is queried and the grid stays empty; only a log line is
        // written.
        if (StringUtils.isEmpty(source)) {
            log.info("界面参数platfrom缺失。");
            return;
        }

        // The custom parameter must hold a list of strings; a missing list reaches the IN filters
        // as null.
        List<String> ecChildOrderIds = (List<String>) formShowParameter.getCustomParam(ECCHILDORDERIDS);
        // 隐藏原来指定物流的字段
        getView().setVisible(false, "logisticsdate", "logisticsdelidate", "logisticsnote", "ftime", "logisticssupplier");
        // 获取发票物流的数据
        fillEntryentity(getInvoiceLogisticData(source, ecChildOrderIds), source);

        // Row 0 is null when no row was created; fillEntryentity has then already shown its error
        // notification, and this adds a tip.
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", 0);
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关物流信息。", "PbdLogisticsPlugin_0", "scm-pbd-formplugin"));
            return;
        }
        // 展示发票物流详情
        this.showInvoiceLogisticDetail(dynamicObject);
    }

    /**
     * 展示订单对应的物流信息
     */
    private void showOrderLogisticsData() {
        this.showLogisticsData();
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", 0);
        // 展示首行的物流详情
        if (null != dynamicObject) {
            showLogDetailData(dynamicObject);
        }
    }


    //查询不同平台的物流数据然后展示
    private void showLogisticsData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billno = (String) formShowParameter.getCustomParam("billno");
        String source = (String) formShowParameter.getCustomParam(PLATFORM);
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
        //界面参数传入的子订单id
        List<String> jdChildOrderIds = (List<String>) formShowParameter.getCustomParam(JDCHILDORDERIDS);
        // With neither a bill number nor child ids, queryMalOrderEntity returns an empty
        // collection and the method returns before any row or notification is produced.
        DynamicObjectCollection malOrderEntityCol = queryMalOrderEntity(billno, jdChildOrderIds, source);
        if (malOrderEntityCol.isEmpty()) {
            return;
        }
        // The platform and bill number parameters are replaced by those stored on the first matched
        // order. Display and mapping follow the stored values, not the form parameters.
        source = malOrderEntityCol.get(0).getString("platform");
        billno = malOrderEntityCol.get(0).getString("billno");
        // Self-operated orders read waybills from the source purchase bill; JD and JD pro rows
        // come from packageJdData. Any other platform adds no rows, so fillEntryentity shows its
        // no-data error.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            this.getView().setVisible(false, "jdchildid", "jdparentid");
            // 自营物流数据映射
            dynamicObjects.addAll(map2LogisticsDynamicColl(malOrderEntityCol));
        } else if (judgeSource(source)) {
            this.getView().setVisible(false, "logisticsdate", "logisticsdelidate", "logisticsnote", "ftime");
            // 京东列表商品物流数据
            dynamicObjects.addAll(getJdGoodsLogisticData(billno));
        }
        fillEntryentity(dynamicObjects, billno, source);
    }

    /**
     * 获取发票物流
     *
     * @param platform      平台
     * @param childOrderIds 子订单id
     * @return 物流数据
     */
    private DataSet getInvoiceLogisticData(String platform, List<String> childOrderIds) {
        // orderid and jdorderid are the two join keys; the mall version decides which one is used
        // below.
        String selectFields =
                "billno,platform,cfmstatus,entryentity.supplier supplier,entryentity.note logisticssupplier,"
                        + "rcvorg rcvorg,settleorg settleorg,jdorderid jdparentid,entryentity.id,"
                        + "entryentity.erpbillnumber erpbillnumber, entryentity.order orderid, entryentity.jdorder jdorderid";
        DataSet ecOrder;
        // JD and JD pro child orders are matched on pbd_jdorder.number; other platforms use the
        // entity that getPlatformId returns, matched on orderid. Both alias the child id as
        // childOrderId for the join.
        if (MalOrderUtil.isJD(platform) || StringUtils.equals(platform, EcPlatformEnum.ECPLATFORM_JDPRO.getVal())) {
            // 平台是京东或京东专业版，查询京东订单
            ecOrder = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pbd_jdorder",
                    "id, number childOrderId",
                    new QFilter[]{new QFilter("number", "in", childOrderIds)}, null);
        } else {
            ecOrder = QueryServiceHelper.queryDataSet(
                    this.getClass().getName(),
                    MalNewOrderUtils.getPlatformId(platform),
                    "id, orderId childOrderId",
                    new QFilter[]{new QFilter("orderid", "in", childOrderIds)},
                    null);
        }

        // Returning null makes fillEntryentity show the no-data error; a non-null empty set is
        // closed first.
        if (ecOrder == null || ecOrder.isEmpty()) {
            if (ecOrder != null) {
                ecOrder.close();
            }
            return null;
        }

        // mal_order is read without a filter; the inner join keeps only the entry rows whose order
        // reference matches one of the queried child orders.
        DataSet malOrderSet = ORM.create().queryDataSet(this.getClass().getName(),
                "mal_order", selectFields, new QFilter[0]);

        JoinDataSet join = malOrderSet.join(ecOrder, JoinType.INNER);
        //云平台使用新单据 根据行上订单id关联
        if (MalOrderUtil.getDefaultMalVersion()) {
            return join.on("orderid", "id").select(leftSelectFields,
                            rightSelectFields)
                    .finish();
        } else {
            return join.on("jdorderid", "id").select(leftSelectFields,
                            rightSelectFields)
                    .finish();
        }
    }

    /**
     * Each row's supplier and logistics supplier are overwritten with the JD constants, and
     * jdchildid and logisticsno both hold the JD child order number. rcvorg is replaced by the
     * source scp_order's rcvorg when the row has an ERP bill number and that bill exists. This
     * costs one scp_order query per such row.
     */
    public DynamicObjectCollection packageJdData(final QFilter[] qFilters) {
        final String selectFields =
                "billno,platform,cfmstatus,entryentity.supplier supplier,entryentity.note logisticssupplier,rcvorg rcvorg,"
                        + "jdorderid jdparentid,entryentity.id,entryentity.erpbillnumber erpbillnumber,entryentity.jdorder.number jdchildid,entryentity.jdorder.number logisticsno";
        DynamicObjectCollection col = QueryServiceHelper.query("mal_order", selectFields, qFilters);
        for (DynamicObject dyn : col) {
            dyn.set("supplier", Long.valueOf(SUPPLIER_JD));
            dyn.set("logisticssupplier", LOGISTICSJD);
            // 有来源单据编号，去获取源单的收货组织
            String erpBillNumber = dyn.getString("erpbillnumber");
            if (StringUtils.isNotEmpty(erpBillNumber)) {
                DynamicObject scpOrderDyn = QueryServiceHelper.queryOne("scp_order", "id,rcvorg", new QFilter[]{new QFilter("billno", "=", erpBillNumber)});
                if (scpOrderDyn != null) {
                    dyn.set("rcvorg", scpOrderDyn.getString("rcvorg"));
                }
            }
        }
        return col;
    }

    public DynamicObjectCollection queryMalOrderEntity(final String billno,
                                                       List<String> ecChildOrderIds, String platform) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        String selectProperties =
                "billno,platform,cfmstatus,entryentity.erpbillnumber erpbillnumber,jdorderid, ecorderid,"
                        + "rcvorg revorg";
        // Filters go into fixed slots: bill number in slot 0, child orders in slot 1. A slot stays
        // null when its input is blank or empty.
        QFilter billNoFilter = null;
        QFilter childOrderidFilter = null;
        QFilter[] qFilters = new QFilter[2];
        if (StringUtils.isNotBlank(billno)) {
            billNoFilter = new QFilter("billno", "=", billno);
            qFilters[0] = billNoFilter;
        }
        // The legacy version filters on the JD child order number; the cloud version first turns
        // the child ids into platform order keys through getEcOrderPks and filters on the entry's
        // order reference.
        if (!MalOrderUtil.getDefaultMalVersion()) {
            if (null != ecChildOrderIds && !ecChildOrderIds.isEmpty()) {
                childOrderidFilter = new QFilter("entryentity.jdorder.number", "in", ecChildOrderIds);
                qFilters[1] = childOrderidFilter;
            }
        } else {
            if (ecChildOrderIds != null && !ecChildOrderIds.isEmpty()) {
                //云平台查询子订单id
                childOrderidFilter = new QFilter("entryentity.order", "in",
                        MalNewOrderUtils.getEcOrderPks(platform, new HashSet<>(ecChildOrderIds)));
                qFilters[1] = childOrderidFilter;
            }
        }
        // With neither filter the query is skipped, so an unfiltered read of mal_order never runs
        // here.
        if (null != billNoFilter || null != childOrderidFilter) {
            result = QueryServiceHelper.query("mal_order", selectProperties, qFilters);
        }
        return result;
    }

    public void fillEntryentity(DataSet ds, String platform) {
        // A null or empty set produces the no-data error and no rows; the set is still closed when
        // present.
        if (ds == null || ds.isEmpty()) {
            if (ds != null) {
                ds.close();
            }
            // 暂无物流信息
            this.getView().showErrorNotification(ResManager.loadKDString("暂无相关物流信息。", "PbdLogisticsPlugin_0", "scm-pbd-formplugin"));
            return;
        }

        // Read once before the loop because it decides, per row, whether the platform is asked for
        // the waybill.
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        // Rows whose joined logisticsno was already seen are skipped, so several mal_order entries
        // for one child order give one grid row. The check uses the joined value, before any
        // platform override.
        Set<String> lognumSet = new HashSet<>();
        int index = 0;
        AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
        // Values are collected by index and written in one batch at the end; index grows only for
        // kept rows, so grid rows stay contiguous.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        while (ds.hasNext()) {
            Row row = ds.next();
            if (lognumSet.contains(row.getString("logisticsno"))) {
                continue;
            }
            lognumSet.add(row.getString("logisticsno"));
            String erpBillNumber = row.getString("erpbillnumber");
            vs.set("erpbillnumber", erpBillNumber, index);
            // The supplier must be a numeric string here; for JD-family and SN platforms the value
            // is overwritten below.
            vs.set("supplier", Long.valueOf(row.getString("supplier")), index);
            // 有来源单据编号，去获取源单的收货组织
            if (StringUtils.isNotEmpty(row.getString("erpbillnumber"))) {
                DynamicObject scpOrderDyn = QueryServiceHelper.queryOne("scp_order", "id,rcvorg", new QFilter[]{new QFilter("billno", "=", erpBillNumber)});
                if (scpOrderDyn != null) {
                    vs.set("rcvorg", scpOrderDyn.getString("rcvorg"), index);
                }
            }
            // 按平台设置供应商和物流供应商
            if (MalOrderUtil.isJD(platform) || StringUtils.equals(platform, EcPlatformEnum.ECPLATFORM_JDPRO.getVal())) {
                vs.set("supplier", SUPPLIER_JD, index);
                vs.set("logisticssupplier", LOGISTICSJD, index);
            } else if (MalOrderUtil.isSN(platform)) {
                vs.set("supplier", SUPPLIER_SN, index);
                vs.set("logisticssupplier", LOGISTICSSN, index);
            }
            vs.set("billno", row.getString("billno"), index);
            vs.set("jdchildid", row.getString("jdchildid"), index);
            vs.set("logisticsno", row.getString("logisticsno"), index);

            vs.set("jdparentid", row.getString("jdparentid"), index);
            // settleorg is stored as a long here, and the same column is passed as a string to
            // requestInvoiceLogistics below.
            vs.set("settleorg", row.getLong("settleorg"), index);
            // Only the cloud mall version asks the platform for the invoice waybill. The first
            // returned entry's logisticsNo, when not blank, overrides the joined child-order value.
            if (defaultMalVersion) {
                // One platform request per kept row. Failures inside requestInvoiceLogistics yield
                // an empty map, so get returns null and the joined value stays.
                Map<String, List<Map<String, String>>> childOrderIdAndInfo =
                        requestInvoiceLogistics(row.getString("jdchildid"), platform, row.getString("settleorg"));
                List<Map<String, String>> logisticsInfo = childOrderIdAndInfo.get(platform);
                if (!CollectionUtils.isEmpty(logisticsInfo)) {
                    // 取第一条轨迹中的物流单号
                    String logisticsNo = logisticsInfo.get(0).get("logisticsNo");
                    if (StringUtils.isNotBlank(logisticsNo)) {
                        vs.set("logisticsno", logisticsNo, index);
                    }
                }
            }
            ++index;
        }
        // The set is closed before the batch create, after the last row has been read.
        ds.close();
        model.batchCreateNewEntryRow("entryentity", vs);
    }


    public void fillEntryentity(ArrayList<DynamicObject> dynamicObjects, String billno, String source) {
        // An empty list creates no rows and shows the no-data error.
        if (dynamicObjects.size() > 0) {
            AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
            TableValueSetter vs = new TableValueSetter(new String[0]);
            // 利用set的特性在循环过程中排除已经获取物流信息的数据，因为所有子订单都得获取，但是有可能多个子订单的物流信息是一样的
            Set<String> lognumSet = new HashSet<>();
            int index = 0;
            for (DynamicObject dyn : dynamicObjects) {
                // JD rows are deduplicated on logisticsno; self-operated rows are deduplicated on
                // logbillno.
                if (judgeSource(source)) {
                    if (lognumSet.contains(dyn.getString("logisticsno"))) {
                        continue;
                    }
                    lognumSet.add(dyn.getString("logisticsno"));
                    vs.set("erpbillnumber", dyn.getString("erpbillnumber"), index);
                    // supplier and logisticssupplier must be numeric strings; packageJdData fills
                    // both from the JD constants.
                    vs.set("supplier", Long.valueOf(dyn.getString("supplier")), index);
                    vs.set("rcvorg", dyn.getString("rcvorg"), index);
                    vs.set("logisticssupplier", Long.valueOf(dyn.getString("logisticssupplier")), index);
                    vs.set("logisticsno", dyn.getString("logisticsno"), index);
                    vs.set("billno", dyn.getString("billno"), index);
                    vs.set("jdchildid", dyn.getString("jdchildid"), index);
                    // logisticsno is written twice for the same index, and this write from
                    // jdchildid is the one that stays. packageJdData fills both from the JD child
                    // order number, so the two values match for its rows.
                    vs.set("logisticsno", dyn.getString("jdchildid"), index);
                    vs.set("jdparentid", dyn.getString("jdparentid"), index);
                    ++index;
                } else {
                    if (lognumSet.contains(dyn.getString("logbillno"))) {
                        // 说明该物流信息被添加过，不作处理
                        continue;
                    }
                    lognumSet.add(dyn.getString("logbillno"));
                    // The erpbillnumber column gets the source bill number that
                    // map2LogisticsDynamicColl put into each row's billno; the billno column below
                    // gets the mall order bill number passed in.
                    vs.set("erpbillnumber", dyn.getString("billno"), index);
                    vs.set("supplier", Long.valueOf(dyn.getString("supplier")), index);
                    vs.set("rcvorg", dyn.getString("rcvorg"), index);
                    vs.set("logisticssupplier", Long.valueOf(dyn.getString("logsupplier")), index);
                    vs.set("logisticsno", dyn.getString("logbillno"), index);
                    // Shipping and delivery dates arrive as text and are parsed as year-month-day.
                    String pattern = "yyyy-MM-dd";
                    vs.set("logisticsdate", DateUtil.string2date(dyn.getString("logdate"), pattern), index);
                    vs.set("logisticsdelidate", DateUtil.string2date(dyn.getString("logdelidate"), pattern), index);
                    vs.set("logisticsnote", dyn.getString("lognote"), index);
                    vs.set("billno", billno, index);
                    ++index;
                }
            }
            model.batchCreateNewEntryRow("entryentity", vs);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("暂无相关物流信息。", "PbdLogisticsPlugin_0", "scm-pbd-formplugin"));
        }
    }

    //获取京东商品的物流信息
    public DynamicObjectCollection getJdGoodsLogisticData(final String billno) {
        QFilter[] qFilters = new QFilter[1];
        // A null bill number still builds an equality filter; showLogisticsData passes the bill
        // number stored on the matched order.
        QFilter qFilter = new QFilter("billno", "=", billno);
        qFilters[0] = qFilter;
        return packageJdData(qFilters);
    }

    //按来源单据编号去重，查询自营物流数据
    private ArrayList<DynamicObject> map2LogisticsDynamicColl(final DynamicObjectCollection malOrderEntityCol) {
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
        Set<String> set = new HashSet<>();
        // Orders sharing one ERP bill number are queried once; a null number also counts once,
        // because HashSet holds one null.
        for (final DynamicObject malOrderEntity : malOrderEntityCol) {
            final String erpBillNumber = malOrderEntity.getString("erpbillnumber");
            if (set.contains(erpBillNumber)) {
                continue;
            }
            set.add(erpBillNumber);
            final QFilter[] qFilters = new QFilter[1];
            final QFilter qFilter = new QFilter("billno", "=", erpBillNumber);
            qFilters[0] = qFilter;
            // An empty or null ERP bill number adds no rows.
            if (StringUtils.isNotEmpty(erpBillNumber)) {
                final QFilter[] scpQFilters =
                        new QFilter[]{new QFilter("billno", "=", erpBillNumber),
                                new QFilter("logentryentity.logbillno", "is not null", "")};
                GenericLogisticsInfoQueryUtil genericLogisticsInfoQueryUtil =
                        new GenericLogisticsInfoQueryUtil();
                List<DynamicObject> data =
                        genericLogisticsInfoQueryUtil.queryDynamicObjectDataForMall(erpBillNumber);
                for (DynamicObject dynamicObject : data) {
                    // 来源单据编号
                    dynamicObject.set("billno", erpBillNumber);
                }
                dynamicObjects.addAll(data);
            }
        }
        return dynamicObjects;
    }

    public void entryRowClick(RowClickEvent evt) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String logisticsTypeName = (String) formShowParameter.getCustomParam(LOGISTICS_TYPE);
        // A click on an index with no entity changes nothing.
        int rowIndex = evt.getRow();
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        if (LOGISTICS_TYPE_VALUE.equals(logisticsTypeName) && null != dynamicObject) {
            showInvoiceLogisticDetail(dynamicObject);
        } else if (null != dynamicObject) {
            showLogDetailData(dynamicObject);
        }
    }

    /**
     * 物流明细数据
     *
     * @param dynamicObject 对应订单的物流单据行信息
     */
    private void showLogDetailData(final DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关物流信息。", "PbdLogisticsPlugin_0", "scm-pbd-formplugin"));
            return;
        }

        final Map<String, Object> queryLogMap = new HashMap<>();
        // logisticssupplier is read as a reference object; when it is missing only a log line is
        // written and entryentity1 keeps its previous rows.
        DynamicObject logisticSupplierDyn = dynamicObject.getDynamicObject("logisticssupplier");
        if (logisticSupplierDyn == null) {
            log.info(ResManager.loadKDString("物流供应商为空。", "PbdLogisticsPlugin_1", "scm-pbd-formplugin"));
            return;
        }
        // The Long constant is unboxed, so this is a numeric comparison of ids.
        if (logisticSupplierDyn.getLong("id") == LOGISTICSJD) {
            String jdChildId = dynamicObject.getString("jdchildid");
            log.info("jdChildId：" + jdChildId);
            // JD rows need a child order id for the JD track API; a blank id shows an error
            // instead.
            if (StringUtils.isNotBlank(jdChildId)) {
                showJDlogisticDetail(jdChildId);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("暂无物流信息，请稍后查询。", "PbdLogisticsPlugin_2", "scm-pbd-formplugin"));
            }
        } else {
            // The kuaidi100 request uses the logistics supplier's number as com and the row's
            // waybill number as num.
            queryLogMap.put("com", dynamicObject.getDynamicObject("logisticssupplier").get("number"));
            queryLogMap.put("num", dynamicObject.get("logisticsno"));
            // The account is checked here and again inside queryLogData; without one, only a
            // message is shown.
            if (KuaidiUtil.IsExistAccount()) {
                allotLogDynamicData(queryLogData(queryLogMap));
            } else {
                this.getView().showMessage(ResManager.loadKDString("需要配置快递100账号才能查询物流，请联系管理员配置。", "PbdLogisticsPlugin_6", "scm-pbd-formplugin"));
            }
        }
    }

    @Deprecated
    public void showInvoiceLogisticDetail(String childOrderId, String platform) {
        // Both arguments are ignored: null makes showInvoiceLogisticDetail load the first entry
        // row.
        showInvoiceLogisticDetail(null);
    }

    /**
     * 展示发票物流信息
     *
     * @param dynamicObject 物流信息
     */
    private void showInvoiceLogisticDetail(DynamicObject dynamicObject) {
        AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
        if (dynamicObject == null) {
            // A null argument falls back to row 0.
            dynamicObject = model.getEntryRowEntity("entryentity", 0);
        }
        // The platform comes from the form parameter, not from the row, so every row is queried
        // against the same platform.
        String platform = (String) this.getView().getFormShowParameter().getCustomParam(PLATFORM);
        // 子订单id
        String childOrderId = dynamicObject.getString("jdchildid");
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // Clearing first means a failed or empty request leaves an empty event grid rather than
        // the previous row's events.
        model.deleteEntryData("entryentity1");

        // 云电子发票物流查询
        if (MalOrderUtil.getDefaultMalVersion()) {
            // 请求发票物流、查询多个平台的电子发票
            Map<String, List<Map<String, String>>> childOrderIdAndInfo =
                    requestInvoiceLogistics(childOrderId, platform, dynamicObject.getString("settleorg_id"));
            // The result is keyed by platform; with no entry for this platform no rows are
            // created.
            List<Map<String, String>> platformRes = childOrderIdAndInfo.get(platform);
            if (platformRes != null) {
                int index = 0;
                // The list is walked from last to first, so the last returned entry becomes grid
                // row 0; a three-item list fills rows 0, 1 and 2 from items 2, 1 and 0.
                for (int i = platformRes.size() - 1; i >= 0; --i) {
                    vs.set("time", platformRes.get(i).get("operateTime"), index);
                    vs.set("context", platformRes.get(i).get("operateState"), index++);
                }
                model.batchCreateNewEntryRow("entryentity1", vs);
            }
        } else {
            // The legacy version always asks the JD delivery API, whatever the platform parameter
            // says.
            JSONArray ja = JdApiUtil.queryDeliveryNo(childOrderId);
            int index = 0;
            for (int i = ja.size() - 1; i >= 0; --i) {
                JSONObject jo = (JSONObject) ja.get(i);
                vs.set("time", jo.getString("opeTime"), index);
                vs.set("context", jo.getString("opeRemark"), index++);
            }
            model.batchCreateNewEntryRow("entryentity1", vs);
        }
    }

    /**
     * 查询电子发票物流数据
     *
     * @param childOrderId     子订单id
     * @param platform         平台
     * @param companyOrgID     公司组织
     * @return 电子发票物流信息
     */
    private Map<String, List<Map<String, String>>> requestInvoiceLogistics(String childOrderId,
                                                                           String platform, String companyOrgID) {
        // An EcApiException yields this empty map plus a tip; other exceptions propagate to the
        // caller.
        Map<String, List<Map<String, String>>> res = new HashMap<>();
        try {
            Map<String, Object> param = getRequestParam(childOrderId, platform, companyOrgID);
            res = EcGroupApiUtil.queryInvoicelogist(param);
        } catch (EcApiException e) {
            log.info(ExceptionUtil.getStackTrace(e));
            //暂无运单信息,请联系管理员处理
            this.getView().showTipNotification(ResManager.
                    loadKDString("暂无运单信息,请联系管理员处理。", "PbdLogisticsPlugin_5",
                            "scm-pbd-formplugin"));
        }
        return res;
    }

    /**
     * Builds a map keyed by platform whose value holds that platform's request fields. XY and
     * unmatched platforms leave the map empty.
     */
    private Map<String, Object> getRequestParam(String childOrderId, String platform, String companyOrgID) {
        Map<String, Object> param = new HashMap<>(2);
        Map<String, String> platformParam = new HashMap<>(4);
        // 组装不同平台的参数
        if (MalOrderUtil.isJD(platform) || StringUtils.equals(platform, EcPlatformEnum.ECPLATFORM_JDPRO.getVal())) {
            String token = JDAccessTokenUtil.getValidToken(companyOrgID, platform);
            // The token is added only when one is found; jdOrderId is always sent for JD and JD
            // pro.
            if (StringUtils.isNotBlank(token)) {
                platformParam.put("token", token);
            }
            platformParam.put("jdOrderId", childOrderId);
            param.put(platform, platformParam);
        } else if (MalOrderUtil.isSN(platform)) {
            // SN is queried by the child order id with type 2.
            platformParam.put("type", "2");
            platformParam.put("parameter", childOrderId);
            param.put(platform, platformParam);
        } else if (MalOrderUtil.isXY(platform)) {
            // 该平台不组装参数
        } else if (MalOrderUtil.isCG(platform)) {
            // 按发票号和发票代码查询
            final DynamicObject ecOrderDyn = MalNewOrderUtils.getEcOrderDynByEcOrderId(childOrderId, platform);
            platformParam.put("invoiceNo", ecOrderDyn.getString("invoiceid"));
            platformParam.put("invoiceCode", ecOrderDyn.getString("invoicecode"));
            param.put(platform, platformParam);
        } else if (StringUtils.equals(platform, EcPlatformEnum.ECPLATFORM_ZKH.getVal())) {
            // 按订单上的markid查询
            final DynamicObject ecOrderDyn = MalNewOrderUtils.getEcOrderDynByEcOrderId(childOrderId, platform);
            platformParam.put("markId", ecOrderDyn.getString("markid"));
            param.put(platform, platformParam);
        }
        return param;
    }


    //查询京东商品的物流数据详情
    private void showJDlogisticDetail(String jdchildid) {
        AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // Clearing first keeps the grid from mixing events of the previously selected row.
        model.deleteEntryData("entryentity1");
        JSONArray ja = JdApiUtil.getOrderTrack(jdchildid);
        int index = 0;
        // As in the invoice detail, the array is walked in reverse, so its last element becomes
        // the first grid row.
        for (int i = ja.size() - 1; i >= 0; --i) {
            JSONObject jo = (JSONObject) ja.get(i);
            vs.set("time", jo.getString("msgTime"), index);
            vs.set("context", jo.getString("content"), index++);
        }
        model.batchCreateNewEntryRow("entryentity1", vs);

    }

    //物流数据详情数据分配
    public void allotLogDynamicData(final List<Map<String, Object>> mapList) {
        // Each list element becomes one event row, and rowCount grows for every element, even when
        // a map has none of the known keys. Map entries keyed time, ftime or context are copied to
        // the column of the same name. A string element becomes the context, and any other type
        // becomes the localized error text.
        AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
        TableValueSetter vs = new TableValueSetter(new String[0]);
        model.deleteEntryData("entryentity1");
        int rowCount = 0;
        for (final Object object : mapList) {
            if (object instanceof Map) {
                for (final Map.Entry<String, Object> entry : ((Map<String, Object>) object).entrySet()) {
                    switch (entry.getKey()) {
                        case "time":
                        case "ftime": {
                            vs.set(entry.getKey(), entry.getValue(), rowCount);//日期
                            break;
                        }
                        case "context": {
                            vs.set(entry.getKey(), entry.getValue(), rowCount);//信息
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            } else {
                if (object instanceof String) {
                    vs.set("context", object, rowCount);
                } else {
                    vs.set("context", ResManager.loadKDString("错误", "PbdLogisticsPlugin_3", "scm-pbd-formplugin"), rowCount);
                }
            }
            ++rowCount;
        }
        model.batchCreateNewEntryRow("entryentity1", vs);
    }

    //查询物流情况
    public List<Map<String, Object>> queryLogData(final Map<String, Object> queryLogMap) {
        // Returns an empty list when the account is missing, when the service answers result
        // false, or when any exception is raised; the exception is only logged.
        kuaidiQueryHelper httpRequestService = new kuaidiQueryHelper();
        Map<String, Object> resultMap = new HashMap<>();
        List<Map<String, Object>> mapList = new ArrayList<>();
        try {
            if (!KuaidiUtil.IsExistAccount()) {
                this.getView().showMessage(ResManager.loadKDString("需要配置快递100账号才能查询物流，请联系管理员配置。", "PbdLogisticsPlugin_6", "scm-pbd-formplugin"));
                return mapList;
            }
            resultMap = httpRequestService.executeApi(queryLogMap);
            // String.valueOf accepts a Boolean or a String false; a missing result becomes "null",
            // so it continues to read data.
            if ("false".equals(String.valueOf(resultMap.get("result")))) {

                // setVerify receives the failed response and the view.
                KuaidiUtil.setVerify(resultMap, this.getView());

                log.info("resultMap:queryLogData" + resultMap);
                return mapList;
            }
            // A missing data entry leaves the list empty, and allotLogDynamicData then creates no
            // rows.
            List data = (List) resultMap.get("data");
            if (data != null) {
                mapList.addAll(data);
            }
        } catch (Exception e) {
            log.error(ExceptionUtil.getStackTrace(e));
        }
        return mapList;
    }

    private boolean judgeSource(String source) {
        // True only for the JD and JD pro platform values; null gives false.
        return EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source) ||
                EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source);
    }
}
