// Part of the host data layer stand-in: loads, queries, saves and deletes entity objects in H2.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.H2Store;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Objects are read whole from their tables (entries with their rows, references by pk until
 * read); filters and order are then applied in Java. Select lists name property paths
 * ("a.b alias"); a load keeps the selected properties, a query gives flat rows. A query selecting
 * from an entry gives one row per entry row, and its filters on that entry look at that row only;
 * otherwise all filters on the entry they name hold on one of its rows.
 */
public final class OrmStore {

    private OrmStore() {
    }

    /** The objects of type with the given pks, in that order; missing pks are skipped. */
    public static List<DynamicObject> loadByPks(DynamicObjectType type, Object[] pks) {
        Object[] keys = keys(type, pks);
        Map<String, DynamicObject> byPk = new HashMap<>();
        if (keys.length > 0) {
            for (DynamicObject obj : read(type, "fid IN (" + marks(keys.length) + ")", keys)) {
                byPk.put(String.valueOf(obj.getPkValue()), obj);
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object key : keys) {
            DynamicObject obj = byPk.get(String.valueOf(key));
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    public static DynamicObject loadSingle(DynamicObjectType type, Object pk) {
        List<DynamicObject> objs = loadByPks(type, new Object[] { pk });
        return objs.isEmpty() ? null : objs.get(0);
    }

    /** The objects matching all filters, in orderBy order, with the properties of type. */
    public static List<DynamicObject> load(DynamicObjectType type, QFilter[] filters, String orderBy) {
        MainEntityType full = EntityMetadataCache.getDataEntityType(type.getName());
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject[] unit : select(full, null, filters, orderBy)) {
            result.add(type == full ? unit[0] : CloneUtils.copy(unit[0], type));
        }
        return result;
    }

    public static List<DynamicObject> load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return load(partial(EntityMetadataCache.getDataEntityType(entity), selectFields), filters, orderBy);
    }

    /** Flat rows; length &lt;= 0 means no limit. */
    public static ListDataSet query(String entity, String selectFields, QFilter[] filters, String orderBy, int from,
            int length) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> items = items(selectFields);
        String pin = null;
        for (String[] item : items) {
            DynamicProperty p = type.getProperty(item[0].split("\\.")[0]);
            if (p != null && p.isEntry()) {
                pin = p.getName();
                break;
            }
        }
        List<DynamicObject[]> units = select(type, pin, filters, orderBy);
        int start = Math.min(Math.max(from, 0), units.size());
        units = units.subList(start, length <= 0 ? units.size() : Math.min(units.size(), start + length));
        List<String> columns = new ArrayList<>();
        for (String[] item : items) {
            columns.add(item[1]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject[] unit : units) {
            Object[] row = new Object[items.size()];
            for (int i = 0; i < row.length; i++) {
                List<Object> values = values(unit[0], items.get(i)[0], pin, unit[1]);
                row[i] = values.isEmpty() ? null : values.get(0);
            }
            rows.add(row);
        }
        return new ListDataSet(columns, rows);
    }

    public static boolean exists(String entity, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return !loadByPks(type, new Object[] { pk }).isEmpty();
    }

    /** Inserts or updates each object by pk (a new one gets an id), then syncs its entry rows. */
    public static void save(DynamicObject[] objs) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject obj : objs) {
                    save(obj, null, null);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        try (TXHandle tx = TX.required()) {
            try {
                MainEntityType full = EntityMetadataCache.getDataEntityType(type.getName());
                return deleteRows(full, Arrays.asList(keys(full, pks)));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : load(entity, "id", filters, null)) {
            pks.add(obj.getPkValue());
        }
        return delete(EntityMetadataCache.getDataEntityType(entity), pks.toArray());
    }

    /** Properties of full named by the select list (and id); entries keep the rows' named properties. */
    private static DynamicObjectType partial(DynamicObjectType full, String selectFields) {
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            return full;
        }
        Map<String, StringBuilder> picks = new LinkedHashMap<>();
        for (String[] item : items(selectFields)) {
            int dot = item[0].indexOf('.');
            StringBuilder sub = picks.computeIfAbsent(dot < 0 ? item[0] : item[0].substring(0, dot),
                    k -> new StringBuilder());
            if (dot >= 0) {
                sub.append(item[0].substring(dot + 1)).append(',');
            }
        }
        DynamicObjectType type = full.emptyCopy();
        type.addProperty(full.getProperty("id"));
        for (IDataEntityProperty prop : full.getProperties()) {
            DynamicProperty p = (DynamicProperty) prop;
            StringBuilder sub = picks.remove(p.getName());
            if (sub != null) {
                type.addProperty(p.isEntry() ? p.copy(p.getName(), partial(p.getItemType(), sub.toString())) : p);
            }
        }
        if (!picks.isEmpty()) {
            throw new IllegalArgumentException("Entity " + full.getName() + " has no property " + picks.keySet());
        }
        return type;
    }

