/*
 * Holds the outcome of one API call or one item of a batch. The constructors chain to the
 * three-argument one, so every instance starts with an empty mutable resultList.
 */
package kd.bos.org.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of an API call; a batch call holds one result per item in resultList.
 */
public class OrgApiResult {
    private boolean success;
    private String errorMsg;
    /**
     * A primitive long, so an unset id reads 0.
     */
    private long id;
    private String number;
    private String name;
    /**
     * Never null after construction; callers add to it
     */
    private List<OrgApiResult> resultList;

    public OrgApiResult() {
        // The default is a failure with no message, so a caller has to set success explicitly.
        this(false);
    }

    public OrgApiResult(boolean success) {
        this(success, null);
    }

    public OrgApiResult(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
        this.resultList = new ArrayList<>();
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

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

    /**
     * Returns the live list, so adding to it adds to this result.
     */
    public List<OrgApiResult> getResultList() {
        return resultList;
    }

    public void setResultList(List<OrgApiResult> resultList) {
        this.resultList = resultList;
    }
}
