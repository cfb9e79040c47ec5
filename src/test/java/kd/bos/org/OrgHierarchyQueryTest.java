/*
 * Checks the hierarchy and business-org queries of the org service on a five-org tree that tree()
 * adds. Hierarchy queries are asserted with and without disabled or frozen orgs, which the test
 * sets by writing t_org_org and t_org_structure directly. The business-org queries select the orgs
 * flagged for a function view, here those having view 01, and cover their paging and ordering.
 * Unordered results go through the set helpers, while results whose order matters are compared as
 * lists.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgQueryType;
import kd.bos.orm.query.QFilter;

/** Hierarchy queries and business-org queries, on a small tree added through IOrgService. */
class OrgHierarchyQueryTest extends OrgTestBase {
    /**
     * These are the ids set by tree(); each test must call tree() before reading them.
     */
    private long r, a, b, a1, c;

    private long org(String number, long parentId, String... views) {
        OrgParam param = newOrg(number, number, parentId, views);
        long id = add(param);
        assertTrue(id > 0, param.getMsg());
        return id;
    }

    /** R with children A and B, A1 under A, all in 01 and 15; C under B in 15 only. */
    private void tree() {
        r = org("R", 0, "01", "15");
        a = org("A", r, "01", "15");
        b = org("B", r, "01", "15");
        a1 = org("A1", a, "01", "15");
        // C exists only in view 15, so no query in 01 ever returns it.
        c = org("C", b, "15");
    }

    /**
     * Copies a result into a set, so that order and duplicates are ignored.
     */
    private static Set<Long> set(Collection<Long> ids) {
        return new HashSet<>(ids);
    }

    /**
     * Set.of throws on duplicate arguments, so every id passed must be distinct.
     */
    private static Set<Long> set(Long... ids) {
        return Set.of(ids);
    }

    @Test
    void hierarchyQueriesWalkTheTree() {
        tree();
        // Disables A1 in place; its structure rows stay.
        DB.executeBatch(DBRoute.basedata, "update t_org_org set fenable = '0' where fid = ?",
            List.<Object[]>of(new Object[] {a1}));

        assertEquals(r, orgService.getRootOrgId());
        // The unknown view 99 is left out of the map instead of being mapped to 0.
        assertEquals(Map.of(1L, r, 15L, r), orgService.getRootOrgId(List.of(1L, 15L, 99L)));

        // All orgs of a view: disabled ones only when asked for.
        assertEquals(set(r, a, b), set(orgService.getAllOrg("01")));
        // A1 appears only when disabled orgs are asked for; in view 15 with false, it is left out.
        assertEquals(set(r, a, b, a1), set(orgService.getAllOrgByViewId(1L, true)));
        assertEquals(set(r, a, b, c), set(orgService.getAllOrgByViewNumber("15", false)));

        // Descendants at any depth, in one view.
        assertEquals(set(a, b), set(orgService.getAllSubordinateOrgs("01", List.of(r), false)));
        // The fourth argument also lets the disabled A1 through.
        assertEquals(set(a, b, a1), set(orgService.getAllSubordinateOrgs("01", List.of(r), false, true)));
        // With the flag true the starting org is included, giving B and C.
        assertEquals(set(b, c), set(orgService.getAllSubordinateOrgs(15L, List.of(b), true)));
        assertEquals(set(a, a1), set(orgService.getAllSubordinateOrgs(15L, List.of(a), true, true)));
        Map<Long, List<Long>> subMap = orgService.getAllSubordinateOrgMap("15", List.of(r, b), false);
        assertEquals(set(a, b, c), set(subMap.get(r)));
        // With false, B's own list holds only its descendant C.
        assertEquals(List.of(c), subMap.get(b));
        // A's only descendant, A1, is disabled, so with the flag true A maps to itself alone.
        assertEquals(Map.of(a, List.of(a)), orgService.getAllSubordinateOrgMap(1L, List.of(a), true));

        // Superiors, root first.
        assertEquals(List.of(r, a), orgService.getAllSuperiorOrgs("01", a1));
        assertEquals(Map.of(c, List.of(r, b), r, List.of()), orgService.getAllSuperiorOrgs("15", List.of(c, r)));
        // A blank view number still resolves, and R has no parent, so it maps to 0.
        assertEquals(Map.of(a1, a, r, 0L), orgService.getDirectSuperiorOrg("", List.of(a1, r)));
        assertTrue(orgService.isParentOrg("01", r, a1));
        assertFalse(orgService.isParentOrg("01", a, b));

        assertEquals(set(a, b), set(orgService.getOrgByLevel("01", 2, false, false)));
        // Level 3 with the flag true returns the disabled A1.
        assertEquals(List.of(a1), orgService.getOrgByLevel("01", 3, true, false));
        // With both flags true, the disabled A1 is dropped; with both false, it is kept. C has no
        // view-1 row and is dropped either way.
        assertEquals(List.of(a), orgService.filterOrg(List.of(a, a1, c), 1L, true, true));
        assertEquals(set(a, a1), set(orgService.filterOrg(List.of(a, a1, c), 1L, false, false)));

        // C is not in 01: its nearest department-view superior there is B; A is in 01 itself.
        assertEquals(b, orgService.getParentIdBySelfOrOrgUnitView(c, "01"));
        assertEquals(a, orgService.getParentIdBySelfOrOrgUnitView(a, 1L));

        List<Long> superiors = new ArrayList<>();
        // An empty string return means success, and the superiors are added to the list that was
        // passed in.
        assertEquals("", orgService.getOrg(a1, 10L, OrgQueryType.ALL_SUPERIOR_OF_ORG, superiors));
        assertEquals(set(r, a), set(superiors));

        // Harmless mistakes: blank or unknown view, empty list, no query type.
        assertTrue(orgService.getAllOrg("").isEmpty());
        assertTrue(orgService.getAllSubordinateOrgs("XX", List.of(r), true).isEmpty());
        assertTrue(orgService.getAllSubordinateOrgMap("01", List.of(), true).isEmpty());
        List<Long> none = new ArrayList<>();
        // A null query type returns a non-empty message and leaves the list untouched.
        assertFalse(orgService.getOrg(a1, 10L, null, none).isEmpty());
        assertTrue(none.isEmpty());

        // Frozen in view 01 only: the view and freeze conditions hold on one structure row.
        DB.executeBatch(DBRoute.basedata, "update t_org_structure set fisfreeze = '1' where forgid = ? and fviewid = 1",
            List.<Object[]>of(new Object[] {a}));
        // A's view-1 row is frozen, which removes it there, while its unfrozen view-15 row keeps
        // it.
        assertEquals(List.of(), orgService.filterOrg(List.of(a), 1L, false, true));
        assertEquals(List.of(a), orgService.filterOrg(List.of(a), 15L, false, true));
    }

