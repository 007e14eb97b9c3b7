// Stand-in for the platform's base data edit: opening its picker fires the before-select listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BeforeQuickAddNewListener> quickAddListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener listener) {
        quickAddListeners.add(listener);
    }

    /** The host's part: the quick add form of this field is asked for; unless a listener cancels, it is shown. */
    public BeforeQuickAddNewEvent quickAddNew() {
        BillShowParameter form = new BillShowParameter();
        form.setFormId(((BasedataProp) getProperty()).getBaseEntityId());
        BeforeQuickAddNewEvent evt = new BeforeQuickAddNewEvent(this, form);
        for (BeforeQuickAddNewListener l : new ArrayList<>(quickAddListeners)) {
            l.beforeQuickAddNew(evt);
        }
        if (!evt.isCancel()) {
            view.showForm(form);
        }
        return evt;
    }

    /**
     * The host's part: the picker of this field is asked for on a row. The listeners see the list parameters;
     * unless one cancels, the picker list is shown. Returns the event.
     */
    public BeforeF7SelectEvent showF7(int row) {
        IDataEntityProperty prop = getProperty();
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setLookUp(true);
        lsp.setBillFormId(listedEntity(row));
        lsp.setMultiSelect(prop instanceof MulBasedataProp);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, prop, row, lsp);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        if (!evt.isCancel()) {
            lsp.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
            view.showForm(lsp);
        }
        return evt;
    }

    /** The entity the picker lists on a row. */
    protected String listedEntity(int row) {
        IDataEntityProperty prop = getProperty();
        return prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
                : prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : null;
    }
}
