/*
 * Tests add, addRoot, addDutyRoot, addByFullname, update and delete through the org service
 * against the org tables. Each test builds a small tree with the base class helpers, then checks
 * the status and message left on each OrgParam and the rows in t_org_org, t_org_structure and the
 * history tables. Batch calls are expected to handle each param on its own: a bad param fails with
 * a message code while the others in the same list are still stored or changed.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.org.model.OrgParam;

/** Add, update and delete, through IOrgService as the host calls it. */
class OrgAddUpdateDeleteTest extends OrgTestBase {

    /** Structure rows of one org as "parent,view", in row order. */
    private static List<String> structure(long orgId) {
        // The assertions compare ordered lists, so the rows are ordered by fid rather than left to
        // the database.
        return selectRows("select fparentid, fviewid from t_org_structure where forgid = ? order by fid", orgId);
    }

    private static OrgParam idParam(long id) {
        OrgParam param = new OrgParam();
        param.setId(id);
        return param;
    }

    private static void assertFails(OrgParam param, String code) {
        assertFalse(param.isSuccess());
        // The message is passed as the failure text, so a mismatch shows which message came back
        // instead.
        assertTrue(param.getMsg().contains(code), param.getMsg());
    }

    @Test
    void addStoresOrgsWithViewsParentsAndCustomIds() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        OrgParam a = newOrg("A", "A", root, "01");
        a.setCustomOrgId(5000L);
        // Listed before its parent, which gets its id from this batch.
        OrgParam a1 = newOrg("A1", "A1", 5000L, "01");
        OrgParam b = newOrg("B", "B", root, "15");
        OrgParam unknownParent = newOrg("C", "C", 77L, "01");
        // The child is listed before its parent and the unknown parent comes last. The batch must
        // therefore resolve custom id 5000 from within the list, and fail only the param whose
        // parent, 77, exists nowhere.
        orgService.add(List.of(a1, a, b, unknownParent));

