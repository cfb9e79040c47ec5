/*
 * Copies department permission grants stored under entity type bos_org_dept so that the same
 * users, roles and business roles also hold matching grants under bos_org_orgrelation_dept.
 * afterExecuteSqlWithResult takes a distributed lock, opens a new transaction and runs three
 * mapping steps. Each step passes one old permission item and one or more new permission items to
 * the same five copy routines, one routine per permission table. Every copy routine makes the same
 * three calls in order: read the old rows, load the keys of new-entity rows that already exist
 * into a set, then batch-insert only the rows whose key is not in that set. Because of that key
 * check, a row whose key matches an existing row is skipped, so a repeat run does not copy it
 * again.
 */
package kd.bos.org.upgrade;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;

/**
 * Holds no instance state; every call re-reads the tables, and all working sets live in method
 * locals that are passed from the exist pass to the insert pass.
 */
public class OrgRelationDeptPermUpgradeService implements IUpgradeService {
    /**
     * Name of the distributed lock that guards the whole copy; a caller that cannot take it gets a
     * failed result at once instead of waiting.
     */
    private static final String lockKey =
        "ORGRELATIONDEPTPERMUPGRADESERVICE#BOS_ORG_DEPT#BOS_ORG_ORGRELATION_DEPT";
    private static final Log logger = LogFactory.getLog(OrgRelationDeptPermUpgradeService.class);
    /**
     * Rows are read only under the first entity type, and the second is written into fentitytypeid
     * of every inserted row and used in every existence check.
     */
    private static final String oldEntityTypeId = "bos_org_dept";
    private static final String newEntityTypeId = "bos_org_orgrelation_dept";
    /**
     * These item ids are compared verbatim with fpermitemid; which old item feeds which new items
     * is decided only by the three upgrade methods below.
     */
    private static final String PERMITEM_CHAXUN = "47150e89000000ac";// 查询
    private static final String PERMITEM_YICHU = "0=KX5+RLFFVN";// 移除，对应更改后的删除权限项
    private static final String PERMITEM_TIANJIA = "0=KX5+RHU1BB";// 添加，对应更改后的新增、修改权限项
    private static final String PERMITEM_SHANCHU = "4715e1f1000000ac";// 删除
    private static final String PERMITEM_XINZENG = "47156aff000000ac";// 新增
    private static final String PERMITEM_XIUGAI = "4715a0df000000ac";// 修改

    /**
     * Upgrade hook whose four arguments are never read, so every call does the same work whatever
     * the version or script. It returns success only when the lock was taken and all fifteen copy
     * calls (three steps times five tables) finished without an exception.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
        String sqlFileName) {
        logger.info(
            "OrgRelationDeptPermUpgradeService#afterExecuteSqlWithResult start");
        UpgradeResult result = new UpgradeResult();
        DLock lock = DLock.create(lockKey);
        // tryLock does not wait: if the lock is already held the method reports failure and
        // nothing is read or written.
        if (!lock.tryLock()) {
            logger.info(
                "OrgRelationDeptPermUpgradeService#afterExecuteSqlWithResult tryLock fail");
            result.setSuccess(false);
            return result;
        }
        // Starts as success so that only the catch block below can turn the result into a failure.
        result.setSuccess(true);
        // A new transaction makes every insert of the three steps commit or roll back as one unit,
        // separate from any transaction the caller may already have open.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // The steps do not depend on each other: each reads only old-entity rows for its
                // old item and checks and writes only new-entity rows for its new items, and no
                // two steps share a new item, so their order does not change the outcome.
                upgradeChaXunChaXun();
                upgradeYiChu2ShanChu();
                upgradeTianJia2XinZeng_XiuGai_BaoCun();
            } catch (Exception e) {
                // Marking rollback instead of rethrowing discards every row inserted so far,
                // including rows of steps that already finished; the error reaches the caller only
                // through the failed result and the log.
                tx.markRollback();
                result.setSuccess(false);
                logger.error(
                    "OrgRelationDeptPermUpgradeService#afterExecuteSqlWithResult error",
                    e);
            }
        } finally {
            // Released in finally so that an exception or rollback never leaves the lock held; the
            // early return above never gets here because the lock was not taken.
            lock.unlock();
        }
        logger.info(
            "OrgRelationDeptPermUpgradeService#afterExecuteSqlWithResult end,result is {}",
            result);
        return result;
    }

    /**
     * The same item id is passed as old and new item, so only the entity type changes between the
     * source rows and the copies.
     */
    private void upgradeChaXunChaXun() {
        copyPermForUserPermDetail(oldEntityTypeId, newEntityTypeId, PERMITEM_CHAXUN,
            PERMITEM_CHAXUN);// 权限表-授权详情
        copyPermForRolePermDetail(oldEntityTypeId, newEntityTypeId, PERMITEM_CHAXUN,
            PERMITEM_CHAXUN);// 权限表-角色授权详情
        copyPermForDisFunPerm(oldEntityTypeId, newEntityTypeId, PERMITEM_CHAXUN, PERMITEM_CHAXUN);// 权限表-禁用功能权限
        copyPermForBizRolePerm(oldEntityTypeId, newEntityTypeId, PERMITEM_CHAXUN,
            PERMITEM_CHAXUN);// 权限表-业务角色权限
        copyPermForBizRoleDisPerm(oldEntityTypeId, newEntityTypeId, PERMITEM_CHAXUN,
            PERMITEM_CHAXUN);// 权限表-业务角色禁用权限
    }

