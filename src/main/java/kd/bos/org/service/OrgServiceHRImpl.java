/*
 * Synchronizes HR organization changes in batches. One entry saves a view schema and then applies
 * the organization operations; the other applies only the operations. Each runs inside a handle
 * from TX.requiresNew that is marked for rollback when any item fails or an exception escapes. The
 * incoming params are split by operation type into the lists of an OrgHROperationParam holder, and
 * each non-empty list is sent to OrgService. Afterwards, the success flag and message on every
 * param are read, and each failure is appended to the result object shared by all steps.
 */
package kd.bos.org.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OperationType;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;

/**
 * HR组织批量同步实现类
 */
public class OrgServiceHRImpl {

    private static final Log logger = LogFactory.getLog(OrgServiceHRImpl.class);

    /**
     * 批量同步组织视图方案和组织，组织信息变更过程中进行单独事务控制。
     * 
     * @param viewSchemaParam 视图方案参数对象
     * @param orgParamList 组织参数对象集合
     * @return 批量同步组织视图方案和组织结果，包括单个组织操作结果
     */
    public OrgApiResult batchSyncHRViewSchemaAndOrg(ViewSchemaParam viewSchemaParam, List<OrgParam> orgParamList) {
        // The result starts as successful, so a null schema, a null list or an empty list returns
        // success without opening a transaction.
        OrgApiResult orgApiResult = new OrgApiResult(true);
        if (viewSchemaParam == null || orgParamList == null || orgParamList.size() == 0) {
            return orgApiResult;
        }
        // The schema save and all organization operations run under this one handle, so marking it
        // for rollback covers both kinds of write.
        try (TXHandle required = TX.requiresNew()) {
            try {
                // The schema-save result replaces the initial object and becomes the result that
                // batchSyncHRViewOrg appends per-item failures to; a failed save returns it before
                // any organization operation runs.
                orgApiResult = new OrgService().saveOrgViewSchema(viewSchemaParam);
                if (!orgApiResult.isSuccess()) {
                    return orgApiResult;
                }
                // 组织操作
                if (!batchSyncHRViewOrg(orgParamList, orgApiResult)) {
                    // A single failed item in any group marks the whole handle for rollback, even
                    // when other groups fully succeeded; the returned result still lists every
                    // failed item.
                    required.markRollback();
                    return orgApiResult;
                }
            } catch (Exception e) {
                // The error is reported through whichever result object is current at that moment:
                // the schema-save result if the save had returned, otherwise the initial one. The
                // message text is localized through ResManager with key OrgServiceHRImpl_0.
                logger.info("批量同步组织视图方案和组织视图树失败：" + e.getMessage());
                orgApiResult.setErrorMsg(String.format(
                        ResManager.loadKDString("批量同步组织视图方案和组织视图树失败：%1$s。", "OrgServiceHRImpl_0", "bos-mservice-org"),
                        e.getMessage()));
                orgApiResult.setSuccess(false);
                required.markRollback();
            }
        }
        // Reached on success and after a caught exception, but not after the early failure
        // returns; it logs the size of the input list, not the number of items processed.
        logger.info("批量同步HR组织视图方案和组织视图树：" + orgParamList.size());
        return orgApiResult;
    }

    /**
     * 批量同步组织操作，组织信息变更过程中进行单独事务控制。
     * 
     * @param orgParamList 组织参数对象集合
     * @return 批量同步组织结果，包括单个组织操作结果
     */
    public OrgApiResult batchSyncHROrg(List<OrgParam> orgParamList) {
        // Same contract as the schema variant without the schema step: null or empty input returns
        // success, and any item failure or exception marks the handle for rollback.
        OrgApiResult orgApiResult = new OrgApiResult(true);
        if (orgParamList == null || orgParamList.size() == 0) {
            return orgApiResult;
        }
        // 保存组织
        try (TXHandle required = TX.requiresNew()) {
            try {
                if (!batchSyncHRViewOrg(orgParamList, orgApiResult)) {
                    required.markRollback();
                    return orgApiResult;
                }
            } catch (Exception e) {
                // The exception message is logged and wrapped in the localized text under key
                // OrgServiceHRImpl_1.
                logger.info("批量同步组织失败：" + e.getMessage());
                orgApiResult
                        .setErrorMsg(String.format(
                                ResManager.loadKDString("批量同步组织失败：%1$s", "OrgServiceHRImpl_1", "bos-mservice-org"),
                                e.getMessage()));
                orgApiResult.setSuccess(false);
                required.markRollback();
            }
        }
        logger.info("批量同步HR组织：" + orgParamList.size());
        return orgApiResult;
    }

