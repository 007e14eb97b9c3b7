// Stand-in for the platform's bill entity type.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billNo;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    /** The bill number field, as the design's "billno" names it. */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
