// Stand-in for the platform's selection state of an entry grid.
package kd.bos.form.control;

public class EntryState {
    private final EntryGrid grid;

    EntryState(EntryGrid grid) {
        this.grid = grid;
    }

    public int[] getSelectedRows() {
        return grid.getSelectRows();
    }
}