    /**
     * Maps PERMITEM_YICHU on the old entity to PERMITEM_SHANCHU on the new entity in each of the
     * five tables; one old row yields at most one new row.
     */
    private void upgradeYiChu2ShanChu() {
        copyPermForUserPermDetail(oldEntityTypeId, newEntityTypeId, PERMITEM_YICHU,
            PERMITEM_SHANCHU);// 权限表-授权详情
        copyPermForRolePermDetail(oldEntityTypeId, newEntityTypeId, PERMITEM_YICHU,
            PERMITEM_SHANCHU);// 权限表-角色授权详情
        copyPermForDisFunPerm(oldEntityTypeId, newEntityTypeId, PERMITEM_YICHU, PERMITEM_SHANCHU);// 权限表-禁用功能权限
        copyPermForBizRolePerm(oldEntityTypeId, newEntityTypeId, PERMITEM_YICHU,
            PERMITEM_SHANCHU);// 权限表-业务角色权限
        copyPermForBizRoleDisPerm(oldEntityTypeId, newEntityTypeId, PERMITEM_YICHU,
            PERMITEM_SHANCHU);// 权限表-业务角色禁用权限
    }

    /**
     * One old PERMITEM_TIANJIA grant fans out to two new grants, PERMITEM_XINZENG and
     * PERMITEM_XIUGAI; for example one old role row yields up to two inserted rows, fewer if
     * either already exists.
     */
    private void upgradeTianJia2XinZeng_XiuGai_BaoCun() {
        copyPermForUserPermDetail(oldEntityTypeId, newEntityTypeId, PERMITEM_TIANJIA,
            PERMITEM_XINZENG, PERMITEM_XIUGAI);// 权限表-授权详情
        copyPermForRolePermDetail(oldEntityTypeId, newEntityTypeId, PERMITEM_TIANJIA,
            PERMITEM_XINZENG, PERMITEM_XIUGAI);// 权限表-角色授权详情
        copyPermForDisFunPerm(oldEntityTypeId, newEntityTypeId, PERMITEM_TIANJIA,
            PERMITEM_XINZENG, PERMITEM_XIUGAI);// 权限表-禁用功能权限
        copyPermForBizRolePerm(oldEntityTypeId, newEntityTypeId, PERMITEM_TIANJIA,
            PERMITEM_XINZENG, PERMITEM_XIUGAI);// 权限表-业务角色权限
        copyPermForBizRoleDisPerm(oldEntityTypeId, newEntityTypeId, PERMITEM_TIANJIA,
            PERMITEM_XINZENG, PERMITEM_XIUGAI);// 权限表-业务角色禁用权限
    }

    /**
     * The DataSet is closed by try-with-resources only after both the exist pass and the insert
     * pass have used it.
     */
    private void copyPermForRolePermDetail(String oldEntityTypeId, String newEntityTypeId,
        String oldPermItemId, String... newPermItemIds) {
        try (DataSet dataSet = queryForRolePermDetail(oldEntityTypeId, oldPermItemId)) {
            Set<String> exist = new HashSet<>();
            // The exist pass walks a copy so that the insert pass can still walk the original
            // rows; the count it returns sizes the id request in the insert pass.
            int count = existForRolePermDetail(exist, dataSet.copy(), newEntityTypeId, newPermItemIds);
            insertForUserRolePermDetail(exist, dataSet, count, newEntityTypeId, newPermItemIds);
        }
    }

