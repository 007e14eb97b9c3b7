/*
 * Maps the fields of a standard structure to the fields of one third-party API for each row of the
 * entryentity grid, and shows each mapping in two tree grids, inputsentity and outputsentity. The
 * header source field supplies the standard field list from pbd_struct, and each row's platformapi
 * supplies the third-party field list from pbd_extsys_api; both lists are kept as JSON in the page
 * cache. Every tree row is stamped with the id of the entryentity row it belongs to. The page
 * cache also keeps, for each side, a map from entryentity row id to that row's field list, plus
 * the id of the row now shown. Row clicks, platform changes and operations first copy the shown
 * tree rows into that map, then clear the trees and redraw them from it, showing only the current
 * row's fields except just before save, when every row's fields are written. A picker form fills
 * single tree rows, and a cache flag tells beforeClosed whether to skip the unsaved-changes check.
 */
package kd.scm.pbd.formplugin.apiconfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.scm.pbd.common.entity.FieldProp;
import kd.scm.pbd.common.utils.FieldPropUtils;
import kd.scm.pbd.common.utils.PbdCreditUtils;
import kd.scm.pbd.formplugin.util.PbdCreditPluginUtils;

/**
 * 标准API配置
 */
public class PbdStandardApiEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener{

	/**
	 * Starting capacity for the lists and maps built here; it only sizes the first allocation and
	 * puts no limit on the number of fields.
	 */
	private static final int INITIAL_SIZE = 8;

	private static Log log = LogFactory.getLog(PbdStandardApiEditPlugin.class);
	/**
	 * Parameter name under which the picker receives the index of the clicked tree row, and under
	 * which closedCallBack reads it back; a missing value falls back to row 0.
	 */
	private static final String ROW = "$row";
	/**
	 * Entry in the picker's returned map that holds the chosen field; getCheckedFieldProp looks it
	 * up, and the standard-field callbacks compare it with the fields already shown.
	 */
	private static final String KEY = "key";
	/**
	 * Close-callback action ids; each one tells closedCallBack which grid, and which column group
	 * (standard or third-party), the picked field is written to.
	 */
	private static final String OUTPUTSFIELDID_CALLBACK = "OUTPUTSFIELDID_CALLBACK";
	private static final String INPUTSFIELDID_CALLBACK = "INPUTSFIELDID_CALLBACK";
	private static final String OUTPUTSTHIRDFIELDID_CALLBACK = "OUTPUTSTHIRDFIELDID_CALLBACK";
	private static final String INPUTSTHIRDFIELDID_CALLBACK = "INPUTSTHIRDFIELDID_CALLBACK";

	/**
	 * Column that holds a row's parent id, in structure rows and in tree rows alike;
	 * setStardardData treats 0 as a root.
	 */
	private static final String PID = "pid";
	private static final String SOURCE = "source";
	/**
	 * Cache key patterns take the side and the page id. %S upper-cases both arguments, and every
	 * read and write formats the key the same way. platform_data holds the third-party list per
	 * side ("inputs"/"outputs"); standard_data holds the standard list per side
	 * ("inputsentity"/"outputsentity").
	 */
	protected static String platform_data = "pbd_standard_api_platform_data_%S_%S";
	protected static String  standard_data = "pbd_standard_api_standard_data_%S_%S";
	/**
	 * Holds the id of the entryentity row whose fields the trees now show; getCurEntryEntityId
	 * returns 0 when it is absent.
	 */
	protected static String  third_entity_data_id = "pbd_standard_api_entityId_%S";
	/**
	 * Holds, per side, a JSON object whose keys are entryentity row ids and whose values are those
	 * rows' field lists.
	 */
	protected static String  third_entity_alldata = "pbd_standard_api_alldata_%S_%S";
	/**
	 * Set to "true" right after the trees are redrawn from cache and to "false" after an edit;
	 * only "true" makes beforeClosed skip the unsaved-changes check.
	 */
	protected static String check_data_change = "pbd_standard_api_CheckDataChange";

