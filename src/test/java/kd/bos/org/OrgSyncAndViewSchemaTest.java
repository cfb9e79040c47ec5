/*
 * Checks view schemas through the org service (save, update, enable, delete, and the view and biz
 * lookups), the view id resolved for a form, and batch syncs of HR orgs. storedSchemas and
 * countOrgs read the tables straight through DB, so each check sees stored rows, not what the
 * service returned. The batch-sync tests expect a failed entry to roll back the whole batch,
 * including the schema and any orgs added earlier in the same call.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.org.model.BizViewQueryParam;
import kd.bos.org.model.OperationType;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Batch sync from HR and view schemas through IOrgService.
 */
class OrgSyncAndViewSchemaTest extends OrgTestBase {

    private static ViewSchemaParam schema(long customId, String number, String viewType, long viewTypeId) {
        ViewSchemaParam param = new ViewSchemaParam();
        param.setCustomId(customId);
        param.setNumber(number);
        param.setName(number + " view");
        param.setViewType(viewType);
        param.setViewTypeId(viewTypeId);
        return param;
    }

    /** "number treetype treetypeid enable status" of each stored schema with an id from 100, by id. */
    private static List<String> storedSchemas() {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("", DBRoute.basedata, "SELECT fnumber, ftreetype, ftreetypeid, fenable,"
                + " fstatus FROM t_org_viewschema WHERE fid >= ? ORDER BY fid", new Object[] {100L})) {
            for (Row row : ds) {
                rows.add(row.getString("fnumber") + " " + row.getString("ftreetype") + " " + row.getLong("ftreetypeid")
                    + " " + row.getString("fenable") + " " + row.getString("fstatus"));
            }
        }
        return rows;
    }

    private static int countOrgs() {
        try (DataSet ds = DB.queryDataSet("", DBRoute.basedata, "SELECT fid FROM t_org_org", new Object[0])) {
            // The row is not read; the loop only counts rows across every org in t_org_org.
            int count = 0;
            for (Row row : ds) {
                count++;
            }
            return count;
        }
    }

    /**
     * Returns the same param, so a type can be set inline in a List.of.
     */
    private static OrgParam op(OrgParam param, OperationType type) {
        param.setOperationType(type);
        return param;
    }

    @Test
    void saveOrgViewSchemaStoresTheResolvedBusinessType() {
        // The first save names the type by number "15", and the second names it only by id 16.
        // Both are stored with type number and id filled in, as "15 15" and "16 16".
        OrgApiResult byNumber = orgService.saveOrgViewSchema(schema(101, "V1", "15", 0));
        OrgApiResult byId = orgService.saveOrgViewSchema(schema(102, "V2", null, 16));
        assertTrue(byNumber.isSuccess(), byNumber.getErrorMsg());
        assertTrue(byId.isSuccess(), byId.getErrorMsg());
        assertEquals(102L, byId.getId());
        assertEquals("V2", byId.getNumber());
        assertEquals(List.of("V1 15 15 1 C", "V2 16 16 1 C"), storedSchemas());

        // Type 99 is unknown, so M00022 comes back and no row is stored.
        OrgApiResult unknownType = orgService.saveOrgViewSchema(schema(103, "V3", "99", 0));
        assertFalse(unknownType.isSuccess());
        assertTrue(unknownType.getErrorMsg().startsWith("M00022"), unknownType.getErrorMsg());
        assertEquals(2, storedSchemas().size());
    }

    @Test
    void saveOrgViewSchemaUpdatesOnlyWhatIsGiven() {
        orgService.saveOrgViewSchema(schema(101, "V1", "15", 0));
        // Only the view type changes. The null number and name keep V1 and "V1 view" on the stored
        // row.
        ViewSchemaParam update = schema(0, null, "16", 0);
        update.setId(101);
        update.setName(null);
        OrgApiResult updated = orgService.saveOrgViewSchema(update);
        assertTrue(updated.isSuccess(), updated.getErrorMsg());
        assertEquals("V1", updated.getNumber());
        assertEquals("V1 view", updated.getName());
        assertEquals(List.of("V1 16 16 1 C"), storedSchemas());

        update.setId(999);
        // Id 999 does not exist, so M00062 is expected.
        assertTrue(orgService.saveOrgViewSchema(update).getErrorMsg().startsWith("M00062"));
        // A new save reusing custom id 101 yields M00018, which sits inside the message, not at
        // its start.
        assertTrue(orgService.saveOrgViewSchema(schema(101, "V9", "15", 0)).getErrorMsg().contains("M00018"));
        // Neither a type number nor a type id is given, so M00001 is expected.
        assertTrue(orgService.saveOrgViewSchema(schema(104, "V4", null, 0)).getErrorMsg().startsWith("M00001"));
        assertTrue(orgService.saveOrgViewSchema(null).getErrorMsg().startsWith("M00014"));
        assertEquals(List.of("V1 16 16 1 C"), storedSchemas());
    }

    @Test
    void enableAndDeleteOrgViewSchemas() {
        orgService.saveOrgViewSchema(schema(101, "V1", "15", 0));
        orgService.saveOrgViewSchema(schema(102, "V2", "16", 0));
        orgService.saveOrgViewSchema(schema(103, "V3", "16", 0));
        // Only 101 and 102 are disabled, and 103 keeps fenable 1.
        OrgApiResult disabled = orgService.enableOrgViewSchema(List.of(101L, 102L), false);
        assertTrue(disabled.isSuccess(), disabled.getErrorMsg());
        assertEquals(List.of("V1 15 15 0 C", "V2 16 16 0 C", "V3 16 16 1 C"), storedSchemas());
        assertTrue(orgService.enableOrgViewSchema(List.of(102L), true).isSuccess());

        OrgApiResult deleted = orgService.deleteOrgViewSchema(List.of(101L, 103L));
        assertTrue(deleted.isSuccess(), deleted.getErrorMsg());
        assertEquals(List.of("V2 16 16 1 C"), storedSchemas());

        // An empty id list fails with M00014; the unknown id 999 on the next line fails as well.
        assertTrue(orgService.deleteOrgViewSchema(new ArrayList<>()).getErrorMsg().startsWith("M00014"));
        assertFalse(orgService.enableOrgViewSchema(List.of(999L), true).isSuccess());
        assertEquals(List.of("V2 16 16 1 C"), storedSchemas());
    }

    @Test
    void getViewAndGetBizListByNumberWithTheirOptions() {
        orgService.saveOrgViewSchema(schema(101, "02", "15", 0));
        // This disables preset schema 15, not the custom one saved above.
        orgService.enableOrgViewSchema(List.of(15L), false);
        Map<Object, DynamicObject> all = orgService.getView(null);
        assertEquals(List.of(1L, 101L, 15L, 16L), new ArrayList<>(all.keySet()));
        BizViewQueryParam query = new BizViewQueryParam();
        query.setOnlyEnable(true);
        query.setOnlyDefault(true);
        assertEquals(List.of(1L, 16L), new ArrayList<>(orgService.getView(query).keySet()));

        // Custom schema 101 does not appear among the biz entries.
        assertEquals(List.of(1L, 15L, 16L), new ArrayList<>(orgService.getBiz(null).keySet()));
        BizViewQueryParam bizQuery = new BizViewQueryParam();
        bizQuery.setCategory("1");
        assertEquals(List.of(1L), new ArrayList<>(orgService.getBiz(bizQuery).keySet()));
        // The custom filter applies on top of category "1", which leaves nothing.
        bizQuery.setCustomFilter(new QFilter("fnumber", "=", "15"));
        assertTrue(orgService.getBiz(bizQuery).isEmpty());
    }

    @Test
    void getOrgViewIdByFormIdFollowsTheFormsAppAndCloud() {
        DynamicObject cloud = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
        cloud.set("id", "C1");
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", "A1");
        app.set("bizcloud", "C1");
        app.set("orgfunc", "15");
        app.set("view", 15L);
        DynamicObject app2 = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app2.set("id", "A2");
        app2.set("bizcloud", "C1");
        app2.set("orgfunc", "16");
        app2.set("view", 16L);
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        form.set("id", "F1");
        form.set("number", "sal_order");
        form.set("bizapp", "A2");
        // Form sal_order belongs to app A2, with function 16. App A1, with function 15, sits in
        // the same cloud C1.
        SaveServiceHelper.save(new DynamicObject[] {cloud, app, app2, form});

        // Function 15 still resolves to view 15, through the cloud's other app A1, not the form's
        // own app.
        assertEquals(15L, orgService.getOrgViewIdByFormId("15", "sal_order"));
        assertEquals(16L, orgService.getOrgViewIdByFormId("16", "sal_order"));
        // A null function or an unknown form falls back to view 1.
        assertEquals(1L, orgService.getOrgViewIdByFormId(null, "sal_order"));
        assertEquals(1L, orgService.getOrgViewIdByFormId("15", "no_such_form"));
    }

    @Test
    void batchSyncHRViewSchemaAndOrgSavesTheSchemaAndItsOrgs() {
        long rootId = add(newOrg("R", "Root", 0, "01"));
        OrgParam hrRoot = op(newOrg("H1", "HR root", 0, "HR"), OperationType.add);
        // Gives the existing root the HR duty, so two orgs are in view HR afterwards.
        OrgParam addDuty = op(new OrgParam(), OperationType.addDuty);
        addDuty.setId(rootId);
        addDuty.setDuty("HR");
        OrgApiResult result = orgService.batchSyncHRViewSchemaAndOrg(schema(101, "HR", "15", 0),
            List.of(hrRoot, addDuty));
        assertTrue(result.isSuccess(), result.getErrorMsg() + result.getResultList());
        assertEquals(List.of("HR 15 15 1 C"), storedSchemas());
        assertEquals(2, orgService.getAllOrgByViewNumber("HR", true).size());

        // Parent 999 does not exist, which should fail this entry with M00058.
        OrgParam badParent = op(newOrg("H2", "HR child", 999, "HR2"), OperationType.add);
        OrgApiResult failed = orgService.batchSyncHRViewSchemaAndOrg(schema(102, "HR2", "15", 0),
            List.of(op(newOrg("H3", "HR other", 0, "HR2"), OperationType.add), badParent));
        assertFalse(failed.isSuccess());
        // The schema save reports its id first, then each failed org follows.
        OrgApiResult last = failed.getResultList().get(failed.getResultList().size() - 1);
        assertEquals("H2", last.getNumber());
        assertTrue(last.getErrorMsg().startsWith("M00058"), last.getErrorMsg());
        // Still only R and H1, so H3 from the failed batch was not kept, and schema HR2 was not
        // stored either.
        assertEquals(2, countOrgs());
        assertEquals(List.of("HR 15 15 1 C"), storedSchemas());
    }

    @Test
    void batchSyncHROrgUpdatesAndAddsAndRollsBackOnAFailure() {
        long rootId = add(newOrg("R", "Root", 0, "01"));
        OrgParam rename = op(new OrgParam(), OperationType.update);
        rename.setId(rootId);
        rename.setName("Head office");
        OrgApiResult result = orgService.batchSyncHROrg(List.of(rename, op(newOrg("A", "A", rootId, "01"), OperationType.add)));
        assertTrue(result.isSuccess(), String.valueOf(result.getResultList()));
        // The rename shows up as the name of view 01's tree root.
        assertEquals("Head office", orgService.getTreeRootData("01", 10L, 0L, null).getString("name"));
        assertEquals(2, orgService.getAllOrgByViewNumber("01", true).size());

        OrgParam unknown = op(new OrgParam(), OperationType.update);
        unknown.setId(999);
        OrgApiResult failed = orgService.batchSyncHROrg(List.of(op(newOrg("B", "B", rootId, "01"), OperationType.add), unknown));
        assertFalse(failed.isSuccess());
        // The unknown update is reported with its id, 999, first in the result list, and org B
        // from the same batch is not kept.
        assertEquals(999L, failed.getResultList().get(0).getId());
        assertEquals(2, orgService.getAllOrgByViewNumber("01", true).size());
        // An empty list counts as success.
        assertTrue(orgService.batchSyncHROrg(new ArrayList<>()).isSuccess());
    }
}
