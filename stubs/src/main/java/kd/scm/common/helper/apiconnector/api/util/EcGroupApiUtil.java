// Stand-in for the e-commerce platforms' track APIs (invoice waybills and order tracks), answering in memory from
// the tracks the host puts in.
package kd.scm.common.helper.apiconnector.api.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.scm.common.ecapi.entity.OrderTrackDTO;
import kd.scm.common.ecapi.exception.EcApiException;

public class EcGroupApiUtil {
    private static final String[] INVOICE_KEYS = {"jdOrderId", "parameter", "invoiceNo", "markId"};
    private static final Map<String, List<Map<String, String>>> INVOICE_TRACKS = new ConcurrentHashMap<>();
    private static final Map<String, OrderTrackDTO> ORDER_TRACKS = new ConcurrentHashMap<>();

    /**
     * The invoice waybill steps (operateTime, operateState, logisticsNo) by platform, for the invoice that each
     * platform's parameters name; a platform that knows no waybill for it fails.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<Map<String, String>>> queryInvoicelogist(Map<String, Object> paramPerPlatform) {
        Map<String, List<Map<String, String>>> result = new HashMap<>();
        for (Map.Entry<String, Object> platform : paramPerPlatform.entrySet()) {
            Map<String, String> param = (Map<String, String>) platform.getValue();
            String invoice = null;
            for (String key : INVOICE_KEYS) {
                invoice = param.containsKey(key) ? param.get(key) : invoice;
            }
            List<Map<String, String>> steps = INVOICE_TRACKS.get(platform.getKey() + "/" + invoice);
            if (steps == null) {
                throw new EcApiException("no waybill for " + invoice);
            }
            result.put(platform.getKey(), steps);
        }
        return result;
    }

    /** The tracks of an order and of the orders the SKUs map to, by order id, under the platform; empty if none. */
    public static Map<String, Map<String, OrderTrackDTO>> getEcOrderTrack(Map<String, String> skuToOrderId,
            String orderId, String platform) {
        Set<String> ids = new LinkedHashSet<>(skuToOrderId.values());
        ids.add(orderId);
        Map<String, OrderTrackDTO> tracks = new LinkedHashMap<>();
        for (String id : ids) {
            OrderTrackDTO track = ORDER_TRACKS.get(platform + "/" + id);
            if (track != null) {
                tracks.put(id, track);
            }
        }
        Map<String, Map<String, OrderTrackDTO>> result = new HashMap<>();
        if (!tracks.isEmpty()) {
            result.put(platform, tracks);
        }
        return result;
    }

    /** The host's part: the waybill steps of an invoice (child order, invoice number or mark) on a platform. */
    public static void putInvoiceTrack(String platform, String invoice, List<Map<String, String>> steps) {
        INVOICE_TRACKS.put(platform + "/" + invoice, steps);
    }

    /** The host's part: the track of an order (an XY send number) on a platform. */
    public static void putOrderTrack(String platform, String orderId, OrderTrackDTO track) {
        ORDER_TRACKS.put(platform + "/" + orderId, track);
    }
}
