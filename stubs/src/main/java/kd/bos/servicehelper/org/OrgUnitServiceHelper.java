// Stand-in for the host platform's org unit service helper: calls the module's OrgService; the org manage mode (system property kd.org.manageMode, default 0) and the edition (kd.org.galaxyUltimate, default false) are settings.
package kd.bos.servicehelper.org;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.service.OrgService;
import kd.bos.service.ServiceFactory;

public class OrgUnitServiceHelper {
    private static OrgService service() {
        return (OrgService) ServiceFactory.getService(IOrgService.class);
    }

    /** 1 means a single-org enterprise. */
    public static int getOrgmanageMode() {
        return Integer.getInteger("kd.org.manageMode", 0);
    }

    public static boolean isGalaxyUltimate() {
        return Boolean.getBoolean("kd.org.galaxyUltimate");
    }

    public static long getRootOrgId() {
        return service().getRootOrgId();
    }

    public static void freeze(List<OrgParam> paramList) {
        service().freeze(paramList);
    }

    public static void unFreeze(List<OrgParam> paramList) {
        service().unFreeze(paramList);
    }

    public static int getCorporateLimitCountOfGalaxy() {
        return service().getCorporateLimitCountOfGalaxy();
    }

    public static OrgSeparation getOrgSeparation() {
        return service().getOrgSeparation();
    }

    public static boolean checkOrgFunction(long orgId, String viewType) {
        return service().checkOrgFunction(orgId, viewType);
    }

    /**
     * The company of the org: the org itself or its nearest superior in the administrative view (id 1) whose
     * pattern is a company type, or null. The two flags are not used by this stand-in.
     */
    public static Map<String, Object> getCompanyByOrg(long orgId, Boolean flag1, Boolean flag2) {
        return service().getCompanyOfOrg(1L, Collections.singletonList(orgId)).get(orgId);
    }
}
