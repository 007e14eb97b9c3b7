// Stand-in for the platform's combo field property with the items of its design.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super(null, String.class, "");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
