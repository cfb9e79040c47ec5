/*
 * Runs before the upgrade SQL and gives a value to every t_org_structure row whose fsortnumber is
 * 0, one organization view at a time. For each view, the rows are read in fsortcode order and each
 * row is numbered by its position among rows with the same parent. Zero rows then get
 * OrgViewUtils.getOrgSortCode(level, position) in a single batch update. An exception stops the
 * remaining views and is returned as a failed result.
 */
package kd.bos.org.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织视图层级表中 sort number 为 0 则赋予新值
 */
public class OrgSortNumberUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(OrgSortNumberUpgradeService.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try {
			// 获取所有的组织视图schema
            DynamicObject[] viewObjs =  BusinessDataServiceHelper.load("bos_org_viewschema", "id", new QFilter[]{});
            for (DynamicObject view : viewObjs) {
            	if (view != null) {
            		long viewId = view.getLong("id");
            		// 查询数据
            		Map<Long, Map<String, Object>> orgStructureParam = getOrgStructureParam(viewId);
            		// 升级组织视图层级表，将 sort number 进行特殊处理 （赋予新值）
            		upgradeSortNumber(orgStructureParam);
            	}
            }
            // Reached only when every view finished without an exception.
            result.setSuccess(true);
            result.setLog("OrgSortNumberUpgradeService data update success");
		} catch (Exception e) {
            logger.warn("OrgSortNumberUpgradeService--beforeExecuteSqlWithResult", e);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);
		}
        logger.info("OrgSortNumberUpgradeService.end");
		return result;
	}

    /**
     * 查询数据
     * 
     * @param viewId 组织视图schema id
     * @return 组织视图 树型层级数据
     */
    private Map<Long, Map<String, Object>> getOrgStructureParam(long viewId) {
        // The fsortcode order matters, because upgradeSortNumber numbers siblings in the order it
        // iterates this map. viewId is a long, so only a number reaches the SQL text.
        String sql = "select fid,fparentid,flevel,fsortcode,fsortnumber from t_org_structure where fviewid = " + viewId + " order by fsortcode asc";
        return DB.query(DBRoute.basedata, sql, null, rs -> {
            // A LinkedHashMap keeps the query's order; the fetch size is only an initial capacity.
            Map<Long, Map<String, Object>> orgStructureParam = new LinkedHashMap<>(rs.getFetchSize());
            while (rs.next()) {
                Map<String, Object> param = new HashMap<>(3);
                param.put("parentid", rs.getLong("fparentid"));
                param.put("level", rs.getInt("flevel"));
                param.put("sortnumber", rs.getLong("fsortnumber"));
                orgStructureParam.put(rs.getLong("fid"), param);
            }
            return orgStructureParam;
        });
    }

    /**
     * 更新 sort number
     * 
     * @param orgStructureParam 组织视图层级表数据
     */
    private void upgradeSortNumber(Map<Long, Map<String, Object>> orgStructureParam) {
        // Maps each parent id to the last position handed out among its children.
        Map<Long, Integer> sortMap = new HashMap<>(orgStructureParam.size());
        List<Object[]> paramsList = new ArrayList<>(orgStructureParam.size());
        for (Map.Entry<Long, Map<String, Object>> structureEntry : orgStructureParam.entrySet()) {
            long id = structureEntry.getKey();
            Map<String, Object> paramMap = structureEntry.getValue();
            long parentId = (Long) paramMap.get("parentid");
            long sortNumber = (Long) paramMap.get("sortnumber");
            int sort = 1;
            int level = (Integer) paramMap.get("level");
            // Example: children A, B and C of parent 10, read in that order, get positions 1, 2
            // and 3. Rows with a nonzero sort number are counted too, so a zero row takes its
            // position among all its siblings.
            if (sortMap.get(parentId) != null) {
                sort = sortMap.get(parentId) + 1;
            }
            if (sortNumber == 0L) {
                Object[] param = new Object[2];
                param[0] = OrgViewUtils.getOrgSortCode(level, sort);
                param[1] = id;
                paramsList.add(param);
            }
            // Recorded after the lookup so the next sibling gets one more.
            sortMap.put(parentId, sort);
        }
        // 数据升级
        if (CollectionUtils.isEmpty(paramsList)) {
            return;
        }
        String updateSql = "update t_org_structure set fsortnumber = ? where fid = ?";
        // Each parameter pair matches the placeholders: new value first, then fid.
        DB.executeBatch(DBRoute.basedata, updateSql, paramsList);
    }

}
