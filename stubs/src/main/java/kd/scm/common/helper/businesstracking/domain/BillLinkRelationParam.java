// Stand-in for the supply-chain library's bill link relation: a source field matched to a target field.
package kd.scm.common.helper.businesstracking.domain;

public class BillLinkRelationParam {
    private String sourceEntity;
    private String targetEntity;
    private String originLinkFiledKey;
    private String targetLinkFiledKey;
    private String sourceEntry;
    private String targetEntry;

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getOriginLinkFiledKey() {
        return originLinkFiledKey;
    }

    public void setOriginLinkFiledKey(String originLinkFiledKey) {
        this.originLinkFiledKey = originLinkFiledKey;
    }

    public String getTargetLinkFiledKey() {
        return targetLinkFiledKey;
    }

    public void setTargetLinkFiledKey(String targetLinkFiledKey) {
        this.targetLinkFiledKey = targetLinkFiledKey;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public void setSourceEntry(String sourceEntry) {
        this.sourceEntry = sourceEntry;
    }

    public String getTargetEntry() {
        return targetEntry;
    }

    public void setTargetEntry(String targetEntry) {
        this.targetEntry = targetEntry;
    }
}
