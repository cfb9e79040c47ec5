// Stand-in for the host platform's bill entity type: every entity's type here, with its db route.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String table, String dbRouteKey, Map<String, String> operations) {
        super(name, table, dbRouteKey, operations);
    }

    public String getDBRouteKey() {
        return getRouteKey();
    }

    @Override
    public DynamicObjectType emptyCopy() {
        return new BillEntityType(getName(), getTable(), getRouteKey(), getOperations());
    }
}
