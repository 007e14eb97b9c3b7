/*
 * Holds one node of a field tree. It stores the node's own id and key, the id and key of its
 * parent node, a display name and data type, the entity and entry it belongs to, and the id, name
 * and type of a matched third-party field. Every field is a plain string with a getter and a
 * setter and no checks, so any of them may be null.
 */
package kd.scm.pbd.common.entity;

/**
 * 字段属性：结构、标准接口和业务规则的字段树的一个节点，在页面缓存中以 JSON 保存。
 */
public class FieldProp {

    private String id;
    /**
     * Id of the parent node; FieldPropUtils finds a parent by matching this value against the id
     * of other nodes, and a null or unmatched value ends that walk.
     */
    private String parentId;
    /**
     * May already carry a dotted prefix; updateKeyIncludeParentKey uses only the part after the
     * last dot.
     */
    private String key;
    /**
     * FieldPropUtils.findCheckedField compares this with the parentKey it is given, to tell apart
     * fields that share a key under different parents.
     */
    private String parentKey;
    private String name;
    private String dataType;
    private String entityKey;
    private String entryentityid;
    private String thirdfieldid;
    private String thirdfieldname;
    private String thirdfieldtype;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEntryentityid() {
        return entryentityid;
    }

    public void setEntryentityid(String entryentityid) {
        this.entryentityid = entryentityid;
    }

    public String getThirdfieldid() {
        return thirdfieldid;
    }

    public void setThirdfieldid(String thirdfieldid) {
        this.thirdfieldid = thirdfieldid;
    }

    public String getThirdfieldname() {
        return thirdfieldname;
    }

    public void setThirdfieldname(String thirdfieldname) {
        this.thirdfieldname = thirdfieldname;
    }

    public String getThirdfieldtype() {
        return thirdfieldtype;
    }

    public void setThirdfieldtype(String thirdfieldtype) {
        this.thirdfieldtype = thirdfieldtype;
    }
}
