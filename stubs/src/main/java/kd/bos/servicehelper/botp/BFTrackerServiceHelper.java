// Stand-in for the platform's business flow tracker: the links from source entry rows to the bills made from them,
// as pushes (or the host) record them.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;

public class BFTrackerServiceHelper {
    private static final List<Object[]> LINKS = new ArrayList<>();

    /** Records that an entry row of a source entity went into a target bill. */
    public static synchronized void addLink(String srcEntity, Long srcEntryId, Long tarBillId) {
        LINKS.add(new Object[] {srcEntity, srcEntryId, tarBillId});
    }

    /** The target rows made from the given entry rows of a source entity. */
    public static synchronized List<BFRow> loadTargetRowIds(String srcEntity, String entryKey, Long[] srcEntryIds) {
        List<BFRow> rows = new ArrayList<>();
        for (Object[] link : LINKS) {
            if (link[0].equals(srcEntity) && Arrays.asList(srcEntryIds).contains(link[1])) {
                rows.add(new BFRow(new BFRowId((Long) link[2])));
            }
        }
        return rows;
    }
}
