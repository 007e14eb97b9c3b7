// Stand-in for the platform's design of a flex panel added at run time, with the controls it holds.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();
    private String radius;
    private LocaleString height;
    private LocaleString width;
    private int grow;
    private int index;
    private boolean wrap;
    private String alignItems;
    private String justifyContent;
    private Style style;

    public List<ControlAp> getItems() {
        return items;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setStyle(Style style) {
        this.style = style;
    }
}
