/*
 * Groups one subscriber's verdict on an org change: the change record and event it answers, a
 * status code, a result text and optional details. IOrgService.saveOrgChangeCheckReport takes it.
 */
package kd.bos.org.model;

import java.util.List;

/**
 * A subscriber's check report for an org change record (bos_org_changerecord).
 */
public class OrgChangeCheckReport {
    /**
     * Boxed Long, so an unset id stays null rather than 0.
     */
    private Long changeRecordId;
    /**
     * The subscribed event the report is for
     */
    private Long eventId;
    /**
     * "W" for a warning
     */
    private String checkStatus;
    /**
     * Free text that goes with checkStatus.
     */
    private String checkResult;
    /**
     * May be null; when given they replace the stored details
     */
    private List<OrgChangeCheckDetail> details;

    public Long getChangeRecordId() {
        return changeRecordId;
    }

    public void setChangeRecordId(Long changeRecordId) {
        this.changeRecordId = changeRecordId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public List<OrgChangeCheckDetail> getDetails() {
        return details;
    }

    /**
     * The list is stored as passed, without a copy, so later changes made by the caller show up
     * here.
     */
    public void setDetails(List<OrgChangeCheckDetail> details) {
        this.details = details;
    }
}
