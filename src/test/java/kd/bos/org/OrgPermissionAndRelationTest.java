/*
 * Checks the org service's permission lookups and its org-to-org relation queries against a small
 * tree of four orgs. tree() must run before adminRelations() or any relation save, because the
 * relation rows take the ids it stores in the fields. Permission results are planted per user
 * through PermissionServiceHelper, and charge orgs are read back from a map that
 * PermissionServiceImpl keeps per view. That state and the in-list system properties outlive a
 * test method, so clearPermissions resets them after each one.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Authorized orgs and org permission, org-to-org relations. */
class OrgPermissionAndRelationTest extends OrgTestBase {
    /** The relation type between org units and administrative orgs. */
    private static final long ADMIN_RELATION = 585511977942548480L;
    /**
     * Ids set by tree(); they stay 0 until it runs, and the relation helpers save whatever value
     * they hold.
     */
    private long r, a, b, c;

    /** R with children A and B in 01 and 15; C under B in 15 only. */
    private void tree() {
        r = add(newOrg("R", "R", 0, "01", "15"));
        a = add(newOrg("A", "A", r, "01", "15"));
        b = add(newOrg("B", "B", r, "01", "15"));
        // C gets only view 15, so queries in view 01 never return it and it is never appended as
        // its own to org.
        c = add(newOrg("C", "C", b, "15"));
        // Each add is expected to return a positive id, so a failed insert stops the test here and
        // not at a later, less clear assertion.
        assertTrue(r > 0 && a > 0 && b > 0 && c > 0);
    }

    /**
     * The pairs alternate field name and value. An odd count throws at pairs[i + 1], and a name
     * that is not a String throws ClassCastException.
     */
    private void save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /** Org unit C is related to the administrative orgs B and A. */
    private void adminRelations() {
        // The type row takes the fixed id ADMIN_RELATION so that the relation rows saved next can
        // point at it.
        save("bos_org_typerelation", "id", ADMIN_RELATION, "number", "ADM", "fromtype", "15", "totype", "01");
        save("bos_org_orgrelation", "typerelation", ADMIN_RELATION, "fromorg", c, "toorg", b);
        save("bos_org_orgrelation", "typerelation", ADMIN_RELATION, "fromorg", c, "toorg", a);
    }

    @AfterEach
    void clearPermissions() {
        PermissionServiceHelper.setUserHasPermOrgs(10L, null);
        PermissionServiceHelper.putAuthorizedBizOrg(10L, "15", "app", "ent", "view", null);
        // Clears the charge orgs that updateOrgPermission added for view 01.
        PermissionServiceImpl.getAdminChargeOrgs("01").clear();
        System.clearProperty("orm.opt.in.enable");
        System.clearProperty("orm.opt.in.threshold");
    }

    @Test
    void authorizedOrgsFollowTheUsersPermission() {
        tree();
        PermissionServiceHelper.putAuthorizedBizOrg(10L, "15", "app", "ent", "view",
            new HasPermOrgResult(false, List.of(c, a, 5L)));
        assertEquals(List.of(a, c), orgService.getAuthorizedBizOrgIds(10L, "15", "ent", "view", "app", null, "number", -1));
        // Sorting "number desc" gives C, A. Starting at 1 with a limit of 5 skips C and leaves
        // [a].
        assertEquals(List.of(a), orgService.getAuthorizedBizOrgIds(10L, "15", "ent", "view", "app", null, "number desc", 1, 5));
        DynamicObjectCollection orgs = orgService.getAuthorizedBizOrgs(10L, "15", "ent", "view", "app",
            new QFilter("number", "=", "C"), "id,number", "", 5);
        assertEquals(1, orgs.size());
        assertEquals(c, orgs.get(0).getLong("id"));
        assertEquals("A", orgService.getAuthorizedBizOrgs(10L, "15", "ent", "view", "app", null, "id,number", "",
            0, 1).get(0).getString("number"));
        // At or above the in-list threshold the orgs are matched in memory; the page still starts at from.
        System.setProperty("orm.opt.in.enable", "true");
        System.setProperty("orm.opt.in.threshold", "2");
        assertEquals(List.of(a), orgService.getAuthorizedBizOrgIds(10L, "15", "ent", "view", "app", null, "number desc", 1, 5));
        // All-org permission of the user: every org of the function's view.
        PermissionServiceHelper.setUserHasPermOrgs(10L, new HasPermOrgResult(true, null));
        // With all-org permission, every org in view 01 comes back: A, B, R, and not C.
        assertEquals(List.of(a, b, r), orgService.getAuthorizedBizOrgIds(10L, "01", "ent", "view", "app", null, "", -1));

        // Admin orgs related to the current user's permitted org units; null without relations or with all orgs.
        assertNull(orgService.getAuthorizedAdminOrg());
        adminRelations();
        // Relations now exist, but the user still has all-org permission, so the result stays
        // null.
        assertNull(orgService.getAuthorizedAdminOrg());
        PermissionServiceHelper.setUserHasPermOrgs(10L, new HasPermOrgResult(false, List.of(c)));
        assertEquals(List.of(b, a), orgService.getAuthorizedAdminOrg());

        assertTrue(orgService.updateOrgPermission(r, a, "01", true));
        assertEquals(Set.of(a), PermissionServiceImpl.getAdminChargeOrgs("01").get(r));
        assertTrue(orgService.updateOrgPermission(r, a, "01", false));
        assertEquals(Set.of(), PermissionServiceImpl.getAdminChargeOrgs("01").get(r));

        // Harmless mistake: a user with no permission gets no orgs.
        assertTrue(orgService.getAuthorizedBizOrgIds(11L, "15", "ent", "view", "app", null, "number", -1).isEmpty());
    }

