/*
 * Holds one org's place in one view: the parent in that view plus the structure row values, paired
 * with the view schema once validation has found it. The setters store what they are given, so a
 * map passed in stays shared with the caller.
 */
package kd.bos.org.model;

import java.util.Map;

/**
 * One view (duty) of an OrgParam: the org's parent and structure values in that view.
 */
public class OrgDutyView {
    /**
     * 0 for the root, more than 0 the parent org, less than 0 keeps the parent
     */
    private long parentId;
    /**
     * Structure row values by property name, and "handoverOrgId"; may be null
     */
    private Map<String, Object> propertyMap;
    /**
     * The view schema, filled in by validation
     */
    private OrgDuty duty;

    public OrgDutyView() {
    }

    /**
     * Sets only the parent; propertyMap and duty stay null until set.
     */
    public OrgDutyView(long parentId) {
        this.parentId = parentId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public Map<String, Object> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, Object> propertyMap) {
        this.propertyMap = propertyMap;
    }

    public OrgDuty getDuty() {
        return duty;
    }

    public void setDuty(OrgDuty duty) {
        this.duty = duty;
    }
}
