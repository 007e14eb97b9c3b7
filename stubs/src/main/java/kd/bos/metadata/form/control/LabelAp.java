// Stand-in for the platform's design of a label added at run time.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    private String labelStyle;
    private String foreColor;
    private int fontSize;

    public void setLabelStyle(String labelStyle) {
        this.labelStyle = labelStyle;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
