/*
 * Answers organization-tree queries against the structure rows in bos_org_structure (view, org,
 * parent, longnumber, level) and the org records in bos_org. It covers root orgs, all orgs of a
 * view, subordinates, superiors, business-unit orgs, permission-filtered orgs, legal entities and
 * accounting entities. Hierarchy is resolved through longnumber, a "!"-joined path of org numbers
 * from the root down: subordinates are found by prefix match on "longnumber!", and superiors by
 * splitting the path and mapping each number back to an org id. The class keeps no instance state;
 * the only shared state is the platform caches (BaseOrgCache root id, OrgCache property names) and
 * the loadFromCache helpers. Many public methods are overload chains that default from/top to -1
 * and end in getOrgDataSet, and permission or id-list filters switch to in-memory filtering when
 * the system properties mark the id list as at or above the IN threshold.
 */
package kd.bos.org.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.base.cache.BaseOrgCache;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.cache.OrgCache;
import kd.bos.org.model.OrgQueryType;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.service.YzjServiceFactory;

public class OrgServiceQueryImpl {

    private static final Log log = LogFactory.getLog(OrgServiceQueryImpl.class);

    /**
     * Structure-row path to the org's enable flag; paired with isfreeze = false wherever only
     * active orgs are wanted.
     */
    private static final String FILTER_PRO_ORG_ENABLE = "org.enable";

    /**
     * View id under which getAccountingBizUnitOrg files structures; an org with a structure in
     * this view counts as an accounting entity.
     */
    private static final long SCHEMA_ACCOUNTING_ID = 10L;

    /**
     * 获取根节点id
     */
    public long getRootOrgId() {
        // The cached root id is tried first; a parse failure is only logged, and the id stays 0 so
        // the database fallback below runs.
        String rootOrg = BaseOrgCache.getRootOrg();
        if (rootOrg != null) {
            long id = 0;
            try {
                id = Long.parseLong(rootOrg);
            } catch (Throwable e) {
                log.error("解析缓存组织根节点发生异常：" + e.getMessage());
            }
            // Zero means the cache held nothing usable, so it is treated the same as a cache miss.
            if (id != 0) {
                return id;
            }
        }

        // The root is taken from view 15; when that view has no parentless row the fixed id 100000
        // is used instead.
        Map<Long, Long> viewId2RootOrgId = getRootOrgId(Collections.singletonList(Long.valueOf(15)));
        Long id = viewId2RootOrgId.get(Long.valueOf(15));
        if (id == null) {
            id = Long.valueOf(100000);
        }

        // The fallback value is cached too, so later calls return it without querying until the
        // cache entry changes.
        BaseOrgCache.putRootOrg(id);
        return id;
    }

    /**
     * 获取根节点id集合
     */
    public Map<Long, Long> getRootOrgId(List<Long> viewIds) {
        // Empty or null input returns an empty map without touching the cache.
        if (CollectionUtils.isEmpty(viewIds)) {
            return new HashMap<>(0);
        }

        String selectProperties = "org,view";
        QFilter viewFilter = new QFilter("view", QCP.in, viewIds);
        // A root structure row is one whose parent is 0; the filter selects such rows only for the
        // requested views.
        QFilter parentFilter = new QFilter("parent", QCP.equals, 0);
        QFilter[] filters = new QFilter[] { viewFilter, parentFilter };
        Map<Object, DynamicObject> rootOrgMap = BusinessDataServiceHelper
                .loadFromCache("bos_org_structure", selectProperties, filters, "longnumber");
        // Views with no parentless row get no key, so callers must expect a null lookup.
        Map<Long, Long> res = new HashMap<>(viewIds.size());
        if (!CollectionUtils.isEmpty(rootOrgMap)) {
            for (Map.Entry<Object, DynamicObject> rootOrgEntry : rootOrgMap.entrySet()) {
                DynamicObject struObj = rootOrgEntry.getValue();
                DynamicObject viewObj = struObj.getDynamicObject("view");
                DynamicObject orgObj = struObj.getDynamicObject("org");
                if (viewObj != null && orgObj != null) {
                    // putIfAbsent keeps the first parentless row met for a view when a view has
                    // more than one; the rows were requested ordered by longnumber.
                    res.putIfAbsent(Long.valueOf(viewObj.getLong("id")), Long.valueOf(orgObj.getLong("id")));
                }
            }
        }

        return res;
    }

    /**
     * 获取指定组织形态下的所有组织ID集合
     */
    public List<Long> getAllOrgByViewId(long viewId, boolean isIncludeDisable) {
        // Same query as getAllOrgByViewNumber, but the view is matched by id instead of by view
        // number.
        QFilter viewFilter = new QFilter("view", QCP.equals, Long.valueOf(viewId));
        return getAllOrgByViewFilter(viewFilter, isIncludeDisable);
    }

    /**
     * 获取指定组织形态下的所有组织ID集合
     */
    public List<Long> getAllOrgByViewNumber(String viewSchemaNumber, boolean isIncludeDisable) {
        QFilter viewFilter = new QFilter("view.number", "=", viewSchemaNumber);
        return getAllOrgByViewFilter(viewFilter, isIncludeDisable);
    }

    /**
     * 获取指定组织形态下的所有组织ID集合
     */
    private List<Long> getAllOrgByViewFilter(QFilter viewFilter, boolean isIncludeDisable) {
        // Excluding disabled orgs also excludes frozen ones: both enable = true and isfreeze =
        // false are added.
        if (!isIncludeDisable) {
            viewFilter = viewFilter.and(new QFilter(FILTER_PRO_ORG_ENABLE, QCP.equals, Boolean.TRUE));
            viewFilter = viewFilter.and(new QFilter("isfreeze", QCP.equals, Boolean.FALSE));
        }
        QFilter[] filters = new QFilter[] { viewFilter };
        // The result may hold an org id once per matching structure row; no de-duplication is
        // done.
        return getAllOrgByFilters(filters);
    }

    /**
     * 查询横向组织视图的所有组织,不包括禁用，冻结的组织
     */
    public List<Long> getAllOrg(String viewSchemaNumber) {
        // A blank number short-circuits to an empty list; otherwise only enabled, unfrozen orgs of
        // the view are returned.
        if (StringUtils.isBlank(viewSchemaNumber)) {
            return new ArrayList<>();
        }
        return getAllOrgByViewNumber(viewSchemaNumber, false);
    }

