// Stand-in for the platform's design of a control added at run time; createControl gives what the client is sent.
package kd.bos.metadata.form;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {
    private static final SerializeConfig FIELDS = new SerializeConfig(true);
    private String id;
    private String key;
    private LocaleString name;
    private int shrink;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    /** The control as the client is sent it: each design value set, by its name. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> createControl() {
        return (Map<String, Object>) JSON.toJSON(this, FIELDS);
    }
}
