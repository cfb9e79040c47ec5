/*
 * Carries the input for creating or updating a view schema. id chooses between create and update,
 * and the other fields follow a keep-when-empty rule on update: a blank string or a null date
 * leaves the stored value unchanged. The business type can be given by number or by id. The dates
 * are stored as given.
 */
package kd.bos.org.model;

import java.util.Date;

/**
 * Input to save a view schema (bos_org_viewschema).
 */
public class ViewSchemaParam {
    /**
     * 0 creates a new schema
     */
    private long id;
    /**
     * The id of a new schema when positive
     */
    private long customId;
    /**
     * Blank keeps the stored value
     */
    private String number;
    /**
     * Blank keeps the stored value
     */
    private String name;
    /**
     * Business type number (bos_org_biz fnumber)
     */
    private String viewType;
    /**
     * Business type id, used when viewType is blank
     */
    private long viewTypeId;
    /**
     * Null gives the default on create and keeps the stored value on update
     */
    private Date startDate;
    /**
     * Null gives the default on create and keeps the stored value on update
     */
    private Date endDate;

    public long getId() {
        return id;
    }

    /**
     * Example: id 0 with customId 500 creates schema 500; id 0 with customId 0 leaves the new id
     * to the save; a positive id updates that schema and ignores customId.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getCustomId() {
        return customId;
    }

    public void setCustomId(long customId) {
        this.customId = customId;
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

    public String getViewType() {
        return viewType;
    }

    /**
     * A non-blank number wins over viewTypeId; only when it is blank is the id read.
     */
    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public long getViewTypeId() {
        return viewTypeId;
    }

    public void setViewTypeId(long viewTypeId) {
        this.viewTypeId = viewTypeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * The Date object is kept as given, so changing it after this call also changes this param.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
