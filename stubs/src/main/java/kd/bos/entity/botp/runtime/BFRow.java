// Stand-in for the platform's business flow (BOTP) row: a linked row of a bill.
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId id;

    public BFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
