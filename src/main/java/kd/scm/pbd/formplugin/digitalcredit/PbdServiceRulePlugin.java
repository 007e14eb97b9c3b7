/*
 * Edits business rule settings for the API association rows of one or more service programmes, one
 * row at a time, and stores each row's settings as a pbd_service_rule_config record whose id is
 * that row's id. When the form opens it locks each programme and builds a tree with a node for
 * each row that has both a standard and a platform API. It also caches each such row's standard
 * input and output fields in the page cache, then loads the selected row. Clicking another node
 * saves the current row first and then loads the new one. Field pickers open a modal form, and
 * closedCallBack writes the chosen field back into the entry row. All shared state lives in
 * page-cache keys built from the format strings below plus the page id.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CodeRuleUtil;
import kd.scm.common.util.MutexUtil;
import kd.scm.pbd.common.entity.FieldProp;
import kd.scm.pbd.common.utils.FieldPropUtils;
import kd.scm.pbd.formplugin.util.MetadataUtils;
import kd.scm.pbd.formplugin.util.PbdCreditPluginUtils;

/**
 * 业务规则插件
 */
public class PbdServiceRulePlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {

    /**
     * Used to log the JSON written to the page cache for the bill entity's fields and for each
     * row's standard fields.
     */
    private static final Log log = LogFactory.getLog(PbdServiceRulePlugin.class.getName());

    /**
     * Key format of two parts. %S upper-cases its argument, so "curEntityId" with page id abc
     * gives pbd_service_rule_CURENTITYID_ABC. It holds the current row id ("curEntityId") and the
     * locked programme ids ("billId"). With a row id as its first part, it holds that row's
     * programme id.
     */
    protected static String poped_flag = "pbd_service_rule_%S_%S";
    // 标准接口数据
    protected static String standard_data = "pbd_service_rule_standard_data_%S_%S_%S";
    /**
     * Key format for the JSON map from standard field key to metadata field class, built from the
     * same three parts as standard_data: row id, entry name (inputsentity or outputsentity) and
     * page id. cacheFieldProp writes it and getClassesType reads it.
     */
    protected static String standard_class = "pbd_service_rule_standard_class_%S_%S_%S";
    /**
     * Used only with "billentityfield", which gives one key per page for the bill entity's field
     * list. putBillEntityFieldCache writes that list and getCheckBillEntryField reads it.
     */
    protected static String billentity_field = "pbd_service_rule_%S_%S";
    // 记录全局列表页面单据是否是预置数据，如果是预置数据，不能修改，菜单置灰
    protected static String ispreinsdata = "pbd_service_rule_ispreinsdata_%S_%S";
    
    /**
     * Name under which closedCallBack reads the chosen field key from the picker's return data.
     */
    private static final String KEY = "key";
    /**
     * Passed to the picker as a custom parameter holding the entry row index. updateEntity reads
     * the row back from the return data under the same name.
     */
    private static final String ROW = "$row";
    /**
     * First entry of the key list in putBillEntityFieldCache, placed ahead of the keys of the
     * bill's entry entities.
     */
    private static final String BILL = "bill";
    /**
     * Callback id of the confirm box that loadEntityData shows when the saved ruletype differs
     * from the form's ruletype. confirmCallBack matches on it.
     */
    private static final String RULETYPECHANGE_COMFIRM = "RULETYPECHANGE_COMFIRM";

    /**
     * Subscribes to node clicks on tv_rules, to item clicks on the tbmain and baritemap toolbars,
     * and to clicks on the eight picker fields that click() handles. No node-check listener is
     * added here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getView().getControl("tv_rules");
        tree.addTreeNodeClickListener(this);
        
        this.addItemClickListeners("tbmain", "baritemap");
        this.addClickListeners("inputsourcefielddesc", "inputtargetfieldname", "outputsourcefielddesc",
                "outputtargetfieldname", "inputsrcrulefielddesc", "inputtarrulefieldname", "outputsrcrulefielddesc",
                "outputtarrulefieldname");
    }

    /**
     * Runs when the form opens. It validates the billid parameter, loads and locks the programmes,
     * builds the tree and fills the form for the chosen row. A missing parameter, a null billid
     * value or no loaded programme each raise the same business error before any lock is taken.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        IFormView view = getView();
        IPageCache cache = getPageCache();
        // customParams must hold billid as a list of programme ids. entryid is optional and names
        // the API row to open first.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams == null || !customParams.containsKey("billid")) {
            throw new KDBizException(ResManager.loadKDString("请选择业务规则。", "PbdServiceRulePlugin_0", "scm-pbd-formplugin", new Object[0]));
        }
        
        // A billid value that is not a List fails this cast with a ClassCastException instead of
        // the business error.
        List<Object> billIds = (List<Object>) customParams.get("billid");
        if (billIds == null) {
            throw new KDBizException(ResManager.loadKDString("请选择业务规则。", "PbdServiceRulePlugin_0", "scm-pbd-formplugin", new Object[0]));
        }
        List<DynamicObject> loads = getServiceProgrammes(billIds);
        if (CollectionUtils.isEmpty(loads)) {
            throw new KDBizException(ResManager.loadKDString("请选择业务规则。", "PbdServiceRulePlugin_0", "scm-pbd-formplugin", new Object[0]));
        }
        
        // Ids are collected after each lock taken. If a later request fails, the ids locked so far
        // are cached under "billid" first, so pageRelease releases them.
        List<Object> billIdMutexs = new ArrayList<>(8);
        for (DynamicObject load : loads) {
        	// 增加互斥逻辑
        	boolean request = MutexUtil.request(load.getPkValue().toString(), "pbd_service_programme", "ruleconfig");
            if (!request) {
                getPageCache().put("billid", JSONArray.toJSONString(billIdMutexs));
                String name = load.getString("name");
                throw new KDBizException(ResManager.loadResFormat(
                		ResManager.loadKDString("%1正在进行业务规则配置，请稍后再试。", "PbdServiceRulePlugin_11", "scm-pbd-formplugin", new Object[0]),
                		"PbdServiceRulePlugin_0", "scm-pbd-formplugin", new Object[] { name }));
            }
            billIdMutexs.add(load.getPkValue());
		}
		
		// Once every lock is held, the full requested id list replaces the partial one, and
		// pageRelease releases from it.
		getPageCache().put("billid", JSONArray.toJSONString(billIds));
        String billIdCacheKey = String.format(poped_flag, "billId", getView().getPageId());
        // treeNodeClick reloads the programmes from this list on every node click, so only
        // programmes that were loaded and locked here take part later.
        cache.put(billIdCacheKey, JSON.toJSONString(billIdMutexs));
        Object entityId = customParams.get("entryid");
        // buildTree caches the row-to-programme ids, the preset flags and the standard fields that
        // loadData, setDisableBtn and the pickers read, so it must run before them. When no
        // entryid was passed, it writes the first row's id into customParams.
        buildTree(cache, loads, entityId, customParams);
        // buildTree changes only its own copy of entityId, so the id it chose is read back from
        // customParams. Every programme has at least one row, because buildTree throws otherwise,
        // so entityId is set whenever execution reaches here.
        if (entityId == null) {
            entityId = customParams.get("entryid");
        }
        loadData(cache, model, view, loads, entityId);
        if (entityId != null) {
        	// The current row id must be cached before loadEntityData. That call may reach
        	// fillData, which reads the current row's cached fields through this key.
        	String curEntityIdCacheKey = String.format(poped_flag, "curEntityId", getView().getPageId());
        	String curEntityId = String.valueOf(entityId);
            cache.put(curEntityIdCacheKey, curEntityId);
            loadEntityData(entityId);
            setDisableBtn(cache, entityId);
        }
        view.updateView();
    }
 
	/**
	 * Enables the baritemap toolbar and the new and delete buttons of six entries unless the
	 * preset flag that buildTree cached for this row is "true". A row with no cached flag reads as
	 * null and counts as editable.
	 */
	private void setDisableBtn(IPageCache cache, Object entityId) {
		String ispreinsdataCacheKey = String.format(ispreinsdata,  entityId, getView().getPageId());
        String ispreinsdataStr = cache.get(ispreinsdataCacheKey);
		boolean enable = !"true".equals(ispreinsdataStr);
		getView().setEnable(enable, "baritemap");
		getView().setEnable(enable, "newentry_fin");
		getView().setEnable(enable, "deleteentry_fin");
		getView().setEnable(enable, "newentry_fout");
		getView().setEnable(enable, "deleteentry_fout");

		getView().setEnable(enable, "newentry_plug");
		getView().setEnable(enable, "deleteentry_plug");

		getView().setEnable(enable, "newentry_fincheck");
		getView().setEnable(enable, "deleteentry_fincheck");

		getView().setEnable(enable, "newentry_foutcheck");
		getView().setEnable(enable, "deleteentry_foutcheck");

		getView().setEnable(enable, "newentry_plugrule");
		getView().setEnable(enable, "deleteentry_plugrule");
		
	}

