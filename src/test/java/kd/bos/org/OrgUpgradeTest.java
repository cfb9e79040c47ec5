/*
 * Drives the org upgrade services directly on rows inserted by hand. Each test writes rows into
 * structure and permission tables with plain SQL, calls a service's before- or after-execute hook
 * with fixed arguments, then reads the tables back and compares them as "|"-joined text. sql and
 * rows are the only paths to the database here, and structure writes one org's row in one view.
 * Each test relies on the fresh database from OrgTestBase.startHost, so rows never carry over
 * between tests.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.org.upgrade.OrgNameHistoryTableRenameUpgradeService;
import kd.bos.org.upgrade.OrgRelationDeptPermUpgradeService;
import kd.bos.org.upgrade.OrgRelationDeptThreeStrategyUpgradeService;
import kd.bos.org.upgrade.OrgRelationPermUpgradeService;
import kd.bos.org.upgrade.OrgSortNumberUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/** The upgrade services as the upgrade runner calls them, on rows the host's database holds. */
class OrgUpgradeTest extends OrgTestBase {
    /**
     * Entity type ids: the dept entity whose permissions are copied, and the relation dept entity
     * the asserts expect the copies under.
     */
    private static final String DEPT = "bos_org_dept", NEW_DEPT = "bos_org_orgrelation_dept";
    /**
     * Permission item ids inserted as the old grants. The asserts compare the copies either to
     * these or to the literal ids the services write.
     */
    private static final String CHAXUN = "47150e89000000ac", YICHU = "0=KX5+RLFFVN", TIANJIA = "0=KX5+RHU1BB";

    private static void sql(String sql, Object... params) {
        // executeBatch with a single parameter array runs the statement once. Every insert goes
        // through it so that values are bound rather than spliced into the text.
        DB.executeBatch(DBRoute.basedata, sql, List.<Object[]>of(params));
    }