    /**
     * 批量同步组织操作
     * 
     * @param orgParamList 组织参数对象集合
     * @param orgApiResult 批量同步组织视图方案和组织结果
     * @return 全部操作成功返回 true
     */
    private boolean batchSyncHRViewOrg(List<OrgParam> orgParamList, OrgApiResult orgApiResult) {
        // Defensive repeat of the callers' guard, so the method stays usable on its own.
        if (orgParamList == null || orgParamList.size() == 0) {
            return true;
        }

        // One OrgService instance serves all eight operation calls of this batch.
        final OrgService orgService = new OrgService();
        // Because params are grouped first, operations run by type in a fixed order rather than in
        // input order: add, addDuty, update, deleteDuty, disableDuty, enableDuty, freeze,
        // unfreeze. For example, input [freeze A, add B] adds B before freezing A.
        OrgHROperationParam orgHROperationParam = new OrgHROperationParam();

        // 过滤参数
        filterOperationParam(orgParamList, orgHROperationParam);

        // 使用 & 而非 &&，保证每类操作都会执行
        return add(orgHROperationParam.getAddOrgParamList(), orgService, orgApiResult)
                & addDuty(orgHROperationParam.getAddDutyOrgParamList(), orgService, orgApiResult)
                & update(orgHROperationParam.getUpdateOrgParamList(), orgService, orgApiResult)
                & deleteDuty(orgHROperationParam.getDeleteDutyOrgParamList(), orgService, orgApiResult)
                & disableDuty(orgHROperationParam.getDisableDutyOrgParamList(), orgService, orgApiResult)
                & enableDuty(orgHROperationParam.getEnableDutyOrgParamList(), orgService, orgApiResult)
                & freeze(orgHROperationParam.getFreezeOrgParamList(), orgService, orgApiResult)
                & unfreeze(orgHROperationParam.getUnfreezeOrgParamList(), orgService, orgApiResult);
    }

    /**
     * 按操作类型对组织参数分组
     * 
     * @param orgParamList 组织参数对象集合
     * @param orgHROperationParam 按操作类型分组后的组织参数
     */
    private void filterOperationParam(List<OrgParam> orgParamList, OrgHROperationParam orgHROperationParam) {
        // These locals alias the holder's lists, so adding to them inside the lambda fills the
        // holder directly.
        List<OrgParam> addOrgParamList = orgHROperationParam.getAddOrgParamList();
        List<OrgParam> addDutyOrgParamList = orgHROperationParam.getAddDutyOrgParamList();
        List<OrgParam> updateOrgParamList = orgHROperationParam.getUpdateOrgParamList();
        List<OrgParam> deleteDutyOrgParamList = orgHROperationParam.getDeleteDutyOrgParamList();
        List<OrgParam> disableDutyOrgParamList = orgHROperationParam.getDisableDutyOrgParamList();
        List<OrgParam> enableDutyOrgParamList = orgHROperationParam.getEnableDutyOrgParamList();
        List<OrgParam> freezeOrgParamList = orgHROperationParam.getFreezeOrgParamList();
        List<OrgParam> unfreezeOrgParamList = orgHROperationParam.getUnfreezeOrgParamList();
        // Each param lands in at most one list. A param whose operation type matches none of the
        // eight, including a null type, is added nowhere, so it is never processed and never
        // reported. Calling equals on the constant keeps a null type from throwing.
        orgParamList.forEach(orgParam -> {
            // 新增组织职能
            if (OperationType.addDuty.equals(orgParam.getOperationType())) {
                addDutyOrgParamList.add(orgParam);
            }
            // 修改组织
            else if (OperationType.update.equals(orgParam.getOperationType())) {
                updateOrgParamList.add(orgParam);
            }
            // 删除组织职能
            else if (OperationType.deleteDuty.equals(orgParam.getOperationType())) {
                deleteDutyOrgParamList.add(orgParam);
            }
            // 禁用组织职能
            else if (OperationType.disableDuty.equals(orgParam.getOperationType())) {
                disableDutyOrgParamList.add(orgParam);
            }
            // 启用组织职能
            else if (OperationType.enableDuty.equals(orgParam.getOperationType())) {
                enableDutyOrgParamList.add(orgParam);
            }
            // 新增组织
            else if (OperationType.add.equals(orgParam.getOperationType())) {
                addOrgParamList.add(orgParam);
            }
            // 冻结组织
            else if (OperationType.freeze.equals(orgParam.getOperationType())) {
                freezeOrgParamList.add(orgParam);
            }
            // 解冻结组织
            else if (OperationType.unfreeze.equals(orgParam.getOperationType())) {
                unfreezeOrgParamList.add(orgParam);
            }
        });
    }

