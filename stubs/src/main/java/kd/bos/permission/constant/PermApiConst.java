// Stand-in for the host permission service's constants.
package kd.bos.permission.constant;

public class PermApiConst {
    /** Entry id of the first administrator of the three-role strategy; the value is this stand-in's own. */
    public static final long THREE_STRATEGY_1_ADMIN_ENTRYID = 1L;
}
