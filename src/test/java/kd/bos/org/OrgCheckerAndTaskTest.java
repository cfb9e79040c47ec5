/*
 * Tests the business checkers, the hand-over of orgs to a base data control strategy, and the
 * scheduled OrgChangeTask. Each test stores an org tree plus the rows that the code under test
 * reads, such as positions, user positions, control strategies and change records. It then checks
 * the returned messages, the operations reported by OperationServiceHelper.getExecutedOperations,
 * and the statuses written back to the change records.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.service.OrgBizService;
import kd.bos.org.service.common.OrgDutyCheckerExecutor;
import kd.bos.org.service.common.OrgFreezeCheckerExecutor;
import kd.bos.org.task.change.OrgChangeTask;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.org.utils.TaskStatus;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The registered business checkers, the control-strategy hand-over and the scheduled org change. */
class OrgCheckerAndTaskTest extends OrgTestBase {

    /** Stores one row of the entity with the given values (property, value, ...) and returns it. */
    private DynamicObject row(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // The values must alternate property name and value, so i steps by two.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A change record due today; each entry is {org, biz, view, handoverorg} (ids or null). */
    private long changeRecord(String changeType, Object[]... entries) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_org_changerecord");
        record.set("number", changeType);
        record.set("changetype", changeType);
        // Today's midnight date and status A make the record due on this run of the task.
        record.set("executiondate", Utils.getDate(0));
        record.set("executionstatus", TaskStatus.A);
        record.set("enable", true);
        record.set("totalcount", entries.length);
        for (Object[] entry : entries) {
            DynamicObject entryObj = record.getDynamicObjectCollection("entryentity").addNew();
            entryObj.set("org", entry[0]);
            entryObj.set("biz", entry[1]);
            entryObj.set("view", entry[2]);
            entryObj.set("handoverorg", entry[3]);
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
        // The id is read after save, which fills it in.
        return record.getLong("id");
    }

    private DynamicObject loadRecord(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bos_org_changerecord");
    }

    private Map<String, Object> operation(String opKey) {
        // Takes the first executed operation with that key; if none ran, orElseThrow fails the
        // test.
        return OperationServiceHelper.getExecutedOperations().stream().filter(op -> opKey.equals(op.get("opKey")))
            .findFirst().orElseThrow();
    }

    private long parentIn(long orgId, long viewId) {
        return QueryServiceHelper.queryOne("bos_org_structure", "parent",
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("view", "=", viewId)}).getLong("parent");
    }

    @Test
    void checkersRunTheRegisteredCheckers() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long a = add(newOrg("A", "Org A", root, "01", "15"));
        long b = add(newOrg("B", "Org B", root, "01", "15"));
        // A gets an enabled position and the root only a disabled one. B gets a user in a
        // non-part-time position. These rows decide the freeze results below.
        row("bos_position", "dpt", a, "enable", true);
        row("bos_position", "dpt", root, "enable", false);
        row("bos_userposition", "org", b, "user", row("bos_user", "enable", true), "ispartjob", false);
        row("bos_formmeta", "id", "F1", "number", "bd_material", "name", "Material");
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bd_bdctrlstrtgy");
        strategy.set("basedataview", row("bd_basedataview", "basedata", "F1", "ctrlview", 15L));
        strategy.getDynamicObjectCollection("entryentity").addNew().set("createorg", a);
        SaveServiceHelper.save(new DynamicObject[] {strategy});

