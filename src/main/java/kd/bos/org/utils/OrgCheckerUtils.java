/*
 * Runs the business checks that must pass before an org operation. Checkers are read from the
 * registry each call, created by class name, and then run on every org. Their messages are grouped
 * by org and by a view key, and mergeResult flattens those messages into callbacks. Callers call
 * execute first and pass its result to mergeResult.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.IBaseCallbackHandler;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织业务检查：执行 bos_org_checkerregister 中为操作登记的检查服务
 */
public class OrgCheckerUtils {

    /**
     * Any other operation, such as "deleteduty", takes the batch path with view numbers.
     */
    private static final String OPERATION_FREEZE = "freeze";

    /**
     * The view key of a message that the checker gave for all the given views at once.
     */
    private static final Long ALL_VIEWS = 0L;

    /**
     * Runs every enabled checker registered for operation ("freeze": checkBizClear; "deleteduty":
     * batchCheckBizClear with the numbers of viewIds) on each org. Returns org id, then view key
     * (ALL_VIEWS), then the non-blank messages; empty when all passed.
     */
    public static Map<Long, Map<Long, Set<String>>> execute(String operation, List<Long> orgIds, List<Long> viewIds,
            Object context) {
        Map<Long, Map<Long, Set<String>>> orgViewErrorMap = new LinkedHashMap<>();
        List<IOrgBizChecker> checkers = getCheckers(operation);
        // No checkers or no orgs gives an empty map, the same result as when every check passes.
        if (checkers.isEmpty() || Utils.isListEmpty(orgIds)) {
            return orgViewErrorMap;
        }
        boolean isFreeze = OPERATION_FREEZE.equals(operation);
        // View numbers are looked up once for all orgs, and not at all for freeze.
        List<String> viewNumbers = isFreeze ? null : getViewNumbers(viewIds);
        for (Long orgId : orgIds) {
            for (IOrgBizChecker checker : checkers) {
                // Every checker runs on every org, and a failure does not stop the others, so one
                // org can collect several messages.
                String msg = isFreeze ? checker.checkBizClear(orgId) : checker.batchCheckBizClear(orgId, viewNumbers);
                if (StringUtils.isNotBlank(msg)) {
                    // The LinkedHashSet keeps messages in checker order and drops a repeat of the
                    // same text for one org.
                    orgViewErrorMap.computeIfAbsent(orgId, k -> new HashMap<>(1))
                            .computeIfAbsent(ALL_VIEWS, k -> new LinkedHashSet<>()).add(msg);
                }
            }
        }
        return orgViewErrorMap;
    }

    /**
     * Hands each distinct message of the result to handler, as params[0].
     */
    public static void mergeResult(Object context, Map<Long, Map<Long, Set<String>>> orgViewErrorMap,
            IBaseCallbackHandler handler) {
        // Messages are also deduplicated across orgs, so the same text from two orgs reaches
        // handler only once, and the org id is not passed on.
        Set<String> messages = new LinkedHashSet<>();
        for (Map<Long, Set<String>> viewErrorMap : orgViewErrorMap.values()) {
            for (Set<String> viewMessages : viewErrorMap.values()) {
                messages.addAll(viewMessages);
            }
        }
        for (String message : messages) {
            handler.handle(message);
        }
    }

    /**
     * servicename is the class name of an IOrgBizChecker with a no-arg constructor.
     */
    private static List<IOrgBizChecker> getCheckers(String operation) {
        // Only registrations whose operation matches exactly and whose enable flag is true are
        // used.
        QFilter operationFilter = new QFilter("operation", QCP.equals, operation);
        QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
        List<DynamicObject> registers = QueryServiceHelper.query("bos_org_checkerregister", "servicename",
                new QFilter[] { operationFilter, enableFilter });
        List<IOrgBizChecker> checkers = new ArrayList<>(registers.size());
        for (DynamicObject register : registers) {
            // A new instance is created on every call; a class that is not an IOrgBizChecker fails
            // the cast here.
            checkers.add((IOrgBizChecker) TypesContainer.createInstance(register.getString("servicename")));
        }
        return checkers;
    }

    /**
     * The view numbers of the view ids; ids with no view schema are left out.
     */
    private static List<String> getViewNumbers(List<Long> viewIds) {
        List<String> viewNumbers = new ArrayList<>();
        if (Utils.isListEmpty(viewIds)) {
            return viewNumbers;
        }
        // Numbers come back in query order, not viewIds order; for example, ids [1, 2] with only
        // schema 2 stored give one number.
        QFilter idFilter = new QFilter("id", QCP.in, viewIds);
        for (DynamicObject view : QueryServiceHelper.query("bos_org_viewschema", "number",
                new QFilter[] { idFilter })) {
            viewNumbers.add(view.getString("number"));
        }
        return viewNumbers;
    }
}
