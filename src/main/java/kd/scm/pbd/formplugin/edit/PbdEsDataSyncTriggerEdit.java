/*
 * Manages a data sync trigger record that is tied to a search configuration. When trigger_type is
 * "event", it fills the events combo with the operations of the configuration's index entity, and
 * it refreshes that list after binding and whenever the configuration or the trigger type changes.
 * Choosing a configuration copies its number and name into this record and clears the chosen
 * event. Clicking the schedule field opens a cron expression form seeded with the current schedule
 * and validity times. The closing callback writes the returned cron expression back into schedule.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.MetaDataUtil;

/**
 * @Description pdp数据同步触发表单操作插件
 *
 */
public class PbdEsDataSyncTriggerEdit extends AbstractBasePlugIn {
    /*触发方式*/
    private static final String TRIGGER_TYPE = "trigger_type";
    /*定时任务*/
    private static final String SCHEDULE = "schedule";
    /*对应云搜索配置*/
    private static final String ESCONFIG = "esconfig";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the schedule control is what routes its clicks to click().
        this.addClickListeners(new String[]{SCHEDULE});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.loadEvents();

    }

    /**
     * 数据事件下拉框装载 只在事件触发时显示
     */
    private void loadEvents() {
        // For any trigger type other than "event", the combo items are left as they are.
        if (getModel().getValue(TRIGGER_TYPE).toString().equals("event")) {
            //数据事件
            final DynamicObject esConfigDyn = (DynamicObject) getModel().getValue(ESCONFIG);
            final ComboEdit combo = this.getView().getControl("events");
            if (esConfigDyn != null) {
                // The combo lists the operations that MetaDataUtil returns for the configuration's
                // index entity number.
                final DynamicObject indexEntityDyn = esConfigDyn.getDynamicObject("indexentity");
                final String indexEntityKey = indexEntityDyn.getString("number");
                List<ComboItem> opreateComboItemList = MetaDataUtil.getOpreateComboItemList(indexEntityKey);
                combo.setComboItems(opreateComboItemList);
            } else {
                // With no configuration, an empty list is set, so no event can be chosen.
                combo.setComboItems(new ArrayList<>());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //云搜索配置值修改
        if (ESCONFIG.equals(e.getProperty().getName())) {
            // Only the first change set entry is read.
            DynamicObject esConfigDyn = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (esConfigDyn != null) {
                // The number and name mirror the chosen configuration and are cleared when the
                // configuration is removed.
                getModel().setValue("number", esConfigDyn.getString("number"));
                getModel().setValue("name", esConfigDyn.getString("name"));
            } else {
                getModel().setValue("number", null);
                getModel().setValue("name", null);
            }
            //value 重置
            getModel().setValue("events", null);
            this.loadEvents();
        }
        //触发方式修改
        if (TRIGGER_TYPE.equals(e.getProperty().getName())) {
            this.loadEvents();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Object source = evt.getSource();
        // Only the schedule text field opens the cron form, so clicks from other sources are
        // ignored.
        if (source instanceof TextEdit &&
                SCHEDULE.equals(((TextEdit) source).getKey())) {
            Map<String, Object> params = new HashMap<>(1);
            params.put("cron_expr", this.getModel().getValue(SCHEDULE));
            params.put("end_time", this.getModel().getValue("expired_time"));
            params.put("start_time", this.getModel().getValue("validated_time"));
            // The callback's action id is SCHEDULE, and closedCallBack matches on that id.
            this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("isc_cron_expression",
                    params,
                    new CloseCallBack(this, SCHEDULE),
                    ShowType.Modal));

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (SCHEDULE.equals(closedCallBackEvent.getActionId())) {
            // If no data is returned, schedule stays unchanged. Otherwise the value under
            // cron_expr in the returned map replaces it.
            if (closedCallBackEvent.getReturnData() != null) {
                this.getModel().setValue(SCHEDULE, ((Map<String, String>) closedCallBackEvent.getReturnData()).get("cron_expr"));
            }
        }
    }
}
