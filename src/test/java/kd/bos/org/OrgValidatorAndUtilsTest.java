/*
 * Checks OrgParamValidator's per-operation checks, OrgManagerUtils' helpers and OrgMsgManager
 * against orgs added through the service into a fresh database. Each validator runs through check,
 * which requires the returned boolean and the param's success flag to agree. check then turns the
 * outcome into "ok" or the message text, so results compare as strings. Orgs are built with newOrg
 * and add from OrgTestBase. Some states, such as frozen rows or an extra view schema, are forced
 * straight into the tables with SQL.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.OrgDuty;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgEntity;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.org.service.common.OrgManagerUtils;
import kd.bos.org.service.common.OrgMsgManager;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

/** The public validators for each operation, the org utilities and the message helper. */
class OrgValidatorAndUtilsTest extends OrgTestBase {

    /**
     * Shared by every added call in a test. The add validator leaves the built org and an addnew
     * flag in it, which validatorsOfEachOperation reads after its first valid add.
     */
    private final Map<String, Object> context = new HashMap<>();

    private static OrgParam param(long id, String duty, long... parentId) {
        OrgParam param = new OrgParam();
        param.setId(id);
        param.setDuty(duty);
        // With no parent given the id is 0, the same value newOrg uses for a root.
        param.setParentId(parentId.length == 0 ? 0 : parentId[0]);
        return param;
    }

    /** Runs the check and returns "ok" or the message it set on the param. */
    private static String check(OrgParam param, Predicate<OrgParam> validator) {
        boolean valid = validator.test(param);
        // Fails the test if the returned value and param.isSuccess disagree, showing the param's
        // message.
        assertEquals(valid, param.isSuccess(), param.getMsg());
        return valid ? "ok" : param.getMsg();
    }

    private String added(OrgParam param) {
        return check(param, p -> OrgParamValidator.isAddParamValid(p, context));
    }

    private static String updated(OrgParam param, long parentIn01) {
        // A negative parent leaves the param's views untouched. Zero or more replaces them with
        // view 01 alone under that parent.
        if (parentIn01 >= 0) {
            param.setMultiViewMap(new TreeMap<>(Map.of("01", new OrgDutyView(parentIn01))));
        }
        // Unlike added, each call gets a fresh context, so an update check never sees state left
        // by an earlier check.
        return check(param, p -> OrgParamValidator.isUpdateParamValid(p, new HashMap<>()));
    }

