/*
 * Shows business-tracking results as list pages, one per related bill type, each opened as a new
 * tab page inside the "tabbills" tab control. After data binding, a client callback named by the
 * "defaultshowtab" parameter reaches clientCallBack, which calls shiftListTab. shiftListTab reads
 * three custom parameters, asks PbdBusinessTrackerExecuteHelper for a map of entity number to bill
 * ids, and has showAllList open one filtered list per non-empty entry. The page id of each opened
 * list is serialized into the page cache under "pageids". When a child list closes, closedCallBack
 * removes its entry from that cache, and the whole form closes once no entry is left.
 */
package kd.scm.pbd.formplugin.billrelation;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.pbd.business.PbdBusinessTrackerExecuteHelper;

/** <p>单据关联查询结果界面插件</p>
 */
public final class PbdBusinessTrackerPlugin extends AbstractFormPlugin implements TabSelectListener {

    /** <p>结果展示页签</p> */
    private static final String Key_TabBills = "tabbills";
    /** 结果展示页签下使用到的单据pageid*/
    private final Map<String, String> childPageIds = new HashMap<>(32);
    /** <p>关联查询列表业务缓存</p> */
    private static final String CacheKey_PageIds = "pageids";

    /** <p>注册事件监听</p> */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // itemClick acts only on "barshiftlist"; clicks on the other two registered items just
        // reach the base class.
        super.addItemClickListeners("barshiftgraph", "barshiftlist", "toolbarap");
        Tab tab = this.getView().getControl(Key_TabBills);
        // The tab control may be missing from the layout, so the listener is added only when it is
        // found.
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // All switch buttons and panels start hidden; the chosen view makes its own controls
        // visible again.
        this.getView().setVisible(false, "barshiftgraph", "barshiftlist", "fp_tracklist", "fp_trackgraph");
        Object defaultShowTab = this.getView().getFormShowParameter().getCustomParam("defaultshowtab");
        // Without a "defaultshowtab" parameter the callback is named "tracklist", which
        // clientCallBack maps to the list view; any other name leaves every panel hidden.
        if (defaultShowTab == null) { defaultShowTab = "tracklist"; }
        // 根据入参来处理界面显示
        this.getView().addClientCallBack(String.valueOf(defaultShowTab));// 例如，默认展示列表视图
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();

