// Stand-in for the host platform's delete helper: deletes rows and their entry rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** The number of rows deleted (entry rows not counted). */
    public static int delete(DynamicObjectType type, Object[] pks) {
        return OrmStore.delete(type, pks);
    }

    public static int delete(String entity, QFilter[] filters) {
        return OrmStore.delete(entity, filters);
    }
}