	/**
	 * Releases, when the page closes, the programme locks whose ids are listed under billid. It
	 * uses the same entity and operation names as MutexUtil.request in afterCreateNewData. An
	 * empty or missing list releases nothing.
	 */
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		String billIds = getPageCache().get("billid");
		if (StringUtils.isNotEmpty(billIds)) {
            getPageCache().remove(billIds);
            List<Object> billIdList = JSONArray.parseArray(billIds, Object.class);
            if (billIdList != null) {
                for (Object billId : billIdList) {
                	MutexUtil.release(billId.toString(), "pbd_service_programme", "ruleconfig");
                }
            }
        }
	}

	/**
	 * When a visible field description or name is cleared, this clears the hidden field key in the
	 * same row. For the four source descriptions it also clears the platform description.
	 * Non-empty changes leave those columns alone, because updateEntity already set them together.
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        ChangeData[] changeSets = e.getChangeSet();

        // 当字段改变时，清空字段Id的值
        switch (propertyName) {
        case "inputsrcrulefielddesc":
            doClearFieldValue("inputsrcrulefield", changeSets);
            doClearFieldValue("inputpaltrulefielddesc", changeSets);
            break;
        case "outputsrcrulefielddesc":
            doClearFieldValue("outputsrcrulefield", changeSets);
            doClearFieldValue("outputpaltrulefielddesc", changeSets);
            break;
        case "inputsourcefielddesc":
            doClearFieldValue("inputsourcefield", changeSets);
            doClearFieldValue("inputplatfielddesc", changeSets);
            break;
        case "outputsourcefielddesc":
            doClearFieldValue("outputsourcefield", changeSets);
            doClearFieldValue("outputplatfielddesc", changeSets);
            break;
        case "inputtarrulefieldname":
            doClearFieldValue("inputtarrulefield", changeSets);
            break;
        case "outputtarrulefieldname":
            doClearFieldValue("outputtarrulefield", changeSets);
            break;
        case "inputtargetfieldname":
            doClearFieldValue("inputtargetfield", changeSets);
            break;
        case "outputtargetfieldname":
            doClearFieldValue("outputtargetfield", changeSets);
            break;
        case "outputfieldformuladesc":
            doClearFieldValue("outputfieldformula", changeSets);
            break;
        default:
            break;
        }
    }

    /**
     * Acts only on empty new values: null, or a value whose string form is empty. For example,
     * clearing inputsourcefielddesc on row 2 sets inputsourcefield to null on row 2, and the
     * second call clears inputplatfielddesc on row 2. Each change is applied to its own row index.
     */
    private void doClearFieldValue(String key, ChangeData[] changeDatas) {
        for (ChangeData changeData : changeDatas) {
            Object newValue = changeData.getNewValue();
            if (newValue == null || StringUtils.isEmpty(changeData.getNewValue().toString())) {
                this.getModel().setValue(key, null, changeData.getRowIndex());
            }
        }
    }

    /**
     * 不同接口用途
     * 
     * @param pageCache
     */
    private void ruletypeChange(IFormView view, IDataModel model, IPageCache pageCache, Boolean isReLoad) {
        // Switches the form between its two layouts by ruletype. B, C, D and E use the field-map
        // tab with inputsfieldmap, outputsfieldmap and pluginpolicyfield. Any other value, null
        // included, uses the check-data tab with inputscheckdata, outputscheckdata and
        // pluginpolicyrule. The entries of the unused layout are always emptied. With isReLoad the
        // used layout is also cleared and refilled from the cached standard fields.
        String ruletype = model.getDataEntity().getString("ruletype");
        // The advconap_outfieldmap container is hidden only for C. fillData also leaves the output
        // entry empty for C.
        if(!"C".equals(ruletype)) {
        	getView().setVisible(true, "advconap_outfieldmap");
        }else {
        	getView().setVisible(false, "advconap_outfieldmap");
        }
        String pageId = view.getPageId();
        if (isCheckRule(ruletype)) {// 校验规则
            model.deleteEntryData("inputscheckdata");
            model.deleteEntryData("outputscheckdata");
            model.deleteEntryData("pluginpolicyrule");


            // Only the design tab of the chosen layout is enabled, and that tab is also made
            // active.
            view.setEnable(true, "tbpage_fieldmap");
            view.setEnable(false, "tbpage_checkdata");

            // 跳转至字段映射页签
            Tab designTab = view.getControl("tbctrl_design");
            designTab.activeTab("tbpage_fieldmap");
            // Without isReLoad, the rows that loadEntityData just copied from the saved record
            // stay. With it, the plugin rows are dropped and the input and output rows are
            // rebuilt, replacing whatever the form held.
            if (isReLoad) {
                model.deleteEntryData("pluginpolicyfield");
                fillData(model, pageCache, pageId, "inputsfieldmap", "outputsfieldmap", ruletype);
            }

        } else if (!isCheckRule(ruletype)) {// 数据校验

            model.deleteEntryData("inputsfieldmap");
            model.deleteEntryData("outputsfieldmap");
            model.deleteEntryData("pluginpolicyfield");

            view.setEnable(false, "tbpage_fieldmap");
            view.setEnable(true, "tbpage_checkdata");

            // 跳转至自定义校验页签
            Tab designTab = view.getControl("tbctrl_design");
            designTab.activeTab("tbpage_checkdata");
            if (isReLoad) {
                model.deleteEntryData("pluginpolicyrule");
                fillData(model, pageCache, pageId, "inputscheckdata", "outputscheckdata", ruletype);
            }
        }
    }

    /**
     * True for B, C, D and E; null and any other code give false. Save, load and ruletypeChange
     * all use it to choose which three entries are read and written, so the entries saved for a
     * row follow its ruletype.
     */
    private boolean isCheckRule(String ruletype) {
        return "B".equals(ruletype) || "C".equals(ruletype) || "D".equals(ruletype) || "E".equals(ruletype);
    }

    /**
     * Rebuilds one input entry, and for B and D one output entry, from the current row's cached
     * standard fields. getCacheFieldProp raises a business error when a list is missing. The input
     * entry is already refilled before the output lookup runs, so a failure on the output side
     * leaves the input rows in place and the output entry empty.
     */
    private void fillData(IDataModel model, IPageCache pageCache, String pageId, String inEntityKey,
            String outEntityKey, String ruletype) {
        model.deleteEntryData(inEntityKey);
        List<FieldProp> inputsFieldProps = getCacheFieldProp(pageCache, "inputsentity", pageId);
        updateEntryEntityModel(model, inEntityKey, inputsFieldProps, 0);

        model.deleteEntryData(outEntityKey);
        if ("B".equals(ruletype) || "D".equals(ruletype)) {
            List<FieldProp> outputsFieldProps = getCacheFieldProp(pageCache, "outputsentity",
                    pageId);
            updateEntryEntityModel(model, outEntityKey, outputsFieldProps, 0);
        }
    }

    /**
     * Adds one entry row per field prop, each field once, parents first and each child under its
     * parent, in the order the fields are first reached: a parent reached through its child comes
     * at that point. A child whose parent id is not in the list is dropped without any row, and
     * so is everything under it. The rowIndex argument is not read; row numbers always start at 0.
     */
    private void updateEntryEntityModel(IDataModel model, String entryentity, List<FieldProp> fieldProps, int rowIndex) {
        List<Long> pkIds = new ArrayList<>(8);
        // An empty or null field list returns before any row is created, leaving the entry as the
        // caller cleared it.
        if (CollectionUtils.isEmpty(fieldProps)) {
            return;
        }
        TableValueSetter vs = new TableValueSetter();
        List<FieldProp> reached = new ArrayList<>(8);
        for (FieldProp prop : fieldProps) {
            // The first pass orders the fields so that each parent comes before its children. The
            // second pass walks that order down from the roots to assign row numbers.
            reachStandardData(fieldProps, prop, reached);
        }
        // Roots are fields whose parent id is "0". cacheFieldProp produces that string from a zero
        // pid.
        setStandardTree(vs, entryentity, reached, "0", pkIds, 0);

        ((AbstractFormDataModel) model).batchCreateNewEntryRow(entryentity, vs);
    }

    /**
     * Works depth first. Before a field is added, its parent is added, found by matching the
     * field's parent id against the ids in the full list, and that parent's own parent before it.
     * For fields P (parent 0) and C (parent P) given in the order C, P, reached becomes P, C.
     * Parent links must not form a cycle: a field counts as reached only after its ancestors, so a
     * cycle would recurse without end.
     */
    private void reachStandardData(List<FieldProp> fieldProps, FieldProp prop, List<FieldProp> reached) {
        if (!reached.contains(prop)) {
            fieldProps.stream().filter(f -> f.getId().equals(prop.getParentId())).findAny()
                    .ifPresent(parent -> reachStandardData(fieldProps, parent, reached));
            reached.add(prop);
        }
    }

    /**
     * A pre-order walk that numbers rows. Each field whose parent id matches gets the current row,
     * its subtree follows from the next row, and the method returns the next free row. With roots
     * P1 (children C1 and C2) and P2, the rows are P1 0, C1 1, C2 2 and P2 3, and the top call
     * returns 4.
     */
    private int setStandardTree(TableValueSetter vs, String entryentity, List<FieldProp> fieldProps, String parentId,
            List<Long> pkIds, int rowCount) {
        for (FieldProp prop : fieldProps) {
            if (prop.getParentId().equals(parentId)) {
                // The key is rewritten in place on the FieldProp in the list. Parents are
                // rewritten before their children are visited, so any parent key the helper reads
                // from the list is already rewritten.
                prop.setKey(FieldPropUtils.updateKeyIncludeParentKey(fieldProps, prop, prop.getKey()));
                setStandardData(vs, entryentity, prop, pkIds, rowCount);
                rowCount = setStandardTree(vs, entryentity, fieldProps, prop.getId(), pkIds, rowCount + 1);
            }
        }
        return rowCount;
    }

    /**
     * Writes one field into row rowCount of the batch. The key, name and thirdfieldname go to the
     * entry's own source, description and platform columns, and the type column is set to "0". An
     * entry name other than the four handled writes nothing, but the id is still parsed and
     * recorded.
     */
    private void setStandardData(TableValueSetter vs, String entryentity, FieldProp prop, List<Long> pkIds,
            int rowCount) {
        if (prop == null) {
            return;
        }
        // The id must parse as a long. cacheFieldProp builds every id from a Long primary key.
        Long id = Long.parseLong(prop.getId());
        pkIds.add(id);
        String key = prop.getKey();
        String name = prop.getName();
        String thirdfieldname = prop.getThirdfieldname();
        if (entryentity.equals("inputsfieldmap")) {
            vs.set("inputsourcefield", key, rowCount);
            vs.set("inputsourcefielddesc", name, rowCount);
            vs.set("inputfieldtype", "0", rowCount);
            vs.set("inputplatfielddesc", thirdfieldname, rowCount);
        } else if (entryentity.equals("outputsfieldmap")) {
            vs.set("outputsourcefield", key, rowCount);
            vs.set("outputsourcefielddesc", name, rowCount);
            vs.set("outputfieldtype", "0", rowCount);
            vs.set("outputplatfielddesc", thirdfieldname, rowCount);
        } else if (entryentity.equals("inputscheckdata")) {
            vs.set("inputsrcrulefield", key, rowCount);
            vs.set("inputsrcrulefielddesc", name, rowCount);
            vs.set("inputruletype", "0", rowCount);
            vs.set("inputpaltrulefielddesc", thirdfieldname, rowCount);
        } else if (entryentity.equals("outputscheckdata")) {
            vs.set("outputsrcrulefield", key, rowCount);
            vs.set("outputsrcrulefielddesc", name, rowCount);
            vs.set("outputruletype", "0", rowCount);
            vs.set("outputpaltrulefielddesc", thirdfieldname, rowCount);
        }
    }

    /**
     * Builds a root node "0" labelled with the localized "All" text, plus one child for each API
     * row that has both a standard and a platform API. Each child's title joins the group,
     * programme name, bill entity, operator name and standard API name with underscores. For each
     * such row it caches the standard fields, the row's programme id and the programme's preset
     * flag. A programme with no API rows raises the business error.
     */
    private void buildTree(IPageCache cache, List<DynamicObject> loads, Object entityId,
            Map<String, Object> customParams) {
        TreeNode treeNode = new TreeNode("", "0", ResManager.loadKDString("全部", "PbdServiceRulePlugin_3", "scm-pbd-formplugin", new Object[0]), true);
        TreeNode curNode = null;
        int rowindex = 0;
        for (DynamicObject load : loads) { 
        	DynamicObjectCollection apiassosettingentitys = load
                    .getDynamicObjectCollection("apiassosettingentity");
            if (CollectionUtils.isEmpty(apiassosettingentitys)) {
                throw new KDBizException(ResManager.loadKDString("请选择业务规则。", "PbdServiceRulePlugin_0", "scm-pbd-formplugin", new Object[0]));
            }
            // Every programme needs a group and a bill entity, because their names are read
            // without a null check.
            DynamicObject group = load.getDynamicObject("group");
            String groupName = group.getString("name");
            DynamicObject billentity = load.getDynamicObject("billentity");
            String billEntityName = billentity.getString("name");
            
            String operator = load.getString("operatorname");
            String name = load.getString("name");
			for (DynamicObject dy : apiassosettingentitys) {
                // The first row seen becomes the default before the API checks below run, so the
                // default can be a row that gets no node. Later rows cannot replace it, because
                // entityId is no longer null.
                if (rowindex == 0 && entityId == null) {
                    entityId = dy.getPkValue();
                    customParams.put("entryid", String.valueOf(dy.getPkValue()));
                }
                DynamicObject standardapi = dy.getDynamicObject("standardapi");
                // Rows missing either API get no tree node and no cached fields, preset flag or
                // programme id.
                if (standardapi == null) {
                    continue;
                }
                DynamicObject platformapi = dy.getDynamicObject("platformapi");
                if (platformapi == null) {
                    continue;
                }
				cacheStandardData(standardapi, platformapi, String.valueOf(dy.getPkValue()));
                String standardapiName = standardapi.getString("name");
                String treeTitle = groupName + "_" + name + "_" + billEntityName + "_" + operator + "_" + standardapiName;
                TreeNode childNode = new TreeNode("0", String.valueOf(dy.getPkValue()), treeTitle);
                treeNode.addChild(childNode);
                // The focused node is chosen by equals on the raw primary key object, not on its
                // string form as in the cache keys.
                if (dy.getPkValue().equals(entityId)) {
                    curNode = childNode;
                }
                // Maps the row id to its programme id. loadData uses it to find the row's
                // programme, and save stores it as billid.
                String entityIdCacheKey = String.format(poped_flag, String.valueOf(dy.getPkValue()), getView().getPageId());
                cache.put(entityIdCacheKey, String.valueOf(load.getPkValue()));
                
                // 预置数据不能修改
                String ispreinsdataCacheKey = String.format(ispreinsdata,  dy.getPkValue(), getView().getPageId());
                // This local variable hides the static key format of the same name. The key was
                // already built on the line above.
                boolean ispreinsdata = load.getBoolean("ispreinsdata");
                getPageCache().put(ispreinsdataCacheKey, String.valueOf(ispreinsdata));
                rowindex++;
            }
        }
        // The tree is added and expanded under the root id "0". Focus is set only when a node
        // matched entityId.
        TreeView tree = (TreeView) getView().getControl("tv_rules");
        tree.addNode(treeNode);
        tree.expand("0");
        if (curNode != null) {
            tree.focusNode(curNode);
        }
    }

    /**
     * Fills the header fields for one API row. With no entityId it uses the first row of the first
     * programme. Otherwise it finds the programme through the row-to-programme cache and falls
     * back to the first programme when the id is not cached or not among loads. It then finds the
     * row by comparing string forms. If no row matches, only the programme-level fields are set.
     * Either way it refreshes the bill field cache for that programme's bill entity.
     */
    private void loadData(IPageCache cache, IDataModel model, IFormView view, List<DynamicObject> loads,
            Object entityId) {
        model.beginInit();
        if (entityId == null) {
            DynamicObject load = loads.get(0);
            DynamicObjectCollection apiassosettingentitys = load.getDynamicObjectCollection("apiassosettingentity");
            if (!CollectionUtils.isEmpty(apiassosettingentitys)) {
                DynamicObject apiassosettingentitydy = apiassosettingentitys.get(0);
                setData(model, view, load, apiassosettingentitydy);
                putBillEntityFieldCache(load.getDynamicObject("billentity"));
            }

        } else {
            DynamicObject load = null;
            // entityId is formatted with %S, which upper-cases its string form, so the result
            // equals the key buildTree wrote for the same row.
            String entityIdCacheKey = String.format(poped_flag, entityId, getView().getPageId());
            String billId = cache.get(entityIdCacheKey);
            if (billId == null) {
                load = loads.get(0);
            } else {
                Optional<DynamicObject> findCurDy = loads.stream()
                        .filter(a -> String.valueOf(a.getPkValue()).equals(billId)).findFirst();
                if (findCurDy.isPresent()) {
                    load = findCurDy.get();
                } else {
                    load = loads.get(0);
                }
            }

            DynamicObjectCollection apiassosettingentitys = load.getDynamicObjectCollection("apiassosettingentity");
            Optional<DynamicObject> findCur = apiassosettingentitys.stream()
                    .filter(a -> String.valueOf(a.getPkValue()).equals(String.valueOf(entityId))).findFirst();
            DynamicObject apiassosettingentitydy = null;
            if (findCur.isPresent()) {
                apiassosettingentitydy = findCur.get();
            }
            setData(model, view, load, apiassosettingentitydy);
            putBillEntityFieldCache(load.getDynamicObject("billentity"));
        }
        model.endInit();
    }

    /**
     * Copies the bill entity, trigger type and operator name from the programme and lets
     * PbdCreditPluginUtils.setBillOpratorItems handle the operator. From the row it copies the
     * standard API, the platform API, and apipurpose into ruletype. loadEntityData compares the
     * ruletype set here with the saved record.
     */
    private void setData(IDataModel model, IFormView view, DynamicObject load, DynamicObject apiassosettingentitydy) {
        DynamicObject billentity = load.getDynamicObject("billentity");
        String operatorname = load.getString("operatorname");
        String operator = load.getString("operator");
        String triggertype = load.getString("triggertype");
        if (billentity != null) {
            model.setValue("billentity", billentity.getPkValue());
        }
        model.setValue("triggertype", triggertype);
        model.setValue("operatorname", operatorname);
        PbdCreditPluginUtils.setBillOpratorItems(view, model, load, operator);
        if (apiassosettingentitydy != null) {
            DynamicObject standardapi = apiassosettingentitydy.getDynamicObject("standardapi");
            DynamicObject platformapi = apiassosettingentitydy.getDynamicObject("platformapi");
            if (standardapi != null) {
                model.setValue("standardapi", standardapi.getPkValue());
            }
            if (platformapi != null) {
                model.setValue("platformapi", platformapi.getPkValue());
            }

            String apipurpose = apiassosettingentitydy.getString("apipurpose");
            model.setValue("ruletype", apipurpose);
        }
    }

    /**
     * Collects field props for the bill entity's form. The BILL entry plus the keys of the form's
     * entry entities choose which controls MetadataUtils gathers, and the entry entities
     * themselves are appended as props. The list is stored as JSON under one key per page, so each
     * call replaces the previous bill's fields. Target-field pickers read it through
     * getCheckBillEntryField.
     */
    private void putBillEntityFieldCache(DynamicObject billentity) {
        String entityKey = billentity.getString("number");
        FormMetadata formmeta = MetadataUtils.getFormMetaData(entityKey);
        List<FieldProp> entityAps = MetadataUtils.getEntityAp(formmeta);
        List<String> asList = new ArrayList<>(8);
        asList.add(BILL);
        for (FieldProp entity : entityAps) {
            asList.add(entity.getKey());
        }
        Map<String, List<ControlAp<?>>> proAllEntitykey = MetadataUtils.getProEntitykey(formmeta, asList);
        List<FieldProp> allFieldProps = MetadataUtils.getProItemMap(proAllEntitykey);
        allFieldProps.addAll(entityAps);
        String fieldCacheKey = String.format(billentity_field, "billentityfield", getView().getPageId());
        log.info("业务调用方案单据或组件对应的缓存key:{},缓存值={}", fieldCacheKey, JSON.toJSONString(allFieldProps));
        getPageCache().put(fieldCacheKey, JSON.toJSONString(allFieldProps));
    }

    /**
     * Only a save operation with a successful result writes the rule record; a null or failed
     * result does nothing here. The source must be an AbstractOperate for the operation key cast.
     * treeNodeClick reaches this path by invoking save before it switches rows.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        IDataModel model = getModel();
        IFormView view = getView();
        IPageCache cache = getPageCache();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        String operationKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        switch (operationKey) {
        case "save":
            if (operationResult != null && operationResult.isSuccess()) {
                save(view, model, cache);
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("保存成功。", "PbdServiceRulePlugin_1", "scm-pbd-formplugin", new Object[0]));
            }
            break;
        default:
            break;
        }
    }

    /**
     * Writes the current row's settings to pbd_service_rule_config, using the row id as the record
     * id, so each API row has at most one rule record. An existing record is loaded and updated;
     * otherwise a new one is created. Only the three entries of the current ruletype's layout are
     * rewritten. The record's other three entries keep what they held when loaded.
     */
    private void save(IFormView view, IDataModel model, IPageCache cache) {
        DynamicObject dy = model.getDataEntity();
        String curEntityIdCacheKey = String.format(poped_flag, "curEntityId", view.getPageId());
        String curEntryId = cache.get(curEntityIdCacheKey);
        // No current row, or the root id "0", means there is nothing to save.
        if (StringUtils.isBlank(curEntryId) || "0".equals(curEntryId)) {
            return;
        }

        String entityIdCacheKey = String.format(poped_flag, curEntryId, view.getPageId());
        // The programme id that buildTree cached for this row. setBill stores it as billid.
        String curBillId = cache.get(entityIdCacheKey);

        DynamicObject[] loads = BusinessDataServiceHelper.load(new Object[] { curEntryId },
                EntityMetadataCache.getDataEntityType("pbd_service_rule_config"));
        DynamicObject saveDynamicObject = null;
        if (loads != null && loads.length != 0) {
            saveDynamicObject = loads[0];
        } else {
            saveDynamicObject = BusinessDataServiceHelper.newDynamicObject("pbd_service_rule_config");
        }
        // The header is copied before the entries so that the id, billid and entryid are set
        // whichever layout is saved.
        setBill(dy, curEntryId, curBillId, saveDynamicObject);
        String ruletype = dy.getString("ruletype");
        // Each set method below empties the record's entry and rebuilds it from the form rows. A
        // form row with an empty key column is not saved.
        if (isCheckRule(ruletype)) {// 校验规则
            DynamicObjectCollection inputsfieldmap = model
                    .getEntryEntity("inputsfieldmap");
            setInputsFieldMap(inputsfieldmap, model, saveDynamicObject);
            
            DynamicObjectCollection outputsfieldmap = model
                    .getEntryEntity("outputsfieldmap");
            setOutputsFieldMap(outputsfieldmap, model, saveDynamicObject);
            
            DynamicObjectCollection loadPluginpolicy = model
                    .getEntryEntity("pluginpolicyfield");
            setPluginPolicyField(loadPluginpolicy, getModel(), saveDynamicObject);

        } else if (!isCheckRule(ruletype)) {// 数据校验
        	
            DynamicObjectCollection inputscheckdata = model
                    .getEntryEntity("inputscheckdata");
            setInputsCheckData(inputscheckdata, model, saveDynamicObject);
            
            DynamicObjectCollection outputscheckdata = model
                    .getEntryEntity("outputscheckdata");
            setOutputsCheckData(outputscheckdata, model, saveDynamicObject);
            
            DynamicObjectCollection loadPluginpolicy = model
                    .getEntryEntity("pluginpolicyrule");
            setPluginPolicyRule(loadPluginpolicy, getModel(), saveDynamicObject);

        }
        // The rule record is saved on its own, after the form's save operation has already
        // succeeded.
        SaveServiceHelper.save(new DynamicObject[] { saveDynamicObject });

    }

    /**
     * Header values are copied only when present on the form, so an empty form value keeps the
     * loaded record's value. The id and entryid both take the row id, and billstatus is always set
     * to C. With no billno on the form, CodeRuleUtil.getCodeRule supplies one.
     */
    private void setBill(DynamicObject dy, String curEntryId, String curBillId, DynamicObject newDynamicObject) {
        newDynamicObject.set("id", curEntryId);
        DynamicObject standardapiDy = dy.getDynamicObject("standardapi");
        if (standardapiDy != null) {
            newDynamicObject.set("standardapi", standardapiDy.getPkValue());
        }
        DynamicObject platformapiDy = dy.getDynamicObject("platformapi");
        if (platformapiDy != null) {
            newDynamicObject.set("platformapi", platformapiDy.getPkValue());
        }
        DynamicObject billentityDy = dy.getDynamicObject("billentity");
        if (billentityDy != null) {
            newDynamicObject.set("billentity", billentityDy.getPkValue());
        }
        String triggertype = dy.getString("triggertype");
        if (triggertype != null) {
            newDynamicObject.set("triggertype", triggertype);
        }
        String operator = dy.getString("operator");
        if (operator != null) {
            newDynamicObject.set("operator", operator);
        }

        newDynamicObject.set("billid", curBillId);
        newDynamicObject.set("entryid", curEntryId);
        newDynamicObject.set("billstatus", "C");
        String billno = dy.getString("billno");
        if (StringUtils.isNotEmpty(billno)) {
            newDynamicObject.set("billno", billno);
        } else {
            String codeRule = CodeRuleUtil.getCodeRule("pbd_service_rule_config");
            newDynamicObject.set("billno", codeRule);
        }
        String ruletype = dy.getString("ruletype");
        if (StringUtils.isNotEmpty(ruletype)) {
            newDynamicObject.set("ruletype",ruletype); 
        } 
    }
    
    /**
     * Copies plugin rows between the form and the record in either direction. With saveBillDy set
     * (saving), the record's pluginpolicyfield entry is emptied and refilled from the form rows,
     * and each new row takes its id from the form's plfieldfentityid column. With saveBillDy null
     * (loading), saved rows become form rows, and plfieldfentityid keeps the saved row's id so a
     * later save writes the same id again. Rows with an empty class name are skipped both ways.
     */
    private void setPluginPolicyField(DynamicObjectCollection pluginpolicy, IDataModel model,
			DynamicObject saveBillDy) {
		if (pluginpolicy == null) {
            return;
        }
		
		DynamicObjectCollection saveEntityDy = null;
		if (saveBillDy != null) {
			saveEntityDy = saveBillDy.getDynamicObjectCollection("pluginpolicyfield");
			saveEntityDy.clear();
		}
		
		for (DynamicObject plugindy :pluginpolicy) {

			if (StringUtils.isEmpty(plugindy.getString("plclassnamefield"))) {
				continue;
			}
			DynamicObject addNew = getDynamicObject(model, saveEntityDy, plugindy, "pluginpolicyfield",
					"plfentityid");
			
			addNew.set("plclassnamefield", plugindy.get("plclassnamefield"));
			addNew.set("pldisplaynamefield", plugindy.get("pldisplaynamefield"));
			addNew.set("plisenablefield", plugindy.get("plisenablefield"));
			addNew.set("pldescriptionfield", plugindy.get("pldescriptionfield"));
			
			if (saveBillDy == null) {
				addNew.set("plfieldfentityid", plugindy.getPkValue());
			} else {
				addNew.set("id", plugindy.get("plfieldfentityid"));
			}
		}
		
	}
    
    /**
     * Does the same two-way copy as setPluginPolicyField for the pluginpolicyrule entry, with
     * plrulefentityid carrying the saved row id between load and save.
     */
    private void setPluginPolicyRule(DynamicObjectCollection pluginpolicy, IDataModel model,
			DynamicObject saveBillDy) {
		if (pluginpolicy == null) {
            return;
        }
		
		DynamicObjectCollection saveEntityDy = null;
		if (saveBillDy != null) {
			saveEntityDy = saveBillDy.getDynamicObjectCollection("pluginpolicyrule");
			saveEntityDy.clear();
		}
		
		for (DynamicObject plugindy :pluginpolicy) {

			if (StringUtils.isEmpty(plugindy.getString("plclassnamerule"))) {
				continue;
			}
			DynamicObject addNew = getDynamicObject(model, saveEntityDy, plugindy, "pluginpolicyrule",
					"plfentityid");
			
			addNew.set("plclassnamerule", plugindy.get("plclassnamerule"));
			addNew.set("pldisplaynamerule", plugindy.get("pldisplaynamerule"));
			addNew.set("plisenablerule", plugindy.get("plisenablerule"));
			addNew.set("pldescriptionrule", plugindy.get("pldescriptionrule"));
			
			if (saveBillDy == null) {
				addNew.set("plrulefentityid", plugindy.getPkValue());
			} else {
				addNew.set("id", plugindy.get("plrulefentityid"));
			}
		}
		
	}

	/**
	 * Does the two-way copy for outputscheckdata, keyed by the source rule field; rows without one
	 * are skipped. On loading, outputpaltrulefielddesc is rebuilt from the cached output fields
	 * because saving does not copy that column. The cached lookup runs on both paths, so a current
	 * row with no cached output fields raises the business error even during a save.
	 */
	private void setOutputsCheckData(DynamicObjectCollection outputscheckdata, IDataModel model,
            DynamicObject saveBillDy) {
        if (outputscheckdata == null) {
            return;
        }
        DynamicObjectCollection saveEntityDy = null;
        if (saveBillDy != null) {
            saveEntityDy = saveBillDy.getDynamicObjectCollection("outputscheckdata");
            saveEntityDy.clear();
        }
        IPageCache pageCache = getPageCache();
        List<FieldProp> fieldProps = getCacheFieldProp(pageCache, "outputsentity",
                pageCache.getPageId());
        for (DynamicObject outputsdy : outputscheckdata) {
            if (StringUtils.isEmpty(outputsdy.getString("outputsrcrulefield"))) {
                continue;
            }
            DynamicObject addNew = getDynamicObject(model, saveEntityDy, outputsdy, "outputscheckdata",
                    "outputsrcrulefentityid");
            addNew.set("outputsrcrulefield", outputsdy.get("outputsrcrulefield"));
            addNew.set("outputsrcrulefielddesc", outputsdy.get("outputsrcrulefielddesc"));
            addNew.set("outputruletype", outputsdy.get("outputruletype"));
            addNew.set("outputtarrulefield", outputsdy.get("outputtarrulefield"));
            addNew.set("outputtarrulefieldname", outputsdy.get("outputtarrulefieldname"));
            addNew.set("outputtarruletconstant", outputsdy.get("outputtarruletconstant"));
            addNew.set("outputruleremark", outputsdy.get("outputruleremark"));
            // Loading path: the form row remembers the saved row's id, and the platform
            // description is derived from the current standard fields instead of being read from
            // the record.
            if (saveBillDy == null) {
                addNew.set("outputsrcrulefentityid", outputsdy.getPkValue());

                Object value = outputsdy.get("outputsrcrulefield");
                setThirdFieldName(fieldProps, addNew, value, "outputpaltrulefielddesc"); 
            } else {
                addNew.set("id", outputsdy.get("outputsrcrulefentityid"));
            }

        }
    }

    /**
     * Looks up the field by the last dot-separated part of the stored key. For example,
     * "a.b.amount" searches for "amount", and a key with no dot is used whole. If
     * FieldPropUtils.findCheckedField finds nothing, the column is left unchanged. A null value
     * does nothing.
     */
    private void setThirdFieldName(List<FieldProp> fieldProps, DynamicObject addNew, Object value,String paltrulefielddesc) {
        if (value != null) {
                String[] split = value.toString().split("\\.");
                String key = value.toString();
                if(split.length > 1) {
                    key = split[split.length-1];
                }
                FieldProp fieldProp = FieldPropUtils.findCheckedField(null, key, fieldProps);
                if (fieldProp != null) {
                   addNew.set(paltrulefielddesc, fieldProp.getThirdfieldname());
                }
        }
    }

    /**
     * Does the same two-way copy as setOutputsCheckData for inputscheckdata. Rows are keyed by
     * inputsrcrulefield, the saved row id travels in inputsourcerulefentityid, and
     * inputpaltrulefielddesc is rebuilt from the cached input fields on loading only.
     */
    private void setInputsCheckData(DynamicObjectCollection inputscheckdata, IDataModel model,
            DynamicObject saveBillDy) {
        if (inputscheckdata == null) {
            return;
        }
        DynamicObjectCollection saveEntityDy = null;
        if (saveBillDy != null) {
            saveEntityDy = saveBillDy.getDynamicObjectCollection("inputscheckdata");
            saveEntityDy.clear();
        }
        IPageCache pageCache = getPageCache();
        List<FieldProp> fieldProps = getCacheFieldProp(pageCache, "inputsentity",
                pageCache.getPageId());
        for (DynamicObject inputsdy : inputscheckdata) {
            if (StringUtils.isEmpty(inputsdy.getString("inputsrcrulefield"))) {
                continue;
            }
            DynamicObject addNew = getDynamicObject(model, saveEntityDy, inputsdy, "inputscheckdata",
                    "inputsourcerulefentityid");
            addNew.set("inputsrcrulefield", inputsdy.get("inputsrcrulefield"));
            addNew.set("inputsrcrulefielddesc", inputsdy.get("inputsrcrulefielddesc"));
            addNew.set("inputruletype", inputsdy.get("inputruletype"));
            addNew.set("inputtarrulefield", inputsdy.get("inputtarrulefield"));
            addNew.set("inputtarrulefieldname", inputsdy.get("inputtarrulefieldname"));
            addNew.set("inputruleremark", inputsdy.get("inputruleremark"));
            addNew.set("inputtarruletconstant", inputsdy.get("inputtarruletconstant"));
            if (saveBillDy == null) {
                addNew.set("inputsourcerulefentityid", inputsdy.getPkValue());
                Object value = inputsdy.get("inputsrcrulefield");
                setThirdFieldName(fieldProps, addNew, value, "inputpaltrulefielddesc"); 
            } else {
                addNew.set("id", inputsdy.get("inputsourcerulefentityid"));
            }
        }

    }

    /**
     * Does the two-way copy for outputsfieldmap, keyed by outputsourcefield, including the formula
     * and its description. The saved row id travels in outputsrcfieldfentityid. On loading,
     * outputplatfielddesc is rebuilt from the cached output fields, since saving does not store
     * it.
     */
    private void setOutputsFieldMap(DynamicObjectCollection outputsfieldmap, IDataModel model,
            DynamicObject saveBillDy) {
        if (outputsfieldmap == null) {
            return;
        }
        DynamicObjectCollection saveEntityDy = null;
        if (saveBillDy != null) {
            saveEntityDy = saveBillDy.getDynamicObjectCollection("outputsfieldmap");
            saveEntityDy.clear();
        }
        IPageCache pageCache = getPageCache();
        List<FieldProp> fieldProps = getCacheFieldProp(pageCache, "outputsentity",
                pageCache.getPageId());
        for (DynamicObject outputsdy : outputsfieldmap) {
            if (StringUtils.isEmpty(outputsdy.getString("outputsourcefield"))) {
                continue;
            }
            DynamicObject addNew = getDynamicObject(model, saveEntityDy, outputsdy, "outputsfieldmap",
                    "outputsrcfieldfentityid");
            addNew.set("outputsourcefield", outputsdy.get("outputsourcefield"));
            addNew.set("outputsourcefielddesc", outputsdy.get("outputsourcefielddesc"));
            addNew.set("outputfieldtype", outputsdy.get("outputfieldtype"));
            addNew.set("outputtargetfield", outputsdy.get("outputtargetfield"));
            addNew.set("outputtargetfieldname", outputsdy.get("outputtargetfieldname"));
            addNew.set("outputfieldformula", outputsdy.get("outputfieldformula"));
            addNew.set("outputfieldformuladesc", outputsdy.get("outputfieldformuladesc"));
            if (saveBillDy == null) {
                addNew.set("outputsrcfieldfentityid", outputsdy.getPkValue());

                Object value = outputsdy.get("outputsourcefield");
                setThirdFieldName(fieldProps, addNew, value, "outputplatfielddesc"); 
            } else {
                addNew.set("id", outputsdy.get("outputsrcfieldfentityid"));
            }

        }
    }

    /**
     * Does the two-way copy for inputsfieldmap, keyed by inputsourcefield, including the target
     * constant and remark. The saved row id travels in inputsourcefieldfentityid. On loading,
     * inputplatfielddesc is rebuilt from the cached input fields, since saving does not store it.
     */
    private void setInputsFieldMap(DynamicObjectCollection inputsfieldmap, IDataModel model,
            DynamicObject saveBillDy) {
        if (inputsfieldmap == null) {
            return;
        }
        DynamicObjectCollection saveEntityDy = null;
        if (saveBillDy != null) {
            saveEntityDy = saveBillDy.getDynamicObjectCollection("inputsfieldmap");
            saveEntityDy.clear();
        }
        IPageCache pageCache = getPageCache();
        List<FieldProp> fieldProps = getCacheFieldProp(pageCache, "inputsentity",
                pageCache.getPageId());
        for (DynamicObject inputsdy : inputsfieldmap) {
            if (StringUtils.isEmpty(inputsdy.getString("inputsourcefield"))) {
                continue;
            }
            DynamicObject addNew = getDynamicObject(model, saveEntityDy, inputsdy, "inputsfieldmap",
                    "inputsourcefieldfentityid");
            addNew.set("inputsourcefield", inputsdy.get("inputsourcefield"));
            addNew.set("inputsourcefielddesc", inputsdy.get("inputsourcefielddesc"));
            addNew.set("inputfieldtype", inputsdy.get("inputfieldtype"));
            addNew.set("inputtargetfield", inputsdy.get("inputtargetfield"));
            addNew.set("inputtargetfieldname", inputsdy.get("inputtargetfieldname"));
            addNew.set("inputtargetconstant", inputsdy.get("inputtargetconstant"));
            addNew.set("inputremark", inputsdy.get("inputremark"));
            if (saveBillDy == null) {
                addNew.set("inputsourcefieldfentityid", inputsdy.getPkValue());

                Object value = inputsdy.get("inputsourcefield");
                setThirdFieldName(fieldProps, addNew, value, "inputplatfielddesc"); 
            } else {
                addNew.set("id", inputsdy.get("inputsourcefieldfentityid"));
            }

        }
    }

    /**
     * Returns the row to copy into. When saving, it appends a new row to the record's entry. When
     * loading, it reuses a form row whose primary key equals the source row's, compared as
     * strings, or else creates a new form row. loadEntityData empties the entry first, so a new
     * row is the usual case.
     */
    private DynamicObject getDynamicObject(IDataModel model, DynamicObjectCollection saveEntityDy,
            DynamicObject sourceDy, String entryEntity, String fieldId) {
        DynamicObject addNew = null;
        if (saveEntityDy == null) {
            String pkVal = String.valueOf(sourceDy.getPkValue());
            DynamicObjectCollection newFieldMapDy = model.getEntryEntity(entryEntity);
            Optional<DynamicObject> findFirst = newFieldMapDy.stream()
                    .filter(d -> pkVal.equals(String.valueOf(d.getPkValue()))).findFirst();
            if (findFirst.isPresent()) {
                addNew = findFirst.get();
            } else {
                int createNewEntryRow = model.createNewEntryRow(entryEntity);
                addNew = model.getEntryRowEntity(entryEntity, createNewEntryRow);
            }
        } else {
            addNew = saveEntityDy.addNew();
        }
        return addNew;
    }

    /**
     * Opens a modal field picker for the clicked field, passing the entry's current row index and
     * using the field key as the callback id, so closedCallBack knows which column to fill.
     * Nothing opens until a non-root row is current. Source fields are picked from the current API
     * row's cached standard fields, together with the ids already in that column. Target fields
     * are picked from the form's bill entity.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String pageId = getView().getPageId();
        IPageCache pageCache = getPageCache();
        IDataModel model = getModel();

        Control ctlSource = (Control) evt.getSource();
        String fieldKey = ctlSource.getKey();
        // The same localized title is used for all four source-field pickers.
        String inputstitle = ResManager.loadKDString("映射字段", "PbdServiceRulePlugin_2", "scm-pbd-formplugin", new Object[0]);
        String curEntityIdCacheKey = String.format(poped_flag, "curEntityId", getView().getPageId());
    	String curEntityId = pageCache.get(curEntityIdCacheKey);
    	 if (StringUtils.isBlank(curEntityId) || curEntityId.equals("0")) {
             getView().showTipNotification(ResManager.loadKDString("请选中左树再操作。", "PbdServiceRulePlugin_5", "scm-pbd-formplugin", new Object[0]));
             return;
         }
        switch (fieldKey) {
        case "inputsourcefielddesc":
            // The picker result is written back to this row index, which is carried through ROW.
            int inputsfieldrow = getModel().getEntryCurrentRowIndex("inputsfieldmap");
            List<FieldProp> inputsFieldProps = getCacheFieldProp(pageCache, "inputsentity", pageId);
            List<String> curInputsFields = PbdCreditPluginUtils.getCurFieldIds(model, "inputsfieldmap", "inputsourcefield");
            String nodesJson = PbdCreditPluginUtils.bulidNodesJson(inputsFieldProps, inputstitle, curInputsFields, "id");

            showSelectFieldForm(fieldKey, inputsfieldrow, nodesJson);
            break;
        case "inputsrcrulefielddesc":
            int inputsCdrow = getModel().getEntryCurrentRowIndex("inputscheckdata");
            List<FieldProp> inputsCdFieldProps = getCacheFieldProp(pageCache, "inputsentity", pageId);
            List<String> curInputsCdFields = PbdCreditPluginUtils.getCurFieldIds(model, "inputscheckdata", "inputsrcrulefield");
            String inputsCdNodesJson = PbdCreditPluginUtils.bulidNodesJson(inputsCdFieldProps, inputstitle, curInputsCdFields, "id");

            showSelectFieldForm(fieldKey, inputsCdrow, inputsCdNodesJson);
            break;
        case "outputsourcefielddesc":
            int outputsfieldrow = getModel().getEntryCurrentRowIndex("outputsfieldmap");
            List<FieldProp> outputsFieldProps = getCacheFieldProp(pageCache, "outputsentity", pageId);
            List<String> curOutputsFields = PbdCreditPluginUtils.getCurFieldIds(model, "outputsfieldmap", "outputsourcefield");
            String outputsNodesJson = PbdCreditPluginUtils.bulidNodesJson(outputsFieldProps, inputstitle, curOutputsFields, "id");

            showSelectFieldForm(fieldKey, outputsfieldrow, outputsNodesJson);
            break;
        case "outputsrcrulefielddesc":
            int outputscheckrow = getModel().getEntryCurrentRowIndex("outputscheckdata");
            List<FieldProp> outputsCdFieldProps = getCacheFieldProp(pageCache, "outputsentity", pageId);
            List<String> curOutputsCdFields = PbdCreditPluginUtils.getCurFieldIds(model, "outputscheckdata", "outputsrcrulefield");
            String outputsCdNodesJson = PbdCreditPluginUtils.bulidNodesJson(outputsCdFieldProps, inputstitle,
                    curOutputsCdFields, "id");

            showSelectFieldForm(fieldKey, outputscheckrow, outputsCdNodesJson);
            break;

        // The target pickers build their tree from the billentity field on the form, with no class
        // filter.
        case "inputtargetfieldname":
            int inputstarrow = getModel().getEntryCurrentRowIndex("inputsfieldmap");
            String inputtargetfield = (String) model.getValue("inputsourcefield", inputstarrow);
            showSelectFieldForm(fieldKey, inputstarrow, model, null);
            break;
        case "inputtarrulefieldname":
            int inputschecktarrow = getModel().getEntryCurrentRowIndex("inputscheckdata");
            String inputtarrulefield = (String) model.getValue("inputsrcrulefield", inputschecktarrow);
            showSelectFieldForm(fieldKey, inputschecktarrow, model, null);
            break;
        case "outputtargetfieldname":
            int outputstarrow = getModel().getEntryCurrentRowIndex("outputsfieldmap");
            String outputtargetfield = (String) model.getValue("outputsourcefield", outputstarrow);
            showSelectFieldForm(fieldKey, outputstarrow, model, null);
            break;
        case "outputtarrulefieldname":
            int outputschecktarrow = getModel().getEntryCurrentRowIndex("outputscheckdata");
            String outputtarrulefield = (String) model.getValue("outputsrcrulefield", outputschecktarrow);
            showSelectFieldForm(fieldKey, outputschecktarrow, model, null);
            break;
        default:
            break;
        }

    }

    /**
     * Resolves the class of a standard field. It reads the cached key-to-class-name map for the
     * given row and entry, looks up the last dot-separated part of value, and loads that name with
     * Class.forName. An empty cache returns null. So does any failure, such as a null value, a key
     * not in the map or an unknown class name.
     */
    private Class<?> getClassesType(IPageCache pageCache, IDataModel model, String curEntityId, String value,
            String entityKey) {
        Class<?> classes = null;
        String classCacheKey = String.format(standard_class, curEntityId, entityKey, getView().getPageId());
        String classCache = pageCache.get(classCacheKey);
        if (!StringUtils.isEmpty(classCache)) {
            JSONObject parseObject = JSON.parseObject(classCache);
            try {
                String[] split = value.split("\\.");
                String str = (String) parseObject.get(split[split.length - 1]);
                classes = Class.forName(str);
            } catch (Exception e) {
                return null;
            }
        }
        return classes;
    }

    /**
     * Handles picker results. The return data must be a Map holding the chosen key under KEY and
     * the row under ROW, and the action id is the field key that click passed. For the four
     * source-field pickers, a key already present in the column shows a tip and changes nothing.
     * Target pickers have no such check and look the key up in the bill field cache instead.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        Object returnData = e.getReturnData();
        String pageId = getView().getPageId();
        IPageCache pageCache = getPageCache();
        if (returnData != null) {
            String returnDataStr = returnData.toString();
            // A return value whose string form is empty is ignored before the Map cast.
            if (StringUtils.isEmpty(returnDataStr)) {
                return;
            }
            Map<String, Object> data = (Map<String, Object>) returnData;
            String actionId = e.getActionId();
            IDataModel model = getModel();
            switch (actionId) {
            case "inputsourcefielddesc":
                if (StringUtils.isNotEmpty(returnDataStr)) {
                    List<String> curInputsFields = PbdCreditPluginUtils.getCurFieldIds(model, "inputsfieldmap", "inputsourcefield");
                    String key = (String) data.get(KEY);
                    if (curInputsFields.contains(key)) {
                        getView().showTipNotification(ResManager.loadKDString("该字段已经存在，请重新选择。", "PbdServiceRulePlugin_4", "scm-pbd-formplugin", new Object[0]));
                        break;
                    }
                    FieldProp fieldProp = getCheckedFieldProp(pageCache, key, "inputsentity", pageId);
                    updateEntity(data, model, fieldProp, "inputsfieldmap", "inputsourcefield", "inputsourcefielddesc", "inputplatfielddesc");
                }
                break;
            case "inputsrcrulefielddesc":
                if (StringUtils.isNotEmpty(returnDataStr)) {
                    String key = (String) data.get(KEY);
                    FieldProp fieldProp = getCheckedFieldProp(pageCache, key, "inputsentity", pageId);
                    List<String> curInputsCdFields = PbdCreditPluginUtils.getCurFieldIds(model, "inputscheckdata",
                            "inputsrcrulefield");
                    if (curInputsCdFields.contains(key)) {
                        getView().showTipNotification(ResManager.loadKDString("该字段已经存在，请重新选择。", "PbdServiceRulePlugin_4", "scm-pbd-formplugin", new Object[0]));
                        break;
                    }
                    updateEntity(data, model, fieldProp, "inputscheckdata", "inputsrcrulefield",
                            "inputsrcrulefielddesc","inputpaltrulefielddesc");
                }
                break;
            case "outputsourcefielddesc":
                if (StringUtils.isNotEmpty(returnDataStr)) {
                    List<String> curOutputsFields = PbdCreditPluginUtils.getCurFieldIds(model, "outputsfieldmap", "outputsourcefield");
                    String key = (String) data.get(KEY);
                    if (curOutputsFields.contains(key)) {
                        getView().showTipNotification(ResManager.loadKDString("该字段已经存在，请重新选择。", "PbdServiceRulePlugin_4", "scm-pbd-formplugin", new Object[0]));
                        break;
                    }
                    FieldProp fieldProp = getCheckedFieldProp(pageCache, key, "outputsentity", pageId);
                    updateEntity(data, model, fieldProp, "outputsfieldmap", "outputsourcefield",
                            "outputsourcefielddesc","outputplatfielddesc");
                }
                break;
            case "outputsrcrulefielddesc":
                if (StringUtils.isNotEmpty(returnDataStr)) {
                    List<String> curOutputsCdFields = PbdCreditPluginUtils.getCurFieldIds(model,
                            "outputscheckdata", "outputsrcrulefield");
                    String key = (String) data.get(KEY);
                    if (curOutputsCdFields.contains(key)) {
                        getView().showTipNotification(ResManager.loadKDString("该字段已经存在，请重新选择。", "PbdServiceRulePlugin_4", "scm-pbd-formplugin", new Object[0]));
                        break;
                    }
                    FieldProp fieldProp = getCheckedFieldProp(pageCache, key, "outputsentity", pageId);
                    updateEntity(data, model, fieldProp, "outputscheckdata", "outputsrcrulefield",
                            "outputsrcrulefielddesc", "outputpaltrulefielddesc");
                }
                break;
            case "inputtargetfieldname":
                if (StringUtils.isNotEmpty(returnDataStr)) {
                    // Target fields write no platform column, so updateEntity gets null for it.
                    Object key = data.get(KEY);
                    FieldProp fieldProp = getCheckBillEntryField(pageCache, key, pageId);
                    updateEntity(data, model, fieldProp, "inputsfieldmap", "inputtargetfield", "inputtargetfieldname",null);
                }
                break;
            case "inputtarrulefieldname":
                if (StringUtils.isNotEmpty(returnDataStr)) {
                    Object key = data.get(KEY);
                    FieldProp fieldProp = getCheckBillEntryField(pageCache, key, pageId);
                    updateEntity(data, model, fieldProp, "inputscheckdata", "inputtarrulefield", "inputtarrulefieldname",null);
                }
                break;
            case "outputtargetfieldname":
                if (StringUtils.isNotEmpty(returnDataStr)) {
                    Object key = data.get(KEY);
                    FieldProp fieldProp = getCheckBillEntryField(pageCache, key, pageId);
                    updateEntity(data, model, fieldProp, "outputsfieldmap", "outputtargetfield",
                            "outputtargetfieldname", null);
                }
                break;
            case "outputtarrulefieldname":
                if (StringUtils.isNotEmpty(returnDataStr)) {
                    Object key = data.get(KEY);
                    FieldProp fieldProp = getCheckBillEntryField(pageCache, key, pageId);
                    updateEntity(data, model, fieldProp, "outputscheckdata", "outputtarrulefield",
                            "outputtarrulefieldname",null);
                }
                break;
            default:
                break;

            }
        }
    }

    /**
     * Switching rows: a root click only restores focus. Otherwise, unless the row being left is
     * preset, the current row is saved through the save operation before the clicked row's header
     * and saved entries are loaded.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        IDataModel model = getModel();
        IFormView view = getView();
        IPageCache cache = getPageCache();
        Object entityId = evt.getNodeId();
        // The root node "0" is not an API row, so focus goes back to the current row and nothing
        // is loaded.
        if ("0".equals(entityId)) {
            focusNode(evt, view, cache);
            return;
        }
        // The buttons are set from the clicked row's preset flag. The save check below reads the
        // flag of the row that is still current.
        setDisableBtn(cache, entityId);
		String curEntityIdCacheKey = String.format(poped_flag, "curEntityId", view.getPageId());
		// curEntityId still names the previous row here, so only a non-preset previous row is
		// saved.
		String ispreinsdataCacheKey = String.format(ispreinsdata, cache.get(curEntityIdCacheKey), getView().getPageId());
        String ispreinsdataStr = cache.get(ispreinsdataCacheKey);
        // Before switching entries, the current entry is saved unless it is preset data. If the
        // save fails, the click is cancelled and focus goes back to the previous node so that
        // unsaved edits stay visible.
        if(!"true".equals(ispreinsdataStr)) {
			OperationResult invokeOperation = getView().invokeOperation("save");
			if (!invokeOperation.isSuccess()) {
				evt.setCancel(true);
				focusNode(evt, view, cache);
				return;
			}
		}
        // The current row is updated only after the save, so save() wrote the previous row. From
        // here on getCacheFieldProp, click and save work on the clicked row.
        cache.put(curEntityIdCacheKey, String.valueOf(entityId));
        
        String billIdCacheKey = String.format(poped_flag, "billId", view.getPageId()); 
        String billIdsStr = cache.get(billIdCacheKey);
        // The programmes are loaded again from the locked-id list on each click; no programme
        // objects are kept between events.
        List<Object> billIds = JSONArray.parseArray(billIdsStr, Object.class);
        List<DynamicObject> loads = getServiceProgrammes(billIds);
        loadData(cache, model, view, loads, entityId);
        loadEntityData(entityId);
        view.updateView();
    }

    /**
     * Refocuses the node of the row that is still current, identified by its id alone with an
     * empty title. It is used after a root click and after a click whose save failed.
     */
    private void focusNode(TreeNodeEvent evt, IFormView view, IPageCache cache) {
        String curEntityIdCacheKey = String.format(poped_flag, "curEntityId", view.getPageId());
        String curEntityId = cache.get(curEntityIdCacheKey);
        TreeNode childNode = new TreeNode("0", curEntityId, "");
        TreeView tree = (TreeView) evt.getSource();
        tree.focusNode(childNode);
    }

    /**
     * Loads programmes through BusinessDataServiceHelper.loadFromCache and returns them in the
     * returned map's iteration order. An id with no entry in that map adds nothing.
     */
    private List<DynamicObject> getServiceProgrammes(List<Object> billIds) {
        List<DynamicObject> loads = new ArrayList<>(8);
        Map<Object, DynamicObject> loadMaps = BusinessDataServiceHelper.loadFromCache(billIds.toArray(),
                "pbd_service_programme");
        for (Map.Entry<Object, DynamicObject> entry : loadMaps.entrySet()) {
            loads.add(entry.getValue());
        }
        return loads;
    }

    /**
     * Implements TreeNodeCheckListener with an empty body. registerListener adds no check listener
     * for the tree.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
    }

    /**
     * Writes the chosen field's key and name into the row given by ROW, or row 0 when ROW is
     * absent. It also writes the thirdfieldname when a platform column is named, then refreshes
     * that entry. A null field prop changes nothing. The row index must exist in the entry.
     */
    private void updateEntity(Map<String, Object> data, IDataModel model, FieldProp fieldProp, String entryEntity, String field,
            String fieldName, String paltrulefielddesc) {
        // The row must come back as an Integer for this cast. It was sent as the int from
        // getEntryCurrentRowIndex.
        Integer row = Optional.ofNullable((Integer)data.get(ROW)).orElse(0);
        DynamicObject entryRow = model.getEntryEntity(entryEntity).get(row);
        if (fieldProp != null) {
            entryRow.set(field, fieldProp.getKey());
            entryRow.set(fieldName, fieldProp.getName());
            if(StringUtils.isNotBlank(paltrulefielddesc)) {
                entryRow.set(paltrulefielddesc, fieldProp.getThirdfieldname());
            }
            getView().updateView(entryEntity);
        }
    }

    private void showSelectFieldForm(String callback, Integer row, String nodesJson) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_select_prop");
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put(ROW, row);
        showParameter.setCloseCallBack(new CloseCallBack(this, callback));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Builds the picker tree from the form's billentity field through MetadataUtils.bulidNodesJson
     * and passes propertiesClass on as given.
     */
    private void showSelectFieldForm(String callback, Integer row, IDataModel model, Class<?> propertiesClass) {
        DynamicObject entryentity = model.getDataEntity();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_select_prop");
        String nodesJson = MetadataUtils.bulidNodesJson(entryentity, "billentity", Boolean.TRUE, propertiesClass);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put(ROW, row);
        showParameter.setCloseCallBack(new CloseCallBack(this, callback));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Caches the input and output fields of one API row's standard API under that row's id. It
     * loads the standard API, and when the API's source type is "1" it also gathers the controls
     * of the source's form, so that field classes can be recorded. Missing APIs, a standard API
     * that does not load, or a missing source end the method with nothing cached.
     */
    private void cacheStandardData(DynamicObject standardapi, DynamicObject platformapi, String entityId) {
        if (standardapi == null) {
            return;
        }
        if (platformapi == null) {
            return;
        }
        // The platform API's primary key must be a Long for this cast. entryentity rows are
        // matched against it with Long.equals.
        Long platformapiId = (Long) platformapi.getPkValue();
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingleFromCache(standardapi.getPkValue(),
                "pbd_standard_api");
        if (loadSingle == null) {
            return;
        }
        DynamicObject source = loadSingle.getDynamicObject("source");
        if (source == null) {
            return;
        }
        String type = source.getString("type");
        List<ControlAp<?>> list = new ArrayList<>(8);
        // Only source type "1" supplies form controls. For other types the control list stays
        // empty, and cacheFieldProp records no field classes.
        if ("1".equals(type)) {
            DynamicObject bill = source.getDynamicObject("source");
            if (bill == null) {
                return;
            }
            String billNumber = (String) bill.getPkValue();
            FormMetadata formMetaData = MetadataUtils.getFormMetaData(billNumber);
            List<ControlAp<?>> items = formMetaData.getItems();
            list.addAll(items);

        }
        // Stays 0 when no entryentity row of the standard API names this platform API. In that
        // case only fields whose link column is 0 are cached below.
        Long entryentityId = 0L;
        DynamicObjectCollection entryEntitys = loadSingle.getDynamicObjectCollection("entryentity");
        for (DynamicObject dy : entryEntitys) {
            DynamicObject platformapiDy = dy.getDynamicObject("platformapi");
            if (platformapiDy != null && platformapiId.equals((Long) platformapiDy.getPkValue())) {
                entryentityId = (Long) dy.getPkValue();
                break;
            }
        }
        // Input and output fields are filtered by the same entryentity row, so both lists belong
        // to this pair of standard and platform APIs.
        DynamicObjectCollection inputsEntitySource = loadSingle.getDynamicObjectCollection("inputsentity");
        cacheFieldProp(list, inputsEntitySource, entityId, entryentityId, "inputsentity", "inputsfieldid",
                "inputsfieldname", "inputsfieldtype", "inputsthirdfieldid", "inputsthirdfieldname","inputsentryentityid");

        DynamicObjectCollection outputsEntitySource = loadSingle.getDynamicObjectCollection("outputsentity");
        cacheFieldProp(list, outputsEntitySource, entityId, entryentityId, "outputsentity",
                "outputsfieldid", "outputsfieldname", "outputsfieldtype", "outputsthirdfieldid",
                "outputsthirdfieldname","outputsentryentityid");

    }

    /**
     * Turns the rows of one standard entry into FieldProp objects and caches two JSON values for
     * the row: the sorted field list under standard_data and the key-to-field-class map under
     * standard_class. Only rows whose link column equals entryentityId are taken. A field class is
     * recorded only when the source form has a FieldAp with the same key.
     */
    private void cacheFieldProp(List<ControlAp<?>> list, DynamicObjectCollection entitySource, String entityId,
            Long entryentityId, String entryentity, String fieldidprop, String fieldnameprop, String fieldtypeprop,
            String thirdfieldidprop, String thirdfieldnameprop, String entryentityIdProp) {
        List<FieldProp> fieldProps = new ArrayList<>(8);
        Map<String, Class<?>> map=new HashMap<>(8);
        if (!entitySource.isEmpty()) {
            for (DynamicObject dy : entitySource) {
                // The link value is boxed and compared by value with entryentityId, so 0 matches
                // 0.
                Long fieldEntryEntityId = dy.getLong(entryentityIdProp);
                if(!fieldEntryEntityId.equals(entryentityId)) {
                    continue;
                }
                Long id = (Long)dy.getPkValue();
                // A zero pid becomes parent id "0", which setStandardTree treats as a root.
                Long pid = dy.getLong("pid");
                FieldProp prop = new FieldProp();
                prop.setId(String.valueOf(id));
                prop.setParentId(String.valueOf(pid));
                prop.setEntityKey(entryentity);
                String fieldid = dy.getString(fieldidprop);
                String fieldname = dy.getString(fieldnameprop);
                String fieldtype = dy.getString(fieldtypeprop);
                String thirdfieldid = dy.getString(thirdfieldidprop);
                String thirdfieldname = dy.getString(thirdfieldnameprop);
                prop.setKey(fieldid);
                prop.setName(fieldname);
                prop.setDataType(fieldtype);
                prop.setThirdfieldid(thirdfieldid);
                prop.setThirdfieldname(thirdfieldname);
                // With source controls present, the field's metadata class is kept under its field
                // id, and a later row with the same id overwrites it.
                if (!CollectionUtils.isEmpty(list)) {
                    Optional<ControlAp<?>> findFirst = list.stream().filter(c -> c.getKey().equals(fieldid))
                            .findFirst();
                    if (findFirst.isPresent()) {
                        ControlAp<?> controlAp = findFirst.get();
                        if (controlAp instanceof FieldAp) {
                            FieldAp fieldAp = (FieldAp) controlAp;
                            Field<?> field = fieldAp.getField();
                            map.put(fieldid, field.getClass());
                        }
                    }
                }
                fieldProps.add(prop);
            }
        }
        // The sort compares parent ids as strings in reverse order, so any non-zero parent id
        // comes before "0"; for example "12" sorts ahead of "0". Child fields are therefore listed
        // before root fields. updateEntryEntityModel writes fields in the order they are first
        // reached, so a root reached through one of its children comes before other roots.
        List<FieldProp> sortedFieldProps = fieldProps.stream()
                .sorted(Comparator.comparing(FieldProp::getParentId, Comparator.reverseOrder())).collect(Collectors.toList());
        // The row id is formatted with %S, so its upper-cased string form is part of the key.
        // getCacheFieldProp builds the same key from curEntityId.
        String cacheKey = String.format(standard_data, entityId, entryentity, getView().getPageId());
        log.info("业务调用方案分录对应entityId={},缓存key:{},缓存值={}", entityId, cacheKey, JSON.toJSONString(sortedFieldProps));
        // The list is written even when empty. getCacheFieldProp turns an empty list into the
        // business error.
        getPageCache().put(cacheKey, JSON.toJSONString(sortedFieldProps));
        String classCacheKey = String.format(standard_class, entityId, entryentity, getView().getPageId());
        getPageCache().put(classCacheKey, JSON.toJSONString(map));

    }

    /**
     * Finds the picked field in the current row's cached list and returns it with its key
     * rewritten by updateKeyIncludeParentKey. The key must be in the list: when the lookup finds
     * nothing, the key rewrite fails on the null result.
     */
    private FieldProp getCheckedFieldProp(IPageCache cache, Object key, String entryentity, String pageId) {
        List<FieldProp> fieldProps = getCacheFieldProp(cache, entryentity, pageId);
        FieldProp fieldProp = FieldPropUtils.findCheckedField(null, key, fieldProps);
        String fieldKey = FieldPropUtils.updateKeyIncludeParentKey(fieldProps, fieldProp, fieldProp.getKey());
        fieldProp.setKey(fieldKey);
        return fieldProp;
    }

    /**
     * Does the same lookup as getCheckedFieldProp, but against the bill field list that
     * putBillEntityFieldCache stored for this page. The key must be in that list.
     */
    private FieldProp getCheckBillEntryField(IPageCache cache, Object key, String pageId) {
        String fieldCacheKey = String.format(billentity_field, "billentityfield", pageId);
        String fieldCache = cache.get(fieldCacheKey);
        List<FieldProp> fieldProps = JSONArray.parseArray(fieldCache, FieldProp.class);
        FieldProp fieldProp = FieldPropUtils.findCheckedField(null, key, fieldProps);
        String fieldKey = FieldPropUtils.updateKeyIncludeParentKey(fieldProps, fieldProp, fieldProp.getKey());
        fieldProp.setKey(fieldKey);
        return fieldProp;
    }



    /**
     * Reads the current row's cached field list for inputsentity or outputsentity. A missing key
     * or an empty list raises the business error asking for the standard API to be configured and
     * saved first. So every caller needs a current row whose fields buildTree cached.
     */
    private List<FieldProp> getCacheFieldProp(IPageCache cache, String entryentity, String pageId) {
        String curEntityIdCacheKey = String.format(poped_flag, "curEntityId", pageId);
        String curEntryId = cache.get(curEntityIdCacheKey);
        String cacheKey = String.format(standard_data, curEntryId, entryentity, pageId);
        String cacheValue = cache.get(cacheKey);

        List<FieldProp> fieldProps = JSONArray.parseArray(cacheValue, FieldProp.class);
        if (CollectionUtils.isEmpty(fieldProps)) {
            throw new KDBizException(ResManager.loadKDString("请先配置业务规则中的标准接口并保存。", "PbdServiceRulePlugin_6", "scm-pbd-formplugin", new Object[0]));
        }
        return fieldProps;
    }

    /**
     * Loads the saved rule record for an API row. With no record, the layout is rebuilt from the
     * standard fields. With a record, its billno is shown and its ruletype is compared with the
     * one setData just took from apipurpose. Equal types load the saved entries; different types
     * ask the user, and confirmCallBack handles the answer.
     */
    private void loadEntityData(Object entityId) {
        DynamicObject[] loads = BusinessDataServiceHelper.load(new Object[] { entityId },
                EntityMetadataCache.getDataEntityType("pbd_service_rule_config"));
        if (loads == null || loads.length == 0) {
            ruletypeChange(getView(), getModel(), getPageCache(), true);
            return;
        }
        
        // The record is loaded by the API row id, the same id save() assigns, so at most one
        // record matches.
        DynamicObject load = loads[0];
        String billno = load.getString("billno");
        getModel().setValue("billno", billno);
        
        // This ruletype was set by setData from the row's apipurpose during loadData, which runs
        // before this method.
        String ruletype = getModel().getDataEntity().getString("ruletype");
        String ruletypeLoad = load.getString("ruletype");
        // A saved record with no ruletype differs from any ruletype set on the current entry.
        if(!StringUtils.equals(ruletypeLoad, ruletype)) {
			getView().showConfirm(
					ResManager.loadKDString("接口用途发生变化，需要重新配置业务规则，如不需要，请退出修改接口用途后再次配置。", "PbdServiceRulePlugin_7", "scm-pbd-formplugin",
							new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(RULETYPECHANGE_COMFIRM));
        }else {
        	loadEntityData(load, ruletype);
        }
 
    }

	/**
	 * Replaces the form's three entries of the ruletype's layout with the saved record's rows,
	 * then applies the layout without refilling. Each entry is emptied first, even when the record
	 * has no rows for it. Rows go in through the set methods with a null record, which is their
	 * loading path.
	 */
	private void loadEntityData(DynamicObject load, String ruletype) {
		if (isCheckRule(ruletype)) {// 校验规则
        	DynamicObjectCollection loadInputsfieldmap = load
					.getDynamicObjectCollection("inputsfieldmap");
			getModel().deleteEntryData("inputsfieldmap");
			if (!CollectionUtils.isEmpty(loadInputsfieldmap)) {
				setInputsFieldMap(loadInputsfieldmap, getModel(),null);
			}
			DynamicObjectCollection loadOutputsfieldmap = load
					.getDynamicObjectCollection("outputsfieldmap");
			getModel().deleteEntryData("outputsfieldmap");
			if (!CollectionUtils.isEmpty(loadOutputsfieldmap)) {
				setOutputsFieldMap(loadOutputsfieldmap, getModel(),null);
			}
			DynamicObjectCollection loadPluginpolicy = load
					.getDynamicObjectCollection("pluginpolicyfield");
			getModel().deleteEntryData("pluginpolicyfield");
			if (!CollectionUtils.isEmpty(loadPluginpolicy)) {
				setPluginPolicyField(loadPluginpolicy, getModel(),null);
			}
        } else if (!isCheckRule(ruletype)) {// 数据校验
        	DynamicObjectCollection loadInputscheckdata = load
					.getDynamicObjectCollection("inputscheckdata");
			getModel().deleteEntryData("inputscheckdata");
			if (!CollectionUtils.isEmpty(loadInputscheckdata)) {
				setInputsCheckData(loadInputscheckdata, getModel(),null);
			}
			DynamicObjectCollection loadOutputscheckdata = load
					.getDynamicObjectCollection("outputscheckdata");
			getModel().deleteEntryData("outputscheckdata");
			if (!CollectionUtils.isEmpty(loadOutputscheckdata)) {
				setOutputsCheckData(loadOutputscheckdata, getModel(),null);
			}
			
			DynamicObjectCollection loadPluginpolicy = load
					.getDynamicObjectCollection("pluginpolicyrule");
			getModel().deleteEntryData("pluginpolicyrule");
			if (!CollectionUtils.isEmpty(loadPluginpolicy)) {
				setPluginPolicyRule(loadPluginpolicy, getModel(),null);
			}
        }
        // With isReLoad false, the rows just loaded stay, and only the other layout's entries are
        // emptied.
        ruletypeChange(getView(), getModel(), getPageCache(), false);
	}
	
	/**
	 * Handles the ruletype confirm. Yes rebuilds the entries from the standard fields and replaces
	 * the rows on the form; the record keeps its old rows until the next save. Cancel closes the
	 * form. Other results and other callback ids do nothing here beyond the base handler.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		if (RULETYPECHANGE_COMFIRM.equals(callBackId) && event.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			ruletypeChange(getView(), getModel(), getPageCache(), true);
		} else if (RULETYPECHANGE_COMFIRM.equals(callBackId) && event.getResult().compareTo(MessageBoxResult.Cancel) == 0) {
			getView().close();
		}
	}

}
