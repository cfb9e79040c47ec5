/*
 * Refreshes administrators' charged-organization permissions after organization saves, by grouping
 * organizations under their parent for two views and pushing each group to PermissionService. The
 * permission cache is cleared first. With operation parameters, changed viewparent values are read
 * from the change record of each added or updated organization. Without them, the current parent
 * rows are queried from bos_org_structure for the business-key ids. Both paths build the same map
 * of view number to parent id to child org ids, which updateAdminChargeOrgs consumes.
 */
package kd.bos.org.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgPermEventServicePlugin extends AbstractOrgEventServicePlugin {
    /**
     * Hides the inherited logger, so this class logs under its own name.
     */
    private static Log logger = LogFactory.getLog(OrgPermEventServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // Any exception is caught and logged as an error, and the handler still returns null.
        try {
            logger.debug("【事件订阅-组织保存】执行更新组织权限的处理start");
            // Runs before the map is built, so caches are cleared even when no parent change is
            // found.
            PermissionServiceHelper.clearAllCache();
            JSONObject params = getBecEventOperationParams(evt);
            if (params == null) {
                List<Long> ids = getIds(evt);
                Map<String, Map<Long, Set<Long>>> viewParentOrgMap = getOrg(ids);
                updateAdminChargeOrgs(viewParentOrgMap);
            } else {
                Map<String, Map<Long, Set<Long>>> viewParentOrgMap = new HashMap<>(2);
                // Both sections fill one map, and each child set is a HashSet, so an org listed
                // under add and update with the same parent is sent once.
                getViewParentOrgMap(viewParentOrgMap, params, "add");
                getViewParentOrgMap(viewParentOrgMap, params, "update");
                updateAdminChargeOrgs(viewParentOrgMap);
            }
            logger.debug("【事件订阅-组织保存】执行更新组织权限的处理end");
        } catch(Exception e) {
            logger.error("【事件订阅-组织保存】执行更新组织权限的处理exception", e);
        }
        return null;
    }
    /**
     * Makes one updateAdminChargeOrgs call per (view, parent) pair, passing the parent as the key
     * org and its children as a list. A false result is only logged, and the remaining pairs are
     * still sent.
     */
    private void updateAdminChargeOrgs(Map<String, Map<Long, Set<Long>>> viewParentOrgMap) {
        if (viewParentOrgMap.isEmpty()) {
            return;
        }
        PermissionService permService = ServiceFactory.getService(PermissionService.class);
        for (Map.Entry<String, Map<Long, Set<Long>>> viewEntry : viewParentOrgMap.entrySet()) {
            for (Map.Entry<Long, Set<Long>> orgEntry : viewEntry.getValue().entrySet()) {
                Long key = orgEntry.getKey();
                Set<Long> value = orgEntry.getValue();
                boolean success = permService.updateAdminChargeOrgs(key, new ArrayList<>(value), viewEntry.getKey(), true);
                if (!success) {
                    logger.info("【事件订阅-组织保存】执行组织权限更新{}，key：{}，value：{}，" +
                                    " viewEntry.getKey()：{}",
                            success ? "成功：" : "失败：", key,
                            null != value && !value.isEmpty() ? JSON.toJSONString(value) : "",
                            viewEntry.getKey());
                }
            }
        }
    }

    /**
     * For each org id key, reads structure.property with innerAdd false and structure.add with
     * innerAdd true. Property keys "1" and "15" map to view numbers "01" and "15". An entry value
     * that is not a JSONObject throws ClassCastException, which handleEvent catches.
     */
    private void getViewParentOrgMap(Map<String, Map<Long, Set<Long>>> viewParentOrgMap, JSONObject params, final String operation) {
        JSONObject opJson = params.getJSONObject(operation);
        if (opJson == null) {
            return;
        }
        Set<Map.Entry<String, Object>> entries = opJson.entrySet();
        JSONObject idJson;
        for (Map.Entry<String, Object> entry : entries) {
            idJson = (JSONObject)entry.getValue();
            JSONObject structureJson = idJson.getJSONObject("structure");
            if (structureJson == null) {
                continue;
            }
            JSONObject propertyJson = structureJson.getJSONObject("property");
            JSONObject addJson = structureJson.getJSONObject("add");
            if (null == propertyJson && null == addJson) {
                continue;
            }
            // The id is parsed only after the entry has something to read, and a non-numeric key
            // throws.
            long id = Long.parseLong(entry.getKey());
            if (null != propertyJson) {
                JSONObject viewJson = propertyJson.getJSONObject("1");
                getViewParentOrgMap(id, viewParentOrgMap, viewJson, "01", operation, false);
                viewJson = propertyJson.getJSONObject("15");
                getViewParentOrgMap(id, viewParentOrgMap, viewJson, "15", operation, false);
            }
            if (null != addJson) {
                JSONObject viewJson = addJson.getJSONObject("1");
                getViewParentOrgMap(id, viewParentOrgMap, viewJson, "01", operation,true);
                viewJson = addJson.getJSONObject("15");
                getViewParentOrgMap(id, viewParentOrgMap, viewJson, "15", operation,true);
            }
        }
    }

    /**
     * Adds the id under its new viewparent, e.g. {"viewparent":{"newValue":200,"oldValue":100}}
     * for view "01" puts the id into map["01"][200]. For update property changes, an equal new and
     * old value is skipped. Adds and structure.add entries are recorded without comparing against
     * oldValue. A blank newValue records nothing.
     */
    private void getViewParentOrgMap(long id, Map<String, Map<Long, Set<Long>>> viewParentOrgMap,
                                     JSONObject changeProJson, final String viewNumber, final String operation, boolean innerAdd) {
        if (changeProJson == null) {
            return;
        }
        JSONObject parentJson = changeProJson.getJSONObject("viewparent");
        if (parentJson == null) {
            return;
        }
        Object newValue = parentJson.get("newValue");
        if (StringUtils.isBlank(newValue)) {
            return;
        }
        if (!innerAdd && Objects.equals("update", operation)) {
            Object oldValue = parentJson.get("oldValue");
            if (Objects.equals(newValue, oldValue)) {
                return;
            }
        }
        Map<Long, Set<Long>> parentOrgMap = viewParentOrgMap.computeIfAbsent(viewNumber,
                v -> new HashMap<>(64));
        parentOrgMap.computeIfAbsent(Long.valueOf(newValue.toString()), v -> new HashSet<>(64)).add(id);
    }

    /**
     * Builds the same map from stored rows: each row of view 1 or 15 whose org is in ids adds that
     * org to map[view number][parent].
     */
    private Map<String, Map<Long, Set<Long>>> getOrg(List<Long> ids) {
        Map<String, Map<Long, Set<Long>>> viewParentOrgMap = new HashMap<>(2);
        String selectFields = "id,view.number view,org,parent";
        QFilter viewFilter = new QFilter("view", "in", new Long[]{1L, 15L});
        QFilter orgFilter = new QFilter("org", "in", ids);
        QFilter[] filters = new QFilter[]{viewFilter, orgFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgPermEventServicePlugin.handleEvent",
                "bos_org_structure", selectFields, filters, "")) {
            Map<Long, Set<Long>> parentOrgMap;
            for (Row row : dataSet) {
                parentOrgMap = viewParentOrgMap.computeIfAbsent(row.getString("view"),
                        v -> new HashMap<>(64));
                parentOrgMap.computeIfAbsent(row.getLong("parent"), v -> new HashSet<>(64)).add(row.getLong("org"));
            }
        }
        return viewParentOrgMap;
    }
}
