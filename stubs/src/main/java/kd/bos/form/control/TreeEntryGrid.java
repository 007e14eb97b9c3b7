// Stand-in for the platform's tree entry grid (rows linked by "pid"): keeps whether it is collapsed, the rows
// expanded and which rows are locked.
package kd.bos.form.control;

import java.util.HashSet;
import java.util.Set;

public class TreeEntryGrid extends EntryGrid {
    private final Set<Integer> lockedRows = new HashSet<>();
    private boolean collapse = true;
    private int[] expanded = new int[0];

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void expand(int[] rows) {
        expanded = rows.clone();
    }

    public int[] getExpanded() {
        return expanded.clone();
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
