// Stand-in for the platform's design of a control: one of a form's design (its key, caption and the container it
// sits in), or one added at run time, whose createControl gives what the client is sent.
package kd.bos.metadata.form;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp<T> {
    private static final SerializeConfig FIELDS = new SerializeConfig(true);
    private String id;
    private String key;
    private LocaleString name;
    private int shrink;
    private String parentId;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    /** The key of the container: the form, an entry, or a field-set panel. */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** The control as the client is sent it: each design value set, by its name. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> createControl() {
        return (Map<String, Object>) JSON.toJSON(this, FIELDS);
    }
}
