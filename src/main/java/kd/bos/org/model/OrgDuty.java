/*
 * Combines a view schema's own columns (id, number, name, default and enable flags) with its
 * business type's attributes (tree type, field and property names, user-defined flag, category,
 * visibility) in one flat bean with plain accessors.
 */
package kd.bos.org.model;

/**
 * A view schema together with its business type.
 */
public class OrgDuty {
    /**
     * 视图方案ID
     */
    private long id;
    private String number;
    private String name;
    /**
     * Business type number
     */
    private String treeType;
    /**
     * The field is isDefault but its accessors are isDefault and setDefault, so bean tools see a
     * property named default.
     */
    private boolean isDefault;
    private boolean enable;
    private String fieldName;
    /**
     * The bos_org flag property of the business type; blank for none
     */
    private String propertyName;
    private boolean userDefine;
    /**
     * "1" for the admin category
     */
    private String category;
    /**
     * The accessors isVisiable and setVisiable keep this spelling, so any mapping by name must use
     * it too.
     */
    private boolean visiable;

    /**
     * No accessor checks its value; a new OrgDuty has id 0, false flags and null strings.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTreeType() {
        return treeType;
    }

    public void setTreeType(String treeType) {
        this.treeType = treeType;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public boolean isUserDefine() {
        return userDefine;
    }

    public void setUserDefine(boolean userDefine) {
        this.userDefine = userDefine;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isVisiable() {
        return visiable;
    }

    public void setVisiable(boolean visiable) {
        this.visiable = visiable;
    }
}
