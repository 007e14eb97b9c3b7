// Stand-in for the platform's options of a property tree: what the tree of an entity's properties includes.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private boolean includeBDPropPK;
    private boolean includeChildEntity;
    private boolean includeEntryEntityAsKeyPrefix;

    public boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }
}
