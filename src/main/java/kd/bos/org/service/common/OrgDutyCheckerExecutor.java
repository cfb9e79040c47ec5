/*
 * Checks whether a duty can be removed from an organization in the given view schemas. It runs the
 * "deleteduty" check through the base class. An org id of 0, or a null or empty view list, skips
 * the check and returns an empty string, which callers read as no error.
 */
package kd.bos.org.service.common;

import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;

/**
 * 组织取消职能检查
 */
public class OrgDutyCheckerExecutor extends AbstractOrgCheckerExecutor {
    private final long orgId;
    private final List<String> viewNumberList;

    public OrgDutyCheckerExecutor(long orgId, List<String> viewNumberList) {
        this.orgId = orgId;
        this.viewNumberList = viewNumberList;
    }

    @Override
    public String check() {
        if (orgId == 0) {
            log.info("组织执行取消职能时，组织ID参数为空。");
            return "";
        }
        if (CollectionUtils.isEmpty(viewNumberList)) {
            log.info(this.orgId + "：组织执行取消职能时，组织视图方案参数为空。");
            return "";
        }
        OrgCheckerParam param = new OrgCheckerParam();
        param.setOperation(OPERATION_DELETE_DUTY);
        Map<String, Object> paramMap = param.getParamMap();
        paramMap.put("org", orgId);
        // The list goes in as-is, which takes the base class's List branch.
        paramMap.put("view", viewNumberList);
        return invokeCheckerService(param);
    }
}