    /** Select items as {path, column name}: "path alias", "path as alias" or "path". */
    private static List<String[]> items(String selectFields) {
        List<String[]> items = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                items.add(new String[] { words[0], words[words.length - 1] });
            }
        }
        return items;
    }

    /** {object, entry row of pin or null} for every match, in orderBy order. */
    private static List<DynamicObject[]> select(MainEntityType type, String pin, QFilter[] filters, String orderBy) {
        List<DynamicObject[]> units = new ArrayList<>();
        for (DynamicObject obj : read(type, null, null)) {
            DynamicObjectCollection rows = pin == null ? null : obj.getDynamicObjectCollection(pin);
            if (rows == null || rows.isEmpty()) {
                units.add(new DynamicObject[] { obj, null });
            } else {
                for (DynamicObject row : rows) {
                    units.add(new DynamicObject[] { obj, row });
                }
            }
        }
        QFilter[] all = filters == null ? new QFilter[0] : filters;
        String joined = pin != null ? pin : filteredEntry(type, all);
        units.removeIf(unit -> {
            List<DynamicObject> rows = pin != null || joined == null ? null : unit[0].getDynamicObjectCollection(joined);
            for (DynamicObject row : rows == null || rows.isEmpty() ? Collections.singletonList(unit[1]) : rows) {
                if (matchesAll(all, unit[0], joined, row)) {
                    return false;
                }
            }
            return true;
        });
        Comparator<DynamicObject[]> order = null;
        for (String field : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] words = field.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Comparator<DynamicObject[]> byField = Comparator.comparing(unit -> {
                List<Object> values = values(unit[0], words[0], pin, unit[1]);
                return values.isEmpty() ? null : values.get(0);
            }, Values::compare);
            byField = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField;
            order = order == null ? byField : order.thenComparing(byField);
        }
        if (order != null) {
            units.sort(order);
        }
        return units;
    }

    private static boolean matchesAll(QFilter[] filters, DynamicObject obj, String pin, DynamicObject pinRow) {
        for (QFilter filter : filters) {
            if (filter != null && !filter.match(path -> values(obj, path, pin, pinRow))) {
                return false;
            }
        }
        return true;
    }

    /** The first entry that a filter path goes through (the host joins it: one row holds all its conditions). */
    private static String filteredEntry(MainEntityType type, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter filter : filters) {
            if (filter != null) {
                filter.match(path -> {
                    paths.add(path);
                    return Collections.emptyList();
                });
            }
        }
        for (String path : paths) {
            DynamicProperty p = type.getProperty(path.trim().split("\\.")[0]);
            if (p != null && p.isEntry()) {
                return p.getName();
            }
        }
        return null;
    }

    /**
     * The values of a property path: a reference gives its pk, a text in many languages the
     * current one, an entry each row (only pinRow for the pinned entry).
     */
    private static List<Object> values(DynamicObject obj, String path, String pin, DynamicObject pinRow) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.trim().split("\\."), 0, pin, pinRow, out);
        return out;
    }

    private static void collect(DynamicObject obj, String[] segs, int i, String pin, DynamicObject pinRow,
            List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        DynamicProperty p = obj.getDataEntityType().getProperty(segs[i]);
        boolean last = i == segs.length - 1;
        if (p != null && p.isEntry()) {
            List<DynamicObject> rows = !segs[i].equals(pin) ? obj.getDynamicObjectCollection(segs[i])
                    : pinRow == null ? Collections.emptyList() : Collections.singletonList(pinRow);
            for (DynamicObject row : rows) {
                if (last) {
                    out.add(row.getPkValue());
                } else {
                    collect(row, segs, i + 1, null, null, out);
                }
            }
        } else if (last) {
            Object v = obj.get(p != null && p.isRef() ? segs[i] + "_id" : segs[i]);
            out.add(v instanceof OrmLocaleValue ? ((OrmLocaleValue) v).getLocaleValue() : v);
        } else if (p != null && p.isRef()) {
            collect(obj.getDynamicObject(segs[i]), segs, i + 1, null, null, out);
        } else {
            throw new IllegalArgumentException("Entity " + obj.getDataEntityType().getName() + " has no reference "
                    + segs[i]);
        }
    }

    /** Objects of type (all of its properties) from the rows of its table, ordered by pk. */
    private static List<DynamicObject> read(DynamicObjectType type, String where, Object[] params) {
        List<DynamicObject> objs = new ArrayList<>();
        String sql = "SELECT * FROM " + type.getTable() + (where == null ? "" : " WHERE " + where) + " ORDER BY fid";
        try (DataSet ds = DB.queryDataSet("", DBRoute.basedata, sql, params)) {
            for (Row row : ds) {
                objs.add(build(type, row));
            }
        }
        readEntries(type, objs);
        return objs;
    }

    private static DynamicObject build(DynamicObjectType type, Row row) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) prop;
            if (!p.isEntry()) {
                Object v = row.get(p.getColumn());
                if (v != null && "locale".equals(p.getType()) && v.toString().startsWith("{")) {
                    v = JSON.parseObject(v.toString());
                }
                obj.set(p.getName(), v);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    private static void readEntries(DynamicObjectType type, List<DynamicObject> owners) {
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) prop;
            if (!p.isEntry() || owners.isEmpty()) {
                continue;
            }
            Map<String, DynamicObjectCollection> byOwner = new HashMap<>();
            Object[] pks = new Object[owners.size()];
            for (int i = 0; i < pks.length; i++) {
                pks[i] = owners.get(i).getPkValue();
                byOwner.put(String.valueOf(pks[i]), owners.get(i).getDynamicObjectCollection(p.getName()));
            }
            DynamicObjectType item = p.getItemType();
            List<DynamicObject> rows = new ArrayList<>();
            String sql = "SELECT * FROM " + item.getTable() + " WHERE " + p.getLinkColumn() + " IN ("
                    + marks(pks.length) + ") ORDER BY fid";
            try (DataSet ds = DB.queryDataSet("", DBRoute.basedata, sql, pks)) {
                for (Row r : ds) {
                    DynamicObject row = build(item, r);
                    byOwner.get(String.valueOf(r.get(p.getLinkColumn()))).add(row);
                    rows.add(row);
                }
            }
            readEntries(item, rows);
        }
    }

    private static void save(DynamicObject obj, String linkColumn, Object ownerPk) {
        DynamicObjectType type = obj.getDataEntityType();
        if (type.getTable() == null) {
            throw new IllegalArgumentException("A query row of " + type.getName() + " cannot be saved");
        }
        Object pk = obj.getPkValue();
        if (pk == null || Values.toStr(pk).trim().isEmpty() || pk instanceof Number && Values.toLong(pk) == 0L) {
            obj.set("id", H2Store.nextIds(1)[0]);
            pk = obj.getPkValue();
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) prop;
            if (!p.isEntry() && !"id".equals(p.getName()) && !p.getColumn().equalsIgnoreCase(linkColumn)) {
                columns.add(p.getColumn());
                values.add(toColumn(obj, p));
            }
        }
        if (linkColumn != null) {
            columns.add(linkColumn);
            values.add(ownerPk);
        }
        String sql;
        if (!loadedPks(type.getTable(), "fid", pk).isEmpty()) {
            sql = "UPDATE " + type.getTable() + " SET " + String.join(" = ?, ", columns) + " = ? WHERE fid = ?";
            values.add(pk);
        } else {
            columns.add(0, "fid");
            values.add(0, pk);
            sql = "INSERT INTO " + type.getTable() + " (" + String.join(", ", columns) + ") VALUES ("
                    + marks(columns.size()) + ")";
        }
        if (!columns.isEmpty()) {
            DB.executeBatch(DBRoute.basedata, sql, Collections.singletonList(values.toArray()));
        }
        obj.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) prop;
            if (!p.isEntry()) {
                continue;
            }
            Set<String> kept = new HashSet<>();
            for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                save(row, p.getLinkColumn(), pk);
                kept.add(String.valueOf(row.getPkValue()));
            }
            List<Object> gone = loadedPks(p.getItemType().getTable(), p.getLinkColumn(), pk);
            gone.removeIf(id -> kept.contains(String.valueOf(id)));
            deleteRows(EntityMetadataCache.getDataEntityType(p.getItemType().getName()), gone);
        }
    }

    private static Object toColumn(DynamicObject obj, DynamicProperty p) {
        switch (p.getType()) {
            case "ref":
                return obj.get(p.getName() + "_id");
            case "boolean":
                return obj.getBoolean(p.getName()) ? "1" : "0";
            case "locale":
                Object texts = obj.get(p.getName());
                return texts == null ? null : JSON.toJSONString(texts);
            default:
                return obj.get(p.getName());
        }
    }

    /** Deletes the rows of type with these pks and, first, their entry rows. */
    private static int deleteRows(DynamicObjectType type, List<Object> pks) {
        if (pks.isEmpty()) {
            return 0;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) prop;
            if (p.isEntry()) {
                List<Object> rows = loadedPks(p.getItemType().getTable(), p.getLinkColumn(), pks.toArray());
                deleteRows(EntityMetadataCache.getDataEntityType(p.getItemType().getName()), rows);
            }
        }
        String sql = "DELETE FROM " + type.getTable() + " WHERE fid IN (" + marks(pks.size()) + ")";
        return DB.executeBatch(DBRoute.basedata, sql, Collections.singletonList(pks.toArray()))[0];
    }

    /** The pks of the rows of table whose column holds one of the values. */
    private static List<Object> loadedPks(String table, String column, Object... values) {
        List<Object> pks = new ArrayList<>();
        String sql = "SELECT fid FROM " + table + " WHERE " + column + " IN (" + marks(values.length) + ")";
        try (DataSet ds = DB.queryDataSet("", DBRoute.basedata, sql, values)) {
            for (Row row : ds) {
                pks.add(row.get("fid"));
            }
        }
        return pks;
    }

    /** Pks in the type of the pk column. */
    private static Object[] keys(DynamicObjectType type, Object[] pks) {
        boolean text = "text".equals(type.getProperty("id").getType());
        Object[] keys = new Object[pks.length];
        for (int i = 0; i < pks.length; i++) {
            keys[i] = text ? Values.toStr(pks[i]) : (Object) Values.toLong(pks[i]);
        }
        return keys;
    }

    private static String marks(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }
}
