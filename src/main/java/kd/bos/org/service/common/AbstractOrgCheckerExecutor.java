/*
 * Base class for organization checks run before an operation. A subclass fills an OrgCheckerParam
 * with an operation key and a map holding "org" and "view", then calls invokeCheckerService. That
 * method turns view schema numbers into ids, runs OrgCheckerUtils.execute for the single
 * organization and concatenates the returned messages. An empty string means nothing was reported.
 */
package kd.bos.org.service.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgCheckerUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织检查服务
 */
public abstract class AbstractOrgCheckerExecutor {
    protected static final Log log = LogFactory.getLog(AbstractOrgCheckerExecutor.class);

    /**
     * 执行检查
     * 
     * @return 检查结果 为空说明无报错
     */
    public abstract String check();

    protected static final String ENTITY_BOS_ORG_CHECKERREGISTER = "bos_org_checkerregister";
    protected static final String FIELD_APP = "app";
    protected static final String FIELD_SERVICE_FACTORY = "servicefactory";
    protected static final String FIELD_SERVICE_NAME = "servicename";
    protected static final String CHECKER_METHOD = "CHECKER_METHOD";
    protected static final String BATCH_CHECKER_METHOD = "BATCH_CHECKER_METHOD";
    // 删除职能
    protected static final String OPERATION_DELETE_DUTY = "deleteduty";
    // 封存组织
    protected static final String OPERATION_FREEZE = "freeze";

    /**
     * "view" may be a single String or a List of numbers; any other type, or a missing key, leaves
     * the list empty, and the check then runs with no view ids.
     */
    protected String invokeCheckerService(OrgCheckerParam param) {
        Map<String, Object> paramMap = param.getParamMap();
        // 1. 获取视图方案
        List<String> viewNumberList = new ArrayList<>(64);
        Object viewNumberParam = paramMap.get("view");
        if (viewNumberParam instanceof String) {
            viewNumberList.add(viewNumberParam.toString());
        } else if (viewNumberParam instanceof List) {
            //noinspection unchecked
            viewNumberList = (List<String>)viewNumberParam;
        }
        // 2. 获取组织
        long orgId = (long)paramMap.get("org");
        // The "org" value is cast and unboxed to long on the line above, so it must be a non-null
        // Long; a null throws NullPointerException and an Integer throws ClassCastException. The
        // utility takes a list, so the single id is wrapped.
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        // 3. 获取组织报错内容
        Map<Long, Map<Long, Set<String>>> orgViewErrorMap =
            OrgCheckerUtils.execute(param.getOperation(), orgIds, getViewId(viewNumberList), null);
        // 4. 合并错误内容
        StringBuilder errors = new StringBuilder();
        // Only the first element of each callback argument array is appended, with no separator
        // between messages; returning null from the callback is all that is needed.
        OrgCheckerUtils.mergeResult(null, orgViewErrorMap, params -> {
            errors.append(params[0]);
            return null;
        });
        return errors.toString();
    }

    private static List<Long> getViewId(List<String> viewNumbers) {
        // Null or empty input yields an empty id list without querying.
        if (CollectionUtils.isEmpty(viewNumbers)) {
            return new ArrayList<>(0);
        }
        List<Long> viewIds = new ArrayList<>(viewNumbers.size());
        QFilter[] filters = {new QFilter("number", "in", viewNumbers)};
        // Schemas are matched by number through a cache-backed load. Numbers with no matching
        // schema contribute no id, so the result can be shorter than the input, and its order
        // follows the returned map, not the input list.
        Map<Object, DynamicObject> viewObjMap = BusinessDataServiceHelper.loadFromCache(
            "bos_org_viewschema", filters);
        for (Map.Entry<Object, DynamicObject> entry : viewObjMap.entrySet()) {
            DynamicObject viewObj = entry.getValue();
            viewIds.add(viewObj.getLong("id"));
        }
        return viewIds;
    }

    /**
     * Carries the operation key and the named parameters from a subclass's check to
     * invokeCheckerService.
     */
    protected static class OrgCheckerParam {
        /**
         * 操作标识
         */
        private String operation;
        /**
         * Created non-null, so subclasses can put "org" and "view" straight into the returned map.
         */
        private Map<String, Object> paramMap = new HashMap<>();

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        public Map<String, Object> getParamMap() {
            return paramMap;
        }

        public void setParamMap(Map<String, Object> paramMap) {
            this.paramMap = paramMap;
        }
    }

}
