// Stand-in for the platform's design of a form: its entries, fields and field-set panels, read from the form's
// design file (metadata/<number>.json: a field may give "name" and the field-set "panel" it sits in).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata {
    private final String key;
    private final String isv;
    private final List<ControlAp<?>> items = new ArrayList<>();

    private FormMetadata(String key, String isv) {
        this.key = key;
        this.isv = isv;
    }

    /** The design of a form, or null when none ships. */
    public static FormMetadata read(String number) {
        JSONObject design = EntityMetadataCache.getDesign(number);
        if (design.isEmpty()) {
            return null;
        }
        FormMetadata meta = new FormMetadata(number, design.getString("isv"));
        meta.add(number, design.getJSONObject("fields"), design.getJSONObject("entries"));
        return meta;
    }

    private void add(String parentId, JSONObject fields, JSONObject entries) {
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                JSONObject spec = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : null;
                String panel = spec == null ? null : spec.getString("panel");
                if (panel != null && items.stream().noneMatch(c -> c.getKey().equals(panel))) {
                    items.add(ap(new FlexPanelAp(), panel, panel, parentId));
                }
                String name = spec == null || spec.getString("name") == null ? f.getKey() : spec.getString("name");
                FieldAp fieldAp = ap(new FieldAp(), f.getKey(), name, panel == null ? parentId : panel);
                fieldAp.setField(new Field<>(spec == null ? String.valueOf(f.getValue()) : spec.getString("type")));
                items.add(fieldAp);
            }
        }
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                items.add(ap(new EntryAp(), e.getKey(), e.getKey(), parentId));
                JSONObject entryFields = new JSONObject(true);
                entryFields.putAll((JSONObject) e.getValue());
                add(e.getKey(), entryFields, (JSONObject) entryFields.remove("entries"));
            }
        }
    }

    private static <A extends ControlAp<?>> A ap(A ap, String key, String name, String parentId) {
        ap.setKey(key);
        ap.setName(new LocaleString(name));
        ap.setParentId(parentId);
        return ap;
    }

    /** The form's number. */
    public String getKey() {
        return key;
    }

    public String getIsv() {
        return isv;
    }

    /** Every control of the design: entries before their fields and sub-entries. */
    public List<ControlAp<?>> getItems() {
        return items;
    }
}
