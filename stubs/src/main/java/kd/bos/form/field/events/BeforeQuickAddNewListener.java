// Stand-in for the platform's listener before a base data field's quick add form opens.
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {
    void beforeQuickAddNew(BeforeQuickAddNewEvent evt);
}
