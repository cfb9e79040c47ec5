/*
 * Copies plain property values between dynamic objects of different types by matching property
 * names.
 */
package kd.bos.org.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 动态对象工具
 */
public class DynamicObjectUtils {

    /**
     * Copies into dest every property of dest's type that src's type also has. Entries are left
     * out, as a reference object carries none.
     */
    public static void copy(DynamicObject src, DynamicObject dest) {
        // Names are collected first so the loop over dest can test each name; a dest property that
        // src lacks keeps its value.
        Set<String> srcNames = new HashSet<>();
        for (IDataEntityProperty property : src.getDataEntityType().getProperties()) {
            srcNames.add(property.getName());
        }
        for (IDataEntityProperty property : dest.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!srcNames.contains(name)) {
                continue;
            }
            Object value = src.get(name);
            // Collections are skipped, so dest keeps its own entry rows.
            if (!(value instanceof DynamicObjectCollection)) {
                dest.set(name, value);
            }
        }
    }
}
