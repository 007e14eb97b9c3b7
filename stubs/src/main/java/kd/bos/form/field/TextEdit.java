// Stand-in for the platform's text edit (its button fires a click).
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
