// Stand-in for the platform's item class edit: a base data picker whose entity a type field of the form chooses.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
