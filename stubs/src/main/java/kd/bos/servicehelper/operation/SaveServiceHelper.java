// Stand-in for the host platform's save helper: stores objects in the one H2 database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmStore;

public class SaveServiceHelper {

    /**
     * Inserts or updates each object by pk (a new object gets an id) with the properties of its
     * type, and syncs its entry rows (the rows no longer in an entry are deleted).
     */
    public static DynamicObject[] save(DynamicObject[] objs) {
        OrmStore.save(objs);
        return objs;
    }
}
