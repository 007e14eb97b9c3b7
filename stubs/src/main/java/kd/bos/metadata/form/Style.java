// Stand-in for the platform's style of a control's design.
package kd.bos.metadata.form;

public class Style {
    private Border border;
    private Margin margin;

    public void setBorder(Border border) {
        this.border = border;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
