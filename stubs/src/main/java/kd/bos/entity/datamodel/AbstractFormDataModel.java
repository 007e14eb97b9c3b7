// Stand-in for the platform's base of form data models: batch creation of entry rows.
package kd.bos.entity.datamodel;

import java.util.Map;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Creates one entry row a row of the setter, with its values ("id" is the row's own), and their indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getCount());
        beginInit();
        try {
            for (int i = 0; i < rows.length; i++) {
                for (Map.Entry<String, Object> v : setter.getRow(i).entrySet()) {
                    if ("id".equals(v.getKey())) {
                        getEntryRowEntity(entryKey, rows[i]).setPkValue(v.getValue());
                    } else {
                        setValue(v.getKey(), v.getValue(), rows[i]);
                    }
                }
            }
        } finally {
            endInit();
        }
        return rows;
    }
}
