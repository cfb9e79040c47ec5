// Stand-in for the host platform's string helper: null-safe blank checks and substrings.
package kd.bos.dataentity.utils;

public class StringUtils {

    /** True for null or a value whose text is blank. */
    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    public static String substringBefore(String str, String separator) {
        if (str == null || separator == null) {
            return str;
        }
        int pos = str.indexOf(separator);
        return pos < 0 ? str : str.substring(0, pos);
    }

    public static String substringAfter(String str, String separator) {
        if (str == null) {
            return null;
        }
        int pos = separator == null ? -1 : str.indexOf(separator);
        return pos < 0 ? "" : str.substring(pos + separator.length());
    }

    public static String substringBeforeLast(String str, String separator) {
        if (str == null || separator == null || separator.isEmpty()) {
            return str;
        }
        int pos = str.lastIndexOf(separator);
        return pos < 0 ? str : str.substring(0, pos);
    }

    public static String substringAfterLast(String str, String separator) {
        if (str == null) {
            return null;
        }
        int pos = separator == null || separator.isEmpty() ? -1 : str.lastIndexOf(separator);
        return pos < 0 ? "" : str.substring(pos + separator.length());
    }
}
