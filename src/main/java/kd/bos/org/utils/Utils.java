/*
 * Date and collection helpers for org change handling: midnight dates with a day offset, the far
 * end date of validity ranges, null-tolerant emptiness checks, and a substring counter.
 */
package kd.bos.org.utils;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 组织通用静态工具
 */
public final class Utils {

    /**
     * Today at 00:00:00.000 shifted by dayOffset days; getDate(0) is today, the value that date-only
     * fields such as executiondate hold.
     */
    public static Date getDate(int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        // The time fields are cleared before days are added, so the result stays at midnight.
        // Calendar.add rolls over month and year ends; for example, getDate(1) on the 31st gives
        // the 1st of the next month.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return calendar.getTime();
    }

    /**
     * The open end of a validity range: 2999-12-31 00:00:00.000.
     */
    public static Date getEndDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time, including milliseconds, so the result is exactly
        // midnight in the default time zone.
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    public static boolean isListEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isListNotEmpty(Collection<?> list) {
        return !isListEmpty(list);
    }

    /**
     * Counts the non-overlapping occurrences of sub in str: "A" gives 0 and "A/B" gives 1 for "/".
     * A blank str or an empty sub gives 0.
     */
    public static int countInnerStr(String str, String sub) {
        if (StringUtils.isBlank(str) || sub == null || sub.isEmpty()) {
            return 0;
        }
        int count = 0;
        int index = str.indexOf(sub);
        while (index != -1) {
            count++;
            // The search resumes after the whole match, which keeps counts non-overlapping: "aaa"
            // with "aa" gives 1.
            index = str.indexOf(sub, index + sub.length());
        }
        return count;
    }
}
