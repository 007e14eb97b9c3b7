// Stand-in for the platform's id of a business flow (BOTP) row: the bill it belongs to.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long billId;

    public BFRowId(Long billId) {
        this.billId = billId;
    }

    public Long getBillId() {
        return billId;
    }
}
