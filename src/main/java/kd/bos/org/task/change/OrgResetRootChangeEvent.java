/*
 * Resets the organization root. Inside one transaction it builds a new root org modelled on the
 * root stored under view id 15, copying base fields, business flags and the structure entries of
 * base-maintained views. It then re-parents the old roots of the views flagged for sync under the
 * new root. execute drives the order: loadViewIdRootOrgObjMap feeds newRootOrgByOrgUnitRootObj,
 * which calls copy and its helpers; then changeParent and newOperateOption write variables onto
 * one shared OperateOption before the resetroot operation runs on bos_org. The change record
 * (changeObject) and taskEventParamMap, inherited from the base class, supply the record id, its
 * entry rows and the new root's number and name, and any failure rolls back the transaction.
 */
package kd.bos.org.task.change;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 重置根组织变更事件
 */
public class OrgResetRootChangeEvent extends AbstractOrgChangeEvent {

    private static final Log logger = LogFactory.getLog(OrgResetRootChangeEvent.class);

    /**
     * Only hands the change record, change type and task parameters to the base class, where they
     * are read back as changeObject and taskEventParamMap.
     */
    public OrgResetRootChangeEvent(DynamicObject changeObject, OrgChangeType orgChangeType, Map<String, Object> taskEventParamMap) {
        super(changeObject, orgChangeType, taskEventParamMap);
    }

