// Stand-in for the platform's entity type helper: the filter grid columns of an entity's fields.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityTypeUtil {
    /** One column a field, with its key ("fieldName") and caption; the entries' fields too when asked. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean containEntry) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty p : (containEntry ? type.getAllFields() : type.getFields()).values()) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", p.getName());
            column.put("caption", p.getDisplayName().toString());
            columns.add(column);
        }
        return columns;
    }
}
