// Part of the host data layer stand-in: the one H2 database, its connections, tables and ids.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmStore;

/**
 * The database at the JDBC URL of system property kd.db.url (default an in-memory H2 database).
 * Each thread has one connection, and a stack of the connections of its open transactions (the top
 * one is used); the tables of all entities are created on first use, then the preset rows are stored.
 */
public final class H2Store {

    private static final String DEFAULT_URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";
    private static final long FIRST_ID = 1000000L;

    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static final ThreadLocal<Deque<Connection>> TRANSACTIONS = ThreadLocal.withInitial(ArrayDeque::new);
    private static boolean ready;
    private static long nextId;

    private H2Store() {
    }

    /** The connection of this thread's innermost open transaction, else its own connection. */
    public static Connection connection() {
        ensureReady();
        Connection top = TRANSACTIONS.get().peek();
        if (top != null) {
            return top;
        }
        Connection conn = CONNECTION.get();
        try {
            if (conn == null || conn.isClosed()) {
                conn = newConnection();
                CONNECTION.set(conn);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot connect to the database", e);
        }
        return conn;
    }

    private static Connection newConnection() {
        try {
            return DriverManager.getConnection(System.getProperty("kd.db.url", DEFAULT_URL), "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot connect to the database", e);
        }
    }

    private static synchronized void ensureReady() {
        if (!ready) {
            ready = true;
            try {
                build();
            } catch (RuntimeException e) {
                ready = false;
                throw e;
            }
        }
    }

    /** Drops everything, then creates the tables and preset rows again. */
    public static synchronized void reset() {
        ready = true;
        while (!TRANSACTIONS.get().isEmpty()) {
            end(TRANSACTIONS.get().peek(), null, true);
        }
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot reset the database", e);
        }
        build();
    }

    private static void build() {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        Map<String, String> keys = new HashMap<>();
        for (MainEntityType type : EntityMetadataCache.getAllTypes()) {
            Map<String, String> columns = tables.computeIfAbsent(type.getTable().toLowerCase(),
                    t -> new LinkedHashMap<>());
            keys.putIfAbsent(type.getTable().toLowerCase(),
                    type.getProperty("id").getColumn().toLowerCase());
            for (IDataEntityProperty prop : type.getProperties()) {
                DynamicProperty p = (DynamicProperty) prop;
                if (!p.isEntry()) {
                    columns.putIfAbsent(p.getColumn().toLowerCase(), sqlType(p));
                }
            }
        }
        try (Statement st = connection().createStatement()) {
            for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.getKey()).append(" (");
                String sep = "";
                for (Map.Entry<String, String> column : table.getValue().entrySet()) {
                    sql.append(sep).append(column.getKey()).append(' ').append(column.getValue());
                    sql.append(column.getKey().equals(keys.get(table.getKey())) ? " PRIMARY KEY" : "");
                    sep = ", ";
                }
                st.execute(sql.append(')').toString());
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot create the tables", e);
        }
        Map<String, JSONArray> presetRows = EntityMetadataCache.getPresetRows();
        long maxId = FIRST_ID - 1;
        for (JSONArray rows : presetRows.values()) {
            for (int i = 0; i < rows.size(); i++) {
                BigDecimal id = Values.toDecimal(rows.getJSONObject(i).get("id"));
                maxId = id == null ? maxId : Math.max(maxId, id.longValue());
            }
        }
        synchronized (H2Store.class) {
            nextId = maxId + 1;
        }
        for (Map.Entry<String, JSONArray> rows : presetRows.entrySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(rows.getKey());
            for (int i = 0; i < rows.getValue().size(); i++) {
                JSONObject row = rows.getValue().getJSONObject(i);
                DynamicObject obj = new DynamicObject(type);
                row.forEach(obj::set);
                OrmStore.save(new DynamicObject[] { obj });
            }
        }
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getType()) {
            case "long":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(38,10) DEFAULT 0";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "date":
                return "TIMESTAMP";
            case "ref":
                return EntityMetadataCache.hasTextKey(p.getRefEntity()) ? "VARCHAR" : "BIGINT DEFAULT 0";
            default:
                return "VARCHAR";
        }
    }

    /** Ids from the one sequence (it starts above the preset rows' ids). */
    public static synchronized long[] nextIds(int count) {
        ensureReady();
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = nextId++;
        }
        return ids;
    }

    /**
     * Opens a transaction and returns null: on this thread's connection when none is open, else
     * (requiresNew) on a new connection, which reads committed data only. Otherwise marks a
     * savepoint in the open transaction and returns it.
     */
    public static Savepoint begin(boolean requiresNew) {
        Deque<Connection> open = TRANSACTIONS.get();
        try {
            if (!requiresNew && !open.isEmpty()) {
                return open.peek().setSavepoint();
            }
            Connection conn = open.isEmpty() ? connection() : newConnection();
            conn.setAutoCommit(false);
            open.push(conn);
            return null;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot begin a transaction", e);
        }
    }

    /**
     * Ends what begin started on conn: the transaction it opened (savepoint null) commits or rolls
     * back and leaves the stack; a savepoint's part is kept or dropped.
     */
    public static void end(Connection conn, Savepoint savepoint, boolean rollback) {
        try {
            if (savepoint != null) {
                if (rollback) {
                    conn.rollback(savepoint);
                }
                return;
            }
            TRANSACTIONS.get().remove(conn);
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
            if (conn == CONNECTION.get()) {
                conn.setAutoCommit(true);
            } else {
                conn.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot end a transaction", e);
        }
    }
}
