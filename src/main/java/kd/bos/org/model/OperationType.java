/*
 * Eight per-org sync operations; name() returns the lowercase form, such as addDuty.
 */
package kd.bos.org.model;

/**
 * The operation of an OrgParam in an HR batch sync.
 */
public enum OperationType {
    add,
    update,
    addDuty,
    deleteDuty,
    disableDuty,
    enableDuty,
    freeze,
    unfreeze
}