    @Override
    protected void execute() {
        logger.info("OrgResetRootChangeEvent#newRootOrg start,bos_org_changerecord number is {},params is {}", changeObject.get("number"), taskEventParamMap);
        // Every step below, including the resetroot operation, runs under this transaction handle,
        // so a rollback mark undoes the new root and all parent changes together.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 以组织单元视图的根组织为模板创建新的根组织
                Map<Object, DynamicObject> viewIdRootOrgObjMap = loadViewIdRootOrgObjMap();
                // If no structure row exists for view 15, get returns null and
                // newRootOrgByOrgUnitRootObj fails on getDynamicObjectType, which the catch below
                // turns into a rollback.
                DynamicObject newRoot = newRootOrgByOrgUnitRootObj(viewIdRootOrgObjMap.get(15L), viewIdRootOrgObjMap, taskEventParamMap);
                // 变更父组织数据
                Map<Object, DynamicObject> viewIdViewObjMap = loadViewIdViewObjMap();
                // Loaded a second time after the new root is built, so changeParent edits the
                // structure entries of a second load of the view roots, not the objects
                // copyBizView already set as viewparent on the new root's entries.
                viewIdRootOrgObjMap = loadViewIdRootOrgObjMap();
                OperateOption operateOption = OperateOption.create();
                // 设置变更记录id
                operateOption.setVariableValue("orgChangeRecordId", changeObject.getString("id"));
                // Must run before newOperateOption and the operation: it clears viewparent on the
                // new root's sync-view entries, points the old roots' matching entries at the new
                // root and writes orgChangeOperationParam onto the same option.
                Set<DynamicObject> roots = changeParent(newRoot, viewIdRootOrgObjMap, viewIdViewObjMap, operateOption);
                newOperateOption(newRoot, operateOption);
                // The operation receives each old view root whose structure was changed plus the
                // new root itself, so both sides of the re-parenting are saved in one call.
                OperationResult operationResult = OperationServiceHelper.executeOperate("resetroot", "bos_org",
                        roots.toArray(new DynamicObject[roots.size()]), operateOption);
                // 错误时不执行下一步
                String operationResultError = BaseUtils.getOperationResultError(operationResult, true);
                if (StringUtils.isNotBlank(operationResultError)) {
                    logger.info("kd.bos.org.task.change.OrgResetRootChangeEvent#newRootOrg fail,message is {},allErrorOrValidateInfo is {}",
                            operationResult.getMessage(), operationResult.getAllErrorOrValidateInfo());
                    throw new KDBizException(operationResultError);
                }
            } catch (Exception ex) {
                // Any exception, including the KDBizException thrown above for an operation error,
                // marks the whole transaction for rollback and is rethrown as a KDBizException
                // carrying only the message.
                txHandle.markRollback();
                logger.error("重置根组织任务失败", ex.getMessage());
                throw new KDBizException(ex.getMessage());
            }
            logger.info("OrgResetRootChangeEvent#newRootOrg end");
        }
    }

    /**
     * Serializes the per-view outcome as JSON under base_orgchange_resetroot. Each change-record
     * entry with a non-empty biz value goes to synviews with newrootid set to the new root; other
     * entries go to unsynviews, where newrootid stays the entry's current org. Example: view 7,
     * org 100, biz set gives {viewid:7, oldrootid:100, newrootid:<new root id>} in synviews.
     */
    private void newOperateOption(DynamicObject newRoot, OperateOption operateOption) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("changerecordid", changeObject.getLong("id"));
        DynamicObjectCollection viewDoc = changeObject.getDynamicObjectCollection("entryentity");
        int count = viewDoc.size();
        List<Map<String, Object>> synViews = new ArrayList<>(count);
        List<Map<String, Object>> unSynViews = new ArrayList<>(count);
        for (DynamicObject obj : viewDoc) {
            Map<String, Object> view = new HashMap<>(4);
            DynamicObject viewObj = obj.getDynamicObject("view");
            DynamicObject orgObj = obj.getDynamicObject("org");
            // Entries lacking a view or an org are left out of both lists instead of failing.
            if (viewObj == null || orgObj == null) {
                continue;
            }
            view.put("viewid", viewObj.getPkValue());
            view.put("oldrootid", orgObj.getPkValue());
            if (!ObjectUtils.isEmpty(obj.get("biz"))) {
                view.put("newrootid", newRoot.getPkValue());
                synViews.add(view);
            } else {
                view.put("newrootid", orgObj.getPkValue());
                unSynViews.add(view);
            }
        }
        map.put("synviews", synViews);
        map.put("unsynviews", unSynViews);
        operateOption.setVariableValue("base_orgchange_resetroot", SerializationUtils.toJsonString(map));
    }

    /**
     * 根据组织单元根组织生成新的根组织
     */
    private DynamicObject newRootOrgByOrgUnitRootObj(DynamicObject orgUnitRootObj, Map<Object, DynamicObject> viewIdRootOrgObjMap, Map<String, Object> params) {
        // Uses the template's dynamic type, so every property copied later exists on the new
        // object. The id is freshly generated for bos_org, and the number and name come from the
        // task parameters.
        DynamicObject newRoot = new DynamicObject(orgUnitRootObj.getDynamicObjectType());
        ORM orm = ORM.create();
        long id = orm.genLongId("bos_org");
        newRoot.set("id", id);
        newRoot.set("number", params.get(PRO_NEWROOTORGNUMBER));
        newRoot.set("name", params.get(PRO_NEWROOTORGNAME));
        copy(orgUnitRootObj, newRoot, viewIdRootOrgObjMap);
        return newRoot;
    }

    /**
     * 获取每个视图的根组织
     *
     * @return 视图Id、视图下的组织根节点
     */
    private Map<Object, DynamicObject> loadViewIdRootOrgObjMap() {
        // A structure row with parent 0 and level 1 marks a view's root; each row gives one view
        // id to root org id pair.
        QFilter parent = new QFilter("parent", "=", 0);
        QFilter level = new QFilter("level", "=", 1);
        QFilter[] filters = {parent, level};
        DynamicObjectCollection structureDoc = QueryServiceHelper.query("bos_org_structure", "view,org", filters);
        Map<Object, Object> viewIdRootOrgIdMap = new HashMap<>(structureDoc.size());
        // If two rows share a view, the later put wins, so each view keeps exactly one root id.
        structureDoc.forEach(e -> viewIdRootOrgIdMap.put(e.get("view"), e.get("org")));
        Set<Object> rootOrgIds = viewIdRootOrgIdMap.values().stream().collect(Collectors.toSet());
        Map<Object, DynamicObject> result = new HashMap<>(structureDoc.size());
        // Roots are loaded in one batch and matched back by primary key, so views sharing a root
        // org share one loaded object. A view whose root does not load maps to null; changeParent
        // skips such views, and getOrDefault in copyBizView returns that null rather than the
        // fallback.
        DynamicObject[] orgObjArr = BusinessDataServiceHelper.load(rootOrgIds.toArray(), EntityMetadataCache.getDataEntityType("bos_org"));
        Map<Object, DynamicObject> orgIdOrgObjMap = new HashMap<>(orgObjArr.length);
        Arrays.stream(orgObjArr).forEach(e -> {
            orgIdOrgObjMap.put(e.getPkValue(), e);
        });
        viewIdRootOrgIdMap.forEach((viewId, rootOrgId) -> {
            result.put(viewId, orgIdOrgObjMap.get(rootOrgId));
        });
        return result;
    }

    /**
     * Collects ids of views whose change-record entry has non-empty biz and view values;
     * changeParent re-parents only these views, the same biz test that newOperateOption uses for
     * synviews.
     */
    private Set<Long> getSynViewIds() {
        DynamicObjectCollection viewDoc = changeObject.getDynamicObjectCollection("entryentity");
        Set<Long> synViewIds = new HashSet<>(viewDoc.size());
        for (DynamicObject obj : viewDoc) {
            if (ObjectUtils.isEmpty(obj.get("biz")) || ObjectUtils.isEmpty(obj.get("view"))) {
                continue;
            }
            synViewIds.add(obj.getDynamicObject("view").getLong("id"));
        }
        return synViewIds;
    }

    /**
     * 赋值
     *
     * @param oldRoot             老的根组织(组织单元视图下的根组织节点)
     * @param newRoot             新根组织
     * @param viewIdRootOrgObjMap 视图Id、视图下的组织根节点
     */
    private void copy(DynamicObject oldRoot, DynamicObject newRoot, Map<Object, DynamicObject> viewIdRootOrgObjMap) {
        // 属性赋值
        copyBaseInfo(oldRoot, newRoot, new String[]{"simplename", "orgpattern", "fcomment"});
        // 业务   复制老的根组织节点业务信息
        copyBiz(oldRoot, newRoot);
        // 业务视图  复制老的根组织节点业务视图加入到新的根组织节点下
        copyBizView(oldRoot, newRoot, viewIdRootOrgObjMap);
    }

    /**
     * Copies each listed property value as is from the template to the new root.
     */
    private void copyBaseInfo(DynamicObject oldRoot, DynamicObject newRoot, String[] fields) {
        for (String field : fields) {
            newRoot.set(field, oldRoot.get(field));
        }
    }

    /**
     * 复制部分业务信息
     *
     * @param oldRoot 老的根组织
     * @param newRoot 新的根组织
     */
    private void copyBiz(DynamicObject oldRoot, DynamicObject newRoot) {
        // A business flag is copied only when its property name exists on the template's type;
        // other business types are skipped.
        List<DynamicObject> lstSysBizs = OrgUtils.getAllOrgBizNameList();
        Set<String> propertyNames = oldRoot.getDynamicObjectType().getProperties().stream().map(e -> e.getName()).collect(Collectors.toSet());
        for (DynamicObject bizObj : lstSysBizs) {
            String propertyName = bizObj.getString("propertyname");
            if (!propertyNames.contains(propertyName)) {
                continue;
            }
            newRoot.set(propertyName, oldRoot.get(propertyName));
        }
    }

    /**
     * 复制业务视图
     * @param oldRoot 老的节点
     * @param newRoot 新的节点
     * @param viewIdRootOrgObjMap 视图Id、视图下的组织根节点
     */
    private void copyBizView(DynamicObject oldRoot, DynamicObject newRoot, Map<Object, DynamicObject> viewIdRootOrgObjMap) {
        // 新的根组织的业务视图集合
        DynamicObjectCollection newStructureEntry = newRoot.getDynamicObjectCollection("structure");
        DynamicObjectType structureType = newStructureEntry.getDynamicObjectType();
        // The template is reloaded in full by id, so its structure entries and their view
        // references come from the stored record.
        oldRoot = BusinessDataServiceHelper.loadSingle(oldRoot.getPkValue(), "bos_org");
        // Built once before the loop; every new entry points back to the new root through this
        // id-only reference.
        DynamicObject viewOrgObj = copyDynamicObjectOnlyId(newRoot);
        // Ids of default views whose business type is enabled, visible and maintained as base
        // data; only entries of these views are copied.
        Set<Object> copyViewIds = queryBaseViewIds();
        for (DynamicObject oldStructureObj : oldRoot.getDynamicObjectCollection("structure")) {
            // 跳过没有视图或视图不在基础资料维护范围内的数据
            if (ObjectUtils.isEmpty(oldStructureObj.getDynamicObject("view"))
                    || !copyViewIds.contains(oldStructureObj.getDynamicObject("view").getPkValue())) {
                continue;
            }
            logger.info("OrgResetRootChangeEvent#copyBizView oldRoot view is {}", oldStructureObj.getDynamicObject("view").getString("number"));
            DynamicObject newStructureObj = new DynamicObject(structureType);
            // 视图组织
            newStructureObj.set("vieworg", viewOrgObj);
            // 视图
            newStructureObj.set("view", oldStructureObj.getDynamicObject("view"));
            // 所属组织
            newStructureObj.set("viewparent", viewIdRootOrgObjMap.getOrDefault(oldStructureObj.getDynamicObject("view").getPkValue(), oldRoot));
            newStructureEntry.add(newStructureObj);
        }
    }

    /**
     * Default view schemas from cache, keyed by view id; changeParent uses this map to skip views
     * that are not default or have no treetypeid.
     */
    private Map<Object, DynamicObject> loadViewIdViewObjMap() {
        String selectFields = "id,number,name,treetype,treetypeid,isdefault";
        QFilter[] filters = {new QFilter("isdefault", "=", Boolean.TRUE)};
        Map<Object, DynamicObject> viewIdViewObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema", selectFields, filters);
        return viewIdViewObjMap;
    }

    /**
     * 变更父组织
     *
     * @param newRoot             重置后的根组织
     * @param viewIdRootOrgObjMap 视图Id、视图下的组织根节点
     * @param viewIdViewObjMap    视图Id、视图对象
     * @param operateOption       操作参数
     * @return 需要执行重置操作的组织
     */
    private Set<DynamicObject> changeParent(DynamicObject newRoot, Map<Object, DynamicObject> viewIdRootOrgObjMap, Map<Object, DynamicObject> viewIdViewObjMap,
                                            OperateOption operateOption) {
        // A HashSet, so an old root that is the root of several sync views is queued once, since
        // those views share one loaded object.
        Set<DynamicObject> result = new HashSet<>();
        Set<Long> synViewIds = getSynViewIds();
        DynamicObjectCollection structureDoc = newRoot.getDynamicObjectCollection("structure");
        // One id-only reference to the new root is shared as viewparent by every matched old
        // entry.
        DynamicObject toNewRoot = copyDynamicObjectOnlyId(newRoot);
        // Old root id to business-type number to 0, serialized at the end for the operation.
        Map<Long, Map<String, Long>> orgBizHandoverMap = new HashMap<>(viewIdViewObjMap.size());
        for (DynamicObject structureObj : structureDoc) {
            DynamicObject viewObj = viewIdViewObjMap.get(structureObj.getDynamicObject("view").getPkValue());
            // Only entries whose view is a cached default view with a business type continue.
            if (viewObj == null || viewObj.getDynamicObject("treetypeid") == null) {
                continue;
            }
            // 只变更启用主数据同步的视图
            if (!synViewIds.contains(viewObj.getLong("id"))) {
                continue;
            }
            logger.info("OrgResetRootChangeEvent#changeParent synviewid is {}", viewObj.getLong("id"));
            // 所属组织变为空
            structureObj.set("viewparent", null);
            // Cleared before the old root lookup, so the new root becomes the top of this view
            // even when the view has no old root to move.
            DynamicObject oldViewRootOrgObj = viewIdRootOrgObjMap.get(viewObj.getPkValue());
            if (oldViewRootOrgObj == null) {
                continue;
            }
            // 旧根组织下各业务视图的交接数据
            Map<String, Long> bizHandoverMap = orgBizHandoverMap.computeIfAbsent(oldViewRootOrgObj.getLong("id"), v -> new HashMap<>(64));
            DynamicObjectCollection oldStructureDoc = oldViewRootOrgObj.getDynamicObjectCollection("structure");
            DynamicObject matchedStructureObj = null;
            // 找到旧根组织下对应视图的分录
            for (DynamicObject oldStructureObj : oldStructureDoc) {
                DynamicObject oldViewObj = oldStructureObj.getDynamicObject("view");
                // The first old entry with the same view id wins. The business number comes from
                // that entry's view, and an entry whose view has no business type is still
                // re-parented.
                if (!ObjectUtils.isEmpty(oldViewObj) && oldViewObj.getPkValue().equals(viewObj.getPkValue())) {
                    matchedStructureObj = oldStructureObj;
                    // 业务视图
                    DynamicObject bizObj = oldViewObj.getDynamicObject("treetypeid");
                    if (bizObj != null) {
                        bizHandoverMap.put(bizObj.getString("fnumber"), 0L);
                    }
                    break;
                }
            }
            // 将当前视图的父组织调整为重置后的根组织
            if (!ObjectUtils.isEmpty(matchedStructureObj)) {
                // The old root moves under the new root in this view and is queued for saving. An
                // old root with no entry for the view stays unchanged and unqueued.
                matchedStructureObj.set("viewparent", toNewRoot);
                result.add(oldViewRootOrgObj);
            }
        }
        // The new root is always queued, even when no view was re-parented.
        result.add(newRoot);
        // An empty map still serializes, so this variable is set on every run.
        operateOption.setVariableValue("orgChangeOperationParam", SerializationUtils.toJsonString(orgBizHandoverMap));
        return result;
    }

    /**
     * 根据新的根组织重新创建一个只有id的动态实体对象
     */
    private DynamicObject copyDynamicObjectOnlyId(DynamicObject newRoot) {
        // Uses the org entity type that OrgUtils returns for newRoot, and sets only the id.
        Map<String, DynamicObjectType> orgEntityTypeMap = OrgUtils.getOrgEntityDynamicObjectType(newRoot);
        DynamicObjectType orgType = orgEntityTypeMap.get("org");
        DynamicObject toNewRoot = new DynamicObject(orgType);
        toNewRoot.set("id", newRoot.getLong("id"));
        return toNewRoot;
    }

    private Set<Object> queryBaseViewIds() {
        Set<Object> showViewIds = new HashSet<>();
        StringBuilder urcQuery = new StringBuilder();
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType("bos_org_viewschema");
        // The SQL goes to the database route configured for the view schema entity.
        String dbRouteKey = dt.getDBRouteKey();
        urcQuery.append(" select vs.fid,vs.fnumber,vs.ftreetype,biz.fnumber,biz.fname,biz.ffieldname,biz.fpropertyname from t_org_bizlist biz ");
        urcQuery.append(" inner join t_org_viewschema vs ");
        urcQuery.append(" on biz.fid = vs.ftreetypeid ");
        urcQuery.append(" where biz.fenable = '1' and biz.fvisiable = '1' and biz.fbasemaintain = '1' and vs.fisdefault='1'; ");
        // try-with-resources closes the DataSet; the view schema id from each row is added to the
        // result set.
        try (DataSet ds = DB.queryDataSet(OrgResetRootChangeEvent.class.getName(), DBRoute.of(dbRouteKey), urcQuery.toString())) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                showViewIds.add(iter.next().get("fid"));
            }
        }
        return showViewIds;
    }

}
