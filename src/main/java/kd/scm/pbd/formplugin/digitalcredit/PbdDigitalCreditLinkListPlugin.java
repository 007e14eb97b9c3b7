/*
 * Gates and chains the open and stop operations on credit link configuration records (entity
 * pbd_credit_link) in a list view. beforeDoOperation cancels an empty operation key and then runs
 * validData, which checks the selection count, the open status, a saved data source and a live
 * integration connection. For open it also rejects an organisation that another scheme already
 * covers. After a successful open, afterDoOperation shows the user-notice form, and closedCallBack
 * then imports the platform's zip schema and opens the link. After a successful stop it asks for
 * confirmation, and confirmCallBack performs the stop. Each step reads the current record again
 * through BillFormUtil.getSelectData.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.BillFormUtil;
import kd.scm.pbd.business.IscSchemaImUtils;
import kd.scm.pbd.common.enums.DigitalCreditOpenStatusEnum;
import kd.scm.pbd.formplugin.util.PbdDigitalCreditLinkUtils;

/**
 * 数字征信-配置连接-列表插件
 */
public class PbdDigitalCreditLinkListPlugin extends AbstractListPlugin {

    /**
     * Used only in closedCallBack, to record a schema import that failed.
     */
    private static Log log = LogFactory.getLog(PbdDigitalCreditLinkListPlugin.class);

    /**
     * Action id of the user-notice dialog; closedCallBack matches it to start the import and the
     * open.
     */
    private static final String PBD_NEEDS_TO_KNOW = "PBD_NEEDS_TO_KNOW";
    /**
     * Callback id of the stop confirmation box, matched in confirmCallBack.
     */
    private static final String STOP_COMFIRM = "STOP_COMFIRM";
    /**
     * Entry collection that holds the scheme's applicable organisations, which validOrg checks.
     */
    private static final String ORGENTITY = "orgentity";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listcoll = args.getListSelectedData();
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        //先进行操作校验
        if (key.isEmpty()) {
            // An empty operation key is cancelled with no tip.
            args.setCancel(true);
            return;
        }
        // When validData returns false it has already cancelled the event, so the method just
        // stops here.
        if (!validData(args, key)) {
            return;
        }
        switch (key){
            case "open":
            	// Only the first loaded record is checked below, because validData allows at most
            	// one distinct id for open.
            	Object[] primaryKeyValues = listcoll.getPrimaryKeyValues();
            	DynamicObject[] dataEntitys = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("pbd_credit_link"));
            	// If no stored record matches the selected id there is nothing to open, so the
            	// operation is cancelled with no tip.
            	if (dataEntitys == null || dataEntitys.length == 0) {
            		args.setCancel(true);
					return;
				}
            	DynamicObject dataEntity = dataEntitys[0];
            	//校验该配置方案组织不可重复配置
            	DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(ORGENTITY);
            	boolean valid = PbdDigitalCreditLinkUtils.validOrg(dataEntity, entryEntity, null);
                // The platform name fills %1 in the rejection tip below.
                DynamicObject platform = dataEntity.getDynamicObject("platform");
                String platformName = platform.getString("name");
            	if(!valid){
            		getView().showTipNotification(ResManager.loadResFormat(ResManager.loadKDString("该组织或下级组织已关联了%1的配置方案，不允许重复。", "PbdDigitalCreditLinkListPlugin_12", "scm-pbd-formplugin", new Object[0]), "PbdDigitalCreditLinkPlugin_5", "scm-pbd-formplugin", new Object[]{platformName}));
            		args.setCancel(true);
                    return;
            	}
                break;
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // Follow-up runs only on a successful result, so a failed open or stop shows no notice or
        // confirmation.
        if (null != result && result.isSuccess()) {
            String key = ((AbstractOperate) args.getSource()).getOperateKey();
            if (key.isEmpty()) {
                return;
            }
            IFormView view = this.getView();
            switch (key){
                case "open":
                    // Opening is deferred: the notice form closes back to closedCallBack under
                    // PBD_NEEDS_TO_KNOW, and that handler does the import and
                    // PbdDigitalCreditLinkUtils.open.
                    DynamicObject selectData = BillFormUtil.getSelectData(view,"pbd_credit_link");
                    PbdDigitalCreditLinkUtils.showNeedsToknow(view, selectData,new CloseCallBack(this, PBD_NEEDS_TO_KNOW));
                    break;
                case "stop":
                    DynamicObject selectData1 = BillFormUtil.getSelectData(view, "pbd_credit_link");
                    DynamicObject platform = selectData1.getDynamicObject("platform");
                    String name = platform.getString("name");
                    // The stop itself happens in confirmCallBack after the user answers this box.
                    this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("与%1的连接正在运行中，停用后则无法调用第三方数据，确认要停用吗？", "PbdDigitalCreditLinkListPlugin_13", "scm-pbd-formplugin", new Object[0]), "PbdDigitalCreditLinkListPlugin_5", "scm-pbd-formplugin", new Object[]{name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(STOP_COMFIRM));
                    break;
                default:
                    break;
            }
            // Refreshes the list as soon as the dialog is launched, before the user has answered
            // it.
            view.updateView();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        IFormView view = this.getView();
        // Only the stop confirmation with a Yes result goes on; other callback ids and other
        // answers do nothing.
        if (STOP_COMFIRM.equals(callBackId) && event.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            DynamicObject dataEntity = BillFormUtil.getSelectData(view,"pbd_credit_link");
            PbdDigitalCreditLinkUtils.stop(view, dataEntity);
        }
    }


