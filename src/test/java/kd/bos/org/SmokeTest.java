package kd.bos.org;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.org.model.OrgParam;

class SmokeTest extends OrgTestBase {
    @Test
    void addRootAndChild() {
        OrgParam root = newOrg("R", "Root", 0, "01", "15");
        long rootId = add(root);
        assertTrue(root.isSuccess(), root.getMsg());
        OrgParam child = newOrg("A", "Child A", rootId, "01");
        long childId = add(child);
        assertTrue(child.isSuccess(), child.getMsg());
        List<Long> all = orgService.getAllOrgByViewNumber("01", true);
        System.out.println("all=" + all + " root=" + rootId + " child=" + childId);
        assertTrue(all.contains(childId));
        System.out.println("subs=" + orgService.getAllSubordinateOrgs("01", List.of(rootId), false));
    }
}
