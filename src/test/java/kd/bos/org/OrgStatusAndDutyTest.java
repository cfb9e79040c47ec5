/*
 * Checks the org service's status and duty calls: enable and disable, freeze and unfreeze, adding,
 * deleting, enabling and disabling duties, and the HR flag. Each batch call takes a list of
 * OrgParam and writes success and a message back onto each param, so a bad entry fails alone while
 * the rest of the batch still goes through. Freeze calls are seen through the operations recorded
 * by OperationServiceHelper, and table effects through selectRows on t_org_org, t_org_structure
 * and its history. addOrgs clears the recorded operations after creating the orgs, so only the
 * calls under test show up.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.service.OrgService;
import kd.bos.org.service.common.OrgManagerUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Enable/disable, freeze/unfreeze, duties and the HR flag. */
class OrgStatusAndDutyTest extends OrgTestBase {
    private long root;
    private long a;
    private long b;

    /** Root R (views 01, 15, 16), A under R (01), B under R (01, 15, 16). */
    private void addOrgs() {
        root = add(newOrg("R", "Root", 0, "01", "15"));
        a = add(newOrg("A", "A", root, "01"));
        b = add(newOrg("B", "B", root, "01", "15"));
        // Org creation may record operations too. Clearing here keeps them out of operations().
        OperationServiceHelper.getExecutedOperations().clear();
    }

    private static OrgParam param(long id, String... views) {
        OrgParam param = new OrgParam();
        param.setId(id);
        if (views.length == 1 && views[0].length() == 2) {
            param.setDuty(views[0]);
        } else if (views.length > 0) {
            TreeMap<String, OrgDutyView> viewMap = new TreeMap<>();
            for (String view : views) {
                viewMap.put(view.substring(0, 2), new OrgDutyView(view.length() > 2 ? Long.parseLong(view.substring(3)) : 0));
            }
            param.setMultiViewMap(viewMap);
        }
        return param;
    }

    private static void assertFails(OrgParam param, String code) {
        assertFalse(param.isSuccess());
        // The message is passed as the assertion text, so a failure shows what the service
        // actually reported.
        assertTrue(param.getMsg().contains(code), param.getMsg());
    }

    /** "opKey entity ids variables" of each recorded operation, ids in ascending order. */
    private static List<String> operations() {
        List<String> ops = new ArrayList<>();
        for (Map<String, Object> op : OperationServiceHelper.getExecutedOperations()) {
            // Ids are parsed via toString and sorted, so the check holds whatever number type or
            // order the ids were recorded in.
            List<Long> ids = ((List<?>) op.get("ids")).stream().map(id -> Long.valueOf(id.toString())).sorted().toList();
            ops.add(op.get("opKey") + " " + op.get("entity") + " " + ids + " " + op.get("variables"));
        }
        return ops;
    }

    @Test
    void disableAndEnableOrgs() {
        addOrgs();
        OrgService service = (OrgService) orgService;
        OrgParam disableA = param(a);
        OrgParam disableB = param(b);
        OrgParam noId = param(0);
        OrgParam unknown = param(99);
        // Two valid params, one without an id (expected M00002) and one unknown id, are all sent
        // in one batch.
        service.disable(List.of(disableA, disableB, noId, unknown));
        assertTrue(disableA.isSuccess() && disableB.isSuccess());
        assertFails(noId, "M00002");
        assertFalse(unknown.isSuccess());
        // Only A and B are disabled, and the root keeps fenable 1.
        assertEquals(List.of(root + ",1", a + ",0", b + ",0"), selectRows("select fid, fenable from t_org_org order by fid"));

        OrgParam enableA = param(a);
        service.enable(List.of(enableA));
        assertTrue(enableA.isSuccess());
        assertEquals(List.of(a + ",1", b + ",0"), selectRows("select fid, fenable from t_org_org where fid <> ? order by fid", root));

        // Id 99 is unknown, yet A is still disabled, with disabler 10 and a disable date set.
        OrgManagerUtils.updateOrgEnable(List.of(a, 99L), false);
        assertEquals(List.of("0,10"), selectRows("select fenable, fdisablerid from t_org_org where fid = ? and fdisabledate is not null", a));
        OrgManagerUtils.updateOrgEnable(List.of(a, b), true);
        // Enabling resets the disabler to 0 and the disable date to null.
        assertEquals(List.of(a + ",1,0,null", b + ",1,0,null"),
            selectRows("select fid, fenable, fdisablerid, fdisabledate from t_org_org where fid <> ? order by fid", root));
    }

