// Stand-in for the platform's form view: opens a form from its design, runs its plug-ins' events and records
// what the form shows, so that the host's part (an example or a test) can read it back.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Plug-in events run directly within each call, and what the platform's view would send to the
 * browser is only recorded in lists that the host reads back.
 */
public class FormView implements IFormView, IBillView {
    private static final Map<String, FormView> OPEN = new ConcurrentHashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.form.cardentry.", "kd.bos.form.control.tree."};

    private final FormShowParameter showParameter;
    private final List<AbstractFormPlugin> plugins;
    private final FormDataModel model;
    private final PageCache pageCache;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final List<String> confirmValues = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private OperationStatus status;
    private BillOperationStatus billStatus;

    /** Opens the form: initialize, registerListener, afterCreateNewData or afterLoadData, then the bind events. */
    public FormView(FormShowParameter showParameter, AbstractFormPlugin... plugins) {
        this.showParameter = showParameter;
        this.plugins = Arrays.asList(plugins);
        this.model = new FormDataModel(entityIdOf(showParameter));
        this.status = showParameter.getStatus();
        // A bill opens in ADDNEW when new and in EDIT when a stored record is given.
        this.billStatus = showParameter.getPkId() == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT;
        this.pageCache = new PageCache(showParameter.getPageId());
        OPEN.put(getPageId(), this);
        for (AbstractFormPlugin p : this.plugins) {
            p.setView(this);
            model.addDataModelChangeListener(p);
        }
        EventObject e = new EventObject(this);
        this.plugins.forEach(AbstractFormPlugin::initialize);
        this.plugins.forEach(p -> p.registerListener(e));
        if (showParameter.getPkId() == null) {
            model.createNewData();
            this.plugins.forEach(p -> p.afterCreateNewData(e));
        } else {
            model.load(showParameter.getPkId());
            this.plugins.forEach(p -> p.afterLoadData(e));
        }
        this.plugins.forEach(p -> p.beforeBindData(e));
        this.plugins.forEach(p -> p.afterBindData(e));
    }

    protected String entityIdOf(FormShowParameter parameter) {
        return parameter.getFormId();
    }

    /** An open form by its page id (the host keeps every form it opened until it closes). */
    public static FormView find(String pageId) {
        return OPEN.get(pageId);
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** A control by key, any case: one the design's "controls" names, or the edit of a field or entry. */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        String k = key.toLowerCase();
        Control c = controls.get(k);
        if (c == null) {
            c = createControl(k);
            if (c != null) {
                c.setKey(k);
                c.setView(this);
                controls.put(k, c);
            }
        }
        return (T) c;
    }

