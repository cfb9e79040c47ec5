/*
 * Maps each change kind to the string stored in the change request's changetype field.
 */
package kd.bos.org.utils;

/**
 * 组织变更类型，changeType 为变更申请单 changetype 字段的取值
 */
public enum OrgChangeType {
    /**
     * 重置根组织
     */
    RESETROOT("resetroot"),
    /**
     * 业务封存
     */
    BIZFREEZE("bizfreeze"),
    /**
     * 业务解封
     */
    BIZUNFREEZE("bizunfreeze");

    private final String changeType;

    OrgChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getChangeType() {
        return changeType;
    }
}
