// Stand-in for the supply-chain library's e-commerce helper: a mall's name and goods class standard, and the XY
// package service, which answers from the packages the host puts in.
package kd.scm.common.helper.apiconnector.api.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class EcApiUtil {
    private static final Map<String, String> STANDARDS = new HashMap<>();
    private static final Map<String, List<Map<String, Object>>> XY_PACKAGES = new ConcurrentHashMap<>();

    static {
        STANDARDS.put(EcPlatformEnum.ECPLATFORM_SELF.getVal(), "944841720602823680");
        STANDARDS.put(EcPlatformEnum.ECPLATFORM_JD.getVal(), "944842054167432192");
        // The other malls' standards, whose ids the code does not name: ids of this stand-in's own.
        for (EcPlatformEnum platform : EcPlatformEnum.values()) {
            STANDARDS.putIfAbsent(platform.getVal(), String.valueOf(944842054167432192L + Long.parseLong(platform.getVal())));
        }
    }

    public static String getMalName(String source) {
        EcPlatformEnum platform = EcPlatformEnum.of(source);
        return platform == null ? null : platform.getName();
    }

    public static String getSource(String source) {
        return getMalName(source);
    }

    /** The id of the goods class standard (mdr_goodsclassstandard) of a mall's categories. */
    public static String getStandard(String source) {
        return STANDARDS.get(source);
    }

    /** An XY package: success, and result with its deliveryItems (skuId, num). */
    public static Map<String, Object> getXyOrderPackage(String packageId) {
        Map<String, Object> answer = new HashMap<>();
        List<Map<String, Object>> items = XY_PACKAGES.get(String.valueOf(packageId));
        answer.put("success", items != null);
        if (items != null) {
            Map<String, Object> result = new HashMap<>();
            result.put("deliveryItems", items);
            answer.put("result", result);
        }
        return answer;
    }

    /** The host's part: the delivery items of an XY package. */
    public static void putXyOrderPackage(String packageId, List<Map<String, Object>> deliveryItems) {
        XY_PACKAGES.put(packageId, deliveryItems);
    }
}
