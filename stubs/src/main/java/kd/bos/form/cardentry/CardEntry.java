// Stand-in for the platform's card entry: an entry grid shown as cards, any number of them selected.
package kd.bos.form.cardentry;

import java.util.Arrays;
import java.util.stream.IntStream;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    /** The host's part: a click on a card turns its selection on or off, then tells the listeners. */
    @Override
    public void entryRowClick(int row) {
        int[] selected = getSelectRows();
        boolean was = Arrays.stream(selected).anyMatch(r -> r == row);
        selectRows(was ? Arrays.stream(selected).filter(r -> r != row).toArray()
                : IntStream.concat(Arrays.stream(selected), IntStream.of(row)).toArray(), row);
        fireRowClick(row);
    }
}
