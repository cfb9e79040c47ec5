/*
 * Static accessors over org metadata and configuration: business type rows, the entity types that
 * an org's references use, settings from the single config row, a check before disabling, and
 * corporate org ids. Every settings helper goes through getOrgConfig. So getOrgSortFields and
 * getOrgSortSchema always return the same value, and the tree node format comes from the same row.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.org.service.OrgServiceQueryImpl;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织静态工具
 */
public class OrgUtils {

    /**
     * 获取全部业务类型（bos_org_biz），含 fnumber、ffieldname、propertyname、fuserdefine
     */
    public static List<DynamicObject> getAllOrgBizNameList() {
        return QueryServiceHelper.query("bos_org_biz", "id,fnumber,ffieldname,propertyname,fuserdefine", null);
    }

    /**
     * The types of the references of an org: "org" and "parent" (structure.vieworg and
     * structure.viewparent, which refer to the org's own entity), "view" and "orgpattern".
     */
    public static Map<String, DynamicObjectType> getOrgEntityDynamicObjectType(DynamicObject orgObj) {
        // The capacity of 4 matches the four keys put below.
        Map<String, DynamicObjectType> typeMap = new HashMap<>(4);
        DynamicObjectType orgType = orgObj.getDynamicObjectType();
        typeMap.put("org", orgType);
        typeMap.put("parent", orgType);
        typeMap.put("view", EntityMetadataCache.getDataEntityType("bos_org_viewschema"));
        typeMap.put("orgpattern", EntityMetadataCache.getDataEntityType("bos_org_pattern"));
        return typeMap;
    }

    /**
     * A setting of the org config row (bos_org_config, id 1), as OrgService.getOrgSeparation reads
     * fullnamesep; null when the row is missing.
     */
    public static String getOrgConfig(String field) {
        // Every setting is read from the one row with the fixed id 1, so two calls with different
        // fields see the same config row.
        DynamicObject orgConfig = BusinessDataServiceHelper.loadSingleFromCache(1L, "bos_org_config");
        return orgConfig == null ? null : orgConfig.getString(field);
    }

    /**
     * The configured sort scheme; the preset sorts orgs by number.
     */
    public static String getOrgSortSchema() {
        return getOrgConfig("sortschema");
    }

    /**
     * 组织（bos_org）默认排序字段; they follow the sort scheme.
     */
    public static String getOrgSortFields() {
        // This delegates unchanged, so any change to the sort scheme also changes the bos_org sort
        // fields.
        return getOrgSortSchema();
    }

    /**
     * 组织架构（bos_org_structure）默认排序字段; the preset sorts by long number, which keeps every
     * subtree under its parent.
     */
    public static String getOrgStructureSortFields() {
        return getOrgConfig("structuresortfields");
    }

    /**
     * "" when the org may be disabled; it may not while an enabled org sits under it in any view.
     */
    public static String isDisableValid(long orgId) {
        // The structure table holds one row per org and view, and the filter matches on parent
        // alone, so children in every view are checked. A single enabled child, for example one in
        // view 15, blocks the disable even when all children in view 01 are disabled.
        QFilter parentFilter = new QFilter("parent", QCP.equals, orgId);
        QFilter enableFilter = new QFilter("org.enable", QCP.equals, Boolean.TRUE);
        if (QueryServiceHelper.exists("bos_org_structure", new QFilter[] { parentFilter, enableFilter })) {
            // A non-empty localized message signals failure; the allowed case returns "".
            return ResManager.loadKDString("组织下存在可用的下级组织，不允许禁用。", "OrgUtils_0", "bos-mservice-org");
        }
        return "";
    }

    /**
     * The ids of the corporate orgs (pattern type 1 or 2), as OrgServiceQueryImpl.getCorporateOrg
     * finds them; a new, changeable list.
     */
    public static List<Long> getCorporateOrgIds(boolean includeDisable) {
        List<Map<String, Object>> corporateOrgs = new OrgServiceQueryImpl().getCorporateOrg(includeDisable);
        // The list is sized to the result, and its order follows the maps returned by
        // getCorporateOrg. The cast below expects each "id" entry to be a Long.
        List<Long> corporateOrgIds = new ArrayList<>(corporateOrgs.size());
        for (Map<String, Object> corporateOrg : corporateOrgs) {
            corporateOrgIds.add((Long) corporateOrg.get("id"));
        }
        return corporateOrgIds;
    }
}
