/*
 * Carries the options of IOrgService.getBiz and getView as plain fields with accessors; each flag
 * set to true narrows the list.
 */
package kd.bos.org.model;

import kd.bos.orm.query.QFilter;

/**
 * Filter for listing business types (bos_org_biz) and views (bos_org_viewschema). Every option
 * is off by default, so a new param lists all audited rows.
 */
public class BizViewQueryParam {
    /**
     * The flags are primitive booleans, so an unset flag reads false and never null.
     */
    private boolean onlyVisible;
    /**
     * Business types: not user-defined; views: default views
     */
    private boolean onlyDefault;
    private boolean onlyBaseType;
    private boolean onlyEnable;
    private boolean onlyBaseMaintain;
    /**
     * Blank for any category
     */
    private String category;
    /**
     * Further condition; may be null
     */
    private QFilter customFilter;

    /**
     * The accessors do no checks; the setters take any value, including a null category or filter.
     */
    public boolean isOnlyVisible() {
        return onlyVisible;
    }

    public void setOnlyVisible(boolean onlyVisible) {
        this.onlyVisible = onlyVisible;
    }

    public boolean isOnlyDefault() {
        return onlyDefault;
    }

    public void setOnlyDefault(boolean onlyDefault) {
        this.onlyDefault = onlyDefault;
    }

    public boolean isOnlyBaseType() {
        return onlyBaseType;
    }

    public void setOnlyBaseType(boolean onlyBaseType) {
        this.onlyBaseType = onlyBaseType;
    }

    public boolean isOnlyEnable() {
        return onlyEnable;
    }

    public void setOnlyEnable(boolean onlyEnable) {
        this.onlyEnable = onlyEnable;
    }

    public boolean isOnlyBaseMaintain() {
        return onlyBaseMaintain;
    }

    public void setOnlyBaseMaintain(boolean onlyBaseMaintain) {
        this.onlyBaseMaintain = onlyBaseMaintain;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns the very QFilter instance that was set, so changes to it show up here.
     */
    public QFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }
}
