/*
 * After binding, sets a change flag for each category that has records: for each of fifteen total
 * fields paired with a flag, initchg sets the flag to "1" when the total is positive. For example,
 * a companytotal of 3 sets iscompanychg to "1", while a total of 0 leaves the flag as it was
 * loaded.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数字征信-供应商数据表单插件
 */
public class PbdSupplierDataEditPlugin extends AbstractBillPlugIn {

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs each time data is bound, so the flags follow the totals that were just loaded.
        initchg("companytotal","iscompanychg");
        initchg("bigsharetotal","isbigsharechg");
        initchg("holdertotal","isholderchg");
        initchg("branchtotal","isbranchchg");
        initchg("courtantotal","iscourtanchg");
        initchg("courtregtotal","iscourtregchg");
        initchg("exetotal","isexechg");
        initchg("dishonesttotal","isdishonestchg");
        initchg("ktantotal","isktanchg");
        initchg("opunishtotal","isopunishchg");
        initchg("punishtotal","ispunishchg");
        initchg("illegaltotal","isillegalchg");
        initchg("abntotal","isabnchg");
        initchg("comchecktotal","iscomcheckchg");
        initchg("newstotal","isnewschg");
    }

    /**
     * Sets flagProp to "1" when totalProp is above zero; a zero or negative total leaves the flag
     * unchanged. It assumes getBigDecimal never returns null.
     */
    private void initchg(String totalProp,String flagProp) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        BigDecimal total = dataEntity.getBigDecimal(totalProp);
        if(total.compareTo(BigDecimal.ZERO)>0){
            this.getModel().setValue(flagProp,"1");
        }
    }
}
