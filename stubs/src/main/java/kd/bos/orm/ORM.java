// Stand-in for the host platform's ORM: entity queries and ids on the one H2 database.
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.H2Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return OrmStore.query(entity, selectFields, filters, null, 0, -1);
    }

    /** top &lt;= 0 means no limit. */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return OrmStore.query(entity, selectFields, filters, orderBy, 0, top);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy, int from, int length) {
        return OrmStore.query(entity, selectFields, filters, orderBy, from, length);
    }

    /** Whole objects (references loaded on first read). */
    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> objs = OrmStore.load(type, filters, null);
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        result.addAll(objs);
        return result;
    }

    public long genLongId(String entity) {
        return H2Store.nextIds(1)[0];
    }

    public long[] genLongIds(String entity, int count) {
        return H2Store.nextIds(count);
    }
}