    private Control createControl(String key) {
        JSONObject designed = EntityMetadataCache.getDesign(getEntityId()).getJSONObject("controls");
        String className = null;
        if (designed != null) {
            for (String name : designed.keySet()) {
                if (name.equalsIgnoreCase(key)) {
                    className = designed.getString(name);
                }
            }
        }
        IDataEntityProperty prop = model.getDataEntityType().findProperty(key);
        if (className == null && prop != null) {
            className = prop instanceof EntryProp ? "EntryGrid"
                    : prop instanceof AttachmentProp ? "AttachmentEdit"
                    : prop instanceof MulBasedataProp ? "MulBasedataEdit"
                    : prop instanceof ItemClassProp ? "ItemClassEdit"
                    : prop instanceof BasedataProp ? "BasedataEdit"
                    : prop instanceof MulComboProp ? "MulComboEdit"
                    : prop instanceof ComboProp ? "ComboEdit"
                    : prop instanceof TextProp ? "TextEdit" : "FieldEdit";
        }
        if (className == null) {
            return null;
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + className).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // not in this package
            }
        }
        throw new IllegalStateException("no control class " + className);
    }

    @Override
    public IFormView getParentView() {
        return showParameter.getParentPageId() == null ? null : OPEN.get(showParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return OPEN.get(pageId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        // Only the page cache is served here, and any other service type gives null, while the
        // platform's view also provides other services.
        return type == IPageCache.class ? (T) pageCache : null;
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key.toLowerCase(), show);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key.toLowerCase(), true);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase() + (rowIndex < 0 ? "" : "#" + rowIndex), enable);
        }
    }

    /** Whether a control is enabled; a row's own setting wins over the control's. */
    public boolean isEnabled(String key, int rowIndex) {
        Boolean row = enabled.get(key.toLowerCase() + "#" + rowIndex);
        return row != null ? row : enabled.getOrDefault(key.toLowerCase(), true);
    }

    public boolean isEnabled(String key) {
        return isEnabled(key, -1);
    }

    /**
     * The body is empty, and so are the two overloads below, so nothing is refreshed, while the
     * platform pushes the model's current values to the client's display.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key.toLowerCase(), metadata);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key.toLowerCase());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        shownForms.add(parameter);
    }

    /** The forms this form asked to show, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        if (!e.isCancel()) {
            closed = true;
            plugins.forEach(p -> p.pageRelease(new EventObject(this)));
            OPEN.remove(getPageId());
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** The texts of every message, notification and confirmation shown, in order. */
    public List<String> getMessages() {
        return messages;
    }

    /** The confirmations asked, in order; the host answers through the plug-in's confirmCallBack. */
    public List<ConfirmCallBackListener> getConfirmCallBacks() {
        return confirms;
    }

    /** The host's part: the user answers the confirmation asked at the index; its custom value comes back. */
    public void answerConfirm(int index, MessageBoxResult result) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, confirms.get(index).getCallBackId(), result,
                confirmValues.get(index));
        plugins.forEach(p -> p.confirmCallBack(e));
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The detail and the message type are dropped and only the main text is recorded, while
        // the platform shows both in a message box.
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        // The duration is ignored here, while the platform keeps the notification on screen for
        // that many milliseconds.
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, null, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /** The custom value comes back to the plug-in in the answer's event (answerConfirm). */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        // Button names, detail and confirm type are ignored, and no box is shown, so the plug-in
        // hears back only when the host calls answerConfirm, while the platform shows the box with
        // those buttons.
        messages.add(message);
        confirms.add(listener);
        confirmValues.add(customValue);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        // Only one line of text is kept: the result's own message, else a fixed success text, else
        // the first error, while the platform displays the result with all its errors.
        messages.add(result.getMessage() != null ? result.getMessage()
                : result.isSuccess() ? "操作成功" : result.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs an operation: beforeDoOperation (a plug-in may cancel), the operation on the form's record as its type
     * says (save, submit, audit, delete, ...; an entry operation on its entry; others change no record), then
     * afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = OperationServiceHelper.operationType(getEntityId(), operateKey);
        FormOperate operate = new FormOperate(operateKey, type, this, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        before.setListSelectedData(getSelectedRows());
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        OperationResult result;
        if (before.isCancel()) {
            result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        if ("close".equals(type)) {
            close();
            result = new OperationResult();
        } else if ("refresh".equals(type)) {
            refresh();
            result = new OperationResult();
        } else if (type.startsWith("newentry:") || type.startsWith("deleteentry:")) {
            result = entryOperation(type);
        } else {
            result = execute(operateKey, option);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** Reloads the form's record from the store and runs the load and bind events again; a record not stored stays. */
    private void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        if (DataStore.find(getEntityId(), pk) != null) {
            model.load(pk);
            EventObject e = new EventObject(this);
            plugins.forEach(p -> p.afterLoadData(e));
            plugins.forEach(p -> p.beforeBindData(e));
            plugins.forEach(p -> p.afterBindData(e));
        }
    }

    /** An entry operation, "newentry:<entry>" or "deleteentry:<entry>": adds a row and selects it, or deletes the
     * selected rows. */
    private OperationResult entryOperation(String type) {
        String entry = type.substring(type.indexOf(':') + 1);
        EntryGrid grid = getControl(entry);
        if (type.startsWith("new")) {
            grid.selectRows(model.createNewEntryRow(entry));
        } else {
            model.deleteEntryRows(entry, grid.getSelectRows());
            grid.selectRows(new int[0], -1);
        }
        return new OperationResult();
    }

    /** The operation itself, on the form's record. */
    protected OperationResult execute(String operateKey, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, getEntityId(),
                new DynamicObject[] {model.getDataEntity()}, option);
    }

    /** The rows selected in a list; none on a form. */
    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection();
    }

    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        // The delay is ignored and nothing here calls the plug-in back, so the host reads
        // getClientCallBacks instead, while the platform's client calls back after the given
        // milliseconds.
        clientCallBacks.add(name);
    }

    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        billStatus = status;
    }

    @Override
    public BillOperationStatus getBillStatus() {
        return billStatus;
    }
}
