/*
 * Carries one org operation in both directions: the caller fills identity, names, pattern and
 * either a single view (duty plus parentId) or several views (multiViewMap), and the service fills
 * success, msg and id. Field values use sign rules instead of extra flags: 0 means new or not
 * given, a positive value selects, and a negative value keeps what is stored. Every setter stores
 * the given object, so maps and the company param stay shared with the caller.
 */
package kd.bos.org.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * Request and result of the org service: one org to add, update, freeze and so on. The service
 * writes the outcome back (success, msg, id). Identity is the object itself: callers key maps by
 * the param and change it while it is a key, so equals and hashCode stay Object's.
 */
public class OrgParam {
    /**
     * 组织ID; 0 for a new org
     */
    private long id;
    /**
     * The id a new org gets when positive
     */
    private long customOrgId;
    /**
     * Blank keeps the number on update and generates one on add
     */
    private String number;
    private String name;
    /**
     * Names from the root down, joined with the full-name separator
     */
    private String fullname;
    /**
     * 视图方案编码 of the single view when multiViewMap is empty
     */
    private String duty;
    /**
     * Parent in that single view; 0 for the root
     */
    private long parentId;
    /**
     * View number to the org's data in that view
     */
    private TreeMap<String, OrgDutyView> multiViewMap;
    /**
     * Further bos_org property values by property name
     */
    private Map<String, Object> propertyMap;
    /**
     * Pattern id; 0 or less is not given, less than 0 keeps the stored pattern
     */
    private long orgPatternId;
    /**
     * Used when no positive orgPatternId is given
     */
    private String orgPatternNumber;
    private String description;
    private CompanyParam company;
    /**
     * Id of the org in the external sync system
     */
    private String yzjOrgId;
    /**
     * Sync a freeze to the external system
     */
    private boolean yzjSync;
    /**
     * HR batch operation; null ignores the param there
     */
    private OperationType operationType;
    /**
     * The bos_org_changerecord the operation comes from; 0 for none
     */
    private long changeRecordId;
    private boolean sendChangeRecordMsg;
    /**
     * Skip the frozen-parent and duplicate-name checks and write the org frozen
     */
    private boolean handleFrozenOrg;
    private boolean controlUnit;
    /**
     * Starts true; a failure sets it false
     */
    private boolean success = true;
    /**
     * Failure text
     */
    private String msg;

    /**
     * Before the call, 0 selects an add; after a successful add the service writes the new id
     * here, and that id is customOrgId when that value was positive.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCustomOrgId() {
        return customOrgId;
    }

    public void setCustomOrgId(long customOrgId) {
        this.customOrgId = customOrgId;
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

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getDuty() {
        return duty;
    }

    /**
     * Read only in the single-view form; once multiViewMap has an entry, that map is used instead
     * of duty and parentId.
     */
    public void setDuty(String duty) {
        this.duty = duty;
    }

    public long getParentId() {
        return parentId;
    }

    /**
     * Each OrgDutyView in multiViewMap carries its own parentId, so this value and those values
     * are never combined for one view.
     */
    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * Because this is a TreeMap, views are visited in the string order of their numbers, for
     * example "01", then "02", then "10".
     */
    public TreeMap<String, OrgDutyView> getMultiViewMap() {
        return multiViewMap;
    }

    /**
     * Stores the map itself, so entries the caller adds later are also seen here.
     */
    public void setMultiViewMap(TreeMap<String, OrgDutyView> multiViewMap) {
        this.multiViewMap = multiViewMap;
    }

    public Map<String, Object> getPropertyMap() {
        return propertyMap;
    }

    /**
     * Keys are bos_org property names; structure values for a view go in that view's OrgDutyView
     * map instead.
     */
    public void setPropertyMap(Map<String, Object> propertyMap) {
        this.propertyMap = propertyMap;
    }

    public long getOrgPatternId() {
        return orgPatternId;
    }

    /**
     * Examples: 0 with orgPatternNumber set looks the pattern up by that number; 5 uses pattern 5
     * and ignores the number; -1 keeps the stored pattern.
     */
    public void setOrgPatternId(long orgPatternId) {
        this.orgPatternId = orgPatternId;
    }

    public String getOrgPatternNumber() {
        return orgPatternNumber;
    }

    public void setOrgPatternNumber(String orgPatternNumber) {
        this.orgPatternNumber = orgPatternNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CompanyParam getCompany() {
        return company;
    }

    public void setCompany(CompanyParam company) {
        this.company = company;
    }

    public String getYzjOrgId() {
        return yzjOrgId;
    }

    public void setYzjOrgId(String yzjOrgId) {
        this.yzjOrgId = yzjOrgId;
    }

    public boolean isYzjSync() {
        return yzjSync;
    }

    public void setYzjSync(boolean yzjSync) {
        this.yzjSync = yzjSync;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public long getChangeRecordId() {
        return changeRecordId;
    }

    public void setChangeRecordId(long changeRecordId) {
        this.changeRecordId = changeRecordId;
    }

    public boolean isSendChangeRecordMsg() {
        return sendChangeRecordMsg;
    }

    public void setSendChangeRecordMsg(boolean sendChangeRecordMsg) {
        this.sendChangeRecordMsg = sendChangeRecordMsg;
    }

    public boolean isHandleFrozenOrg() {
        return handleFrozenOrg;
    }

    /**
     * True changes what is stored as well as what is checked: the checks are skipped and the org
     * is written frozen.
     */
    public void setHandleFrozenOrg(boolean handleFrozenOrg) {
        this.handleFrozenOrg = handleFrozenOrg;
    }

    public boolean isControlUnit() {
        return controlUnit;
    }

    public void setControlUnit(boolean controlUnit) {
        this.controlUnit = controlUnit;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Because the field starts true, a param the service has not written to still reads as a
     * success, so read msg together with this flag.
     */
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
