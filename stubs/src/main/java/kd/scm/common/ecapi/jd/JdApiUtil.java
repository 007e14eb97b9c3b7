// Stand-in for the JD platform's track API (invoice waybills and order tracks), answering in memory from the JSON
// the host puts in; an unknown order has no steps.
package kd.scm.common.ecapi.jd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONArray;

public class JdApiUtil {
    private static final Map<String, String> DELIVERIES = new ConcurrentHashMap<>();
    private static final Map<String, String> ORDER_TRACKS = new ConcurrentHashMap<>();

    /** The invoice waybill steps of a child order (opeTime, opeRemark). */
    public static JSONArray queryDeliveryNo(String childOrderId) {
        return JSONArray.fromObject(DELIVERIES.getOrDefault(String.valueOf(childOrderId), "[]"));
    }

    /** The order track steps of a child order (msgTime, content). */
    public static JSONArray getOrderTrack(String jdChildId) {
        return JSONArray.fromObject(ORDER_TRACKS.getOrDefault(String.valueOf(jdChildId), "[]"));
    }

    /** The host's part: the invoice waybill steps of a child order, as JSON. */
    public static void putDeliveryNo(String childOrderId, String json) {
        DELIVERIES.put(childOrderId, json);
    }

    /** The host's part: the track steps of a child order, as JSON. */
    public static void putOrderTrack(String jdChildId, String json) {
        ORDER_TRACKS.put(jdChildId, json);
    }
}
