/*
 * Tests the org service's company, pattern, accounting-unit, handover, settings and
 * change-check-report queries. Each test builds its own orgs through the org helper, writes side
 * rows (relations, handovers, subscriptions) with save or direct SQL, and then asserts what the
 * service reads back. The Yzj config and the message center's sent list are shared across the
 * whole process. clearHost resets both after every test so that one test's config or notices
 * cannot leak into the next.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgChangeCheckDetail;
import kd.bos.org.model.OrgChangeCheckReport;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.service.YzjServiceFactory;

/** Companies, patterns, accounting units; handover orgs; settings; the change check report. */
class OrgCompanySettingsTest extends OrgTestBase {
    /** Preset patterns: 7 is a company type, 4 is not. */
    private static final long COMPANY = 7, PLAIN = 4;

    /**
     * Adds an org with the given pattern and returns its id. If add does not return a positive id,
     * the test fails at once with the param's message, so callers never link children to a failed
     * org.
     */
    private long org(String number, long parentId, long pattern, String... views) {
        OrgParam param = newOrg(number, number, parentId, views);
        param.setOrgPatternId(pattern);
        long id = add(param);
        assertTrue(id > 0, param.getMsg());
        return id;
    }

    /**
     * Builds a new object of the entity from alternating field-name/value arguments and saves it.
     * pairs must have even length with a String at every even index, or the cast or the pairs[i +
     * 1] read throws. For example, save("bos_org_handover", "org", 5L) sets org to 5 before the
     * single save.
     */
    private DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Writes the enable flag straight into t_org_org as "1" or "0", bypassing the service. The org
     * keeps its pattern and structure rows but reads as disabled.
     */
    private void setOrgEnable(long orgId, boolean enable) {
        DB.executeBatch(DBRoute.basedata, "update t_org_org set fenable = ? where fid = ?",
            List.<Object[]>of(new Object[] {enable ? "1" : "0", orgId}));
    }

    /**
     * Collects the "id" of each returned row into a set, so assertions ignore the order the
     * service returns rows in; duplicate ids collapse.
     */
    private static Set<Object> ids(List<Map<String, Object>> orgs) {
        Set<Object> ids = new HashSet<>();
        orgs.forEach(o -> ids.add(o.get("id")));
        return ids;
    }

    @AfterEach
    void clearHost() {
        YzjServiceFactory.setConfig(null);
        MessageCenterServiceHelper.getSentMessages().clear();
    }

    @Test
    void companiesPatternsAndAccountingUnits() {
        // The accounting view (id 10) is not preset: added through the module, of the org-unit type.
        ViewSchemaParam view = new ViewSchemaParam();
        view.setCustomId(10);
        // The number "10" is the key A uses below in its view list and multi-view map, so the two
        // must match.
        view.setNumber("10");
        view.setName("Accounting");
        view.setViewType("15");
        assertTrue(orgService.saveOrgViewSchema(view).isSuccess());
        // R and A are companies; A is also an accounting unit; B is a disabled company; A1 is plain.
        long r = org("R", 0, COMPANY, "01", "15");
        OrgParam aParam = newOrg("A", "A", r, "01", "10", "15");
        aParam.setOrgPatternId(COMPANY);
        // Setting isbizunit in A's view-10 properties is what makes A an accounting unit. The map
        // is wrapped in a HashMap because Map.of returns an immutable map.
        aParam.getMultiViewMap().get("10").setPropertyMap(new HashMap<>(Map.of("isbizunit", true)));
        long a = add(aParam);
        long b = org("B", r, COMPANY, "01", "15");
        long a1 = org("A1", a, PLAIN, "01", "15");
        // B is disabled only after it is added. It therefore still counts when disabled companies
        // are asked for, but drops out of the enabled-only list and of the company lookup for
        // itself.
        setOrgEnable(b, false);

        assertEquals(Set.of(r, a), ids(orgService.getCorporateOrg(false)));
        assertEquals(Set.of(r, a, b), ids(orgService.getCorporateOrg(true)));
        assertEquals(20, orgService.getCorporateLimitCountOfGalaxy());

        // The nearest enabled company up the long number, the org itself included.
        Map<Long, Map<String, Object>> companies = orgService.getCompanyOfOrg("01", List.of(a1, b, r));
        // A1 is plain, so the walk stops at its parent A. B is disabled, so the walk passes it and
        // lands on R. R is a company and returns itself.
        assertEquals(a, companies.get(a1).get("id"));
        assertEquals(r, companies.get(b).get("id"));
        assertEquals(r, companies.get(r).get("id"));
        // The PLAIN pattern lookup in view id 1 keeps only A1, since B has the COMPANY pattern;
        // each returned row carries the org's number.
        Map<Long, Map<String, Object>> plain = orgService.getOrgByPattern(1L, List.of(a1, b), false, List.of(PLAIN));
        assertEquals(Set.of(a1), plain.keySet());
        assertEquals("A1", plain.get(a1).get("number"));

        // A is its own accounting unit; A1 finds it upward; B has none.
        Map<Long, Map<String, Object>> units = orgService.getAccountingBizUnit(15L, List.of(a1, a, b), true, true);
        // With the last flag true, A1 has no unit of its own and gets A upward, while B and its
        // parent R have no isbizunit, so B is absent. With the flag false, as the next assertion
        // shows, only A, which is a unit itself, comes back.
        assertEquals(Set.of(a1, a), units.keySet());
        assertEquals(a, units.get(a1).get("id"));
        assertEquals(Set.of(a), orgService.getAccountingBizUnit(15L, List.of(a1, a), true, false).keySet());
        // In view 01 the admin org B takes the unit of its related org unit A.
        save("bos_org_orgrelation", "typerelation", 585511977942548480L, "fromorg", a, "toorg", b);
        assertEquals(a, orgService.getAccountingBizUnit(1L, List.of(b), true, true).get(b).get("id"));

        // Harmless mistakes: no orgs, no patterns.
        assertTrue(orgService.getCompanyOfOrg("01", List.of()).isEmpty());
        // An empty pattern list matches nothing, even though A1 exists in view 01.
        assertTrue(orgService.getOrgByPattern("01", List.of(a1), true, List.of()).isEmpty());
        assertTrue(orgService.getAccountingBizUnit(15L, List.of(), true, true).isEmpty());
    }

