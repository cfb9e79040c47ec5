// Stand-in for the host platform's dynamic object type: an entity's (or query row's) properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The properties of an entity, an entry row or a query row. Entity and entry types name the
 * table they are stored in (pk column fid); query row types have no table.
 */
public class DynamicObjectType {

    private final String name;
    private final String table;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    /** The entity number. */
    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return byName.get(name);
    }

    public void addProperty(DynamicProperty property) {
        if (byName.put(property.getName(), property) == null) {
            properties.add(property);
        }
    }

    /** A type like this one with no properties yet (for partial types). */
    public DynamicObjectType emptyCopy() {
        return new DynamicObjectType(name, table);
    }
}
