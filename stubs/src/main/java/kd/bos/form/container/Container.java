// Stand-in for the platform's container: keeps the controls added to it at run time.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Map<String, Object>> addedControls = new ArrayList<>();

    public void addControls(List<Map<String, Object>> controls) {
        addedControls.addAll(controls);
    }

    public List<Map<String, Object>> getAddedControls() {
        return addedControls;
    }
}