    /**
     * direct picks the side to read, "toorg" or "fromorg", as the tests below use it.
     */
    private OrgRelationParam param(String number, long orgId, String direct) {
        OrgRelationParam param = new OrgRelationParam();
        param.setNumber(number);
        param.setOrgId(orgId);
        param.setDirectViewType(direct);
        return param;
    }

    @Test
    void relationsLinkOrgsOfTwoFunctions() {
        tree();
        adminRelations();
        // Type T1 from org units (15) to administrative orgs (01): A -> R, A -> B (default), C -> B.
        save("bos_org_typerelation", "id", 77L, "number", "T1", "fromtype", "15", "totype", "01", "ispreset", true);
        save("bos_org_orgrelation", "typerelation", 77L, "fromorg", a, "toorg", r);
        save("bos_org_orgrelation", "typerelation", 77L, "fromorg", a, "toorg", b, "isdefaulttoorg", true);
        save("bos_org_orgrelation", "typerelation", 77L, "fromorg", c, "toorg", b);

        // C reaches A and B through the admin type, and the result here comes in number order.
        assertEquals(List.of(a, b), orgService.getAdminOrgRelation(List.of(c), true));
        // Reading back to from orgs, b maps only to c even though T1 holds A -> B. So only
        // ADMIN_RELATION rows count here.
        assertEquals(Map.of(a, Set.of(c), b, Set.of(c)), orgService.getAdminOrgRelationMap(List.of(a, b), false));

        // Default first, then by number; the org itself only when it has the target function.
        assertEquals(List.of(b, r), orgService.getAllToOrg("15", "01", a, false));
        assertEquals(List.of(b, r, a), orgService.getAllToOrg("15", "01", a, true));
        // C lacks view 01, so true appends nothing.
        assertEquals(List.of(b), orgService.getAllToOrg("15", "01", c, true));
        assertEquals(b, orgService.getToOrg("15", "01", a, false));
        // R has no outgoing T1 relation, so 0 means none.
        assertEquals(0L, orgService.getToOrg("15", "01", r, false));
        // B's from orgs under T1 are A and C, and B itself follows because it has view 15.
        assertEquals(List.of(a, c, b), orgService.getFromOrgs("01", b, "15", true));
        assertEquals(List.of(b), orgService.getBizRelationOrgIds(param("T1", c, "toorg")));

        // No default among B's from orgs: the first by number, or for a form value B itself.
        assertEquals(b, orgService.getDefaultOrgRelation(param("T1", a, "toorg")));
        // Neither A nor C is marked default toward B, so A wins by number.
        assertEquals(a, orgService.getDefaultOrgRelation(param("T1", b, "fromorg")));
        assertEquals(b, orgService.getOrgForFormDefValue(param("T1", b, "fromorg")));
        // A type given by number fills in its functions as one given by id does: C lacks the to function 01.
        assertEquals(0L, orgService.getOrgForFormDefValue(param("T1", c, "toorg")));

        Map<String, Object> relation = orgService.getOrgRelation(param("T1", a, "toorg"));
        assertEquals(List.of(b, r), relation.get("orgId"));
        assertEquals(List.of(Map.of("isDefault", true, "orgId", b), Map.of("isDefault", false, "orgId", r)),
            relation.get("data"));
        // r has no T1 relations, so it is missing from the result map, while c maps to b, which is
        // not default.
        OrgRelationParam multi = param("T1", 0, "toorg");
        multi.setOrgIds(List.of(a, c, r));
        assertEquals(Map.of(a, Map.of(b, Map.of("isDefault", true), r, Map.of("isDefault", false)),
            c, Map.of(b, Map.of("isDefault", false))), orgService.getMultiOrgRelation(multi));

        // Harmless mistakes: unknown type, no org, no param.
        assertTrue(orgService.getBizRelationOrgIds(param("XX", c, "toorg")).isEmpty());
        // Org id 0 gives both lists empty, not null.
        assertEquals(Map.of("orgId", List.of(), "data", List.of()), orgService.getOrgRelation(param("T1", 0, "toorg")));
        KDBizException e = assertThrows(KDBizException.class, () -> orgService.getMultiOrgRelation(null));
        // A null param throws, and the code M00014 leads the message.
        assertTrue(e.getMessage().startsWith("M00014"));
    }
}
