/*
 * Describes one checked record in an org change report: which entity and record, why it was
 * flagged and what to do about it.
 */
package kd.bos.org.model;

/**
 * One item of an OrgChangeCheckReport.
 */
public class OrgChangeCheckDetail {
    /**
     * Entity number of the data checked
     */
    private String entity;
    /**
     * Number of the data checked
     */
    private String bdNumber;
    /**
     * Free text, with no format enforced.
     */
    private String reason;
    private String solution;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getBdNumber() {
        return bdNumber;
    }

    public void setBdNumber(String bdNumber) {
        this.bdNumber = bdNumber;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getSolution() {
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }
}
