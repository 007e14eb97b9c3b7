// Stand-in for the platform's status of an open form.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