    /**
     * Collects the business apps and roles of the old rows, loads into exist the keys of rows
     * already present for the new entity and new items, and returns the number of old rows.
     */
    private int existForRolePermDetail(Set<String> exist, DataSet dataSet, String newEntityTypeId,
        String... newPermItemIds) {
        Set<Object> bizAppIds = new HashSet<>();
        Set<Object> roleIds = new HashSet<>();
        int count = 0;
        // One pass over the rows both gathers the filter values and counts the rows; duplicate
        // apps or roles collapse in the sets while the count still includes every row.
        for (Row row : dataSet) {
            bizAppIds.add(row.get("fbizappid"));
            roleIds.add(row.get("froleid"));
            count++;
        }
        final SqlBuilder existSql = new SqlBuilder();
        existSql
            .append(
                "select fbizappid,fentitytypeid,fpermitemid,froleid from t_perm_rolepermdetial");
        existSql.append(" where fentitytypeid = ?", newEntityTypeId);
        existSql.appendIn(" and fpermitemid", newPermItemIds);
        // With no old rows the IN filters are skipped, so the lookup then returns every row for
        // the new entity and items; that does no harm because the insert pass has no rows to
        // compare with.
        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
        }
        if (!CollectionUtils.isEmpty(roleIds)) {
            existSql.appendIn(" and froleid", roleIds.toArray());
        }
        // The IN lists are built independently, so the result can contain app and role
        // combinations that no old row has; such keys only enlarge the skip set and are never
        // built by the insert pass.
        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(final ResultSet rs) throws SQLException {
                while (rs.next()) {
                    // Key order is app, entity type, item, role joined by underscores; the insert
                    // pass builds its key from the same fields in the same order, and string
                    // concatenation renders a null column as null on both sides, so the two must
                    // change together.
                    exist.add(rs.getObject("fbizappid") + "_" + rs.getObject("fentitytypeid")
                        + "_" + rs.getObject("fpermitemid") + "_" + rs.getObject("froleid"));
                }
                return exist;
            }
        });
        // Counts every old row, whether or not its copies already exist.
        return count;
    }

    /**
     * Builds one parameter array for each pair of old row and new item whose key is not in exist,
     * then writes them all in a single batch.
     */
    private void insertForUserRolePermDetail(Set<String> exist, DataSet dataSet, int count,
        String newEntityTypeId, String... newPermItemIds) {
        final StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_rolepermdetial");
        insertSql.append(
            " (fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid)");
        insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?);");
        // One id is reserved for every possible pair: 3 old rows and 2 new items reserve 6 ids,
        // and if one pair already exists only 5 are used. index advances only when a row is added,
        // so ids are handed out in order without gaps.
        String[] entryIds = DB.genStringIds("t_perm_rolepermdetial", count * newPermItemIds.length);
        int index = 0;
        List<Object[]> insertParams = new ArrayList<>(10);
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                String unique = row.get("fbizappid") + "_" + newEntityTypeId + "_" + newPermItemId
                    + "_" + row.get("froleid");
                if (!exist.contains(unique)) {
                    Object[] params = new Object[9];
                    // fid is copied from the old row, so the new entry sits under the same parent;
                    // only fentryid is fresh, and the item and entity type are replaced.
                    params[0] = row.get("fid");
                    params[1] = entryIds[index++];
                    params[2] = row.get("fseq");
                    params[3] = row.get("fcontrolmode");
                    params[4] = newPermItemId;
                    params[5] = row.get("finheritmode");
                    params[6] = newEntityTypeId;
                    params[7] = row.get("fbizappid");
                    params[8] = row.get("froleid");
                    insertParams.add(params);
                }
            }
        }
        // No batch call is made when there were no old rows or every pair already exists.
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    /**
     * Reads every row of the old entity type granted the old item; the query for each of the other
     * tables has the same shape.
     */
    private DataSet queryForRolePermDetail(String oldEntityTypeId, String oldPermItemId) {
        final StringBuilder querySql = new StringBuilder();
        querySql.append(
            "select fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid from t_perm_rolepermdetial ");
        querySql.append(" where fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ;");
        final Object[] queryParam = {oldEntityTypeId, oldPermItemId};
        return DB.queryDataSet(
            "OrgRelationDeptPermUpgradeService#queryForRolePermDetail",
            DBRoute.basedata, querySql.toString(), queryParam);
    }

    /**
     * Same three-call copy as the role detail copy, applied to disabled function permissions.
     */
    private void copyPermForDisFunPerm(String oldEntityTypeId, String newEntityTypeId,
        String oldPermItemId, String... newPermItemIds) {
        try (DataSet dataSet = queryForDisFunPerm(oldEntityTypeId, oldPermItemId)) {
            Set<String> exist = new HashSet<>();
            int count = existForDisFunPerm(exist, dataSet.copy(), newEntityTypeId, newPermItemIds);
            insertForUserRoleDisFunPerm(exist, dataSet, count, newEntityTypeId, newPermItemIds);
        }
    }

    /**
     * Narrows the lookup by the users, orgs and business apps of the old rows, fills exist with
     * keys of rows already present, and returns the number of old rows.
     */
    private int existForDisFunPerm(Set<String> exist, DataSet dataSet, String newEntityTypeId,
        String... newPermItemIds) {
        Set<Object> userIds = new HashSet<>();
        Set<Object> orgIds = new HashSet<>();
        Set<Object> bizAppIds = new HashSet<>();
        int count = 0;
        for (Row row : dataSet) {
            userIds.add(row.get("fuserid"));
            orgIds.add(row.get("forgid"));
            bizAppIds.add(row.get("fbizappid"));
            count++;
        }
        final SqlBuilder existSql = new SqlBuilder();
        existSql.append(
            "select fuserid,forgid,fbizappid,fentitytypeid,fpermitemid,fdimtype,fisincludesuborg from t_perm_disfunperm");
        existSql.append(" where fentitytypeid = ?", newEntityTypeId);
        existSql.appendIn(" and fpermitemid", newPermItemIds);

        if (!CollectionUtils.isEmpty(userIds)) {
            existSql.appendIn(" and fuserid ", userIds.toArray());
        }

        if (!CollectionUtils.isEmpty(orgIds)) {
            existSql.appendIn(" and forgid ", orgIds.toArray());
        }

        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid", bizAppIds.toArray());
        }

        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(final ResultSet rs) throws SQLException {
                while (rs.next()) {
                    // Key order is fuserid, forgid, fbizappid, fentitytypeid, fpermitemid,
                    // fdimtype, fisincludesuborg; the insert pass must build its key from the same
                    // fields in the same order.
                    exist.add(rs.getObject("fuserid") + "_" + rs.getObject("forgid") + "_"
                        + rs.getObject("fbizappid") + "_" + rs.getObject("fentitytypeid") + "_"
                        + rs.getObject("fpermitemid") + "_" + rs.getObject("fdimtype") + "_"
                        + rs.getObject("fisincludesuborg"));
                }
                return exist;
            }
        });
        return count;
    }

    /**
     * Unlike the role detail copy, each new row here gets a fresh fid, while fentryid, ffrom,
     * fsource, fbizroleid and the dimension fields are carried over from the old row.
     */
    private void insertForUserRoleDisFunPerm(Set<String> exist, DataSet dataSet, int count,
        String newEntityTypeId, String... newPermItemIds) {
        final StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_disfunperm");
        insertSql.append(
            " (fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg)");
        insertSql.append(
            " VALUES(?,?,?,?,?,?,?,?,?,?,?,?);");
        List<Object[]> insertParams = new ArrayList<>(10);
        // Reserves count times item count string ids, and index moves only when a row is added, as
        // in the role detail insert.
        String[] ids = DB.genStringIds("t_perm_rolepermdetial", count * newPermItemIds.length);
        int index = 0;
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                String unique = row.get("fuserid") + "_" + row.get("forgid") + "_" + row.get(
                    "fbizappid") + "_" + newEntityTypeId + "_" + newPermItemId + "_" + row.get(
                        "fdimtype")
                    + "_" + row.get("fisincludesuborg");
                if (!exist.contains(unique)) {
                    Object[] params = new Object[12];
                    params[0] = ids[index++];
                    params[1] = row.get("fuserid");
                    params[2] = row.get("forgid");
                    params[3] = newPermItemId;
                    params[4] = newEntityTypeId;
                    params[5] = row.get("fentryid");
                    params[6] = row.get("ffrom");
                    params[7] = row.get("fbizappid");
                    params[8] = row.get("fsource");
                    params[9] = row.get("fbizroleid");
                    params[10] = row.get("fdimtype");
                    params[11] = row.get("fisincludesuborg");
                    insertParams.add(params);
                }
            }
        }
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    private DataSet queryForDisFunPerm(String oldEntityTypeId, String oldPermItemId) {
        final StringBuilder querySql = new StringBuilder();
        querySql.append(
            "select fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg from t_perm_disfunperm ");
        querySql.append(" where fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ;");
        final Object[] queryParam = {oldEntityTypeId, oldPermItemId};
        return DB.queryDataSet(
            "OrgRelationDeptPermUpgradeService#queryForDisFunPerm",
            DBRoute.basedata, querySql.toString(), queryParam);
    }

    /**
     * Copies business role permission rows; the key is fid, item, entity type and app, with no
     * user, org or role column.
     */
    private void copyPermForBizRolePerm(String oldEntityTypeId, String newEntityTypeId,
        String oldPermItemId, String... newPermItemIds) {
        try (DataSet dataSet = queryForBizRolePerm(oldEntityTypeId, oldPermItemId)) {
            Set<String> exist = new HashSet<>();
            int count =
                existForBizRolePerm(exist, dataSet.copy(), newEntityTypeId, newPermItemIds);
            insertForBizRolePerm(exist, dataSet, count, newEntityTypeId, newPermItemIds);
        }
    }

    /**
     * Narrows the lookup by the fid and app values of the old rows, fills exist, and returns the
     * number of old rows.
     */
    private int existForBizRolePerm(Set<String> exist, DataSet dataSet, String newEntityTypeId,
        String[] newPermItemIds) {
        Set<Object> ids = new HashSet<>();
        Set<Object> bizAppIds = new HashSet<>();
        int count = 0;
        for (Row row : dataSet) {
            ids.add(row.get("fid"));
            bizAppIds.add(row.get("fbizappid"));
            count++;
        }

        final SqlBuilder existSql = new SqlBuilder();
        existSql.append(
            "select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm");
        existSql.append(" where fentitytypeid = ?", newEntityTypeId);
        existSql.appendIn(" and fpermitemid", newPermItemIds);

        if (!CollectionUtils.isEmpty(ids)) {
            existSql.appendIn(" and  fid ", ids.toArray());
        }

        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
        }

        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(final ResultSet rs) throws SQLException {
                while (rs.next()) {
                    // Key order is fid, item, entity type, app, matching the key built in
                    // insertForBizRolePerm.
                    exist.add(rs.getObject("fid") + "_" + rs.getObject("fpermitemid") + "_"
                        + rs.getObject("fentitytypeid") + "_" + rs.getObject("fbizappid"));
                }
                return exist;
            }
        });
        return count;
    }

    /**
     * New rows keep the old fid and fseq and get a fresh numeric fentryid, so each copy becomes
     * another entry under the same parent row.
     */
    private void insertForBizRolePerm(Set<String> exist, DataSet dataSet, int count,
        String newEntityTypeId, String[] newPermItemIds) {
        final StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_bizroleperm");
        insertSql.append(
            " (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)");
        insertSql.append(" VALUES(?,?,?,?,?,?);");
        // Numeric ids are reserved here, count times item count of them, instead of the string ids
        // used by the role detail and disabled function inserts.
        long[] entryIds = DB.genLongIds("t_perm_rolepermdetial", count * newPermItemIds.length);
        int index = 0;
        List<Object[]> insertParams = new ArrayList<>(10);
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                String unique = row.get("fid") + "_" + newPermItemId + "_" + newEntityTypeId + "_"
                    + row.get("fbizappid");
                if (!exist.contains(unique)) {
                    Object[] params = new Object[6];
                    params[0] = entryIds[index++];
                    params[1] = row.get("fid");
                    params[2] = row.get("fseq");
                    params[3] = newPermItemId;
                    params[4] = newEntityTypeId;
                    params[5] = row.get("fbizappid");
                    insertParams.add(params);
                }
            }
        }
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    private DataSet queryForBizRolePerm(String oldEntityTypeId, String oldPermItemId) {
        final StringBuilder querySql = new StringBuilder();
        querySql.append(
            "select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm ");
        querySql.append(" where fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ;");
        final Object[] queryParam = {oldEntityTypeId, oldPermItemId};
        return DB.queryDataSet("", DBRoute.basedata, querySql.toString(), queryParam);
    }

    /**
     * Same copy for business role disabled permissions, using the same key fields and column set
     * as the business role permission copy.
     */
    private void copyPermForBizRoleDisPerm(String oldEntityTypeId, String newEntityTypeId,
        String oldPermItemId, String... newPermItemIds) {
        try (DataSet dataSet = queryForBizRoleDisPerm(oldEntityTypeId, oldPermItemId)) {
            Set<String> exist = new HashSet<>();
            int count =
                existForBizRoleDisPerm(exist, dataSet.copy(), newEntityTypeId, newPermItemIds);
            insertForBizRoleDisPerm(exist, dataSet, count, newEntityTypeId, newPermItemIds);
        }
    }

    /**
     * Identical in shape to existForBizRolePerm but reads t_perm_bizroledisperm; returns the
     * number of old rows.
     */
    private int existForBizRoleDisPerm(Set<String> exist, DataSet dataSet, String newEntityTypeId,
        String[] newPermItemIds) {
        Set<Object> ids = new HashSet<>();
        Set<Object> bizAppIds = new HashSet<>();
        int count = 0;
        for (Row row : dataSet) {
            ids.add(row.get("fid"));
            bizAppIds.add(row.get("fbizappid"));
            count++;
        }

        final SqlBuilder existSql = new SqlBuilder();
        existSql.append(
            "select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm");
        existSql.append(" where fentitytypeid = ?", newEntityTypeId);
        existSql.appendIn(" and fpermitemid", newPermItemIds);

        if (!CollectionUtils.isEmpty(ids)) {
            existSql.appendIn(" and  fid ", ids.toArray());
        }

        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
        }

        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(final ResultSet rs) throws SQLException {
                while (rs.next()) {
                    // Key order is fid, item, entity type, app, matching the key built in
                    // insertForBizRoleDisPerm.
                    exist.add(rs.getObject("fid") + "_" + rs.getObject("fpermitemid") + "_"
                        + rs.getObject("fentitytypeid") + "_" + rs.getObject("fbizappid"));
                }
                return exist;
            }
        });
        return count;
    }

    /**
     * New rows keep fid and fseq from the old row and get a fresh numeric fentryid.
     */
    private void insertForBizRoleDisPerm(Set<String> exist, DataSet dataSet, int count,
        String newEntityTypeId, String[] newPermItemIds) {
        final StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_bizroledisperm");
        insertSql.append(
            " (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)");
        insertSql.append(" VALUES(?,?,?,?,?,?);");
        long[] entryIds = DB.genLongIds("t_perm_rolepermdetial", count * newPermItemIds.length);
        int index = 0;
        // Presized to the largest possible number of inserts, count times item count.
        List<Object[]> insertParams = new ArrayList<>(count * newPermItemIds.length);
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                String unique = row.get("fid") + "_" + newPermItemId + "_" + newEntityTypeId + "_"
                    + row.get("fbizappid");
                if (!exist.contains(unique)) {
                    Object[] params = new Object[6];
                    params[0] = entryIds[index++];
                    params[1] = row.get("fid");
                    params[2] = row.get("fseq");
                    params[3] = newPermItemId;
                    params[4] = newEntityTypeId;
                    params[5] = row.get("fbizappid");
                    insertParams.add(params);
                }
            }
        }
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    private DataSet queryForBizRoleDisPerm(String oldEntityTypeId, String oldPermItemId) {
        final StringBuilder querySql = new StringBuilder();
        querySql.append(
            "select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm ");
        querySql.append(" where fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ;");
        final Object[] queryParam = {oldEntityTypeId, oldPermItemId};
        return DB.queryDataSet(
            "OrgRelationDeptPermUpgradeService#queryForBizRoleDisPerm",
            DBRoute.basedata, querySql.toString(), queryParam);
    }

    /**
     * Runs first in each step; copies user permission detail rows keyed by user, app, entity type,
     * item, dimension id, dimension type and the include-sub flag.
     */
    private void copyPermForUserPermDetail(String oldEntityTypeId, String newEntityTypeId,
        String oldPermItemId, String... newPermItemIds) {
        try (DataSet dataSet = queryForUserPermDetail(oldEntityTypeId, oldPermItemId)) {
            Set<String> exist = new HashSet<>();
            int count =
                existForUserPermDetail(exist, dataSet.copy(), newEntityTypeId, newPermItemIds);
            insertForUserPermDetail(exist, dataSet, count, newEntityTypeId, newPermItemIds);
        }
    }

    private DataSet queryForUserPermDetail(String oldEntityTypeId, String oldPermItemId) {
        final StringBuilder querySql = new StringBuilder();
        querySql.append(
            "select fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid from t_perm_userpermdetail ");
        querySql.append(" where fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ;");
        final Object[] queryParam = {oldEntityTypeId, oldPermItemId};
        return DB.queryDataSet(
            "OrgRelationDeptPermUpgradeService#queryForUserPermDetail",
            DBRoute.basedata, querySql.toString(), queryParam);
    }

    /**
     * Narrows the lookup by the users, apps and dimension ids of the old rows, fills exist, and
     * returns the number of old rows.
     */
    private int existForUserPermDetail(Set<String> exist, DataSet dataSet, String newEntityTypeId,
        String... newPermItemIds) {
        Set<Object> userIds = new HashSet<>();
        Set<Object> bizAppIds = new HashSet<>();
        Set<Object> dimIds = new HashSet<>();
        int count = 0;
        for (Row row : dataSet) {
            userIds.add(row.get("fuserid"));
            bizAppIds.add(row.get("fbizappid"));
            dimIds.add(row.get("fdimid"));
            count++;
        }

        final SqlBuilder existSql = new SqlBuilder();
        existSql.append(
            "select fuserid,fbizappid,fentitytypeid,fpermitemid,fdimid,fdimtype,fisincludesub from t_perm_userpermdetail");
        existSql.append(" where fentitytypeid = ?", newEntityTypeId);
        existSql.appendIn(" and fpermitemid", newPermItemIds);

        if (!CollectionUtils.isEmpty(userIds)) {
            existSql.appendIn(" and  fuserid ", userIds.toArray());
        }

        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
        }

        if (!CollectionUtils.isEmpty(dimIds)) {
            existSql.appendIn(" and fdimid ", dimIds.toArray());
        }

        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(final ResultSet rs) throws SQLException {
                while (rs.next()) {
                    // Key order is fuserid, fbizappid, fentitytypeid, fpermitemid, fdimid,
                    // fdimtype, fisincludesub; the insert pass builds the same fields in the same
                    // order.
                    exist.add(rs.getObject("fuserid") + "_" + rs.getObject("fbizappid") + "_"
                        + rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid") + "_"
                        + rs.getObject("fdimid") + "_" + rs.getObject("fdimtype") + "_"
                        + rs.getObject("fisincludesub"));
                }
                return exist;
            }
        });
        return count;
    }

    /**
     * Copies fid, user, dimension and source fields from the old row and replaces only the entity
     * type, item and fentryid.
     */
    private void insertForUserPermDetail(Set<String> exist, DataSet dataSet, int count,
        String newEntityTypeId, String... newPermItemIds) {
        final StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_userpermdetail");
        insertSql.append(
            " (fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid)");
        insertSql.append(
            " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");
        List<Object[]> insertParams = new ArrayList<>(10);
        // Reserves count times item count long ids from the t_perm_userpermdetail sequence,
        // consumed in order as rows are added.
        long[] entryIds =
            DB.genLongIds("t_perm_userpermdetail", count * newPermItemIds.length);
        int index = 0;
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                String unique =
                    row.get("fuserid") + "_" + row.get("fbizappid") + "_" + newEntityTypeId + "_"
                        + newPermItemId + "_" + row.get("fdimid") + "_" + row.get("fdimtype") + "_"
                        + row.get("fisincludesub");
                if (!exist.contains(unique)) {
                    Object[] params = new Object[13];
                    params[0] = row.get("fid");
                    params[1] = row.get("fuserid");
                    params[2] = row.get("fdimtype");
                    params[3] = row.get("fdimid");
                    params[4] = row.get("fisincludesub");
                    // The long id is stored as its decimal text in fentryid, while fid stays the
                    // old row's value.
                    params[5] = String.valueOf(entryIds[index++]);
                    params[6] = row.get("fseq");
                    params[7] = row.get("fcontrolmode");
                    params[8] = newPermItemId;
                    params[9] = newEntityTypeId;
                    params[10] = row.get("fbizappid");
                    params[11] = row.get("fsource");
                    params[12] = row.get("fbizroleid");
                    insertParams.add(params);
                }
            }
        }
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }
}
