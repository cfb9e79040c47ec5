/*
 * Scopes an org lookup: all orgs, disabled ones included, or the superiors of an org or of a
 * user's jobs.
 */
package kd.bos.org.model;

/**
 * Which orgs IOrgService.getOrg returns.
 */
public enum OrgQueryType {
    ALL,
    ALL_INCLUDE_DISABLE,
    ALL_SUPERIOR_OF_ORG,
    SUPERIOR_OF_USER_ALL_JOB,
    SUPERIOR_OF_USER_MAIN_JOB,
    SUPERIOR_OF_USER_PART_JOB
}
