// Stand-in for the platform's filter builder: turns a filter grid's condition rows ("fieldName", "compareType",
// "value") on an entity into a filter script.
package kd.bos.entity.filter;

import java.util.Map;
import java.util.StringJoiner;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private String script = "";

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** Builds the filter; a field the entity lacks is skipped when so asked, else it fails. */
    public void buildFilter(boolean ignoreMissingField) {
        StringJoiner joined = new StringJoiner(" and ");
        for (Map<String, Object> row : condition.getFilterRow()) {
            String field = String.valueOf(row.get("fieldName"));
            if (type.findProperty(field.split("\\.")[0]) == null) {
                if (ignoreMissingField) {
                    continue;
                }
                throw new KDBizException("no field " + field + " in " + type.getName());
            }
            joined.add(field + " " + row.get("compareType") + " '" + row.get("value") + "'");
        }
        script = joined.toString();
    }

    public String[] buildFilterScript() {
        return new String[] {script};
    }
}
