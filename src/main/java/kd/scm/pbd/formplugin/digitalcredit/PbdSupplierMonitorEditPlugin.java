/*
 * Drives the supplier-monitoring bill's edit form: new bills get a default approval organization,
 * and audited bills are locked unless the form was opened for a monitoring change. The supplier
 * picker only offers suppliers of the bill's organization that no other monitoring bill holds. Row
 * edits keep the supplier name and group text in step and reject an end time earlier than the
 * start time. The add and remove monitoring operations check each selected entry row through
 * PbdSupplierMonitorHelper, turn the rows that pass into entry IDs, hand them to the helper and
 * show the message it returns.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import com.alibaba.fastjson.JSONArray;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pbd.common.helper.PbdSupplierMonitorHelper;

/**
 * @description: 供应商监控-编辑页面插件
 */
public class PbdSupplierMonitorEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Key of the monitored-company entry, used for the grid control, the model's entry collection
     * and the enable toggle alike.
     */
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Runs only for a new bill, so an organization already carried in by the new data is left
     * alone.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取审批组织字段
        final DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            // 设置默认组织为当前上下文组织
            this.getModel().setValue("org", RequestContext.get().getOrgId());
        }
    }

    /**
     * Decides whether the entry can be edited and, when the form is opened with entry IDs in its
     * custom parameters, preselects those rows in the grid.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Disabling comes first so the changemonitor flag below can turn the entry and save button
        // back on even for an audited bill.
        final String billstatus = this.getModel().getDataEntity().getString("billstatus");
        if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
            // 审核后不可编辑
            this.setEnable(false);
        }
        // 监控企业列表
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (CollectionUtils.isEmpty(customParams) && !customParams.containsKey("entryPrimaryKeyValues")) {
            // 非加入监控列表或移出监控列表，则保持原交互
            return;
        }
        // 获取参数中的分录行ids
        final JSONArray entryPrimaryKeyValues = (JSONArray) customParams.get("entryPrimaryKeyValues");
        if (CollectionUtils.isEmpty(entryPrimaryKeyValues)) {
            return;
        }
        // 加入监控列表或移出监控列表时，监控企业分录字段可编辑
        final Object changeMonitorObj = customParams.get("changemonitor");
        // The flag is only read when present; a missing or false value leaves the audit lock as it
        // was.
        if (changeMonitorObj != null) {
            boolean ischangeMonitor = (Boolean) changeMonitorObj;
            if (ischangeMonitor) {
                this.setEnable(true);
            }
        }
        // 监控企业分录
        final DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        // The index counts positions in the entry collection, which match grid row indexes, so a
        // row whose primary key is among the passed IDs is selected by its position.
        int index = 0;
        List<Integer> selectRows = new ArrayList<>(8);
        for (DynamicObject dy : entryentity) {
            Object entryPrimaryKey = dy.getPkValue();
            if (entryPrimaryKeyValues.contains(entryPrimaryKey)) {
                // 选中分录行ID与原分录行ID相同，则将该分录行选中
                selectRows.add(index);
            }
            index++;
        }
        // Nothing is selected when none of the passed IDs match a row.
        if (!CollectionUtils.isEmpty(selectRows)) {
            int[] selectRowArrays = selectRows.stream().mapToInt(Integer::intValue).toArray();
            // The last matched index is passed as the focus row, e.g. matches at 0, 2 and 5 select
            // those three rows and focus row 5.
            entryGrid.selectRows(selectRowArrays, selectRowArrays[selectRowArrays.length - 1]);
        }
    }

    /**
     * The entry grid and the save button are always switched together, so an audited bill can
     * neither be edited nor saved until re-enabled.
     */
    private void setEnable(Boolean bool) {
        this.getView().setEnable(bool, ENTRYENTITY);
        this.getView().setEnable(bool, "bar_save");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These listeners cover the toolbar and its add and remove monitoring items, whose
        // operation keys are handled in beforeDoOperation.
        this.addItemClickListeners("advcontoolbarap", "delmonitor", "addmonitor");
        final BasedataEdit supplier = (BasedataEdit) this.getView().getControl("supplier");
        supplier.addBeforeF7SelectListener(this);
    }

    /**
     * Only the supplier field is handled; the picker is cancelled with a tip when no approval
     * organization is set, because the list filter depends on it.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        // 字段标识
        final String fieldKey = args.getProperty().getName();
        if ("supplier".equals(fieldKey)) {
            // 获取审批组织字段实体值
            final DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择审批组织。", "PbdSupplierMonitorEditPlugin_2", "scm-pbd-formplugin", new Object[0]));
                return;
            }
            List<Long> supplierIds = new ArrayList(8);
            // 获取主键字段值
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // Excluding the current bill's own ID keeps its existing suppliers selectable while
            // suppliers on every other monitoring bill are filtered out.
            QFilter qFilter0 = new QFilter("id", "<>", pkValue);
            DynamicObjectCollection suppliers = QueryServiceHelper.query("pbd_supplier_monitor", "entryentity.supplier", new QFilter[]{qFilter0});
            for (DynamicObject dy : suppliers) {
                // 供应商
                Long supplierId = dy.getLong("entryentity.supplier");
                supplierIds.add(supplierId);
            }
            // The organization filter is set together with the exclusion list; when no other bill
            // holds a supplier, the selection list is filtered by the organization alone.
            if (!CollectionUtils.isEmpty(supplierIds)) {
                // 排除已选供应商
                QFilter qFilter = new QFilter("id", "not in", supplierIds);
                // 默认审批组织作为过滤条件
                qFilter.and("createorg", "=", (Long) org.getPkValue());
                // For example, if other bills hold suppliers 101 and 102, the list shows suppliers
                // whose ID is not 101 or 102 and whose creating organization is the bill's
                // organization.
                final ListShowParameter showParameter = (ListShowParameter)args.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            } else {
                ((ListShowParameter) args.getFormShowParameter()).getListFilterParameter()
                        .setFilter(new QFilter("createorg", "=", (Long) org.getPkValue()));
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        final IDataModel model = this.getModel();
        final IFormView view = this.getView();
        final ChangeData[] changeSets = e.getChangeSet();
        // Each case reacts to one field and ignores all other property changes.
        switch (propertyName) {
            case "supplier": // 供应商
                this.setSupplierName(model, view, changeSets);
                break;
            case "monitoraftertime": // 监控结束时间
                // Every changed row is checked on its own, so a batch change can revert some rows
                // and keep others.
                for (ChangeData changeData : changeSets) {
                    int entryCurrentRowIndex = changeData.getRowIndex();
                    final DynamicObjectCollection entryentity = model.getEntryEntity(ENTRYENTITY);
                    final DynamicObject dataEntity = entryentity.get(entryCurrentRowIndex);
                    final Date monitorbeforetime = dataEntity.getDate("monitorbeforetime");// 监控开始时间
                    final Object monitoraftertimeNew = changeData.getNewValue();
                    // Clearing the end time is always accepted and skips the comparison.
                    if (monitoraftertimeNew == null) {
                        continue;
                    }
                    // The check runs only when a start time exists; a start time later than the
                    // new end time restores the row's previous end time and shows a tip.
                    if ((monitorbeforetime != null) && (monitorbeforetime.compareTo((Date) monitoraftertimeNew) > 0)) {
                        // 监控开始时间晚于结束时间，恢复原值
                        final Object oldValue = changeData.getOldValue();
                        this.getModel().setValue("monitoraftertime", oldValue, entryCurrentRowIndex);
                        this.getView().showTipNotification(ResManager.loadKDString("“监控开始时间”不能晚于“监控结束时间”。", "PbdSupplierMonitorEditPlugin_1", "scm-pbd-formplugin", new Object[0]));
                        continue;
                    }
                }
                break;
            case "group": // 分组同步记录到文本字段
                // The group's "group" string is copied into the text field, and an empty string is
                // written when the group is cleared, so the text never keeps a stale value.
                final DynamicObject group = this.getModel().getDataEntity().getDynamicObject("group");
                if (group == null) {
                    this.getModel().setValue("groupstr", "");
                } else {
                    this.getModel().setValue("groupstr", group.getString("group"));
                }
                // The text field is refreshed explicitly so the copied value shows on the form
                // right away.
                this.getView().updateView("groupstr");
                break;
            default:
                break;
        }
    }

    /**
     * 设置供应商名称
     */
    private void setSupplierName(IDataModel model, IFormView view, ChangeData[] changeSets) {
        // The row is read after the change, so its supplier is already the new value and its
        // "name" is copied into the row's supplier-name field.
        for (ChangeData changeData : changeSets) {
            int entryCurrentRowIndex = changeData.getRowIndex();
            final DynamicObjectCollection entryentity = model.getEntryEntity(ENTRYENTITY);
            // 监控企业分录
            final DynamicObject dataEntity = entryentity.get(entryCurrentRowIndex);
            final DynamicObject supplier = dataEntity.getDynamicObject("supplier");
            // Clearing the supplier clears the supplier name on the row too.
            if (supplier != null) {
                // 供应商名称
                final String suppliername = supplier.getString("name");
                this.getModel().setValue("suppliername", suppliername, entryCurrentRowIndex);
            } else {
                this.getModel().setValue("suppliername", null, entryCurrentRowIndex);
            }
        }
    }

    /**
     * Both operation keys follow the same path: require a selection, keep only the rows that pass
     * the helper check, then call the helper and report its result.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // 当前操作标识
        String key = op.getOperateKey();
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
        // Selected grid row indexes are taken before branching and double as positions in the
        // bill's entry collection.
        int[] rowIndexs = entryGrid.getSelectRows();
        switch (key) {
            case "addmonitor":
                if (rowIndexs == null || rowIndexs.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选中一行分录再操作。", "PbdSupplierMonitorEditPlugin_3", "scm-pbd-formplugin", new Object[0]));
                    return;
                }
                // 获取选中行分录ID
                Set<Long> selectRows = this.getSelectRowIds(dataEntity, rowIndexs, "addmonitor");
                if (CollectionUtils.isEmpty(selectRows)) {
                    return;
                }
                // A null return is treated as failure; otherwise the returned text is shown as the
                // success message and the entry is refreshed to show the changed rows.
                String addMonitor = PbdSupplierMonitorHelper.addMonitor(dataEntity, selectRows, "addmonitor");
                if (addMonitor == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("加入监控企业失败。", "PbdSupplierMonitorEditPlugin_6", "scm-pbd-formplugin", new Object[0]));
                    return;
                }
                this.getView().showSuccessNotification(addMonitor);
                this.getView().updateView(ENTRYENTITY);
                break;
            case "delmonitor":
                if (rowIndexs == null || rowIndexs.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选中一行分录再操作。", "PbdSupplierMonitorEditPlugin_3", "scm-pbd-formplugin", new Object[0]));
                    return;
                }
                // 获取选中行分录ID
                Set<Long> selectRows2 = this.getSelectRowIds(dataEntity, rowIndexs, "delmonitor");
                if (CollectionUtils.isEmpty(selectRows2)) {
                    return;
                }
                // Mirrors the add branch, using the remove helper and its own failure message.
                String removeMonitor = PbdSupplierMonitorHelper.removeMonitor(dataEntity, selectRows2, "delmonitor");
                if (removeMonitor == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("移除监控企业失败。", "PbdSupplierMonitorEditPlugin_10", "scm-pbd-formplugin", new Object[0]));
                    return;
                }
                this.getView().showSuccessNotification(removeMonitor);
                this.getView().updateView(ENTRYENTITY);
                break;
            default:
                break;
        }
    }


    /**
     * 获取选中行分录ID
     *
     * @return java.util.Set<java.lang.Long>
     */
    private Set<Long> getSelectRowIds(DynamicObject dataEntity, int[] rowIndexs, String operator) {
        // The operator string picks the helper check and its message; callers pass only
        // "addmonitor" or "delmonitor".
        Set<Long> selectRows = new HashSet<>(8);
        // 不可操作行的提示消息
        StringBuilder sb = new StringBuilder();
        // 选中且可操作的行
        List<Integer> checkRowIndexs = new ArrayList<>(rowIndexs.length);
        for (int row : rowIndexs) {
            // The row is taken from the entity passed in, so the check sees that entity's current
            // entry values.
            final DynamicObject dynamicObject = dataEntity.getDynamicObjectCollection(ENTRYENTITY).get(row);
            boolean check = true;
            if ("delmonitor".equals(operator)) {
                check = PbdSupplierMonitorHelper.removeMonitorCheck(dynamicObject);
            } else if ("addmonitor".equals(operator)) {
                check = PbdSupplierMonitorHelper.addMonitorCheck(dynamicObject);
            }
            // A failing row adds one message line with its 1-based number, e.g. grid index 2
            // reports as row 3; a passing row goes on to ID resolution.
            if (!check) {
                String message = "";
                if ("delmonitor".equals(operator)) {
                    message = MessageFormat.format(ResManager.loadKDString("第{0}行监控状态为监控中才能移除监控。\r\n", "PbdSupplierMonitorEditPlugin_12", "scm-pbd-formplugin", new Object[0]), row + 1);
                } else if ("addmonitor".equals(operator)) {
                    message = MessageFormat.format(ResManager.loadKDString("第{0}行监控状态为监控中或者不在监控周期内不能加入监控。\r\n", "PbdSupplierMonitorEditPlugin_13", "scm-pbd-formplugin", new Object[0]), row + 1);
                }
                sb.append(message);
            } else {
                checkRowIndexs.add(row);
            }
        }
        // 全部不符合要求
        if (CollectionUtils.isEmpty(checkRowIndexs)) {
            // Each message ends in "\r\n", so the count of "\n" equals the number of failed rows:
            // one failure gives 1 and a tip, three give 3 and a dialog.
            int lines = this.getLines(sb);
            if (lines <= 1) {
                this.getView().showTipNotification(sb.toString());
            } else {
                String title = ResManager.loadKDString("操作失败", "PbdSupplierMonitorEditPlugin_9", "scm-pbd-formplugin", new Object[0]);
                this.getView().showMessage(title, sb.toString(), MessageTypes.Default);
            }
            return selectRows;
        }
        // Only the rows that passed are turned into entry IDs.
        return this.getSelectRowIds(checkRowIndexs);
    }


    /**
     * Counts line feeds in the collected text; null gives 0.
     */
    private int getLines(StringBuilder sb) {
        if (sb == null) {
            return 0;
        }
        Pattern p = Pattern.compile("\n");
        Matcher m = p.matcher(sb.toString());
        int j = 0;
        while (m.find()) {
            j++;
        }
        return j;
    }

    /**
     * 获取选中的分录行
     *
     * @param rowIndexs 分录行索引
     * @return java.util.Set<java.lang.Long>
     */
    private Set<Long> getSelectRowIds(List<Integer> rowIndexs) {
        Set<Long> selectRows = new HashSet<>(8);
        // Row indexes become selected-row records first, and their entry primary keys are read
        // back from that collection.
        ListSelectedRowCollection listSelectedRowCollection = this.getListSelectedRowCollection(ENTRYENTITY, rowIndexs);
        final Object[] entryPrimaryKeyValues = listSelectedRowCollection.getEntryPrimaryKeyValues();
        if (entryPrimaryKeyValues != null) {
            // Each key goes through its string form, so any numeric key type ends up as a Long;
            // the set drops repeated IDs.
            Arrays.stream(entryPrimaryKeyValues).forEach(row -> selectRows.add(Long.valueOf(row.toString())));
        }
        return selectRows;
    }

    /**
     * 根据分录序号获取加入/移除监控企业的分录ID
     *
     * @param entryEntityKey 分录标识
     * @param rowIndexs      分录行索引
     * @return kd.bos.entity.datamodel.ListSelectedRowCollection
     */
    private ListSelectedRowCollection getListSelectedRowCollection(String entryEntityKey, List<Integer> rowIndexs) {
        // Every record carries the bill's primary key, the entry key and that row's entry primary
        // key, one record per index in the given order.
        final ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        // 获取当前实体对象
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 单据主键ID
        Object pkValue = dataEntity.getPkValue();
        for (int rowIndex : rowIndexs) {
            // The row entity is read from the view's model by index, so the indexes must be valid
            // positions in the entry.
            DynamicObject entryRow = this.getView().getModel().getEntryRowEntity(entryEntityKey, rowIndex);
            ListSelectedRow listSelectedRow = new ListSelectedRow(pkValue); // pkValue为主档pk
            listSelectedRow.setEntryEntityKey(entryEntityKey);
            listSelectedRow.setEntryPrimaryKeyValue(entryRow.getPkValue());
            listSelectedRows.add(listSelectedRow);
        }
        return listSelectedRows;
    }

}
