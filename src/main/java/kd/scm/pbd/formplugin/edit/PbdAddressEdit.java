/*
 * Edits a relation record (pbd_maladdressrel) that links one of the system's addresses (addressid)
 * to an emal address (emaladdress) of a chosen type. The type combo is filled on load, and the F7
 * list for emaladdress is narrowed to the matching level and type. Choosing an emal address copies
 * its longnumber into the form. On save, if the same emal address and type are already linked to a
 * different address, the save is cancelled and a confirm is shown; confirmCallBack then writes the
 * relation itself, rewrites the longnumber of the old match's child records and marks the form
 * unchanged.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.formplugin.util.PbdMalUtil;
import kd.scm.pbd.service.address.AbstractAddressMatcher;

/**
 * 地址匹配编辑插件
 *
 */
public class PbdAddressEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * Key of the address-type combo; the same value is used as a filter field on list records and
     * as a custom param for the F7 list.
     */
    private static final String EMAL_TYPE = "emaltype";
    private static final String MALADDRESSREL = "pbd_maladdressrel";

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl("emaladdress");
        if (basedataEdit != null) {
            // Only the emaladdress field gets the F7 filter; if the control is absent no filter is
            // added.
            basedataEdit.addBeforeF7SelectListener(this::beforeF7Select);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterBindData(e);
        // 初始化地址类型下拉值
        ComboEdit comboEdit = this.getControl(EMAL_TYPE);
        // The combo items come from PbdMalUtil rather than from the field definition, so they are
        // set on every load.
        List<ComboItem> data = PbdMalUtil.getComboItemList();
        comboEdit.setComboItems(data);
    }


    /**
     * 过滤地址层级，与目标邮箱地址层级一致
     *
     * @param beforeF7SelectEvent beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            case "emaladdress":
                Object emalType = this.getModel().getValue(EMAL_TYPE);
                DynamicObject address = (DynamicObject) this.getModel().getValue("addressid");
                // Both an address type and a current address are needed, because the level comes
                // from the address; otherwise the F7 is cancelled.
                if (emalType != null && !emalType.toString().isEmpty() && address != null) {
                    QFilter levelFilter;
                    int level = Integer.parseInt(address.getString("level"));
                    // 匹配的目标邮箱为直辖市，过滤查询以下2个层级
                    if (AbstractAddressMatcher.DIRECT_PROVINCE_NUM_LIST.contains(address.getString("longnumber").split("\\.")[0])) {
                        levelFilter = new QFilter("level", "in", Stream.of(level, level + 1).toArray());
                    } else { // 过滤查询当前邮箱层级
                        levelFilter = new QFilter("level", "=", Integer.parseInt(address.getString("level")));
                    }

                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().add(
                            levelFilter.and(new QFilter(EMAL_TYPE, "=", emalType)));
                    // The type is also passed to the list form as a custom param.
                    beforeF7SelectEvent.getFormShowParameter().setCustomParam(EMAL_TYPE, emalType);
                } else {
                    // 地址类型为空时取消选择
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();

        DynamicObject emaladdress = (DynamicObject) this.getModel().getValue("emaladdress");
        // 当前地址id
        DynamicObject address = (DynamicObject) this.getModel().getValue("addressid");
        String emalType = (String) this.getModel().getValue(EMAL_TYPE);

        if (key.equals("save")) {
            // With either value empty no conflict check is made and the save goes ahead.
            if (emaladdress == null || address == null) {
                return;
            }

            // Looks for another address already linked to the same emal address with the same
            // type.
            DynamicObject dyo = QueryServiceHelper.queryOne(MALADDRESSREL, "id",
                    new QFilter[]{new QFilter("emaladdress", "=", Long.parseLong(emaladdress.getString("id"))),
                            new QFilter("addressid", "!=", Long.parseLong(address.getString("id"))),
                            new QFilter("emalType", "=", emalType)});
            if (dyo == null) {
                return;
            }

            // The save is cancelled here; if the user confirms, the record is written in
            // confirmCallBack instead of by the save operation.
            this.getView().showConfirm(ResManager.loadKDString(ResManager.loadKDString("当前地址已存在匹配关系，是否更新？", "PbdAddressEdit_0", "scm-pbd-formplugin", new Object[0]), "PbdAddressEdit_0", "scm-pbd-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm"));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if (key.equals("save")) {
            // Runs only after a save that was not cancelled, so the confirm path sets modifier
            // itself.
            this.getModel().setValue("modifier", RequestContext.get().getUserId());
        }
    }

    /**
     * 当邮箱地址发生变化时，携带地址层级码
     *
     * @param e e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取字段名
        String fieldKey = e.getProperty().getName();
        ChangeData[] changedData = e.getChangeSet();

        // 找到指定字段作相关操作
        if (StringUtils.equals("emaladdress", fieldKey)) {
            // Only the first change entry is read, and a cleared value leaves longnumber as it
            // was.
            DynamicObject newVal = (DynamicObject) changedData[0].getNewValue();
            if (null != newVal) {
                this.getModel().setValue("longnumber", newVal.getString("longnumber"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Any result other than Cancel continues with the update.
        if (event.getResult() == MessageBoxResult.Cancel) {
            return;
        }
        DynamicObject emaladdress = (DynamicObject) this.getModel().getValue("emaladdress");
        DynamicObject address = (DynamicObject) this.getModel().getValue("addressid");
        String emalType = (String) this.getModel().getValue(EMAL_TYPE);
        // Loads the existing relation by the address master id and type; a new record has none yet,
        // so the form's own record is the one saved.
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle(MALADDRESSREL,
                "modifier, emaladdress, addressid, longnumber, matchstatus",
                new QFilter[]{new QFilter("addressid", "=", Long.parseLong(address.getString("masterid"))),
                        new QFilter("emalType", "=", emalType)});
        if (dyo == null) {
            dyo = this.getModel().getDataEntity();
        }
        // 当前匹配的地址number
        String newNumber = (String) emaladdress.get("number");
        // 历史匹配地址number
        String oldNumber = dyo.getString("emaladdress.number");
        // The level of the current address decides below whether child records are rewritten.
        Integer level = address.getInt("level");
        if (oldNumber == null) {
            oldNumber = "";
        }

        // Read before the next line overwrites it, because it is the prefix used to find the old
        // match's child records.
        String oldLongNumber = dyo.getString("longnumber");
        // Stays empty for level 4 and deeper, so only shallower addresses touch children; children
        // are records of the same type whose longnumber starts with the old longnumber plus a dot,
        // so "11.22" matches "11.22.33" but not "11.220".
        DynamicObject[] childrenDyos = new DynamicObject[0];

        dyo.set("longnumber", emaladdress.get("longnumber"));

        // 层级为4及以上，则不需要更新子数据
        if (level.intValue() < 4) {
            // 查询历史匹配的子地址的匹配记录
            childrenDyos = BusinessDataServiceHelper.load(MALADDRESSREL,
                    "emaladdress, addressid, longnumber",
                    new QFilter[]{new QFilter("longnumber", "like", oldLongNumber + ".%"),
                            new QFilter("emalType", "=", emalType)});
        }

        // 遍历子地址记录，更新匹配的邮箱地址编码的层级码
        for (int i = 0; i < childrenDyos.length; i++) {
            DynamicObject item = childrenDyos[i];
            // Replaces the old code segment with the new one; for example "11.22.33" with old 22
            // and new 44 becomes "11.44.33". Only whole segments match.
            item.set("longnumber", StringUtil.replace("." + item.getString("longnumber"), "." + oldNumber + ".", "." + newNumber + ".").substring(1));
        }

        // Children are saved before the relation record.
        if (childrenDyos.length > 0) {
            SaveServiceHelper.save(childrenDyos);
        }

        // The relation stores the emal address master id, and matchstatus is set to 2.
        dyo.set("emaladdress", emaladdress.get("masterid"));
        dyo.set("matchstatus", 2);
        this.getModel().setValue("modifier", RequestContext.get().getUserId());
        dyo.set("modifier", RequestContext.get().getUserId());

        SaveServiceHelper.save(new DynamicObject[]{dyo});

        this.getView().updateView();
        this.getView().showSuccessNotification(ResManager.loadKDString(ResManager.loadKDString("保存成功。", "PbdAddressEdit_1", "scm-pbd-formplugin", new Object[0]), "PbdAddressEdit_1", "scm-pbd-formplugin", new Object[0]));
        // Clearing the changed flag keeps the form from counting as modified after this save
        // outside the normal operation.
        this.getModel().setDataChanged(false);
    }
}