    @Test
    void validatorsOfEachOperation() {
        // root and a are in views 01 and 15, b only in 01. The add-duty checks below rely on b
        // lacking view 15.
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long a = add(newOrg("A", "Dept A", root, "01", "15"));
        long b = add(newOrg("B", "Dept B", root, "01"));
        // add: a new org under the root, a blank name, a second root, a name taken under the parent
        assertEquals("ok", added(newOrg("C", "Dept C", root, "01", "15")));
        // After a valid add, the context holds the built org under "org" with number C, and
        // "addnew" is true.
        assertEquals(List.of("C", true), List.of(((DynamicObject) context.get("org")).getString("number"), context.get("addnew")));
        assertEquals("M00004", added(newOrg("D", " ", root, "01")));
        // Parent 0 asks for a second root while Root already exists.
        assertEquals("M00021", added(newOrg("D", "D", 0, "01")));
        // a already uses the name Dept A under the same root. The message begins with the new
        // org's number D.
        assertTrue(added(newOrg("D", "Dept A", root, "01")).startsWith("M00139: D"));
        // a view schema the host holds with no tree type
        DB.executeBatch(DBRoute.basedata, "insert into t_org_viewschema (fid, fnumber) values (?, ?)",
            List.<Object[]>of(new Object[] {98L, "98"}));
        // View 98 exists only as a schema row with id and number, so an add in it is refused.
        assertTrue(added(newOrg("D", "D", root, "98")).contains("M00016"));
        // update: a rename (the number stays)
        OrgParam rename = param(a, null);
        rename.setName("Dept A2");
        assertEquals("ok", updated(rename, -1));
        // No number was set on the param; the validator filled it in from the stored org.
        assertEquals("A", rename.getNumber());
        // enable and disable: an enabled leaf, an org with enabled children
        assertEquals("ok", check(param(b, null), OrgParamValidator::isDisableParamValid));
        // root has enabled children a and b, so disabling it is refused with this fixed text.
        assertEquals("组织下存在可用的下级组织，不允许禁用。", check(param(root, null), OrgParamValidator::isDisableParamValid));
        // b is already enabled, so enabling it again fails.
        assertEquals("M00091", check(param(b, null), OrgParamValidator::isEnableParamValid));
        // freeze and unfreeze: an org with no staff, an org that is not frozen
        assertEquals("ok", check(param(a, null), OrgParamValidator::isFreezeParamValid));
        // a was never frozen, so unfreezing it fails.
        assertEquals("M00213", check(param(a, null), OrgParamValidator::isUnFreezeParamValid));
        // add duty: a view under the root, a second root in a view, an unknown duty
        Predicate<OrgParam> addDuty = p -> OrgParamValidator.isAddDutyParamValid(p, new HashMap<>());
        // b is not yet in view 15, and joining it under root passes.
        assertEquals("ok", check(param(b, "15", root), addDuty));
        assertEquals("M00132: Org unit", check(param(b, "15"), addDuty));
        assertEquals("M00015", check(param(b, "99"), addDuty));
        // delete duty: the admin view of an org that is no business org, no duty
        assertEquals("M00089", check(param(b, "01"), p -> OrgParamValidator.isDeleteDutyParamValid(p, null)));
        assertEquals("M00002", check(param(a, null), p -> OrgParamValidator.isDeleteDutyParamValid(p, null)));
        // view schema: a known view type, an unknown one, none
        ViewSchemaParam schema = new ViewSchemaParam();
        schema.setViewType("15");
        assertTrue(OrgParamValidator.checkSaveViewSchemaParam(schema).isSuccess());
        // A passing check writes the resolved id back onto the schema: 15 for view type "15".
        assertEquals(15L, schema.getViewTypeId());
        schema.setViewType("99");
        assertEquals("M00022: 99", OrgParamValidator.checkSaveViewSchemaParam(schema).getErrorMsg());
        assertEquals("M00001", OrgParamValidator.checkSaveViewSchemaParam(new ViewSchemaParam()).getErrorMsg());
    }

