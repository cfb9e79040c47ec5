/*
 * Drives the history, permission and relation org event subscribers with events built the way the
 * event center builds them. An event either carries the change data that the last bos_org save
 * left in its operation variables, or lists business keys as strings. lastSaveEvent reads the
 * executed operations recorded by OperationServiceHelper, so it must run after the save or move it
 * is meant to reflect. The subscribers write history rows, relation and duty rows, or entries in
 * PermissionServiceImpl's admin charge org maps. clearHost empties those maps and the manage-mode
 * property after each test, because both are process-wide.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.event.OrgHistoryEventServicePlugin;
import kd.bos.org.event.OrgPermEventServicePlugin;
import kd.bos.org.event.OrgRelationEventServicePlugin;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The org event subscribers, handed events as the event center builds them. */
class OrgEventTest extends OrgTestBase {

    @AfterEach
    void clearHost() {
        System.clearProperty("kd.org.manageMode");
        PermissionServiceImpl.getAdminChargeOrgs("01").clear();
        PermissionServiceImpl.getAdminChargeOrgs("15").clear();
    }

    /** Adds two children of parentId in one save and returns their ids. */
    private long[] addTwo(long parentId, String... views) {
        List<OrgParam> params = Arrays.asList(newOrg("A", "Org A", parentId, views), newOrg("B", "Org B", parentId, views));
        // Both params go into one add call, so they share one save and one change-data payload.
        // The failure message shown is the first param's, even when only the second failed.
        orgService.add(params);
        assertTrue(params.get(0).isSuccess() && params.get(1).isSuccess(), params.get(0).getMsg());
        return new long[] {params.get(0).getId(), params.get(1).getId()};
    }

    /** The event the event center sends after the last save of bos_org: its change data as operation params. */
    private KDBizEvent lastSaveEvent() {
        List<Map<String, Object>> ops = OperationServiceHelper.getExecutedOperations();
        // reduce keeps the last matching save. get() throws when no bos_org save ran, which fails
        // the test.
        Map<String, Object> save = ops.stream().filter(op -> "save".equals(op.get("opKey")) && "bos_org".equals(op.get("entity")))
            .reduce((a, b) -> b).get();
        // The orgApiChangeData string is copied unchanged into the JSON variables under
        // becEventOperationParams.
        String changeData = ((Map<String, String>) save.get("variables")).get("orgApiChangeData");
        JSONObject variables = new JSONObject();
        variables.put("becEventOperationParams", changeData);
        KDBizEvent evt = new KDBizEvent();
        evt.setVariables(variables.toJSONString());
        return evt;
    }

    private EntityEvent keyEvent(Object... ids) {
        EntityEvent evt = new EntityEvent();
        // Every key is turned into a string, so a long 999 is sent as "999".
        evt.setBusinesskeys(Arrays.stream(ids).map(String::valueOf).collect(Collectors.toList()));
        return evt;
    }

    private Set<Long> column(String entity, String field, QFilter filter) {
        // Returns a set, so duplicate values and row order do not affect the assertions.
        return QueryServiceHelper.query(entity, field, new QFilter[] {filter}).stream()
            .map(row -> row.getLong(field)).collect(Collectors.toSet());
    }

