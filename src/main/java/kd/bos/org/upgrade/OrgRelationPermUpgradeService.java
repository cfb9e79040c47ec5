/*
 * Runs after the upgrade SQL and carries permission grants from items of bos_org_orgrelation_tree
 * over to items of bos_org_orgrelation, using a fixed mapping table and
 * PermissionServiceHelper.appendPermItemAuthUpgrade. Success follows the helper's ok flag, with
 * its process text as the error info on failure. An exception is logged and rethrown as
 * KDBizException.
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
 * 统一组织结构升级组织关系单据的权限项
 */
public class OrgRelationPermUpgradeService implements IUpgradeService {

	private static final Log logger = LogFactory.getLog(OrgRelationDeptThreeStrategyUpgradeService.class);

    private final static String OLD_ENTITYID = "bos_org_orgrelation_tree";
    private final static String NEW_ENTITYID = "bos_org_orgrelation";
    private final static String PERMITEM_BAOCUN = "0=KX5+QVF5+R";
    /**
     * Rows are old entity, old item, new entity, new item and an array of Long entry ids; the save
     * item alone fans out to four new items.
     */
    private static List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[][]{
            		//查询直接升级 47150e89000000ac
                    {OLD_ENTITYID, "47150e89000000ac", NEW_ENTITYID, "47150e89000000ac", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    {OLD_ENTITYID, PERMITEM_BAOCUN, NEW_ENTITYID, "47156aff000000ac", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    {OLD_ENTITYID, PERMITEM_BAOCUN, NEW_ENTITYID, "4715a0df000000ac", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    
                    {OLD_ENTITYID, PERMITEM_BAOCUN, NEW_ENTITYID, "4730fc9f000003ae", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    {OLD_ENTITYID, PERMITEM_BAOCUN, NEW_ENTITYID, "4730fc9f000004ae", new Long[]{PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}}
            }
    );
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Set ahead of the try so it stays on the result in both the success and failure branches.
        result.setEl("warning");
        try {
            result.setLog("OrgRelationPermUpgradeService upgrade start");
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // The text collected in pProcessInfo during the helper call is surfaced only here.
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog("OrgRelationPermUpgradeService upgrade finish");
            return result;
        } catch (Exception e) {
            // The result filled here is dropped, since the method ends by throwing.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = "OrgRelationPermUpgradeService upgrade exception";
            logger.error(errorInfo, e);
            throw new KDBizException(e.getMessage());
        }
    }
}
