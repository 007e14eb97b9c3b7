// Stand-in for the platform's metadata cache: reads an entity's design from metadata/<id>.json on the classpath.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.AttachmentProp;

/**
 * Reads each entity's design from metadata/<id>.json on the classpath, not from the platform's
 * deployed metadata, and keeps every design and built type in static maps for as long as the class
 * stays loaded. A missing file gives an empty design, so its number still yields a MainEntityType
 * with only an id field. Fields become properties by their type word, and each entry is built as a
 * nested type with its own id and seq.
 */
public class EntityMetadataCache {
    private static final Map<String, JSONObject> DESIGNS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** The design file of a form or entity, or an empty design when none ships. */
    public static JSONObject getDesign(String id) {
        return DESIGNS.computeIfAbsent(id, EntityMetadataCache::read);
    }

    private static JSONObject read(String id) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return new JSONObject(true);
            }
            byte[] bytes = new byte[0];
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                byte[] next = new byte[bytes.length + n];
                System.arraycopy(bytes, 0, next, 0, bytes.length);
                System.arraycopy(buf, 0, next, bytes.length, n);
                bytes = next;
            }
            return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, EntityMetadataCache::build);
    }

    /** The operations of an entity's design, each with its "key" and "type". */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> ops = new ArrayList<>();
        JSONObject designed = getDesign(number).getJSONObject("operations");
        if (designed != null) {
            for (String key : designed.keySet()) {
                Map<String, Object> op = new HashMap<>();
                op.put("key", key);
                op.put("type", designed.getString(key));
                ops.add(op);
            }
        }
        return ops;
    }

    private static MainEntityType build(String number) {
        JSONObject design = getDesign(number);
        String kind = design.getString("type");
        MainEntityType type = "bill".equals(kind) ? new BillEntityType(number)
                : "basedata".equals(kind) ? new BasedataEntityType(number) : new MainEntityType(number);
        type.setAppId(design.getString("app"));
        if (type instanceof BillEntityType) {
            ((BillEntityType) type).setBillNo(design.getString("billno"));
        }
        if (design.containsKey("name")) {
            type.setDisplayName(new LocaleString(design.getString("name")));
        }
        fill(type, design.getJSONObject("fields"), design.getJSONObject("entries"));
        return type;
    }

    private static void fill(EntityType type, JSONObject fields, JSONObject entries) {
        type.addProperty(named(new LongProp(), "id"));
        if (type instanceof EntryType) {
            type.addProperty(named(new IntegerProp(), "seq"));
        }
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                if (!"id".equals(f.getKey())) {
                    type.addProperty(field(f.getKey(), f.getValue()));
                }
            }
        }
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject entryFields = (JSONObject) e.getValue();
                EntryType entryType = new EntryType(e.getKey());
                entryType.setParent(type);
                JSONObject plain = new JSONObject(true);
                plain.putAll(entryFields);
                JSONObject subEntries = (JSONObject) plain.remove("entries");
                fill(entryType, plain, subEntries);
                type.addProperty(new EntryProp(e.getKey(), entryType));
            }
        }
    }

    private static DynamicProperty named(DynamicProperty p, String name) {
        p.setName(name);
        return p;
    }

    /**
     * A field from its design: "text", "decimal", "integer", "long", "checkbox", "date", "combo", "mulcombo",
     * "basedata:entity", "mulbasedata:entity", "mainorg:entity", "itemclass:typefield", "creater", "attachment", or any other
     * property class "x" of kd.bos.entity.property (XProp); an object gives "type" with "items", "default".
     */
    static DynamicProperty field(String name, Object spec) {
        JSONObject opts = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String type = spec instanceof JSONObject ? opts.getString("type") : String.valueOf(spec);
        String arg = type.contains(":") ? type.substring(type.indexOf(':') + 1) : null;
        String kind = type.contains(":") ? type.substring(0, type.indexOf(':')) : type;
        DynamicProperty p;
        if ("mulbasedata".equals(kind) || "attachment".equals(kind)) {
            EntryType rows = new EntryType(name);
            rows.addProperty(named(new LongProp(), "pkid"));
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setBaseEntityId(arg == null ? "bd_attachment" : arg);
            rows.addProperty(ref);
            p = "attachment".equals(kind) ? new AttachmentProp(name, rows) : new MulBasedataProp(name, rows, arg);
        } else {
            p = create(kind);
            p.setName(name);
            if (p instanceof ItemClassProp) {
                ((ItemClassProp) p).setTypePropName(arg);
            } else if (p instanceof BasedataProp) {
                ((BasedataProp) p).setBaseEntityId(arg != null ? arg
                        : "mainorg".equals(kind) ? "bos_org" : "creater".equals(kind) ? "bos_user" : null);
            }
        }
        if (opts.containsKey("default")) {
            p.setDefaultValue(p.convert(opts.get("default")));
        }
        if (opts.containsKey("mustinput") && p instanceof FieldProp) {
            ((FieldProp) p).setMustInput(opts.getBooleanValue("mustinput"));
        }
        JSONObject items = opts.getJSONObject("items");
        if (items != null && p instanceof ComboProp) {
            for (Map.Entry<String, Object> item : items.entrySet()) {
                ((ComboProp) p).getComboItems()
                        .add(new ValueMapItem("", item.getKey(), new LocaleString(String.valueOf(item.getValue()))));
            }
        }
        return p;
    }

    private static DynamicProperty create(String kind) {
        switch (kind) {
            case "checkbox":
                kind = "boolean";
                break;
            case "date":
            case "datetime":
                kind = "dateTime";
                break;
            case "mainorg":
                kind = "mainOrg";
                break;
            case "itemclass":
                kind = "itemClass";
                break;
            case "mulcombo":
                kind = "mulCombo";
                break;
            default:
                break;
        }
        String simple = Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
        simple = simple.endsWith("Prop") ? simple : simple + "Prop";
        try {
            return (DynamicProperty) Class.forName("kd.bos.entity.property." + simple).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no property type " + kind, e);
        }
    }
}
