/*
 * Checks whether the current environment's developer may adjust a record owned by developer isv,
 * returning a map whose "succed" flag says yes or no and whose "message" gives a localized reason
 * when it is no.
 */
package kd.scm.pbd.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ISVInfo;
import kd.bos.servicehelper.ISVServiceHelper;

/**
 * 一库一档数据的开发商校验
 */
public class ScHandleDataIsvUtil {

    /**
     * 校验当前开发商是否允许调整所属开发商为isv的数据，结果中"succed"为是否通过，"message"为不通过的原因
     */
    public static Map<String, Object> handleDataIsvCheck(String isv) {
        // The result starts out passing, and only the two refusing branches overwrite it, so a
        // null isv passes whenever a developer id is configured.
        Map<String, Object> result = new HashMap<>(2);
        result.put("succed", Boolean.TRUE);
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        // A missing developer setting is reported before the owner is compared, so it wins even
        // when isv is null.
        if (isvInfo == null || isvInfo.getId() == null) {
            result.put("succed", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("当前环境暂未设置开发商，暂不支持调整。", "ScHandleDataIsvUtil_1", "scm-pbd-formplugin"));
        } else if (isv != null && !isv.equals(isvInfo.getId())) {
            result.put("succed", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("数据不属于当前开发商，暂不支持调整。", "ScHandleDataIsvUtil_0", "scm-pbd-formplugin"));
        }
        return result;
    }
}
