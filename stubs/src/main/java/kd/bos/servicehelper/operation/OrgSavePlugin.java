// Stand-in for the host platform's save plug-in of bos_org: derives structure paths, leaf flags and duty flags.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Before a save of bos_org stores its orgs: each structure row takes from its parent's row in the
 * same view (among the saved orgs or on the database) level + 1, the long number + "!" + number and
 * the full name + the configured separator + name; a row without a parent's row takes 1, the number
 * and the name. A row with no child row in its view is a leaf. Each saved org's duty flag
 * (bos_org_biz.propertyname of the view's number) is true when it has a row in that view.
 */
final class OrgSavePlugin {
    private static final String[] DERIVED = { "level", "longnumber", "fullname", "isleaf" };

    /** Structure rows by "view id/org id", and the org of each row. */
    private final Map<String, DynamicObject> rows = new HashMap<>();
    private final Map<DynamicObject, DynamicObject> owners = new IdentityHashMap<>();
    /** "view id/org id" of every row that has a child row. */
    private final Set<String> parents = new HashSet<>();
    private final Set<String> done = new HashSet<>();
    private final Set<DynamicObject> changed = Collections.newSetFromMap(new IdentityHashMap<>());
    private final String separator;

    private OrgSavePlugin() {
        separator = BusinessDataServiceHelper.loadSingle(1L, "bos_org_config").getString("fullnamesep");
    }

    /** Derives the values on objs; returns the stored orgs outside objs whose rows changed with them. */
    static List<DynamicObject> derive(String entity, DynamicObject[] objs) {
        Map<String, DynamicObject> orgs = new LinkedHashMap<>();
        for (DynamicObject org : BusinessDataServiceHelper.load(entity, null, null)) {
            orgs.put(String.valueOf(org.getPkValue()), org);
        }
        for (DynamicObject org : objs) {
            orgs.put(String.valueOf(org.getPkValue()), org);
        }
        OrgSavePlugin plugin = new OrgSavePlugin();
        for (DynamicObject org : orgs.values()) {
            for (DynamicObject row : org.getDynamicObjectCollection("structure")) {
                plugin.rows.put(row.get("view_id") + "/" + org.getPkValue(), row);
                plugin.owners.put(row, org);
                plugin.parents.add(row.get("view_id") + "/" + row.get("viewparent_id"));
            }
        }
        for (String key : new ArrayList<>(plugin.rows.keySet())) {
            plugin.derive(key);
        }
        for (DynamicObject biz : QueryServiceHelper.query("bos_org_biz", "fnumber,propertyname", null)) {
            String property = biz.getString("propertyname");
            if (property == null || property.trim().isEmpty()) {
                continue;
            }
            for (DynamicObject org : objs) {
                boolean inView = false;
                for (DynamicObject row : org.getDynamicObjectCollection("structure")) {
                    DynamicObject view = row.getDynamicObject("view");
                    inView |= view != null && biz.getString("fnumber").equals(view.getString("number"));
                }
                org.set(property, inView);
            }
        }
        for (DynamicObject org : objs) {
            plugin.changed.remove(org);
        }
        return new ArrayList<>(plugin.changed);
    }

    private void derive(String key) {
        if (!done.add(key)) {
            return;
        }
        DynamicObject row = rows.get(key);
        DynamicObject org = owners.get(row);
        String parentKey = row.get("view_id") + "/" + row.get("viewparent_id");
        DynamicObject parent = rows.get(parentKey);
        if (parent != null) {
            derive(parentKey);
        }
        String number = org.getString("number");
        String name = org.getString("name");
        boolean leaf = !parents.contains(key);
        Object[] values = parent == null ? new Object[] { 1, number, name, leaf }
                : new Object[] { parent.getInt("level") + 1, parent.getString("longnumber") + "!" + number,
                        parent.getString("fullname") + separator + name, leaf };
        for (int i = 0; i < DERIVED.length; i++) {
            if (!Objects.equals(row.get(DERIVED[i]), values[i])) {
                row.set(DERIVED[i], values[i]);
                changed.add(org);
            }
        }
    }
}
