/*
 * Maintains an interface group's entry grid of external system APIs. When an extsysapi cell
 * changes, the type of that API's system is looked up and written into the same row's systype
 * column, or cleared when the API is removed. Saving is refused while the grid has no rows.
 */
package kd.scm.pbd.formplugin.edit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 外部系统接口分组设置
 */
public class PbdExtSysApiGroupEdit extends AbstractFormPlugin {

    /**
     * 属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "extsysapi")) {
            ChangeData[] changedData = e.getChangeSet();
            // Only the first change is used; its row index tells which row's systype to update.
            int rowIndex = changedData[0].getRowIndex();
            DynamicObject rowEntity = model.getEntryRowEntity("entryentity", rowIndex);
            DynamicObject newValue = (DynamicObject) changedData[0].getNewValue();
            if (newValue != null) {
                // The API's group id is used as the id of a pbd_extsys record, whose systype is
                // copied.
                Long groupId = newValue.getLong("group.id");
                QFilter filter = new QFilter("id", "=", groupId);
                DynamicObject sysSource = QueryServiceHelper.queryOne("pbd_extsys","systype",new QFilter[]{filter});
                rowEntity.set("systype", sysSource.getString("systype"));
            } else {
                rowEntity.set("systype", null);
            }
            // systype is set directly on the row entity, so the grid is refreshed to show it.
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 操作前事件，保存时校验分录
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if (StringUtils.equals(key, "save")) {
            // getDataEntity(true) reads the entity together with its entry rows before they are
            // counted.
            DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (entry.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("接口组分录至少需要一条记录。", "PbdExtSysApiGroupEdit_1", "scm-pbd-formplugin", new Object[0]));
                args.setCancel(true);
            }

        }

    }
}
