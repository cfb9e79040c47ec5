// Stand-in for the host platform's main entity type: an entity's properties and operations.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String dbRouteKey;
    private final Map<String, String> operations;

    public MainEntityType(String name, String table, String dbRouteKey, Map<String, String> operations) {
        super(name, table);
        this.dbRouteKey = dbRouteKey;
        this.operations = operations;
    }

    /**
     * The kind of an operation: "save", "delete", "enable" or "disable" as declared in the
     * metadata (those four keys have their own kind by default), else null.
     */
    public String getOperationKind(String opKey) {
        String kind = operations.get(opKey);
        if (kind == null && ("save".equals(opKey) || "delete".equals(opKey) || "enable".equals(opKey)
                || "disable".equals(opKey))) {
            kind = opKey;
        }
        return kind;
    }

    String getRouteKey() {
        return dbRouteKey;
    }

    Map<String, String> getOperations() {
        return operations;
    }
}
