/*
 * Validation and derivation helpers for org views and the org structure table. A long number is
 * the numbers along an org's path from the root, joined by "!". The number check,
 * getAllSuperiorLongnumber and the expand step in OrgTreeUtils all depend on that separator. Full
 * names are joined with a configured separator, which isOrgNameValid guards. The validators return
 * "" for valid input and a localized message otherwise.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.service.common.OrgManagerUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织视图及组织架构工具
 */
public class OrgViewUtils {

    /**
     * 长编码分隔符
     */
    private static final String LONGNUMBER_SEP = "!";

    /**
     * 填充公共字段，同 OrgManagerUtils.genCommonField
     */
    public static void genCommonField(DynamicObject obj, boolean isAddnew) {
        OrgManagerUtils.genCommonField(obj, isAddnew);
    }

    /**
     * The view condition on bos_org_structure. A new filter on every call, as callers and() onto it.
     */
    public static QFilter getOrgViewFilter(String viewNumber) {
        return new QFilter("view.number", QCP.equals, viewNumber);
    }

    /**
     * The long numbers of all superiors, root first, without the org itself: "A!B!C" gives "A" and
     * "A!B"; "A" gives none.
     */
    public static List<String> getAllSuperiorLongnumber(String longnumber) {
        List<String> superiorLongnumbers = new ArrayList<>();
        if (StringUtils.isBlank(longnumber)) {
            return superiorLongnumbers;
        }
        // Each "!" ends one superior's long number. For "A!B!C" the indexes 1 and 3 give "A" and
        // "A!B". The last segment, the org itself, has no separator after it, so it is never
        // added.
        int index = longnumber.indexOf(LONGNUMBER_SEP);
        while (index != -1) {
            superiorLongnumbers.add(longnumber.substring(0, index));
            index = longnumber.indexOf(LONGNUMBER_SEP, index + 1);
        }
        return superiorLongnumbers;
    }

    /**
     * Non-blank when an org other than orgId (0 on add) already has this number.
     */
    public static String isOrgNumberExists(long orgId, String number) {
        QFilter numberFilter = new QFilter("number", QCP.equals, number);
        // Excluding orgId lets an update keep its own number. On add the id is 0, so any org
        // already holding the number counts as a clash.
        QFilter idFilter = new QFilter("id", QCP.not_equals, orgId);
        if (QueryServiceHelper.exists("bos_org", new QFilter[] { numberFilter, idFilter })) {
            return BaseMessage.getMessage("M00006");
        }
        return "";
    }

    /**
     * The number becomes a segment of the long number, so it must not hold the separator "!".
     */
    public static String isOrgNumberValid(String number) {
        if (number != null && number.contains(LONGNUMBER_SEP)) {
            return String.format(ResManager.loadKDString("组织编码“%1$s”不能包含字符“%2$s”。", "OrgViewUtils_0",
                    "bos-mservice-org"), number, LONGNUMBER_SEP);
        }
        return "";
    }

    /**
     * The name becomes a segment of the full name, so it must not hold the configured full name
     * separator.
     */
    public static String isOrgNameValid(String name) {
        // A blank separator skips the check, since every name contains an empty string and would
        // otherwise always fail.
        String fullNameSep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
        if (name != null && StringUtils.isNotBlank(fullNameSep) && name.contains(fullNameSep)) {
            return String.format(ResManager.loadKDString("组织名称“%1$s”不能包含全称分隔符“%2$s”。", "OrgViewUtils_1",
                    "bos-mservice-org"), name, fullNameSep);
        }
        return "";
    }

    /**
     * The full name of the root org (parent 0) of the administrative view "01", or "" when there is
     * none.
     */
    public static String getRootOrgFullName() {
        // A view's root is its structure row with parent 0.
        QFilter parentFilter = new QFilter("parent", QCP.equals, 0L);
        QFilter[] filters = new QFilter[] { getOrgViewFilter("01"), parentFilter };
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgViewUtils.getRootOrgFullName", "bos_org_structure",
                "fullname", filters, "longnumber", 1)) {
            if (ds.hasNext()) {
                String fullname = ds.next().getString("fullname");
                return fullname == null ? "" : fullname;
            }
        }
        return "";
    }

    /**
     * The sort number of a node at level with 1-based sibling order sort: level * 1000000 + sort,
     * so siblings keep their order and each level has its own range.
     */
    public static long getOrgSortCode(int level, int sort) {
        // Example: level 2 and sort 15 give 2000015. The long multiplier keeps level * 1000000
        // from overflowing int. Sort values must stay below 1000000 to remain inside their level's
        // range.
        return level * 1000000L + sort;
    }
}
