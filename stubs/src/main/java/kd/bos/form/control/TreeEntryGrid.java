// Stand-in for the platform's tree entry grid (rows linked by "pid"): keeps which rows are locked.
package kd.bos.form.control;

import java.util.HashSet;
import java.util.Set;

public class TreeEntryGrid extends EntryGrid {
    private final Set<Integer> lockedRows = new HashSet<>();

    public void setCollapse(boolean collapse) {
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            if (lock) {
                lockedRows.add(row);
            } else {
                lockedRows.remove(row);
            }
        }
    }

    public boolean isRowLock(int row) {
        return lockedRows.contains(row);
    }
}