	@Override
	public void registerListener(EventObject e) {
		// Clicks on the four field id columns reach click, which opens the field picker. Row
		// clicks on entryentity switch the fields shown, and both basedata fields get an F7 hook.
		super.registerListener(e);
		addClickListeners("inputsthirdfieldid","outputsthirdfieldid","inputsfieldid","outputsfieldid");
		EntryGrid grid = this.getView().getControl("entryentity");
		grid.addRowClickListener(this);
		BasedataEdit source = this.getView().getControl(SOURCE);
		source.addBeforeF7SelectListener(this);
		BasedataEdit platformapi = this.getView().getControl("platformapi");
		platformapi.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {
		String fieldKey = args.getProperty().getName();
		// For source, the list parameter's approved flag is turned off and no filter is added.
		if(SOURCE.equals(fieldKey)){
			ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
			showParameter.setShowApproved(false);
		}else if("platformapi".equals(fieldKey)){
			// For platformapi the list is narrowed in two steps. The group tree is filtered by
			// systype in the credit types, and the list by group in the ids of the pbd_extsys
			// records of those types. When no such record exists, neither filter is set.
			List<String> types = PbdCreditUtils.creditTypes();//查询标准
			List<QFilter> qFilterList = new ArrayList(INITIAL_SIZE);
			QFilter qFilter = new QFilter("systype","in",types);
			qFilterList.add(qFilter);
			DynamicObject[] loads = BusinessDataServiceHelper.load("pbd_extsys", "id", new QFilter[]{qFilter});
			if(loads != null && loads.length > 0){
				List<Object> groupIds = new ArrayList(INITIAL_SIZE);
				for(DynamicObject load : loads){
					groupIds.add(load.getPkValue());
				}
				QFilter groupFilter = new QFilter("group","in",groupIds);
				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				showParameter.getTreeFilterParameter().setQFilters(qFilterList);
				showParameter.getListFilterParameter().setFilter(groupFilter);
			}


		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Runs after beforeBindData. It selects the first platform row and caches the standard
		// lists from source without touching the rows (isload true). It then caches the
		// third-party lists of that row's platform so the pickers have data.
		super.afterBindData(e);
		EntryGrid entryGrid = getControl("entryentity");
		entryGrid.selectRows(0);
		IDataModel model = this.getModel();
		IPageCache pageCache = getPageCache();
		DynamicObject source = (DynamicObject) model.getDataEntity().get(SOURCE);
		//创建输入输出源数据  标准api
		this.createCacheStandardData(model,source,true);

		List<DynamicObject> entryEntity = getSelectedData("entryentity");
		if(!CollectionUtils.isEmpty(entryEntity)){
			DynamicObject dynamicObject = entryEntity.get(0);
			//创建输入输出目标数据  第三方 api
			cacheThirdDataByPlatform(dynamicObject);
		}
		DynamicObjectCollection inputEntrys = model.getEntryEntity("inputsentity");
		DynamicObjectCollection outputEntrys = model.getEntryEntity("outputsentity");
		// The trees are redrawn here only when both are empty, now that the standard lists are
		// cached; a row with no cached fields then gets the standard fields.
		if(CollectionUtils.isEmpty(inputEntrys) && CollectionUtils.isEmpty(outputEntrys)){
			if(!CollectionUtils.isEmpty(entryEntity)){
				//缓存当前分录
				putCurEntryEntityCache(pageCache, entryEntity.get(0));
			}
			updateInputOutputModel(model, pageCache, Boolean.TRUE,"true",true);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IDataModel model = getModel();
		IPageCache pageCache = getPageCache();
		EntryGrid entryGrid = getControl("entryentity");
		// The first platform row becomes the current one, and a new row gets its id here so that
		// tree rows can be stamped with it.
		entryGrid.selectRows(0);
		List<DynamicObject> entryEntity = getSelectedData("entryentity");
		if(!CollectionUtils.isEmpty(entryEntity)){
			//第一条数据 平台
			putCurEntryEntityCache(pageCache, entryEntity.get(0));
		}
		//构建模型，不触发  服务端事件的执行
		model.beginInit();
		// The loaded tree rows hold every platform row's fields. Copying them into the per-row
		// cache and then redrawing with isLoadAll TRUE leaves only the first row's fields on
		// screen while the others stay in the cache.
		DynamicObjectCollection outputEntrys = model.getEntryEntity("outputsentity");
		DynamicObjectCollection inputEntrys = model.getEntryEntity("inputsentity");
		//刷新模型中的缓存
		refreshStandardApiFieldPropCache(model, pageCache, inputEntrys, outputEntrys);
		//更新 inputOutputModel
		updateInputOutputModel(model, pageCache, Boolean.TRUE,"true",true);
		model.endInit();
		//分组展示
		this.setCollapse();
	}

	/**
	 * Makes entryEntity the current row. A row whose id is still 0 gets a new global id first,
	 * since the caching and grouping steps treat 0 as no row. A null row leaves the cached id
	 * unchanged.
	 */
	private void putCurEntryEntityCache(IPageCache pageCache, DynamicObject entryEntity) {
		String cacheKey = String.format(third_entity_data_id, this.getView().getPageId());
		if(entryEntity != null){
			Long pkId = (Long) entryEntity.getPkValue();
			if(pkId == 0){
				entryEntity.set("id",DBServiceHelper.genGlobalLongId());//重新设置id
			}
			pageCache.put(cacheKey,String.valueOf(entryEntity.getPkValue()));
		}

	}

	/**
	 * Sets both tree grids to expanded; most paths that redraw the trees call it afterwards.
	 */
	private void setCollapse() {
		TreeEntryGrid outputsTreeGrid = this.getControl("outputsentity");
		outputsTreeGrid.setCollapse(false);
		TreeEntryGrid intputsTreeGrid = this.getControl("inputsentity");
		intputsTreeGrid.setCollapse(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		IDataModel model = getModel();
		IPageCache pageCache = getPageCache();
		switch(key){
			case "save"://保存前检查平台是否已经存在
				// Save is refused when two platform rows share a group; see checkRepeactPlatform.
				if(checkRepeactPlatform()){
					this.getView().showTipNotification(ResManager.loadKDString("\u5df2\u5b58\u5728\u76f8\u540c\u7684\u6765\u6e90\u7b2c\u4e09\u65b9\u5e73\u53f0\u3002", "PbdStandardApiEditPlugin_8", "scm-pbd-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				//刷新模型中的缓存
				model.beginInit();
				// Before saving, the shown rows go into the per-row cache and the trees are
				// redrawn with isLoadAll FALSE. The trees then hold the fields of every platform
				// row that has a nonzero id, so the save stores all mappings, not just the shown
				// one.
				DynamicObjectCollection outputEntrys = model.getEntryEntity("outputsentity");
				DynamicObjectCollection inputEntrys = model.getEntryEntity("inputsentity");
				refreshStandardApiFieldPropCache(model, pageCache, inputEntrys, outputEntrys);
				updateInputOutputModel(model, pageCache, Boolean.FALSE,"true",true);
				model.endInit();
				break;
			case "deleteentryinputs"://删除分录单据体之前校验分录是否选中
			case "deleteentryoutputs"://删除分录单据体之前校验分录是否选中
				// Deleting tree rows needs a selected platform row; without one the operation is
				// cancelled with a tip.
				List<DynamicObject> selectedEntries = getSelectedData("entryentity");
				if(CollectionUtils.isEmpty(selectedEntries)){
					args.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u4e00\u6761\u5173\u8054\u7b2c\u4e09\u65b9\u63a5\u53e3\u624d\u80fd\u5220\u9664\u3002", "PbdStandardApiEditPlugin_11", "scm-pbd-formplugin", new Object[0]));
				}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		IPageCache pageCache = getPageCache();
		// The unsaved-changes check is switched off only when the flag reads "true", meaning
		// nothing was edited since the last redraw; a missing flag keeps the check on.
		String checkDataChange = pageCache.get(check_data_change);
		boolean noDataChange = StringUtils.isNotEmpty(checkDataChange) &&
				"true".equalsIgnoreCase(checkDataChange);
		if(noDataChange){
			e.setCheckDataChange(false);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		IDataModel model = this.getModel();
		IPageCache pageCache = this.getPageCache();
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		switch(key){
			case "save":
				// After saving, the trees, which then hold every row's fields, are cut back to the
				// current row's fields.
				model.beginInit();
				updateInputOutputModel(model, pageCache, Boolean.TRUE,"true",true);
				setCollapse();
				model.endInit();
				break;
			case "deleteentry":
				// After a platform row is deleted, the first row is selected if the selection went
				// away, and it becomes current; its fields are then redrawn from cache.
				List<DynamicObject> selectedEntries = getSelectedData("entryentity");
				if(CollectionUtils.isEmpty(selectedEntries)){
					EntryGrid entryGrid = getControl("entryentity");
					entryGrid.selectRows(0);
					selectedEntries= getSelectedData("entryentity");
				}

				if(!CollectionUtils.isEmpty(selectedEntries)){
					model.beginInit();
					//缓存当前分录
					putCurEntryEntityCache(pageCache, selectedEntries.get(0));
					//创建输入输出目标数据  第三方 api
					cacheThirdDataByPlatform(selectedEntries.get(0));
					// Passing "false" leaves the unsaved-changes check on after the deletion.
					updateInputOutputModel(model, pageCache, Boolean.TRUE,"false",true);
					model.endInit();
					setCollapse();
				}
				// Both trees are refreshed on screen even when no platform row is left.
				this.getView().updateView("outputsentity");
				this.getView().updateView("inputsentity");
				break;
			case "newentry":
				// The newly selected platform row becomes current and the third-party lists are
				// dropped; see clearInputOutPutData.
				List<DynamicObject> selectedEntry = getSelectedData("entryentity");
				clearInputOutPutData(pageCache, selectedEntry.get(0));
				break;
			case "deleteentryinputs":
			case "deleteentryoutputs":
				DynamicObjectCollection inputEntrys = model.getEntryEntity("inputsentity");
				DynamicObjectCollection outputEntrys = model.getEntryEntity("outputsentity");
				// Refreshing first ensures that the cache entry read below holds a JSON object, so
				// parseObject has a map to update.
				refreshStandardApiFieldPropCache(model, pageCache,inputEntrys,outputEntrys);
				// The shown rows are the current entry row's, so a side left without rows keeps an
				// empty list for that row rather than its old one.
				String entity = "deleteentryinputs".equals(key) ? "inputsentity" : "outputsentity";
				if(model.getEntryEntity(entity).isEmpty()){
					String cacheKey = String.format(third_entity_alldata, entity, this.getView().getPageId());
					JSONObject cache = JSONObject.parseObject(pageCache.get(cacheKey));
					cache.put(String.valueOf(getCurEntryEntityId(pageCache)), new ArrayList(INITIAL_SIZE));
					pageCache.put(cacheKey, cache.toJSONString());
				}
				setCollapse();
				break;
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		IPageCache pageCache = this.getPageCache();
		EntryProp entryProp = e.getEntryProp();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		String name = entryProp.getName();
		// New tree rows are stamped with the current platform row's id, so
		// refreshStandardApiFieldPropCache files them under that row. With no cached id they get 0
		// and are left out of the cache.
		Long curEntryEntityId = getCurEntryEntityId(pageCache);
		switch(name){
			case "inputsentity":
				for(RowDataEntity rowData : rowDataEntities){
					int insertRow = rowData.getRowIndex();
					this.getModel().setValue("inputsentryentityid",curEntryEntityId,insertRow);
				}
				break;
			case "outputsentity":
				for(RowDataEntity rowData : rowDataEntities){
					int insertRow = rowData.getRowIndex();
					this.getModel().setValue("outputsentryentityid",curEntryEntityId,insertRow);
				}
				break;
		}
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		IPageCache pageCache = this.getPageCache();
		ChangeData[] changeSets = e.getChangeSet();

		switch(propertyName){
			case SOURCE:
				//刷新模型中的缓存
				model.beginInit();
				DynamicObject source = (DynamicObject) model.getDataEntity().get(SOURCE);
				this.createCacheStandardData(model,source,Boolean.FALSE);
				setCollapse();
				model.endInit();
				view.updateView("inputsentity");
				view.updateView("outputsentity");
				break;
			case "platformapi"://平台字段发生变动，提示平台重复
				// Each changed row is checked. A platform that puts two rows in the same group is
				// cleared again at once, and after that clear the third-party lists are not
				// reloaded, because the platform is null.
				for(ChangeData changeData : changeSets){
					int rowCur = changeData.getRowIndex();
					DynamicObject entryentityCur = model.getEntryEntity("entryentity").get(rowCur);
					DynamicObject platformapiCur= entryentityCur.getDynamicObject("platformapi");
					if(platformapiCur != null ){
						if(checkRepeactPlatform()){
							entryentityCur.set("platformapi",null);
							view.updateView("entryentity",rowCur);//刷新视图上的列表
							this.getView().showTipNotification(ResManager.loadKDString("\u5df2\u5b58\u5728\u76f8\u540c\u7684\u6765\u6e90\u7b2c\u4e09\u65b9\u5e73\u53f0\u3002", "PbdStandardApiEditPlugin_8", "scm-pbd-formplugin", new Object[0]));
						}
						cacheThirdDataByPlatform(entryentityCur);
						//刷新模型中的缓存
						DynamicObjectCollection outputEntrys = model.getEntryEntity("outputsentity");
						// The shown rows are saved to the cache and then redrawn for the cached
						// current row with isPlatformApiUpdate false. This writes the standard
						// columns only, so the third-party columns of the redrawn rows stay empty.
						DynamicObjectCollection inputEntrys = model.getEntryEntity("inputsentity");
						refreshStandardApiFieldPropCache(model, pageCache, inputEntrys, outputEntrys);
						//缓存存在，从缓存中获取，不存在从标准api中查询
						updateInputOutputModel(model, pageCache, Boolean.TRUE,"true",false);
						setCollapse();
					}
				}
				break;
			case "inputsfieldid"://输入字段修改，清空字段名称，类型
				// Picking another field makes the stored name and type stale, so the helper is
				// asked to clear them; the same holds for the three cases below.
				PbdCreditPluginUtils.doClearFieldValue(model,"inputsfieldname",changeSets);
				PbdCreditPluginUtils.doClearFieldValue(model,"inputsfieldtype",changeSets);
				break;
			case "inputsthirdfieldid"://输入第三方字段修改，清空字段名称，类型
				PbdCreditPluginUtils.doClearFieldValue(model,"inputsthirdfieldname",changeSets);
				PbdCreditPluginUtils.doClearFieldValue(model,"inputsthirdfieldtype",changeSets);
				break;
			case "outputsfieldid"://输出字段修改，清空字段名称，类型
				PbdCreditPluginUtils.doClearFieldValue(model,"outputsfieldname",changeSets);
				PbdCreditPluginUtils.doClearFieldValue(model,"outputsfieldtype",changeSets);
				break;
			case "outputsthirdfieldid"://输出第三方字段修改，清空字段名称，类型
				PbdCreditPluginUtils.doClearFieldValue(model,"outputsthirdfieldname",changeSets);
				PbdCreditPluginUtils.doClearFieldValue(model,"outputsthirdfieldtype",changeSets);
				break;
		}
		//单据体数据被清除，设置页面缓存
		this.getPageCache().put(check_data_change,"false");//在关闭页面时，若已经修改单据体的数据，需要提示保存
	}

	/**
	 * Reports whether two platform rows point to APIs in the same group; the group is compared,
	 * not the API. Rows without a platform or a group are ignored, and a single row never counts.
	 * Example: groups 10, 20, 10 give a list of three and a set of two, so the result is true.
	 */
	private Boolean checkRepeactPlatform() {
		List<Long> list = new ArrayList(INITIAL_SIZE);
		DynamicObjectCollection col = this.getModel().getEntryEntity("entryentity");
		if(!CollectionUtils.isEmpty(col) && col.size()>1){
			for(DynamicObject row : col){
				DynamicObject platformapi = row.getDynamicObject("platformapi");
				if(platformapi != null ){
					DynamicObject group = platformapi.getDynamicObject("group");
					if(group != null){
						list.add((Long)group.getPkValue());
					}
				}
			}
		}
		if(!CollectionUtils.isEmpty(list) && list.size()>1){
			Set<Long> set = new HashSet(list);
			if(list.size() != set.size()){
				return true;//判断是否重复
			}
		}

		return false;
	}

	private void createCacheStandardData(IDataModel model, DynamicObject source,boolean isload) {
		// With no source, both trees are emptied and the standard and per-row caches are dropped;
		// the third-party lists stay cached.
		if(source == null){
			model.deleteEntryData("inputsentity");
			model.deleteEntryData("outputsentity");
			//删除缓存
			String inputsentityCacheKey = String.format(standard_data, "inputsentity", this.getView().getPageId());
			this.getPageCache().remove(inputsentityCacheKey);
			String outputsentityCacheKey = String.format(standard_data, "outputsentity", this.getView().getPageId());
			this.getPageCache().remove(outputsentityCacheKey);
			//当apiconfig中来源结构为空时，删除所有平台数据
			String inputCacheKey = String.format(third_entity_alldata, "inputsentity", this.getView().getPageId());
			this.getPageCache().remove(inputCacheKey);
			String outputCacheKey = String.format(third_entity_alldata, "outputsentity", this.getView().getPageId());
			this.getPageCache().remove(outputCacheKey);
			return;
		}
		// isload true only refreshes the standard caches, as on form load; false also rebuilds the
		// rows. A side with no fields in the structure keeps its earlier cache and rows.
		Long pkValue = (Long) source.getPkValue();
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pkValue, "pbd_struct");
		DynamicObjectCollection inputsEntitySource = loadSingle.getDynamicObjectCollection("inputsentity");
		if(!inputsEntitySource.isEmpty()){
			if( !isload){
				createStandardData(model,inputsEntitySource,"inputsentity");
			}else{
				cacheStandardData(inputsEntitySource,"inputsentity");
			}
		}
		DynamicObjectCollection outputsEntitySource = loadSingle.getDynamicObjectCollection("outputsentity");
		if(!outputsEntitySource.isEmpty()){
			if( !isload){
				createStandardData(model,outputsEntitySource,"outputsentity");
			}else{
				cacheStandardData(outputsEntitySource,"outputsentity");
			}
		}

	}

	/**
	 * Caches the side's standard list, then replaces its rows with standard fields only, each
	 * stamped with the current platform row id.
	 */
	private void createStandardData(IDataModel model, DynamicObjectCollection entitySource,String entryentity) {
		//创建标准API
		List<FieldProp> fieldProps = this.cacheStandardData(entitySource,entryentity);

		//清空子单据体数据
		model.deleteEntryData(entryentity);
		Long entryEntityId = getCurEntryEntityId(this.getPageCache());
		//更新分录
		updateEntryEntityModel(model, entryentity, fieldProps,0,entryEntityId,true);
	}

	/**
	 * pkIds maps each field id written in this call to its row. It starts empty for every list, so
	 * a field only finds a parent written from the same list. An empty list writes nothing.
	 */
	private void updateEntryEntityModel(IDataModel model, String entryentity, List<FieldProp> fieldProps,int rowIndex,Long entryEntityId,Boolean isPlatformApiUpdate) {
		Map<Long,Integer> pkIds = new HashMap(INITIAL_SIZE);
		if(CollectionUtils.isEmpty(fieldProps)){
			return;
		}
		for(FieldProp prop : fieldProps){
			this.setStardardData(model,entryentity,fieldProps,entryEntityId,pkIds,prop,isPlatformApiUpdate);
		}
	}

	/**
	 * Writes one field as a row. A child whose parent is not yet shown first writes the parent at
	 * its own tree position, or at the top when the parent's own parent is missing. insertEntryRow
	 * then places the child directly after that parent row. A child whose parent is not in
	 * fieldProps is dropped. A field already in pkIds is skipped so it is not written twice.
	 */
	private void setStardardData(IDataModel model, String entryentity, List<FieldProp> fieldProps,Long entryEntityId, Map<Long, Integer> pkIds, FieldProp prop,Boolean isPlatformApiUpdate) {
		Long id =Long.parseLong(prop.getId());
		Long pid = Long.parseLong(prop.getParentId());
		// The first branch handles a child that is not yet written; the else branch takes roots
		// and fields that are already written.
		if(pid != 0 && !pkIds.containsKey(id)){
			Optional<FieldProp> findAny = fieldProps.stream().filter(f -> f.getId().equals(prop.getParentId())).findAny();
			if(findAny.isPresent()){
				FieldProp parent = findAny.get();
				int rowIndex;
				if(pkIds.containsKey(pid)){//父节点已加载
					rowIndex = pkIds.get(pid);
				}else{
					// An unwritten parent is written first through the same method, which pulls in
					// its own ancestors. If that left it unwritten, its own parent is absent from
					// the list, and it is written as a row of its own.
					this.setStardardData(model,entryentity,fieldProps,entryEntityId,pkIds,parent,isPlatformApiUpdate);
					if(!pkIds.containsKey(pid)){
						this.setStandardData(model,model.createNewEntryRow(entryentity), parent,pkIds,entryEntityId,isPlatformApiUpdate);
					}
					rowIndex = pkIds.get(pid);
				}
				//父节点已存在，获取父节点下一个坐标，插入子节点
				rowIndex = model.insertEntryRow(entryentity,rowIndex);
				// The rows from the inserted one down move one place, and so do the rows kept for them.
				int insertedRow = rowIndex;
				pkIds.replaceAll((k, v) -> v >= insertedRow ? v + 1 : v);
				this.setStandardData(model,rowIndex, prop,pkIds,entryEntityId,isPlatformApiUpdate);
			}
		}else{//创建根节点
			if(pkIds.containsKey(id)){//已存在，直接跳过
				return ;
			}
			int rowIndex = model.createNewEntryRow(entryentity);
			this.setStandardData(model,rowIndex, prop,pkIds,entryEntityId,isPlatformApiUpdate);
		}
	}

	private List<FieldProp> cacheStandardData(DynamicObjectCollection entitySource,String entryentity) {
		//根据pid排序 在一个集合构建
		List<FieldProp> fieldProps = new ArrayList(INITIAL_SIZE);
		// Each structure row becomes a FieldProp with its own id and pid converted to text, and
		// with the field id, name and type columns of its side.
		for (DynamicObject row : entitySource) {
			Long id = (Long) row.getPkValue();
			Long pid = row.getLong(PID);
			FieldProp prop = new FieldProp();
			prop.setId(String.valueOf(id));
			prop.setParentId(String.valueOf(pid));
			prop.setEntityKey(entryentity);
			String fieldid = "", fieldname = "",fieldtype="";
			if(entryentity.equals("inputsentity")){
				fieldid = row.getString("inputsfieldid");
				fieldname = row.getString("inputsfieldname");
				fieldtype = row.getString("inputsfieldtype");
			}else if(entryentity.equals("outputsentity")){
				fieldid = row.getString("outputsfieldid");
				fieldname = row.getString("outputsfieldname");
				fieldtype = row.getString("outputsfieldtype");
			}
			prop.setKey(fieldid);
			prop.setName(fieldname);
			prop.setDataType(fieldtype);
			fieldProps.add(prop);
		}
		// The sort compares parent ids as text, descending, so roots ("0") come after ids that
		// start with a nonzero digit. Children are therefore written first and pull their parents
		// in. Being a text sort, "9" ranks above "10", and rows with equal parents keep their
		// order because the stream sort is stable.
		List<FieldProp> sortedFieldProps  = fieldProps.stream().sorted(Comparator.comparing(FieldProp::getParentId, Comparator.reverseOrder()))
				.collect(Collectors.toList());
		String cacheKey = String.format(standard_data, entryentity, this.getView().getPageId());
		this.getPageCache().put(cacheKey,JSON.toJSONString(sortedFieldProps));
		return sortedFieldProps;
	}

	private void setStandardData(IDataModel model,int rowIndex, FieldProp prop, Map<Long, Integer> pkIds,Long entryEntityId,Boolean isPlatformApiUpdate) {
		if(prop ==null){
			return ;
		}
		// The row is recorded in pkIds before any value is set, so children written later find it.
		// A prop whose entity key is neither side is only recorded.
		Long id = Long.parseLong(prop.getId());
		pkIds.put(id,rowIndex);
		String entryentity = prop.getEntityKey();
		String key = prop.getKey();
		String name = prop.getName();
		String dataType = prop.getDataType();
		if(entryentity.equals("inputsentity")){
			model.setValue("inputsfieldid",key,rowIndex);
			model.setValue("inputsfieldname",name,rowIndex);
			model.setValue("inputsfieldtype",dataType,rowIndex);
			// The platform row id stamp is what lets refreshStandardApiFieldPropCache file this
			// row later.
			model.setValue("inputsentryentityid",entryEntityId,rowIndex);
			//isPlatformApiUpdate为true时，回填第三方字段
			if(isPlatformApiUpdate){
				model.setValue("inputsthirdfieldid",prop.getThirdfieldid(),rowIndex);
				model.setValue("inputsthirdfieldname",prop.getThirdfieldname(),rowIndex);
				model.setValue("inputsthirdfieldtype",prop.getThirdfieldtype(),rowIndex);
			}
		}else if(entryentity.equals("outputsentity")){
			model.setValue("outputsfieldid",key,rowIndex);
			model.setValue("outputsfieldname",name,rowIndex);
			model.setValue("outputsfieldtype",dataType,rowIndex);
			model.setValue("outputsentryentityid",entryEntityId,rowIndex);
			//isPlatformApiUpdate为true时，回填第三方字段
			if(isPlatformApiUpdate){
				model.setValue("outputsthirdfieldid",prop.getThirdfieldid(),rowIndex);
				model.setValue("outputsthirdfieldname",prop.getThirdfieldname(),rowIndex);
				model.setValue("outputsthirdfieldtype",prop.getThirdfieldtype(),rowIndex);
			}
		}
	}


	/**
	 * Returns the rows of entryKey at the grid's selected indices, in selection order. An index
	 * past the rows in the model is skipped, and no selection gives an empty list.
	 */
	public List<DynamicObject> getSelectedData(String entryKey){
		EntryGrid grid = this.getControl(entryKey);
		List<DynamicObject> selectDynaObj = new ArrayList(INITIAL_SIZE);
		DynamicObjectCollection col = this.getModel().getEntryEntity(entryKey);
		int[] selectedIndexs = grid.getEntryState().getSelectedRows();
		for(int i = 0;i< selectedIndexs.length;i++){
			int j = selectedIndexs[i];
			if(!CollectionUtils.isEmpty(col) && col.size() > j){
				selectDynaObj.add(col.get(selectedIndexs[i]));
			}
		}
		return selectDynaObj;
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String pageId = this.getView().getPageId();
		IPageCache pageCache = this.getPageCache();
		Control ctlSource = (Control) evt.getSource();
		String fieldKey = ctlSource.getKey();
		switch(fieldKey){
			case "inputsfieldid":
			case "outputsfieldid":
			case "inputsthirdfieldid":
			case "outputsthirdfieldid":
				// All four pickers need a selected platform row. A new row gets its id now so that
				// picked values can be stamped with it.
				List<DynamicObject> entryEntity = getSelectedData("entryentity");
				if(CollectionUtils.isEmpty(entryEntity)){
					this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u4e00\u6761\u5173\u8054\u7b2c\u4e09\u65b9\u63a5\u53e3\u624d\u80fd\u6620\u5c04\u3002", "PbdStandardApiEditPlugin_1", "scm-pbd-formplugin", new Object[0]));
					break;
				}
				DynamicObject dynamicObject = entryEntity.get(0);
				if(((Long)dynamicObject.getPkValue()) == 0){
					//缓存当前分录id
					putCurEntryEntityCache(pageCache,dynamicObject);
				}
				// Third-party pickers list the cached platform fields with nothing excluded, so
				// one third-party field can map to several rows. Standard pickers pass the field
				// ids already shown as exclusions. An empty cache, such as for a row without a
				// platform, shows a tip instead.
				if("inputsthirdfieldid".equals(fieldKey)){
					List<FieldProp> inputsFieldProps = getCacheFieldProp(pageCache, platform_data, "inputs",pageId);
					if(CollectionUtils.isEmpty(inputsFieldProps)){
						this.getView().showTipNotification(ResManager.loadKDString("\u672a\u67e5\u8be2\u5230\u76f8\u5173\u6570\u636e\u3002", "PbdStandardApiEditPlugin_7", "scm-pbd-formplugin", new Object[0]));
						break;
					}
					String title = ResManager.loadKDString("\u8f93\u5165\u53c2\u6570", "PbdStandardApiEditPlugin_2", "scm-pbd-formplugin", new Object[0]);
					// The current tree row index goes to the picker as $row and returns to
					// closedCallBack, which writes to that row.
					int row = this.getModel().getEntryCurrentRowIndex("inputsentity");
					this.showSelectFieldForm(inputsFieldProps,null,INPUTSTHIRDFIELDID_CALLBACK,row,title);
				}else if("outputsthirdfieldid".equals(fieldKey)){
					List<FieldProp> outputsFieldProps = getCacheFieldProp(pageCache, platform_data,"outputs",pageId);
					if(CollectionUtils.isEmpty(outputsFieldProps)){
						this.getView().showTipNotification(ResManager.loadKDString("\u672a\u67e5\u8be2\u5230\u76f8\u5173\u6570\u636e\u3002", "PbdStandardApiEditPlugin_7", "scm-pbd-formplugin", new Object[0]));
						break;
					}
					String title = ResManager.loadKDString("\u8f93\u51fa\u53c2\u6570", "PbdStandardApiEditPlugin_3", "scm-pbd-formplugin", new Object[0]);
					int row = this.getModel().getEntryCurrentRowIndex("outputsentity");
					this.showSelectFieldForm(outputsFieldProps,null,OUTPUTSTHIRDFIELDID_CALLBACK,row,title);
				}else if("inputsfieldid".equals(fieldKey)){
					List<FieldProp> inputsFieldProps = getCacheFieldProp(pageCache,standard_data,"inputsentity",pageId);
					if(CollectionUtils.isEmpty(inputsFieldProps)){
						this.getView().showTipNotification(ResManager.loadKDString("\u672a\u67e5\u8be2\u5230\u76f8\u5173\u6570\u636e\u3002", "PbdStandardApiEditPlugin_7", "scm-pbd-formplugin", new Object[0]));
						break;
					}
					String title = ResManager.loadKDString("\u8f93\u5165\u53c2\u6570", "PbdStandardApiEditPlugin_2", "scm-pbd-formplugin", new Object[0]);
					int row = this.getModel().getEntryCurrentRowIndex("inputsentity");
					List<String> curFieldIds = PbdCreditPluginUtils.getCurFieldIds(this.getModel(),"inputsentity","inputsfieldid");
					this.showSelectFieldForm(inputsFieldProps,curFieldIds,INPUTSFIELDID_CALLBACK,row,title);
				}else{
					List<FieldProp> outputsFieldProps = getCacheFieldProp(pageCache, standard_data,"outputsentity",pageId);
					if(CollectionUtils.isEmpty(outputsFieldProps)){
						this.getView().showTipNotification(ResManager.loadKDString("\u672a\u67e5\u8be2\u5230\u76f8\u5173\u6570\u636e\u3002", "PbdStandardApiEditPlugin_7", "scm-pbd-formplugin", new Object[0]));
						break;
					}
					String title = ResManager.loadKDString("\u8f93\u51fa\u53c2\u6570", "PbdStandardApiEditPlugin_3", "scm-pbd-formplugin", new Object[0]);
					int row = this.getModel().getEntryCurrentRowIndex("outputsentity");
					List<String> curFieldIds = PbdCreditPluginUtils.getCurFieldIds(this.getModel(),"outputsentity","outputsfieldid");
					this.showSelectFieldForm(outputsFieldProps,curFieldIds,OUTPUTSFIELDID_CALLBACK,row,title);
				}
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		String pageId = this.getView().getPageId();
		IPageCache pageCache = this.getPageCache();
		// Closing the picker without a choice gives null or an empty string, and nothing changes.
		if (returnData != null) {//回填数据
			String returnDataStr = returnData.toString();
			if (StringUtils.isEmpty(returnDataStr)) {//关闭
				return;
			}
			// The returned data is read as a map holding $row and key.
			Map<String, Object> data = (Map) returnData;
			String actionId = e.getActionId();
			IDataModel model = this.getModel();
			switch(actionId){
				case INPUTSTHIRDFIELDID_CALLBACK:
					if (StringUtils.isNotEmpty(returnDataStr)) {
						Integer row = Optional.ofNullable((Integer)data.get(ROW)).orElse(0);
						FieldProp fieldProp = getCheckedFieldProp(pageCache,data,platform_data,"inputs",pageId);
						if(fieldProp != null ){
							DynamicObject entryEntityRow =model.getEntryEntity("inputsentity").get(row);
							// The values are set on the row object, and the row is redrawn with
							// updateView. The stamp ties the row to the current platform row.
							entryEntityRow.set("inputsthirdfieldid",fieldProp.getKey());
							entryEntityRow.set("inputsthirdfieldname",fieldProp.getName());
							entryEntityRow.set("inputsthirdfieldtype",fieldProp.getDataType());
							Long entryEntityId = getCurEntryEntityId(pageCache);
							entryEntityRow.set("inputsentryentityid",entryEntityId);
							setCollapse();
							this.getView().updateView("inputsentity",row);
							pageCache.put(check_data_change,"false");
						}
					}
					break;
				case OUTPUTSTHIRDFIELDID_CALLBACK:
					if (StringUtils.isNotEmpty(returnDataStr)) {
						Integer row = Optional.ofNullable((Integer)data.get(ROW)).orElse(0);
						FieldProp fieldProp = getCheckedFieldProp(pageCache,data,platform_data,"outputs",pageId);
						if(fieldProp != null ){
							DynamicObject entryEntityRow =model.getEntryEntity("outputsentity").get(row);
							entryEntityRow.set("outputsthirdfieldid",fieldProp.getKey());
							entryEntityRow.set("outputsthirdfieldname",fieldProp.getName());
							entryEntityRow.set("outputsthirdfieldtype",fieldProp.getDataType());
							Long entryEntityId = getCurEntryEntityId(pageCache);
							entryEntityRow.set("outputsentryentityid",entryEntityId);
							setCollapse();
							this.getView().updateView("outputsentity",row);
							pageCache.put(check_data_change,"false");
						}
					}
					break;
				case INPUTSFIELDID_CALLBACK:
					if (StringUtils.isNotEmpty(returnDataStr)) {
						Integer row = Optional.ofNullable((Integer)data.get(ROW)).orElse(0);
						List<String> curFieldIds = PbdCreditPluginUtils.getCurFieldIds(this.getModel(),"inputsentity","inputsfieldid");
						String key = (String)data.get(KEY);
						// A field that is already shown is refused with a tip, and the tree is
						// left as it was.
						if(curFieldIds.contains(key)){ //含有当前字段集合，再次选到之后给提示
							this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u5b57\u6bb5\u5df2\u7ecf\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "PbdStandardApiEditPlugin_9", "scm-pbd-formplugin", new Object[0]));
							return;
						}
						FieldProp fieldProp = getCheckedFieldProp(pageCache,data,standard_data,"inputsentity",pageId);
						if(fieldProp == null ){
							return;
						}
						List<FieldProp> fieldProps = getCacheFieldProp(pageCache,standard_data,"inputsentity",pageId);
						// The clicked row is replaced by the chosen standard field. The row is
						// deleted, and the field is written through setStardardData with
						// isPlatformApiUpdate false, so its third-party columns are not filled. If
						// its parent is shown, it goes under that parent. A root is written as a
						// new row, and a field whose parent is not shown brings that parent along.
						Long originEntryEntityID = getCurEntryEntityId(pageCache);
						model.beginInit();
						model.deleteEntryRow("inputsentity",row);//在指定位置重新插入选中的字段值
						// Maps each field id still shown to its row, so the chosen field is
						// re-inserted under its existing parent rather than creating a second
						// parent row.
						Map<Long, Integer> pkIds = getPkIds(model, fieldProps,"inputsentity","inputsfieldid");
						this.setStardardData(model,"inputsentity",fieldProps,originEntryEntityID,pkIds,fieldProp,false);
						setCollapse();
						model.endInit();
						this.getView().updateView("inputsentity");
						pageCache.put(check_data_change,"false");
					}
					break;
				case OUTPUTSFIELDID_CALLBACK:
					if (StringUtils.isNotEmpty(returnDataStr)) {
						Integer row = Optional.ofNullable((Integer)data.get(ROW)).orElse(0);
						List<String> curFieldIds = PbdCreditPluginUtils.getCurFieldIds(this.getModel(),"outputsentity","outputsfieldid");
						String key = (String)data.get(KEY);
						if(curFieldIds.contains(key)){//含有当前字段集合，再次选到之后给提示
							this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u5b57\u6bb5\u5df2\u7ecf\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "PbdStandardApiEditPlugin_9", "scm-pbd-formplugin", new Object[0]));
							return;
						}
						FieldProp fieldProp = getCheckedFieldProp(pageCache,data,standard_data,"outputsentity",pageId);
						if(fieldProp == null ){
							return;
						}
						List<FieldProp> fieldProps = getCacheFieldProp(pageCache,standard_data,"outputsentity",pageId);
						Long originEntryEntityID = getCurEntryEntityId(pageCache);
						model.beginInit();
						model.deleteEntryRow("outputsentity",row);//在指定位置重新插入选中的字段值
						// Same steps as the input case above.
						Map<Long, Integer> pkIds = getPkIds(model, fieldProps,"outputsentity","outputsfieldid");
						this.setStardardData(model,"outputsentity",fieldProps,originEntryEntityID,pkIds,fieldProp,false);
						setCollapse();
						model.endInit();
						this.getView().updateView("outputsentity");
						pageCache.put(check_data_change,"false");
					}
					break;
			}

		}
	}

	/**
	 * Returns the cached current platform row id, or 0 when none is cached. Rows stamped with 0
	 * are then skipped by the cache refresh and by the redraw.
	 */
	private Long getCurEntryEntityId(IPageCache pageCache) {
		String cacheKey = String.format(third_entity_data_id, this.getView().getPageId());
		String originEntryEntityStr = pageCache.get(cacheKey);
		Long originEntryEntityID = 0L;
		if(StringUtils.isNotBlank(originEntryEntityStr)){
			originEntryEntityID = Long.parseLong(originEntryEntityStr);
		}
		return originEntryEntityID;
	}

	/**
	 * Rebuilds the field-id-to-row map for rows already in a tree. Each row's field id column is
	 * looked up in fieldProps with the same helper the callbacks use. A match maps that prop's id
	 * to the row index, counted from the collection's start row index. Rows without a match still
	 * advance the index.
	 */
	public static Map<Long, Integer> getPkIds(IDataModel model,List<FieldProp> fieldProps,String entityKey,String key) {
		Map<Long,Integer> pkids=new HashMap(INITIAL_SIZE);
		DynamicObjectCollection entryEntityRows = model.getEntryEntity(entityKey);
		int startRowIndex = entryEntityRows.getStartRowIndex();
		if(!CollectionUtils.isEmpty(entryEntityRows)){
			for(DynamicObject row : entryEntityRows){
				String fieldKey = row.getString(key);
				FieldProp fieldProp = FieldPropUtils.findCheckedField(null,fieldKey,fieldProps);
				if(fieldProp != null){
					pkids.put(Long.valueOf(fieldProp.getId()),startRowIndex);
				}
				startRowIndex++;
			}
		}
		return pkids;
	}
	/**
	 * Opens pbd_select_prop as a modal. It passes the fields as tree node JSON, with excludeKeys
	 * handed to the node builder, plus the tree row index. The callback id comes back as the
	 * action id in closedCallBack.
	 */
	private void showSelectFieldForm(List<FieldProp> fieldProps, List<String> excludeKeys, String callback,Integer row,String title) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("pbd_select_prop");
		String nodesJson =PbdCreditPluginUtils.bulidNodesJson(fieldProps, title, excludeKeys,"id");
		showParameter.getCustomParams().put("treenodes", nodesJson);
		showParameter.getCustomParams().put(ROW, row);
		showParameter.setCloseCallBack(new CloseCallBack(this, callback));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid)evt.getSource();
		String entryKey = entryGrid.getEntryKey();
		IDataModel model = this.getModel();
		IPageCache pageCache = this.getPageCache();
		switch(entryKey){
			case "entryentity":
				List<DynamicObject> entryEntity = getSelectedData("entryentity");
				if(!CollectionUtils.isEmpty(entryEntity)){
					// A row without a platform drops the third-party lists and shows its fields
					// without third-party columns. Otherwise the row becomes current, its platform
					// lists are cached, and the shown rows are saved to the cache before the trees
					// are redrawn for the new row. Saving first matters, because the redraw
					// deletes every tree row and the grouping files each row under its own stamp.
					DynamicObject dynamicObject = entryEntity.get(0);
					model.beginInit();
					DynamicObject platformapi = dynamicObject.getDynamicObject("platformapi");
					if(platformapi == null){//platformapi为空，清空第三方原有的数据
						clearInputOutPutData(pageCache,dynamicObject);
					}else{
						//缓存当前分录id
						putCurEntryEntityCache( pageCache, dynamicObject);
						//创建输入输出目标数据  第三方 api
						cacheThirdDataByPlatform(dynamicObject);
						//刷新模型中的缓存
						DynamicObjectCollection outputEntrys = model.getEntryEntity("outputsentity");
						DynamicObjectCollection inputEntrys = model.getEntryEntity("inputsentity");
						refreshStandardApiFieldPropCache(model, pageCache, inputEntrys, outputEntrys);
						//更新分录和获取map集合的数据
						updateInputOutputModel(model, pageCache, Boolean.TRUE,"false",true);
					}
					model.endInit();
					setCollapse();
					this.getView().updateView("inputsentity");
					this.getView().updateView("outputsentity");
				}
				break;
		}
	}

	/*
		清空第三方数据，通用函数
	*/
	private void clearInputOutPutData(IPageCache pageCache, DynamicObject entryEntity) {
		//删除缓存中的数据，并清空单据体
		String inputCacheKey = String.format(platform_data, "inputs", this.getView().getPageId());
		// Used for a new row and for a row without a platform. It drops both third-party lists and
		// makes the row current. It then saves the shown rows and redraws this row's fields
		// without third-party columns, setting the flag to "true".
		this.getPageCache().remove(inputCacheKey);
		String outputCacheKey = String.format(platform_data, "outputs", this.getView().getPageId());
		this.getPageCache().remove(outputCacheKey);
		putCurEntryEntityCache(pageCache, entryEntity);
		//刷新模型中的缓存
		DynamicObjectCollection outputEntrys = getModel().getEntryEntity("outputsentity");
		DynamicObjectCollection inputEntrys = getModel().getEntryEntity("inputsentity");
		refreshStandardApiFieldPropCache(getModel(), pageCache, inputEntrys, outputEntrys);
		updateInputOutputModel(getModel(), pageCache, Boolean.TRUE,"true",false);
	}
	/*
	   加载更新输入域和输出域，isLoadAll为true时仅加载当前分录的数据
	 */
	private void updateInputOutputModel(IDataModel model, IPageCache pageCache, Boolean isLoadAll,String checkDataChange,Boolean isPlatformApiUpdate) {
		// Collects the ids of platform rows with a nonzero id; with isLoadAll FALSE only those
		// rows' cached lists are kept.
		String pageId = pageCache.getPageId();
		Long entryEntityId = getCurEntryEntityId(pageCache);
		List<Long> entryEntityIds = new ArrayList(INITIAL_SIZE);
		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		for(DynamicObject row : entryEntity){
			Long pkValue = (Long)row.getPkValue();
			if(pkValue != 0 ){
				entryEntityIds.add(pkValue);
			}
		}

		String inputCacheKey = String.format(third_entity_alldata, "inputsentity", this.getView().getPageId());
		// Example: with isLoadAll TRUE, current id 42 and a cache holding lists for 42 and 57,
		// only 42's rows are written; with FALSE both are written, each stamped with its own key.
		Map<Long, List<FieldProp>> inputPropMap = getLoadModel(pageCache,isLoadAll,entryEntityIds,entryEntityId,inputCacheKey);
		// With no cached fields for the selection, the side shows the standard list stamped with
		// the current row id, as a fresh mapping.
		if(CollectionUtils.isEmpty(inputPropMap)){//为空，显示标准API的组装
			List<FieldProp> inputsFieldProps = getCacheFieldProp(pageCache, standard_data,"inputsentity",pageId);
			model.deleteEntryData("inputsentity");
			updateEntryEntityModel(model,"inputsentity",inputsFieldProps,0,entryEntityId,isPlatformApiUpdate);
		}else {
			// Otherwise each cached list is written in turn and key 0 is skipped. pkIds restarts
			// for each list, so parents are found within a list only.
			model.deleteEntryData("inputsentity");
			int rowIndex = 0;
			for(Map.Entry<Long,List<FieldProp>> entry : inputPropMap.entrySet()){
				if(entry.getKey() == 0){
					continue;
				}
				updateEntryEntityModel(model,"inputsentity",entry.getValue(),rowIndex,entry.getKey(),isPlatformApiUpdate);
				rowIndex += entry.getValue().size();
			}
		}
		String outputcacheKey = String.format(third_entity_alldata, "outputsentity", this.getView().getPageId());
		Map<Long, List<FieldProp>> outputPropMap = getLoadModel(pageCache,isLoadAll,entryEntityIds,entryEntityId,outputcacheKey);
		if(CollectionUtils.isEmpty(outputPropMap)){//为空，显示标准API的组装
			List<FieldProp> outputsFieldProps = getCacheFieldProp(pageCache, standard_data,"outputsentity",pageId);
			model.deleteEntryData("outputsentity");
			updateEntryEntityModel(model,"outputsentity",outputsFieldProps,0,entryEntityId,isPlatformApiUpdate);
		}else {
			model.deleteEntryData("outputsentity");
			int rowIndex = 0;
			for(Map.Entry<Long,List<FieldProp>> entry : outputPropMap.entrySet()){
				if(entry.getKey() == 0){
					continue;
				}
				updateEntryEntityModel(model,"outputsentity",entry.getValue(),rowIndex,entry.getKey(),isPlatformApiUpdate);
				rowIndex += entry.getValue().size();
			}
		}
		// The flag is stored last, for beforeClosed.
		pageCache.put(check_data_change,checkDataChange);
	}

	/**
	 * Reads one side's per-row cache. A missing or empty cache gives an empty map, which sends the
	 * caller to the standard list.
	 */
	private Map<Long, List<FieldProp>> getLoadModel(IPageCache pageCache, Boolean isLoadAll, List<Long> entryEntityIds, Long entryEntityId, String cacheKey) {
		Map<Long, List<FieldProp>> map = new HashMap(INITIAL_SIZE);
		String cacheStr = pageCache.get(cacheKey);
		Map<String,Object> cacheMap = JSONObject.parseObject(cacheStr);
		if(CollectionUtils.isEmpty(cacheMap)){//为空
			return map;
		}
		if(isLoadAll){//仅更新当前分录
			// Keys are compared as text with the current id, such as "42"; with no such entry, the
			// map stays empty.
			Optional<String> findEntry = cacheMap.keySet().stream().filter(k -> k.equals(String.valueOf(entryEntityId))).findFirst();
			if(findEntry.isPresent()){
				String key = findEntry.get();
				Object value = cacheMap.get(key);
				// Values come back as JSON arrays and are turned into FieldProp lists through a
				// round trip to text.
				List<FieldProp> parseArray = JSONArray.parseArray(JSON.toJSONString(value),FieldProp.class);
				map.put(Long.valueOf(key),parseArray);
			}
		}else{
			// Otherwise, lists of platform rows that are no longer in the grid, or that still have
			// id 0, are dropped, and the pruned map replaces the cache.
			for(Map.Entry<String,Object> entry : cacheMap.entrySet()){
				Object value = entry.getValue();
				Long key = Long.valueOf(entry.getKey());
				if(entryEntityIds.contains(key)){
					List<FieldProp> parseArray = JSONArray.parseArray(JSON.toJSONString(value),FieldProp.class);
					map.put(key,parseArray);
				}
			}
			pageCache.put(cacheKey,JSONObject.toJSONString(map));
		}
		return map;
	}

	private void cacheThirdDataByPlatform(DynamicObject dynamicObject) {
		// Without a row or a platform nothing is loaded, and any earlier third-party lists stay
		// cached.
		if(dynamicObject ==null){//分录为空
			return;
		}
		DynamicObject platformapi = dynamicObject.getDynamicObject("platformapi");
		if(platformapi == null){
			return;
		}
		Long pkValue = (Long) platformapi.getPkValue();
		// An API with no fields on one side leaves that side's earlier list in the cache.
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pkValue, "pbd_extsys_api");
		DynamicObjectCollection inputsEntitySource = loadSingle.getDynamicObjectCollection("inputs");
		if(!inputsEntitySource.isEmpty()){
			cacheThirdData(inputsEntitySource,"inputs");
		}
		DynamicObjectCollection outputsEntitySource = loadSingle.getDynamicObjectCollection("outputs");
		if(!outputsEntitySource.isEmpty()){
			cacheThirdData(outputsEntitySource,"outputs");
		}
	}

	private void refreshStandardApiFieldPropCache(IDataModel model, IPageCache pageCache, DynamicObjectCollection inputEntrys, DynamicObjectCollection outputEntrys) {
		// Merges the shown rows into the per-row cache. The cached lists are loaded first, the
		// shown rows are grouped by their stamped platform row id, and each group replaces that
		// id's list. Lists of rows that are not shown are kept.
		String inputCacheKey = String.format(third_entity_alldata, "inputsentity", this.getView().getPageId());
		String inputCacheStr = pageCache.get(inputCacheKey);
		Map<String,Object> inputMapObject = JSONObject.parseObject(inputCacheStr);
		Map<Long,List<FieldProp>> inputMap = new HashMap(INITIAL_SIZE);
		if(!CollectionUtils.isEmpty(inputMapObject)){
			for(Map.Entry<String,Object> entry : inputMapObject.entrySet()){
				String key = entry.getKey();
				Object value = entry.getValue();
				List<FieldProp> propList =JSONArray.parseArray(JSON.toJSONString(value),FieldProp.class);
				inputMap.put(Long.valueOf(key),propList);
			}
		}
		// Rows stamped "0" are not filed, and a platform row with no rows shown keeps its old
		// list.
		Map<Object, List<DynamicObject>> inputEntryMap = inputEntrys.stream().collect(Collectors.groupingBy(e -> e.getString("inputsentryentityid")));
		for (Map.Entry<Object, List<DynamicObject>> entry : inputEntryMap.entrySet()) {
			List<FieldProp> inputList= new ArrayList(INITIAL_SIZE);
			Object key = entry.getKey();
			if(key.equals("0")){
				continue;
			}
			List<DynamicObject> value = entry.getValue();
			//设置字段信息
			for(DynamicObject row : value){
				// Each prop takes the tree row's own id and pid rather than the structure field's
				// id, so the stored tree is the one on screen, together with its third-party
				// values.
				FieldProp prop = new FieldProp();
				Long id=row.getLong("id");
				Long pid=row.getLong(PID);
				String inputsfieldid = row.getString("inputsfieldid");
				String inputsfieldname = row.getString("inputsfieldname");
				String inputsfieldtype = row.getString("inputsfieldtype");
				String inputsthirdfieldid = row.getString("inputsthirdfieldid");
				String inputsthirdfieldname = row.getString("inputsthirdfieldname");
				String inputsthirdfieldtype = row.getString("inputsthirdfieldtype");
				Long inputsentryentityid = row.getLong("inputsentryentityid");
				prop.setId(id.toString());
				prop.setParentId(pid.toString());
				prop.setEntryentityid(inputsentryentityid.toString());
				prop.setEntityKey("inputsentity");
				prop.setKey(inputsfieldid);
				prop.setName(inputsfieldname);
				prop.setDataType(inputsfieldtype);
				prop.setThirdfieldid(inputsthirdfieldid);
				prop.setThirdfieldname(inputsthirdfieldname);
				prop.setThirdfieldtype(inputsthirdfieldtype);
				inputList.add(prop);
			}
			inputMap.put(Long.parseLong(key.toString()),inputList);
		}
		pageCache.put(inputCacheKey,JSONObject.toJSONString(inputMap));

		//输出参数
		String outcacheKey = String.format(third_entity_alldata, "outputsentity", this.getView().getPageId());
		// Same merge for the outputs side, under its own cache key.
		String outcacheStr = pageCache.get(outcacheKey);
		Map<String,Object> outputMapObject = JSONObject.parseObject(outcacheStr);
		Map<Long,List<FieldProp>> outputMap = new HashMap(INITIAL_SIZE);
		if(!CollectionUtils.isEmpty(outputMapObject)){
			for(Map.Entry<String,Object> entry : outputMapObject.entrySet()){
				String key =entry.getKey();
				Object value = entry.getValue();
				List<FieldProp> propList =JSONArray.parseArray(JSON.toJSONString(value),FieldProp.class);
				outputMap.put(Long.valueOf(key),propList);
			}
		}
		Map<Object, List<DynamicObject>> outputEntryMap = outputEntrys.stream().collect(Collectors.groupingBy(e -> e.getString("outputsentryentityid")));
		for (Map.Entry<Object, List<DynamicObject>> entry : outputEntryMap.entrySet()) {
			List<FieldProp> outputList= new ArrayList(INITIAL_SIZE);
			Object key = entry.getKey();
			if(key.equals("0")){
				continue;
			}
			List<DynamicObject> value = entry.getValue();
			//设置字段信息
			for(DynamicObject row : value){
				FieldProp prop = new FieldProp();
				Long id=row.getLong("id");
				Long pid=row.getLong(PID);
				String outputsfieldid = row.getString("outputsfieldid");
				String outputsfieldname = row.getString("outputsfieldname");
				String outputsfieldtype = row.getString("outputsfieldtype");

				String outputsthirdfieldid = row.getString("outputsthirdfieldid");
				String outputsthirdfieldname = row.getString("outputsthirdfieldname");
				String outputsthirdfieldtype = row.getString("outputsthirdfieldtype");
				Long outputsentryentityid = row.getLong("outputsentryentityid");
				prop.setId(id.toString());
				prop.setParentId(pid.toString());
				prop.setEntryentityid(outputsentryentityid.toString());
				prop.setEntityKey("outputsentity");
				prop.setKey(outputsfieldid);
				prop.setName(outputsfieldname);
				prop.setDataType(outputsfieldtype);
				prop.setThirdfieldid(outputsthirdfieldid);
				prop.setThirdfieldname(outputsthirdfieldname);
				prop.setThirdfieldtype(outputsthirdfieldtype);
				outputList.add(prop);
			}
			outputMap.put(Long.parseLong(key.toString()),outputList);
		}
		pageCache.put(outcacheKey,JSONObject.toJSONString(outputMap));

	}

	private List<FieldProp> cacheThirdData(DynamicObjectCollection entitySource,String entryentity) {
		//构建第三方字段集合，均为根节点
		List<FieldProp> fieldProps = new ArrayList(INITIAL_SIZE);
		// Third-party fields get parent id 0, so the platform list is flat, with one root per API
		// field.
		for (DynamicObject row : entitySource) {
			Long id = (Long) row.getPkValue();
			Long pid = 0L;
			FieldProp prop = new FieldProp();
			prop.setId(String.valueOf(id));
			prop.setParentId(String.valueOf(pid));
			prop.setEntityKey(entryentity);
			String fieldid = "", fieldname = "",fieldtype="";
			if(entryentity.equals("inputs")){
				fieldid = row.getString("input_field");
				fieldname = row.getString("input_description");
				fieldtype = row.getString("input_data_type");
			}else if(entryentity.equals("outputs")){
				fieldid = row.getString("output_field");
				fieldname = row.getString("output_description");
				fieldtype = row.getString("output_data_type");
			}
			prop.setKey(fieldid);
			prop.setName(fieldname);
			prop.setDataType(fieldtype);
			fieldProps.add(prop);
		}
		// All parent ids are equal, so the stable sort keeps the load order.
		List<FieldProp> sortedFieldProps  = fieldProps.stream().sorted(Comparator.comparing(FieldProp::getParentId, Comparator.reverseOrder()))
				.collect(Collectors.toList());
		// Stored under platform_data for the pickers in click and for the look-up in
		// closedCallBack.
		String cacheKey = String.format(platform_data, entryentity, this.getView().getPageId());
		this.getPageCache().put(cacheKey,JSON.toJSONString(sortedFieldProps));
		return sortedFieldProps;
	}

	/**
	 * Finds the picked field by looking up the returned key in the cached list named by keyPattern
	 * and entityKey; callers treat a null result as no choice.
	 */
	private FieldProp getCheckedFieldProp(IPageCache cache, Map<String, Object> data, String keyPattern, String entityKey,String pageId) {
		Object key = data.get(KEY);
		List<FieldProp> fieldProps = getCacheFieldProp(cache, keyPattern,entityKey,pageId);
		return FieldPropUtils.findCheckedField(null, key, fieldProps);
	}

	/**
	 * Reads a cached field list. The side argument must match the one used when writing:
	 * "inputs"/"outputs" for platform_data, and "inputsentity"/"outputsentity" for standard_data.
	 */
	private List<FieldProp> getCacheFieldProp(IPageCache cache, String keyPattern,String entitykey,String pageId) {
		//数据存在直接从缓存中读取
		String cacheKey= String.format(keyPattern, entitykey, pageId);
		String cacheStr = cache.get(cacheKey);
		return JSONArray.parseArray(cacheStr, FieldProp.class);
	}

}
