// Stand-in for the platform's card entry: an entry grid shown as cards, any number of them selected, or one alone
// when the form's design lists the entry under "singleSelect".
package kd.bos.form.cardentry;

import java.util.Arrays;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    /** The host's part: a click on a card toggles its selection (or selects it alone), then tells the listeners. */
    @Override
    public void entryRowClick(int row) {
        JSONArray single = EntityMetadataCache.getDesign(view.getEntityId()).getJSONArray("singleSelect");
        if (single != null && single.contains(key)) {
            super.entryRowClick(row);
            return;
        }
        int[] selected = getSelectRows();
        boolean was = Arrays.stream(selected).anyMatch(r -> r == row);
        selectRows(was ? Arrays.stream(selected).filter(r -> r != row).toArray()
                : IntStream.concat(Arrays.stream(selected), IntStream.of(row)).toArray(), row);
        fireRowClick(row);
    }
}
