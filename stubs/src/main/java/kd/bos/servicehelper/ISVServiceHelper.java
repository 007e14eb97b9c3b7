// Stand-in for the platform's developer (ISV) helper: the current developer is not the maker unless a test says so.
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

public class ISVServiceHelper {
    private static ISVInfo current = new ISVInfo("isv", "developer");
    private static boolean maker;

    public static ISVInfo getISVInfo() {
        return current;
    }

    public static boolean isKingdeeISV() {
        return maker;
    }

    /** The host's part: the developer of the running environment, and whether it is the maker. */
    public static void setCurrent(ISVInfo info, boolean isMaker) {
        current = info;
        maker = isMaker;
    }
}
