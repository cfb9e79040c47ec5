/*
 * Collects per-org change maps, grouped by operation and then by org id as a String, and hands the
 * whole nested map to the save operation as one parameter.
 */
package kd.bos.org.opplugin.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 组织变更数据：按操作（add/update）、组织ID记录变更内容，转为保存操作的 orgApiChangeData 参数
 */
public class OrgChangeDataProvider {

    private final Map<String, Object> changeData = new LinkedHashMap<>(2);

    /**
     * Records the change of one org under operation "add" or "update", keyed by the org id as a
     * String.
     */
    @SuppressWarnings("unchecked")
    public void putChange(String operation, Object orgId, Map<String, Object> change) {
        // Putting the same org twice under one operation keeps the last change; the key is
        // String.valueOf of the id, so 100L becomes "100".
        Map<String, Object> orgChangeMap = (Map<String, Object>) changeData.computeIfAbsent(operation,
                k -> new LinkedHashMap<String, Object>());
        orgChangeMap.put(String.valueOf(orgId), change);
    }

    /**
     * {"add": {"orgId": change}, "update": {"orgId": change}}; an operation with no org is absent.
     */
    public Object convertToOperationParam() {
        // Returns the live map, not a copy, so a putChange made after this call also shows up in a
        // result already handed out.
        return changeData;
    }
}
