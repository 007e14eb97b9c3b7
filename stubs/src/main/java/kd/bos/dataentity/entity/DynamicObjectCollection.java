// Stand-in for the platform's data object collection: a list of rows of one row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType rowType;
    private Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent, Collection<DynamicObject> rows) {
        this(rowType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        if (rowType == null) {
            rowType = isEmpty() ? new DynamicObjectType("row") : get(0).getDynamicObjectType();
        }
        return rowType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The index of the first row held: all rows are held, so 0. */
    public int getStartRowIndex() {
        return 0;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        row.setParent(parent);
        super.add(index, row);
    }
}
