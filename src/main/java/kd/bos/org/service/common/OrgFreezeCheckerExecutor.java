/*
 * Checks whether an organization can be frozen by running the "freeze" check through the base
 * class, always against the view schema number "01". An org id of 0 skips the check and returns an
 * empty string.
 */
package kd.bos.org.service.common;

import java.util.Map;

/**
 * 封存组织
 */
public class OrgFreezeCheckerExecutor extends AbstractOrgCheckerExecutor {
    private final long orgId;

    public OrgFreezeCheckerExecutor(long orgId) {
        this.orgId = orgId;
    }

    @Override
    public String check() {
        if (orgId == 0) {
            log.info("组织执行封存时，组织ID参数为空。");
            return "";
        }
        OrgCheckerParam param = new OrgCheckerParam();
        param.setOperation(OPERATION_FREEZE);
        Map<String, Object> paramMap = param.getParamMap();
        paramMap.put("org", orgId);
        // A single String, which takes the base class's String branch.
        paramMap.put("view", "01");
        return invokeCheckerService(param);
    }
}
