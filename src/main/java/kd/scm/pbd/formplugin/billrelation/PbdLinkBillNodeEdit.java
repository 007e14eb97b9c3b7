/*
 * Edit plugin for a link-configuration record that holds a business app, a source entity, a target
 * entity, a link rule ("definelink") and a "name" value holding the configuration result. Clicking
 * "name" opens a modal form whose id comes from the rule's "configform.number", passing the source
 * and target numbers and the previous result as custom parameters. closedCallBack writes the value
 * that form returns into "name". Changing the link rule clears "name", and the source lookup is
 * limited to the chosen business app.
 */
package kd.scm.pbd.formplugin.billrelation;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** <p>单据关联配置表单插件</p> */
public final class PbdLinkBillNodeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Action id that links the modal opened in showParam to the branch that handles it in
     * closedCallBack.
     */
    private static final String LINKCONFIGACTION = "linkconfigaction";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        TextEdit name = this.getControl("name");
        // Registering the click listener makes click() fire for the "name" text field.
        if (name != null) { name.addClickListener(this); }
        BasedataEdit sourceentity = this.getControl("sourceentity");
        if (sourceentity != null) { sourceentity.addBeforeF7SelectListener(this); }
        BasedataEdit targetentity = this.getControl("targetentity");
        // The target lookup gets the listener too, but beforeF7Select only adds a filter or
        // cancels for "sourceentity".
        if (targetentity != null) { targetentity.addBeforeF7SelectListener(this); }
    }

    /**
     * <p>按业务子应用过滤源单单据</p>
     *
     * @param beforeF7SelectEvent 单据编码F7选择事件
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        String proName = beforeF7SelectEvent.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        if ("sourceentity".equals(proName)) {
            String bizAppId = dataEntity.getString("bizapp.id");
            // Without a business app id the source lookup is cancelled instead of showing every
            // entity.
            if (bizAppId != null) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("bizappid","=",bizAppId));
            } else {
                beforeF7SelectEvent.setCancel(true);
            }
        }
    }

    /**更改业务规则配置之后清空关联单据配置内容
     * @param e 值更改事件
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);

        super.propertyChanged(e);
        String proName = e.getProperty().getName();

        // "name" holds the result of the previous rule's configuration form, so it is cleared when
        // the rule changes.
        if ("definelink".equals(proName)) { this.getModel().setValue("name", null); }
    }

    /**
     * <p>点击关联配置前加载完整的数据包</p>
     *
     * @param evt 点击事件
     */
    @Override
    public void beforeClick(final BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof TextEdit) {
            TextEdit evtSource = (TextEdit) evt.getSource();
            String key = evtSource.getKey();
            if (StringUtils.equals(key, "name")) {
                // The returned object is not used; the call is made only for its loading effect.
                this.getModel().getDataEntity(true);
            }
        }
    }

    /**
     * <p>选择配置关联单据和执行的顺序</p>
     *
     * @param evt 点击事件
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);

        if (evt.getSource() instanceof TextEdit) {
            TextEdit evtSource = (TextEdit) evt.getSource();
            String key = evtSource.getKey();

            if (StringUtils.equals(key, "name")) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                Map<String, Object> customMap = new HashMap<>();
                // 源单
                String sourceNumber = dataEntity.getString("sourceentity.number");
                // 目标单据
                String targetNumber = dataEntity.getString("targetentity.number");
                // 保留上次操作关联配置的结果
                String linkConfig = dataEntity.getString("name");
                // A previous result is passed as "linkconfigstring", so the configuration form can
                // start from it.
                if (linkConfig != null && !linkConfig.isEmpty()) {
                    customMap.put("linkconfigstring", linkConfig);
                }

                DynamicObject definelink = dataEntity.getDynamicObject("definelink");

                // Nothing opens without a link rule, because the form id to open comes from the
                // rule's "configform.number".
                if (definelink != null) {
                    customMap.put("sourceentity", sourceNumber);
                    customMap.put("targetentity", targetNumber);
                    String number = definelink.getString("configform.number");

                    this.showParam(number, customMap);
                }
            }
        }
    }

    /**
     * <p>打开弹窗</p>
     *
     * @param formId               关联配置表单标识
     * @param customMap            自定义参数
     */
    private void showParam(final String formId, final Map<String, Object> customMap) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customMap);

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("780px");
        // Fixed modal size of 960 by 780 pixels.
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);// 设置大小范围
        CloseCallBack closeCallBack = new CloseCallBack(this, LINKCONFIGACTION);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * <p>传回关联单据规则执行结果</p>
     * @param closedCallBackEvent 关闭时返回值
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if (LINKCONFIGACTION.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null or empty return value is ignored, so closing the form without a result keeps
            // the existing "name".
            if (returnData != null && !returnData.toString().isEmpty()) {
                this.getModel().setValue("name", returnData);
            }
        }
    }
}
