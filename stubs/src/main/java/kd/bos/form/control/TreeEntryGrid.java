// Stand-in for the platform's tree entry grid (rows linked by "pid"): keeps whether it is collapsed and the rows
// expanded.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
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
}
