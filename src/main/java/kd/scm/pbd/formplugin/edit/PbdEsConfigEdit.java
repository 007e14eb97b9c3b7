/*
 * Drives a search configuration form by keeping a filter grid in step with the chosen index
 * entity, storing that grid's condition as JSON, and opening related forms after certain
 * operations. When data is bound, beforeBindData builds the grid's columns from the index entity's
 * metadata, and afterBindData then restores any stored condition from the filtercondition field.
 * On save, beforeDoOperation writes the grid's current condition back into that field as JSON.
 * Choosing a new index entity rebuilds the columns, copies the entity number into indexkey and
 * deletes the entry rows. The mapping and aggregation pickers only offer records that belong to
 * the chosen index entity.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

/**
 * 云搜索配置表单插件
 *
 */
public class PbdEsConfigEdit extends AbstractBasePlugIn {

    /*控件标识*/
    private static final String FILTERGRIDAP = "filtergridap";

    /*字段标识*/
    private static final String INDEXENTITY = "indexentity";
    
    /*字段标识*/
    private static final String FILTERCONDITION = "filtercondition";

    /*字段标识*/
    private static final String INDEXKEY = "indexkey";

    /*字段标识*/
    private static final String ESMAPPING = "esmapping";

    /*操作标识*/
    private static final String TESTSEARCH = "testsearch";

    /*分录标识*/
    private static final String ENTRYENTITY = "entryentity";
    
    /*操作标识*/
    private static final String DATA_SYNC_TRIGGER = "data_sync_trigger";

    /**
     * 获取搜索配置
     * 
     * @return
     */
    private EsConfig getEsConfig() {
        // A new wrapper is built around the current data entity on each call, so it shows values
        // as they are at call time, for example just after the index entity has changed.
        return new EsConfig(this.getModel().getDataEntity());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The mapping picker only lists records whose index entity id equals this form's index
        // entity. If no index entity is chosen, a business error refuses the selection rather than
        // opening an unfiltered list.
        BasedataEdit esMappingEdit = this.getControl(ESMAPPING);
        esMappingEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            final Object indexEntityDyn = this.getModel().getValue(INDEXENTITY);
            if (indexEntityDyn != null) {
                QFilter filter = new QFilter("indexentity.id", QCP.equals, ((DynamicObject)indexEntityDyn).getPkValue());
                beforeF7SelectEvent.addCustomQFilter(filter);
            } else {
                throw new KDBizException(ResManager.loadKDString("请先填写索引实体。", "PbdEsConfigEdit_0",
                        "scm-pbd-formplugin", new Object[0]));
            }
        });
        
        // The aggregation picker gets the same restriction, keyed to the same index entity field
        // and using the same message.
        BasedataEdit esAggregationEdit = this.getControl("esaggregation");
        esAggregationEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            final Object indexEntityDyn = this.getModel().getValue(INDEXENTITY);
            if (indexEntityDyn != null) {
                QFilter filter = new QFilter("indexentity.id", QCP.equals, ((DynamicObject)indexEntityDyn).getPkValue());
                beforeF7SelectEvent.addCustomQFilter(filter);
            } else {
                throw new KDBizException(ResManager.loadKDString("请先填写索引实体。", "PbdEsConfigEdit_0",
                        "scm-pbd-formplugin", new Object[0]));
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Columns are built here, before afterBindData restores the stored condition into the same
        // grid.
        initFilterGrid();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        bindFilterGrid();
    }

    private void bindFilterGrid() {
    	
        // A blank value, as on a record whose grid was never saved, leaves the grid without a
        // condition instead of deserializing.
        String filterConditonJson = (String)getModel().getValue(FILTERCONDITION);
        if (StringUtils.isBlank(filterConditonJson)) {
            return;
        }

        // The JSON has the shape written by fillFilterConditon on save, so the reader and the
        // writer must keep using the same FilterCondition type.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditonJson, FilterCondition.class);
        FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
        filterGrid.SetValue(filterCondition);
    }

    /**
     * 过滤表格预制筛选字段。
     */
    private void initFilterGrid() {

        EsConfig esConfig = getEsConfig();
        FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);

        // A blank index entity number yields null, and the grid keeps the columns it already had.
        MainEntityType mainType = getSrcMainType(esConfig.getIndexEntityNumber());
        if (mainType == null) {
            return;
        }

        FilterFieldBuildOption option = new FilterFieldBuildOption();
        option.setCompatibleProductMode(true);
        List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(mainType, option);
        
        // The entity number and the columns both come from the same index entity, so the grid's
        // fields match the entity it filters.
        filterGrid.setEntityNumber(esConfig.getIndexEntityNumber());
        filterGrid.setFilterColumns(cols);
    }

    private MainEntityType getSrcMainType(String entityNumber) {

        if (StringUtils.isBlank(entityNumber)) {
            return null;
        }
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a non-null new value triggers the rebuild, so clearing the index entity leaves the
        // grid, indexkey and entry rows as they were.
        if (e.getProperty().getName().equals(INDEXENTITY) && e.getChangeSet()[0].getNewValue() != null) {
            //索引实体发生变化时，重绘过滤表格
            initFilterGrid();
            getModel().setValue(INDEXKEY, getEsConfig().getIndexEntityNumber());
            // Existing entry rows are deleted each time the index entity is replaced with a
            // non-null value.
            getModel().deleteEntryData(ENTRYENTITY);
            // Sends the rebuilt grid columns to the client view.
            this.getView().updateView(FILTERGRIDAP);
            
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        // Only save captures the grid, so other operations such as testsearch do not change the
        // stored filtercondition.
        if ("save".equals(operateKey)) {
            //保存前，取索引实体过滤Json
            fillFilterConditon();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (TESTSEARCH.equals(afterDoOperationEventArgs.getOperateKey())) {
            // 测试搜索
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("pbd_escheck");
            fsp.setCustomParam("esConfigId", this.getModel().getDataEntity().getPkValue());
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
        
        if (DATA_SYNC_TRIGGER.equals(afterDoOperationEventArgs.getOperateKey())) {
            //数据同步触发器
            QFilter filter = new QFilter("esconfig.id", QCP.equals, this.getModel().getDataEntity().getPkValue());
            OpenFormUtil.openListPage(this.getView(), "pbd_data_sync_trigger", ShowType.MainNewTabPage, null, filter, null);
        }
    }

    /**
     * 过滤表格实体记录转为Json写入实体对象
     */
    private void fillFilterConditon() {

        FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
        // Reads the grid's live state and overwrites filtercondition with its JSON before the save
        // itself runs.
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        getModel().setValue(FILTERCONDITION, SerializationUtils.toJsonString(filterCondition));
    }

}