    @Test
    void businessOrgQueriesUseTheFunctionsFlag() {
        tree();
        // View 01 is flagged by fisadministrative; 15 has no flag property, so its filter is null.
        assertEquals("fisadministrative", orgService.getBizOrgPropertyName("01"));
        assertEquals("", orgService.getBizOrgPropertyName("15"));
        assertNull(orgService.getBizOrgFilter("15"));
        assertNotNull(orgService.getBizOrgFilter("01"));

        // Flagged orgs only (those with view 01), by number unless ordered otherwise.
        assertEquals(List.of(a, a1, b, r), orgService.getBizOrgIds("01"));
        assertEquals(List.of(r, b), orgService.getBizOrgIds("01", null, "number desc", 2));
        // The filter removes R, leaving A, A1, B in number order; the arguments 1 and 1 skip one
        // row and take one, which gives A1.
        assertEquals(List.of(a1), orgService.getBizOrgIds("01", new QFilter("number", "!=", "R"), "", 1, 1));
        DynamicObjectCollection top = orgService.getBizOrgs("01", null, "id,number", "number desc", 1);
        assertEquals(1, top.size());
        assertEquals("R", top.get(0).getString("number"));
        // Skipping one row by number leaves A1, B, R; the first two are checked.
        DynamicObjectCollection page = orgService.getBizOrgs("01", null, "id,number", "number", 1, 5);
        assertEquals(List.of(a1, b), List.of(page.get(0).getLong("id"), page.get(1).getLong("id")));
        DynamicObject bizOrg = orgService.getBizOrg(a, "01");
        assertEquals(a, bizOrg.getLong("id"));
        // C has no row in view 01, so it is no business org there.
        assertNull(orgService.getBizOrg(c, "01"));

        // Duty: the org has a structure row in the view.
        assertTrue(orgService.checkOrgFunction(a, "01"));
        assertFalse(orgService.checkOrgFunction(c, "01"));
        assertEquals(List.of(a, b), orgService.filterOrgDuty(List.of(c, b, a), "01"));

        // Harmless mistakes: blank function, empty list, unknown view (input returned unfiltered).
        assertNull(orgService.getBizOrg(a, ""));
        assertEquals("", orgService.getBizOrgPropertyName(""));
        assertTrue(orgService.filterOrgDuty(List.of(), "01").isEmpty());
        // An unknown view returns the input list unfiltered, including C.
        assertEquals(List.of(a, c), orgService.filterOrgDuty(List.of(a, c), "XX"));
    }
}
