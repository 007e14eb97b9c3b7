// Stand-in for the supply-chain library's call through a scene plug-in: its class name and custom values.
package kd.scm.common.helper.multisystemjoint.param;

import java.util.HashMap;
import java.util.Map;

public class ScMultiPluginParamArgs {
    private String executePlugin;
    private Map<String, Object> customConfigMap = new HashMap<>();

    public String getExecutePlugin() {
        return executePlugin;
    }

    public void setExecutePlugin(String executePlugin) {
        this.executePlugin = executePlugin;
    }

    public Map<String, Object> getCustomConfigMap() {
        return customConfigMap;
    }

    public void setCustomConfigMap(Map<String, Object> customConfigMap) {
        this.customConfigMap = customConfigMap;
    }

    public Object getCustomConfigMapValue(String key) {
        return customConfigMap.get(key);
    }

    public void putCustomConfigMap(String key, Object value) {
        customConfigMap.put(key, value);
    }
}
