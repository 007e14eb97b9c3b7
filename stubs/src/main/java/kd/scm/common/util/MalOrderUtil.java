// Stand-in for the supply-chain library's mall order helper: platform tests and the cloud mall version setting.
package kd.scm.common.util;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class MalOrderUtil {
    private static volatile boolean defaultMalVersion;

    /** Whether the cloud mall version (the integration service and platform order entities) is in use. */
    public static boolean getDefaultMalVersion() {
        return defaultMalVersion;
    }

    /** The host's part: the cloud mall version setting (off unless set). */
    public static void setDefaultMalVersion(boolean on) {
        defaultMalVersion = on;
    }

    public static boolean isJD(String platform) {
        return EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform);
    }

    public static boolean isSN(String platform) {
        return EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(platform);
    }

    public static boolean isXY(String platform) {
        return EcPlatformEnum.ECPLATFORM_XY.getVal().equals(platform);
    }

    public static boolean isCG(String platform) {
        return EcPlatformEnum.ECPLATFORM_CG.getVal().equals(platform);
    }
}
