/*
 * Edit plugin for a bill-relation configuration bill whose "entryentity" rows hold a source entity
 * and, below each row, "targetentryentity" rows holding a target entity, a link rule and an
 * "executelinkconfig" value. afterBindData locks key fields of preset records, except for the user
 * type that ISVServiceHelper.isKingdeeISV reports. The source and target F7 lookups need a
 * business app and are narrowed by that app's user type. Clicking "executelinkconfig" opens a
 * modal single-select lookup of "pbd_linkbillnode" records, filtered by the current rows' source,
 * target and link rule. closedCallBack writes the selected record's name back into the current
 * target row.
 */
package kd.scm.pbd.formplugin.billrelation;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;

/** <p>单据关联配置表单插件</p> */
public final class PbdExecuteBillRelationEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Action id that links the lookup opened in showParam to the branch that handles it in
     * closedCallBack.
     */
    private static final String EXECUTELINKCONFIGACTION = "executelinkconfigaction";
    private static final String ENTRYENTITY = "entryentity";
    private static final String TARGETENTRYENTITY = "targetentryentity";
    /**
     * Header fields locked for preset data; the two arrays below hold the row fields locked in the
     * source entry and in the target sub-entry.
     */
    private final String[] lockFileds = new String[] {"number", "bizapp", "preset"};
    private final String[] lockEntryFileds = new String[] {"sourceentity"};
    private final String[] lockDetailEntryFileds = new String[] {"targetentity", "definelink", "executelinkconfig"};
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        BasedataEdit sourceentity = this.getControl("sourceentity");
        // Each control may be missing from the layout, so listeners are added only to those that
        // are found.
        if (sourceentity != null) { sourceentity.addBeforeF7SelectListener(this); }
        BasedataEdit targetentity = this.getControl("targetentity");
        if (targetentity != null) { targetentity.addBeforeF7SelectListener(this); }
        TextEdit executelinkconfig = this.getView().getControl("executelinkconfig");
        // The click listener is what makes click() fire when the "executelinkconfig" text field is
        // clicked.
        if (executelinkconfig != null) { executelinkconfig.addClickListener(this); }
    }

    /** <p>处理预置数据锁定状态</p> */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        boolean isPreSet = this.getModel().getDataEntity().getBoolean("preset");
        // Preset data is locked only for users whom isKingdeeISV does not report; such records
        // open in EDIT status, and every other record opens in ADDNEW status with the fields
        // enabled.
        if (isPreSet && !ISVServiceHelper.isKingdeeISV()) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
            // 金蝶ISV用户做二开时，不做锁定
            this.setIsvViewEnable(false);
            // The warning tip is passed a duration of 6000.
            this.getView()
                    .showTipNotification(ResManager.loadKDString("当前数据为预置数据，请勿使用数据库删除、扩展自定义删除操作等包含且不限于的一切手段删除数据，由此带来的程序错误由您承担。"
                            , "PbdExecuteBillRelationEdit_0", "scm-pbd-formplugin",
                            new Object[]{}), Integer.parseInt("6000"));
        } else {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
            this.setIsvViewEnable(true);
        }
    }

    /**
     * Sets the header fields first, then each row's fields, because row-level enabling takes a row
     * index and has to be applied row by row.
     */
    private void setIsvViewEnable(final boolean viewEnable) {

        this.getView().setEnable(viewEnable, this.lockFileds);

        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        for (int index = 0; index < rowCount; index++) { this.getView().setEnable(viewEnable, index, this.lockEntryFileds); }

        // Uses the number of sub-entry rows the model currently reports for "targetentryentity".
        rowCount = this.getModel().getEntryRowCount(TARGETENTRYENTITY);
        for (int index = 0; index < rowCount; index++) { this.getView().setEnable(viewEnable, index, this.lockDetailEntryFileds); }
    }

    /** <p>根据业务子应用的用户类型过滤单据标识选择项</p>
     * @param beforeF7SelectEvent 单据标识F7选择事件
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        String proName = beforeF7SelectEvent.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bizApp = dataEntity.getDynamicObject("bizapp");

        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        // The same rule covers the source and target lookups; F7 selections on other fields are
        // left unchanged.
        if ("sourceentity".equals(proName) || "targetentity".equals(proName)) {
            if (bizApp != null) {
                String userType = bizApp.getString("usertype");
                // "usertype" is a comma-separated list; blank parts are dropped, so "1,,3" gives
                // {"1", "3"}, which contains "3" and adds the app filter.
                String[] userTypes = userType.split(",");
                Set<String> userTypeSet = new HashSet<>(5);
                for(String type : userTypes) {
                    if(type != null && !type.trim().isEmpty()) {
                        userTypeSet.add(type);
                    }
                }
                // The parts are compared exactly as split, without trimming.
                boolean isMatch = userTypeSet.stream().anyMatch(typeItem -> "3".equals(typeItem));
                if (isMatch) {
                    // Limits the entity lookup to entities that belong to the chosen business app.
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("bizappid","=",bizApp.getString("id")));
                }
            } else {
                // Without a business app the lookup is cancelled, so an entity cannot be picked
                // before an app is set.
                beforeF7SelectEvent.setCancel(true);
            }
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // Only a click on the "executelinkconfig" text field opens the lookup; clicks on other
        // controls reach only the base class.
        if (evt.getSource() instanceof TextEdit) {
            TextEdit evtSource = (TextEdit) evt.getSource();
            String key = evtSource.getKey();
            if (StringUtils.equals(key, "executelinkconfig")) { this.showParam("pbd_linkbillnode"); }
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if (EXECUTELINKCONFIGACTION.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                // The lookup is single-select, so only the first returned row is used; an empty
                // selection leaves the field unchanged.
                if (listSelectedRows.size() > 0) {
                    ListSelectedRow listSelectedRow = listSelectedRows.get(0);
                    // The value goes into whichever target row is current when the lookup closes.
                    int currentRowIndex = this.getModel().getEntryCurrentRowIndex(TARGETENTRYENTITY);
                    this.getModel().setValue("executelinkconfig", listSelectedRow.getName(), currentRowIndex);
                }
            }
        }
    }

    /** <p>打开关联单据配置选择列表</p>
     * @param formNumber 表单标识
     */
    private void showParam(final String formNumber) {
        ListShowParameter listShowParameter = new ListShowParameter();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Relies on current rows existing in both entries; get() on the collections fails if the
        // current index does not point at a row.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        int detailCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(TARGETENTRYENTITY);
        DynamicObject sourceEntityRow = dataEntity.getDynamicObjectCollection(ENTRYENTITY).get(currentRowIndex);
        DynamicObject sourceentity = sourceEntityRow.getDynamicObject("sourceentity");
        DynamicObjectCollection targetentryentity = sourceEntityRow.getDynamicObjectCollection("targetentryentity");
        DynamicObject targetentity = targetentryentity.get(detailCurrentRowIndex).getDynamicObject("targetentity");
        DynamicObject definelink = targetentryentity.get(detailCurrentRowIndex).getDynamicObject("definelink");

        // The filter is added only when source, target and link rule are all set; otherwise the
        // lookup lists every record unfiltered.
        if (sourceentity != null && targetentity != null && definelink != null) {
            String targetId = targetentity.getString("id");
            String sourceId = sourceentity.getString("id");
            String defineLinkId = definelink.getString("id");
            if (targetId != null && sourceId != null && defineLinkId != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(
                    // 按源单、目标单和业务规则过滤
                    new QFilter("sourceentity","=",sourceId)
                    .and(new QFilter("targetentity","=",targetId))
                    .and(new QFilter("definelink","=",defineLinkId))
                );
            }
        }
        // Lookup mode with single selection returns a ListSelectedRowCollection, which
        // closedCallBack expects.
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setMustInput(false);
        listShowParameter.setShowClose(true);
        listShowParameter.setHasRight(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("760px");
        styleCss.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setBillFormId(formNumber);
        // The generic "bos_listf7" list form displays the "pbd_linkbillnode" bill set just above.
        listShowParameter.setFormId("bos_listf7");
        CloseCallBack closeCallBack = new CloseCallBack(this, EXECUTELINKCONFIGACTION);
        listShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(listShowParameter);
    }
}