    @Test
    void handoverOrgsByBusinessTypeIdOrNumber() {
        // Pattern 0 is passed, since these tests only read handover rows.
        long r = org("R", 0, 0, "01", "15");
        long a = org("A", r, 0, "01", "15");
        long b = org("B", r, 0, "01", "15");
        // Two handover rows are under business type id 15 and one is under id 1. The id-15 query
        // therefore maps A to R and B to A, while the number "01" query returns only B to R,
        // because "01" resolves to type id 1.
        save("bos_org_handover", "biz", 15L, "org", a, "handoverorg", r);
        save("bos_org_handover", "biz", 15L, "org", b, "handoverorg", a);
        save("bos_org_handover", "biz", 1L, "org", b, "handoverorg", r);

        assertEquals(Map.of(a, r, b, a), orgService.getHandoverOrgIds(15L, List.of(a, b)));
        assertEquals(Map.of(b, r), orgService.getHandoverOrgIds("01", List.of(a, b)));
        // Harmless mistakes: unknown or blank business type number.
        assertTrue(orgService.getHandoverOrgIds("XX", List.of(a, b)).isEmpty());
        assertTrue(orgService.getHandoverOrgIds("", List.of(a)).isEmpty());
    }

    @Test
    void settingsReadTheConfigRelationsAndSyncMode() {
        // Nothing set: the preset separator, sorts and node format, no department relations, no sync config.
        assertEquals("_", orgService.getOrgSeparation().getFullNameSep());
        assertEquals("number", orgService.getOrgSortSchema());
        assertEquals("number", orgService.getOrgSortFields());
        assertEquals("longnumber", orgService.getOrgStructureSortFields());
        assertEquals("{name}", orgService.getOrgTreeNodeFormat());
        assertFalse(orgService.isDistributedDepartment());
        // No Yzj config has been set at this point, and the sync mode reads as 0.
        assertEquals(0, orgService.getYzjConfigSyncMode());

        long r = org("R", 0, 0, "01", "15");
        long a = org("A", r, 0, "01", "15");
        // Overwrites the config row with fid 1 directly. The sort schema "name" is then expected
        // from both getOrgSortSchema and getOrgSortFields.
        DB.executeBatch(DBRoute.basedata, "update t_org_config set ffullnamesep = ?, fsortschema = ?,"
            + " fstructuresortfields = ?, ftreenodeformat = ? where fid = ?",
            List.<Object[]>of(new Object[] {"/", "name", "level,longnumber", "{number} {name}", 1L}));
        // A relation row from A to R is what turns isDistributedDepartment true.
        save("bos_org_orgrelation", "typerelation", 585511977942548480L, "fromorg", a, "toorg", r);
        YzjConfig config = new YzjConfig();
        config.setSyncMode(2);
        // The config is set on the factory statically, which is why clearHost nulls it after the
        // test.
        YzjServiceFactory.setConfig(config);

        assertEquals("/", orgService.getOrgSeparation().getFullNameSep());
        assertEquals("name", orgService.getOrgSortSchema());
        assertEquals("name", orgService.getOrgSortFields());
        assertEquals("level,longnumber", orgService.getOrgStructureSortFields());
        // The stored format "{number} {name}" is filled with A and Alpha. The earlier default
        // "{name}" would have given just "Alpha".
        assertEquals("A Alpha", orgService.formatOrgTreeNodeName("A", "Alpha"));
        assertTrue(orgService.isDistributedDepartment());
        assertEquals(2, orgService.getYzjConfigSyncMode());
    }

