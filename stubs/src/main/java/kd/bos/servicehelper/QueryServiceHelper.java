// Stand-in for the host platform's query helper: flat rows of entity queries.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Select items are property paths with an optional alias ("view.number view"); a reference gives
 * its pk; an unaliased path is the column name.
 */
public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return !OrmStore.load(entity, "id", filters, null).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return OrmStore.exists(entity, pk);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return ORMUtil.toDynamicObjectCollection(OrmStore.query(entity, selectFields, filters, null, 0, -1), entity);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = ORMUtil.toDynamicObjectCollection(
                OrmStore.query(entity, selectFields, filters, null, 0, 1), entity);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        return OrmStore.query(entity, selectFields, filters, orderBy, 0, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return OrmStore.query(entity, selectFields, filters, orderBy, 0, top);
    }
}