    @Test
    void freezeAndUnfreezeHandTheViewsToTheirOperations() {
        addOrgs();
        OrgService service = (OrgService) orgService;
        OrgParam freezeA = param(a);
        // A freezes without views and B with views 01 and 15, which drives the two different
        // operations expected below.
        OrgParam freezeB = param(b, "01", "15");
        OrgParam noId = param(0);
        OrgParam unknown = param(99);
        service.freeze(List.of(freezeA, freezeB, noId, unknown));
        assertTrue(freezeA.isSuccess() && freezeB.isSuccess());
        assertFails(noId, "M00002");
        assertFalse(unknown.isSuccess());
        // B's view 01 goes to the administrative freeze after its view 15 went to the business one.
        assertEquals(List.of("bizfreeze bos_org [" + b + "] {ishasright=true, skipCheckDataPermission=true, "
                + "skipCheckSpecialDataPermission=true, orgChangeRecordId=0, orgChangeOperationParam={\"" + b
                + "\":{\"15\":0}}, orgChangeSendMessageParam=false}",
            "freeze bos_adminorg [99, " + a + ", " + b + "] {ishasright=true, skipCheckDataPermission=true, "
                + "skipCheckSpecialDataPermission=true, doSyncToYunzhijiaOperation=false}"), operations());
        // The keys stay on the param after freeze, in sorted order.
        assertEquals(List.of("01", "15"), new ArrayList<>(freezeB.getMultiViewMap().keySet()));

        OperationServiceHelper.getExecutedOperations().clear();
        OrgParam unFreezeB = param(b, "15");
        // Unfreezing only view 15 records just the business unfreeze, with no administrative one.
        service.unFreeze(List.of(unFreezeB));
        assertTrue(unFreezeB.isSuccess());
        assertEquals(1, operations().size());
        assertTrue(operations().get(0).startsWith("bizunfreeze bos_org [" + b + "]"), operations().toString());
    }

    @Test
    void managerUtilsFreezeAndUnfreezeInView01WithSync() {
        addOrgs();
        List<String> errors = new ArrayList<>();
        // It returns true even though id 98 is unknown. The one failure lands in errors, and the
        // recorded operation carries the sync flag set to true, unlike service.freeze.
        assertTrue(OrgManagerUtils.freezeOrg(List.of(a, b, 98L), errors));
        assertEquals(1, errors.size());
        assertEquals("freeze bos_adminorg [98, " + a + ", " + b + "] {ishasright=true, skipCheckDataPermission=true, "
            + "skipCheckSpecialDataPermission=true, doSyncToYunzhijiaOperation=true}", operations().get(0));

        OperationServiceHelper.getExecutedOperations().clear();
        assertEquals("", OrgManagerUtils.unFreeze(List.of(a, b)));
        // An unknown id gives a non-empty message. The empty string means success.
        assertFalse(OrgManagerUtils.unFreeze(List.of(98L)).isEmpty());
        // Index 0 is still the a, b call, because it was recorded before the call for 98.
        assertTrue(operations().get(0).startsWith("unfreeze bos_adminorg [" + a + ", " + b + "]"), operations().toString());
        assertEquals("", OrgManagerUtils.unFreeze(List.of()));
    }

