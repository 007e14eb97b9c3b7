/*
 * Backs the user-notice dialog. Clicking btnok closes the form only when isagreed is ticked, and
 * then it returns that true value to the parent. Otherwise a tip asks the user to tick the box and
 * the form stays open.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 数字征信-配置连接-须知-表单插件
 */
public class PbdNeedsToKnowEditPlugin  extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "btnok"});
    }
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control srcCtrl = (Control)evt.getSource();
        switch (srcCtrl.getKey()){
            case "btnok":
            	DynamicObject dataEntity = this.getModel().getDataEntity();
            	Boolean isagreed = dataEntity.getBoolean("isagreed");
            	if(!isagreed){
            		getView().showTipNotification(ResManager.loadKDString("请勾选用户须知。", "PbdNeedsToKnowEditPlugin_0", "scm-pbd-formplugin", new Object[0]));
            		return;
            	}
            	// Data goes back to the parent only when the user agrees, so a close without
            	// agreeing returns nothing.
            	this.getView().returnDataToParent(isagreed); //传参返回
            	this.getView().close();
            	break;
            default:
                break;
        }
    }

}
