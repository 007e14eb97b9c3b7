/*
 * Drives the edit form of a business programme that binds standard interfaces and applicable
 * organizations to a chosen connection configuration ("link"). The F7 pickers for platform
 * interface and company org are filtered from the link and the interface rows, and both are
 * refused until a link is chosen. Edits to org rows, standard interfaces, "wholegroup", "link",
 * bill entity and trigger type are checked or propagated in propertyChanged, and save re-runs the
 * org checks in beforeDoOperation. The form fields "link", "wholegroup", "orgentity" and
 * "apiassosettingentity" are the state that ties these handlers together. A successful
 * "ruleconfig" operation opens the business rule page for the current bill, after a confirm prompt
 * when "ispreinsdata" is not set.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.common.utils.PbdCreditUtils;
import kd.scm.pbd.formplugin.util.PbdCreditPluginUtils;

/**
 * 业务方案表单插件
 */
public class PbdServiceProgrammeEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log log = LogFactory.getLog(PbdServiceProgrammeEditPlugin.class);

    /**
     * Callback id of the confirm box shown by the "ruleconfig" operation when "ispreinsdata" is
     * off; confirmCallBack matches on it to open the rule page.
     */
    private static final String RULECONFIG_COMFIRM = "ruleconfig_comfirm";

    /**
     * Action id given to the CloseCallBack that openServiceRule passes to the rule page.
     */
    private static final String PBD_SERVICE_RULE_CALLBACK = "PBD_SERVICE_RULE_CALLBACK";

    /**
     * Registers item clicks for the interface grid toolbar and the rule button, and hooks this
     * plugin into the F7 of four basedata fields so that beforeF7Select can filter or cancel each
     * picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("apiassosettingbarap","ruleconfig");
        // 平台接口
        BasedataEdit platformapi = (BasedataEdit) this.getView().getControl("platformapi");
        platformapi.addBeforeF7SelectListener(this);
        // 适用组织配置
        BasedataEdit companyorg = (BasedataEdit) this.getView().getControl("companyorg");
        companyorg.addBeforeF7SelectListener(this);
        // 平台标准接口
        BasedataEdit standardapi = (BasedataEdit) this.getView().getControl("standardapi");
        standardapi.addBeforeF7SelectListener(this);
        // 连接配置
        BasedataEdit link = (BasedataEdit) this.getView().getControl("link");
        link.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Sets the list filters for each hooked picker, branching on the field key of the property
     * being edited.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {

        String fieldKey = args.getProperty().getName();
        // 获取当前实体对象
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if ("platformapi".equals(fieldKey)) {
            //如果连接配置未选择，则提示用户
            DynamicObject link = dataEntity.getDynamicObject("link");
            // No platform interface can be picked before a link exists, because both filters below
            // come from the link's platform; the picker is cancelled, not shown.
            if (link == null) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("请先选择连接配置。", "PbdServiceProgrammeEditPlugin_2", "scm-pbd-formplugin"));
                args.setCancel(true);
                return;
            }
            // The platform interface filter is built from the standard interface of the first
            // selected row in the interface grid, or of the row the picker opens on when no row
            // is selected.
            List<DynamicObject> entryEntity = this.getSelectedData("apiassosettingentity");
            // Falls back to the row the picker was opened on, so a plain click into a cell works
            // without selecting the row first.
            DynamicObject dynamicObject = entryEntity.isEmpty()
                ? this.getModel().getEntryRowEntity("apiassosettingentity", args.getRow()) : entryEntity.get(0);
            DynamicObject standardapi = dynamicObject.getDynamicObject("standardapi");
            // Collects the pk of every platform interface listed in the standard interface's own
            // "entryentity"; rows with an empty platform interface are skipped.
            List<Object> types = new ArrayList<>(8);
            // 选择不同的平台接口，对应的过滤器也会发生改变
            if (standardapi != null) {
                DynamicObjectCollection plaformDy = standardapi.getDynamicObjectCollection("entryentity");
                // 标准接口中不存在分录时，不用过滤标准接口
                if (!CollectionUtils.isEmpty(plaformDy)) {
                    // 将标准接口分录中的平台接口信息取出
                    for (DynamicObject dy : plaformDy) {
                        DynamicObject platformapiDy = dy.getDynamicObject("platformapi");
                        if (platformapiDy == null) {
                            continue;
                        }
                        types.add(platformapiDy.getPkValue());
                    }
                }
            }
            // 获取list过滤器
            QFilter qFilter = new QFilter("1", "=", 1);
            if (!CollectionUtils.isEmpty(types)) {
                // 按照不同的标准接口的分录平台接口过滤可以选择到平台接口
                qFilter.and("id", "in", types);
            }
            // 根据连接中的应用平台与平台接口基础资料中的应用平台绑定
            List<QFilter> qFilterList = new ArrayList<>(8);
            if (link != null) {
                // 应用平台信息
                DynamicObject platform = link.getDynamicObject("platform");
                if (platform != null) {
                    // apibase:组
                    qFilter.and("group", "=", platform.getPkValue());
                    QFilter qFilter0 = new QFilter("id", "=", platform.getPkValue());
                    qFilterList.add(qFilter0);
                }
            }

            ListShowParameter showParameter = (ListShowParameter)args.getFormShowParameter();
            // setQFilters replaces the tree filters with the list built above, which stays empty
            // when the link has no platform.
            showParameter.getTreeFilterParameter().setQFilters(qFilterList);
            showParameter.setShowApproved(false);
            // 静态过滤
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if ("companyorg".equals(fieldKey)) {// 适用组织配置
            //如果连接配置未选择，则提示用户
            DynamicObject link = dataEntity.getDynamicObject("link");
            // Applicable orgs are bounded by the link's org rows, so the picker is cancelled until
            // a link is chosen.
            if (link == null) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("请先选择连接配置。", "PbdServiceProgrammeEditPlugin_2", "scm-pbd-formplugin"));
                args.setCancel(true);
                return;
            }
            // 根据连接配置单据中的组织分录的适用组织信息和包含子级来过滤业务方案单据组织分录中的组织信息
            Set<Long> entrySubordinateOrgs = new HashSet<>(8);
            DynamicObjectCollection companyorgDys = link.getDynamicObjectCollection("orgentity");
            if (!CollectionUtils.isEmpty(companyorgDys)) {
                // 连接配置单据中的Orgentity 组织分录
                Map<Long, Boolean> entryOrgIdIncludeSubOrgMap = new HashMap<>(8);
                for (DynamicObject dy : companyorgDys) {
                    Boolean includesuborg = dy.getBoolean("includesuborg");
                    DynamicObject companyorgDy = dy.getDynamicObject("companyorg");
                    if (companyorgDy == null) {
                        continue;
                    }
                    // The map is keyed by org id, so a second link row with the same org
                    // overwrites the "include sub-orgs" flag of the first.
                    entryOrgIdIncludeSubOrgMap.put((Long)companyorgDy.getPkValue(), includesuborg);
                }
                // 不包含本身
                entrySubordinateOrgs = PbdCreditUtils.getAllSubordinateOrgs(entryOrgIdIncludeSubOrgMap, Boolean.FALSE);
            }

            // 根据组织控制列表过滤业务方案单据中组织分录中适用组织的组织信息
            // 获取list过滤器
            QFilter qFilter = new QFilter("1", "=", 1);
            // When the link has no org rows, or the expansion yields nothing, no id limit is added
            // and the full org list is shown.
            if (!CollectionUtils.isEmpty(entrySubordinateOrgs)) {
                // 连接配置分录中的组织信息和包含子级来过滤业务方案单据分录中的适用组织
                qFilter.and("id", "in", entrySubordinateOrgs);
            }
            ListShowParameter showParameter = (ListShowParameter)args.getFormShowParameter();
            // 静态过滤
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if ("standardapi".equals(fieldKey) || "link".equals(fieldKey)) {
            ListShowParameter showParameter = (ListShowParameter)args.getFormShowParameter();
            showParameter.setShowApproved(false);
        }
    }

    /**
     * Maps the grid's selected row indexes onto the model's entry collection, in the order the
     * grid reports them. No selection gives an empty list, which beforeF7Select treats as "use the
     * clicked row".
     */
    public List<DynamicObject> getSelectedData(String entryKey) {
        // 获取分录控件
        EntryGrid grid = this.getControl(entryKey);
        // 选中行的分录数据
        List<DynamicObject> selectDynaObj = new ArrayList<>(8);
        // 根据分录的实体标识获取分录实体
        DynamicObjectCollection col = this.getModel().getEntryEntity(entryKey);
        // 获取选中行
        int[] selectedIndexs = grid.getEntryState().getSelectedRows();
        for (int i = 0; i < selectedIndexs.length; i++) {
            selectDynaObj.add(col.get(selectedIndexs[i]));
        }
        return selectDynaObj;
    }

    /**
     * Runs after data is bound, so the operator combo is rebuilt with the stored value kept, and
     * the org panel is hidden (its rows cleared) when "wholegroup" is set.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 动态设置操作人信息
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 设置操作人下拉项
        setOperator(model, view, Boolean.TRUE);
        // 初始化时控制分录显示情况
        orgVisiable(this.getModel(), this.getView());
    }

    /**
     * Only "save" is checked here; any other operation key passes through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate)args.getSource();
        String key = formOperate.getOperateKey();
        if (key.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (key) {
            case "save":
                // 需要控制不能存同样的组织
                DynamicObjectCollection orgentitys = model.getEntryEntity("orgentity");
                DynamicObject dataEntity = model.getDataEntity();
                Integer valid = this.checkOrg(dataEntity, orgentitys, null);
                if (valid != 0) {
                    if (valid == 1) {// 组织重复
                        this.getView().showTipNotification(
                            ResManager.loadKDString("组织或下级组织不允许重复。", "PbdServiceProgrammeEditPlugin_6", "scm-pbd-formplugin"));
                    } else if (valid == 2) {// 连接配置为空
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择连接配置。", "PbdServiceProgrammeEditPlugin_2", "scm-pbd-formplugin"));
                    } else if (valid == 3) {// 和连接配置中的组织配置只保存本身的插件限制冲突
                        this.getView().showTipNotification(ResManager.loadKDString("连接配置不支持包含下级的业务方案。",
                            "PbdServiceProgrammeEditPlugin_8", "scm-pbd-formplugin"));
                    }
                    args.setCancel(true);
                    return;
                }

                // 如果集团统一字段选中,不需要检查适用组织的配置
                Boolean wholegroup = model.getDataEntity().getBoolean("wholegroup");
                // Without "wholegroup" the programme needs at least one org row, and every row
                // must have a company org. Example: two rows where the second has an empty org
                // sets flag to false, and the save is cancelled with the "cannot be empty" tip.
                if (!wholegroup) {
                    boolean flag = false;
                    if (CollectionUtils.isEmpty(orgentitys)) {
                        flag = false;
                    } else {
                        flag = true;
                    }
                    if (flag) {
                        for (DynamicObject dy : orgentitys) {
                            DynamicObject companyorg = dy.getDynamicObject("companyorg");
                            if (companyorg == null) {
                                flag = false;
                            }
                        }
                    }
                    if (!flag) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("适用组织配置不能为空。", "PbdServiceProgrammeEditPlugin_7", "scm-pbd-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                // Reached only when every check passes; PbdCreditUtils.updateApplyOrg then runs on
                // the model before the save goes on.
                PbdCreditUtils.updateApplyOrg(model, view);
                break;
            default:
                break;
        }

    }

    /**
     * Reacts to single field edits; each case refreshes the controls whose values it rewrote.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        ChangeData[] changeSets = e.getChangeSet();
        switch (propertyName) {
            case "wholegroup":
                this.wholegroupCheck(model, view);
                break;
            case "link":
                // A new or cleared link rewrites "wholegroup" and the org rows, so both are
                // refreshed right after.
                this.loadLinkData(model, view);
                view.updateView("orgentity");
                view.updateView("wholegroup");
                break;
            case "billentity":
                // Bill entity and trigger type both feed the operator choices, so the combo is
                // rebuilt with no preselected value (isinit false).
                setOperator(model, view, false);
                view.updateView("operator");
                break;
            case "triggertype":
                setOperator(model, view, false);
                view.updateView("operator");
                break;
            case "operator":
                // 给操作人名称赋值
                setOperatorName(model, view);
                view.updateView("operatorname");
                break;
            case "companyorg":
            case "includesuborg":
                // 判断适用组织是否有重复
                for (ChangeData changeData : changeSets) {
                    int orgEntryCurrentRowIndex = changeData.getRowIndex();
                    DynamicObjectCollection orgentitys = model.getEntryEntity("orgentity");
                    DynamicObject dataEntity = model.getDataEntity();
                    Integer valid = this.checkOrg(dataEntity, orgentitys, orgEntryCurrentRowIndex);
                    if (valid != 0) {
                        if (valid == 1) {// 组织重复
                            this.getView().showTipNotification(ResManager.loadKDString("组织或下级组织不允许重复。",
                                "PbdServiceProgrammeEditPlugin_6", "scm-pbd-formplugin"));
                        } else if (valid == 2) {// 连接配置为空
                            this.getView().showTipNotification(
                                ResManager.loadKDString("请先选择连接配置。", "PbdServiceProgrammeEditPlugin_2", "scm-pbd-formplugin"));
                        } else if (valid == 3) {
                            // 和连接配置中的组织配置只保存本身的插件限制冲突
                            this.getView().showTipNotification(ResManager.loadKDString("连接配置不支持包含下级的业务方案。",
                                "PbdServiceProgrammeEditPlugin_8", "scm-pbd-formplugin"));
                        }
                        if ("includesuborg".equals(propertyName)) {
                            this.getModel().setValue("includesuborg", false, orgEntryCurrentRowIndex);
                        } else if ("companyorg".equals(propertyName)) {
                            this.getModel().setValue("companyorg", null, orgEntryCurrentRowIndex);
                        }
                    }
                }
                break;
            case "standardapi":
                // 判断标准接口名称是否有重复
                for (ChangeData changeData : changeSets) {
                    int entryCurrentRowIndex = changeData.getRowIndex();
                    // A repeated standard interface is cleared on the row just edited. Example:
                    // rows 0 and 1 both holding standard interface 7 give ids [7, 7] against the
                    // set {7}, sizes differ, and row 1 loses its value when it was the one edited.
                    Boolean checkRepeatStandardApi = this.checkRepeatStandardApi(model, entryCurrentRowIndex);
                    if (checkRepeatStandardApi) {
                        // 给业务方案结果分录中的平台接口赋值
                        setPlatformapi(model, view, entryCurrentRowIndex);
                    } else {
                        model.setValue("standardapi", null, entryCurrentRowIndex);
                        view.showTipNotification(
                            ResManager.loadKDString("标准接口名称不能重复。", "PbdServiceProgrammeEditPlugin_5", "scm-pbd-formplugin"));
                    }
                }
                // Refreshed once after all changed rows so the platform interface values written
                // by setPlatformapi show.
                view.updateView("apiassosettingentity");
                break;
            default:
                break;
        }

    }

    /**
     * 给结果分录中的平台接口赋值函数
     */
    private void setPlatformapi(IDataModel model, IFormView view, int entryCurrentRowIndex) {
        // 获取当前实体对象
        DynamicObject dataEntity = model.getDataEntity();
        // 0 stays the platform id when the link has no platform, so a platform interface is then
        // matched only if its group pk equals 0L.
        Long platformId = 0L;
        // 未选择连接配置时不赋值
        DynamicObject link = dataEntity.getDynamicObject("link");
        // Without a link the row's platform interface is left as it is.
        if (link == null) {
            return;
        }
        DynamicObject platform = link.getDynamicObject("platform");
        if (platform != null) {
            platformId = (Long)platform.getPkValue();
        }

        DynamicObject dynamicObject = model.getEntryEntity("apiassosettingentity").get(entryCurrentRowIndex);
        // 标准接口字段
        DynamicObject standardapi = dynamicObject.getDynamicObject("standardapi");
        // A cleared standard interface also clears the platform interface that was derived from
        // it.
        if (standardapi == null) {
            model.setValue("platformapi", null, entryCurrentRowIndex);
            return;
        }
        // 平台接口分录
        DynamicObjectCollection plaformDy = standardapi.getDynamicObjectCollection("entryentity");
        // A standard interface with no entry rows leaves the row's current platform interface
        // unchanged.
        if (CollectionUtils.isEmpty(plaformDy)) {
            return;
        }
        boolean isInsert = false;
        for (DynamicObject dy : plaformDy) {
            DynamicObject platformapiDy = dy.getDynamicObject("platformapi");
            // 平台接口id，获取平台接口单据的数据包
            if (platformapiDy == null) {
                continue;
            }
            Object pkValue = platformapiDy.getPkValue();
            // The full platform interface record is read from the "pbd_extsys_api" cache to get
            // its "group", which is compared with the link's platform.
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pbd_extsys_api");
            if (loadSingle == null) {
                continue;
            }
            DynamicObject platformDy = loadSingle.getDynamicObject("group");
            // The first entry whose group equals the link's platform wins and the loop stops, so
            // entry order decides when several match.
            if (platformId.equals(platformDy.getPkValue())) {
                // 若与基础资料平台接口里面的应用平台是一致，则使用该平台接口
                model.setValue("platformapi", platformapiDy.getPkValue(), entryCurrentRowIndex);
                isInsert = true;
                break;
            }
        }
        if (!isInsert) {
            // When no entry matched, the field is set to 0L rather than left with an old value.
            model.setValue("platformapi", 0L, entryCurrentRowIndex);
        }
    }

    /**
     * Returns false when any standard interface id appears on more than one row of the interface
     * grid; empty rows are ignored, so blank rows never count as repeats.
     */
    private Boolean checkRepeatStandardApi(IDataModel model, int entryCurrentRowIndex) {
        // 标准接口分录
        DynamicObject dynamicObject = model.getEntryEntity("apiassosettingentity").get(entryCurrentRowIndex);
        if (dynamicObject == null) {
            return true;
        }
        List<Long> list = new ArrayList<>(8);
        DynamicObjectCollection entryEntity = model.getEntryEntity("apiassosettingentity");
        for (DynamicObject dy : entryEntity) {
            DynamicObject standardapiDy = dy.getDynamicObject("standardapi");
            if (standardapiDy == null) {
                continue;
            } else {
                Long curStandardapiId = (Long)standardapiDy.getPkValue();
                list.add(curStandardapiId);
            }
        }
        Set<Long> set = new HashSet<>(list);
        if (list.size() != set.size()) {
            return false;
        }
        return true;
    }

    /**
     * Works only for one given row: with a null row index, or an empty org grid, the result is 0.
     * Codes are 0 valid, 1 overlap with other rows, 2 no link source, 3 link forbids sub-orgs for
     * this org.
     */
    private Integer checkOrg(DynamicObject dataEntity, DynamicObjectCollection orgentitys, Integer entryCurrentRowIndex) {
        if (CollectionUtils.isEmpty(orgentitys)) {
            return 0;
        }
        Map<Long, Boolean> entryOrgIdIncludeSubOrgMap = new HashMap<>(8);
        Map<Long, Boolean> curOrgIdIncludeSubOrgMap = new HashMap<>(8);

        // 当前行需要获取所有的下级组织，和其他行去重，看是否有交集
        Set<Long> curSubordinateOrgs = new HashSet<>(8);

        // 当前行
        DynamicObject orgentity = null;
        if (entryCurrentRowIndex != null) {
            orgentity = orgentitys.get(entryCurrentRowIndex);
        }
        // 当前的组织
        if (orgentity != null) {
            Boolean includesuborg = orgentity.getBoolean("includesuborg");
            DynamicObject curOrg = orgentity.getDynamicObject("companyorg");
            if (curOrg == null) {
                // A row whose org was just cleared has nothing to compare, so it counts as valid.
                return 0;
            }
            curOrgIdIncludeSubOrgMap.put((Long)curOrg.getPkValue(), includesuborg);
            // The current row's org is expanded through its own "include sub-orgs" flag into the
            // set that is then compared with the other rows.
            curSubordinateOrgs = PbdCreditUtils.getAllSubordinateOrgs(curOrgIdIncludeSubOrgMap, Boolean.FALSE);

            // 除当前行外的其他组织
            int startRowIndex = orgentitys.getStartRowIndex();
            Set<Long> entrySubordinateOrgs = new HashSet<>(8);
            for (DynamicObject dy : orgentitys) {
                DynamicObject companyorg = dy.getDynamicObject("companyorg");
                if (entryCurrentRowIndex != null && curOrg.equals(companyorg)
                    && startRowIndex == entryCurrentRowIndex) {
                    startRowIndex++;
                    continue;
                }
                Boolean includesuborg1 = dy.getBoolean("includesuborg");
                if (companyorg != null) {
                    // Keyed by org id, so when two other rows share an org the later row's
                    // "include sub-orgs" flag is the one expanded.
                    entryOrgIdIncludeSubOrgMap.put((Long)companyorg.getPkValue(), includesuborg1);
                }
                startRowIndex++;
            }
            entrySubordinateOrgs = PbdCreditUtils.getAllSubordinateOrgs(entryOrgIdIncludeSubOrgMap, Boolean.FALSE);

            // 获取分录除当前行的数据和当前行求交集
            if (!CollectionUtils.isEmpty(curSubordinateOrgs)) {
                // 没有交集则true
                boolean flag = Collections.disjoint(curSubordinateOrgs, entrySubordinateOrgs);
                if (flag == false) {
                    return 1;
                }
            }

            // 添加控制：当当前数据在单据头选择连接配置,并且选择下级的时候,判断连接配置单据中的包含子级是否是勾选
            if (!includesuborg) {
                // 如果本身没有勾选包含子级的复选框，就不需要后面的判断了
                return 0;
            }
            DynamicObject source = dataEntity.getDynamicObject("link");
            // PbdCreditPluginUtils.getLinkSource resolves the header link; a null result gives 2.
            DynamicObject linkSource = PbdCreditPluginUtils.getLinkSource(source);
            // 连接配置在单据头没有填写
            if (linkSource == null) {
                return 2;
            }

            // 连接配置中的组织分录集合
            Map<Long, Boolean> entryOrgIdIncludeSubOrgMapLink = PbdCreditUtils.getOrgEntityMap(linkSource);

            DynamicObject companyorgDy = orgentity.getDynamicObject("companyorg");
            if (null != companyorgDy) {
                Long orgId = (Long)companyorgDy.getPkValue();
                Boolean linkIncludeSubOrg = entryOrgIdIncludeSubOrgMapLink.get(orgId);
                // 连接配置不支持下级的业务方案
                if (linkIncludeSubOrg != null && linkIncludeSubOrg == false) {
                    return 3;
                }
            }
        }
        return 0;
    }

    /**
     * 集团统一字段触发插件限制
     */
    private void wholegroupCheck(IDataModel model, IFormView view) {
        // 获取当前实体对象
        DynamicObject dataEntity = model.getDataEntity();
        // 集团统一字段
        Boolean wholegroup = dataEntity.getBoolean("wholegroup");
        DynamicObject source = dataEntity.getDynamicObject("link");
        DynamicObject linkSource = PbdCreditPluginUtils.getLinkSource(source);
        // Only ticking is checked; unticking goes straight to the panel update below.
        if (wholegroup) {// 如果集团统一字段选中
            // 需要判断如果连接配置选择集团统一字段未选中,集团统一字段不允许选择
            if (linkSource == null) {
                // 如果在单据头没有选择连接配置则，将原集团统一字段的值取反,并且给予用户提示
                this.getModel().setValue("wholegroup", !wholegroup);
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择连接配置。", "PbdServiceProgrammeEditPlugin_2", "scm-pbd-formplugin"));
                return;
            }
            Boolean wholegroupLink = linkSource.getBoolean("wholegroup");
            // The programme may be group-wide only if its link is group-wide; otherwise the tick
            // is undone with a tip.
            if (wholegroup && !wholegroupLink) {
                this.getModel().setValue("wholegroup", false);
                this.getView().showTipNotification(ResManager.loadKDString("连接配置不支持集团统一的业务方案。",
                    "PbdServiceProgrammeEditPlugin_3", "scm-pbd-formplugin"));
                return;
            }
        }
        // 页面分录显示情况
        orgVisiable(model, view);
        view.updateView("orgentity");
    }

    /**
     * 控制页面上组织分录显示情况
     */
    private void orgVisiable(IDataModel model, IFormView view) {
        // Ticking "wholegroup" deletes every org row, so unticking later shows an empty panel
        // rather than the earlier rows.
        Boolean wholegroup = model.getDataEntity().getBoolean("wholegroup");
        // 适用组织
        if (wholegroup) {// 如果集团统一字段被选中,适用组织分录设置为非可见,并且清除该分录下的所有数据
            this.getView().setVisible(false, "pl_orgentity");
            model.deleteEntryData("orgentity");
        } else {
            this.getView().setVisible(true, "pl_orgentity");
        }
    }

    /**
     * 给操作人下拉框赋值
     */
    private void setOperator(IDataModel model, IFormView view, boolean isinit) {
        // With isinit true the stored operator is passed so the rebuilt combo keeps the saved
        // choice after loading; otherwise the combo is rebuilt with no value.
        DynamicObject dy = model.getDataEntity();
        if (isinit) {// 操作人初始化数据
            String operator = dy.getString("operator");
            PbdCreditPluginUtils.setBillOpratorItems(view, model, dy, operator);
        } else {
            PbdCreditPluginUtils.setBillOpratorItems(view, model, dy, null);
        }
    }

    /**
     * 给名称字段赋值
     */
    private void setOperatorName(IDataModel model, IFormView view) {
        // Copies the caption of the combo item whose value equals the stored operator into
        // "operatorname". With no bill entity, no items or no matching item the name is left
        // unchanged.
        DynamicObject dy = model.getDataEntity();
        DynamicObject billentity = dy.getDynamicObject("billentity");
        if (null == billentity) {
            return;
        }
        String entityName = billentity.getString("number");
        // The bill entity's "number" selects which operator choices are looked up.
        List<ComboItem> combList = PbdCreditPluginUtils.getOpertorConList(dy, entityName);
        if (!CollectionUtils.isEmpty(combList)) {
            String operator = dy.getString("operator");
            Optional<ComboItem> findFirst =
                combList.stream().filter(c -> c.getValue().equals(operator)).findFirst();
            if (findFirst.isPresent()) {
                model.setValue("operatorname", findFirst.get().getCaption().getLocaleValue());
            }
        }
    }

    /**
     * Failed or result-less operations are ignored, so the rule page opens only after "ruleconfig"
     * itself succeeds.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        if (null == result || result.isSuccess() == false) {
            return;
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String operationKey = args.getOperateKey();
        switch (operationKey) {
            case "ruleconfig":// 业务规则配置按钮
                DynamicObject dy = model.getDataEntity();
                boolean ispreinsdata = dy.getBoolean("ispreinsdata");
                // With "ispreinsdata" set the page opens at once; otherwise an OK/Cancel prompt
                // asks first, and confirmCallBack opens the page.
                if (ispreinsdata) {// 如果预埋数据为选中
                    this.openServiceRule(model, view);
                } else {
                    view.showConfirm(ResManager.loadKDString("请先保存数据再进行业务规则配置。",
                        "PbdServiceProgrammeEditPlugin_0", "scm-pbd-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(RULECONFIG_COMFIRM));
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (RULECONFIG_COMFIRM.equals(callBackId)) {// 业务规则配置确认框回调
            // Opens the page only when the closed box reports a result equal to
            // MessageBoxResult.Yes; any other result does nothing.
            if (event.getResult().compareTo(MessageBoxResult.Yes) == 0) {// 如果用户确认要进行操作
                this.openServiceRule(model, view);
            }
        }
    }

    /**
     * 打开业务规则页面函数
     */
    private void openServiceRule(IDataModel model, IFormView view) {
        // Passes the first selected interface row, or null when nothing is selected, plus a
        // one-item list holding the current bill's pk, to PbdCreditPluginUtils.toServiceRule.
        EntryGrid grid = view.getControl("apiassosettingentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObject entityDy = null;
        if (null != selectRows) {
            if (selectRows.length > 0) {
                // 获取分录选中的当前行
                int row = selectRows[0];
                // 获取分录实体
                DynamicObjectCollection entryEntitys = model.getEntryEntity("apiassosettingentity");
                entityDy = entryEntitys.get(row);
            }
        }

        CloseCallBack callback = new CloseCallBack(this, PBD_SERVICE_RULE_CALLBACK);
        DynamicObject dy = model.getDataEntity();
        List<Object> billids = new ArrayList<Object>(8);
        billids.add(dy.getPkValue());
        PbdCreditPluginUtils.toServiceRule(view, billids, entityDy, callback);
    }

    /**
     * 载入连接配置中适用组织数据和集团统一字段的值
     */
    private void loadLinkData(IDataModel model, IFormView view) {
        // Copies "wholegroup" and the org rows from the chosen link record; a cleared link only
        // deletes the org rows and leaves "wholegroup" as it was.
        DynamicObject source = model.getDataEntity().getDynamicObject("link");
        if (source == null) {
            model.deleteEntryData("orgentity");
            return;
        }
        Long pkValue = (Long)source.getPkValue();
        // The link record is loaded again by pk from "pbd_credit_link", and its values, not those
        // on the form's reference, are copied.
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pkValue, "pbd_credit_link");
        // 不存在连接配置清空适用组织
        if (loadSingle == null) {
            // A pk that no longer loads is treated like a cleared link.
            model.deleteEntryData("orgentity");
            return;
        }
        // The writes below are wrapped in beginInit/endInit, and propertyChanged refreshes
        // "orgentity" and "wholegroup" once loadLinkData returns.
        model.beginInit();
        // 同步集团统一字段
        Boolean wholegroup = loadSingle.getBoolean("wholegroup");
        model.setValue("wholegroup", wholegroup);
        // 页面分录显示情况
        if (wholegroup) {
            getView().setVisible(false, "pl_orgentity");
        } else {
            getView().setVisible(true, "pl_orgentity");
        }

        // 适用组织
        DynamicObjectCollection orgentity = loadSingle.getDynamicObjectCollection("orgentity");
        // A link with no org rows leaves the programme's current org rows as they are; otherwise
        // they are all replaced.
        if (!orgentity.isEmpty()) {
            // 清空原有的适用组织
            model.deleteEntryData("orgentity");
            for (DynamicObject dy : orgentity) {
                DynamicObject companyorg = dy.getDynamicObject("companyorg");
                Boolean includesuborg = dy.getBoolean("includesuborg");
                // One new row is made for each link row, even when that row has no company org, so
                // the row counts always match.
                int row = model.createNewEntryRow("orgentity");
                if (companyorg != null) {
                    model.setValue("companyorg", companyorg.getPkValue(), row);
                }
                if (includesuborg != null) {
                    model.setValue("includesuborg", includesuborg, row);
                }
            }
        }
        // Closes the init block opened before "wholegroup" was written.
        model.endInit();
    }

}
