// Stand-in for the platform's join of two data sets: on(left, right), select, finish.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class JoinDataSet {
    private final ListDataSet left;
    private final ListDataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(ListDataSet left, ListDataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        DynamicObjectType rowType = new DynamicObjectType("join");
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject l : left.rows()) {
            boolean matched = false;
            for (DynamicObject r : right.rows()) {
                if (joins(l, r)) {
                    matched = true;
                    rows.add(row(rowType, l, r));
                }
            }
            // Only left rows without a match are kept here, so RIGHT acts as INNER and FULL acts
            // as LEFT; the platform also keeps right rows without a match for those two types.
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                rows.add(row(rowType, l, null));
            }
        }
        return new ListDataSet(rows);
    }

    private boolean joins(DynamicObject l, DynamicObject r) {
        for (String[] pair : on) {
            Object a = l.get(pair[0]);
            Object b = r.get(pair[1]);
            if (a == null || b == null || QFilter.compare(a, b) != 0) {
                return false;
            }
        }
        return true;
    }

    private DynamicObject row(DynamicObjectType rowType, DynamicObject l, DynamicObject r) {
        DynamicObject row = new DynamicObject(rowType);
        copy(row, l, leftFields);
        copy(row, r, rightFields);
        return row;
    }

    private static void copy(DynamicObject row, DynamicObject from, String[] fields) {
        if (fields == null) {
            return;
        }
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            row.set(parts[parts.length - 1], from == null ? null : from.get(parts[0]));
        }
    }
}
