/*
 * Runs a setup guide form: the user picks one of three joint systems and ticks which setup steps
 * of that system's initialisation scheme to use. On new data, initChannel fills the system grid
 * with three fixed rows, a default system is taken from the configured joint channel, and init
 * loads that scheme's steps into the module card entry, using icons and remarks keyed by step id.
 * Clicking a system row reloads the ids and steps, and clicking a step row sets that row's enable
 * flag from the grid selection. After a successful "ok" operation, submit recomputes the ids from
 * selectsys, enables the chosen scheme and disables the other two, pushes the step and config
 * enable states, and opens the init guide page.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.pbd.common.constant.SrmInitGuideConstant;

/**
 *
 * 采购云生命周期SRM模块切换
 *
 */

public class SrmInitGuideFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
	/**
	 * Icon path and localised remark for each step id, filled by initResource from the ids
	 * initSysID has just set. initEntry reads both maps, so it must run after them, or its lookups
	 * return null.
	 */
	private Map<Long, String> imgMap = new HashMap<>(64);
	private Map<Long, String> remarkMap = new HashMap<>(64);
	
	/**
	 * Maps a step id to a pbd_todoconfig primary key. Only the srm, src, sou, mal and pur steps
	 * get entries, so disenableSwConfig skips rows for the scc, mcm and jd steps.
	 */
	private Map<Long, Long> swMap = new HashMap<>(64);

	/**
	 * Step ids for the current system, set by initSysID. They stay 0 until a known system code is
	 * seen. While all are 0, every put in initResource hits the same key, so the jd icon and
	 * remark win.
	 */
	private Long srmID = 0L;
	private Long srcID = 0L;
	private Long souID = 0L;
	private Long sccID = 0L;
	private Long malID = 0L;
	private Long purID = 0L;
	private Long mcmID = 0L;
	private Long jdID = 0L;
	/**
	 * INITIALSCHEME_ID is the scheme to enable; UN_INITIALSCHEME_ID holds the other two systems'
	 * schemes, which disenableScheme disables.
	 */
	private Long INITIALSCHEME_ID = 0L;
	private Long[] UN_INITIALSCHEME_ID = {0L};
	// VMI单独控制
	private Long SW_VMI_ID = 1766789704792932352L;


	/**
	 * The maps are never cleared, so switching systems adds keys for the new ids and keeps the old
	 * ones. The mal and jd steps share one icon.
	 */
	private void initResource() {
		imgMap.put(srmID, "/icons/pc/application/gongyingshangguanli_48_48.png");
		imgMap.put(srcID, "/icons/pc/application/zhaobiao_48_48.png");
		imgMap.put(souID, "/icons/pc/application/xunyuan_48_48.png");
		imgMap.put(sccID, "/icons/pc/application/zhiweitixi_48_48.png");
		imgMap.put(malID, "/icons/pc/application/B2Bdianshangzhongxin_48_48.png");
		imgMap.put(purID, "/icons/pc/application/caigou_48_48.png");
		imgMap.put(mcmID, "/icons/pc/application/gongzuoliu_48_48.png");
		imgMap.put(jdID, "/icons/pc/application/B2Bdianshangzhongxin_48_48.png");

		remarkMap.put(srmID, ResManager.loadKDString("供应商全生命周期管理", "SrmInitGuideFormPlugin_1", "scm-pbd-formplugin"));
		remarkMap.put(srcID, ResManager.loadKDString("智慧寻源，让企业定价更轻松", "SrmInitGuideFormPlugin_2", "scm-pbd-formplugin"));
		remarkMap.put(souID, ResManager.loadKDString("智能寻源，公开透明，全网线上询价与竞价", "SrmInitGuideFormPlugin_3", "scm-pbd-formplugin"));
		remarkMap.put(sccID, ResManager.loadKDString("采购合同全生命周期管理", "SrmInitGuideFormPlugin_4", "scm-pbd-formplugin"));
		remarkMap.put(malID, ResManager.loadKDString("协议采购，自助采购，人人采购", "SrmInitGuideFormPlugin_5", "scm-pbd-formplugin"));
		remarkMap.put(purID, ResManager.loadKDString("从订单到付款采购执行业务全流程协同", "SrmInitGuideFormPlugin_6", "scm-pbd-formplugin"));
		remarkMap.put(mcmID, ResManager.loadKDString("品类采购策略管理，品类分析", "SrmInitGuideFormPlugin_7", "scm-pbd-formplugin"));
		remarkMap.put(jdID, ResManager.loadKDString("连接包括京东，得力，苏宁等电商", "SrmInitGuideFormPlugin_8", "scm-pbd-formplugin"));
	}

	/**
	 * Keys come from the step-id fields, so this must run after initSysID has assigned them, which
	 * is why initSysID calls it last.
	 */
	private void initModule() {
		swMap.put(srmID, 1757169385358757888L);
		swMap.put(srcID, 1762373750155645952L);
		swMap.put(souID, 1757163427156988928L);
		swMap.put(malID, 1762447042161939456L);
		swMap.put(purID, 1757168275948573696L);
	}

	/**
	 * Chooses one of three constant sets by system code. Any other code leaves every id field as
	 * it was but still rebuilds swMap from those values.
	 */
	private void initSysID(String sys) {
		EntryGrid entry = (EntryGrid) this.getView().getControl("entryentity1");
		switch (sys) {
			case "constellation":
				srmID = SrmInitGuideConstant.XH_STEP_SRM_ID;
				srcID = SrmInitGuideConstant.XH_STEP_SRC_ID;
				souID = SrmInitGuideConstant.XH_STEP_SOU_ID;
				sccID = SrmInitGuideConstant.XH_STEP_SCC_ID;
				malID = SrmInitGuideConstant.XH_STEP_MAL_ID;
				purID = SrmInitGuideConstant.XH_STEP_PUR_ID;
				mcmID = SrmInitGuideConstant.XH_STEP_MCM_ID;
				jdID = SrmInitGuideConstant.XH_STEP_JD_ID;

				INITIALSCHEME_ID = SrmInitGuideConstant.XH_INITIALSCHEME_ID;
				UN_INITIALSCHEME_ID = new Long[]{SrmInitGuideConstant.EAS_INITIALSCHEME_ID, SrmInitGuideConstant.XK_INITIALSCHEME_ID};
				break;
			case "kdeascloud":
				srmID = SrmInitGuideConstant.EAS_STEP_SRM_ID;
				srcID = SrmInitGuideConstant.EAS_STEP_SRC_ID;
				souID = SrmInitGuideConstant.EAS_STEP_SOU_ID;
				sccID = SrmInitGuideConstant.EAS_STEP_SCC_ID;
				malID = SrmInitGuideConstant.EAS_STEP_MAL_ID;
				purID = SrmInitGuideConstant.EAS_STEP_PUR_ID;
				mcmID = SrmInitGuideConstant.EAS_STEP_MCM_ID;
				jdID = SrmInitGuideConstant.EAS_STEP_JD_ID;

				INITIALSCHEME_ID = SrmInitGuideConstant.EAS_INITIALSCHEME_ID;
				UN_INITIALSCHEME_ID = new Long[]{SrmInitGuideConstant.XH_INITIALSCHEME_ID, SrmInitGuideConstant.XK_INITIALSCHEME_ID};
				break;
			case "kdcloudxk":
				srmID = SrmInitGuideConstant.XK_STEP_SRM_ID;
				srcID = SrmInitGuideConstant.XK_STEP_SRC_ID;
				souID = SrmInitGuideConstant.XK_STEP_SOU_ID;
				sccID = SrmInitGuideConstant.XK_STEP_SCC_ID;
				malID = SrmInitGuideConstant.XK_STEP_MAL_ID;
				purID = SrmInitGuideConstant.XK_STEP_PUR_ID;
				mcmID = SrmInitGuideConstant.XK_STEP_MCM_ID;
				jdID = SrmInitGuideConstant.XK_STEP_JD_ID;

				INITIALSCHEME_ID = SrmInitGuideConstant.XK_INITIALSCHEME_ID;
				UN_INITIALSCHEME_ID = new Long[]{SrmInitGuideConstant.XH_INITIALSCHEME_ID, SrmInitGuideConstant.EAS_INITIALSCHEME_ID};
				break;
			default:
				break;
		}
		initModule();
	}

	/**
	 * Row indexes 0, 1 and 2 match the order in which initChannel writes the three systems.
	 */
	private void selectSys(String sys) {
		EntryGrid entry = (EntryGrid) this.getView().getControl("entryentity1");
		switch (sys) {
			case "constellation":
				entry.selectRows(0);
				break;
			case "kdeascloud":
				entry.selectRows(1);
				break;
			case "kdcloudxk":
				entry.selectRows(2);
				break;
			default:
				break;
		}
	}

	/**
	 * The order is required: ids first, then the resource maps keyed on them, then the entry that
	 * reads both.
	 */
	private void init(String sys, boolean isselect) {
		initSysID(sys);
		initResource();
		initEntry();
	}

	private void initEntry() {

		// The query joins scheme, step group and item, so it returns one row per item. The seq > 1
		// filter leaves out the first step, and rows come back sorted by step seq.
		String selector = "id,bizapp,number,itemgroup.stepname,itemgroup,itemgroup.imic_initentry_items,itemgroup.imic_initentry_items.itemenabled";
		QFilter idFilter = new QFilter("id", "=", INITIALSCHEME_ID);
		QFilter seqFilter = new QFilter("itemgroup.seq", ">", 1);
		DynamicObjectCollection initialschemecol = QueryServiceHelper.query("imic_initialscheme", selector, new QFilter[]{idFilter, seqFilter}, "itemgroup.seq");

		List<Long> ids = new ArrayList<>(64);
		Map<Long, String> nameMap = new HashMap<>(64);
		Map<Long, Boolean> statusMap = new HashMap<>(64);
		// A step repeats once per item. nameMap serves as the seen-set, so ids keeps each step
		// once, in seq order. A step is enabled if any of its items is: items false, true, false
		// give true, while all false leave no entry and the row is unticked.
		for (DynamicObject initialscheme : initialschemecol) {
			Long stepid = initialscheme.getLong("itemgroup");
			if (nameMap.get(stepid) == null) {
				ids.add(stepid);
				nameMap.put(stepid, initialscheme.getString("itemgroup.stepname"));
			}
			if (initialscheme.getBoolean("itemgroup.imic_initentry_items.itemenabled")) {
				statusMap.put(stepid, initialscheme.getBoolean("itemgroup.imic_initentry_items.itemenabled"));
			}
		}

		// Clears old rows so that switching systems replaces the step list instead of appending to
		// it.
		this.getModel().deleteEntryData("entryentity");
		TableValueSetter vs = new TableValueSetter();
		int i = 0;
		List intList = new ArrayList<>();
		String domainUrl = UrlService.getDomainContextUrl();

		// Row index i equals the step's position in ids, and the indexes of enabled rows are
		// collected to be selected afterwards.
		for (Long id : ids) {
			vs.set("moduleid", id, i);
			vs.set("name", nameMap.get(id), i);
			vs.set("modelimg", domainUrl + imgMap.get(id), i);
			vs.set("remark", remarkMap.get(id), i);
			if (statusMap.get(id) != null) {
				if (statusMap.get(id)) {
					vs.set("enable", true, i);
					intList.add(i);
				}
			}
			i++;
		}

		// 住容器
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// 设置为初始化状态
		this.getModel().beginInit();
		// Rows are created in one batch inside beginInit/endInit, then updateView sends the
		// rebuilt entry to the client.
		model.batchCreateNewEntryRow("entryentity", vs);
		this.getModel().endInit();
		this.getView().updateView("entryentity");

		CardEntry entry = (CardEntry) this.getControl("entryentity");
		// Selects exactly the enabled rows, so the card selection matches the enable flags that
		// entryRowClick later derives from the selection.
		entry.selectRows(CommonUtil.list2Array(intList), 0);
		entry.getSelectRows();

	}

	/**
	 * Writes the three systems in a fixed order, which selectSys relies on when it maps a system
	 * code to a row index.
	 */
	private void initChannel() {
		this.getModel().deleteEntryData("entryentity1");
		TableValueSetter vs = new TableValueSetter();
		String domainUrl = UrlService.getDomainContextUrl();
		int i = 0;
		vs.set("imageap", domainUrl + "/kingdee/scm/images/pc/other/logo_xh.png", i);
		vs.set("systemname", ResManager.loadKDString("星瀚", "SrmInitGuideFormPlugin_9", "scm-pbd-formplugin"), i);
		vs.set("systemnumber", "constellation", i);
		i++;
		vs.set("imageap", domainUrl + "/kingdee/scm/images/pc/other/logo_eas.png", i);
		vs.set("systemname", "EAS", i);
		vs.set("systemnumber", "kdeascloud", i);
		i++;
		vs.set("imageap", domainUrl + "/kingdee/scm/images/pc/other/logo_xk.png", i);
		vs.set("systemname", ResManager.loadKDString("星空", "SrmInitGuideFormPlugin_10", "scm-pbd-formplugin"), i);
		vs.set("systemnumber", "kdcloudxk", i);

		// 住容器
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// 设置为初始化状态
		this.getModel().beginInit();
		model.batchCreateNewEntryRow("entryentity1", vs);
		this.getModel().endInit();
		this.getView().updateView("entryentity1");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Relies on afterCreateNewData having set selectsys; a null value would make toString
		// throw.
		String sys = this.getModel().getValue("selectsys").toString();
		selectSys(sys);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initChannel();
		// 获取当前获取的连接渠道，如果有优先使用配置渠道，如果没有则默认星瀚
		DynamicObject scdatachannelcache = SystemJointChannelHelper.getDefaultJointChannelData();
		String number = "constellation";
		// Caches "constellation" before the channel lookup, so the cached default is always that
		// code, whatever the channel says.
		getPageCache().put("defaultnumber", number);
		// Falls back to "constellation" when there is no channel, no channel type, or a blank type
		// number.
		if (scdatachannelcache != null) {
			DynamicObject jointchanneltype = scdatachannelcache.getDynamicObject("jointchanneltype");
			if (jointchanneltype != null) {
				number = jointchanneltype.getString("number");
				if (StringUtils.isBlank(number)) {
					number = "constellation";
				}
			}
		}
		this.getModel().setValue("selectsys", number);
		init(number, true);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Both grids share this listener, and entryRowClick tells them apart by control key.
		EntryGrid sysGrid = (EntryGrid) this.getView().getControl("entryentity1");
		sysGrid.addRowClickListener(this);

		EntryGrid detailGrid = (EntryGrid) this.getView().getControl("entryentity");
		detailGrid.addRowClickListener(this);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		switch (key) {
			case "ok":
				// submit runs only when the ok operation itself succeeded.
				if (args.getOperationResult().isSuccess()) {
					submit();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid grid = (EntryGrid) evt.getSource();
		String entryKey = grid.getKey();
		if ("entryentity1".equals(entryKey)) { //点击渠道接入逻辑
			int[] selectedIndexs = grid.getEntryState().getSelectedRows();
			// The chosen system code is read from the system grid's first selected row.
			String selectsys = this.getModel().getValue("systemnumber", selectedIndexs[0]).toString();
			this.getModel().setValue("selectsys", selectsys);
			// Reloads ids and rebuilds the step entry, which drops any ticks made for the previous
			// system.
			init(selectsys, false);

		} else if ("entryentity".equals(entryKey)) { //处理单据点击逻辑，选择的模块单据单据加勾
			int[] selectedIndexs = grid.getEntryState().getSelectedRows();
			// 获取模板数据
			DynamicObjectCollection modulecol = this.getModel().getEntryEntity("entryentity");

			// The int array is boxed into a list so that contains can test the clicked row. A row
			// that ends up selected is enabled, and one that was deselected is disabled.
			List indexs = new ArrayList<>(selectedIndexs.length);
			for ( int i = 0, size = selectedIndexs.length; i < size; i++ ) {
				indexs.add(selectedIndexs[i]);
			}

			int rowindex = evt.getRow();
			if (indexs.contains(rowindex)) {
				this.getModel().setValue("enable", true, rowindex);
			} else {
				this.getModel().setValue("enable", false, rowindex);
			}
		}
	}

	private void submit() {
		// 获取当前选中的菜单
		String selectsys = this.getModel().getValue("selectsys").toString();
		// 初始化ID参数
		this.initSysID(selectsys);

		// 实现连接参数保存
		this.setJointChannel();

		// 实现初始化设置
		this.disenableScheme();

		// 实现标准设置
		this.setStepEnable();

		// 实现模块设置
		this.disenableSwConfig();

		// 打开初始化操作界面
		this.showinitPage();
	}

	private void setJointChannel() {
	}

	private void disenableScheme() {

		// The same four option variables, passed as string booleans, are also used by
		// disenableSwConfig.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ignoreValidation", String.valueOf(true));
		option.setVariableValue("ignoreinteraction", String.valueOf(true));
// 调用操作
		OperationServiceHelper.executeOperate("enable", "imic_initialscheme",
				new Long[]{INITIALSCHEME_ID}, option);
		// Disables the other two systems' schemes after enabling the chosen one.
		OperationServiceHelper.executeOperate("disable", "imic_initialscheme",
				UN_INITIALSCHEME_ID, option);
	}

	/**
	 * The VMI config follows the purchase step, because it has no step of its own. Steps without a
	 * swMap entry have no config and are skipped.
	 */
	private void disenableSwConfig() {
		// 获取模板数据
		List<Long> enablePks = new ArrayList<>();
		List<Long> disablePks = new ArrayList<>();
		// For example, an enabled pur row adds both its swMap key and SW_VMI_ID to enablePks, and
		// a disabled one adds both to disablePks.
		DynamicObjectCollection entrys =this.getModel().getEntryEntity("entryentity");
		for (DynamicObject entry : entrys) {
			// 获取分区流程管理模板数据
			Long modelid = entry.getLong("moduleid");
			if (!swMap.containsKey(modelid)) {
				continue;
			}
			if (entry.getBoolean("enable")) {
				enablePks.add(swMap.get(modelid));
				// VMI关联采购
				if(purID.equals(modelid)){
					enablePks.add(SW_VMI_ID);
				}
			} else {
				disablePks.add(swMap.get(modelid));
				// VMI关联采购
				if(purID.equals(modelid)){
					disablePks.add(SW_VMI_ID);
				}
			}
		}

		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ignoreValidation", String.valueOf(true));
		option.setVariableValue("ignoreinteraction", String.valueOf(true));
// 调用操作
		OperationServiceHelper.executeOperate("disable", "pbd_todoconfig",
				disablePks.toArray(), option);
		OperationServiceHelper.executeOperate("enable", "pbd_todoconfig",
				enablePks.toArray(), option);
	}

	/**
	 * Puts each step row in exactly one list by its enable flag and sends both lists to the imic
	 * itemsEnable service, disabling before enabling.
	 */
	private void setStepEnable() {
		// 获取模板数据
		List<Long> enablePks = new ArrayList<>();
		List<Long> disablePks = new ArrayList<>();
		IDataModel model = this.getModel();
		DynamicObjectCollection entryCols = model.getEntryEntity("entryentity");
		for (DynamicObject entry : entryCols) {
			if(entry.getBoolean("enable")){
				enablePks.add(entry.getLong("moduleid"));
			}else{
				disablePks.add(entry.getLong("moduleid"));
			}
		}

		DispatchServiceHelper.invokeBizService("imsc", "imic", "itemsEnable", "stepsDisEnable", new Object[]{disablePks});
		DispatchServiceHelper.invokeBizService("imsc", "imic", "itemsEnable", "stepsEnable", new Object[]{enablePks});

	}

	private void showinitPage() {
		// Opens imic_initguide in a new main tab with initAppId "pbd", with the rights check
		// bypassed.
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("initAppId", "pbd");
		FormShowParameter parameter = BillFormUtil.assembleShowDynamicFormParam("imic_initguide", paramMap, null, ShowType.MainNewTabPage);
		parameter.setHasRight(true);

		String param = (String)this.getView().getFormShowParameter().getCustomParam("isFrom");
		boolean isfromIMIC = StringUtils.isNotEmpty(param) && "imic".equals(param);
		// If the form was opened with isFrom "imic", the guide opens from this view and this view
		// closes. Otherwise it opens through the parent view when there is one and this view
		// closes; with no parent it opens here and this view stays open.
		if(isfromIMIC){
			this.getView().showForm(parameter);
			this.getView().close();
		}else if (this.getView().getParentView() != null) {
			this.getView().getParentView().showForm(parameter);
			this.getView().close();
		} else {
			this.getView().showForm(parameter);
		}
	}
}