    /**
     * 新增组织
     * 
     * @param orgParamList 组织参数
     * @param orgService 基础资料-组织服务接口
     * @param orgApiResult 组织操作结果
     */
    private boolean add(List<OrgParam> orgParamList, OrgService orgService, OrgApiResult orgApiResult) {
        // Every operation method follows this shape: an empty group is skipped and counts as
        // success; otherwise the service call runs, and the outcome is then read from the same
        // param objects.
        if (orgParamList.size() > 0) {
            orgService.add(orgParamList);
            return validateOrgParam(orgApiResult, orgParamList);
        }
        return true;
    }

    /**
     * 修改组织
     * 
     * @param orgParamList 组织参数
     * @param orgService 基础资料-组织服务接口
     * @param orgApiResult 组织操作结果
     */
    private boolean update(List<OrgParam> orgParamList, OrgService orgService, OrgApiResult orgApiResult) {
        if (orgParamList.size() > 0) {
            // Updates run after both add groups, so a batch can create an organization and then
            // modify it in the same call.
            orgService.update(orgParamList);
            return validateOrgParam(orgApiResult, orgParamList);
        }
        return true;
    }

    /**
     * 新增组织职能
     * 
     * @param orgParamList 组织参数
     * @param orgService 基础资料-组织服务接口
     * @param orgApiResult 组织操作结果
     */
    private boolean addDuty(List<OrgParam> orgParamList, OrgService orgService, OrgApiResult orgApiResult) {
        if (orgParamList.size() > 0) {
            orgService.addDuty(orgParamList);
            return validateOrgParam(orgApiResult, orgParamList);
        }
        return true;
    }

    /**
     * 删除组织职能
     * 
     * @param orgParamList 组织参数
     * @param orgService 基础资料-组织服务接口
     * @param orgApiResult 组织操作结果
     */
    private boolean deleteDuty(List<OrgParam> orgParamList, OrgService orgService, OrgApiResult orgApiResult) {
        if (orgParamList.size() > 0) {
            // Duty removal runs after update and before disable/enable, following the fixed order
            // set by the caller.
            orgService.deleteDuty(orgParamList);
            return validateOrgParam(orgApiResult, orgParamList);
        }
        return true;
    }

    /**
     * 禁用组织职能
     * 
     * @param orgParamList 组织参数
     * @param orgService 基础资料-组织服务接口
     * @param orgApiResult 组织操作结果
     */
    private boolean disableDuty(List<OrgParam> orgParamList, OrgService orgService, OrgApiResult orgApiResult) {
        if (orgParamList.size() > 0) {
            orgService.disableDuty(orgParamList);
            return validateOrgParam(orgApiResult, orgParamList);
        }
        return true;
    }

    /**
     * 启用组织职能
     * 
     * @param orgParamList 组织参数
     * @param orgService 基础资料-组织服务接口
     * @param orgApiResult 组织操作结果
     */
    private boolean enableDuty(List<OrgParam> orgParamList, OrgService orgService, OrgApiResult orgApiResult) {
        if (orgParamList.size() > 0) {
            orgService.enableDuty(orgParamList);
            return validateOrgParam(orgApiResult, orgParamList);
        }
        return true;
    }