    @Test
    void historyEventSavesAddedOrgs() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long[] ab = addTwo(root, "01");
        new OrgHistoryEventServicePlugin().handleEvent(lastSaveEvent());
        List<DynamicObject> orgRows = QueryServiceHelper.query("bos_org_history", "org,number", null);
        // Only A and B appear, because the root came from an earlier, separate save that this
        // event does not carry.
        assertEquals(Set.of(ab[0], ab[1]), orgRows.stream().map(r -> r.getLong("org")).collect(Collectors.toSet()));
        assertEquals(Set.of(ab[0], ab[1]), column("bos_org_structure_history", "org", new QFilter("parent", "=", root)));
        // Business keys: an empty list saves nothing, the root's key saves its row and its structure rows in every view.
        new OrgHistoryEventServicePlugin().handleEvent(keyEvent());
        // After the empty-key event the two rows from the save event are still the only ones.
        assertEquals(2, QueryServiceHelper.query("bos_org_history", "id", null).size());
        new OrgHistoryEventServicePlugin().handleEvent(keyEvent(root));
        assertEquals(1, QueryServiceHelper.query("bos_org_history", "id", new QFilter[] {new QFilter("number", "=", "R")}).size());
        // The root's structure history rows point at exactly its structure ids, one for each view
        // it has.
        assertEquals(column("bos_org_structure", "id", new QFilter("org", "=", root)),
            column("bos_org_structure_history", "structure", new QFilter("org", "=", root)));
    }

    @Test
    void permEventGivesNewParentItsChildren() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long[] ab = addTwo(root, "01", "15");
        new OrgPermEventServicePlugin().handleEvent(lastSaveEvent());
        // The children get entries under R in both views, because both were added in 01 and 15.
        assertEquals(Set.of(ab[0], ab[1]), PermissionServiceImpl.getAdminChargeOrgs("01").get(root));
        assertEquals(Set.of(ab[0], ab[1]), PermissionServiceImpl.getAdminChargeOrgs("15").get(root));
    }

    @Test
    void permEventOnUpdateRecordsOnlyTheMovedOrg() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long[] ab = addTwo(root, "01");
        // The move in view 1 puts A under B, and the update's change data carries only A.
        orgService.move(1L, ab[0], root, ab[1]);
        new OrgPermEventServicePlugin().handleEvent(lastSaveEvent());
        // The whole map is just B to {A}: R gets no entry for the org it lost, and B is not
        // recorded as a child.
        assertEquals(Map.of(ab[1], Set.of(ab[0])), PermissionServiceImpl.getAdminChargeOrgs("01"));
    }

    @Test
    void permEventByKeysReadsCurrentParents() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long[] ab = addTwo(root, "01");
        // 999 is no org and adds nothing. A exists only in 01, so the view-15 map stays empty.
        new OrgPermEventServicePlugin().handleEvent(keyEvent(ab[0], 999L));
        assertEquals(Set.of(ab[0]), PermissionServiceImpl.getAdminChargeOrgs("01").get(root));
        assertTrue(PermissionServiceImpl.getAdminChargeOrgs("15").isEmpty());
    }

    @Test
    void relationEventWritesAdminOrgsOnceInSingleOrgMode() {
        // Selects the single-org mode named in the test; clearHost removes the property
        // afterwards.
        System.setProperty("kd.org.manageMode", "1");
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long[] ab = addTwo(root, "01");
        OrgRelationEventServicePlugin plugin = new OrgRelationEventServicePlugin();
        plugin.handleEvent(keyEvent(ab[0], ab[1], root));
        // Sending the same keys a second time adds no rows, so the counts below stay at two. R,
        // which was passed only the first time, gets no relation row of its own.
        plugin.handleEvent(keyEvent(ab[0], ab[1]));
        List<DynamicObject> relations = QueryServiceHelper.query("bos_org_orgrelation", "typerelation,fromorg,toorg", null);
        assertEquals(2, relations.size());
        for (DynamicObject relation : relations) {
            assertEquals(585511977942548480L, relation.getLong("typerelation"));
            assertEquals(root, relation.getLong("fromorg"));
        }
        assertEquals(Set.of(ab[0], ab[1]), relations.stream().map(r -> r.getLong("toorg")).collect(Collectors.toSet()));
        List<DynamicObject> duties = QueryServiceHelper.query("bos_org_dutyrelation", "org,orgduty", null);
        assertEquals(Set.of(ab[0], ab[1]), duties.stream().map(r -> r.getLong("org")).collect(Collectors.toSet()));
        assertEquals(2, duties.size());
        // Only the first row's duty is checked, and it reads 1.
        assertEquals(1L, duties.get(0).getLong("orgduty"));
    }

    @Test
    void relationEventWritesNothingInMultiOrgMode() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long[] ab = addTwo(root, "01");
        new OrgRelationEventServicePlugin().handleEvent(keyEvent(ab[0], ab[1]));
        // Without the manage-mode property, neither relation nor duty rows are written.
        assertTrue(QueryServiceHelper.query("bos_org_orgrelation", "id", null).isEmpty());
        assertTrue(QueryServiceHelper.query("bos_org_dutyrelation", "id", null).isEmpty());
    }
}
