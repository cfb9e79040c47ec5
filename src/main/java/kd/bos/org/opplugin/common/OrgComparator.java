/*
 * Builds the change log of an org save. For each org about to be saved, it finds the loaded
 * version by pk, diffs the plain properties, and then diffs the structure entry row by row,
 * matching rows by view. It writes the result into the context's OrgChangeDataProvider under "add"
 * or "update". References are compared by pk, and collections never enter the property diff.
 * compare must run before the save reads the change data, and it should run only once per save,
 * because a second run overwrites each org's entry.
 */
package kd.bos.org.opplugin.common;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;

/**
 * 组织变更比较：比较保存前后的组织，将变更记入操作上下文。每个组织的变更为
 * {"property": {属性: {"newValue", "oldValue"}}, "structure": {"add"|"property"|"delete": {视图ID: {属性: {"newValue", "oldValue"}}}}}，
 * 引用属性比较其主键，无变更的部分不出现。
 */
public class OrgComparator {

    private static final String STRUCTURE = "structure";

    private final OrgOpContext ctx;
    /**
     * Looked up with each target's getPkValue, so the keys must have the same type as the pks; a
     * Long 100 does not match a String "100", and the org would be treated as new.
     */
    private final Map<Object, DynamicObject> sourceOrgMap;
    private final List<DynamicObject> targetObjs;

    /**
     * @param sourceOrgMap the orgs as loaded, by pk; new orgs are absent
     * @param targetObjs the orgs about to be saved
     */
    public OrgComparator(OrgOpContext ctx, Map<Object, DynamicObject> sourceOrgMap, List<DynamicObject> targetObjs) {
        this.ctx = ctx;
        this.sourceOrgMap = sourceOrgMap;
        this.targetObjs = targetObjs;
    }

    /**
     * A target with no source is recorded under "add" with all its values; a changed one under
     * "update".
     */
    public void compare() {
        OrgChangeDataProvider changeDataProvider = ctx.getChangeDataProvider();
        for (DynamicObject targetObj : targetObjs) {
            Object pk = targetObj.getPkValue();
            DynamicObject sourceObj = sourceOrgMap.get(pk);
            // Capacity 2 fits the only two possible keys, property and structure.
            Map<String, Object> change = new LinkedHashMap<>(2);
            putIfNotEmpty(change, "property", compareProperty(sourceObj, targetObj));
            putIfNotEmpty(change, STRUCTURE, compareStructure(sourceObj, targetObj));
            // New orgs are recorded even when the change is empty, so every added org appears in
            // the change data.
            if (sourceObj == null) {
                changeDataProvider.putChange("add", pk, change);
            } else if (!change.isEmpty()) {
                changeDataProvider.putChange("update", pk, change);
            }
        }
    }

    /**
     * The properties whose values differ, entries left out; either object may be null.
     */
    private Map<String, Object> compareProperty(DynamicObject sourceObj, DynamicObject targetObj) {
        // Properties come from the target when it exists, otherwise from the source; the missing
        // side reads as null, so for a new row every non-null value is listed with oldValue null.
        DynamicObject obj = targetObj == null ? sourceObj : targetObj;
        Map<String, Object> change = new LinkedHashMap<>();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object newValue = getValue(targetObj, name);
            Object oldValue = getValue(sourceObj, name);
            // Collections such as the structure entry are skipped here; compareStructure handles
            // the structure rows.
            if (newValue instanceof DynamicObjectCollection || oldValue instanceof DynamicObjectCollection
                    || Objects.equals(newValue, oldValue)) {
                continue;
            }
            Map<String, Object> valueChange = new HashMap<>(2);
            valueChange.put("newValue", newValue);
            valueChange.put("oldValue", oldValue);
            change.put(name, valueChange);
        }
        return change;
    }

    private Object getValue(DynamicObject obj, String name) {
        if (obj == null) {
            return null;
        }
        Object value = obj.get(name);
        // A reference is reduced to its pk, so switching to another object with the same pk, or an
        // edit inside the referenced object, does not count as a change.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * Structure rows matched by view id: rows only in the target go to "add", changed rows to
     * "property", rows only in the source to "delete".
     */
    private Map<String, Object> compareStructure(DynamicObject sourceObj, DynamicObject targetObj) {
        Map<String, DynamicObject> sourceRows = getStructureByView(sourceObj);
        Map<String, Object> addMap = new LinkedHashMap<>();
        Map<String, Object> propertyMap = new LinkedHashMap<>();
        Map<String, Object> deleteMap = new LinkedHashMap<>();
        for (Map.Entry<String, DynamicObject> targetEntry : getStructureByView(targetObj).entrySet()) {
            // Removing the match means that, after this loop, sourceRows holds only the rows with
            // no target, and the next loop records those rows as deleted.
            DynamicObject sourceRow = sourceRows.remove(targetEntry.getKey());
            if (sourceRow == null) {
                // An added row is recorded with all its non-null values; unlike a changed row, it
                // is not dropped when that map is empty.
                addMap.put(targetEntry.getKey(), compareProperty(null, targetEntry.getValue()));
            } else {
                putIfNotEmpty(propertyMap, targetEntry.getKey(), compareProperty(sourceRow, targetEntry.getValue()));
            }
        }
        for (Map.Entry<String, DynamicObject> sourceEntry : sourceRows.entrySet()) {
            // For a deleted row, every value appears as oldValue with newValue null.
            deleteMap.put(sourceEntry.getKey(), compareProperty(sourceEntry.getValue(), null));
        }
        Map<String, Object> change = new LinkedHashMap<>(3);
        putIfNotEmpty(change, "add", addMap);
        putIfNotEmpty(change, "property", propertyMap);
        putIfNotEmpty(change, "delete", deleteMap);
        return change;
    }

    /**
     * The org's structure rows by view id as a String; rows without a view are left out.
     */
    private Map<String, DynamicObject> getStructureByView(DynamicObject orgObj) {
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        if (orgObj == null) {
            return rows;
        }
        for (DynamicObject row : orgObj.getDynamicObjectCollection(STRUCTURE)) {
            // The key is String.valueOf of the view pk, for example view 123 gives "123"; if two
            // rows share a view, the later row replaces the earlier one.
            Object viewId = getValue(row, "view");
            if (viewId != null) {
                rows.put(String.valueOf(viewId), row);
            }
        }
        return rows;
    }

    private void putIfNotEmpty(Map<String, Object> map, String key, Map<String, Object> value) {
        if (!value.isEmpty()) {
            map.put(key, value);
        }
    }
}