    public List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean isIncludeCurOrg) {
        // Defaults to excluding disabled and frozen orgs.
        return getAllSubordinateOrgs(viewId, orgIds, isIncludeCurOrg, false);
    }

    /**
     * 查询组织（过滤条件：数被组织编码直接查询组织ID集合）的所有下级组织ID集合.
     */
    public List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean isIncludeCurOrg,
            boolean isIncludeDisable) {
        // A null view or empty id list returns an empty list instead of failing in the query
        // below.
        if (Utils.isListEmpty(orgIds) || viewId == null) {
            log.info("[getAllSubordinateOrgs.viewId]组织参数为空，获取下级组织失败。");
            return new ArrayList<>(0);
        }

        // The set from the private overload is copied into a list, so there are no duplicates and
        // the order is the set's iteration order.
        return new ArrayList<>(
                getAllSubordinateOrgs(viewId.longValue(), orgIds, isIncludeCurOrg, isIncludeDisable, null));
    }

    public List<Long> getAllSubordinateOrgs(String viewSchemaNumber, List<Long> orgIds, boolean isIncludeCurOrg) {
        return getAllSubordinateOrgs(viewSchemaNumber, orgIds, isIncludeCurOrg, false);
    }

    /**
     * 查询组织（过滤条件：数被组织编码直接查询组织ID集合）的所有下级组织ID集合.
     */
    public List<Long> getAllSubordinateOrgs(String viewSchemaNumber, List<Long> orgIds, boolean isIncludeCurOrg,
            boolean isIncludeDisable) {
        // The view number is resolved to an id through the bos_org_viewschema cache; an unknown
        // number is logged and yields an empty list.
        if (Utils.isListEmpty(orgIds)) {
            log.info("[getAllSubordinateOrgs.viewNumber]组织参数为空，获取下级组织失败。");
            return new ArrayList<>(0);
        }

        QFilter numberFilter = new QFilter("number", "=", viewSchemaNumber);
        QFilter[] filters = new QFilter[] { numberFilter };
        DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema",
                "id", filters);
        if (viewObj == null) {
            log.error(viewSchemaNumber + "：[getAllSubordinateOrgs]根据编码查询视图方案ID失败。");
            return new ArrayList<>(0);
        }
        return getAllSubordinateOrgs(Long.valueOf(viewObj.getLong("id")), orgIds, isIncludeCurOrg, isIncludeDisable);
    }

    /**
     * 查询组织（过滤条件：数被组织编码直接查询组织ID集合）的所有下级组织map集合
     */
    public Map<Long, List<Long>> getAllSubordinateOrgMap(String viewSchemaNumber, List<Long> orgIds,
            boolean isIncludeCurOrg) {
        // Empty input returns an empty map before any view lookup.
        if (Utils.isListEmpty(orgIds)) {
            log.info("[getAllSubordinateOrgMap.viewNumber]组织参数为空，获取下级组织失败。");
            return new HashMap<>(0);
        }

        long viewId = getViewIdByNumber(viewSchemaNumber);
        // getViewIdByNumber reports an unknown view number as 0, which is treated here as no
        // result.
        if (viewId == 0) {
            return new HashMap<>(0);
        }

        return getAllSubordinateOrgMap(viewId, orgIds, isIncludeCurOrg);
    }

    /**
     * Resolves a view number to its id through the bos_org_viewschema cache; returns 0 when no
     * schema matches, and callers use 0 as the not-found marker.
     */
    private long getViewIdByNumber(String viewNumber) {
        QFilter numberFilter = new QFilter("number", "=", viewNumber);
        QFilter[] filters = new QFilter[] { numberFilter };
        DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema",
                "id", filters);
        if (viewObj == null) {
            log.error(viewNumber + "：[getViewIdByNumber]根据编码查询视图方案ID失败。");
            return 0;
        }
        return viewObj.getLong("id");
    }

    /**
     * 查询组织（过滤条件：数被组织编码直接查询组织ID集合）的所有下级组织map集合
     */
    public Map<Long, List<Long>> getAllSubordinateOrgMap(long viewId, List<Long> orgIds, boolean isIncludeCurOrg) {
        // A zero view or empty id list yields an empty map; otherwise the result always has one
        // key per distinct requested id.
        if (viewId == 0 || CollectionUtils.isEmpty(orgIds)) {
            log.info("[getAllSubordinateOrgMap.viewId]组织参数为空，获取下级组织失败。");
            return new HashMap<>(0);
        }

        Map<Long, List<Long>> allSubOrgMap = new HashMap<>(orgIds.size());
        // Each requested org is pre-seeded with an empty list, so orgs without subordinates still
        // appear as keys; duplicate ids collapse to one key.
        for (Long orgId : orgIds) {
            allSubOrgMap.put(orgId, new ArrayList<>(64));
        }

        // Passing the map switches the private overload to map mode, where it fills these lists;
        // its returned set is not needed and is ignored.
        getAllSubordinateOrgs(viewId, orgIds, isIncludeCurOrg, false, allSubOrgMap);
        return allSubOrgMap;
    }

    /**
     * Returns the org column of every matching structure row, unordered (empty order-by) and
     * without de-duplication.
     */
    private List<Long> getAllOrgByFilters(QFilter[] filters) {
        List<Long> resultList = new ArrayList<>(10000);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgServiceQueryImpl.getAllOrgByFilters",
                "bos_org_structure", "org", filters, "")) {
            for (Row row : dataSet) {
                resultList.add(Long.valueOf(row.getLong("org")));
            }
        }

        return resultList;
    }

    /**
     * 查询组织（根据viewId，过滤条件：根据组织编码直接查询组织ID集合）的所有下级组织ID集合
     */
    private Set<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean isIncludeCurOrg,
            boolean isIncludeDisable, Map<Long, List<Long>> allSubOrgMap) {
        // Scans every structure row of the view once, sorted by longnumber, so that each org's
        // descendants follow it in one contiguous run. Example with requested {B} and rows A, A!B,
        // A!B!C, A!B!D, A!E: A is not requested and is skipped. A!B becomes the current parent
        // with prefix "A!B!". C and D match and are collected. A!E leaves the subtree while no
        // requested ids remain, so the scan stops and the result is {C, D}.
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashSet<>(0);
        }

        Set<Long> allSubOrgIds = new HashSet<>(10000);
        // Unless disabled orgs are included, frozen and disabled rows are dropped before the scan;
        // a requested org that is dropped this way never becomes a parent, so its subtree is not
        // collected.
        QFilter viewFilter = new QFilter("view", QCP.equals, Long.valueOf(viewId));
        if (!isIncludeDisable) {
            QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, Boolean.FALSE);
            viewFilter = viewFilter.and(freezeFilter);

            QFilter enableFilter = new QFilter(FILTER_PRO_ORG_ENABLE, QCP.equals, Boolean.TRUE);
            viewFilter = viewFilter.and(enableFilter);
        }

        QFilter[] filters = new QFilter[] { viewFilter };
        String selectFields = "id,org,longnumber";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgServiceQueryImpl.getAllSubordinateOrgs.getAll",
                "bos_org_structure", selectFields, filters, "")) {
            // Sorting by longnumber is what makes the prefix test below work: every descendant
            // sorts directly after its ancestor.
            try (DataSet orderDataSet = dataSet.orderBy(new String[] { "longnumber" })) {
                // Holds "longnumber!" of the requested org whose subtree is being read; null until
                // the first requested org is met.
                String parentLongNumberStart = null;
                // A copy of the requested ids: ids are removed as they are reached, the caller's
                // list is never modified, and an empty set lets the scan stop early.
                Set<Long> paramOrgIds = new HashSet<>(orgIds);
                // Map mode only: key is "longnumber!" of each requested org met so far, value is
                // that org's id, so each descendant can be credited to every requested ancestor.
                Map<String, Long> longNumberStartOrgMap = (allSubOrgMap == null ? null
                        : new HashMap<>(paramOrgIds.size()));
                for (Row structureObj : orderDataSet) {
                    long orgId = structureObj.getLong("org");
                    String longNumber = structureObj.getString("longnumber");
                    if (longNumberStartOrgMap != null && paramOrgIds.contains(Long.valueOf(orgId))) {
                        // The trailing "!" keeps "A!B!" from matching a sibling such as "A!BX".
                        longNumberStartOrgMap.put(longNumber + "!", Long.valueOf(orgId));
                        if (isIncludeCurOrg) {
                            // In map mode the org is added to its own list here, because the set
                            // result built below is not returned to map callers.
                            allSubOrgMap.computeIfAbsent(Long.valueOf(orgId), (k) -> {
                                return new ArrayList<>();
                            }).add(Long.valueOf(orgId));
                        }
                    }

                    // A row is a candidate for the next parent when no parent is set yet or the
                    // row falls outside the current parent's subtree.
                    boolean isNextParentOrg = (parentLongNumberStart == null);
                    if (!isNextParentOrg) {
                        if (allSubOrgMap == null) {
                            isNextParentOrg = getAllSubordinateOrgs(orgId, longNumber, parentLongNumberStart,
                                    allSubOrgIds);
                        } else {
                            isNextParentOrg = getAllSubordinateOrgsMap(orgId, longNumber, parentLongNumberStart,
                                    allSubOrgMap, longNumberStartOrgMap);
                        }

                        if (!isNextParentOrg) {
                            // A row inside the current subtree is removed from the pending ids, so
                            // a requested org nested under another requested org never starts its
                            // own scan. Its descendants are already being collected, and in map
                            // mode they are still credited to it through its prefix key.
                            paramOrgIds.remove(Long.valueOf(orgId));
                        }
                    }

                    if (!isNextParentOrg) {
                        continue;
                    }
                    // Reached only outside any requested subtree; with no requested ids left, no
                    // later row can contribute.
                    if (paramOrgIds.isEmpty()) {
                        break;
                    }
                    // A row outside the subtree that was not requested is skipped; remove() both
                    // tests for and consumes a requested id.
                    if (!paramOrgIds.remove(Long.valueOf(orgId))) {
                        continue;
                    }
                    // The requested org's row starts a new subtree; its own id is added to the set
                    // only when the caller asked for it.
                    parentLongNumberStart = longNumber + "!";
                    if (isIncludeCurOrg) {
                        allSubOrgIds.add(Long.valueOf(orgId));
                    }
                }
            }
        }

        // Requested ids are taken out of the set only in set mode; map mode handles self-inclusion
        // in the loop above. Input ids that are not in the view, or that fail the enable or freeze
        // filter, are never in the set, so removing them has no effect.
        if (!isIncludeCurOrg && allSubOrgMap == null) {
            // In set mode this also removes a requested org that lies under another requested org,
            // even though it was collected as a descendant.
            allSubOrgIds.removeAll(orgIds);
        }
        return allSubOrgIds;
    }

    /**
     * Set-mode step: adds the row's org when its longnumber starts with the current parent prefix.
     * It returns true when the row is outside that subtree, which the caller reads as "look for a
     * new parent".
     */
    private boolean getAllSubordinateOrgs(long orgId, String longNumber, String parentLongNumberStart,
            Set<Long> allSubOrgIds) {
        boolean isSubOrg = longNumber.startsWith(parentLongNumberStart);
        if (isSubOrg) {
            allSubOrgIds.add(Long.valueOf(orgId));
        }
        return !isSubOrg;
    }

    /**
     * Map-mode step: a row inside the current subtree is appended to the list of every requested
     * org whose prefix it matches. For example, with prefixes "A!" and "A!B!", row "A!B!C" goes to
     * both A's and B's lists. The cost per row grows with the number of requested orgs already
     * seen.
     */
    private boolean getAllSubordinateOrgsMap(long orgId, String longNumber, String parentLongNumberStart,
            Map<Long, List<Long>> allSubOrgMap, Map<String, Long> longNumberStartOrgMap) {
        boolean isSubOrg = longNumber.startsWith(parentLongNumberStart);
        if (isSubOrg) {
            for (Map.Entry<String, Long> lnEntry : longNumberStartOrgMap.entrySet()) {
                if (longNumber.startsWith(lnEntry.getKey())) {
                    allSubOrgMap.computeIfAbsent(lnEntry.getValue(), (k) -> {
                        return new ArrayList<>();
                    }).add(Long.valueOf(orgId));
                }
            }

        }
        // Same return contract as the set-mode step: true means the row left the current subtree.
        return !isSubOrg;
    }

    /**
     * 查询组织（根据viewNumber，过滤条件：根据组织ID集合）的所有上级组织ID结合
     */
    public List<Long> getAllSuperiorOrgs(String orgFunction, long orgId) {
        // Id 0 short-circuits; orgFunction is used as the view number, and a blank one becomes
        // "01" in the list overload.
        if (orgId == 0) {
            return new ArrayList<>(0);
        }

        Map<Long, List<Long>> parentIdMap = getAllSuperiorOrgs(orgFunction,
                Collections.singletonList(Long.valueOf(orgId)));
        if (CollectionUtils.isEmpty(parentIdMap)) {
            return new ArrayList<>(0);
        }

        List<Long> parentIds = parentIdMap.get(Long.valueOf(orgId));
        // The list holds ancestor ids ordered from the root down; a missing key (org not in the
        // view) yields an empty list.
        return (parentIds == null ? new ArrayList<>(0) : parentIds);
    }

    /**
     * 查询组织ID集合（根据viewNumber，过滤条件：根据组织ID集合）的所有上级组织ID集合
     */
    public Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashMap<>(0);
        }

        // A blank view number defaults to "01".
        if (StringUtils.isBlank(viewNumber)) {
            viewNumber = "01";
        }

        int count = orgIds.size();
        Map<Long, List<Long>> parentIdMap = new HashMap<>(count);
        QFilter[] filters = new QFilter[] { new QFilter("number", QCP.equals, viewNumber) };
        DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema",
                "id", filters);
        // An unknown view number yields an empty map.
        if (viewObj == null) {
            return parentIdMap;
        }

        long viewId = viewObj.getLong("id");
        QFilter filter = new QFilter("view", QCP.equals, Long.valueOf(viewId));
        // Above 1000 ids no org condition is added, so every structure row of the view is read and
        // the returned map holds entries for all orgs of the view, not only the requested ones.
        if (orgIds.size() <= 1000) {
            QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
            filter = filter.and(orgFilter);
        }

        return getAllSuperiorOrgs(filter, orgIds.size());
    }

    /**
     * 根据过滤条件获取所有上级组织数据
     *
     * @param filter
     *            组织过滤条件
     * @return 返回包含上级组织ID的集合
     */
    private Map<Long, List<Long>> getAllSuperiorOrgs(QFilter filter, int count) {
        // For each structure row, derives the ancestor ids from the longnumber. Path segments
        // other than the last are ancestor numbers, and the last is the org's own number. Numbers
        // not present among the queried rows are resolved with one bos_org lookup, and each
        // distinct parent path is turned into ids only once.
        Map<Long, List<Long>> parentIdMap = new HashMap<>(count);
        Set<String> parentNumbers = new HashSet<>(count);
        Map<Long, String> parentLongNumberMap = new HashMap<>(count);
        Map<String, Long> numberIdMap = new HashMap<>(count);

        QFilter[] filters = new QFilter[] { filter };
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgServiceQueryImpl.getAllSuperiorOrgs",
                "bos_org_structure", "org,longnumber", filters, "")) {
            for (Row row : ds) {
                String longNumber = row.getString("longnumber");
                Long orgId = Long.valueOf(row.getLong("org"));

                // A blank longnumber is logged and the org gets an empty ancestor list.
                if (StringUtils.isBlank(longNumber)) {
                    log.error(orgId + "：组织长编码为空，查询上级组织失败。");
                    parentIdMap.put(orgId, new ArrayList<>(0));
                } else {
                    // A path with no "!" is a root: no ancestors, but its number is recorded so
                    // descendants in the same result need no extra lookup.
                    if (longNumber.indexOf("!") == -1) {
                        parentIdMap.put(orgId, new ArrayList<>(0));
                        numberIdMap.put(longNumber, orgId);
                    } else {
                        String[] numbers = longNumber.split("!");
                        int currentNumberIndex = numbers.length - 1;
                        // The last segment is the org's own number; e.g. "A!B!X" gives X, with A
                        // and B queued as ancestor numbers.
                        String currentNumber = numbers[currentNumberIndex];
                        numberIdMap.put(currentNumber, orgId);

                        for (int i = 0; i < currentNumberIndex; i++) {
                            String number = numbers[i];
                            parentNumbers.add(number);
                        }

                        // Stores the parent path ("A!B" for "A!B!X"), which is resolved to ids
                        // after the loop.
                        parentLongNumberMap.put(orgId, StringUtils.substringBeforeLast(longNumber, "!"));
                        parentIdMap.put(orgId, new ArrayList<>(numbers.length));
                    }
                }
            }
        }

        // Ancestor numbers already known from the queried rows are removed, so only the rest are
        // read from bos_org.
        parentNumbers.removeAll(numberIdMap.keySet());
        numberIdMap.putAll(getOrgNumberIdMap(parentNumbers));

        // Memo from parent path to resolved ids, so siblings sharing "A!B" resolve it once and
        // later ones copy the ids.
        Map<String, List<Long>> longNumberIdMap = new HashMap<>(numberIdMap.size());
        for (Map.Entry<Long, String> parentEntry : parentLongNumberMap.entrySet()) {
            getParentIdByLongNumber(parentIdMap.get(parentEntry.getKey()), parentEntry.getValue(), numberIdMap,
                    longNumberIdMap);
        }

        return parentIdMap;
    }

    /**
     * Fills orgIds with the ids of each segment of parentLongNumber, root first, and records the
     * filled list in longNumberIdMap; a later call with the same path copies those ids with addAll
     * instead of splitting again.
     */
    private void getParentIdByLongNumber(List<Long> orgIds, String parentLongNumber, Map<String, Long> numberIdMap,
            Map<String, List<Long>> longNumberIdMap) {
        List<Long> parentIds = longNumberIdMap.get(parentLongNumber);
        if (parentIds != null) {
            orgIds.addAll(parentIds);
            return;
        }

        String[] numbers = parentLongNumber.split("!");
        // Guards a path made only of separators: "!!".split("!") yields zero elements because
        // trailing empty strings are dropped.
        if (numbers.length == 0) {
            return;
        }

        for (String number : numbers) {
            Long orgId = numberIdMap.get(number);
            // A number with no bos_org record is logged and skipped, so that org's ancestor list
            // is shorter than its path.
            if (orgId == null) {
                log.info(number + "：根据编码获取组织ID失败。");
            } else {
                orgIds.add(orgId);
            }
        }

        // The memo stores this org's own list object; later orgs copy its elements into their own
        // lists.
        longNumberIdMap.put(parentLongNumber, orgIds);
    }

    /**
     * Maps org number to id through the bos_org cache; an empty input or no match returns an empty
     * map without further work.
     */
    private Map<String, Long> getOrgNumberIdMap(Collection<String> numbers) {
        if (numbers.isEmpty()) {
            return new HashMap<>(0);
        }

        QFilter numberFilter = new QFilter("number", QCP.in, numbers);
        QFilter[] filters = new QFilter[] { numberFilter };
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                "number", filters);
        if (CollectionUtils.isEmpty(orgObjMap)) {
            return new HashMap<>(0);
        }

        Map<String, Long> numberIdMap = new HashMap<>(orgObjMap.size());
        for (Map.Entry<Object, DynamicObject> orgEntry : orgObjMap.entrySet()) {
            DynamicObject orgObj = orgEntry.getValue();
            numberIdMap.put(orgObj.getString("number"), Long.valueOf(orgObj.getLong("id")));
        }

        return numberIdMap;
    }

    /**
     * 根据指定组织和视图ID获取上级组织：源组织在指定视图中时返回其本身；否则按其部门长编码向上查找指定视图中最近的上级组织，
     * 找不到则返回本视图中的根组织。
     *
     * @param srcParentId
     *            源组织
     * @param viewId
     *            目标视图ID
     * @return 上级组织ID
     */
    public long getParentIdBySelfOrOrgUnitView(long srcParentId, long viewId) {
        // The Long key routes the shared logic to filters on the view id.
        return getParentIdBySelfOrOrgUnitViewCommon(srcParentId, Long.valueOf(viewId));
    }

    /**
     * 根据指定组织和视图编码获取上级组织：源组织在指定视图中时返回其本身；否则按其部门长编码向上查找指定视图中最近的上级组织，
     * 找不到则返回本视图中的根组织。
     *
     * @param srcParentId
     *            源组织
     * @param viewNumber
     *            目标视图编码
     * @return 上级组织ID
     */
    public long getParentIdBySelfOrOrgUnitView(long srcParentId, String viewNumber) {
        // The String key routes the shared logic to filters on the view number.
        return getParentIdBySelfOrOrgUnitViewCommon(srcParentId, viewNumber);
    }

    /**
     * One query reads the org's enabled, unfrozen rows in the target view and in view 15, sorted
     * by longnumber descending. A row in the target view returns the org itself at once. A row in
     * view 15 supplies the department longnumber for the upward search, so the follow-up method
     * need not query it again.
     */
    private long getParentIdBySelfOrOrgUnitViewCommon(long srcParentId, Object viewKey) {
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(srcParentId));

        List<Object> viewList = new ArrayList<>(2);
        QFilter filterTreeType;
        if (viewKey instanceof String) {
            // 查询组织在本视图及部门视图中的结构
            viewList.add(viewKey);
            viewList.add("15");// 部门视图
            filterTreeType = new QFilter("view.number", "in", viewList);
        } else {
            // 查询组织在本视图及部门视图中的结构
            viewList.add(viewKey);
            viewList.add(Long.valueOf(15));// 部门视图
            filterTreeType = new QFilter("view", "in", viewList);
        }

        QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
        QFilter enableFilter = new QFilter(FILTER_PRO_ORG_ENABLE, "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[] { orgFilter, filterTreeType, freezeFilter, enableFilter };
        String orgUnitLongnumber = "";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "OrgServiceQueryImpl.getParentIdBySelfOrOrgUnitViewCommon", "bos_org_structure",
                "view,org,longnumber", filters, "longnumber desc")) {
            for (Row row : dataSet) {
                // With a Long view key of 15 every row takes this branch, so the org is never
                // returned directly here and the search goes through its department path.
                if (15L == row.getLong("view").longValue()) {
                    // 部门的长编码
                    orgUnitLongnumber = row.getString("longnumber");
                } else {
                    return row.getLong("org");
                }
            }
        }

        // Reached when the org has no usable row in the target view; the department longnumber may
        // be blank when the org is not in view 15 either.
        return getParentIdBySelfOrOrgUnitView(srcParentId, viewKey, orgUnitLongnumber);
    }

    /**
     * Finds the nearest enabled, unfrozen org of the target view along the org's department path.
     * It falls back to the view's root when there is no path, the path has one segment, or no
     * segment matches.
     */
    private long getParentIdBySelfOrOrgUnitView(long srcParentId, Object viewKey, String orgUnitLongnumber) {
        long lCurParentID = 0;
        QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
        QFilter enableFilter = new QFilter(FILTER_PRO_ORG_ENABLE, "=", Boolean.TRUE);
        // Only a blank argument triggers this lookup of the department longnumber in view 15.
        if (StringUtils.isBlank(orgUnitLongnumber)) {
            // 获取部门的长编码
            QFilter filterUnit = new QFilter("org", "=", Long.valueOf(srcParentId));
            QFilter filterView = new QFilter("view", "=", Long.valueOf(15));// 部门视图
            QFilter[] filterUnits = new QFilter[] { filterUnit, filterView, freezeFilter, enableFilter };
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "OrgServiceQueryImpl.getParentIdBySelfOrOrgUnitViewByLongNumber", "bos_org_structure",
                    "longnumber", filterUnits, "")) {
                if (ds.hasNext()) {
                    orgUnitLongnumber = ds.next().getString("longnumber");
                }
            }
        }

        // 2.按部门长编码查找本视图中的上级组织
        QFilter viewFilter;
        if (viewKey instanceof String) {
            viewFilter = new QFilter("view.number", "=", viewKey);
        } else {
            viewFilter = new QFilter("view", "=", viewKey);
        }

        if (StringUtils.isBlank(orgUnitLongnumber)) {
            // 否则获取源组织在指定视图下的根
            return getViewRootOrgId(viewFilter);
        } else {
            String[] parentNumberArr = orgUnitLongnumber.split("!");
            // A single-segment path has no ancestors, so the view root is the only answer.
            if (parentNumberArr.length <= 1) {
                return getViewRootOrgId(viewFilter);
            }

            // Every path segment, including the org's own number, is matched against org numbers
            // in the target view. The row with the greatest longnumber is taken; when the matches
            // lie on one branch this is the deepest, e.g. for "G!C!D" with G and C in the view, C
            // is chosen.
            QFilter numberFilter = new QFilter("org.number", "in", parentNumberArr);
            QFilter[] filterOrgs = new QFilter[] { numberFilter, viewFilter, freezeFilter, enableFilter };
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "OrgServiceQueryImpl.getSamePropertyParentIDByLongNumber", "bos_org_structure", "org", filterOrgs,
                    "longnumber desc", 1)) {
                if (dataSet.hasNext()) {
                    lCurParentID = dataSet.next().getLong("org");
                }
            }

            // 3.如果源组织的上级组织都没有则获取源组织在指定视图下的根组织
            if (lCurParentID == 0) {
                return getViewRootOrgId(viewFilter);
            }
            // 4.否则返回本视图中找到的上级组织
            return lCurParentID;
        }
    }

    /**
     * Root of a view means a row with parent 0 and level 1; the first by longnumber wins, and 0 is
     * returned when none exists.
     */
    private long getViewRootOrgId(QFilter viewFilter) {
        long orgId = 0;
        QFilter parentFilter = new QFilter("parent", "=", Long.valueOf(0));
        QFilter levelFilter = new QFilter("level", "=", Integer.valueOf(1));
        QFilter[] filters = new QFilter[] { viewFilter, parentFilter, levelFilter };
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgServiceQueryImpl.getViewRootOrgId",
                "bos_org_structure", "org", filters, "longnumber", 1)) {
            if (ds.hasNext()) {
                orgId = ds.next().getLong("org");
            }
        }
        return orgId;
    }

    /**
     * 获取组织ID集合的直属上级组织，如果在指定视图下中没有符合条件的上级组织，则返回为0
     */
    public Map<Long, Long> getDirectSuperiorOrg(String viewSchemaNumber, List<Long> orgIds) {
        // A blank view number defaults to "01".
        if (StringUtils.isBlank(viewSchemaNumber)) {
            viewSchemaNumber = "01";
        }

        QFilter viewFilter = new QFilter("view.number", "=", viewSchemaNumber);
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = new QFilter[] { viewFilter, orgFilter };
        String selectFields = "org,parent";
        // Loads only the rows of the requested orgs in that view; an org absent from the view gets
        // no key in the result.
        Map<Object, DynamicObject> parentStrcObjMap = BusinessDataServiceHelper
                .loadFromCache("bos_org_structure", selectFields, filters);

        if (CollectionUtils.isEmpty(parentStrcObjMap)) {
            return new HashMap<>(0);
        }

        Map<Long, Long> orgParentMap = new HashMap<>(parentStrcObjMap.size());
        for (DynamicObject parentStrcObj : parentStrcObjMap.values()) {
            DynamicObject orgObj = parentStrcObj.getDynamicObject("org");
            if (orgObj == null) {
                continue;
            }

            Long orgId = Long.valueOf(orgObj.getLong("id"));
            DynamicObject parentOrgObj = parentStrcObj.getDynamicObject("parent");
            // An org whose parent reference is empty maps to 0.
            Long parentId = Long.valueOf(0);
            if (parentOrgObj != null) {
                parentId = Long.valueOf(parentOrgObj.getLong("id"));
            }

            orgParentMap.put(orgId, parentId);
        }

        return orgParentMap;
    }

    /**
     * 获取指定组织类型下符合查询类型的组织ID集合
     */
    public String getOrg(long orgId, long userId, OrgQueryType queryType, List<Long> resultList) {
        // Results are appended to the caller's list without clearing it; an empty returned message
        // means success, and a non-empty one is the failure text.
        log.info(String.format("获取组织的参数：组织[%s] 人员[%s] 查询类型[%s]", Long.valueOf(orgId), Long.valueOf(userId), queryType));
        String resultMsg = "";
        // Both guards return a message before the try block, so the finally logging runs only for
        // dispatched queries.
        if (queryType == null) {
            resultMsg = ResManager.loadKDString("查询类型为空。", "OrgServiceQueryImpl_0", "bos-mservice-org");
            log.info(resultMsg);
            return resultMsg;
        } else if (resultList == null) {
            resultMsg = ResManager.loadKDString("查询结果对象为空。", "OrgServiceQueryImpl_1", "bos-mservice-org");
            log.info(resultMsg);
            return resultMsg;
        }

        try {
            switch (queryType) {
                case ALL:
                    resultMsg = getAllAdminOrg(resultList, false);
                    break;
                case ALL_INCLUDE_DISABLE:
                    resultMsg = getAllAdminOrg(resultList, true);
                    break;
                case ALL_SUPERIOR_OF_ORG:
                    // A fresh mutable list is built because getAllSuperiorOfOrg removes ids from
                    // the list it is given.
                    List<Long> orgIds = new ArrayList<>();
                    orgIds.add(Long.valueOf(orgId));
                    resultMsg = getAllSuperiorOfOrg(orgIds, resultList, false);
                    break;
                case SUPERIOR_OF_USER_ALL_JOB:
                    resultMsg = getSuperiorOfUserAllJob(userId, resultList);
                    break;
                case SUPERIOR_OF_USER_MAIN_JOB:
                    resultMsg = getSuperiorOfUserMainJob(userId, resultList);
                    break;
                case SUPERIOR_OF_USER_PART_JOB:
                    resultMsg = getSuperiorOfUserPartJob(userId, resultList);
                    break;
                // Query types not listed leave the list untouched and return an empty message,
                // which the finally block logs as success.
                default:
                    break;
            }
        } finally {
            // Runs even when a branch throws, so every dispatched query is logged as failure or
            // success with the list size.
            if (StringUtils.isNotBlank(resultMsg)) {
                log.info(String.format("获取组织失败[%s]：%s", queryType, resultMsg));
            } else {
                log.info(String.format("获取组织成功[%s]： 数量[%s]", queryType, Integer.valueOf(resultList.size())));
            }
        }

        return resultMsg;
    }

    /**
     * 获取全部行政组织
     */
    private String getAllAdminOrg(List<Long> resultList, boolean isIncludeDisable) {
        // The filter for view "01" comes from OrgViewUtils; this method always returns an empty
        // message.
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        if (!isIncludeDisable) {
            viewFilter = viewFilter.and(new QFilter(FILTER_PRO_ORG_ENABLE, QCP.equals, Boolean.TRUE));
            viewFilter = viewFilter.and(new QFilter("isfreeze", QCP.equals, Boolean.FALSE));
        }

        QFilter[] filters = new QFilter[] { viewFilter };
        // Null order-by means the rows arrive in whatever order the query yields.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgServiceQueryImpl.getAllAdminOrg",
                "bos_org_structure", "org", filters, null)) {
            for (Row row : dataSet) {
                resultList.add(Long.valueOf(row.getLong("org")));
            }
        }

        return "";
    }

    /**
     * 获取组织orgs的所有上级组织ids, 是否包括输入的orgs由isIncludeSelf决定
     */
    private String getAllSuperiorOfOrg(List<Long> orgIds, List<Long> resultList, boolean isIncludeSelf) {
        if (Utils.isListEmpty(orgIds)) {
            return BaseMessage.getMessage("M00015", ResManager.loadKDString("组织内码", "OrgServiceQueryImpl_2",
                    "bos-mservice-org"));
        } else if (isIncludeSelf) {
            // Inputs are added before 0 and the root are removed, so with isIncludeSelf those ids
            // can appear in the result.
            resultList.addAll(orgIds);
        }

        // List.remove(Object) drops only the first occurrence, so a duplicated 0 or root id stays
        // in the list.
        orgIds.remove(Long.valueOf(0L));
        long rootId = getRootOrgId();
        orgIds.remove(Long.valueOf(rootId));
        // Only 0 or the root were given; the root has no superiors, so this is success with
        // nothing more added.
        if (orgIds.isEmpty()) {
            return "";
        }

        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = new QFilter[] { viewFilter, orgFilter };
        DynamicObjectCollection struCol = QueryServiceHelper.query("bos_org_structure",
                "longnumber", filters);
        if (Utils.isListEmpty(struCol)) {
            return BaseMessage.getMessage(String.format(ResManager.loadKDString("组织%1$s", "OrgServiceQueryImpl_3",
                    "bos-mservice-org"), "M00062"));
        }

        Set<String> superiorLongnumberSet = new HashSet<>(struCol.size());
        for (DynamicObject struObj : struCol) {
            String longnumber = struObj.getString("longnumber");
            // OrgViewUtils expands each longnumber into the longnumbers of all its ancestors; the
            // set merges shared ancestors of different inputs.
            superiorLongnumberSet.addAll(OrgViewUtils.getAllSuperiorLongnumber(longnumber));
        }
        if (superiorLongnumberSet.isEmpty()) {
            return "";
        }

        // One equality condition per distinct ancestor longnumber is chained with OR, so the
        // filter grows with the number of distinct ancestors.
        QFilter longnumberFilter = null;
        for (String longnumber : superiorLongnumberSet) {
            QFilter eachFilter = new QFilter("longnumber", "=", longnumber);
            if (longnumberFilter == null) {
                longnumberFilter = eachFilter;
            } else {
                longnumberFilter = longnumberFilter.or(eachFilter);
            }
        }

        filters = new QFilter[] { viewFilter, longnumberFilter };
        struCol = QueryServiceHelper.query("bos_org_structure", "org", filters);
        if (Utils.isListEmpty(struCol)) {
            return BaseMessage.getMessage(String.format(ResManager.loadKDString("组织%1$s", "OrgServiceQueryImpl_3",
                    "bos-mservice-org"), "M00062"));
        }

        // An input org that is also an ancestor of another input appears twice when isIncludeSelf
        // added it earlier.
        for (DynamicObject struObj : struCol) {
            resultList.add(Long.valueOf(struObj.getLong("org")));
        }

        return "";
    }

    /**
     * 获取用户所在组织的所有上级组织ids
     */
    private String getSuperiorOfUserAllJob(long userId, List<Long> resultList) {
        // Uses every position of the user; positions are read from bos_userposition by
        // getSuperiorOfUser.
        String errorMsg = checkUserIdParam(userId);
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }

        QFilter idFilter = new QFilter("user", "=", Long.valueOf(userId));
        QFilter[] filters = new QFilter[] { idFilter };
        return getSuperiorOfUser(filters, resultList);
    }

    /**
     * 获取用户所在主任职组织的所有上级组织ids
     */
    private String getSuperiorOfUserMainJob(long userId, List<Long> resultList) {
        String errorMsg = checkUserIdParam(userId);
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }

        List<Long> orgIds = new ArrayList<>();
        // Only the main org from UserServiceHelper is used, and it is included in the result
        // itself.
        orgIds.add(Long.valueOf(UserServiceHelper.getUserMainOrgId(userId)));
        return getAllSuperiorOfOrg(orgIds, resultList, true);
    }

    /**
     * 获取用户所在兼职组织的所有上级组织ids
     */
    private String getSuperiorOfUserPartJob(long userId, List<Long> resultList) {
        String errorMsg = checkUserIdParam(userId);
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }

        // Limits positions to part-time ones (ispartjob = true).
        QFilter idFilter = new QFilter("user", "=", Long.valueOf(userId));
        QFilter partJobFilter = new QFilter("ispartjob", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[] { idFilter, partJobFilter };
        return getSuperiorOfUser(filters, resultList);
    }

    /**
     * Returns the missing-parameter message for 0 and a fixed message for user 1; any other id
     * passes with an empty string.
     */
    private String checkUserIdParam(long userId) {
        if (userId == 0) {
            return BaseMessage.getMessage("M00015", ResManager.loadKDString("人员内码", "OrgServiceQueryImpl_4",
                    "bos-mservice-org"));
        } else if (userId == 1) {
            return ResManager.loadKDString("超级管理员不存在上级任职组织。", "OrgServiceQueryImpl_5", "bos-mservice-org");
        }

        return "";
    }

    /**
     * Collects the org of each matching position and returns that org plus all its superiors. When
     * no position has an org, the empty list yields the missing-parameter message from
     * getAllSuperiorOfOrg.
     */
    private String getSuperiorOfUser(QFilter[] filters, List<Long> resultList) {
        Map<Object, DynamicObject> userPosMap = BusinessDataServiceHelper.loadFromCache("bos_userposition", "org",
                filters);
        if (userPosMap == null || userPosMap.isEmpty()) {
            return ResManager.loadKDString("查询人员任职部门失败。", "OrgServiceQueryImpl_6", "bos-mservice-org");
        }

        List<Long> orgIds = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> posEntry : userPosMap.entrySet()) {
            DynamicObject orgObj = posEntry.getValue().getDynamicObject("org");
            if (orgObj != null) {
                // Several positions in the same org add the id more than once.
                orgIds.add(Long.valueOf(orgObj.getLong("id")));
            }
        }

        return getAllSuperiorOfOrg(orgIds, resultList, true);
    }

    /**
     * 获取可归属的组织结构
     */
    public List<DynamicObject> getAllData(String orgViewType, Long currentUserID, Long currentOrgID,
            QFilter[] filters) {
        // Returns the org object of every structure row in the default view schemes of the given
        // tree type, narrowed by any caller filters.
        List<DynamicObject> childrendDataList = new ArrayList<>();
        ORM orm = ORM.create();
        List<QFilter> filterList = new ArrayList<>();

        QFilter fftreetype = new QFilter("view.treetype", "=", orgViewType);
        filterList.add(fftreetype);

        QFilter fisdefault = new QFilter("view.isdefault", QCP.equals, "1");// 是否默认视图方案
        filterList.add(fisdefault);

        // 为横向视图增加组织过滤
        if (filters != null && filters.length > 0) {
            for (QFilter filter : filters) {
                filterList.add(filter);
            }
        }

        QFilter[] allFilters = new QFilter[filterList.size()];
        for (int i = 0; i < filterList.size(); i++) {
            allFilters[i] = filterList.get(i);
        }

        List<DynamicObject> list = orm.query("bos_org_structure", allFilters);
        if (list != null) {
            for (DynamicObject orgView : list) {
                childrendDataList.add(orgView.getDynamicObject("org"));
            }
        }

        return childrendDataList;
    }

    /**
     * 责任组织查询：获取组织所在组织视图中的根组织
     *
     * @param orgViewType
     *            组织视图类型
     * @param currentUserID
     *            当前用户ID
     * @param currentOrgID
     *            当前归属组织ID
     * @param filters
     *            组织过滤条件
     * @return 根组织
     */
    @Deprecated
    public DynamicObject getTreeRootData(String orgViewType, Long currentUserID, Long currentOrgID, QFilter[] filters) {
        // Returns the org of the first parentless structure row in the default view of the given
        // tree type that also passes the caller filters, or null when there is none.
        DynamicObject root = null;

        Long parentid = Long.valueOf(0);

        List<QFilter> filterList = new ArrayList<>();
        QFilter fftreetypefilter = new QFilter("view.treetype", "=", orgViewType);
        filterList.add(fftreetypefilter);

        QFilter ffparentid = new QFilter("parent", QCP.equals, parentid);// parent
        filterList.add(ffparentid);

        QFilter fisdefault = new QFilter("view.isdefault", QCP.equals, Boolean.TRUE);// 是否默认视图方案
        filterList.add(fisdefault);

        // 为横向视图增加组织过滤
        if (filters != null && filters.length > 0) {
            for (QFilter filter : filters) {
                filterList.add(filter);
            }
        }

        DynamicObject structureObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "org",
                filterList.toArray(new QFilter[filterList.size()]));
        if (structureObj != null) {
            root = structureObj.getDynamicObject("org");
        }

        return root;
    }

    /**
     * 责任组织查询：获取组织所在组织视图中的父组织的子组织列表
     *
     * @param orgViewType
     *            组织视图类型
     * @param currentUserID
     *            当前用户ID
     * @param currentOrgID
     *            当前归属组织ID
     * @param filters
     *            组织过滤条件
     * @param parentID
     *            父组织ID
     * @return 子组织列表
     */
    @Deprecated
    public List<DynamicObject> getChildrenData(String orgViewType, Long currentUserID, Long currentOrgID,
            QFilter[] filters, Long parentID) {
        // Like getAllData, with the extra condition that the structure's parent equals parentID,
        // giving the direct children only.
        List<DynamicObject> childrendDataList = new ArrayList<>();
        ORM orm = ORM.create();
        List<QFilter> filterList = new ArrayList<>();

        QFilter fftreetype = new QFilter("view.treetype", "=", orgViewType);
        filterList.add(fftreetype);

        QFilter ffparentid = new QFilter("parent", QCP.equals, parentID);// parent
        filterList.add(ffparentid);

        QFilter fisdefault = new QFilter("view.isdefault", QCP.equals, "1");// 是否默认视图方案
        filterList.add(fisdefault);

        // 为横向视图增加组织过滤
        if (filters != null && filters.length > 0) {
            for (QFilter filter : filters) {
                filterList.add(filter);
            }
        }

        QFilter[] allFilters = new QFilter[filterList.size()];
        for (int i = 0; i < filterList.size(); i++) {
            allFilters[i] = filterList.get(i);
        }

        List<DynamicObject> list = orm.query("bos_org_structure", allFilters);
        if (list != null) {
            for (DynamicObject orgView : list) {
                childrendDataList.add(orgView.getDynamicObject("org"));
            }
        }

        return childrendDataList;
    }

    /**
     * 获取有权限的主业务组织ID集合
     */
    public List<Long> getAuthorizedBizOrgIds(Long userID, String orgFunction, String entityID, String permissionItem,
            String appId, QFilter otherFilter, String orderBy, int top) {
        // from -1 selects the unpaged query, with top as the row limit.
        return getAuthorizedBizOrgIds(userID, orgFunction, entityID, permissionItem, appId, otherFilter, orderBy, -1,
                top);
    }

    /**
     * 获取有权限的主业务组织ID集合
     *
     * @param userID
     *            人员ID
     * @param orgFunction
     *            利用组织标识
     * @param entityID
     *            实体ID
     * @param permissionItem
     *            权限项标识
     * @param appId
     *            应用标识
     * @param otherFilter
     *            其他组织过滤条件
     * @param orderBy
     *            排序
     * @param from
     *            起始行
     * @param length
     *            数量
     * @return 返回符合条件的ID集合列表
     */
    public List<Long> getAuthorizedBizOrgIds(Long userID, String orgFunction, String entityID, String permissionItem,
            String appId, QFilter otherFilter, String orderBy, int from, int length) {
        // Only the id column is read; the count is logged along with every parameter.
        List<Long> orgIds = new ArrayList<>(128);
        try (DataSet dataSet = getAuthorizedBizOrgDataSet(userID, orgFunction, entityID, permissionItem, appId,
                otherFilter, "id", orderBy, from, length)) {
            for (Row row : dataSet) {
                orgIds.add(Long.valueOf(row.getLong("id")));
            }

            log.info(String.format(
                    "通过参数[userID：%s][orgFunction：%s][entityID：%s][permissionItem：%s][appId：%s][otherFilter：%s][orderBy：%s][from:%s][length：%s]获取到的主业务组织数量为：[%s]",
                    userID, orgFunction, entityID, permissionItem, appId, otherFilter, orderBy, Integer.valueOf(from),
                    Integer.valueOf(length), Integer.valueOf(orgIds.size())));
        }

        return orgIds;
    }

    /**
     * 获取有权限的主业务组织数据集合
     */
    public DynamicObjectCollection getAuthorizedBizOrgs(Long userID, String orgFunction, String entityID,
            String permissionItem, String appId, QFilter otherFilter, String selectProperties, String orderBy,
            int top) {
        return getAuthorizedBizOrgs(userID, orgFunction, entityID, permissionItem, appId, otherFilter, selectProperties,
                orderBy, -1, top);
    }

    /**
     * 获取有权限的主业务组织数据集合
     *
     * @param userID
     *            人员ID
     * @param orgFunction
     *            利用组织标识
     * @param entityID
     *            实体ID
     * @param permissionItem
     *            权限项标识
     * @param appId
     *            应用标识
     * @param otherFilter
     *            其他组织过滤条件
     * @param selectProperties
     *            查询字段，默认为id。可以添加丰富的字段。
     * @param orderBy
     *            排序
     * @param from
     *            起始行
     * @param length
     *            数量
     * @return 返回有权限的主业务组织数据集合
     */
    public DynamicObjectCollection getAuthorizedBizOrgs(Long userID, String orgFunction, String entityID,
            String permissionItem, String appId, QFilter otherFilter, String selectProperties, String orderBy, int from,
            int length) {
        // The conversion to bos_org objects completes inside the try, so the data set is closed
        // after its rows are copied.
        try (DataSet dataSet = getAuthorizedBizOrgDataSet(userID, orgFunction, entityID, permissionItem, appId,
                otherFilter, selectProperties, orderBy, from, length)) {
            return ORMUtil.toDynamicObjectCollection(dataSet, "bos_org");
        }
    }

    /**
     * 获取有权限的主业务组织DataSet
     */
    private DataSet getAuthorizedBizOrgDataSet(Long userID, String orgFunction, String entityID, String permissionItem,
            String appId, QFilter otherFilter, String selectProperties, String orderBy, int top) {
        // from -1 selects the unpaged query, with top as the row limit.
        return getAuthorizedBizOrgDataSet(userID, orgFunction, entityID, permissionItem, appId, otherFilter,
                selectProperties, orderBy, -1, top);
    }

    /**
     * 获取有权限的主业务组织DataSet
     *
     * @param userID
     *            人员ID
     * @param orgFunction
     *            利用组织标识
     * @param entityID
     *            实体ID
     * @param permissionItem
     *            权限项标识
     * @param appId
     *            应用标识
     * @param otherFilter
     *            其他组织过滤条件
     * @param selectProperties
     *            查询字段，默认为id。可以添加丰富的字段。
     * @param orderBy
     *            排序
     * @param from
     *            起始行
     * @param length
     *            数量
     * @return 返回DataSet对象
     */
    private DataSet getAuthorizedBizOrgDataSet(Long userID, String orgFunction, String entityID, String permissionItem,
            String appId, QFilter otherFilter, String selectProperties, String orderBy, int from, int length) {
        // Builds one filter from three parts joined with AND: the business-unit view number,
        // otherFilter, and the permitted org ids from PermissionServiceHelper.
        QFilter filter = null;
        if (StringUtils.isNotBlank(orgFunction)) {
            // 先利用组织过滤
            filter = new QFilter("structure.view.number", "=", orgFunction);
        }

        // 然后再添加其他过滤条件
        filter = addFilter(filter, otherFilter);

        // 再有权限过滤
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAuthorizedBizOrg(userID, orgFunction, appId,
                entityID, permissionItem);
        List<Long> hasPermOrgs = null;
        // A null result is treated as having no permitted orgs: the id list becomes empty rather
        // than staying null.
        if (hasPermOrgResult == null) { // 没有权限
            hasPermOrgs = new ArrayList<>(0);
            log.info("获取主业务组织权限步骤：获取有权限的组织范围：返回权限结果对象是null。");
        } else if (hasPermOrgResult.hasAllOrgPerm()) { // 全部组织权限
            // 不添加过滤条件
            log.info("获取主业务组织权限步骤：获取有权限的组织范围：全部组织。");
        } else {
            hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            log.info(hasPermOrgs.size() + "获取主业务组织权限步骤：获取有权限的组织范围：" + hasPermOrgs);
        }

        // Null here means full permission, so no id restriction is added.
        if (hasPermOrgs == null) {
            return getOrgDataSet(selectProperties, filter, orderBy, from, length);
        } else {
            // When the permitted list is at or above the configured threshold, every matching org
            // is read and filtered in memory instead of sending a large IN list.
            int inThreshold = getInThreshold();
            if (inThreshold != -1 && (hasPermOrgs.size() >= inThreshold)) {
                // 数量超过阈值时，先查询全部数据，再在程序中过滤
                DataSet orgDataSet = getOrgDataSet(selectProperties, filter, orderBy, -1);
                // 获取结果
                List<Long> finalHasPermOrgs = hasPermOrgs;
                DataSet filterDataSet = orgDataSet.filter(new FilterFunction() {

                    public boolean test(Row row) {
                        // contains on the List is a linear scan per row.
                        return finalHasPermOrgs.contains(Long.valueOf(row.getLong("id")));
                    }
                });

                // As below the threshold, the first from rows are skipped, and a positive length
                // caps the rows after them.
                for (int i = 0; i < from && filterDataSet.hasNext(); i++) {
                    filterDataSet.next();
                }
                if (length > 0) {
                    return filterDataSet.top(length);
                } else {
                    return filterDataSet;
                }
            } else {
                // 具有权限的组织过滤条件
                QFilter idFilter = new QFilter("id", "in", hasPermOrgs);

                filter = addFilter(filter, idFilter);
                return getOrgDataSet(selectProperties, filter, orderBy, from, length);
            }
        }
    }

    /**
     * Returns the size at which id lists switch to in-memory filtering, or -1 when
     * orm.opt.in.enable is not true or no threshold is set. For example, enable=true with
     * threshold=500 sends lists of 500 or more ids down the in-memory path. A non-numeric
     * threshold makes Integer.parseInt throw.
     */
    private int getInThreshold() {
        String inEnable = System.getProperty("orm.opt.in.enable", "false");
        if (!Boolean.parseBoolean(inEnable)) {
            return -1;
        }

        String threshold = System.getProperty("orm.opt.in.threshold");
        if (StringUtils.isBlank(threshold)) {
            return -1;
        }

        return Integer.parseInt(threshold);
    }

    /**
     * 根据组织ID，查找主业务组织
     */
    public DynamicObject getBizOrg(Long orgID, String orgFunction) {
        // Returns null for id 0, a blank function, or a function with no property name; otherwise
        // the org only if that flag property is true.
        if (orgID == 0 || StringUtils.isBlank(orgFunction)) {
            return null;
        }

        String propertyName = getBizOrgPropertyName(orgFunction);
        if (StringUtils.isBlank(propertyName)) {
            return null;
        }

        QFilter idFilter = new QFilter("id", QCP.equals, orgID);
        QFilter bizFilter = new QFilter(propertyName, QCP.equals, Boolean.TRUE);
        QFilter[] filters = new QFilter[] { idFilter, bizFilter };
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", filters);
    }

    /**
     * 获取主业务组织的业务对象属性名称
     */
    public String getBizOrgPropertyName(String orgFunction) {
        // "15" and "16" return an empty name without any lookup.
        if (StringUtils.isBlank(orgFunction)) {
            return "";
        } else if ("15".equals(orgFunction) || "16".equals(orgFunction)) {
            return "";
        }

        // A blank cached value counts as a miss, so such functions are looked up in bos_org_biz
        // again on each call.
        String propertyname = OrgCache.getBizOrgPropertyName(orgFunction);
        if (!StringUtils.isBlank(propertyname)) {
            return propertyname;
        }

        // 缓存中没有时从数据库查询
        QFilter defaultFilter = new QFilter("isbasetype", "=", "1");
        QFilter numberFilter = new QFilter("fnumber", "=", orgFunction);
        QFilter[] filters = new QFilter[] { defaultFilter, numberFilter };
        String selectProperties = "propertyname";
        DynamicObject orgBizObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_biz", selectProperties,
                filters);
        if (orgBizObj != null) {
            propertyname = orgBizObj.getString("propertyname");
        }

        // The cache is written even when nothing was found, with whatever value the cache lookup
        // gave.
        OrgCache.updateBizOrgPropertyName(orgFunction, propertyname);
        return propertyname;
    }

    /**
     * 获取责任组织列表
     */
    public DynamicObjectCollection getOrgDutyList() {
        // The property name is returned under the alias property.
        QFilter defaultFilter = new QFilter("isbasetype", "=", "1");// 默认标准责任组织
        QFilter[] filters = new QFilter[] { defaultFilter };
        return QueryServiceHelper.query("bos_org_biz",
                "id,fnumber,propertyname property", filters);
    }

    /**
     * 获取利用组织的过滤条件
     */
    public QFilter getBizOrgFilter(String orgFunction) {
        // Returns a filter "propertyname = true"; a null return means no business-unit restriction
        // can be built.
        if (StringUtils.isBlank(orgFunction)) {
            log.info("[getBizOrgFilter]获取业务组织过滤条件时，参数为空。");
            return null;
        }

        String propertyname = getBizOrgPropertyName(orgFunction);
        if (StringUtils.isBlank(propertyname)) {
            return null;
        }

        return new QFilter(propertyname, "=", Boolean.TRUE);
    }

    /**
     * 根据利用组织的过滤条件，获取组织主业务组织id集合
     */
    public List<Long> getBizOrgIds(String orgFunction, QFilter otherFilter, String orderBy, int top) {
        // from -1 selects the unpaged query.
        return getBizOrgIds(orgFunction, otherFilter, orderBy, -1, top);
    }

    /**
     * 根据利用组织的过滤条件，获取组织主业务组织id集合
     */
    public List<Long> getBizOrgIds(String orgFunction, QFilter otherFilter, String orderBy, int from, int length) {
        // Reads only the id column of the matching orgs.
        List<Long> orgIds = new ArrayList<>(10000);
        try (DataSet dataSet = getBizOrgDataSet(orgFunction, otherFilter, "id", orderBy, from, length)) {
            for (Row row : dataSet) {
                orgIds.add(Long.valueOf(row.getLong("id")));
            }
        }

        return orgIds;
    }

    /**
     * 根据利用组织的过滤条件，获取组织主业务组织数据集合
     */
    public DynamicObjectCollection getBizOrgs(String orgFunction, QFilter otherFilter, String selectProperties,
            String orderBy, int top) {
        return getBizOrgs(orgFunction, otherFilter, selectProperties, orderBy, -1, top);
    }

    /**
     * 根据利用组织的过滤条件，获取组织主业务组织数据集合
     */
    public DynamicObjectCollection getBizOrgs(String orgFunction, QFilter otherFilter, String selectProperties,
            String orderBy, int from, int length) {
        // Rows are copied into bos_org objects before the data set closes.
        try (DataSet dataSet = getBizOrgDataSet(orgFunction, otherFilter, selectProperties, orderBy, from, length)) {
            return ORMUtil.toDynamicObjectCollection(dataSet, "bos_org");
        }
    }

    private DataSet getBizOrgDataSet(String orgFunction, QFilter otherFilter, String selectProperties, String orderBy,
            int top) {
        // from -1 selects the unpaged query.
        return getBizOrgDataSet(orgFunction, otherFilter, selectProperties, orderBy, -1, top);
    }

    private DataSet getBizOrgDataSet(String orgFunction, QFilter otherFilter, String selectProperties, String orderBy,
            int from, int length) {
        // When the function has no property name, only otherFilter applies, so orgs are not
        // limited to that business unit; with both null the filter is null.
        QFilter orgFilter = getBizOrgFilter(orgFunction);
        if (orgFilter == null) {
            orgFilter = otherFilter;
        } else if (otherFilter != null) {
            orgFilter = orgFilter.and(otherFilter);
        }

        return getOrgDataSet(selectProperties, orgFilter, orderBy, from, length);
    }

    /**
     * 根据组织形态，及其组织级次获取组织
     *
     * @param orgViewNumber
     *            组织形态
     * @param level
     *            组织级次
     * @param includeDisable
     *            是否包含禁用
     * @param includeFreeze
     *            是否包含冻结
     * @return 组织ID集合
     */
    public List<Long> getOrgByLevel(String orgViewNumber, int level, boolean includeDisable, boolean includeFreeze) {
        // A blank view or a level below 1 returns an empty list without a query.
        if (StringUtils.isBlank(orgViewNumber) || level < 1) {
            return new ArrayList<>(0);
        }

        List<Long> filterOrgIds = new ArrayList<>();
        QFilter viewFilter = new QFilter("view.number", QCP.equals, orgViewNumber);
        QFilter levelFilter = new QFilter("level", QCP.equals, Integer.valueOf(level));
        // Enable and freeze conditions are added separately, so disabled and frozen orgs can be
        // included independently.
        if (!includeDisable) {
            QFilter enableFilter = new QFilter(FILTER_PRO_ORG_ENABLE, QCP.equals, Boolean.TRUE);
            levelFilter = levelFilter.and(enableFilter);
        }

        if (!includeFreeze) {
            QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, Boolean.FALSE);
            levelFilter = levelFilter.and(freezeFilter);
        }

        QFilter[] filters = new QFilter[] { viewFilter, levelFilter };
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgServiceQueryImpl.getOrgByLevel",
                "bos_org_structure", "org", filters, "")) {
            for (Row row : ds) {
                filterOrgIds.add(Long.valueOf(row.getLong("org")));
            }
        }
        return filterOrgIds;
    }

    /**
     * 获取法人组织，即组织形态类型(orgpattern.patterntype)为1或2的组织[id,number,name]
     *
     * @param includeDisable
     *            是否包含禁用的
     */
    public List<Map<String, Object>> getCorporateOrg(boolean includeDisable) {
        // Selects bos_org records whose pattern type is "1" or "2"; the enable flag is read from
        // bos_org itself, not from a structure row.
        QFilter patternTypeFilter = new QFilter("orgpattern.patterntype", QCP.in, new String[] { "1", "2" });
        if (!includeDisable) {
            patternTypeFilter = patternTypeFilter.and(new QFilter("enable", QCP.equals, Boolean.TRUE));
        }

        QFilter[] filters = new QFilter[] { patternTypeFilter };
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper
                .loadFromCache("bos_org", "id,number,name", filters);
        if (CollectionUtils.isEmpty(orgObjMap)) {
            return new ArrayList<>(0);
        }

        // Each entry is a small map with the primary key under "id" plus number and name.
        List<Map<String, Object>> orgList = new ArrayList<>(orgObjMap.size());
        for (DynamicObject orgObj : orgObjMap.values()) {
            Map<String, Object> orgMap = new HashMap<>(3);
            orgMap.put("id", orgObj.getPkValue());
            orgMap.put("number", orgObj.get("number"));
            orgMap.put("name", orgObj.get("name"));
            orgList.add(orgMap);
        }
        return orgList;
    }

    public List<Long> filterOrgDuty(List<Long> orgIds, String orgViewNumber, QFilter customOrgFilter, String orderBy,
            int top) {
        // An empty list or top 0 returns an empty list without a query.
        if (orgIds == null || orgIds.isEmpty() || top == 0) {
            return new ArrayList<>(0);
        }

        long viewId = getViewIdByNumber(orgViewNumber);
        // An unknown view number returns the input ids unchanged, as a copy.
        if (viewId == 0) {
            return new ArrayList<>(orgIds);
        }

        List<Long> filterOrgIds = new ArrayList<>(orgIds.size());
        // A single id with no custom filter is checked through the structure cache, so orderBy and
        // top are not applied.
        if (customOrgFilter == null && orgIds.size() == 1) {
            QFilter viewFilter = new QFilter("view", "=", Long.valueOf(viewId));
            QFilter orgFilter = new QFilter("org", "=", orgIds.get(0));

            QFilter[] filters = new QFilter[] { viewFilter, orgFilter };
            DynamicObject structureObj = BusinessDataServiceHelper
                    .loadSingleFromCache("bos_org_structure", "org", filters);

            if (structureObj != null) {
                filterOrgIds.add(Long.valueOf(structureObj.getLong("org_id")));
            }
        } else {
            // Filters bos_org through its structure entries in the view, joined with AND to the
            // custom filter.
            QFilter viewFilter = new QFilter("structure.view", "=", Long.valueOf(viewId));
            viewFilter = addFilter(viewFilter, customOrgFilter);
            filterOrgDuty(orgIds, filterOrgIds, viewFilter, orderBy, top);
        }

        return filterOrgIds;
    }

    /**
     * Appends to filterOrgIds the input ids that satisfy viewFilter, in the query's sort order
     * rather than input order, and stops at top when top is positive.
     */
    private void filterOrgDuty(List<Long> orgIds, List<Long> filterOrgIds, QFilter viewFilter, String orderBy,
            int top) {
        int inThreshold = getInThreshold();
        // At or above the threshold, all orgs of the view are read and matched against a HashSet
        // of the input ids.
        if (inThreshold != -1 && (orgIds.size() >= inThreshold)) {
            // orgIds过长，查询后在程序中过滤
            log.info("OrgServiceQueryImpl#filterOrgDuty orgIds size = {}", Integer.valueOf(orgIds.size()));

            Set<Long> orgIdsSet = new HashSet<>(orgIds);
            try (DataSet orgDataSet = getOrgDataSet("id", viewFilter, orderBy, -1)) {
                for (Row row : orgDataSet) {
                    Long id = Long.valueOf(row.getLong("id"));
                    if (orgIdsSet.contains(id)) {
                        filterOrgIds.add(id);

                        if (top > 0 && filterOrgIds.size() >= top) {
                            break;
                        }
                    }
                }
            }

            log.info("OrgServiceQueryImpl#filterOrgDuty filterOrgIds size = {}", Integer.valueOf(filterOrgIds.size()));
            return;
        }

        // Below the threshold the ids go into an IN condition, and top is passed to the query as
        // the row limit.
        QFilter orgFilter = new QFilter("id", QCP.in, orgIds);
        viewFilter = viewFilter.and(orgFilter);
        try (DataSet orgDataSet = getOrgDataSet("id", viewFilter, orderBy, top)) {
            for (Row row : orgDataSet) {
                filterOrgIds.add(Long.valueOf(row.getLong("id")));
            }
        }
    }

    /**
     * 过滤符合条件的组织集合
     *
     * @param orgIds
     *            组织ID集合
     * @param viewId
     *            组织形态
     * @param isFilterDisable
     *            是否过滤禁用组织
     * @param isFilterFreeze
     *            是否过滤冻结组织
     * @return 符合条件的组织ID集合
     */
    public List<Long> filterOrg(List<Long> orgIds, long viewId, boolean isFilterDisable, boolean isFilterFreeze) {
        // Returns the input ids that have a structure entry in the given view, read from bos_org
        // in the default org sort order.
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<Long> filterOrgIds = new ArrayList<>(orgIds.size());
        QFilter viewFilter = new QFilter("structure.view", QCP.equals, Long.valueOf(viewId));
        QFilter orgFilter = new QFilter("id", QCP.in, orgIds);
        if (isFilterDisable) {
            QFilter enableFilter = new QFilter("enable", QCP.equals, true);
            viewFilter.and(enableFilter);
        }
        if (isFilterFreeze) {
            QFilter freezeFilter = new QFilter("structure.isfreeze", QCP.equals, false);
            viewFilter.and(freezeFilter);
        }

        // orderBy is blank, so OrgUtils sort fields apply; top -1 is the row limit used throughout
        // this class for unlimited reads.
        try (DataSet orgDataSet = getOrgDataSet("id", viewFilter.and(orgFilter), "", -1)) {
            for (Row row : orgDataSet) {
                filterOrgIds.add(Long.valueOf(row.getLong("id")));
            }
        }

        return filterOrgIds;
    }

    /**
     * AND-combines two filters where either may be null: it returns the other one when one is
     * null, and null when both are.
     */
    private QFilter addFilter(QFilter srcFilter, QFilter addFilter) {
        if (srcFilter == null) {
            srcFilter = addFilter;
        } else if (addFilter != null) {
            srcFilter = srcFilter.and(addFilter);
        }

        return srcFilter;
    }

    private DataSet getOrgDataSet(String selectFields, QFilter filter, String orderBy, int top) {
        return getOrgDataSet(selectFields, filter, orderBy, -1, top);
    }

    /**
     * A blank select list becomes "id" and a blank order becomes the OrgUtils sort fields. from -1
     * runs the top-limited query, and any other value runs the paged query with from as the first
     * row and length as the count.
     */
    private DataSet getOrgDataSet(String selectFields, QFilter filter, String orderBy, int from, int length) {
        if (StringUtils.isBlank(selectFields)) {
            selectFields = "id";
        }

        QFilter[] filters = new QFilter[] { filter };

        if (StringUtils.isBlank(orderBy)) {
            orderBy = OrgUtils.getOrgSortFields();
        }

        ORM orm = ORM.create();
        if (from == -1) {
            return orm.queryDataSet("OrgServiceQueryImpl.getOrgDataSet", "bos_org",
                    selectFields, filters, orderBy, length);
        } else {
            return orm.queryDataSet("OrgServiceQueryImpl.getOrgDataSet", "bos_org",
                    selectFields, filters, orderBy, from, length);
        }
    }

    /**
     * 根据组织形态或者组织形态类型获取所属组织
     *
     * @param viewIDOrNumber
     *            组织形态ID或编码
     * @param orgIds
     *            要获取所属组织的组织信息
     * @param isByPatternType
     *            是否根据组织形态类型 true：是的，then patternOrPatternTypes 是组织形态类型；false：否的，then
     *            patternOrPatternTypes 是组织形态
     * @param patternOrPatternTypes
     *            组织形态或者组织形态类型，由isByPatternType决定具体含义
     * @return 要获取所属组织的组织包含的所属组织信息；key：要获取所属组织的组织ID；value：所属组织包含的属性信息
     */
    public Map<Long, Map<String, Object>> getOrgByPattern(Object viewIDOrNumber, Collection orgIds,
            boolean isByPatternType, List<Object> patternOrPatternTypes) {
        // Finds, for each org, the nearest org on its longnumber path (the org itself first, then
        // upward) whose pattern or pattern type matches. Example: path "G!C!D" with only C
        // matching maps D to C's info. Orgs with no match, or no row in the view, get no entry.
        log.info(String.format(
                "根据组织形态或者组织形态类型获取所属组织，参数为：viewIDOrNumber【%s】orgIds【%s】isByPatternType【%s】patternOrPatternTypes【%s】",
                viewIDOrNumber, orgIds, Boolean.valueOf(isByPatternType), patternOrPatternTypes));
        if (CollectionUtils.isEmpty(orgIds) || CollectionUtils.isEmpty(patternOrPatternTypes)) {
            return new HashMap<>(0);
        }

        int count = orgIds.size();
        Set<String> numbers = new HashSet<>(count);
        Map<Long, String> orgLongNumberMap = new HashMap<>(count);
        // Fills numbers with every segment of every path and orgLongNumberMap with each org's
        // path, so one query can resolve all candidates.
        getOrgNumberAndLongNumber(viewIDOrNumber, orgIds, numbers, orgLongNumberMap);
        if (CollectionUtils.isEmpty(numbers)) {
            return new HashMap<>(0);
        }

        Map<String, Map<String, Object>> numberOrgInfoMap = getOrgNumberBelongToOrgInfoMap(numbers, isByPatternType,
                patternOrPatternTypes);
        if (CollectionUtils.isEmpty(numberOrgInfoMap)) {
            return new HashMap<>(0);
        }

        Map<Long, Map<String, Object>> belongToOrgInfoMap = new HashMap<>(count);
        for (Map.Entry<Long, String> orgEntry : orgLongNumberMap.entrySet()) {
            String[] numberArr = orgEntry.getValue().split("!");

            Map<String, Object> orgInfoMap = null;
            // Walking from the last segment checks the org's own number first, then ancestors from
            // nearest to farthest.
            for (int i = numberArr.length - 1; i >= 0; i--) {
                orgInfoMap = numberOrgInfoMap.get(numberArr[i]);
                if (orgInfoMap != null) {
                    break;
                }
            }

            if (orgInfoMap != null) {
                belongToOrgInfoMap.put(orgEntry.getKey(), orgInfoMap);
            }
        }

        log.info("根据组织形态或者组织形态类型获取所属组织，结果为：" + belongToOrgInfoMap);
        return belongToOrgInfoMap;
    }

    /**
     * Reads the structure rows of the requested orgs in one view, recording each org's longnumber
     * and every number on its path.
     */
    private void getOrgNumberAndLongNumber(Object viewIDOrNumber, Collection orgIds, Set<String> numbers,
            Map<Long, String> orgLongNumberMap) {
        QFilter viewFilter;
        // A blank key means view id 1; a Long is a view id; any other value, including an Integer,
        // is compared with the view number.
        if (StringUtils.isBlank(viewIDOrNumber)) {
            viewFilter = new QFilter("view", QCP.equals, Long.valueOf(1));
        } else if (viewIDOrNumber instanceof Long) {
            viewFilter = new QFilter("view", QCP.equals, viewIDOrNumber);
        } else {
            viewFilter = new QFilter("view.number", QCP.equals, viewIDOrNumber);
        }

        String selectFields = "org,longnumber";
        QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
        QFilter[] filters = new QFilter[] { viewFilter, orgFilter };
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgServiceQueryImpl.getOrgNumberAndLongNumber",
                "bos_org_structure", selectFields, filters, "")) {
            for (Row row : dataSet) {
                String longNumber = row.getString("longnumber");
                // Orgs with a blank longnumber are left out of both outputs.
                if (StringUtils.isBlank(longNumber)) {
                    continue;
                }

                orgLongNumberMap.put(Long.valueOf(row.getLong("org")), longNumber);
                String[] numberArr = longNumber.split("!");
                for (String number : numberArr) {
                    numbers.add(number);
                }
            }
        }
    }

    /**
     * Loads the enabled bos_org records among the given numbers that match the pattern condition,
     * keyed by number, with the fields genBelongToOrgInfo copies.
     */
    private Map<String, Map<String, Object>> getOrgNumberBelongToOrgInfoMap(Set<String> numbers,
            boolean isByPatternType, List<Object> patternOrPatternTypes) {
        Map<String, Map<String, Object>> numberOrgMap = new HashMap<>(numbers.size());

        String selectFields = "id,number,name,uniformsocialcreditcode,ffirmname firmname,faddress address,frepresentative representative,depositbank,bankaccount,ftaxregnum taxregnum,taxpayertype";
        QFilter numberFilter = new QFilter("number", QCP.in, numbers);
        if (isByPatternType) {
            // Pattern types are passed to the IN condition as given.
            numberFilter = numberFilter
                    .and(new QFilter("orgpattern.patterntype", QCP.in, patternOrPatternTypes));
        } else {
            List<Long> patternIds = new ArrayList<>(patternOrPatternTypes.size());
            for (Object patternId : patternOrPatternTypes) {
                // Pattern ids are converted through toString to Long; a value that is not a number
                // throws NumberFormatException.
                patternIds.add(Long.valueOf(patternId.toString()));
            }
            numberFilter = numberFilter.and(new QFilter("orgpattern", QCP.in, patternIds));
        }

        QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
        QFilter[] filters = new QFilter[] { numberFilter, enableFilter };
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgServiceQueryImpl.getOrgNumberBelongToOrgInfoMap",
                "bos_org", selectFields, filters, "")) {
            for (Row row : dataSet) {
                numberOrgMap.put(row.getString("number"), genBelongToOrgInfo(row));
            }
        }
        return numberOrgMap;
    }

    /**
     * Copies the eleven selected columns into a map keyed by their alias names.
     */
    private Map<String, Object> genBelongToOrgInfo(Row orgInfo) {
        Map<String, Object> returnOrgInfo = new HashMap<>(16);
        returnOrgInfo.put("id", orgInfo.get("id"));
        returnOrgInfo.put("number", orgInfo.get("number"));
        returnOrgInfo.put("name", orgInfo.get("name"));
        returnOrgInfo.put("uniformsocialcreditcode", orgInfo.get("uniformsocialcreditcode"));
        returnOrgInfo.put("firmname", orgInfo.get("firmname"));
        returnOrgInfo.put("address", orgInfo.get("address"));
        returnOrgInfo.put("representative", orgInfo.get("representative"));
        returnOrgInfo.put("depositbank", orgInfo.get("depositbank"));
        returnOrgInfo.put("bankaccount", orgInfo.get("bankaccount"));
        returnOrgInfo.put("taxregnum", orgInfo.get("taxregnum"));
        returnOrgInfo.put("taxpayertype", orgInfo.get("taxpayertype"));
        return returnOrgInfo;
    }

    /**
     * 获取核算主体，其中：
     * 视图为1时，先根据组织关系获取核算主体；
     * 组织在核算组织视图中存在（且满足isBizUnit条件）时，直接返回该组织；
     * 否则，如需找上级，按组织在指定视图中的长编码由近及远查找核算主体
     *
     * @param viewId
     *            视图方案ID
     * @param orgIds
     *            组织ID集合
     * @param isBizUnit
     *            是否只查询业务单元，true：是的，false：否的
     * @param isSearchUpward
     *            是否需要找父级
     * @return key：组织ID；value：核算主体相关信息：id,number,name
     */
    public Map<Long, Map<String, Object>> getAccountingBizUnit(long viewId, List<Long> orgIds, boolean isBizUnit,
            boolean isSearchUpward) {
        log.info(String.format(
                "获取组织的核算主体参数为：[视图ID-viewId]%s[组织ID-orgIds]%s[是否只查询业务实体-isBizUnit]%s[是否找上级-isSearchUpward]%s",
                Long.valueOf(viewId), orgIds, Boolean.valueOf(isBizUnit), Boolean.valueOf(isSearchUpward)));
        // Maps each resolved org id to id, number and name; orgs with no result get no key.
        Map<Long, Map<String, Object>> bizUnitMap = new HashMap<>(4);
        if (CollectionUtils.isEmpty(orgIds)) {
            return bizUnitMap;
        }

        // A working copy of the ids; resolved ids are removed as each step succeeds, and the
        // caller's list is not modified.
        List<Long> tempOrgIds = new ArrayList<>(orgIds);
        // 1. 视图为1时，先根据组织关系获取核算主体
        if (1L == viewId) {
            // 根据关系集合获取核算主体
            bizUnitMap.putAll(getAccountingBizUnitByRelation(tempOrgIds, isBizUnit));
            // Only orgs not resolved through relations continue to the structure-based steps.
            tempOrgIds.removeAll(bizUnitMap.keySet());
            if (tempOrgIds.isEmpty()) {
                return bizUnitMap;
            }
        }

        Map<Long, Map<String, DynamicObject>> viewOrgNumberObjMap = new HashMap<>(2);
        QFilter idFilter = new QFilter("id", QCP.in, tempOrgIds);
        // Fills viewOrgNumberObjMap with per-number structure maps for the accounting view and for
        // viewId; an empty map means none of the orgs exist in bos_org.
        getAccountingBizUnitOrg(idFilter, viewId, viewOrgNumberObjMap, isBizUnit);
        if (viewOrgNumberObjMap.isEmpty()) {
            return bizUnitMap;
        }

        Map<String, DynamicObject> accOrgNumberObjMap = viewOrgNumberObjMap.get(Long.valueOf(SCHEMA_ACCOUNTING_ID));
        // 2. 组织属于核算组织视图：直接返回该组织；
        if (!CollectionUtils.isEmpty(accOrgNumberObjMap)) {
            for (Map.Entry<String, DynamicObject> entry : accOrgNumberObjMap.entrySet()) {
                DynamicObject structureObj = entry.getValue();
                DynamicObject orgObj = structureObj.getDynamicObject("vieworg");
                if (orgObj == null) {
                    continue;
                }

                long orgId = orgObj.getLong("id");
                // remove returns false for an org already resolved, so each org is filled once.
                if (!tempOrgIds.remove(Long.valueOf(orgId))) {
                    continue;
                }

                generateAccountingBizUnit(bizUnitMap, orgId, orgObj);
            }

            if (tempOrgIds.isEmpty()) {
                return bizUnitMap;
            }
        }

        // 3. 从组织自身树上，找最近的父级且是核算主体
        if (isSearchUpward) {
            // Only orgs still unresolved, and present in viewId, are searched upward.
            getAccountingBizUnit(viewId, tempOrgIds, isBizUnit, bizUnitMap, viewOrgNumberObjMap);
        }

        return bizUnitMap;
    }

    /**
     * For each unresolved org with a structure in viewId, splits its longnumber and reloads the
     * orgs named on the path. It then walks the path from the org itself toward the root, and the
     * first org with an accounting-view structure becomes the result.
     */
    private void getAccountingBizUnit(long viewId, List<Long> orgIds, boolean isBizUnit,
            Map<Long, Map<String, Object>> bizUnitMap, Map<Long, Map<String, DynamicObject>> viewOrgNumberObjMap) {
        Map<String, DynamicObject> srcOrgNumberObjMap = viewOrgNumberObjMap.get(Long.valueOf(viewId));
        if (CollectionUtils.isEmpty(srcOrgNumberObjMap)) {
            log.info("获取业务组织的核算主体失败，业务单元不存在：" + viewId);
            return;
        }

        Set<String> numbers = new HashSet<>(orgIds.size());
        Map<String, Map<String, Object>> orgNumberMap = new HashMap<>(orgIds.size());
        for (Map.Entry<String, DynamicObject> entry : srcOrgNumberObjMap.entrySet()) {
            DynamicObject structureObj = entry.getValue();
            DynamicObject orgObj = structureObj.getDynamicObject("vieworg");
            if (orgObj == null) {
                continue;
            }

            long orgId = orgObj.getLong("id");
            // Orgs resolved in step 2 are skipped.
            if (bizUnitMap.containsKey(Long.valueOf(orgId))) {
                continue;
            }

            String[] numberArr = structureObj.getString("longnumber").split("!");
            Map<String, Object> orgMap = new HashMap<>(2);
            orgMap.put("id", Long.valueOf(orgId));
            orgMap.put("number", numberArr);
            orgNumberMap.put(entry.getKey(), orgMap);
            numbers.addAll(Arrays.asList(numberArr));
        }

        // Reuses the parameter name for a fresh map, so the caller's map keeps the first load.
        viewOrgNumberObjMap = new HashMap<>(2);
        QFilter numberFilter = new QFilter("number", "in", numbers);
        getAccountingBizUnitOrg(numberFilter, viewId, viewOrgNumberObjMap, isBizUnit);
        if (CollectionUtils.isEmpty(viewOrgNumberObjMap)) {
            return;
        }

        Map<String, DynamicObject> numberAccountingObjMap = viewOrgNumberObjMap.get(Long.valueOf(SCHEMA_ACCOUNTING_ID));
        if (CollectionUtils.isEmpty(numberAccountingObjMap)) {
            return;
        }

        for (Map.Entry<String, Map<String, Object>> entry : orgNumberMap.entrySet()) {
            Map<String, Object> orgMap = entry.getValue();
            String[] numberArr = (String[]) orgMap.get("number");

            // Last segment first: nearer ancestors win over farther ones.
            for (int i = numberArr.length - 1; i >= 0; i--) {
                DynamicObject structureObj = numberAccountingObjMap.get(numberArr[i]);
                if (structureObj == null) {
                    continue;
                }

                long orgId = ((Long) orgMap.get("id")).longValue();
                // Stops at the first hit; a null vieworg returns false and the walk continues
                // upward.
                if (generateAccountingBizUnit(bizUnitMap, orgId, structureObj.getDynamicObject("vieworg"))) {
                    break;
                }
            }
        }
    }

    /**
     * Resolves each requested org through its related orgs from OrgRelationService. The related
     * orgs are looked up in view 15 without the upward search. Each requested org takes the result
     * of the first related org, in set iteration order, that has one.
     */
    private Map<Long, Map<String, Object>> getAccountingBizUnitByRelation(List<Long> orgIds, boolean isBizUnit) {
        Map<Long, Set<Long>> adminOrgRelationMap = new OrgRelationService().getAdminOrgRelationMap(orgIds, false);
        if (CollectionUtils.isEmpty(adminOrgRelationMap)) {
            return new HashMap<>(0);
        }

        Set<Long> relationOrgIds = new HashSet<>(adminOrgRelationMap.size());
        for (Map.Entry<Long, Set<Long>> entry : adminOrgRelationMap.entrySet()) {
            relationOrgIds.addAll(entry.getValue());
        }

        Map<Long, Map<String, Object>> accountingBizUnit = getAccountingBizUnit(15L, new ArrayList<>(relationOrgIds),
                isBizUnit, false);
        if (CollectionUtils.isEmpty(accountingBizUnit)) {
            return accountingBizUnit;
        }

        Map<Long, Map<String, Object>> adminAccountingBizUnitMap = new HashMap<>(accountingBizUnit.size());
        for (Map.Entry<Long, Set<Long>> entry : adminOrgRelationMap.entrySet()) {
            for (Long orgUnitId : entry.getValue()) {
                Map<String, Object> bizUnitMap = accountingBizUnit.get(orgUnitId);
                if (bizUnitMap != null) {
                    adminAccountingBizUnitMap.put(entry.getKey(), bizUnitMap);
                    break;
                }
            }
        }

        return adminAccountingBizUnitMap;
    }

    /**
     * Loads the bos_org records matching filter with their structure entries and files them by org
     * number. The accounting view gets only bizunit entries when isBizUnit is set; baseViewId gets
     * every entry. When nothing loads, no keys are added, which callers read as not found.
     */
    private void getAccountingBizUnitOrg(QFilter filter, long baseViewId,
            Map<Long, Map<String, DynamicObject>> viewOrgNumberObjMap, boolean isBizUnit) {
        String selectFields = "id,number,structure,structure.view,structure.vieworg,structure.longnumber,structure.isbizunit";
        QFilter[] filters = new QFilter[] { filter };
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper
                .loadFromCache("bos_org", selectFields, filters);
        if (CollectionUtils.isEmpty(orgObjMap)) {
            log.info("获取业务组织的核算主体失败，组织不存在：" + filter);
            return;
        }

        // 核算组织视图的structure，key：number，value：structure对象
        Map<String, DynamicObject> numberAccStructureMap = new HashMap<>();
        viewOrgNumberObjMap.put(Long.valueOf(SCHEMA_ACCOUNTING_ID), numberAccStructureMap);

        // 基础视图的structure
        Map<String, DynamicObject> numberBaseStructureMap = new HashMap<>();
        viewOrgNumberObjMap.put(Long.valueOf(baseViewId), numberBaseStructureMap);

        for (Map.Entry<Object, DynamicObject> entry : orgObjMap.entrySet()) {
            DynamicObject orgObj = entry.getValue();
            String number = orgObj.getString("number");
            DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
            DynamicObject accountingObj = null;
            DynamicObject baseViewObj = null;
            for (DynamicObject structureObj : structureObjCol) {
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                if (viewObj == null) {
                    continue;
                }

                long viewId = viewObj.getLong("id");
                if (SCHEMA_ACCOUNTING_ID == viewId) {
                    accountingObj = structureObj;
                    // With isBizUnit false every accounting-view entry qualifies; with it true,
                    // only entries flagged isbizunit.
                    if (structureObj.getBoolean("isbizunit") || !isBizUnit) {
                        numberAccStructureMap.put(number, structureObj);
                    }
                } else if (baseViewId == viewId) {
                    baseViewObj = structureObj;
                    numberBaseStructureMap.put(number, structureObj);
                }

                // The structure loop stops once both views have been seen for this org, whether or
                // not the accounting entry qualified.
                if (accountingObj == null || baseViewObj == null) {
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Records id, number and name of the accounting org for orgId unless an entry already exists,
     * so the first result is kept. Returns true whenever the org object is non-null, telling the
     * caller to stop searching.
     */
    private boolean generateAccountingBizUnit(Map<Long, Map<String, Object>> mpCompanyMap, long orgId,
            DynamicObject companyOrgObj) {
        if (companyOrgObj == null) {
            return false;
        }

        if (!mpCompanyMap.containsKey(Long.valueOf(orgId))) {
            Map<String, Object> mpCompany = new HashMap<>(4);
            mpCompany.put("id", companyOrgObj.getPkValue());
            mpCompany.put("number", companyOrgObj.get("number"));
            mpCompany.put("name", companyOrgObj.getString("name"));
            mpCompanyMap.put(Long.valueOf(orgId), mpCompany);
        }

        return true;
    }

    /**
     * Maps each org to its handover org for the given business id from bos_org_handover. With
     * several rows for one org, the last row iterated wins; an empty or null load yields an empty
     * map.
     */
    public Map<Long, Long> getHandoverOrgIds(long bizId, List<Long> orgIds) {
        QFilter bizFilter = new QFilter("biz", "=", Long.valueOf(bizId));
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = new QFilter[] { bizFilter, orgFilter };
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache("bos_org_handover",
                "org,handoverorg", filters);

        if (objMap == null || objMap.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<Long, Long> handoverOrgMap = new HashMap<>(objMap.size());
        for (Map.Entry<Object, DynamicObject> entry : objMap.entrySet()) {
            DynamicObject obj = entry.getValue();
            handoverOrgMap.put(Long.valueOf(obj.getLong("org_id")), Long.valueOf(obj.getLong("handoverorg_id")));
        }
        return handoverOrgMap;
    }

    /**
     * Returns the sync mode from the user service's configuration, or 0 when no configuration is
     * present.
     */
    public int getYzjConfigSyncMode() {
        IYzjUserService yzjUserService = YzjServiceFactory.getUserService();
        YzjConfig yzjConfig = yzjUserService.getConfig();
        if (yzjConfig != null) {
            return yzjConfig.getSyncMode();
        } else {
            return 0;
        }
    }
}
