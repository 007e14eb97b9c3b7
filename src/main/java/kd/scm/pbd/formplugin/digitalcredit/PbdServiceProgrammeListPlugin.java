/*
 * Supports service programmes (entity pbd_service_programme) listed under a business-scene tree.
 * beforeItemClick blocks new unless a non-root tree node is selected. beforeDoOperation first runs
 * validData, which for enable rejects more than one distinct record and then checks each
 * programme's connection link through checkLink, turning the result code into a tip. For
 * ruleconfig it collects the distinct selected ids and opens the service rule view through
 * PbdCreditPluginUtils.toServiceRule.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.common.utils.PbdCreditUtils;
import kd.scm.pbd.formplugin.util.PbdCreditPluginUtils;

/**
 * 服务商-服务方案-列表插件
 */
public class PbdServiceProgrammeListPlugin  extends AbstractListPlugin {

    /**
     * Action id passed with the close callback of the rule-configuration view.
     */
    private static final String PBD_SERVICE_RULE_CALLBACK = "PBD_SERVICE_RULE_CALLBACK";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String operationKey = evt.getOperationKey();
        if("new".equals(operationKey)){
            //获取下,选择的业务场景树数据
            ListView listView = (ListView) this.getView();
            ITreeListView treeListView = listView.getTreeListView();
            TreeListModel treeListModel = (TreeListModel)treeListView.getTreeModel();
            Object nodeid = treeListModel.getCurrentNodeId();
            Object rootid = treeListModel.getRoot().getId();
            // A null id means no node is selected, and the root is not a business scene, so either
            // case blocks creation.
            if(nodeid == null ||nodeid.equals(rootid)){
                this.getView().showTipNotification(ResManager.loadKDString("请在左树选择合适的业务场景，再新增。", "PbdServiceProgrammeListPlugin_1", "scm-pbd-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if (!validData(args, key)) {
            return;
        }
        switch (key){
            case "ruleconfig":
                ListSelectedRowCollection listcoll = args.getListSelectedData();
                CloseCallBack callback = new CloseCallBack(this, PBD_SERVICE_RULE_CALLBACK);
                // The set drops duplicate primary keys before they are passed on as a list; the
                // list order follows the HashSet, not the selection.
                Set<Object> billids = new HashSet<Object>(8);
                for (int i = 0; i < listcoll.size(); i++) {
                    billids.add(listcoll.get(i).getPrimaryKeyValue());
                }
                PbdCreditPluginUtils.toServiceRule(this.getView(), new ArrayList<Object>(billids),null,callback);
                break;
            default:
                break;
        }
    }
    private boolean validData(BeforeDoOperationEventArgs e, String tbType) {
        boolean flag = true;
        //校验是否选中一条
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();
        if("enable".equals(tbType)) {
            Set<Long> set = new HashSet<>(8);
            for (ListSelectedRow row : listSelectedData) {
                Long primaryKeyValue = (Long) row.getPrimaryKeyValue();
                set.add(primaryKeyValue);
            }
            IFormView view = this.getView();
            // The tip is shown and the event cancelled here, but checkLink still runs afterwards,
            // so a second tip may follow.
            if(set.size() > 1){
                view.showTipNotification(ResManager.loadKDString("启用操作只允许启用一条。", "PbdServiceProgrammeListPlugin_2", "scm-pbd-formplugin", new Object[0]));
                e.setCancel(true);
                flag = false;
            }
            Integer valid = checkLink(listSelectedData);
            // Code 1 (nothing loaded) cancels without a tip.
            if(valid != 0){
                if(valid == 2){
                    this.getView().showTipNotification(ResManager.loadKDString("请先配置运行中的连接配置。", "PbdServiceProgrammeListPlugin_3", "scm-pbd-formplugin", new Object[0]));
                }else if(valid == 3){
                    this.getView().showTipNotification(ResManager.loadKDString("连接配置不支持集团统一的业务方案。", "PbdServiceProgrammeListPlugin_4", "scm-pbd-formplugin", new Object[0]));
                }else if(valid == 4){
                    this.getView().showTipNotification(ResManager.loadKDString("连接配置适用组织不包含业务方案适用组织。", "PbdServiceProgrammeListPlugin_6", "scm-pbd-formplugin", new Object[0]));
                }
                e.setCancel(true);
                flag = false;
            }
        }
        return flag;
    }
    /**
     * 校验连接配置：0-通过，1-无数据，2-连接未运行，3-连接不支持集团统一，4-适用组织不包含
     */
    private Integer checkLink(ListSelectedRowCollection listSelectedData) {
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        DynamicObject[] dataEntitys = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("pbd_service_programme"));
        if(dataEntitys == null){
            return 1;
        }
        for(DynamicObject dataEntity:dataEntitys){
            DynamicObject source = dataEntity.getDynamicObject("link");
            DynamicObject linkSource = PbdCreditPluginUtils.getLinkSource(source);
            // A missing link source is reported the same way as a link whose status is not "2".
            if(linkSource == null){
                return 2;
            }
            String openstatus = linkSource.getString("openstatus");
            if(!"2".equals(openstatus)){
                return 2;
            }
            Boolean linkwholegroup = linkSource.getBoolean("wholegroup");
            Set<Long> entrySubordinateOrgsLink = PbdCreditUtils.getLinkCompanyOrgIds(linkSource);
            Boolean wholegroup = dataEntity.getBoolean("wholegroup");
            // A group-wide programme needs a group-wide link.
            if(!linkwholegroup && wholegroup){
                return 3;
            }
            if(linkwholegroup){
                return 0;
            }
            // A link limited to organisations that resolves to no organisations can cover nothing.
            if(CollectionUtils.isEmpty(entrySubordinateOrgsLink)){
                return 4;
            }
            Set<Long> entrySubordinateOrgs = PbdCreditPluginUtils.getProgrammeCompanyOrgIds(dataEntity);
            // A programme with no resolved organisations passes the coverage check.
            if(!CollectionUtils.isEmpty(entrySubordinateOrgs)){
                boolean flag = entrySubordinateOrgsLink.containsAll(entrySubordinateOrgs);
                if(!flag){
                    return 4;
                }
            }
        }
        return 0;
    }
}
