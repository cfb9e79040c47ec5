// Stand-in for the host platform's org cache: keeps the root org id in memory.
package kd.bos.base.cache;

public class BaseOrgCache {
    private static volatile String rootOrg;

    /** The cached root org id as text, or null when none is cached. */
    public static String getRootOrg() {
        return rootOrg;
    }

    /** Caches the root org id; null clears it (tests do so after resetting the database). */
    public static void putRootOrg(Long rootOrgId) {
        rootOrg = rootOrgId == null ? null : rootOrgId.toString();
    }
}
