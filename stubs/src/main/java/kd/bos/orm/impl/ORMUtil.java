// Stand-in for the host platform's ORM helper: turns query rows into flat dynamic objects.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ORMUtil {

    /** The rest of the rows, read now, as objects whose properties are the columns. */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entity) {
        DynamicObjectType type = new DynamicObjectType(entity, null);
        // Only a ListDataSet works in this stub, and any other DataSet throws ClassCastException,
        // while the platform converts any DataSet.
        for (String column : ((ListDataSet) ds).getColumns()) {
            type.addProperty(new DynamicProperty(column, "any", null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Row row : ds) {
            DynamicObject obj = new DynamicObject(type);
            for (String column : ((ListDataSet) ds).getColumns()) {
                obj.set(column, row.get(column));
            }
            result.add(obj);
        }
        return result;
    }
}
