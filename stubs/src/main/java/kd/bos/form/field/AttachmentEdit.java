// Stand-in for the platform's attachment edit: the upload field of an attachment property.
package kd.bos.form.field;

public class AttachmentEdit extends FieldEdit {
}