    /** Each row's columns joined by "|", in the query's order. */
    private static List<String> rows(String sql) {
        // Null parameters run the SQL as written. append(Object) renders each value with
        // String.valueOf, so a SQL null shows as "null".
        return DB.query(DBRoute.basedata, sql, null, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder text = new StringBuilder();
                // JDBC columns are 1-based. The first column gets no separator, so columns 100 and
                // 5 give "100|5".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    text.append(i == 1 ? "" : "|").append(rs.getObject(i));
                }
                rows.add(text.toString());
            }
            return rows;
        });
    }

    private static void structure(long id, long parentId, long viewId, int level, String sortCode, long sortNumber) {
        // id goes into both fid and forgid, so each org gets exactly one structure row here, and
        // ordering by fid orders by org.
        sql("insert into t_org_structure (fid, forgid, fparentid, fviewid, flevel, fsortcode, fsortnumber)"
            + " values (?,?,?,?,?,?,?)", id, id, parentId, viewId, level, sortCode, sortNumber);
    }

    @Test
    void sortNumbersFollowSortCodePerParentAndView() {
        // View 01: root 100; children whose sort-code order (103, 102, 101) is the reverse of their id order;
        // 102 already has a number, which stays and still takes its place. View 15: root 200, child 201.
        structure(100, 0, 1, 1, "A", 0);
        structure(101, 100, 1, 2, "A!C", 0);
        structure(102, 100, 1, 2, "A!B", 5);
        structure(103, 100, 1, 2, "A!A", 0);
        structure(200, 0, 15, 1, "B", 0);
        structure(201, 200, 15, 2, "B!A", 0);
        // The numbering happens in the before-execute hook. The four arguments are the same fixed
        // values given to every service in this class.
        UpgradeResult result = new OrgSortNumberUpgradeService().beforeExecuteSqlWithResult("1", "1", "basedata", "x.sql");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        // Under parent 100 in view 01 the children sort by code as A!A (103), A!B (102), A!C
        // (101). 103 gets 2000001; 102 keeps its 5 yet still takes second place, so 101 gets
        // 2000003. Each view's root gets 1000001 and the lone child 201 gets 2000001, so numbering
        // restarts per parent and view. The values fit level × 1000000 + position.
        assertEquals(List.of("100|1000001", "101|2000003", "102|5", "103|2000001", "200|1000001", "201|2000001"),
            rows("select fid, fsortnumber from t_org_structure order by fid"));
    }

    @Test
    void deptPermissionsAreCopiedOnceToTheRelationEntity() {
        String role = "insert into t_perm_rolepermdetial (fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode,"
            + " fentitytypeid, fbizappid, froleid) values (?,?,?,?,?,?,?,?,?)";
        // Two old dept grants: r1 holds TIANJIA and r2 holds CHAXUN.
        sql(role, "H1", "E1", 1, "c", TIANJIA, "i", DEPT, "app", "r1");
        sql(role, "H2", "E2", 2, "c", CHAXUN, "i", DEPT, "app", "r2");
        // Harmless mistake: r2 already holds the new query item, so it is not copied again.
        sql(role, "H2", "E3", 3, "c", CHAXUN, "i", NEW_DEPT, "app", "r2");
        sql("insert into t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fisincludesub, fseq,"
            + " fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid) values (?,?,?,?,?,?,?,?,?,?,?,?,?)",
            "U1", "E4", 7L, "DIM_ORG", 9L, "1", 1, "c", YICHU, DEPT, "app", "s", "b");
        sql("insert into t_perm_disfunperm (fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom,"
            + " fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg) values (?,?,?,?,?,?,?,?,?,?,?,?)",
            "D1", 7L, 9L, CHAXUN, DEPT, "E5", "f", "app", "s", "b", "DIM_ORG", "0");
        sql("insert into t_perm_bizroleperm (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)"
            + " values (?,?,?,?,?,?)", 11L, "B1", 1, TIANJIA, DEPT, "app");
        sql("insert into t_perm_bizroledisperm (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)"
            + " values (?,?,?,?,?,?)", 12L, "B2", 1, YICHU, DEPT, "app");
        OrgRelationDeptPermUpgradeService service = new OrgRelationDeptPermUpgradeService();
        // The copy runs in the after-execute hook. No orgs are needed, only the permission rows
        // above.
        assertTrue(service.afterExecuteSqlWithResult("1", "1", "basedata", "x.sql").isSuccess());
        // Each check reads only rows under the relation entity, which keeps the original dept rows
        // out of the lists (they stay in their tables).
        String where = " where fentitytypeid = '" + NEW_DEPT + "' order by 1, 2";
        // TIANJIA fans out into two new items, so H1 gets two rows that keep seq 1, control mode c
        // and inherit mode i. H2 shows only its hand-inserted row with seq 3, proving the seq-2
        // CHAXUN grant was skipped.
        assertEquals(List.of("H1|47156aff000000ac|r1|1|c|i", "H1|4715a0df000000ac|r1|1|c|i", "H2|" + CHAXUN + "|r2|3|c|i"),
            rows("select fid, fpermitemid, froleid, fseq, fcontrolmode, finheritmode from t_perm_rolepermdetial" + where));
        // The user grant keeps its user 7, dim 9, dim type, include-sub flag, source and biz role.
        // YICHU becomes 4715e1f1000000ac.
        assertEquals(List.of("U1|4715e1f1000000ac|7|9|DIM_ORG|1|s|b"),
            rows("select fid, fpermitemid, fuserid, fdimid, fdimtype, fisincludesub, fsource, fbizroleid from t_perm_userpermdetail" + where));
        // In t_perm_disfunperm, CHAXUN keeps its own id in the copy, and entry E5, user, org, from
        // and sub-org flag carry over.
        assertEquals(List.of("E5|" + CHAXUN + "|7|9|f|0"),
            rows("select fentryid, fpermitemid, fuserid, forgid, ffrom, fisincludesuborg from t_perm_disfunperm" + where));
        // The biz role grant of TIANJIA fans out into the same two items as role grant H1, keeping
        // seq 1.
        assertEquals(List.of("B1|47156aff000000ac|1", "B1|4715a0df000000ac|1"),
            rows("select fid, fpermitemid, fseq from t_perm_bizroleperm" + where));
        assertEquals(List.of("B2|4715e1f1000000ac|1"), rows("select fid, fpermitemid, fseq from t_perm_bizroledisperm" + where));
        // A rerun finds every copy present and writes nothing.
        String copies = "select count(*) from (select fid from t_perm_rolepermdetial union all select fid from"
            + " t_perm_userpermdetail union all select fid from t_perm_bizroleperm union all select fid from"
            + " t_perm_bizroledisperm union all select fid from t_perm_disfunperm)";
        // The 14 rows are the 7 inserted above plus 7 copies: 2 role grants (r2's already
        // existed), 1 user grant, 1 disfunperm row, 2 biz role grants and 1 biz role dis grant.
        assertEquals(List.of("14"), rows(copies));
        assertTrue(service.afterExecuteSqlWithResult("1", "1", "basedata", "x.sql").isSuccess());
        assertEquals(List.of("14"), rows(copies));
    }

    @Test
    void relationPermItemsAreGrantedToRolesOfTheOldItems() {
        // baocun is an old item on the relation tree entity. CHAXUN on the same entity and YICHU
        // on the dept entity are the other two.
        String tree = "bos_org_orgrelation_tree", baocun = "0=KX5+QVF5+R";
        String insert = "insert into t_perm_rolepermdetial (fid, fentryid, fseq, fpermitemid, fentitytypeid, fbizappid,"
            + " froleid) values (?,?,?,?,?,?,?)";
        sql(insert, "H1", "E1", 1, baocun, tree, "app", "r1");
        sql(insert, "H2", "E2", 1, CHAXUN, tree, "app", "r2");
        sql(insert, "H3", "E3", 1, YICHU, DEPT, "app", "r3");
        // Harmless mistake: r1 already holds one of the new items, which is not granted twice.
        sql(insert, "H1", "E4", 1, "47156aff000000ac", "bos_org_orgrelation", "app", "r1");
        // Both hooks run before any assert, so the lists below show their combined effect on the
        // same rows.
        UpgradeResult relation = new OrgRelationPermUpgradeService().afterExecuteSqlWithResult("1", "1", "basedata", "x.sql");
        UpgradeResult dept = new OrgRelationDeptThreeStrategyUpgradeService().afterExecuteSqlWithResult("1", "1", "basedata", "x.sql");
        assertTrue(relation.isSuccess() && dept.isSuccess());
        // r1 ends with its existing 47156aff000000ac once plus three new items. r2's CHAXUN
        // appears under the relation entity with the same id.
        assertEquals(List.of("r1|47156aff000000ac", "r1|4715a0df000000ac", "r1|4730fc9f000003ae", "r1|4730fc9f000004ae",
            "r2|" + CHAXUN), rows("select froleid, fpermitemid from t_perm_rolepermdetial"
                + " where fentitytypeid = 'bos_org_orgrelation' order by 1, 2"));
        // r3's YICHU on the dept entity yields 4715e1f1000000ac, the same new item the copy test
        // expects for YICHU.
        assertEquals(List.of("r3|4715e1f1000000ac"),
            rows("select froleid, fpermitemid from t_perm_rolepermdetial where fentitytypeid = '" + NEW_DEPT + "'"));
    }

    @Test
    void nameHistoryRenameFailsOnThisDatabaseYetReportsSuccess() {
        // The rename is a procedure of the host's own database; here the statement fails, the failure is
        // caught and logged, and the step still reports success with the table left under its old name.
        DB.execute(DBRoute.basedata, "create table T_ORG_ORG$NH (fid bigint)");
        UpgradeResult result = new OrgNameHistoryTableRenameUpgradeService().afterExecuteSqlWithResult("1", "1", "basedata", "x.sql");
        assertTrue(result.isSuccess());
        assertNull(result.getErrorInfo());
        // The select would fail if the table had been renamed. An empty list shows it is still
        // there under this name.
        assertEquals(List.of(), rows("select fid from T_ORG_ORG$NH"));
    }

    @Test
    void upgradeFailuresAreReported() {
        // Another node holds the copy lock: nothing is copied and the step fails.
        sql("insert into t_perm_bizroleperm (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)"
            + " values (?,?,?,?,?,?)", 11L, "B1", 1, CHAXUN, DEPT, "app");
        // The name is the service class and the source and target entity ids, all upper case. It
        // has to equal the name the service locks on for this to block it.
        DLock lock = DLock.create("ORGRELATIONDEPTPERMUPGRADESERVICE#BOS_ORG_DEPT#BOS_ORG_ORGRELATION_DEPT");
        assertTrue(lock.tryLock());
        try {
            assertFalse(new OrgRelationDeptPermUpgradeService().afterExecuteSqlWithResult("1", "1", "basedata", "x.sql").isSuccess());
        } finally {
            // Released in finally so a failing assert does not leave the lock held for the steps
            // below.
            lock.unlock();
        }
        // Still only the one inserted row: the locked run copied nothing.
        assertEquals(1, rows("select fid from t_perm_bizroleperm").size());
        // A copy that fails part way is rolled back as a whole and reported as a failure.
        DB.execute(DBRoute.basedata, "drop table t_perm_bizroledisperm");
        assertFalse(new OrgRelationDeptPermUpgradeService().afterExecuteSqlWithResult("1", "1", "basedata", "x.sql").isSuccess());
        assertEquals(1, rows("select fid from t_perm_bizroleperm").size());
        // The permission service cannot read the grants: the step fails with its process text.
        DB.execute(DBRoute.basedata, "drop table t_perm_rolepermdetial");
        UpgradeResult result = new OrgRelationPermUpgradeService().afterExecuteSqlWithResult("1", "1", "basedata", "x.sql");
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("t_perm_rolepermdetial"), result.getErrorInfo());
    }
}
