// Stand-in for the host platform's business data helper: loads entity objects (no cache here).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Loaded objects have the selected properties (all when none are named) with their entry rows;
 * references load on first read. The "FromCache" forms read the database too.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** The objects with these pks that exist, in the order of the pks. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmStore.loadByPks(type, pks).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return OrmStore.load(entity, selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return OrmStore.loadSingle(EntityMetadataCache.getDataEntityType(entity), pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadFromCache(entity, selectFields, filters, null);
    }

    /** The matches by pk, in orderBy order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        return byPk(OrmStore.load(entity, selectFields, filters, orderBy));
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return byPk(OrmStore.load(type, filters, null));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingleFromCache(entity, null, filters);
    }

    /** The first match, or null. */
    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> objs = OrmStore.load(entity, selectFields, filters, null);
        return objs.isEmpty() ? null : objs.get(0);
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> objs) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