        assertTrue(a.isSuccess() && a1.isSuccess() && b.isSuccess());
        assertEquals(5000L, a.getId());
        assertFails(unknownParent, "M00058");
        // View number "01" is stored as view id 1. The root placed in "01" and "15" also gets a
        // view 16 row, and each of these rows has parent 0.
        assertEquals(List.of("0,1", "0,15", "0,16"), structure(root));
        assertEquals(List.of(root + ",1"), structure(5000L));
        assertEquals(List.of("5000,1"), structure(a1.getId()));
        // A business org also gets view 16, under the parent of its view 15.
        assertEquals(List.of(root + ",15", root + ",16"), structure(b.getId()));
        assertEquals(List.of("A", "A1", "B", "R"), selectRows("select fnumber from t_org_org order by fnumber"));
        // The module reads the same rows.
        assertEquals(List.of(5000L, root, a1.getId()),
            orgService.getAllOrgByViewNumber("01", true).stream().sorted().toList());
    }

    @Test
    void addFailsBadParamsAndStoresTheRest() {
        long root = add(newOrg("R", "Root", 0, "01"));
        OrgParam noView = newOrg("N", "N", root);
        OrgParam unknownView = newOrg("V", "V", root, "99");
        OrgParam first = newOrg("F", "F", root, "01");
        first.setCustomOrgId(6000L);
        first.setOrgPatternId(7L);
        OrgParam sameCustomId = newOrg("S", "S", root, "01");
        sameCustomId.setCustomOrgId(6000L);
        OrgParam storedCustomId = newOrg("T", "T", root, "01");
        storedCustomId.setCustomOrgId(root);
        OrgParam unknownPattern = newOrg("P", "P", root, "01");
        unknownPattern.setOrgPatternId(99L);
        orgService.add(List.of(noView, unknownView, first, sameCustomId, storedCustomId, unknownPattern));

        assertFails(noView, "M00002");
        assertFails(unknownView, "M00016");
        assertFails(sameCustomId, "M00018");
        // A custom id is rejected both when another param in the batch claims it and when a stored
        // org already has it, here the root's own id.
        assertFails(storedCustomId, "M00018");
        assertFails(unknownPattern, "M00019");
        assertTrue(first.isSuccess(), first.getMsg());
        // Only F and the root reach t_org_org. F keeps custom id 6000 and pattern 7, and the root
        // shows pattern 0 because none was set.
        assertEquals(List.of("6000,F,7", root + ",R,0"), selectRows("select fid, fnumber, forgpatternid from t_org_org order by fid"));
    }

    @Test
    void addRootAndAddDutyRoot() {
        OrgParam noName = new OrgParam();
        noName.setDuty("15");
        // A root without a name fails before anything is stored.
        orgService.addRoot(noName);
        assertFails(noName, "M00004");

        OrgParam rootParam = newOrg("R", "Root", 0, "15");
        orgService.addRoot(rootParam);
        long root = rootParam.getId();
        assertTrue(rootParam.isSuccess() && root > 0);
        assertEquals(root, orgService.getRootOrgId());

        // A view root without an id goes to the root org.
        OrgParam adminRoot = new OrgParam();
        adminRoot.setDuty("01");
        OrgParam unknownView = new OrgParam();
        unknownView.setDuty("99");
        orgService.addDutyRoot(adminRoot);
        orgService.addDutyRoot(unknownView);
        assertEquals(root, adminRoot.getId());
        assertFails(unknownView, "M00016");
        // The root was first added in view 15, which also gave it view 16. addDutyRoot then adds
        // its view 1 row, so all three rows have parent 0 in this order.
        assertEquals(List.of("0,15", "0,16", "0,1"), structure(root));

        long a = add(newOrg("A", "A", root, "01"));
        OrgParam otherRoot = idParam(a);
        otherRoot.setName("Other");
        // An id that belongs to a non-root org is rejected. A param with no id renames the
        // existing root, and the grouped count shows one org, still numbered R, carrying the new
        // name.
        orgService.addRoot(otherRoot);
        assertFails(otherRoot, "M00021");
        OrgParam rename = new OrgParam();
        rename.setName("Root 2");
        orgService.addRoot(rename);
        assertTrue(rename.isSuccess());
        assertEquals(List.of("R,1"), selectRows("select fnumber, count(*) from t_org_org where fname like '%Root 2%' group by fnumber"));
    }

    @Test
    void addByFullnameAddsAParentAndItsChildFromOneList() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        OrgParam x = newOrg("X", "X", root, "01");
        x.setFullname("Root_X");
        OrgParam x1 = new OrgParam();
        x1.setNumber("X1");
        x1.setFullname("Root_X_X1");
        OrgParam noParent = new OrgParam();
        noParent.setNumber("Y1");
        noParent.setFullname("Root_Y_Y1");
        // The child X1 comes before its parent X, and X1 carries only a full name. Its parent must
        // be found through the prefix "Root_X" within the same batch. Y1's prefix "Root_Y" matches
        // nothing.
        orgService.addByFullname(List.of(x1, noParent, x));

        assertTrue(x.isSuccess() && x1.isSuccess(), x1.getMsg());
        assertEquals(List.of(x.getId() + ",1"), structure(x1.getId()));
        // Names are stored as localized JSON; X1's name matches the last segment of its full name.
        assertEquals(List.of("X1,{\"zh_CN\":\"X1\"}"), selectRows("select fnumber, fname from t_org_org where fid = ?", x1.getId()));
        assertFails(noParent, "M00116");
        // The failed param leaves no row behind.
        assertEquals(List.of(), selectRows("select fid from t_org_org where fnumber = 'Y1'"));
    }

    @Test
    void addByFullnameCreatesAMissingRootInView01() {
        OrgParam a = new OrgParam();
        a.setNumber("A");
        a.setFullname("Root_A");
        OrgParam b = new OrgParam();
        b.setNumber("B");
        b.setFullname("Root_A_B");
        // No org exists yet, so the first segment "Root" must be created as the root of view 01,
        // with A and B chained below it.
        orgService.addByFullname(List.of(a, b));

        assertTrue(a.isSuccess() && b.isSuccess(), a.getMsg() + b.getMsg());
        // Levels count from 1 at the root, and only B, the deepest org, is a leaf.
        assertEquals(List.of("1,Root,1,0", "1,Root_A,2,0", "1,Root_A_B,3,1"),
            selectRows("select fviewid, ffullname, flevel, fisleaf from t_org_structure order by flevel"));
        assertEquals(List.of(a.getId() + ""), selectRows("select fparentid from t_org_structure where forgid = ?", b.getId()));
    }

    @Test
    void updateChangesStoredOrgs() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long a = add(newOrg("A", "A", root, "01"));
        long b = add(newOrg("B", "B", root, "01"));
        OrgParam rename = idParam(a);
        rename.setName("A2");
        // A param carrying B's id with a new number and parent A both renumbers B and moves it
        // under A.
        OrgParam move = newOrg("B2", "B", a, "01");
        move.setId(b);
        OrgParam unknown = idParam(88L);
        unknown.setName("X");
        orgService.update(List.of(rename, move, unknown));
        OrgParam single = idParam(root);
        single.setNumber("R2");
        orgService.update(single);

        assertTrue(rename.isSuccess() && move.isSuccess() && single.isSuccess());
        assertFails(unknown, "M00058");
        // The map strips the localized JSON wrapper from names so that plain text is compared.
        assertEquals(List.of(root + ",R2,Root", a + ",A,A2", b + ",B2,B"),
            selectRows("select fid, fnumber, fname from t_org_org order by fid").stream()
                .map(r -> r.replaceAll("\\{\"zh_CN\":\"(.*)\"}", "$1")).toList());
        assertEquals(List.of(a + ",1"), structure(b));
    }

    @Test
    void deleteRemovesOrgsWithoutChildrenAndMarksTheirParentsLeaf() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long a = add(newOrg("A", "A", root, "15"));
        long a1 = add(newOrg("A1", "A1", a, "15"));
        long b = add(newOrg("B", "B", root, "15"));
        OrgParam noId = new OrgParam();
        OrgParam unknown = idParam(99L);
        OrgParam delA1 = idParam(a1);
        OrgParam delB = idParam(b);
        // One batch holds a leaf, a childless org, a param without an id and an unknown id.
        orgService.delete(List.of(delA1, delB, noId, unknown));

        assertTrue(delA1.isSuccess() && delB.isSuccess());
        assertFails(noId, "M00088");
        assertFails(unknown, "M00058");
        assertEquals(List.of(root + "", a + ""), selectRows("select fid from t_org_org order by fid"));
        // Deleting an org also removes all of its structure rows, in every view.
        assertEquals(List.of(), selectRows("select fid from t_org_structure where forgid in (?, ?)", a1, b));
        // A has no child left in views 15 and 16; the root keeps A there.
        assertEquals(List.of(root + ",1,1", root + ",15,0", root + ",16,0", a + ",15,1", a + ",16,1"),
            selectRows("select forgid, fviewid, fisleaf from t_org_structure order by forgid, fviewid"));
        // The history of the deleted orgs as they were, in its own transaction.
        assertEquals(List.of(a1 + ",A1", b + ",B"), selectRows("select forgid, fnumber from t_org_org_history order by forgid"));
        assertEquals(List.of(a1 + ",15", a1 + ",16", b + ",15", b + ",16"),
            selectRows("select forgid, fviewid from t_org_structure_history order by forgid, fviewid"));

        // The history stays when the caller's transaction is rolled back.
        long c = add(newOrg("C", "C", root, "15"));
        // Delete runs inside a required transaction that is then rolled back. The org rows come
        // back, but the history row written in its own transaction remains.
        TXHandle tx = TX.required();
        orgService.delete(List.of(idParam(c)));
        tx.markRollback();
        tx.close();
        // Three orgs remain: the root, A and the restored C.
        assertEquals(3, selectRows("select fid from t_org_org").size());
        assertEquals(List.of(c + ",C"), selectRows("select forgid, fnumber from t_org_org_history where forgid = ?", c));
    }

    @Test
    void deleteKeepsOrgsWithChildrenOrTheAdministrativeFlag() {
        long root = add(newOrg("R", "Root", 0, "01", "15"));
        long a = add(newOrg("A", "A", root, "15"));
        add(newOrg("A1", "A1", a, "15"));
        // An org in view 01 carries the administrative flag of its duty.
        long d = add(newOrg("D", "D", root, "01"));
        OrgParam parent = idParam(a);
        OrgParam administrative = idParam(d);
        // A still has A1 below it, and D carries the administrative flag. Both deletes are refused
        // and all four orgs remain.
        orgService.delete(List.of(parent, administrative));

        assertFails(parent, "M00131");
        assertFails(administrative, "M00089");
        assertEquals(4, selectRows("select fid from t_org_org").size());
    }
}
