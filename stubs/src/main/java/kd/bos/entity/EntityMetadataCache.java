// Stand-in for the host platform's entity metadata cache: entity types read from JSON resources.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Reads the classpath resources org-metadata.json and host-metadata.json once: their "entities"
 * become the entity types, their "rows" the preset rows.
 */
public class EntityMetadataCache {

    private static final String[] RESOURCES = { "org-metadata.json", "host-metadata.json" };

    private static Map<String, MainEntityType> types;
    private static Map<String, JSONArray> presetRows;

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = load().get(entity);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + entity);
        }
        return type;
    }

    /** Whether entity is declared with a text pk (an undeclared entity counts as a long pk). */
    public static boolean hasTextKey(String entity) {
        MainEntityType type = load().get(entity);
        return type != null && "text".equals(type.getProperty("id").getType());
    }

    /** All entity types (for creating the tables). */
    public static Collection<MainEntityType> getAllTypes() {
        return load().values();
    }

    /** Preset rows by entity number, values by property name. */
    public static Map<String, JSONArray> getPresetRows() {
        load();
        return presetRows;
    }

    private static synchronized Map<String, MainEntityType> load() {
        if (types != null) {
            return types;
        }
        Map<String, MainEntityType> all = new LinkedHashMap<>();
        Map<String, JSONObject> defs = new HashMap<>();
        Map<String, JSONArray> rows = new LinkedHashMap<>();
        for (String resource : RESOURCES) {
            JSONObject root = read(resource);
            if (root == null) {
                continue;
            }
            JSONObject entities = root.getJSONObject("entities");
            if (entities != null) {
                for (String name : entities.keySet()) {
                    JSONObject def = entities.getJSONObject(name);
                    defs.put(name, def);
                    all.put(name, parse(name, def));
                }
            }
            JSONObject entityRows = root.getJSONObject("rows");
            if (entityRows != null) {
                for (String name : entityRows.keySet()) {
                    rows.put(name, entityRows.getJSONArray(name));
                }
            }
        }
        for (MainEntityType type : all.values()) {
            addEntries(type, defs.get(type.getName()), all, defs);
        }
        presetRows = rows;
        types = all;
        return types;
    }

    private static JSONObject read(String resource) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return JSON.parseObject(text, Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    private static MainEntityType parse(String name, JSONObject def) {
        JSONObject ops = def.getJSONObject("operations");
        Map<String, String> operations = new HashMap<>();
        if (ops != null) {
            for (String key : ops.keySet()) {
                operations.put(key, ops.getString(key));
            }
        }
        String route = def.getString("dbRouteKey");
        MainEntityType type = new BillEntityType(name, def.getString("table"), route == null ? "basedata" : route,
                operations);
        JSONObject props = def.getJSONObject("properties");
        if (props == null || !props.containsKey("id")) {
            type.addProperty(DynamicProperty.create("id", "long", "fid", null, 0));
        }
        if (props == null) {
            return type;
        }
        for (String propName : props.keySet()) {
            Object decl = props.get(propName);
            JSONObject obj = decl instanceof JSONObject ? (JSONObject) decl : new JSONObject();
            String kind = decl instanceof JSONObject ? obj.getString("type") : String.valueOf(decl);
            String column = obj.getString("column");
            if ("id".equals(propName) && column == null) {
                column = "fid";
            } else if (column == null && !"entry".equals(kind)) {
                column = "f" + propName.toLowerCase() + ("ref".equals(kind) ? "id" : "");
            }
            Integer maxLength = obj.getInteger("maxLength");
            DynamicProperty p = DynamicProperty.create(propName, kind, column, obj.getString("entity"),
                    maxLength == null ? 255 : maxLength);
            p.setDefaultValue(obj.get("default"));
            type.addProperty(p);
        }
        return type;
    }

    /** Gives each entry property of type its row type, built from the child entity. */
    private static void addEntries(DynamicObjectType type, JSONObject def, Map<String, MainEntityType> all,
            Map<String, JSONObject> defs) {
        JSONObject props = def.getJSONObject("properties");
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) prop;
            if (!p.isEntry()) {
                continue;
            }
            JSONObject decl = props.getJSONObject(p.getName());
            MainEntityType child = all.get(p.getRefEntity());
            if (child == null) {
                throw new IllegalStateException("Entry " + type.getName() + "." + p.getName()
                        + " names an unknown entity " + p.getRefEntity());
            }
            Map<String, String> entryNames = new HashMap<>();
            JSONObject rename = decl.getJSONObject("rename");
            if (rename != null) {
                for (String entryName : rename.keySet()) {
                    entryNames.put(rename.getString(entryName), entryName);
                }
            }
            DynamicObjectType item = new DynamicObjectType(child.getName(), child.getTable());
            for (IDataEntityProperty childProp : child.getProperties()) {
                DynamicProperty cp = (DynamicProperty) childProp;
                item.addProperty(cp.copy(entryNames.getOrDefault(cp.getName(), cp.getName()), null));
            }
            addEntries(item, defs.get(child.getName()), all, defs);
            p.setEntry(item, child.getProperty(decl.getString("link")).getColumn());
        }
    }
}
