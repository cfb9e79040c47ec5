/*
 * Keeps the isleaf flag true on parents that are left without children after orgs are deleted.
 * Callers first call getParentViewMapByOrgId while the rows still exist, then delete, then pass
 * the map to updateParentOrgLeaf. updateParentOrgLeaf re-queries each view for remaining children
 * and marks the other parents as leaves. Reversing the order loses the parent list, because the
 * parents are read from the rows being deleted.
 */
package kd.bos.org.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组织架构叶子节点维护
 */
public class OrgLeafUtils {

    /**
     * Per view id (as a String), the parents of the orgs, read before the orgs are deleted. Roots
     * and parents that are among the orgs themselves are left out.
     */
    public static Map<String, List<Long>> getParentViewMapByOrgId(List<Long> orgIds) {
        Map<String, List<Long>> parentViewMap = new HashMap<>();
        if (Utils.isListEmpty(orgIds)) {
            return parentViewMap;
        }
        QFilter[] filters = new QFilter[] { new QFilter("org", QCP.in, orgIds) };
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgLeafUtils.getParentViewMapByOrgId",
                "bos_org_structure", "view,parent", filters, null)) {
            for (Row row : ds) {
                Long parentId = row.getLong("parent");
                // Parent null or 0 marks a root, and a parent that is itself being deleted needs
                // no leaf flag.
                if (parentId == null || parentId == 0L || orgIds.contains(parentId)) {
                    continue;
                }
                // The key is the view id as text; updateParentOrgLeaf parses it back, so the two
                // methods must agree on this form.
                List<Long> parentIds = parentViewMap.computeIfAbsent(String.valueOf(row.getLong("view")),
                        k -> new ArrayList<>());
                // A parent with several deleted children in one view is listed once.
                if (!parentIds.contains(parentId)) {
                    parentIds.add(parentId);
                }
            }
        }
        return parentViewMap;
    }

    /**
     * Sets isleaf on the parents' structure rows of each view that have no child left in that view.
     */
    public static void updateParentOrgLeaf(Map<String, List<Long>> parentViewMap) {
        List<DynamicObject> leafObjs = new ArrayList<>();
        for (Map.Entry<String, List<Long>> viewEntry : parentViewMap.entrySet()) {
            // A key that is not numeric throws NumberFormatException.
            long viewId = Long.parseLong(viewEntry.getKey());
            List<Long> parentIds = viewEntry.getValue();
            Set<Long> stillParentIds = new HashSet<>();
            // Any structure row in this view that still points at a parent shows the parent still
            // has a child.
            QFilter[] filters = new QFilter[] { new QFilter("view", QCP.equals, viewId),
                    new QFilter("parent", QCP.in, parentIds) };
            try (DataSet ds = QueryServiceHelper.queryDataSet("OrgLeafUtils.updateParentOrgLeaf",
                    "bos_org_structure", "parent", filters, null)) {
                for (Row row : ds) {
                    stillParentIds.add(row.getLong("parent"));
                }
            }
            // Example: parents [5, 7] in view 1 and a remaining row with parent 7 give
            // stillParentIds {7}, so only 5 becomes a leaf.
            List<Long> leafIds = new ArrayList<>(parentIds);
            leafIds.removeAll(stillParentIds);
            if (leafIds.isEmpty()) {
                continue;
            }
            filters = new QFilter[] { new QFilter("view", QCP.equals, viewId), new QFilter("org", QCP.in, leafIds) };
            // Only id and isleaf are loaded, which is all the save needs.
            for (DynamicObject structureObj : BusinessDataServiceHelper.load("bos_org_structure", "id,isleaf",
                    filters)) {
                structureObj.set("isleaf", Boolean.TRUE);
                leafObjs.add(structureObj);
            }
        }
        if (leafObjs.isEmpty()) {
            return;
        }
        // Rows of all views are saved in one call, and the cache is dropped only when something
        // changed.
        SaveServiceHelper.save(leafObjs.toArray(new DynamicObject[leafObjs.size()]));
        // Dropping bos_org_structure also clears the root org cached through BaseOrgCache.
        CacheManager.removeCache("bos_org_structure");
    }
}
