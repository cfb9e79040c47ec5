/*
 * Carries an org id and view together with the success flag and message of an operation on that
 * org in that view.
 */
package kd.bos.org.model;

/**
 * An org in one view, with the outcome of an operation on it.
 */
public class OrgEntity {
    /**
     * 组织ID
     */
    private long id;
    /**
     * The view
     */
    private OrgDuty duty;
    /**
     * Starts false, unlike OrgParam's flag, so an entity reads as failed until setSuccess(true) is
     * called.
     */
    private boolean success;
    private String msg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public OrgDuty getDuty() {
        return duty;
    }

    public void setDuty(OrgDuty duty) {
        this.duty = duty;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
