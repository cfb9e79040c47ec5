/*
 * Runs after the upgrade SQL and renames the organization name history table and its _L table in
 * the basedata database through the p_ModifyObjectName procedure. An exception from either call is
 * only logged, so the returned result still reports success.
 */
package kd.bos.org.upgrade;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 统一组织结构，将组织名称历史表改名
 */

public class OrgNameHistoryTableRenameUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(OrgNameHistoryTableRenameUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);

        try {
            // The _L rename runs only when this first call does not throw.
            DB.execute(DBRoute.basedata, "EXEC p_ModifyObjectName 'T_ORG_ORG$NH', 'T_ORG_ORG$NH', 'T_ORG_ORG_NH_D20230531',  'OBJECT', ''");
            // 同步修改 _L 表
            DB.execute(DBRoute.basedata, "EXEC p_ModifyObjectName 'T_ORG_ORG$NH_L', 'T_ORG_ORG$NH_L', 'T_ORG_ORG_NH_L_D20230531',  'OBJECT', ''");
        } catch (Exception e) {
            log.error("执行组织名称历史表改名发生异常。", e);
        }

        return result;
    }
}
