/*
 * Defines the veto hooks consulted before an org is frozen or taken out of views. An empty string
 * is the pass value.
 */
package kd.bos.org.api;

import java.util.List;

/**
 * A business check registered in bos_org_checkerregister. Each check returns an empty string when
 * the org may go ahead, and otherwise the reason why it may not. An implementation overrides the
 * method of the operation it is registered for; the other one raises no objection.
 */
public interface IOrgBizChecker {

    /**
     * Check before the org is frozen.
     */
    default String checkBizClear(long orgId) {
        return "";
    }

    /**
     * Check before the org leaves the views (duties) with these numbers.
     */
    default String batchCheckBizClear(long orgId, List<String> viewNumberList) {
        // The whole list of view numbers arrives in one call, so one check covers every view being
        // left.
        return "";
    }
}