    @Test
    void addAndUpdateRules() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long a = add(newOrg("A", "Dept A", root, "01", "15"));
        long a1 = add(newOrg("A1", "Dept A1", a, "01"));
        // patterns: text that is no id, an unknown number, none (the default); a custom id already taken
        OrgParam p = newOrg("P", "P", root, "01");
        // A pattern given through the property map as text that is not an id is refused, with the
        // text echoed back.
        p.setPropertyMap(new HashMap<>(Map.of("orgpattern", "x")));
        assertEquals("M00209: x", added(p));
        p = newOrg("P", "P", root, "01");
        p.setOrgPatternNumber(" 9 ");
        assertEquals("M00019", added(p));
        p = newOrg("P", "P", root, "01");
        assertEquals("ok", added(p));
        // With no pattern given, the default pattern id 4 is written back onto the param.
        assertEquals(4L, p.getOrgPatternId());
        p = newOrg("P", "P", root, "01");
        p.setCustomOrgId(a);
        // The custom id equals a's id, which is taken. The message begins with that id and a
        // full-width colon.
        assertEquals(a + "：M00018", added(p));
        // long number and full name fit the structure columns (1000 characters)
        assertEquals("M00138: 1000", added(newOrg("L", "n".repeat(996), root, "01")));
        // A 999-character number, once the root's number is put in front of it in the long number,
        // passes 1000 characters.
        assertEquals("M00137: 1000", added(newOrg("n".repeat(999), "L", root, "01")));
        // in galaxy ultimate mode only the root may be a headquarters
        System.setProperty("kd.org.galaxyUltimate", "true");
        try {
            p = newOrg("H", "HQ", root, "01");
            p.setOrgPatternId(7);
            // Pattern 7 on a non-root org is refused. The text follows the
            // generateFailMsgWithTargetName form seen below: the number H, then M00067, then the
            // detail "M00149: HQ".
            assertEquals("HM00067M00149: HQ", added(p));
        } finally {
            System.clearProperty("kd.org.galaxyUltimate");
        }
        // update: the root given a parent, under its own child, no parent (the stored one stays), frozen admin view
        assertEquals("M00098", updated(param(root, null), a));
        // a placed under its own child a1 would form a cycle.
        assertEquals("M00012", updated(param(a, null), a1));
        OrgParam keep = param(a1, null);
        // Parent 0 counts as no parent. Afterwards view 01 holds the stored parent a, and the name
        // is filled in from the store.
        assertEquals("ok", updated(keep, 0));
        assertEquals(List.of(a, "Dept A1"), List.of(keep.getMultiViewMap().get("01").getParentId(), keep.getName()));
        // a1 is frozen by writing its structure rows directly. The same keep param, with views now
        // filled in, is then refused with a1's name.
        DB.execute(DBRoute.basedata, "update t_org_structure set fisfreeze = '1' where forgid = " + a1);
        assertEquals("M00087: Dept A1", updated(keep, -1));
        // unfreeze: under a frozen parent; with a name that a sibling took while frozen
        DB.execute(DBRoute.basedata, "update t_org_structure set fisfreeze = '1' where forgid = " + a);
        // a1 is frozen too; unfreezing it under the frozen a fails.
        assertEquals("M00216", check(param(a1, null), OrgParamValidator::isUnFreezeParamValid));
        // A9 can take the name Dept A while a is frozen. That name then blocks unfreezing a, and
        // the message lists a's number A first.
        assertTrue(add(newOrg("A9", "Dept A", root, "01")) > 0);
        assertTrue(check(param(a, null), OrgParamValidator::isUnFreezeParamValid).startsWith("M00139: A, "));
    }

    private static OrgEntity entity(long id, OrgDuty duty) {
        OrgEntity entity = new OrgEntity();
        entity.setId(id);
        entity.setDuty(duty);
        return entity;
    }

    @Test
    void managerUtilitiesOnStoredOrgs() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long a = add(newOrg("A", "Dept A", root, "01", "15"));
        long b = add(newOrg("B", "Dept B", root, "01"));
        assertEquals(a, OrgManagerUtils.getOrgUnitByFullname("Root_Dept A").getLong("org"));
        // b has no hit for Root_Dept B while a does for Root_Dept A. A blank name gives null
        // rather than throwing.
        assertNull(OrgManagerUtils.getOrgUnitByFullname("Root_Dept B"));
        assertNull(OrgManagerUtils.getOrgUnitByFullname(" "));
        Map<String, OrgDuty> duties = OrgManagerUtils.getAllDuty();
        // Copied into a TreeMap only so the keys compare in order: duties 01, 15 and 16.
        assertEquals(List.of("01", "15", "16"), new ArrayList<>(new TreeMap<>(duties).keySet()));
        assertEquals("isbizorg", duties.get("15").getPropertyName());
        // A is flagged by its view 15; a duty without a property name changes no flag.
        OrgManagerUtils.updateOrgDuty(entity(b, duties.get("15")), true);
        OrgManagerUtils.updateOrgDuty(entity(a, duties.get("16")), false);
        // Both flags are read back from the stored bos_org rows, not from the entities passed in.
        assertEquals(List.of(true, true), List.of(bool("bos_org", a, "isbizorg"), bool("bos_org", b, "isbizorg")));
        OrgManagerUtils.saveHistory(List.of(a, b));
        // An empty list writes no history.
        OrgManagerUtils.saveHistory(List.of());
        assertEquals(2, QueryServiceHelper.query("bos_org_history", "id", null).size());
        // 4 is b's one structure row plus a's three, for views 01, 15 and 16, as the final list
        // shows once 01 is removed.
        assertEquals(1 + 3, QueryServiceHelper.query("bos_org_structure_history", "id", null).size());
        // Only the view 01 rows of a and b go. b had no other view, so it leaves the list
        // entirely.
        OrgManagerUtils.deleteOrgStructure(List.of(entity(a, duties.get("01")), entity(b, duties.get("01"))));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,view.number view", null)) {
            rows.add(row.getLong("org") + "|" + row.getString("view"));
        }
        // Sorted as strings so the result does not depend on the query's row order.
        rows.sort(null);
        assertEquals(List.of(root + "|01", root + "|15", root + "|16", a + "|15", a + "|16"), rows);
    }

    @Test
    void builtObjectsNumbersAndMessages() {
        Map<String, Object> props = new HashMap<>(Map.of("customOrgId", 77L, "number", "N", "enable", false));
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        // customOrgId 77 becomes both id and masterid and is written back into props as "id".
        // enable false is overridden to true, and the creator is user 10 from startHost.
        OrgManagerUtils.genOrgUnit(org, props);
        assertEquals(List.of(77L, 77L, "N", true, 10L, 77L), List.of(org.getLong("id"), org.getLong("masterid"),
            org.getString("number"), org.getBoolean("enable"), org.getLong("creator_id"), props.get("id")));
        DynamicObject row = OrgManagerUtils.genOrgStructure(null, new HashMap<>(Map.of("enable", false)));
        // The structure row gets a fresh positive id and, unlike the org, keeps enable false.
        assertTrue(row.getLong("id") > 0 && !row.getBoolean("enable"));
        // numbers: given, from the admin org rule, from the org rule, else the clock
        assertEquals("X", OrgManagerUtils.getOrgNumber("X", true));
        CodeRuleServiceImp.putRule("bos_org", "ORG");
        CodeRuleServiceImp.putRule("bos_adminorg", "ADM");
        // With rules for both entities, a blank number with the flag true takes the admin-org
        // rule: ADM1.
        assertEquals("ADM1", OrgManagerUtils.getOrgNumber(" ", true));
        CodeRuleServiceImp.putRule("bos_adminorg", null);
        // Without the admin rule both calls use the org rule, whose counter gives ORG1 then ORG2.
        // null and "" both count as no number.
        assertEquals(List.of("ORG1", "ORG2"), List.of(OrgManagerUtils.getOrgNumber(null, true), OrgManagerUtils.getOrgNumber("")));
        CodeRuleServiceImp.putRule("bos_org", null);
        // With no rule left, the number is 13 digits, the width of a millisecond clock value.
        assertTrue(OrgManagerUtils.getOrgNumber(null).matches("\\d{13}"));
        // messages: an exception fails every param, a business one with its own text; the target is named
        List<OrgParam> params = List.of(newOrg("A", "Dept A", 0), newOrg("", "Dept B", 0));
        // A KDBizException's own message goes onto every param in the list.
        OrgMsgManager.generateExceptionMsg(new KDBizException("boom"), params);
        // Any other exception gives the generic text, here on the single param.
        OrgMsgManager.generateExceptionMsg(new IllegalStateException(), params.get(1));
        assertEquals(List.of("boom", "M00061: M00060"), List.of(params.get(0).getMsg(), params.get(1).getMsg()));
        OrgMsgManager.generateFailMsgWithTargetName(params.get(0), "m");
        OrgMsgManager.generateFailMsgWithTargetName(params.get(1), "m");
        // The target name is the number when set, else the name. B's number is empty, so its name
        // Dept B leads.
        assertEquals(List.of("AM00067m", "Dept BM00067m"), List.of(params.get(0).getMsg(), params.get(1).getMsg()));
        // The log list is shared, so it is cleared to make this entry the first.
        LogServiceHelper.getLogs().clear();
        OrgMsgManager.addOperationLog("add", true);
        // The entry starts with a fixed id and bos_org, followed by the operation name.
        assertTrue(LogServiceHelper.getLogs().get(0).toString().startsWith("83bfebc8000037ac/bos_org add: "));
    }

    private static boolean bool(String entity, long id, String field) {
        // Loads the whole stored object by id to read one field after the utilities have saved.
        return BusinessDataServiceHelper.loadSingle(id, entity).getBoolean(field);
    }
}
