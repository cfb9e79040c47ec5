// Stand-in for the host permission service helper: users' permitted orgs are kept in memory; the permission item upgrade copies role grants in t_perm_rolepermdetial.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.PermResult;

public class PermissionServiceHelper {
    private static final Map<Long, HasPermOrgResult> USER_PERM_ORGS = new ConcurrentHashMap<>();
    private static final Map<String, HasPermOrgResult> AUTHORIZED_BIZ_ORGS = new ConcurrentHashMap<>();

    /** Sets the orgs a user has permission on; null removes the entry. */
    public static void setUserHasPermOrgs(long userId, HasPermOrgResult result) {
        if (result == null) {
            USER_PERM_ORGS.remove(userId);
        } else {
            USER_PERM_ORGS.put(userId, result);
        }
    }

    /** Sets the orgs where a user holds a permission item of an entity in an app and org function; null removes it. */
    public static void putAuthorizedBizOrg(Long userId, String orgFunction, String appId, String entityId,
            String permItem, HasPermOrgResult result) {
        String key = Arrays.asList(userId, orgFunction, appId, entityId, permItem).toString();
        if (result == null) {
            AUTHORIZED_BIZ_ORGS.remove(key);
        } else {
            AUTHORIZED_BIZ_ORGS.put(key, result);
        }
    }

    /** The user's permitted orgs; none (an empty list) when nothing was set. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        HasPermOrgResult result = USER_PERM_ORGS.get(userId);
        return result == null ? new HasPermOrgResult(false, null) : result;
    }

    /** The orgs put for exactly these arguments, else the user's permitted orgs, else null (no permission). */
    public static HasPermOrgResult getAuthorizedBizOrg(Long userId, String orgFunction, String appId, String entityId,
            String permItem) {
        HasPermOrgResult result = AUTHORIZED_BIZ_ORGS.get(Arrays.asList(userId, orgFunction, appId, entityId, permItem).toString());
        return result != null || userId == null ? result : USER_PERM_ORGS.get(userId);
    }

    /** Nothing is cached here: the results above are read from the stores directly. */
    public static void clearAllCache() {
    }

    /**
     * Each row is {old entity, old permission item, new entity, new permission item, admin entry ids}: every role
     * grant of the old item is copied to the new one, unless the role already has it in that app.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder processInfo) {
        String select = "select a.fid, a.fseq, a.fcontrolmode, a.finheritmode, a.fbizappid, a.froleid"
                + " from t_perm_rolepermdetial a where a.fentitytypeid = ? and a.fpermitemid = ? and not exists"
                + " (select 1 from t_perm_rolepermdetial b where b.fentitytypeid = ? and b.fpermitemid = ?"
                + " and b.froleid = a.froleid and b.fbizappid = a.fbizappid)";
        String insert = "insert into t_perm_rolepermdetial (fid, fentryid, fseq, fcontrolmode, fpermitemid,"
                + " finheritmode, fentitytypeid, fbizappid, froleid) values (?,?,?,?,?,?,?,?,?)";
        try {
            for (Object[] row : rows) {
                List<Object[]> params = new ArrayList<>();
                try (DataSet ds = DB.queryDataSet(PermissionServiceHelper.class.getName(), DBRoute.basedata, select,
                        new Object[]{row[0], row[1], row[2], row[3]})) {
                    for (Row r : ds) {
                        params.add(new Object[]{r.get("fid"), null, r.get("fseq"), r.get("fcontrolmode"), row[3],
                                r.get("finheritmode"), row[2], r.get("fbizappid"), r.get("froleid")});
                    }
                }
                if (!params.isEmpty()) {
                    String[] entryIds = DB.genStringIds("t_perm_rolepermdetial", params.size());
                    for (int i = 0; i < entryIds.length; i++) {
                        params.get(i)[1] = entryIds[i];
                    }
                    DB.executeBatch(DBRoute.basedata, insert, params);
                }
                processInfo.append(String.format("%s/%s -> %s/%s (admin entries %s): %d role grants copied.%n",
                        row[0], row[1], row[2], row[3], Arrays.toString((Object[]) row[4]), params.size()));
            }
            return new PermResult(true);
        } catch (RuntimeException e) {
            processInfo.append(e.getMessage());
            return new PermResult(false);
        }
    }
}
