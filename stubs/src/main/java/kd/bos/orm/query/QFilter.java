// Stand-in for the host platform's query filter: a condition on a property path, and/or nests.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.Values;

/**
 * "property op value" with op "=", "!=" (or "&lt;&gt;"), "in" (a collection or an array; empty
 * matches nothing) or "like" (% and _ wildcards). and/or add to this filter and return it:
 * x.and(y) means (x) AND (y).
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        // Any operator other than these five throws here, unlike the platform's QFilter, which
        // also takes comparisons such as > and <, not in and is null.
        if (!"=".equals(this.cp) && !"!=".equals(this.cp) && !"<>".equals(this.cp) && !"in".equals(this.cp)
                && !"like".equals(this.cp)) {
            throw new IllegalArgumentException("Unsupported compare operator " + cp);
        }
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] { Boolean.TRUE, filter });
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] { Boolean.FALSE, filter });
        }
        return this;
    }

    /**
     * Whether the filter holds, given the values of a property path (several values when the path
     * goes through entry rows: the condition holds when one of them matches).
     */
    public boolean match(Function<String, List<Object>> pathValues) {
        boolean result = false;
        for (Object v : pathValues.apply(property)) {
            if (test(v)) {
                result = true;
                break;
            }
        }
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).match(pathValues);
            result = (Boolean) nest[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean test(Object v) {
        switch (cp) {
            case "=":
                return Values.eq(v, value);
            case "in":
                for (Object item : items(value)) {
                    if (Values.eq(v, item)) {
                        return true;
                    }
                }
                return false;
            case "like":
                return v != null && value != null && like(Values.toStr(v), value.toString());
            default:
                return v != null && !Values.eq(v, value);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        List<Object> items = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }
}
