/*
 * Runs after the upgrade SQL and carries existing permission grants from items of the bos_org_dept
 * entity over to items of bos_org_orgrelation_dept. It does this by passing a fixed mapping table
 * to PermissionServiceHelper.appendPermItemAuthUpgrade. The helper's ok flag decides the result's
 * success, and its process text becomes the error info on failure. Any exception is logged and
 * rethrown as KDBizException instead of being returned.
 */
package kd.bos.org.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 统一组织结构升级部门单据三权分立策略的权限项
 * */
public class OrgRelationDeptThreeStrategyUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(OrgRelationDeptThreeStrategyUpgradeService.class);

    private final static String OLDENTITYID = "bos_org_dept";
    private final static String NEWENTITYID = "bos_org_orgrelation_dept";
    private final static String PERMITEM_CHAXUN = "47150e89000000ac";
    private final static String PERMITEM_YICHU = "0=KX5+RLFFVN";
    private final static String PERMITEM_TIANJIA = "0=KX5+RHU1BB";
    /**
     * Each row holds old entity, old item, new entity, new item and an array of Long entry ids.
     * One old item may fan out to several new items, so the query item appears in three rows and
     * the add item in two.
     */
    private static List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[][]{
                    {OLDENTITYID, PERMITEM_CHAXUN, NEWENTITYID, PERMITEM_CHAXUN, new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    {OLDENTITYID, PERMITEM_YICHU, NEWENTITYID, "4715e1f1000000ac", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    {OLDENTITYID, PERMITEM_TIANJIA, NEWENTITYID, "47156aff000000ac", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    {OLDENTITYID, PERMITEM_TIANJIA, NEWENTITYID, "4715a0df000000ac", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    {OLDENTITYID, PERMITEM_CHAXUN, NEWENTITYID, "4730fc9f000003ae", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    {OLDENTITYID, PERMITEM_CHAXUN, NEWENTITYID, "4730fc9f000004ae", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}}
            }
    );
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Set before the try, so both the success and failure returns carry this level.
        result.setEl("warning");
        try {
            result.setLog("OrgRelationDeptThreeStrategyUpgradeService upgrade start");
            // Collects the helper's process text, which is read only when the result is not ok.
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog("OrgRelationDeptThreeStrategyUpgradeService upgrade finish");
            return result;
        } catch (Exception e) {
            // These settings are not returned, because the exception is rethrown below with only
            // its message.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = "OrgRelationDeptThreeStrategyUpgradeService upgrade exception";
            logger.error(errorInfo, e);
            throw new KDBizException(e.getMessage());
        }
    }
}