    /**
     * 冻结组织
     * 
     * @param orgParamList 组织参数
     * @param orgService 基础资料-组织服务接口
     * @param orgApiResult 组织操作结果
     */
    private boolean freeze(List<OrgParam> orgParamList, OrgService orgService, OrgApiResult orgApiResult) {
        if (orgParamList.size() > 0) {
            // Freezing runs in the second-to-last group, after all duty changes of the batch have
            // been applied.
            orgService.freeze(orgParamList);
            return validateOrgParam(orgApiResult, orgParamList);
        }
        return true;
    }

    /**
     * 解冻组织
     * 
     * @param orgParamList 组织参数
     * @param orgService 基础资料-组织服务接口
     * @param orgApiResult 组织操作结果
     */
    private boolean unfreeze(List<OrgParam> orgParamList, OrgService orgService, OrgApiResult orgApiResult) {
        if (orgParamList.size() > 0) {
            // The service method is spelled unFreeze, unlike the local method name.
            orgService.unFreeze(orgParamList);
            return validateOrgParam(orgApiResult, orgParamList);
        }
        return true;
    }

    /**
     * 校验组织
     * 
     * @param orgApiResult 组织操作结果
     * @param orgParamList 组织参数
     */
    private boolean validateOrgParam(OrgApiResult orgApiResult, List<OrgParam> orgParamList) {
        // Builds one failure entry per failed param, carrying its message, number and an id. The
        // id is the database id when positive, otherwise the custom org id; for example, id 0 and
        // customOrgId 1001 give an entry with id 1001.
        boolean currSuccess = true;
        List<OrgApiResult> resultList = orgApiResult.getResultList();
        for (OrgParam orgParam : orgParamList) {
            if (!orgParam.isSuccess()) {
                OrgApiResult result = new OrgApiResult(false, orgParam.getMsg());
                result.setId(orgParam.getId() > 0 ? orgParam.getId() : orgParam.getCustomOrgId());
                result.setNumber(orgParam.getNumber());
                resultList.add(result);
                currSuccess = false;
            }
        }
        // The AND keeps earlier failures. If the add group fails and the update group succeeds,
        // the overall flag stays false while this call returns true for the update group.
        orgApiResult.setSuccess(orgApiResult.isSuccess() && currSuccess);
        return currSuccess;
    }

    /**
     * 组织操作类型参数
     */
    private static class OrgHROperationParam {

        /**
         * 新增组织参数
         */
        List<OrgParam> addOrgParamList = new ArrayList<>();
        /**
         * 新增组织职能参数
         */
        List<OrgParam> addDutyOrgParamList = new ArrayList<>();

        /**
         * 修改组织参数
         */
        List<OrgParam> updateOrgParamList = new ArrayList<>();
        /**
         * 删除组织职能参数
         */
        List<OrgParam> deleteDutyOrgParamList = new ArrayList<>();
        /**
         * 禁用组织职能参数
         */
        List<OrgParam> disableDutyOrgParamList = new ArrayList<>();
        /**
         * 启用组织职能参数
         */
        List<OrgParam> enableDutyOrgParamList = new ArrayList<>();
        /**
         * 冻结组织参数
         */
        List<OrgParam> freezeOrgParamList = new ArrayList<>();
        /**
         * 解冻组织参数
         */
        List<OrgParam> unfreezeOrgParamList = new ArrayList<>();

        public List<OrgParam> getAddOrgParamList() {
            return addOrgParamList;
        }

        public List<OrgParam> getAddDutyOrgParamList() {
            return addDutyOrgParamList;
        }

        public List<OrgParam> getUpdateOrgParamList() {
            return updateOrgParamList;
        }

        public List<OrgParam> getDeleteDutyOrgParamList() {
            return deleteDutyOrgParamList;
        }

        public List<OrgParam> getDisableDutyOrgParamList() {
            return disableDutyOrgParamList;
        }

        public List<OrgParam> getEnableDutyOrgParamList() {
            return enableDutyOrgParamList;
        }

        public List<OrgParam> getFreezeOrgParamList() {
            return freezeOrgParamList;
        }

        public List<OrgParam> getUnfreezeOrgParamList() {
            return unfreezeOrgParamList;
        }
    }
}
