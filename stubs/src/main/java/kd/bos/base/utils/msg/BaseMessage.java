// Stand-in for the host platform's base-data message resources: the texts are not here, so a message is its code with its arguments.
package kd.bos.base.utils.msg;

public class BaseMessage {
    /** Returns the code followed by the arguments, e.g. "M00058: 42"; an unknown code is returned the same way. */
    public static String getMessage(String code, Object... args) {
        StringBuilder text = new StringBuilder(String.valueOf(code));
        for (int i = 0; args != null && i < args.length; i++) {
            text.append(i == 0 ? ": " : ", ").append(args[i]);
        }
        return text.toString();
    }
}
