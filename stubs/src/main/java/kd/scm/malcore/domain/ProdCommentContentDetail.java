// Stand-in for the supply-chain library's module of a product review template (a JSON bean).
package kd.scm.malcore.domain;

public class ProdCommentContentDetail {
    private String moduleType;
    private String commentTitle;
    private String value;
    private Boolean mustInput;

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getCommentTitle() {
        return commentTitle;
    }

    public void setCommentTitle(String commentTitle) {
        this.commentTitle = commentTitle;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }
}