    /**
     * Returns false after cancelling the event and, in most branches, showing a tip. Selected ids
     * go into a set, so the same record picked twice counts as one, and more than one distinct id
     * blocks open and stop. For a single id, open needs a status other than OPENSTATUS_2, a
     * syssource data source and a passing testConnection call, while stop needs status
     * OPENSTATUS_2. Other operation keys pass without checks.
     */
    private boolean validData(BeforeDoOperationEventArgs e, String tbType) {
        boolean flag = true;
        //校验是否选中一条
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();
        IFormView view = this.getView();
        Set<Long> set = new HashSet<>(8);
        for (ListSelectedRow row : listSelectedData) {
            Long primaryKeyValue = (Long) row.getPrimaryKeyValue();
            set.add(primaryKeyValue);
        }
        if(set.size() > 1){
            if("open".equals(tbType)){
                view.showTipNotification(ResManager.loadKDString("开通操作只允许开通一条。", "PbdDigitalCreditLinkListPlugin_2", "scm-pbd-formplugin", new Object[0]));
                flag = setCancel(e);
                return flag;
            }else if("stop".equals(tbType)){
                view.showTipNotification(ResManager.loadKDString("停用操作只允许停用一条。", "PbdDigitalCreditLinkListPlugin_1", "scm-pbd-formplugin", new Object[0]));
                flag = setCancel(e);
                return flag;
            }
        }
        else {
            if("open".equals(tbType)){
                // The record is read from the view's current selection, not from the event rows.
                DynamicObject dataEntity = BillFormUtil.getSelectData(view,"pbd_credit_link");
                if (dataEntity == null) {
                    flag = setCancel(e);
                    return flag;
                }
                String openstatus = dataEntity.getString("openstatus");
                // Status OPENSTATUS_2 is refused here; the tip says only pending and stopped
                // schemes may be opened.
                if(openstatus.equals(DigitalCreditOpenStatusEnum.OPENSTATUS_2.getVal())){
                    view.showTipNotification(ResManager.loadKDString("仅支持开通状态为待开通和停用的方案。", "PbdDigitalCreditLinkListPlugin_14", "scm-pbd-formplugin", new Object[0]));
                    flag = setCancel(e);
                    return flag;
                }
                Object syssource = dataEntity.get("syssource");
                // A record that has not been saved has no syssource object, so its connection
                // cannot be tested yet.
                if(! (syssource instanceof DynamicObject) ){
                    view.showTipNotification(ResManager.loadKDString("请先保存数据，生成数据源。", "PbdDigitalCreditLinkListPlugin_6", "scm-pbd-formplugin", new Object[0]));
                    flag = setCancel(e);
                    return flag;
				}
                DynamicObject dy = (DynamicObject) syssource;
                String number = dy.getString("number");
                // Calls ISCDataCopyService.testConnection in the isc app with the data source
                // number; the success entry of the returned map decides whether opening may go on.
                Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "testConnection", new Object[]{number});
                if(!Parser.toBoolean(result.get("success"))){
                   // If the data source has no dblink, the tip is shown without a host.
                   String server_ip = "";
                    DynamicObject dblink = dy.getDynamicObject("dblink");
                    if(dblink !=null){
                        // The database link is reloaded from cache as isc_database_link so its
                        // server_ip can go into the message.
                        DynamicObject dblinkSingle = BusinessDataServiceHelper.loadSingleFromCache(dblink.getPkValue(), "isc_database_link");
                        server_ip = dblinkSingle.getString("server_ip");
                    }
                    view.showTipNotification(ResManager.loadResFormat(ResManager.loadKDString("无法访问域名：%1,请检查集成云-连接配置中“金蝶云平台”是否连接正常。", "PbdDigitalCreditLinkListPlugin_15", "scm-pbd-formplugin", new Object[0]),"PbdDigitalCreditLinkListPlugin_15","scm-pbd-formplugin",new Object[]{server_ip}));
                    flag = setCancel(e);
                    return flag;
                }
            }else if ("stop".equals(tbType)){
                DynamicObject	dataEntity = BillFormUtil.getSelectData(view, "pbd_credit_link");
                if (dataEntity == null) {
                    flag = setCancel(e);
                    return flag;
                }
                String openstatus = dataEntity.getString("openstatus");
                // This mirrors the open check: only a record in status OPENSTATUS_2 may be
                // stopped.
                if(!openstatus.equals(DigitalCreditOpenStatusEnum.OPENSTATUS_2.getVal())){
                    view.showTipNotification(ResManager.loadKDString("仅支持停用运行中的数据。", "PbdDigitalCreditLinkListPlugin_11", "scm-pbd-formplugin", new Object[0]));
                    flag = setCancel(e);
                    return flag;
                }
            }
        }
        return flag;
    }

    /**
     * Cancels the operation and returns false, so callers can return its result directly.
     */
    private boolean setCancel(BeforeDoOperationEventArgs e) {
        e.setCancel(true);
        return false;
    }

    /**
     * 用户须知确认后导入集成方案并开通
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Null return data means the dialog closed without returning anything, so nothing is
        // imported or opened.
        Object returnData = e.getReturnData();
        if(returnData != null){
            String actionId = e.getActionId();
            switch (actionId){
                case PBD_NEEDS_TO_KNOW:
                    IFormView view = this.getView();
                    DynamicObject selectData = BillFormUtil.getSelectData(view, "pbd_credit_link");
                    // Default archive name, used when the record has no platform; otherwise the
                    // platform number plus .zip names the file to import.
                    String filePath = "TYC.zip";
                    try{
                        DynamicObject platform = selectData.getDynamicObject("platform");
                    if(platform != null){
                        String number = platform.getString("number");
                        filePath = number + ".zip";
                    }
                    IscSchemaImUtils util =  new IscSchemaImUtils();
                    // An import failure is only logged, and open still runs after the catch
                    // whatever the import outcome.
                    util.decompressionFileAndImport(filePath);}catch (Exception ex){
                        log.error("上传集成对象失败",ex);
                    }
                    PbdDigitalCreditLinkUtils.open(view, selectData);
                    break;
                default:
                    break;
            }
        }
    }

}
