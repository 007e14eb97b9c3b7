// Stand-in for the platform's control of a form; the host fires clicks through the listeners it keeps.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The host's part: a click on this control. */
    public void click() {
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            BeforeClickEvent before = new BeforeClickEvent(this);
            l.beforeClick(before);
            if (!before.isCancel()) {
                l.click(new EventObject(this));
            }
        }
    }

    /** The host's part: a click on an item (toolbar button, menu) of this control. */
    public void itemClick(String itemKey, String operationKey) {
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
            l.beforeItemClick(before);
            if (!before.isCancel()) {
                l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
            }
        }
    }
}
