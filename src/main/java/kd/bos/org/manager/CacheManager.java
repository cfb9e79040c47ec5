/*
 * Holds per-entity cache regions in one static map of ConcurrentHashMaps, shared by all callers in
 * the process. OrgCache reads and writes the bos_org_biz region, and OrgLeafUtils drops
 * bos_org_structure after saving leaf flags.
 */
package kd.bos.org.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.base.cache.BaseOrgCache;

/**
 * The module's local caches, one region per entity number, dropped when the entity's data
 * changes. The cached root org id is read from the structure rows, so it goes with them.
 */
public class CacheManager {

    private static final Map<String, Map<Object, Object>> CACHES = new ConcurrentHashMap<>();

    /**
     * The cache region of the entity, created on first use.
     */
    public static Map<Object, Object> getCache(String entityNumber) {
        // computeIfAbsent creates the region atomically, so concurrent first callers get the same
        // map.
        return CACHES.computeIfAbsent(entityNumber, k -> new ConcurrentHashMap<>());
    }

    /**
     * 删除实体的全部缓存
     */
    public static void removeCache(String entityNumber) {
        CACHES.remove(entityNumber);
        // Other entity numbers lose only their own region.
        if ("bos_org_structure".equals(entityNumber)) {
            BaseOrgCache.putRootOrg(null);
        }
    }

    /**
     * Drops the entries of these keys.
     */
    public static void removeCacheByPrimaryKey(String entityNumber, Object[] pks) {
        Map<Object, Object> cache = CACHES.get(entityNumber);
        // With no region yet or no keys there is nothing to drop, and null keys are skipped
        // because ConcurrentHashMap.remove throws on null.
        if (cache == null || pks == null) {
            return;
        }
        for (Object pk : pks) {
            if (pk != null) {
                cache.remove(pk);
            }
        }
    }
}
