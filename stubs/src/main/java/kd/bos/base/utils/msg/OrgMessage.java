// Stand-in for the host platform's org message resources: the texts are not here, so a message is its code with its arguments.
package kd.bos.base.utils.msg;

public class OrgMessage {
    /** Returns the code followed by the arguments, e.g. "M00102: a, b". */
    public static String getMessage(String code, Object... args) {
        return BaseMessage.getMessage(code, args);
    }
}
