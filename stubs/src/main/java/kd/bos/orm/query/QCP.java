// Stand-in for the host platform's compare operators: the operator texts QFilter takes.
package kd.bos.orm.query;

/**
 * Only three operator texts exist in this stub, while the platform's QCP also has like, not in and
 * comparison operators.
 */
public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_equals = "!=";
}
