// Stand-in for the platform's business flow tracker: the links from source bills to the bills made from them,
// kept in the store as "botp_bfrow" records (sentity, sbillid, tentity, tbillid) that the host records.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
    /** The bills made from the given bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        QFilter filter = new QFilter("sentity", "=", entityNumber).and(new QFilter("sbillid", "in", billIds));
        for (DynamicObject link : QueryServiceHelper.query("botp_bfrow", "tentity,tbillid", new QFilter[] {filter})) {
            targets.computeIfAbsent(link.getString("tentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return targets;
    }
}
