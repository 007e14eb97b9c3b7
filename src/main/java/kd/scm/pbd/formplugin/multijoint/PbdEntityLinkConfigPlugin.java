/*
 * Fills three dropdowns on an entity-link bill from entity metadata. The link property list comes
 * from the fields of the linked entity whose keys end in "id". The value property list comes from
 * the combo fields of the execute scene's entity. The value option list comes from the items of
 * the chosen combo field. afterLoadData builds all three from the saved values, and
 * propertyChanged rebuilds only the list that depends on the changed field. Value options need
 * both a scene entity and a value property, so they are built only when both are non-blank.
 */
package kd.scm.pbd.formplugin.multijoint;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

//实体链接配置
public final class PbdEntityLinkConfigPlugin extends AbstractBillPlugIn  {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject dataEntity = getModel().getDataEntity();
        // The dotted path reads the number of the entity that the base-data field "entity" refers
        // to; null when no entity is set, in which case initLinkProperty leaves the dropdown
        // alone.
        String linkEntityNumber = dataEntity.getString("entity.number");
        //链接属性
        initLinkProperty(linkEntityNumber);

        String sceneEntityNumber = dataEntity.getString("executescene.entity.number");
        //获取值属性
        initValueProperty(sceneEntityNumber);

        // The stored key may carry an entry prefix, such as "entry.field", as produced by
        // assembleProperty; initValeOptions strips it before the metadata lookup.
        String handleField = dataEntity.getString("valueproperty");
        //初始化值选项
        initValeOptions(sceneEntityNumber, handleField);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (StringUtils.equals(propertyName, "entity")) {//发生变化：实体
            // Only the first change row is read. A cleared field gives null, and then the old link
            // items stay in the dropdown.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                initLinkProperty(((DynamicObject)newValue).getString("number"));
            }
        }
        if (StringUtils.equals(propertyName, "executescene")) {//发生改变：执行场景
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // Here the new value is the scene object itself, so the entity number is reached
                // through its own "entity" reference.
                initValueProperty(((DynamicObject)newValue).getString("entity.number"));
            }
        }
        //发生改变：值属性
        if (StringUtils.equals(propertyName, "valueproperty")) {
            // An option chosen for the previous property no longer applies.
            getModel().setValue("valueoption", null);
            // The option is cleared even when the property is cleared, but the option list is
            // rebuilt only for a non-null value.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                //获取执行场景
                DynamicObject dataEntity = getModel().getDataEntity();
                String sceneEntityNumber = dataEntity.getString("executescene.entity.number");
                // The new value is the item value picked in the value property dropdown, i.e. the
                // key built by assembleProperty.
                initValeOptions(sceneEntityNumber, newValue.toString());
            }
        }
    }

    /**
     * 获取链接属性
     * @param executeEntityNumber 实体编码
     */
    private void initLinkProperty(String executeEntityNumber) {
        List<ComboItem> commItems = null;
        ComboEdit refproperty = this.getControl("linkproperty");
        // A null or blank number sets no items, so the control keeps whatever list it had before.
        if (executeEntityNumber != null && !executeEntityNumber.trim().isEmpty()) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(executeEntityNumber);
            Map<String, IDataEntityProperty> typeAllFields = mainEntityType.getAllFields();
            //获取希望的数据
            commItems = assembleProperty(typeAllFields, "id");
            refproperty.setComboItems(commItems);
        }
    }

    /**
     * 将以指定后缀结尾的属性组装为下拉项
     * @param typeAllFields 属性集合
     * @param suffix 属性名后缀
     * @return 下拉项列表
     */
    private List<ComboItem> assembleProperty(Map<String, IDataEntityProperty> typeAllFields, String suffix) {
        ComboItem property = null;
        // The capacity is only an upper bound; usually fewer keys match the suffix.
        List<ComboItem> comboItems = new ArrayList<>(typeAllFields.size());
        for (Map.Entry<String, IDataEntityProperty> entry : typeAllFields.entrySet()) {
            String key = entry.getKey();
            //判断属性名是否以指定后缀结尾
            if(key.endsWith(suffix)){
                //属性
                IDataEntityProperty value = entry.getValue();
                // A field inside an entry is prefixed with the entry name, so field "materialid"
                // in entry "billentry" gets value "billentry.materialid" and caption "<display
                // name>(billentry.materialid)".
                if(value.getParent() instanceof EntryType){
                    key = value.getParent().getName()+"."+key;
                }
                property = new ComboItem(new LocaleString(value.getDisplayName() + "(" + key + ")"), key);
                comboItems.add(property);
            }
        }
        return comboItems;
    }

    /**
     * 获取值属性
     * @param sceneEntityNumber 场景实体编码
     */
    private void initValueProperty(String sceneEntityNumber) {
        List<ComboItem> commItems = null;
        ComboEdit valueproperty = this.getControl("valueproperty");
        if (sceneEntityNumber != null && !sceneEntityNumber.trim().isEmpty()) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sceneEntityNumber);
            // Only fields whose property is a ComboProp are copied, so the value property list
            // offers combo fields alone.
            Map<String, IDataEntityProperty> typeAllFields = new HashMap<>(1024);
            for (Map.Entry<String, IDataEntityProperty> entry : mainEntityType.getAllFields().entrySet()) {
                //IDataEntityProperty 是否是 ComboProp 的实例； 判断是否为下拉框
                if(entry.getValue() instanceof ComboProp){
                    typeAllFields.put(entry.getKey(),entry.getValue());
                }
            }
            //获取值属性
            commItems = assembleProperty(typeAllFields, "");
            valueproperty.setComboItems(commItems);
        }
    }

    private void initValeOptions(String sceneEntityNumber, String handleFiled) {
        List<ComboItem> commItems = null;
        ComboEdit valueoption = this.getControl("valueoption");
        //判断场景编号和处理字段是否为空
        if (sceneEntityNumber != null && !sceneEntityNumber.trim().isEmpty()
                && handleFiled != null && !handleFiled.trim().isEmpty()) {
            //初始化值选项
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sceneEntityNumber);
            // getAllFields is keyed by the bare field name, so the text after the last '.' is
            // used: "billentry.status" gives "status". A key without a dot gives lastIndexOf -1,
            // +1 = 0, so the whole key is used. A missing field gives null, which fails the
            // instanceof check and sets no items.
            DynamicProperty handlepropertyType = (DynamicProperty) mainEntityType.getAllFields().get(handleFiled.substring(handleFiled.lastIndexOf('.') + 1));
            if (handlepropertyType instanceof ComboProp) {
                //组装处理值
                commItems = assembleHandleValues((ComboProp) handlepropertyType);
                valueoption.setComboItems(commItems);
            }
        }
    }

    /**
     * Turns each value-map item into a dropdown item shown as "name(value)" and keyed by its
     * value; a null prop or null item list yields an empty list.
     */
    private List<ComboItem> assembleHandleValues(ComboProp comboProp) {
        List<ComboItem> comboItemList = new ArrayList<>();
        ComboItem property = null;
        if (comboProp != null) {
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            if (comboItems != null) {
                for (ValueMapItem valueMapItem : comboItems) {
                    property = new ComboItem(
                            new LocaleString(valueMapItem.getName() + "(" + valueMapItem.getValue() + ")"),
                            valueMapItem.getValue());
                    comboItemList.add(property);
                }
            }
        }
        return comboItemList;
    }
}