        // A is blocked by its position, and B by its user position with code M00217. The root,
        // which has only a disabled position, and id 0 both pass with "".
        assertFalse(new OrgFreezeCheckerExecutor(a).check().isBlank());
        assertTrue(new OrgFreezeCheckerExecutor(b).check().startsWith("M00217"));
        assertEquals("", new OrgFreezeCheckerExecutor(root).check());
        assertEquals("", new OrgFreezeCheckerExecutor(0).check());
        // Only A is the create org in a strategy whose control view is 15. The duty check for
        // views 15 and 16 therefore names the material entity and the org unit, while view 01, org
        // B and an empty view list all give "".
        String dutyMsg = new OrgDutyCheckerExecutor(a, List.of("15", "16")).check();
        assertTrue(dutyMsg.contains("Material") && dutyMsg.contains("Org unit"), dutyMsg);
        assertEquals("", new OrgDutyCheckerExecutor(a, List.of("01")).check());
        assertEquals("", new OrgDutyCheckerExecutor(b, List.of("15")).check());
        assertEquals("", new OrgDutyCheckerExecutor(a, Collections.emptyList()).check());
    }

    @Test
    void addOrgToBaseDataControlStrategyHandsOrgsToTheStrategy() throws Exception {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long a = add(newOrg("A", "Org A", root, "15"));
        long b = add(newOrg("B", "Org B", root, "15"));
        // This is the list the assertion reads after the call; it is cleared first so that earlier
        // runs leave nothing in it.
        List<Long> newOrgs = BaseDataServiceHelper.getNewOrgs(16L);
        newOrgs.clear();
        // An empty list adds nothing. The hand-over of A and B finishes later, so the loop polls
        // up to 100 times, 20 ms apart, until both appear.
        new OrgBizService().addOrgToBaseDataControlStrategy(16L, new ArrayList<>());
        new OrgBizService().addOrgToBaseDataControlStrategy(16L, List.of(a, b));
        for (int i = 0; i < 100 && newOrgs.size() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of(a, b), newOrgs);
        newOrgs.clear();
    }

    @Test
    void changeTaskRunsBizFreezeAndUnfreezeRecordsOfToday() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long a = add(newOrg("A", "Org A", root, "01", "15"));
        long b = add(newOrg("B", "Org B", root, "01", "15"));
        // The freeze record has three entries: A hands view 15 to the root, B has no hand-over
        // org, and a second entry for B has no business type.
        long freezeId = changeRecord(OrgChangeType.BIZFREEZE.getChangeType(),
            new Object[] {a, 15L, null, root}, new Object[] {b, 15L, null, null}, new Object[] {b, null, null, null});
        long unfreezeId = changeRecord(OrgChangeType.BIZUNFREEZE.getChangeType(), new Object[] {a, 15L, null, null});
        long unknownId = changeRecord("nosuchtype", new Object[] {a, 15L, null, null});

        new OrgChangeTask().execute(RequestContext.get(), new HashMap<>());

        // A and B are frozen in one operation even though B appears twice. The record id and the
        // per-org hand-over map travel as operation variables.
        Map<String, Object> freeze = operation("bizfreeze");
        assertEquals(Set.of(a, b), Set.copyOf((List<?>) freeze.get("ids")));
        Map<String, String> variables = (Map<String, String>) freeze.get("variables");
        assertEquals(String.valueOf(freezeId), variables.get("orgChangeRecordId"));
        JSONObject handover = JSON.parseObject(variables.get("orgChangeOperationParam"));
        assertEquals(root, handover.getJSONObject(String.valueOf(a)).getLongValue("15"));
        // B's hand-over for view 15 reads as 0 because its entry named none.
        assertEquals(0L, handover.getJSONObject(String.valueOf(b)).getLongValue("15"));
        assertEquals(List.of(a), operation("bizunfreeze").get("ids"));
        DynamicObject freezeRecord = loadRecord(freezeId);
        assertEquals(TaskStatus.B, freezeRecord.getString("executionstatus"));
        // The entry without a business type is marked F with a message starting with M00001, while
        // the record as a whole still moves to B.
        DynamicObject noBizEntry = freezeRecord.getDynamicObjectCollection("entryentity").get(2);
        assertEquals(TaskStatus.F, noBizEntry.getString("detailstatus"));
        assertTrue(noBizEntry.getString("detailresult").startsWith("M00001"));
        assertEquals(TaskStatus.B, loadRecord(unfreezeId).getString("executionstatus"));
        // An unknown change type marks its record as E and counts one failure.
        DynamicObject unknown = loadRecord(unknownId);
        assertEquals(TaskStatus.E, unknown.getString("executionstatus"));
        assertEquals(1, unknown.getInt("failcount"));
    }

    @Test
    void changeTaskResetsRootFromTaskParams() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long a = add(newOrg("A", "Org A", root, "01", "15"));
        // The record has entries for views 15 and 16, plus a view 1 entry with no business type.
        // The new root's number and name come from the task params.
        long recordId = changeRecord(OrgChangeType.RESETROOT.getChangeType(),
            new Object[] {root, 15L, 15L, null}, new Object[] {root, 16L, 16L, null}, new Object[] {root, null, 1L, null});
        Map<String, Object> params = new HashMap<>();
        params.put("newrootorgnumber", "NR");
        params.put("newrootorgname", "New root");

        new OrgChangeTask().execute(RequestContext.get(), params);

        DynamicObject newRoot = QueryServiceHelper.queryOne("bos_org", "id,name",
            new QFilter[] {new QFilter("number", "=", "NR")});
        // If no new root was created, the record's result text becomes the failure message.
        assertNotNull(newRoot, loadRecord(recordId).getString("result"));
        assertEquals("New root", newRoot.getString("name"));
        long newRootId = newRoot.getLong("id");
        // In view 15 the new root has parent 0 and the old root sits under it. View 1 keeps the
        // old root at the top, and A stays under the old root.
        assertEquals(newRootId, parentIn(root, 15L));
        assertEquals(0L, parentIn(newRootId, 15L));
        assertEquals(0L, parentIn(root, 1L));
        assertEquals(root, parentIn(a, 15L));
        // The new root is the root of views 15 and 16, with the old root's subtree below it.
        assertEquals(List.of("15,NR,1", "15,NR!R,2", "15,NR!R!A,3", "16,NR,1", "16,NR!R,2", "16,NR!R!A,3"),
            selectRows("select fviewid, flongnumber, flevel from t_org_structure where fviewid <> 1 order by fviewid, flevel"));
        // The resetroot operation receives the record id and a JSON parameter. Synced views carry
        // the new root id, and unsynced views keep the old root.
        Map<String, String> variables = (Map<String, String>) operation("resetroot").get("variables");
        assertEquals(String.valueOf(recordId), variables.get("orgChangeRecordId"));
        JSONObject resetRoot = JSON.parseObject(variables.get("base_orgchange_resetroot"));
        assertEquals(newRootId, resetRoot.getJSONArray("synviews").getJSONObject(0).getLongValue("newrootid"));
        assertEquals(root, resetRoot.getJSONArray("unsynviews").getJSONObject(0).getLongValue("newrootid"));
        assertEquals(TaskStatus.B, loadRecord(recordId).getString("executionstatus"));
    }

    @Test
    void changeTaskMarksResetRootAsExceptionWithoutOrgUnitRoot() {
        // The root exists only in view 01, so view 15 has no root to replace. The record becomes E
        // with a result message, and no org NR is created.
        long root = add(newOrg("R", "Root", 0, "01"));
        long recordId = changeRecord(OrgChangeType.RESETROOT.getChangeType(), new Object[] {root, 15L, 15L, null});
        new OrgChangeTask().execute(RequestContext.get(), Map.of("newrootorgnumber", "NR", "newrootorgname", "New root"));
        DynamicObject record = loadRecord(recordId);
        assertEquals(TaskStatus.E, record.getString("executionstatus"));
        assertFalse(record.getString("result").isBlank());
        assertNull(QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] {new QFilter("number", "=", "NR")}));
    }
}
