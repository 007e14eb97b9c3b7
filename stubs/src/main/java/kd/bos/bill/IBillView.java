// Stand-in for the platform's view of an open bill.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus status);

    BillOperationStatus getBillStatus();
}
