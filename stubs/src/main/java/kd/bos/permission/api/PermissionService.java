// Stand-in for the host permission service interface: the orgs an org's administrators are in charge of.
package kd.bos.permission.api;

import java.util.List;

public interface PermissionService {
    /** Adds (isAdd) or removes orgIds as orgs in charge of the parent org's administrators in the view; true when done. */
    boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> orgIds, String viewNumber, boolean isAdd);
}
