// Stand-in for the host platform's clone helper: deep copies of dynamic objects.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {

    /** Both flags are accepted as the callers pass them; a copy keeps its pk here. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
    }

    /** A deep copy: its own entry rows and texts; references point to the same objects. */
    public Object clone(DynamicObject src) {
        return copy(src, src.getDataEntityType());
    }

    /** A deep copy of src holding only the properties of type (the same type or a part of it). */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) prop;
            Object v = src.values.get(p.getName());
            if (p.isEntry()) {
                DynamicObjectCollection rows = (DynamicObjectCollection) dst.values.get(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, p.getItemType()));
                }
            } else if (v instanceof OrmLocaleValue) {
                OrmLocaleValue texts = new OrmLocaleValue();
                texts.putAll((OrmLocaleValue) v);
                dst.values.put(p.getName(), texts);
            } else {
                dst.values.put(p.getName(), v);
            }
        }
        dst.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        return dst;
    }
}