        if ("barshiftlist".equals(itemKey)) {
            this.shiftListTab();
        }

    }

    /**
     * Selecting a tab needs no handling, because each tab already holds the list page that
     * showAllList opened into it.
     */
    public void tabSelected(final TabSelectEvent tabSelectEvent) {}

    @Override
    public void clientCallBack(final ClientCallBackEvent e) {
        super.clientCallBack(e);
        String name = e.getName();
        if ("tracklist".equals(name)) {
            this.shiftListTab();
        }
    }

    /** <p>切换到列表视图</p> */
    private void shiftListTab() {

        // The loading mask is shown before the possibly slow lookup; hideLoading at the end runs
        // on success, on missing parameters and after a caught runtime failure.
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载业务追踪结果，请稍后。",
                "PbdBusinessTrackerPlugin_2", "scm-pbd-formplugin", new Object[] {}
        )));

        this.getView().setVisible(false, "barshiftgraph", "barshiftlist", "fp_tracklist", "fp_trackgraph");
        // After everything is hidden, only the list panel and the button for switching to the
        // graph view become visible.
        this.getView().setVisible(true, "barshiftgraph", "fp_tracklist");

        // 读取入参,任一为空则不展示列表
        Object executebillrelationid = this.getView().getFormShowParameter().getCustomParam("executetrackingid");
        Object executebillid = this.getView().getFormShowParameter().getCustomParam("executebillid");
        Object entityNumber = this.getView().getFormShowParameter().getCustomParam("entitynumber");

        // If any of the three parameters is missing, nothing is queried and only the loading mask
        // is removed.
        if (entityNumber != null && executebillrelationid != null && executebillid != null) {
            try {
                // A non-numeric "executebillid" makes Long.parseLong throw NumberFormatException,
                // which the catch below turns into a notification.
                LinkedHashMap<String, Collection<Long>> trackerList = PbdBusinessTrackerExecuteHelper
                        .assembleTrackerList(String.valueOf(executebillrelationid), String.valueOf(entityNumber), Long.parseLong(String.valueOf(executebillid)));
                // A map whose collections are all empty counts as no data; for example {a=[],
                // b=[]} gives false here and shows the tip instead of lists.
                boolean atLastAvailable = trackerList.values().stream().anyMatch(row -> !row.isEmpty());

                if (trackerList.isEmpty() || !atLastAvailable) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有查询到有效关联数据，无法展示业务追踪列表。",
                            "PbdBusinessTrackerPlugin_0" , "scm-pbd-formplugin", new Object[] {}
                    ), Integer.parseInt("12000"));
                } else {
                    this.showAllList(String.valueOf(entityNumber), trackerList);
                }
            } catch (RuntimeException runtimeException) {
                // 落库记录异常
                SRMStoreExceptionTraceHelper.saveWarnData(runtimeException);

                // The {0} placeholder receives the exception message; String.valueOf turns a null
                // message into the text "null".
                String errorMessage = ResManager.loadKDString("展示业务追踪列表遇到了一些意料之外的情况，异常信息如下：{0}",
                        "PbdBusinessTrackerPlugin_1", "scm-pbd-formplugin", new Object[] {
                            String.valueOf(runtimeException.getMessage())
                        }
                );

                this.getView().showTipNotification(errorMessage, Integer.parseInt("12000"));
            }
        }
        this.getView().hideLoading();
    }

    /** <p>页签形式展示多页列表</p>
     * @param executeEntity 执行业务单据-用于指定默认选中页签
     * @param trackerList 页签列表类型及其关联的单据单据id组合
     */
    private void showAllList(final String executeEntity, final LinkedHashMap<String, Collection<Long>> trackerList) {
        // Cleared so page ids from an earlier call are not written back into the cache with the
        // new ones.
        this.childPageIds.clear();

        Tab tab = this.getView().getControl(Key_TabBills);

        for (Map.Entry<String, Collection<Long>> entry : trackerList.entrySet()) {
            String entityNumber = entry.getKey();
            Collection<Long> trackBillIds = entry.getValue();

            // Entries with a null or empty id collection get no tab and no cache entry.
            if (trackBillIds != null && !trackBillIds.isEmpty()) {
                FormShowParameter formShowParameter = this.createShowParameter(entityNumber, trackBillIds);
                this.getView().showForm(formShowParameter);

                // The entity number is the key for the page id, and closedCallBack later looks the
                // page up by that key.
                this.childPageIds.put(entityNumber, formShowParameter.getPageId());
                // The cache is rewritten after each list is opened, so it matches the pages opened
                // so far even if a later showForm throws.
                this.putPageIds(this.childPageIds);
            }
        }

        // The tab key passed is the executing bill's entity number; if that entity had no ids, no
        // page was opened for it.
        if (tab != null) { tab.activeTab(executeEntity); }
    }



    /** <p>初始化列表参数</p>
     * @param voucherNumber 单据标识
     * @param billIds 单据列表
     * @return 页签展示上的列表参数
     */
    private ListShowParameter createShowParameter(final String voucherNumber, final Collection<Long> billIds) {
        // The "id in" filter and the link-query primary keys added below both limit the list to
        // exactly the tracked bill ids.
        QFilter qFilter = new QFilter("id", "in", billIds);

        ListShowParameter showParameter = new ListShowParameter();
        // isv在配置了关联查询之后，查询结果列表根据授权状态显示
        PbdBusinessTrackerPlugin.setAppIdWhereExistSpecialLicense(voucherNumber, showParameter);
        showParameter.setBillFormId(voucherNumber);
        showParameter.setIsolationOrg(false);
        // NewTabPage with target key "tabbills" places the list as a page inside this form's tab
        // control instead of opening a separate window.
        showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        showParameter.getOpenStyle().setTargetKey(Key_TabBills);
        showParameter.setShowTitle(false);
        showParameter.getCustomParams().put("isIgnoreLicense", true);
        for (Long row : billIds) { showParameter.addLinkQueryPkId(row); }

        // The entity's metadata supplies its display name, which becomes the caption of the tab
        // page.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(voucherNumber);
        // 标题
        showParameter.setCaption(mainType.getDisplayName().toString());
        // 设置关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(this, voucherNumber);
        // The action id is the entity number, which closedCallBack uses to find and remove the
        // matching cache entry.
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getListFilterParameter().setFilter(qFilter);
        showParameter.setHasRight(true);
        return showParameter;
    }

    /** <p>判断此单据编码加入关联查询后，是否属于特殊授权</p>
     * @param entityNumber 单据标识
     * @param showParameter 结果展示页签参数实体
     */
    private static void setAppIdWhereExistSpecialLicense(final String entityNumber, final ListShowParameter showParameter) {
        // 获取关联单据业务子应用编码
        DynamicObject appIdObject = QueryServiceHelper.queryOne("pbd_trackerlicens", "bizappid.number", new QFilter[] {
                new QFilter("targetbill", "=", entityNumber)
        });
        // With no license row, or with a blank app number, the app id stays unset and the list
        // opens under its default app.
        if (appIdObject == null) { return; }
        String appid = appIdObject.getString("bizappid.number");

        if (StringUtils.isBlank(appid)) { return; }

        showParameter.setAppId(appid);
    }

    /** 将需要各个分页PageId保存，方便在销毁时候获取并关闭动态页面
     * @param childPageIds 页签下展示表单id
     */
    private void putPageIds(final Map<String, String> childPageIds) {
        // The whole map is serialized to JSON, and this cached copy, not the childPageIds field,
        // is what getPageIds reads back.
        this.getPageCache().put(CacheKey_PageIds, SerializationUtils.toJsonString(childPageIds));
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The action id is the entity number set in createShowParameter; a list whose page id was
        // never recorded is not processed.
        String entityNumber = closedCallBackEvent.getActionId();
        String pageId = this.getPageId(entityNumber);
        if (StringUtils.isNotBlank(pageId)) { this.closePage(entityNumber); }
    }

    /** <p>获取页面存储的表单pageid</p>
     * @param entityNumber 单据编码
     * @return pageid
     */
    private String getPageId(final String entityNumber) {
        Map<String, String> pageIds = this.getPageIds();
        return pageIds.get(entityNumber);
    }

    private Map<String, String> getPageIds() {
        String cacheValue = this.getPageCache().get(CacheKey_PageIds);
        // Returns a new empty map when nothing is cached, so callers can read it and remove from
        // it without a null check.
        return StringUtils.isBlank(cacheValue) ? new HashMap<>()
                : SerializationUtils.fromJsonString(cacheValue, Map.class);
    }

    /** <p>关闭对应单据标识的业务页签</p>
     * @param entityNumber 单据编码
     */
    private void closePage(final String entityNumber) {
        Map<String, String> pageIds = this.getPageIds();
        pageIds.remove(entityNumber);

        // Closing the last tracked list also closes this form; for example, with cached {a, b},
        // closing a leaves {b} in the cache, and closing b then closes the view.
        if (pageIds.isEmpty()) {
            this.getView().close();
        } else {
            this.putPageIds(pageIds);
        }
    }
}
