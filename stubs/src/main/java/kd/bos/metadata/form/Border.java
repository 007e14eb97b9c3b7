// Stand-in for the platform's border of a control's style.
package kd.bos.metadata.form;

public class Border {
    private String top;
    private String left;
    private String bottom;
    private String right;

    public void setTop(String top) {
        this.top = top;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public void setRight(String right) {
        this.right = right;
    }
}
