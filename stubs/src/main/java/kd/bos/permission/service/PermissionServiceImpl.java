// Stand-in for the host permission service: keeps admin charge orgs in memory, by view number and parent org.
package kd.bos.permission.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.PermissionService;

public class PermissionServiceImpl implements PermissionService {
    private static final Map<String, Map<Long, Set<Long>>> ADMIN_CHARGE_ORGS = new ConcurrentHashMap<>();

    @Override
    public boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> orgIds, String viewNumber, boolean isAdd) {
        if (parentOrgId == null || orgIds == null || viewNumber == null) {
            return false;
        }
        Set<Long> orgs = getAdminChargeOrgs(viewNumber).computeIfAbsent(parentOrgId, k -> ConcurrentHashMap.newKeySet());
        if (isAdd) {
            orgs.addAll(orgIds);
        } else {
            orgs.removeAll(orgIds);
        }
        return true;
    }

    /** The orgs the parent org's administrators are in charge of in the view; a test may clear the map. */
    public static Map<Long, Set<Long>> getAdminChargeOrgs(String viewNumber) {
        return ADMIN_CHARGE_ORGS.computeIfAbsent(viewNumber, k -> new ConcurrentHashMap<>());
    }
}
