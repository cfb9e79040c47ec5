// Stand-in for the host platform's dynamic object: the values of an entity, entry or query row.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.OrmStore;

/**
 * Values by the property names of its type; other names throw. A reference holds the referenced
 * object, or its pk until first read (then the object is loaded); "&lt;ref&gt;_id" reads the pk.
 */
public class DynamicObject {

    /** A reference known by its pk only, not loaded yet. */
    private static final class PkRef {
        private final Object id;

        private PkRef(Object id) {
            this.id = id;
        }
    }

    private final DynamicObjectType type;
    final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) prop;
            switch (p.getType()) {
                case "long":
                    values.put(p.getName(), 0L);
                    break;
                case "int":
                    values.put(p.getName(), 0);
                    break;
                case "decimal":
                    values.put(p.getName(), BigDecimal.ZERO);
                    break;
                case "boolean":
                    values.put(p.getName(), Boolean.FALSE);
                    break;
                case "entry":
                    values.put(p.getName(), new DynamicObjectCollection(p.getItemType()));
                    break;
                default:
                    values.put(p.getName(), null);
            }
            if (p.getDefaultValue() != null) {
                values.put(p.getName(), convert(p, p.getDefaultValue()));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The value; a reference gives the referenced object (null when empty or missing). */
    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            return refId(idRef(name));
        }
        return p.isRef() ? resolve(p) : values.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        values.put(name, convert(p, value));
    }

    public String getString(String name) {
        return Values.toStr(plain(name));
    }

    public long getLong(String name) {
        return Values.toLong(plain(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(plain(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(plain(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The value, with a reference as its pk (nothing is loaded). */
    private Object plain(String name) {
        DynamicProperty p = type.getProperty(name);
        return p != null && p.isRef() ? refId(p) : get(name);
    }

    /** The reference property named by "&lt;ref&gt;_id". */
    private DynamicProperty idRef(String name) {
        DynamicProperty p = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (p == null || !p.isRef()) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        return p;
    }

    /** The pk of a reference; an empty reference gives 0 (null when the pk is text). */
    private Object refId(DynamicProperty p) {
        Object v = values.get(p.getName());
        if (v instanceof PkRef) {
            return ((PkRef) v).id;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return textKey(p) ? null : 0L;
    }

    private DynamicObject resolve(DynamicProperty p) {
        Object v = values.get(p.getName());
        if (v instanceof PkRef) {
            DynamicObject obj = OrmStore.loadSingle(EntityMetadataCache.getDataEntityType(p.getRefEntity()),
                    ((PkRef) v).id);
            if (obj != null) {
                values.put(p.getName(), obj);
            }
            return obj;
        }
        return (DynamicObject) v;
    }

    private static boolean textKey(DynamicProperty ref) {
        return EntityMetadataCache.hasTextKey(ref.getRefEntity());
    }

    private Object convert(DynamicProperty p, Object v) {
        switch (p.getType()) {
            case "any":
                return v;
            case "ref":
                if (v instanceof DynamicObject || v == null) {
                    return v;
                }
                if (textKey(p)) {
                    String id = Values.toStr(v);
                    return id.trim().isEmpty() ? null : new PkRef(id);
                }
                long id = Values.toLong(v);
                return id == 0L ? null : new PkRef(id);
            case "entry":
                if (v instanceof DynamicObjectCollection) {
                    return v;
                }
                throw new IllegalArgumentException("Entry " + p.getName() + " takes a DynamicObjectCollection");
            case "long":
                return Values.toLong(v);
            case "int":
                return (int) Values.toLong(v);
            case "decimal":
                BigDecimal d = Values.toDecimal(v);
                return d == null ? BigDecimal.ZERO : d;
            case "boolean":
                return Values.toBool(v);
            case "date":
                return v instanceof Number ? new Date(((Number) v).longValue())
                        : v instanceof Date ? new Date(((Date) v).getTime()) : v;
            case "locale":
                return toLocale(p, v);
            default:
                return Values.toStr(v);
        }
    }

    /** A map gives all texts; other values set the text of the current language. */
    private OrmLocaleValue toLocale(DynamicProperty p, Object v) {
        if (v == null || v instanceof OrmLocaleValue) {
            return (OrmLocaleValue) v;
        }
        OrmLocaleValue texts = new OrmLocaleValue();
        if (v instanceof Map) {
            ((Map<?, ?>) v).forEach((k, t) -> texts.put(String.valueOf(k), t == null ? null : t.toString()));
            return texts;
        }
        Object old = values.get(p.getName());
        if (old instanceof OrmLocaleValue) {
            texts.putAll((OrmLocaleValue) old);
        }
        texts.put(RequestContext.get().getLang().name(), v.toString());
        return texts;
    }
}
