// Stand-in for the host platform's base-data control strategy service: keeps, by org view, the orgs handed to it as new.
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseDataServiceHelper {
    private static final Map<Long, List<Long>> NEW_ORGS = new ConcurrentHashMap<>();

    /** Records the orgs newly added to the org view for its control strategies. */
    public static void orgAddnewHandler(Long orgViewId, List<Long> orgIds) {
        getNewOrgs(orgViewId).addAll(orgIds);
    }

    /** The orgs recorded for the org view so far; a test may clear it. */
    public static List<Long> getNewOrgs(Long orgViewId) {
        return NEW_ORGS.computeIfAbsent(orgViewId, k -> new CopyOnWriteArrayList<>());
    }
}
