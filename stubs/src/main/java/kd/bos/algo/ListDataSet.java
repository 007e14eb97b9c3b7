// Stand-in for the platform's data set, over rows held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ListDataSet implements DataSet {
    private final List<DynamicObject> rows;
    private int next;

    public ListDataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    List<DynamicObject> rows() {
        return rows;
    }

    /** The rows not read yet. */
    public List<DynamicObject> remaining() {
        return rows.subList(next, rows.size());
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new ObjectRow(rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(rows.subList(next, rows.size()));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        // Here the other data set must be a ListDataSet or the cast throws; the platform joins any
        // data set.
        return new JoinDataSet(this, (ListDataSet) other, type);
    }

    @Override
    public void close() {
        next = rows.size();
    }

    private static final class ObjectRow implements Row {
        private final DynamicObject obj;

        ObjectRow(DynamicObject obj) {
            this.obj = obj;
        }

        @Override
        public Object get(String field) {
            return obj.get(field);
        }

        @Override
        public String getString(String field) {
            return obj.getString(field);
        }

        @Override
        public Long getLong(String field) {
            return obj.get(field) == null ? null : obj.getLong(field);
        }

        @Override
        public Integer getInteger(String field) {
            return obj.get(field) == null ? null : obj.getInt(field);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return obj.get(field) == null ? null : obj.getBigDecimal(field);
        }

        @Override
        public Boolean getBoolean(String field) {
            return obj.get(field) == null ? null : obj.getBoolean(field);
        }

        @Override
        public Date getDate(String field) {
            return obj.getDate(field);
        }
    }
}
