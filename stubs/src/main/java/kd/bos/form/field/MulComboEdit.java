// Stand-in for the platform's multi-select combo edit: keeps the items it was given.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
