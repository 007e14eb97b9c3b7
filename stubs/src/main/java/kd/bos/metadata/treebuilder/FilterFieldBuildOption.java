// Stand-in for the platform's options of the filter columns built for an entity.
package kd.bos.metadata.treebuilder;

public class FilterFieldBuildOption {
    private boolean compatibleProductMode;

    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }
}
