// Stand-in for the host platform's user service: a user's main org is the org of the user's position that is not a part-time job.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    /** The org of the user's main position in bos_userposition, or 0 when the user has none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject position = QueryServiceHelper.queryOne("bos_userposition", "org",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("ispartjob", "=", false)});
        return position == null ? 0L : position.getLong("org");
    }
}
