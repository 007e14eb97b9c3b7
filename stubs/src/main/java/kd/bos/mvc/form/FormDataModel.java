// Stand-in for the platform's form data model: the open record, its entries, and change events.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

public class FormDataModel extends AbstractFormDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Object> context = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, IDataEntityProperty> ownProperties = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();

    public FormDataModel(String entityId) {
        this.type = EntityMetadataCache.getDataEntityType(entityId);
        this.dataEntity = new DynamicObject(type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** A new record; the entries named in the design's "defaultRows" get that many rows. */
    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        JSONObject defaultRows = EntityMetadataCache.getDesign(type.getName()).getJSONObject("defaultRows");
        if (defaultRows != null) {
            for (String entry : defaultRows.keySet()) {
                for (int i = 0; i < defaultRows.getIntValue(entry); i++) {
                    getEntryEntity(entry).add(newRow(entry));
                }
            }
        }
    }

    public void load(Object pk) {
        dataEntity = BusinessDataServiceHelper.loadSingle(pk, type.getName());
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty own = ownProperties.get(name);
        return own != null ? own : type.findProperty(name);
    }

    /** A field made mandatory or optional on this form alone: the form gets its own copy of the property. */
    public void setMustInput(String name, boolean mustInput) {
        IDataEntityProperty prop = getProperty(name);
        if (prop instanceof FieldProp || prop instanceof AttachmentProp) {
            DynamicProperty own = ((DynamicProperty) prop).copy();
            if (own instanceof FieldProp) {
                ((FieldProp) own).setMustInput(mustInput);
            } else {
                ((AttachmentProp) own).setMustInput(mustInput);
            }
            ownProperties.put(name, own);
        }
    }

    /** The header or the entry row that holds a field; null when the entry has no such row. */
    private DynamicObject target(IDataEntityProperty prop, int rowIndex) {
        if (prop == null || prop.getParent() == type) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(prop.getParent().getName());
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(prop.getParent().getName()) : rowIndex;
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private IDataEntityProperty ownerProperty(String name) {
        IDataEntityProperty prop = getProperty(name);
        return prop == null && name.endsWith("_id") ? getProperty(name.substring(0, name.length() - 3)) : prop;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject target = target(ownerProperty(name), rowIndex);
        return target == null ? null : target.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        IDataEntityProperty prop = ownerProperty(name);
        DynamicObject target = target(prop, rowIndex);
        if (target == null) {
            return;
        }
        Object old = target.get(name);
        target.set(name, value);
        Object now = target.get(name);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0 && prop != null) {
            int row = prop.getParent() == type ? 0
                    : rowIndex < 0 ? getEntryCurrentRowIndex(prop.getParent().getName()) : rowIndex;
            PropertyChangedArgs args = new PropertyChangedArgs(getProperty(name) == null ? prop : getProperty(name),
                    new ChangeData[] {new ChangeData(row, target, old, now)});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(args);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /**
     * The id goes through setValue as it is, unlike the platform's model, which loads the
     * base-data object with that id and sets that object.
     */
    @Override
    public void setItemValueByID(String name, Object id) {
        setValue(name, id);
    }

    @Override
    public void setItemValueByID(String name, Object id, int rowIndex) {
        setValue(name, id, rowIndex);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /**
     * Always true in this stub, while the platform's model reports whether its data has been
     * loaded yet.
     */
    @Override
    public boolean isDataLoaded() {
        return true;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void putContextVariable(String key, Object value) {
        context.put(key, value);
    }

    @Override
    public Object getContextVariable(String key) {
        return context.get(key);
    }

    private EntityType entryType(String entryKey) {
        EntityType entry = type.getAllEntities().get(entryKey);
        if (entry == null || entry == type) {
            throw new IllegalArgumentException("no entry " + entryKey + " in " + type.getName());
        }
        return entry;
    }

    /** The rows of an entry; a sub-entry's rows are those of its parent entry's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectType parent = entryType(entryKey).getParent();
        if (parent == type) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parentRows = getEntryEntity(parent.getName());
        int row = getEntryCurrentRowIndex(parent.getName());
        return row >= 0 && row < parentRows.size() ? parentRows.get(row).getDynamicObjectCollection(entryKey)
                : new DynamicObjectCollection(entryType(entryKey), null);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        int row = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    private DynamicObject newRow(String entryKey) {
        DynamicObject row = new DynamicObject(entryType(entryKey));
        row.setPkValue(DBServiceHelper.genGlobalLongId());
        return row;
    }

    private void afterAdd(String entryKey, int... rows) {
        if (initDepth > 0) {
            return;
        }
        RowDataEntity[] added = new RowDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            added[i] = new RowDataEntity(rows[i], getEntryRowEntity(entryKey, rows[i]));
        }
        EntryProp prop = (EntryProp) getProperty(entryKey);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.afterAddRow(new AfterAddRowEventArgs(prop, added));
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(newRow(entryKey));
        afterAdd(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    /** In a tree entry (rows with "pid") the new row is the last child of the given row; else it takes its place. */
    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = newRow(entryKey);
        int at = Math.max(0, Math.min(rowIndex, rows.size()));
        if (row.getDataEntityType().getProperty("pid") != null && rowIndex >= 0 && rowIndex < rows.size()) {
            List<Object> family = new ArrayList<>();
            family.add(rows.get(rowIndex).getPkValue());
            row.set("pid", rows.get(rowIndex).getPkValue());
            at = rowIndex + 1;
            while (at < rows.size() && family.contains(rows.get(at).get("pid"))) {
                family.add(rows.get(at).getPkValue());
                at++;
            }
        }
        rows.add(at, row);
        afterAdd(entryKey, at);
        return at;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(newRow(entryKey));
            added[i] = rows.size() - 1;
        }
        afterAdd(entryKey, added);
        return added;
    }

    /**
     * No row-delete events reach the listeners here, unlike the platform's model, which fires them
     * before and after the row is removed.
     */
    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
            dataChanged = true;
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /**
     * Does nothing here, unlike the platform's model, which writes its state to the page cache so
     * a later request can restore it.
     */
    @Override
    public void updateCache() {
    }
}
