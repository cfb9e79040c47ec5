/*
 * Decides whether an administrative organization can be sealed by checking that no enabled user
 * holds a post in it and that no enabled position belongs to it. It returns an empty string when
 * nothing blocks sealing, or else a localized message. checkBizClear runs both queries and merges
 * their results into one message.
 */
package kd.bos.org.service;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdminOrgFreezeChecker implements IOrgBizChecker {

    @Override
    public String checkBizClear(long orgId) {
        String msg = "";
        // An id of 0 is answered with an empty string and no query at all.
        if (orgId == 0L) {
            return msg;
        }
        // Both checks always run, even when the staff check has already found a blocker, because
        // the combined message needs both results.
        msg = checkStaff(orgId);
        String positionErrorMsg = checkPosition(orgId);
        // If both checks fail, one combined message replaces both. If only the position check
        // fails, its message is returned. Otherwise the staff message, or an empty string, is
        // returned.
        if (StringUtils.isNotBlank(msg) && StringUtils.isNotBlank(positionErrorMsg)) {
            return ResManager.loadKDString("组织下存在可用状态的人员和岗位，不允许封存。",
                "AdminOrgFreezeChecker_1", "bos-mservice-org");
        } else if (StringUtils.isNotBlank(positionErrorMsg)) {
            return positionErrorMsg;
        }
        return msg;
    }

    /**
     * 验证组织下是否有可用状态的人员，无可用人员允许封存。
     *
     * @param orgId 组织id
     * @return 错误提示
     */
    private String checkStaff(long orgId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter enableFilter = new QFilter("user.enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[] { orgFilter, enableFilter };
        // The org matches on the post record's org field, and the enabled flag is read through the
        // linked user.
        if (QueryServiceHelper.exists("bos_userposition", filters)) {
            return OrgMessage.getMessage("M00217");
        }
        return "";
    }

    /**
     * 用于验证组织下是否有可用的岗位，无可用岗位允许封存。
     *
     * @param orgId 组织 id
     * @return 验证异常字符串
     */
    private String checkPosition(long orgId) {
        // Positions are tied to the organization through their dpt field rather than an org field.
        QFilter orgFilter = new QFilter("dpt", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[] { orgFilter, enableFilter };
        if (QueryServiceHelper.exists("bos_position", filters)) {
            return ResManager.loadKDString("组织下存在可用状态的岗位，不允许封存。", "AdminOrgFreezeChecker_0",
                "bos-mservice-org");
        }
        return "";
    }
}
