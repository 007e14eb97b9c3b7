// Stand-in for the platform's developer (ISV) of the running environment.
package kd.bos.entity;

public class ISVInfo {
    private String id;
    private String name;

    public ISVInfo() {
    }

    public ISVInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