    @Test
    void changeCheckReportsAreStoredAndTheLastOneNotifiesTheCreator() {
        // Subscriptions 31 and 32 give the record's two check entries events to point at; their
        // order makes 31 entry 0 and 32 entry 1.
        save("evt_subscription", "id", 31L, "number", "E1");
        save("evt_subscription", "id", 32L, "number", "E2");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_org_changerecord");
        record.set("number", "CR1");
        // Creator 10 is the user the final notice must be sent to.
        record.set("creator", 10L);
        DynamicObjectCollection entries = record.getDynamicObjectCollection("checkrptentry");
        entries.addNew().set("event", 31L);
        entries.addNew().set("event", 32L);
        SaveServiceHelper.save(new DynamicObject[] {record});
        // The primary key is read after the save assigned it.
        long recordId = (Long) record.getPkValue();

        OrgChangeCheckReport report = new OrgChangeCheckReport();
        report.setChangeRecordId(recordId);
        report.setEventId(31L);
        report.setCheckStatus("W");
        report.setCheckResult("warned");
        OrgChangeCheckDetail first = new OrgChangeCheckDetail();
        first.setEntity("bd_x");
        first.setBdNumber("X1");
        // The second, empty detail is still stored, so the details collection ends with two rows.
        report.setDetails(List.of(first, new OrgChangeCheckDetail()));
        // The report for event 31 lands on entry 0, whose event is 31. Its details become that
        // entry's checkdetailentry rows.
        assertTrue(orgService.saveOrgChangeCheckReport(report).isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(recordId, "bos_org_changerecord");
        DynamicObject entry = stored.getDynamicObjectCollection("checkrptentry").get(0);
        assertEquals("W", entry.getString("checkstatus"));
        assertEquals("warned", entry.getString("checkresult"));
        DynamicObjectCollection details = entry.getDynamicObjectCollection("checkdetailentry");
        assertEquals(2, details.size());
        assertEquals("X1", details.get(0).getString("bdnumber"));
        // One event still unreported: no notice yet.
        assertTrue(MessageCenterServiceHelper.getSentMessages().isEmpty());

        // The same report object is reused for event 32, with null details, and fills entry 1.
        // Once every entry has a report, exactly one notice goes to the creator carrying the
        // record id.
        report.setEventId(32L);
        report.setCheckStatus("S");
        report.setDetails(null);
        assertTrue(orgService.saveOrgChangeCheckReport(report).isSuccess());
        stored = BusinessDataServiceHelper.loadSingle(recordId, "bos_org_changerecord");
        assertEquals("S", stored.getDynamicObjectCollection("checkrptentry").get(1).getString("checkstatus"));
        assertEquals(1, MessageCenterServiceHelper.getSentMessages().size());
        String notice = MessageCenterServiceHelper.getSentMessages().get(0).toString();
        // The check reads the message's toString, so that string must contain the userIds and pkId
        // text.
        assertTrue(notice.contains("userIds=[10]") && notice.contains("pkId=" + recordId), notice);

        // Harmless mistakes: no event id, unknown record.
        report.setEventId(null);
        assertFalse(orgService.saveOrgChangeCheckReport(report).isSuccess());
        report.setEventId(31L);
        // A known event with record id 5, instead of the saved record, also fails.
        report.setChangeRecordId(5L);
        OrgApiResult unknown = orgService.saveOrgChangeCheckReport(report);
        assertFalse(unknown.isSuccess());
        // Neither failed save sends a second notice.
        assertEquals(1, MessageCenterServiceHelper.getSentMessages().size());
    }
}
