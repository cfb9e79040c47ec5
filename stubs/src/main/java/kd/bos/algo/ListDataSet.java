// Part of the host data layer stand-in: a data set over rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.dataentity.entity.Values;

/**
 * Rows as value arrays in the order of the column names. Derived data sets (orderBy, filter, top)
 * close their source when closed.
 */
public class ListDataSet implements DataSet {

    private final List<String> columns;
    private final Map<String, Integer> index = new HashMap<>();
    private final List<Object[]> rows;
    private final ListDataSet source;
    private int pos;

    public ListDataSet(List<String> columns, List<Object[]> rows) {
        this(columns, rows, null);
    }

    private ListDataSet(List<String> columns, List<Object[]> rows, ListDataSet source) {
        this.columns = columns;
        this.rows = rows;
        this.source = source;
        for (int i = 0; i < columns.size(); i++) {
            index.putIfAbsent(columns.get(i), i);
        }
    }

    public List<String> getColumns() {
        return columns;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            int i = column(parts[0]);
            Comparator<Object[]> byField = (a, b) -> Values.compare(a[i], b[i]);
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1])
                    ? byField.reversed() : byField);
        }
        List<Object[]> sorted = rest();
        sorted.sort(order);
        return new ListDataSet(columns, sorted, this);
    }

    @Override
    public DataSet filter(FilterFunction func) {
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rest()) {
            if (func.test(new ArrayRow(row))) {
                kept.add(row);
            }
        }
        return new ListDataSet(columns, kept, this);
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> rest = rest();
        return new ListDataSet(columns, rest.subList(0, n < 0 ? rest.size() : Math.min(n, rest.size())), this);
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(columns, rest());
    }

    @Override
    public void close() {
        pos = rows.size();
        if (source != null) {
            source.close();
        }
    }

    private List<Object[]> rest() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    private int column(String field) {
        Integer i = index.get(field);
        if (i == null) {
            i = index.get(field.toLowerCase());
        }
        if (i == null) {
            throw new IllegalArgumentException("No field " + field + " in " + columns);
        }
        return i;
    }

    private final class ArrayRow implements Row {
        private final Object[] values;

        private ArrayRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[column(field)];
        }

        @Override
        public String getString(String field) {
            return Values.toStr(get(field));
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : Values.toLong(v);
        }

        @Override
        public Boolean getBoolean(String field) {
            return Values.toBool(get(field));
        }
    }
}
