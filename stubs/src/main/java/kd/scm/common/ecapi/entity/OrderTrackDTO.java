// Stand-in for the supply-chain library's track of a platform order: waybill, carrier, parent order, steps.
package kd.scm.common.ecapi.entity;

import java.util.List;

public class OrderTrackDTO {
    private final String logisticNumber;
    private final String expressCompany;
    private final String pOrderId;
    private final List<OrderLogistics> orderLogistics;

    public OrderTrackDTO(String logisticNumber, String expressCompany, String pOrderId,
            List<OrderLogistics> orderLogistics) {
        this.logisticNumber = logisticNumber;
        this.expressCompany = expressCompany;
        this.pOrderId = pOrderId;
        this.orderLogistics = orderLogistics;
    }

    public String getLogisticNumber() {
        return logisticNumber;
    }

    public String getExpressCompany() {
        return expressCompany;
    }

    public String getpOrderId() {
        return pOrderId;
    }

    public List<OrderLogistics> getOrderLogistics() {
        return orderLogistics;
    }
}
