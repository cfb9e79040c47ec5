// Stand-in for the host platform's SQL builder: SQL text with its bound parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        Collections.addAll(params, values);
        return this;
    }

    /** Appends "prefix IN (?,?...)" binding the values; no values give "prefix IN (NULL)" (no match). */
    public SqlBuilder appendIn(String prefix, Object... values) {
        sql.append(prefix).append(" IN (");
        if (values.length == 0) {
            sql.append("NULL");
        }
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(')');
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
