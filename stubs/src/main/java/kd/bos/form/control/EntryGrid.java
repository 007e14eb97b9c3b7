// Stand-in for the platform's entry grid: keeps the selected rows and fires row clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public String getEntryKey() {
        return key;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        if (focusRow >= 0 && view != null) {
            getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public EntryState getEntryState() {
        return new EntryState(this);
    }

    /** The host's part: a click on a row selects it and tells the listeners. */
    public void entryRowClick(int row) {
        selectRows(row);
        fireRowClick(row);
    }

    protected void fireRowClick(int row) {
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }
}
