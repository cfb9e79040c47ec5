/*
 * Describes a lookup of org collaboration relations. The type relation is named by id, by number,
 * or by its pair of view types, and the orgs to start from are named by a single orgId or a batch
 * list. The direction and includeSelf control which side of each relation is returned. toString
 * lists every field for logging.
 */
package kd.bos.org.model;

import java.util.List;

/**
 * Query for the collaboration relations between orgs (bos_org_orgrelation).
 */
public class OrgRelationParam {
    /**
     * bos_org_typerelation id; found from number or the view types when 0
     */
    private long id;
    /**
     * bos_org_typerelation number
     */
    private String number;
    /**
     * Used together with fromViewType to find the type relation when neither id nor number is
     * given.
     */
    private String toViewType;
    private String fromViewType;
    /**
     * The org to find relations of; 0 for none
     */
    private long orgId;
    /**
     * The orgs of a batch query
     */
    private List<Long> orgIds;
    /**
     * "toorg" finds the to orgs of orgId, else the from orgs
     */
    private String directViewType;
    /**
     * Add orgId itself to the result when it has the target view type
     */
    private boolean includeSelf;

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

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public long getOrgId() {
        return orgId;
    }

    /**
     * Null means no org.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId == null ? 0L : orgId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * Stored as given, with no null conversion, so a null list stays null.
     */
    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public void setIncludeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }

    @Override
    public String toString() {
        // orgIds is printed with the List's own toString, for example orgIds=[1, 2].
        return "OrgRelationParam{id=" + id + ", number=" + number + ", toViewType=" + toViewType
            + ", fromViewType=" + fromViewType + ", orgId=" + orgId + ", orgIds=" + orgIds
            + ", directViewType=" + directViewType + ", includeSelf=" + includeSelf + "}";
    }
}
