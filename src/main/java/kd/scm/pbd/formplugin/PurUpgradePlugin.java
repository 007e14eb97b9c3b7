/*
 * Runs one-off data upgrades and repairs for purchasing documents from a settings form, each
 * started by an operation key that beforeDoOperation maps to one method. Most methods read their
 * inputs from the form model, load records with BusinessDataServiceHelper, change fields in
 * memory, save them back with SaveServiceHelper, and end with a message on the view. The large
 * jobs (invoices, reject data, order payable totals) count primary keys first and then load
 * fixed-size pages ordered by id. Rebuilding reconciliation links runs in order: collect the bills
 * without links, find or push their counterpart documents, then create the link objects. The
 * supplier and material jobs send group and record numbers to ApiUtil in quoted, comma-separated
 * strings.
 */
package kd.scm.pbd.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.DataTypeEnum;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.BaseDataMixUtil;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.MessageUtil;
import kd.scm.common.util.SaloutUtil;
import kd.scm.common.util.check.CheckRelationUtil;
import kd.scm.common.util.check.CheckWriteDataEntity;
import kd.scm.common.util.check.OrderCheckUtil;
import kd.scm.common.util.invoice.ScpWriteBackUtil;

public class PurUpgradePlugin extends AbstractFormPlugin {
    /**
     * Shared by the static rebuildCheckRel, so it has to be a static field.
     */
    private static Log log = LogFactory.getLog(PurUpgradePlugin.class);
    private static final String PUR_RECEIPT_RETURN = "pur_receipt_return";
    /**
     * Default bill keys for rebuilding reconciliation links; getEntityKeys replaces this field
     * with the form input whenever that input is not blank, so the input stays in effect on this
     * plugin instance for later runs.
     */
    private String[] entityKeys = {"pur_receipt", "pur_instock", "pur_return"};
    /**
     * Default bill keys for the currency upgrade; getCurrEntityKeys overwrites it in the same way
     * from the form field entitykey.
     */
    private String[] currEntityKeys = {"pur_order", "pur_saloutstock", "pur_receipt", "pur_instock", "pur_return"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these two bar items are delivered to this plugin.
        this.addClickListeners("barupgrade","bardtupgrade");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //初始化租户
        this.getModel().setValue("tenantid",RequestContext.get().getTenantId());
        // Both ids come from the current request, so a new record is stamped with the tenant and
        // account of the user who opened the form.
        this.getModel().setValue("accountid",RequestContext.get().getAccountId());
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The upgrade work runs here, before the operation itself goes ahead. Keys are matched
        // without regard to case, and a key with no branch does nothing.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if("ptupgrage".equalsIgnoreCase(key)){
            this.upgrade();
        }else if("sendmsg".equalsIgnoreCase(key)){
            MessageUtil.sendMsgToMsgCenter();
        }else if("dtupgrade".equalsIgnoreCase(key)){
            this.upgradeDt();
        }else if("upgradect".equalsIgnoreCase(key)){
            this.upgradeCt();
        }else if("updatecfmstatus".equalsIgnoreCase(key)){
            this.upgradeOrderCfms();
        }else if("updatebasedata".equalsIgnoreCase(key)){
            this.updateBasedata();
        }else if ("rebuildcheckrelation".equalsIgnoreCase(key)) {
            this.rebuild();
        }else if ("fixordercheck".equalsIgnoreCase(key)) {
            this.fixOrderCheckData();
        }else if ("upgradecurr".equalsIgnoreCase(key)) {
            this.upgradeCurr();
        }else if ("supplierupgrade".equalsIgnoreCase(key)) {
            this.doSupplierUpgrade();
        }else if ("materialupgrade".equalsIgnoreCase(key)) {
            this.doMaterialUpgrade();
        }else if ("updatepurorderdata".equalsIgnoreCase(key)) {
            this.updatePurOrderData();
        }else if ("updaterejdata".equalsIgnoreCase(key)) {
            this.updateRejData();
        }else if ("updateinvoicedata".equalsIgnoreCase(key)) {
            this.updateInvoice();
        }
        
    }
    
    /**
     * 更新发票开票数据。
     */
    public void updateInvoice() {
        // Up to 20000 invoices are loaded per page and handed to the write-back utility at once.
        int pageSize = 20000;
        String orderKey = "scp_invoice";
        // 查询所有需要处理的单据
        List<Object> countList =
                QueryServiceHelper.queryPrimaryKeys(orderKey, null, "id", Integer.MAX_VALUE);
        // Every scp_invoice id is counted with no filter; an empty or null result ends the job
        // with no message shown.
        int count = 0;
        if (null != countList) {
            count = countList.size();
        }
        if (0 >= count) {
            return;
        }
        // Ceiling division: 45000 ids at 20000 per page gives 2 full pages and a remainder, so 3
        // pages.
        int totalPages = count / pageSize;
        if (count % pageSize != 0) {
            totalPages++;
        }
		// Each page loads with the same id order, so pages 0..totalPages-1 cover the keys counted
		// above, as long as no invoice is added or removed during the run.
		for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
			String selectFields = "id, entryentity1.poentryid1, entryentity1.qty1,"
					+ " entryentity1.taxamount1, entryentity1.srcbilltype1, entryentity1.srcentryid1";
            log.info("updateInvoice 加载开票单数据，页序号：" + pageIndex);
			DynamicObject[] cols = BusinessDataServiceHelper.load(orderKey, selectFields, null, "id",
					pageIndex, pageSize);
            // The whole page is written back under the save operation with the clean-data flag, so
            // the invoiced quantity and amount on the source rows are recomputed from the invoices
            // given.
            ScpWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(cols), ScpWriteBackUtil.SAVE_OP, ScpWriteBackUtil.NEED_CLEAN_DATA);
        }
        // 成功后消息提示
        IFormView view = getView();
        view.showMessage(
                ResManager.loadKDString("开票单已开票数量升级成功。", "PurUpgradePlugin_22", "scm-pbd-formplugin"));
    }
    
    /**
     * 修复不合格单数据。
     */
    public void updateRejData() {
        // Only orders whose billstatus is neither D nor Z are counted and loaded; both queries use
        // the same filter so the page count matches the pages loaded.
        int pageSize = 10000;
        String orderKey = "pur_order";
        // 查询所有需要处理的单据
        List<Object> countList =
                QueryServiceHelper.queryPrimaryKeys(orderKey, new QFilter[] {new QFilter("billstatus", "not in", "D,Z")}, "id", Integer.MAX_VALUE);
        int count = 0;
        if (null != countList) {
            count = countList.size();
        }
        if (0 >= count) {
            return;
        }
        int totalPages = count / pageSize;
        if (count % pageSize != 0) {
            totalPages++;
        }
        HashMap<String, DynamicObject> orderEntryMap = null;
        ArrayList<String> poentryIdList = null;
        for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
            // Both collections are rebuilt for each page, so a delivery is matched only against
            // order entries of the current page.
            orderEntryMap = new HashMap<>(10000);
            poentryIdList = new ArrayList<>(10000);
            String selectFields = "id, materialentry.poentryid, materialentry.sumrejqty, materialentry.sumoutstockqty";
            log.info("updateRejData 加载采购订单数据，页序号：" + pageIndex);
            DynamicObject[] cols = BusinessDataServiceHelper.load(orderKey, selectFields,
                    new QFilter[] {new QFilter("billstatus", "not in", "D,Z")}, "id", pageIndex, pageSize);
            // poentryid of every order entry is indexed so matching delivery entries can update
            // the order totals without another query.
            if (null != cols && cols.length > 0) {
                for (DynamicObject obj : cols) {
                    DynamicObjectCollection entryList = obj.getDynamicObjectCollection("materialentry");
                    for (DynamicObject entry : entryList) {
                        String poentryId = entry.getString("poentryid");
                        orderEntryMap.put(poentryId, entry);
                        poentryIdList.add(poentryId);
                    }
                }
                String saloutSelect =
                        "id,modifytime,materialentry.pobillno,materialentry.poentryid,materialentry.unit,"
                                + "materialentry.material,materialentry.pobillid,materialentry.rejectqty,"
                                + "materialentry.rejectreason,rejentryentity.entryid_rej,rejentryentity.pobillno_rej,rejentryentity.inbillno_rej,rejentryentity.materialid_rej,"
                                + "rejentryentity.unitid_rej,rejentryentity.rejdate_rej,rejentryentity.rejectqty_rej,rejentryentity.rejectreason_rej,"
                                + "rejentryentity.poentryid_rej,rejentryentity.pobillid_rej";
                // Loads the sales deliveries with logstatus H that reference any entry of this
                // page, including their reject sub-entries.
                DynamicObject[] saloutArray =
                        BusinessDataServiceHelper.load("scp_saloutstock", saloutSelect, new QFilter[] {
                                new QFilter("materialentry.poentryid", "in", poentryIdList).and(new QFilter("logstatus", "=", "H"))});
                if (null != saloutArray && saloutArray.length > 0) {
                    DynamicObject rejDataTemp = null;
                    int needSaveCount = 0;
                    for (DynamicObject obj : saloutArray) {
                        DynamicObjectCollection entryList = obj.getDynamicObjectCollection("materialentry");
                        DynamicObjectCollection rejEntryCol = obj.getDynamicObjectCollection("rejentryentity");
                        // A delivery is filled only when it has material entries and its reject
                        // sub-entry table exists but is still empty, so running the job twice does
                        // not add reject rows a second time.
                        if (null != rejEntryCol && null != entryList && !entryList.isEmpty() && (null == rejEntryCol || rejEntryCol.size() <= 0)) {
                            for (DynamicObject entry : entryList) {
                                BigDecimal rejQty = entry.getBigDecimal("rejectqty");
                                String rejReason = entry.getString("rejectreason");
                                Object unit = entry.get("unit");
                                Object material = entry.get("material");
                                Object dateObj = obj.get("modifytime");
                                String pobillNo = entry.getString("pobillno");
                                String poentryId = entry.getString("poentryid");
                                String pobillId = entry.getString("pobillid");
                                // One reject row is added per material entry, copying its reject
                                // quantity, reason, unit, material and order references, and
                                // taking the delivery's modify time as the reject date.
                                rejDataTemp = rejEntryCol.addNew();
                                rejDataTemp.set("pobillno_rej", pobillNo);
                                rejDataTemp.set("materialid_rej", material);
                                rejDataTemp.set("rejdate_rej", dateObj);
                                rejDataTemp.set("rejectqty_rej", rejQty);
                                rejDataTemp.set("rejectreason_rej", rejReason);
                                rejDataTemp.set("poentryid_rej", poentryId);
                                rejDataTemp.set("pobillid_rej", pobillId);
                                rejDataTemp.set("unitid_rej", unit);
                                // When the delivery entry's order entry is in this page, its
                                // reject quantity is added to both sumrejqty and sumoutstockqty;
                                // for example 10 and 40 with a reject of 2 become 12 and 42.
                                DynamicObject orderEntry = orderEntryMap.get(poentryId);
                                if (null != orderEntry) {
                                    orderEntry.set("sumrejqty", orderEntry.getBigDecimal("sumrejqty").add(rejQty));
                                    orderEntry.set("sumoutstockqty", orderEntry.getBigDecimal("sumoutstockqty").add(rejQty));
                                    needSaveCount++;
                                }
                            }
                        }
                    }
                    // Saving happens only when at least one order entry was updated; the save then
                    // covers every loaded delivery and every order of the page, changed or not.
                    if (needSaveCount > 0) {
                        SaveServiceHelper.save(saloutArray);
                        SaveServiceHelper.save(cols);
                        log.info("升级销售发货单总数：" + saloutArray.length + ", 升级采购订单总数:" + needSaveCount);
                    }
                }
            }
        }
        // 成功后消息提示
        IFormView view = getView();
        view.showMessage(ResManager.loadKDString("不合格信息升级成功。", "PurUpgradePlugin_20", "scm-pbd-formplugin"));
    }
    
    private void doMaterialUpgrade() {
      /**
       * 0.更新物料分组。
       */
      ApiUtil.syncMaterialGroup(getGroupSendString("bd_materialgroup"));
      // Ids of materials that appear in group details whose standard is non-zero.
      Set<String> materialIdSet = getBasedataIdSet("bd_materialgroupdetail", "material.id,number", "material");
      // Numbers of the materials whose id is not in that set, so the sync below sends the
      // remaining materials.
      Set<String> materialNumSet = getBasedataNumSet(materialIdSet, "bd_material");
      int count = 0;
      int index = 0;
      StringBuilder stuffer = new StringBuilder();
      for (String number : materialNumSet) {
          count++;
          index++;
          if (stuffer.length() > 0) {
              stuffer.append(',').append('\'').append(number).append('\'');
          } else {
              stuffer.append('\'').append(number).append('\'');
          }
          // Numbers are sent in batches of 50, and the last batch when the final number is
          // reached; 120 numbers give calls of 50, 50 and 20. If the set is empty no call is made.
          if (count == 50 || index == materialNumSet.size()) {
              count = 0;
              ApiUtil.syncMaterial(stuffer.toString());
              stuffer.setLength(0);
          }
      }
    }
    
    private Set<String> getBasedataNumSet(Set<String> materialIdSet, String basedataEntity) {
        // Every record of the entity is loaded with id and number and filtered in memory below.
        DynamicObject[] materialArray =
                BusinessDataServiceHelper.load(basedataEntity, "id,number", new QFilter[] {null});
        Set<String> materialNumSet = new HashSet<>(8);
        for (DynamicObject dyn : materialArray) {
            // Records with id 0 are skipped, as are records whose id is in the given set; the
            // numbers of all others are collected.
            if (0 == dyn.getLong("id")) {
                continue;
            } else if (materialIdSet.contains(dyn.getString("id"))) {
                continue;
            }
            materialNumSet.add(dyn.getString("number"));
        }
        return materialNumSet;
    }
    
    private Set<String> getBasedataIdSet(String groupentity, String selector, String basedata) {
        // Only group-detail rows with a non-zero standard contribute ids.
        QFilter stardfilter = new QFilter("standard", "!=", 0);
        DynamicObject[] magDetailArray =
                BusinessDataServiceHelper.load(groupentity, selector, new QFilter[] {stardfilter});
        Set<String> materialIdSet = new HashSet<>(8);
        for (DynamicObject dyn : magDetailArray) {
            // Rows whose base data reference is empty are skipped.
            if (null != dyn.getDynamicObject(basedata)) {
              materialIdSet.add(dyn.getDynamicObject(basedata).getString("id"));  
            }
        }
        return materialIdSet;
    }
    
    private String getGroupSendString(String groupEntity) {
        // Only groups with standard 0 are sent.
        QFilter detailfilter = new QFilter("standard", "=", 0);
        DynamicObject[] detailArray =
                BusinessDataServiceHelper.load(groupEntity, "id,number", new QFilter[] {detailfilter});
        StringBuilder stuffer = new StringBuilder();
        for (int i = 0; i < detailArray.length; i++) {
            DynamicObject dyn = detailArray[i];
            // Numbers are wrapped in single quotes and joined by commas, for example 'A','B'; null
            // numbers are left out and no groups give an empty string.
            if (null != dyn.getString("number")) {
                if (stuffer.length() > 0) {
                    stuffer.append(',').append('\'').append(dyn.getString("number")).append('\'');
                } else {
                    stuffer.append('\'').append(dyn.getString("number")).append('\'');
                }
            }
        }
        return stuffer.toString();
    }
    
    private void doSupplierUpgrade() {
        // Same steps as the material upgrade: send the groups, then send in batches of 50 the
        // numbers of suppliers not listed in group details with a non-zero standard.
        ApiUtil.syncSupplierGroup(getGroupSendString("bd_suppliergroup"));
        Set<String> supplierIdSet = getBasedataIdSet("bd_suppliergroupdetail", "supplier.id,number", "supplier");
        Set<String> supplierNumSet = getBasedataNumSet(supplierIdSet, "bd_supplier"); 
        int count = 0;
        int index = 0;
        StringBuilder stuffer = new StringBuilder();
        for (String number : supplierNumSet) {
            count++;
            index++;
            if (stuffer.length() > 0) {
                stuffer.append(',').append('\'').append(number).append('\'');
            } else {
                stuffer.append('\'').append(number).append('\'');
            }
            if (count == 50 || index == supplierNumSet.size()) {
                count = 0;
                ApiUtil.syncSupplier(stuffer.toString());
                stuffer.setLength(0);
            }
        }
    }

    /**
     * 采购基础资料升级。
     */
    private void updateBasedata() {
        //获取界面视图、模型、上下文
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The page size is read before the checks below, so the pagesize field must hold a number
        // for this job to run.
        int pagesize = Integer.parseInt(model.getValue("pagesize").toString());
        Object basedata = model.getValue("basedata");
        BaseDataMixUtil mixUtil = new BaseDataMixUtil();
        Object selectkey = model.getValue("selectkey");
        //校验基础资料是否为空
        if(null == basedata){
            view.showErrorNotification(ResManager.loadKDString("基础资料不能为空。","PurUpgradePlugin_0", "scm-pbd-formplugin"));
            return;
        }
        //校验数据查找标识是否为空
        if(null == selectkey){
            view.showErrorNotification(ResManager.loadKDString("查找标识不能为空。", "PurUpgradePlugin_1", "scm-pbd-formplugin"));
            return;
        }
        //执行基础资料对照信息升级特定逻辑  基础资料类型：1:paycond，2:warehouse，3:location，4:project
        String[] basedatas = basedata.toString().split(",");
        StringBuilder strbuffer = new StringBuilder();
        for (int i = 0; i < basedatas.length; i++) {
            if(StringUtils.isEmpty(basedatas[i])){
                continue;
            }
            if("1".equals(basedatas[i])){
                log.info("@@@@开始升级付款条件");
                // Payment terms and warehouses are copied with their header fields plus their
                // entry fields; locations and projects use header fields only.
                mixUtil.doMixBaseData("pur_paycond", "bd_paycondition",  pagesize, (DynamicObjectUtil.getSelectfields("bd_paycondition", false) + "," + DynamicObjectUtil.getEntrySelectfields(null,"bd_paycondition", "entry", false)), selectkey.toString());
                log.info("@@@@结束升级付款条件");
                strbuffer.append(ResManager.loadKDString("付款条件","PurUpgradePlugin_2", "scm-pbd-formplugin")).append("，");
            }else if("2".equals(basedatas[i])){
                log.info("@@@@开始升级仓库");
                mixUtil.doMixBaseData("pur_warehouse", "bd_warehouse",  pagesize, (DynamicObjectUtil.getSelectfields("bd_warehouse", false) + "," + DynamicObjectUtil.getEntrySelectfields(null,"bd_warehouse", "entryentity", false)), selectkey.toString());
                log.info("@@@@结束升级仓库");
                strbuffer.append(ResManager.loadKDString("仓库","PurUpgradePlugin_3", "scm-pbd-formplugin")).append("，");
            }else if("3".equals(basedatas[i])){
                log.info("@@@@开始升级库位");
                mixUtil.doMixBaseData("pur_location", "bd_location",  pagesize, DynamicObjectUtil.getSelectfields("bd_location", false), selectkey.toString());
                log.info("@@@@结束升级库位");
                strbuffer.append(ResManager.loadKDString("库位","PurUpgradePlugin_4", "scm-pbd-formplugin")).append("，");
            }else if("4".equals(basedatas[i])){
                log.info("@@@@开始升级项目号");
                mixUtil.doMixBaseData("pur_project", "bd_project",  pagesize, DynamicObjectUtil.getSelectfields("bd_project", false), selectkey.toString());
                log.info("@@@@结束升级项目号");
                strbuffer.append(ResManager.loadKDString("项目号","PurUpgradePlugin_5", "scm-pbd-formplugin")).append("，");
            }
        }

        String message = ResManager.loadKDString("升级成功。","PurUpgradePlugin_6", "scm-pbd-formplugin");
        // 去掉末尾的分隔符
        String prefix = strbuffer.length() > 0 ? strbuffer.substring(0, strbuffer.length() - 1) : "";
        view.showMessage(prefix + message);
    }

    /**
     * 采购类型升级。
     */
    private void upgrade() {
        //获取界面视图、模型、上下文
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String billKey = (String) model.getValue("billname");
        Object purType = model.getValue("purtype");
        // A fixed purchase type id is used when the form leaves purtype empty.
        Object purtypeId = 530841016689795072L;
        String[] billKeys = {"pur_instock","pur_receipt"};
        if(null != purType){
            purtypeId = ((DynamicObject)purType).getPkValue();
        }
        //有对应单据，单据升级,没有则默认升级全部
        if(null != billKey && billKey.trim().length() > 0){
            // A non-blank billname is split on commas into bill keys; otherwise both instock and
            // receipt bills are upgraded.
            upgradePurtype(billKey.split(","),purtypeId);
        }else {
            upgradePurtype(billKeys,purtypeId);
        }
        //升级成功，提示
        view.showMessage(ResManager.loadKDString("升级成功！", "PurUpgradePlugin_23", "scm-pbd-formplugin"));
    }

    /**
     * 采购物料信息升级。
     * @param billKeys 数据升级的物料信息分录单据标识
     * @param purtypeId 采购类型id
     */
    private void upgradePurtype(String[] billKeys, Object purtypeId) {
        //过滤审核且采购类型为空的
        String selectFields = "id,billno,materialentry.purtype";
        // Only audited bills with at least one entry whose purchase type is null or 0 are
        // selected.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        // The purchase type is written onto every loaded material entry of each selected bill.
        filter.and(new QFilter("materialentry.purtype", "is null", "").or(new QFilter("materialentry.purtype", "=", 0)));
        List<DynamicObject> upgradeData = new ArrayList<>();
        for(int i=0; i<billKeys.length; i++){
            // The list is cleared for each bill key so each save holds only the bills of that key.
            upgradeData.clear();
            Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(billKeys[i], selectFields, new QFilter[]{filter});
            for(Map.Entry<Object, DynamicObject> bill : dataMap.entrySet()){
                DynamicObject data = bill.getValue();
                DynamicObjectCollection cols = data.getDynamicObjectCollection("materialentry");
                for(DynamicObject col : cols){
                    col.set("purtype", purtypeId);
                }
                upgradeData.add(data);
            }
            // Saving is done once per bill key, after all of its bills are updated.
            SaveServiceHelper.save(upgradeData.toArray(new DynamicObject[]{}));
        }
    }

    /**
     * 采购来源对账类型升级。
     */
    private void upgradeCt() {
        //获取界面视图、模型、上下文
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        //获取对账类型
        Object checkType = model.getValue("checktype");
        Object purType = model.getValue("purtypeforct");

        if(null == checkType){
            view.showMessage(ResManager.loadKDString("对账类型为空。","PurUpgradePlugin_7", "scm-pbd-formplugin"));
            return;
        }
        //循环在采购类型中对账类型为空的数据，升级对账类型
        String selectFields = "id,datatype,number,checktype";
        QFilter filter = new QFilter("datatype", "=", DataTypeEnum.PURTYPE.getValue());
        // A check type that is null, a single space or the string 0 counts as unset; only
        // purchase-type records in pbd_mallextdata are touched.
        filter.and(new QFilter("checktype", "is null", "").or(new QFilter("checktype", "=", " ")).or(new QFilter("checktype", "=", "0")));
        // When a purchase type is picked on the form, only that record is upgraded; otherwise all
        // matching records are.
        if(null != purType){
            Object purtypeId = ((DynamicObject)purType).getPkValue();
            filter.and(new QFilter("id", "=", purtypeId));
        }
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache("pbd_mallextdata", selectFields, new QFilter[]{filter});
        List<DynamicObject> upgradeData = new ArrayList<>(dataMap.size());
        for(Map.Entry<Object, DynamicObject> val : dataMap.entrySet()){
            DynamicObject data = val.getValue();
            data.set("checktype", checkType);
            upgradeData.add(data);
        }
        //保存数据
        SaveServiceHelper.save(upgradeData.toArray(new DynamicObject[]{}));
        view.showMessage(ResManager.loadKDString("对账类型升级成功。","PurUpgradePlugin_8", "scm-pbd-formplugin"));
    }

    /**
     * 采购类型中目的地类型升级。
     */
    private void upgradeDt() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object destType = model.getValue("desttype");
        Object purType = model.getValue("purtypefordt");
        if(null == destType){
            view.showMessage(ResManager.loadKDString("目的地类型为空。","PurUpgradePlugin_9", "scm-pbd-formplugin"));
            return;
        }
        String selectFields = "id,datatype,number,desttype";
        QFilter filter = new QFilter("datatype", "=", DataTypeEnum.PURTYPE.getValue());
        // Unlike the check type upgrade, only null or a single space counts as unset here.
        filter.and(new QFilter("desttype", "is null", "").or(new QFilter("desttype", "=",  " ")));
        if(null != purType){
            Object purtypeId = ((DynamicObject)purType).getPkValue();
            filter.and(new QFilter("id", "=", purtypeId));
        }
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache("pbd_mallextdata", selectFields, new QFilter[]{filter});
        List<DynamicObject> upgradeData = new ArrayList<>(dataMap.size());
        for(Map.Entry<Object, DynamicObject> val : dataMap.entrySet()){
            DynamicObject data = val.getValue();
            data.set("desttype", destType);
            upgradeData.add(data);
        }
        SaveServiceHelper.save(upgradeData.toArray(new DynamicObject[]{}));
        view.showMessage(ResManager.loadKDString("目的地类型升级成功。","PurUpgradePlugin_10", "scm-pbd-formplugin"));
    }
    
    /**
     * 更新销售发货单协同确认状态。
     */
    private void upgradeOrderCfms() {
        IFormView view = this.getView();
        // Deliveries whose logistics status is a single space or null are picked, all loaded in
        // one call without paging.
        QFilter filter = new QFilter("logstatus", "=", " ");
        filter.or("logstatus", "is null", "");
        StringBuilder selectSb = new StringBuilder();
        selectSb.append("id,billno,cfmstatus,billstatus,logstatus,org")
            .append(",materialentry.id,materialentry.qty,materialentry.sumreceiveqty,materialentry.sumoutstockqty")
                .append(",materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.vmistockqty,materialentry.rowlogstatus");
        DynamicObject[] objs = BusinessDataServiceHelper.load("scp_saloutstock", selectSb.toString(), new QFilter[] {filter});
        // The confirmation status is worked out in memory from the loaded quantities, then all
        // loaded deliveries are saved.
        SaloutUtil.updateCfmStatus(objs);
        SaveServiceHelper.save(objs);
        view.showMessage(ResManager.loadKDString("更新协同确认状态成功。", "PurUpgradePlugin_11", "scm-pbd-formplugin"));
    } 

    /**
     * 采购单对账金额、数量修复。
     */
    private void fixOrderCheckData() {
        OrderCheckUtil.fixOrderCheckDataByCheck();
        getView().showMessage(ResManager.loadKDString("修复成功！", "PurUpgradePlugin_12", "scm-pbd-formplugin"));
    }

    /**
     * 重建对账关系
     */
    private void rebuild() {
        // Both date fields must be filled, because getRebuildCondtion casts and uses them as the
        // billdate range.
        if (!checkCondtion()) {
            return;
        }
        // pur_receipt is processed twice: once as a normal receipt and once under the return key
        // added by getEntityKeys.
        String[] entityKeys = this.getEntityKeys();
        for (int i = 0; i < entityKeys.length; i++) {
            String entityKey = entityKeys[i];
            log.info("###rebuild:" + entityKey);
            // 判断是否为退货
            boolean isReturn = this.isReturn(entityKey);
            // 为了创建对账关系时,查询对应实体类型
            if (PUR_RECEIPT_RETURN.equals(entityKey)) {
                // The return key is only a marker; loading and link creation use the real receipt
                // entity, and isReturn carries the difference.
                entityKey = "pur_receipt";
            }
            // 筛选条件
            QFilter filter = this.getRebuildCondtion(entityKey, isReturn);
            // 查询字段
            String selectFields = getSelectFields(entityKey);
            // 执行查询
            DynamicObject[] objs = BusinessDataServiceHelper.load(entityKey, selectFields, new QFilter[] {filter});
            // An entity with no matching bills is skipped without further queries.
            if (objs.length == 0) {
                continue;
            }
            // 筛选没有创建对账关系的数据
            List<String> idList = DynamicObjectUtil.getProVal2List(objs, "id");
            log.info("###rebuild " + entityKey + ",IdList:" + CommonUtil.list2str(idList));
            // Existing links are keyed by srcid, and a bill counts as linked when its primary key
            // as a string is one of those keys.
            DynamicObjectCollection checkRelCols = CheckRelationUtil.getCheckRelation(idList);
            Map<String, DynamicObject> checkRelMap = null;
            if (null != checkRelCols && checkRelCols.size() > 0) {
                checkRelMap = DynamicObjectUtil.colsToMap(checkRelCols, "srcid");
            }
            List<DynamicObject> noCheckRelDataList = new ArrayList<>();
            // With no links found at all, every loaded bill is taken.
            for (DynamicObject obj : objs) {
                if (null == checkRelMap) {
                    noCheckRelDataList.add(obj);
                } else if ((null != checkRelMap
                        && null == checkRelMap.get(String.valueOf(obj.getPkValue())))) {
                    noCheckRelDataList.add(obj);
                }
            }
            if (noCheckRelDataList.size() == 0) {
                continue;
            }

            // Return bills are matched to audited scp_salreturn documents; other bills get links
            // to sales deliveries through rebuildCheckRel.
            if (isReturn) {
                String srcEntityKey = null;
                ArrayList<String> proList = new ArrayList<>();
                if ("pur_receipt".equals(entityKey)) {
                    proList.add("sumrecretqty");
                    srcEntityKey = "scp_receipt";
                } else if ("pur_return".equals(entityKey)) {
                    proList.add("suminstockretqty");
                    srcEntityKey = "scp_return";
                }
                List<String> entryIdList =
                        DynamicObjectUtil.getProVal2List(noCheckRelDataList.toArray(new DynamicObject[] {}),
                                "materialentry", "id");
                List<Long> entryIdLi = new ArrayList<Long>(entryIdList.size());
                for (String entryId : entryIdList) {
                    entryIdLi.add(Long.valueOf(entryId));
                }
                List<Object> targetIdList = new ArrayList<>();
                // Downstream rows are looked up from the scp receipt or return entity using the
                // material entry ids of the unlinked bills, and the bill id of each tracked row is
                // kept.
                List<BFRow> bfRowList = BFTrackerServiceHelper.loadTargetRowIds(srcEntityKey, "materialentry",
                        entryIdLi.toArray(new Long[] {}));
                bfRowList.forEach(bfRow -> targetIdList.add(bfRow.getId().getBillId()));
                log.info("rebuild targetIdList:" + CommonUtil.collection2str(targetIdList));
                List<DynamicObject> tarDataList = new ArrayList<>();
                // When tracked targets exist, only the audited scp_salreturn bills among them are
                // used; if none of them is audited, this entity is skipped with no links created.
                if (targetIdList.size() > 0) {
                    String returnSelectFields =
                            "id,billno,materialentry.qty,materialentry.poentryid,materialentry.pobillid,materialentry.pobillno";
                    QFilter returnFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
                    returnFilter.and("id", "in", targetIdList);
                    DynamicObject[] returnObjs = BusinessDataServiceHelper.load("scp_salreturn",
                            returnSelectFields, new QFilter[] {returnFilter});
                    if (returnObjs.length == 0) {
                        continue;
                    }
                    tarDataList.addAll(Arrays.asList(returnObjs));
                } else {
                    // With no tracked targets, the unlinked bills are pushed to audited
                    // scp_salreturn bills and those are used as targets.
                    tarDataList = BillPushAssistUtil.pushToTargetAuditBill(noCheckRelDataList, srcEntityKey,
                            "materialentry", "scp_salreturn");
                }

                // Links are created between the unlinked bills and the target returns under the
                // real entity key.
                CheckRelationUtil.createCheckRelation(noCheckRelDataList, tarDataList, entityKey);
            } else {
                String pro = null;
                if ("pur_receipt".equals(entityKey)) {
                    pro = "sumreceiptqty";
                } else if ("pur_instock".equals(entityKey)) {
                    pro = "suminstockqty";
                }
                // Non-return bills are grouped into quantities per order entry, then allocated
                // over audited deliveries as the audit operation.
                CheckWriteDataEntity writeData = this.getCheckWriteData(noCheckRelDataList);
                rebuildCheckRel(writeData, pro, "audit");
            }
        }

        getView().showMessage(ResManager.loadKDString("构建成功！", "PurUpgradePlugin_13", "scm-pbd-formplugin"));
    }

    /**
     * 重构对账关系
     *
     * @param writeData 展开对账关系需要的数据
     * @param pro 需要回写的属性名称
     * @param operation 业务状态
     */
    public static void rebuildCheckRel(CheckWriteDataEntity writeData, String pro, String operation) {
        Map<String, Map<String, BigDecimal>> writeDataMap = writeData.getWriteDataMap();
        // No order entry ids means nothing to allocate.
        if (writeDataMap.size() == 0) {
            log.info("###writeDataMap isEmpty!");
            return;
        }
        // Loads audited deliveries that reference any of the order entries, with the oldest bill
        // date first, so earlier deliveries receive quantities before later ones.
        QFilter filter = new QFilter("materialentry.poentryid", "in", writeDataMap.keySet());
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        StringBuilder selectSb = new StringBuilder();
        selectSb.append("id,billno,cfmstatus,billstatus,logstatus")
            .append(",materialentry.id,materialentry.poentryid,materialentry.srcentryid,materialentry.qty")
            .append(",materialentry.sumreceiptqty,materialentry.suminstockqty");
        String orderBy = "billdate asc";
        DynamicObject[] datas =
                BusinessDataServiceHelper.load("scp_saloutstock", selectSb.toString(),
                        new QFilter[] {filter}, orderBy);
        List<DynamicObject> checkRelationList = new ArrayList<>();
        for (int i = 0; i < datas.length; i++) {
            DynamicObject salOut = datas[i];
            DynamicObjectCollection cols = salOut.getDynamicObjectCollection("materialentry");

            for (DynamicObject col : cols) {
                // 获取原采购订单分录ID
                String poEntryId = col.getString("poentryid");
                // Entries whose order entry has no pending quantities are skipped.
                Map<String, BigDecimal> srcEntryId_qtyMap = writeData.getWriteDataMap(poEntryId);
                if (null == srcEntryId_qtyMap) {
                    continue;
                }
                // 上层单据分录ID
                String srcEntryId = null;
                // 需要回写的数量
                BigDecimal writeQty = null;
                // The first source entry with a positive remaining quantity is chosen; if none is
                // positive, the loop ends on the last entry and the check below skips this
                // delivery entry.
                for (Map.Entry<String, BigDecimal> qtyMapEntry : srcEntryId_qtyMap.entrySet()) {
                    srcEntryId = qtyMapEntry.getKey();
                    writeQty = qtyMapEntry.getValue();
                    if (writeQty.compareTo(BigDecimal.ZERO) > 0) {
                        break;
                    }
                }
                // 累计已写入数量
                BigDecimal sumQty = BigDecimal.ZERO;
                // 发货分录数量
                BigDecimal qty = CommonUtil.getBigDecimalPro(col.get("qty"));
                // A missing or non-positive quantity means this order entry is used up.
                if (null == writeQty || (null != writeQty && writeQty.compareTo(BigDecimal.ZERO) <= 0)) {
                    continue;
                }
                // 剩余可写入数量
                BigDecimal restWriteQty = BigDecimal.ZERO;
                if ("audit".equals(operation)) {
                    // 是否建立对账关系
                    boolean isBuildRelation = true;
                    // 真实的回写数量
                    BigDecimal realWriteQty = BigDecimal.ZERO;
                    // sumQty starts at zero here, so a quantity smaller than the entry quantity is
                    // written in full and nothing remains.
                    if (sumQty.compareTo(qty) < 0 && sumQty.add(writeQty).compareTo(qty) < 0) {
                        // 写入后仍未超出分录数量,全部写入
                        realWriteQty = writeQty;
                    } else {
                        // A non-positive entry quantity skips the row; the continue also skips the
                        // update below, so the pending quantity stays for the next delivery entry.
                        if (sumQty.compareTo(qty) >= 0 || sumQty.add(writeQty).compareTo(qty) < 0) {
                            // 分录数量已满,不建立对账关系
                            isBuildRelation = false;
                            continue;
                        }
                        // 超出分录数量的部分留作剩余数量
                        restWriteQty = sumQty.add(writeQty).subtract(qty);
                        // Write 8 against an entry of 5: 3 remains and 5 is written.
                        realWriteQty = writeQty.subtract(restWriteQty);
                    }
                    if (isBuildRelation) {
                        // 创建对账关系对象
                        DynamicObject writeRelation = CheckRelationUtil.createRelationObj(poEntryId, srcEntryId,
                                col.getPkValue().toString(), realWriteQty);

                        CheckRelationUtil.setRelationData(salOut, writeRelation, writeData);

                        checkRelationList.add(writeRelation);
                    }

                }
                // Storing the remainder lets the next delivery entry for the same order entry take
                // up what is left, for example the 3 above. For an operation other than audit no
                // link is built and the remainder stays zero, which clears the pending quantity.
                srcEntryId_qtyMap.put(srcEntryId, restWriteQty);
            }

        }
        // All links are saved in one call, and only when at least one was built.
        if (checkRelationList.size() > 0) {
            Object[] relationObjs = SaveServiceHelper.save(checkRelationList.toArray(new DynamicObject[] {}));
            log.info("###rebuild saveRelations!" + Arrays.toString(relationObjs));
        }
    }


    /**
     * 自动关联关系展开时业务数据变化实体。
     *
     * @param objs 单据对象集合
     * @return CheckWriteDataEntity
     */
    private CheckWriteDataEntity getCheckWriteData(List<DynamicObject> objs) {
        CheckWriteDataEntity writeData = new CheckWriteDataEntity();
        // With no bills an empty entity is returned and the caller's allocation returns at once.
        if (objs.size() == 0) {
            return writeData;
        }
        // The entity name of the first bill is used as the source entity for all of them, so the
        // list must hold one bill type.
        String entityKey = objs.get(0).getDataEntityType().getName();
        for (DynamicObject obj : objs) {
            DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : cols) {
                Object srcPoEntryId = entry.get("poentryid");

                // Entries with a null or empty order entry id are left out of the allocation.
                if (null == srcPoEntryId) {
                    continue;
                }
                String srcEntryIdStr = String.valueOf(srcPoEntryId);
                if (srcEntryIdStr.isEmpty()) {
                    continue;
                }
                BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("qty"));
                // Each purchase entry's quantity is registered under its order entry id, and the
                // entry is mapped back to its bill so links can record both.
                writeData.setWriteData(srcEntryIdStr, entry.getPkValue().toString(), qty);
                writeData.setEntryIdBillIdMap(entry.getPkValue().toString(), obj.getPkValue().toString());
                writeData.setSrcEntityKey(entityKey);
                writeData.setTarEntityKey("pur_saloutstock");
            }
        }
        return writeData;
    }


    /**
     * 获取查询字段。
     *
     * @param entityKey 表单标识
     * @return 以','分隔的字段字符串
     */
    private String getSelectFields(String entityKey) {
        // The same field list is built for every entity key: bill number plus entry quantity,
        // source bill and entry ids, and order bill and entry ids.
        StringBuilder selectProperties = new StringBuilder();
        selectProperties.append("billno").append(',').append("materialentry").append('.').append("qty")
                .append(',').append("materialentry").append('.').append("srcbillid").append(',')
                .append("materialentry").append('.').append("srcentryid").append(',').append("materialentry")
                .append('.').append("pobillid").append(',').append("materialentry").append('.')
                .append("poentryid");
        return selectProperties.toString();
    }

    /**
     * 校验开始日期、截止日期是否已填写
     *
     * @return true or false
     */
    private boolean checkCondtion() {
        IFormView view = this.getView();
        Object dateFromObj = this.getModel().getValue("datefrom");
        if (null == dateFromObj) {
            view.showMessage(ResManager.loadKDString("开始日期不能为空。", "PurUpgradePlugin_14", "scm-pbd-formplugin"));
            return false;
        }
        Object dateToObj = this.getModel().getValue("dateto");
        if (null == dateToObj) {
            view.showMessage(ResManager.loadKDString("截止日期不能为空。", "PurUpgradePlugin_15", "scm-pbd-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 获取筛选条件
     *
     * @param entityKey 单据类型
     * @param isReturn 是否是退货单据
     * @return QFilter
     */
    private QFilter getRebuildCondtion(String entityKey, boolean isReturn) {
        IDataModel model = this.getModel();
        Date dateFrom = (Date) model.getValue("datefrom");
        Date dateTo = (Date) model.getValue("dateto");
        // The range includes both end dates, and only audited bills are taken.
        QFilter filter = new QFilter("billdate", ">=", dateFrom);
        filter.and("billdate", "<=", dateTo);
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        // Instock and return bills exclude centrally settled ones, and receipts are split by the
        // isreturn flag between the return pass and the normal pass.
        if ("pur_instock".equals(entityKey) || "pur_return".equals(entityKey)) {
            filter.and("iscentersettle", "!=", "1");
        } else if (isReturn && "pur_receipt".equals(entityKey)) {
            filter.and("isreturn", "=", "1");
        } else if (!isReturn && "pur_receipt".equals(entityKey)) {
            filter.and("isreturn", "!=", "1");
        }

        return filter;
    }

    /**
     * 根据页面输入获取需要处理的单据entitykey。
     *
     * @return entityKeys
     */
    private String[] getEntityKeys() {
        String entityKeysObj = (String) this.getModel().getValue("entitykeys");
        // A non-blank entitykeys field, split on commas, replaces the defaults.
        if (null != entityKeysObj && entityKeysObj.trim().length() > 0) {
            entityKeys = entityKeysObj.split(",");
        }
        List<String> entityKeyList = new ArrayList<String>(Arrays.asList(entityKeys));
        // For each pur_receipt in the list the return marker key is added, so receipts run once
        // normally and once as returns.
        for (String entityKey : entityKeys) {
            if (entityKey.equals("pur_receipt")) {
                entityKeyList.add(PUR_RECEIPT_RETURN);
            }
        }
        return entityKeyList.toArray(new String[] {});
    }

    /**
     * 获取对应实体类型判断是否为退货单据
     *
     * @param entityKey 单据类型
     * @return true or false
     */
    private boolean isReturn(String entityKey) {
        boolean isReturn = false;
        // Both the return marker key and pur_return are treated as returns.
        if (PUR_RECEIPT_RETURN.equals(entityKey)) {
            isReturn = true;
        } else if ("pur_return".equals(entityKey)) {
            isReturn = true;
        }
        return isReturn;
    }

    /**
     * 升级 表数据 币种(币种 目标币种) 本位币种。
     */
    protected void upgradeCurr() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object curr = model.getValue("curr");
        if (null == curr) {
            view.showMessage(ResManager.loadKDString("币种不能为空。", "PurUpgradePlugin_16", "scm-pbd-formplugin"));
            return;
        }
        // With updatecurr set, a target currency is required and bills in the chosen currency move
        // to the target; without it, every bill not in the chosen currency is set to it.
        boolean isUpdate = (Boolean) model.getValue("updatecurr");
        Object tarCurr = model.getValue("tarcurr");
        if (isUpdate && null == tarCurr) {
            view.showMessage(ResManager.loadKDString("目标币种不能为空。", "PurUpgradePlugin_17", "scm-pbd-formplugin"));
            return;
        }
        String selectFields = "id,billno,curr,loccurr";
        QFilter filter = null;
        Object currId = ((DynamicObject) curr).getPkValue();
        Object tarCurrId = null;
        // The filter depends on the mode: equal to the chosen currency when replacing it, not
        // equal when making every bill use it.
        if (isUpdate) {
            tarCurrId = ((DynamicObject) tarCurr).getPkValue();
            filter = new QFilter("curr", "=", currId);
        } else {
            filter = new QFilter("curr", "!=", currId);
        }
        String[] entityKeys = this.getCurrEntityKeys();
        for (String entityKey : entityKeys) {
            DynamicObject[] dataObjs =
                    BusinessDataServiceHelper.load(entityKey, selectFields, new QFilter[] {filter});
            List<DynamicObject> upgradeData = new ArrayList<>(dataObjs.length);
            for (DynamicObject obj : dataObjs) {
                // The settlement currency and the local currency are both set to the same value.
                if (isUpdate) {
                    obj.set("curr", tarCurrId);
                    obj.set("loccurr", tarCurrId);
                } else {
                    obj.set("curr", currId);
                    obj.set("loccurr", currId);
                }
                upgradeData.add(obj);
            }
            SaveServiceHelper.save(upgradeData.toArray(new DynamicObject[] {}));
        }
        view.showMessage(ResManager.loadKDString("币种升级成功。", "PurUpgradePlugin_18", "scm-pbd-formplugin"));
    }

    /**
     * 升级币种时获取需要升级币种的单据标识。
     *
     * @return String[]
     */
    private String[] getCurrEntityKeys() {
        // 非空校验
        String entityKeysObj = (String) this.getModel().getValue("entitykey");
        // A non-blank entitykey field, split on commas, replaces the default bill list.
        if (null != entityKeysObj && entityKeysObj.trim().length() > 0) {
            currEntityKeys = entityKeysObj.split(",");
        }
        return currEntityKeys;
    }
    
    
    private void updatePurOrderData() {
        int pageSize = 10000;
        String checkOrderKey = "pur_check";
        String orderKey = "pur_order";
        Map<String, Object> param = null;
        // 查询所有需要处理的单据
        List<Object> countList =
                QueryServiceHelper.queryPrimaryKeys(checkOrderKey, new QFilter[] {}, "id", Integer.MAX_VALUE);
        int count = 0;
        if (null != countList) {
            count = countList.size();
        }
        if (0 >= count) {
            return;
        }
        // Ceiling division of reconciliation bill ids: 25001 at 10000 per page gives 3 pages.
        int totalPages = count / pageSize;
        if (count % pageSize != 0) {
            totalPages++;
        }
        // Keeps track, across all pages, of the order entries already reset in this run.
        HashMap<String, Integer> dealPoMap = new HashMap<String, Integer>(10000);
        for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
            String selectFields =
                    "id,materialentry.pobillno, materialentry.poentryid, materialentry.inqty, materialentry.intaxamount";
            log.info("updatePurOrderData 加载对账单数据，页序号：" + pageIndex);
            DynamicObject[] cols = BusinessDataServiceHelper.load(checkOrderKey, selectFields,
                    new QFilter[] {}, "id", pageIndex, pageSize);
            // Per page, the distinct order bill numbers and the reconciliation entries grouped by
            // order entry id are collected.
            ArrayList<String> poBillList = new ArrayList<String>(10000);
            HashMap<String, ArrayList<DynamicObject>> checkMap =
                    new HashMap<String, ArrayList<DynamicObject>>(10000);
            for (DynamicObject col : cols) {
                DynamicObjectCollection entrys = col.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entrys) {
                    if (StringUtil.isNotEmpty(entry.getString("pobillno"))) {
                        if (!poBillList.contains(entry.getString("pobillno"))) {
                            poBillList.add(entry.getString("pobillno"));
                        }
                    }
                    // Entries sharing an order entry id go into one list, so their quantities and
                    // amounts are summed onto that order entry.
                    if (StringUtil.isNotEmpty(entry.getString("poentryid"))) {
                        ArrayList<DynamicObject> tempList = new ArrayList<DynamicObject>(1024);
                        if (checkMap.containsKey(entry.getString("poentryid"))) {
                            tempList = checkMap.get(entry.getString("poentryid"));
                        }
                        tempList.add(entry);
                        checkMap.put(entry.getString("poentryid"), tempList);      
                    }
                }
            }
            QFilter prodfilter = new QFilter("billno", "in", poBillList);
            DynamicObject[] orderList =
                    BusinessDataServiceHelper.load(orderKey, "id,billno,materialentry.id,materialentry.poentryid,materialentry.payableqty,materialentry.payableamt", new QFilter[] {prodfilter});
            for (DynamicObject poBill: orderList) {
                DynamicObjectCollection entrys = poBill.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entrys) {
                    BigDecimal sumPayableQty = BigDecimal.ZERO;
                    BigDecimal sumPayableAmt = BigDecimal.ZERO;
                    // The first time an order entry is seen in this run it starts from zero,
                    // replacing any stored total; on later pages the totals saved by earlier pages
                    // are added to. For example 3 on page 0 and 2 on page 1 give 3, then 5.
                    if (dealPoMap.containsKey(entry.getString("poentryid"))) {
                        sumPayableQty = entry.getBigDecimal("payableqty");
                        sumPayableAmt = entry.getBigDecimal("payableamt");
                    } else {
                        dealPoMap.put(entry.getString("poentryid"), 1);
                    }
                    // Order entries without reconciliation entries on this page keep their current
                    // total, or become zero if this is the first time they are seen.
                    ArrayList<DynamicObject> checkDOList = checkMap.get(entry.getString("poentryid"));
                    if (null != checkDOList) {
                        for (DynamicObject checkDO: checkDOList) {
                            sumPayableQty = sumPayableQty.add(checkDO.getBigDecimal("inqty"));
                            sumPayableAmt = sumPayableAmt.add(checkDO.getBigDecimal("intaxamount"));
                        }
                    }
                    entry.set("payableqty", sumPayableQty);
                    entry.set("payableamt",sumPayableAmt);
                }
            }
            // Orders are saved per page so the next page loads the totals written by this one.
            if (orderList.length > 0) {
                SaveServiceHelper.save(orderList);
                log.info("auto save poBillOrder success, pageIndex:" + pageIndex);
            }
        }
        // 成功后消息提示
        IFormView view = this.getView();
        view.showMessage(ResManager.loadKDString("累计对账数量，金额升级成功。", "PurUpgradePlugin_21", "scm-pbd-formplugin"));
    }

}
