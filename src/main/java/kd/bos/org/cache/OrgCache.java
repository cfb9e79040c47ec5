/*
 * Keeps each business type's bos_org property name in the bos_org_biz region of CacheManager, so a
 * CacheManager.removeCache call for bos_org_biz drops every entry.
 */
package kd.bos.org.cache;

import java.util.Map;

import kd.bos.org.manager.CacheManager;

/**
 * 组织缓存：业务组织的业务属性名，按业务类型编码缓存在 bos_org_biz 的缓存区
 */
public class OrgCache {

    private static final String ENTITY_ORG_BIZ = "bos_org_biz";

    /**
     * The cached property name, or null when there is none.
     */
    public static String getBizOrgPropertyName(String orgFunction) {
        // The region holds only what updateBizOrgPropertyName stored, so a miss returns null.
        return (String) CacheManager.getCache(ENTITY_ORG_BIZ).get(orgFunction);
    }

    /**
     * Stores the property name; null is stored as "".
     */
    public static void updateBizOrgPropertyName(String orgFunction, String propertyName) {
        Map<Object, Object> cache = CacheManager.getCache(ENTITY_ORG_BIZ);
        // The region is a ConcurrentHashMap, which rejects null values, so a null name has to be
        // stored as a placeholder.
        cache.put(orgFunction, propertyName == null ? "" : propertyName);
    }
}