    @Test
    void addAndDeleteDuties() {
        addOrgs();
        OrgParam addA = param(a, "15:" + root);
        OrgParam unknown = param(99, "15:" + root);
        OrgParam noView = param(b);
        orgService.addDuty(List.of(addA, unknown, noView));
        assertTrue(addA.isSuccess());
        assertFails(unknown, "M00058");
        assertFails(noView, "M00002");
        // A now has a row for view 01 (stored as view id 1) and a row for view 15, both under
        // root.
        assertEquals(List.of(root + ",1", root + ",15"), selectRows("select fparentid, fviewid from t_org_structure where forgid = ? order by fid", a));

        OrgParam deleteA = param(a, "15");
        OrgParam deleteB = param(b, "15", "16");
        // B loses views 15 and 16 in one param, leaving each org with its view 1 row only.
        orgService.deleteDuty(List.of(deleteA, deleteB));
        assertTrue(deleteA.isSuccess() && deleteB.isSuccess());
        assertEquals(List.of(a + ",1", b + ",1"),
            selectRows("select forgid, fviewid from t_org_structure where forgid <> ? order by fid", root));
    }

    @Test
    void disableAndEnableDutiesAndTheHrFlag() {
        addOrgs();
        OrgParam disableB = param(b, "15");
        OrgParam disableA = param(a, "01");
        OrgParam noRow = param(a, "16");
        OrgParam noDuty = param(b);
        OrgApiResult result = orgService.disableDuty(List.of(disableB, disableA, noRow, noDuty));
        assertTrue(disableB.isSuccess() && disableA.isSuccess());
        // A has no view 16 row, so M00016 is expected; with no view given at all, M00015 is
        // expected.
        assertFails(noRow, "M00016");
        assertFails(noDuty, "M00015");
        // The result holds one entry per param, including the failed ones.
        assertEquals(4, result.getResultList().size());
        OrgParam enableB = param(b, "15");
        orgService.enableDuty(List.of(enableB));
        assertTrue(enableB.isSuccess());
        // A's view 01 stays disabled, and re-enabling B's 15 leaves all of B's rows enabled.
        assertEquals(List.of(a + ",1,0", b + ",1,1", b + ",15,1", b + ",16,1"),
            selectRows("select forgid, fviewid, fenable from t_org_structure where forgid <> ? order by fid", root));

        OrgParam hrA = param(a);
        OrgParam hrB = param(b);
        OrgParam hrUnknown = param(99);
        orgService.enableHR(List.of(hrA, hrB, hrUnknown));
        assertTrue(hrA.isSuccess() && hrB.isSuccess());
        // An unknown id fails with M00062, while A and B succeed.
        assertFails(hrUnknown, "M00062");
        orgService.disableHR(List.of(param(b)));
        // Only view 01 carries the flag.
        assertEquals(List.of(a + ",1,1", b + ",1,0", b + ",15,0", b + ",16,0"),
            selectRows("select forgid, fviewid, fishr from t_org_structure where forgid <> ? order by fid", root));
        // The structure history records each change of the flag.
        assertEquals(List.of(a + ",1", b + ",1", b + ",0"),
            selectRows("select forgid, fishr from t_org_structure_history where fviewid = 1 order by fid"));
    }

    @Test
    void enableDutyFailsEmptyListsAndRowsAlreadyInThatState() {
        addOrgs();
        // An empty list fails the whole result with M00014.
        OrgApiResult empty = orgService.enableDuty(List.of());
        assertFalse(empty.isSuccess());
        assertTrue(empty.getErrorMsg().startsWith("M00014"), empty.getErrorMsg());

        OrgParam enabled = param(a, "01");
        orgService.enableDuty(List.of(enabled));
        // A's view 01 is already enabled, so the param fails and no operation is recorded.
        assertFalse(enabled.isSuccess());
        assertTrue(operations().isEmpty());
    }
}
