// Stand-in for the supply-chain library's base data sync to the collaboration platform (another system): it records
// what it was sent.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

public class ApiUtil {
    private static final List<String[]> SENT = new ArrayList<>();

    /** What was sent so far: the kind of data and the quoted numbers. */
    public static List<String[]> getSent() {
        return SENT;
    }

    public static void syncSupplierGroup(String numbers) {
        SENT.add(new String[] {"suppliergroup", numbers});
    }

    public static void syncMaterialGroup(String numbers) {
        SENT.add(new String[] {"materialgroup", numbers});
    }

    public static void syncMaterial(String numbers) {
        SENT.add(new String[] {"material", numbers});
    }

    public static void syncSupplier(String numbers) {
        SENT.add(new String[] {"supplier", numbers});
    }
}
