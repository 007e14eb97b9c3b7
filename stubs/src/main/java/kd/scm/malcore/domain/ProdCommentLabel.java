// Stand-in for the supply-chain library's label of a product review (a JSON bean).
package kd.scm.malcore.domain;

public class ProdCommentLabel {
    private Long id;
    private String name;
    private String labelType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }
}
