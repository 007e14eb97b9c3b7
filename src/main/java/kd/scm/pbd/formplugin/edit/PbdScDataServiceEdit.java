/*
 * Drives the edit form of a data service record. A new record gets the current environment's
 * developer id in its isv field. After loading, and whenever entity changes, the handleproperty
 * dropdown is rebuilt from the fields of the chosen entity. After binding, the form drops to view
 * status unless the environment has a developer id and the record's isv is empty or equal to it.
 * Editing serviceclass tries to instantiate the named class and reports success or the exception
 * message.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.ISVServiceHelper;

/**
 * @Description: 一库一档服务编辑Edit
 */
public class PbdScDataServiceEdit extends AbstractBillPlugIn {

    private static final String CONFIG_ENTITY = "configentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only new records are stamped, so a loaded record keeps the isv it was saved with.
        setIsvInfo();
    }

    @Override
    public void afterLoadData(EventObject e) {
        initHandleProperty();
    }

    private void setIsvInfo() {
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        if (isvInfo != null && isvInfo.getId() != null) {
            // The value is set between beginInit and endInit so the platform treats it as initial
            // data rather than a user change.
            this.getModel().beginInit();
            this.getModel().setValue("isv", isvInfo.getId());
            this.getModel().endInit();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A failed ownership check leaves the data readable but switches the bill to view status,
        // so nothing can be edited.
        if (!handleDataCheck()) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if(StringUtils.equals(e.getProperty().getName(),"entity")){
            // 刷新聚焦字段下拉项
            initHandleProperty();
        }
        // Only the first entry of the change set is checked, and a blank class name is not tested
        // at all.
        if(StringUtils.equals(e.getProperty().getName(),"serviceclass") && StringUtils.isNotBlank(e.getChangeSet()[0].getNewValue())){
            // 校验服务类名是否有效
            try {
                // Any failure to load or construct the class is caught and shown as an error
                // notification; the entered value stays in the field either way.
                TypesContainer.createInstance(e.getChangeSet()[0].getNewValue().toString());
                this.getView().showTipNotification(ResManager.loadKDString("插件部署检查成功。","PbdScDataServiceEdit_3","scm-pbd-formplugin"));
            }catch (Exception ex){
                this.getView().showErrorNotification(ResManager.loadKDString("插件部署检查失败，{0}","PbdScDataServiceEdit_2","scm-pbd-formplugin",ex.getLocalizedMessage()));
            }
        }
    }

    /**
     * 校验是否允许编辑
     */
    private boolean handleDataCheck() {
        boolean checkFlag = true;
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        if (isvInfo != null && isvInfo.getId() != null) {
            String isv = this.getModel().getDataEntity().getString("isv");
            // A record whose isv is null passes, and the form stays editable; only a different
            // non-null developer id blocks editing.
            if (isv != null && !isv.equals(isvInfo.getId())) {
                String message = ResManager.loadKDString("数据不属于当前开发商，暂不支持调整。","PbdScDataServiceEdit_0","scm-pbd-formplugin");
                this.getView().showTipNotification(message);
                checkFlag = false;
            }
        } else {
            // Without a developer id in the environment, every record is blocked, including ones
            // with no isv.
            String message = ResManager.loadKDString("当前环境暂未设置开发商，暂不支持调整。","PbdScDataServiceEdit_1","scm-pbd-formplugin");
            this.getView().showTipNotification(message);
            checkFlag = false;
        }
        return checkFlag;
    }

    /**
     * 初始化处理值字段（用于从集合中取值，作为key与处理参数进行对应）
     */
    private void initHandleProperty() {
        ComboEdit refproperty = this.getControl("handleproperty");
        DynamicObject entity = this.getModel().getDataEntity().getDynamicObject("entity");
        // With no entity selected, the dropdown keeps whatever items it had before.
        if (entity == null) {
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity.getString("id"));
        // 获取主单基础字段
        refproperty.setComboItems(assembleProperty(mainEntityType, ""));
    }

    /**
     * Builds dropdown items from every field of the entity whose key ends with suffix; an empty
     * suffix matches all keys. Fields inside an entry are prefixed with the entry name, so field
     * qty in entry billentry becomes value billentry.qty with caption
     * "DisplayName(billentry.qty)". The suffix test uses the raw key, before the prefix is added.
     */
    private List<ComboItem> assembleProperty(MainEntityType mainEntityType, String suffix) {
        ComboItem property = null;
        Map<String, IDataEntityProperty> typeAllFields = mainEntityType.getAllFields();
        List<ComboItem> comboItems = new ArrayList<>(typeAllFields.size());
        for (Map.Entry<String, IDataEntityProperty> entry : typeAllFields.entrySet()) {
            String key = entry.getKey();
            if (key.endsWith(suffix)) {
                IDataEntityProperty value = entry.getValue();
                if (value.getParent() instanceof EntryType) {
                    // 属于单据体的字段，需要加上单据体标识作为前缀
                    key = value.getParent().getName() + "." + key;
                }
                property = new ComboItem(new LocaleString(value.getDisplayName() + "(" + key + ")"), key);
                comboItems.add(property);
            }
        }
        return comboItems;
    }
}
