/*
 * Edits a strategy bill whose filter panel "commonfilter" is built from the metadata of the
 * selected entity. It offers only main-org, creator, supplier base-data and bill-number columns.
 * On save the panel condition is stored twice: as JSON in "filterjson_tag", which beforeBindData
 * uses to refill the panel, and as a filter script in "filterformula_tag". Replacing an already
 * chosen entity opens a confirmation: Yes clears both stored filters and rebuilds the panel, and
 * Cancel restores the old entity. Quick add from the entity field passes the current entity's
 * primary key to the new form.
 */
package kd.scm.pbd.formplugin.multijoint;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.AbstractOperate;

public final class PbdMutilStrategyConfigPlugin extends AbstractBillPlugIn implements BeforeQuickAddNewListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The quick-add listener is attached only if the form has an "entity" control.
        BasedataEdit entity = this.getControl("entity");
        if (entity != null) {
            entity.addBeforeQuickAddNewListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The rebuild sets an empty condition, so it must run before the stored JSON is applied;
        // reversed, the saved condition would be wiped.
        updateFilterGridValue();
        FilterGrid filterGrid = this.getControl("commonfilter");
        //反序列化
        String commonFilterJson = this.getModel().getDataEntity().getString("filterjson_tag");
        FilterCondition condition;
        // A blank stored JSON gives an empty condition, so a new record opens with no filter rows.
        if (StringUtils.isBlank(commonFilterJson)) {
            condition = new FilterCondition();
        } else {
            condition = SerializationUtils.fromJsonString(commonFilterJson, FilterCondition.class);
        }
        filterGrid.SetValue(condition);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("entity".equalsIgnoreCase(name)) {
            // entityChange reads only its first argument, the value before the change, to tell a
            // first choice from a replacement.
            entityChange(e.getChangeSet()[0].getOldValue(), e.getChangeSet()[0].getOldValue());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        // The operate key is compared ignoring case, so "Save" also triggers it.
        if ("save".equalsIgnoreCase(operateKey)) {
            //保存时生成过滤条件数据
            modifyFilterData();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String customVaule = messageBoxClosedEvent.getCustomVaule();
        // Only this plugin's entity-change confirmation with a non-empty payload is handled; the
        // payload holds the previous entity id.
        if ("entitychangeconfirm".equalsIgnoreCase(callBackId) && (customVaule != null && !customVaule.isEmpty())) {
            Map<String, String> confirmMap = SerializationUtils.fromJsonString(customVaule, Map.class);
            if (MessageBoxResult.Yes.equals(messageBoxResult)) {
                //切换对象：清空过滤设置，再刷新过滤面板
                this.getModel().setValue("filterformula_tag", null);
                this.getModel().setValue("filterjson_tag", null);
                updateFilterGridValue();
            } else {
                //取消切换：回滚为之前的对象
                this.getModel().beginInit();
                this.getModel().setValue("entity", confirmMap.get("entityid"));
                this.getView().updateView("entity");
                this.getModel().endInit();
            }
        }
    }

    private void entityChange(Object oldValue, Object newValue) {
        //切换时提醒将清理历史配置信息：确认则清理数据，取消则回滚之前选项。
        if (oldValue != null) {
            DynamicObject oldEntity = (DynamicObject)oldValue;
            String message = ResManager.loadKDString("切换数据处理对象，将清理过滤条件配置信息和分享对象信息，请确认是否继续操作？",
                    "PbdMutilStrategyConfigPlugin_0", "scm-pbd-formplugin");
            // The old id travels as JSON in the confirm's custom value, e.g. {"entityid":"1001"},
            // and confirmCallBack reads it back.
            Map<String, String> confirmMap = new HashMap<>(1);
            confirmMap.put("entityid", oldEntity.getString("id"));
            this.getView().showConfirm(message, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("entitychangeconfirm", this), null, SerializationUtils.toJsonString(confirmMap));
        } else { //之前未选择对象，直接刷新过滤面板
            updateFilterGridValue();
        }
    }

    private void updateFilterGridValue() {
        FilterGrid filterGrid = this.getControl("commonfilter");
        DynamicObject baseEntity = this.getModel().getDataEntity().getDynamicObject("entity");
        // With no entity the panel is emptied: no condition, no columns and no entity number.
        if (baseEntity == null) {
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(new ArrayList<Map<String, Object>>());
            filterGrid.setEntityNumber(null);
        } else {
            String entityNumber = baseEntity.getString("number");
            EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);

            // Starts from every filterable column of the entity; the loop below keeps only the
            // allowed ones.
            List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType, true);
            List<Map<String, Object>> availablefilterColumns = new ArrayList<>(56);
            //可用字段：主组织、创建人及供应商基础资料
            DataEntityPropertyCollection entityTypeProperties = entityType.getProperties();

            Set<String> availablePro = new HashSet<>(50);
            // Only properties directly on the main entity are scanned, so fields inside entries
            // never become available.
            for (final IDataEntityProperty dataEntityProperty : entityTypeProperties) {
                if (dataEntityProperty instanceof MainOrgProp || dataEntityProperty instanceof CreaterProp) {
                    availablePro.add(dataEntityProperty.getName());
                } else if (dataEntityProperty instanceof BasedataProp) {
                    String entityId = ((BasedataProp)dataEntityProperty).getBaseEntityId();
                    if ("bd_supplier".equals(entityId)) {
                        availablePro.add(dataEntityProperty.getName());
                    }
                }
            }
            //单据编号字段
            if (entityType instanceof BillEntityType) {
                String billNo = ((BillEntityType)entityType).getBillNo();
                if (billNo != null && !billNo.trim().isEmpty()) {
                    availablePro.add(billNo);
                }
            }

            //保存可用的过滤条件字段
            for (Map<String, Object> objectMap : filterColumns) {
                // A column is kept when any value in its map equals an allowed property name.
                boolean isFilterProKey = objectMap.values().stream().anyMatch(availablePro::contains);
                if (isFilterProKey) {
                    availablefilterColumns.add(objectMap);
                }
            }
            // The grid value is reset to empty here; beforeBindData applies the stored condition
            // afterwards.
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFieldColumns(availablefilterColumns);
            filterGrid.setEntityNumber(entityType.getName());

            //保存过滤条件，保存后再根据它筛选
            filterGrid.setFilterColumns(availablefilterColumns);
            // The field list comes from a HashSet, so its order is not defined.
            filterGrid.setFilterFields(new ArrayList<>(availablePro));
        }
        this.getView().updateView("commonfilter");
    }

    private void modifyFilterData() {
        IDataModel model = this.getModel();
        FilterGrid grid = this.getControl("commonfilter");
        // The condition comes from the grid's current client state, i.e. what the user has set up.
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        //公共过滤JSON：用于回填过滤面板
        String jsonStr = SerializationUtils.toJsonString(condition);
        //选中的数据处理对象
        DynamicObject monitorObj = this.getModel().getDataEntity().getDynamicObject("entity");
        // Without an entity nothing is written, and the JSON built above is unused.
        if (monitorObj != null) {
            String monitorObjNum = monitorObj.getString("number");

            MainEntityType entityType = EntityMetadataCache.getDataEntityType(monitorObjNum);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            // buildFilter must run before buildFilterScript; only the first script returned is
            // stored.
            filterBuilder.buildFilter(false);
            String[] scripts = filterBuilder.buildFilterScript();

            // Set in beforeDoOperation, before the save runs, so both values go into the saved
            // record.
            model.setValue("filterjson_tag", jsonStr);
            model.setValue("filterformula_tag", scripts[0]);
        }
    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent beforeQuickAddNewEvent) {
        Control control = (Control) beforeQuickAddNewEvent.getSource();
        String controlKey = control.getKey();
        // Only the "entity" control is handled, and parameters are added only when an entity is
        // already selected: "quickAddNew" is true and "monitorobj" is its primary key.
        if ("entity".equalsIgnoreCase(controlKey)) {
            DynamicObject entity = this.getModel().getDataEntity().getDynamicObject("entity");
            if (entity != null) {
                //新增按钮
                beforeQuickAddNewEvent.getShowParameter().setCustomParam("quickAddNew", Boolean.TRUE);
                beforeQuickAddNewEvent.getShowParameter().setCustomParam("monitorobj", entity.getPkValue());
            }
        }
    }
}
