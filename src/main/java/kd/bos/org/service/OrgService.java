/*
 * Implements the organization service interface on top of the platform's data, query, operation
 * and transaction helpers. Most query methods build a fresh OrgServiceQueryImpl or
 * OrgRelationService on each call and return its answer unchanged. Writes such as add, update,
 * addOrUpdate, duty changes, enable and disable go through OrgServiceOperationImpl, and most are
 * bracketed by OrgMsgManager operation-log calls, with true before and false after. Delete and the
 * HR switch run inside TX.required transactions that roll back and write the exception into the
 * params on failure. Results are reported per item on each OrgParam or gathered into an
 * OrgApiResult, and the only instance state is a lazily cached full-name separator.
 */
package kd.bos.org.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.org.api.IOrgService;
import kd.bos.org.history.OrgHistoryUtils;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.manager.OrgLeafUtils;
import kd.bos.org.model.BizViewQueryParam;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgChangeCheckDetail;
import kd.bos.org.model.OrgChangeCheckReport;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgQueryType;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.org.service.common.OrgManagerUtils;
import kd.bos.org.service.common.OrgMsgManager;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.org.utils.OrgTreeBuilder;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 组织服务接口（OrgService）默认实现类
 *
 */
public class OrgService implements IOrgService {

    private final static Log logger = LogFactory.getLog(OrgService.class);
    /**
     * Entity numbers used by the queries and deletes below. bos_org holds the org records, deleted
     * by id. bos_org_structure rows link an org to a view and carry the fullname, longnumber,
     * enable and ishr fields read here. bos_org_biz is looked up by fnumber to turn a business
     * number into an id.
     */
    public final static String org_entityID = "bos_org";
    public final static String entityID_org_structure = "bos_org_structure";
    public final static String orgBiz_entityID = "bos_org_biz";

    /**
     * 全称分隔符
     */
    private String fullNameSep;

    /**
     * Each delegating query method creates a new OrgServiceQueryImpl per call, so no query state
     * is kept between calls on this service.
     */
    @Override
    public List<DynamicObject> getAllData(String orgViewType, Long currentUserID, Long currentOrgID, QFilter[] filters) {
        return new OrgServiceQueryImpl().getAllData(orgViewType, currentUserID, currentOrgID, filters);
    }

    @Override
    public DynamicObject getTreeRootData(String orgViewType, Long currentUserID, Long currentOrgID, QFilter[] filters) {
        return new OrgServiceQueryImpl().getTreeRootData(orgViewType, currentUserID, currentOrgID, filters);
    }

    @Override
    public List<DynamicObject> getChildrenData(String orgViewType, Long currentUserID, Long currentOrgID, QFilter[] filters, Long parentID) {
        return new OrgServiceQueryImpl().getChildrenData(orgViewType, currentUserID, currentOrgID, filters, parentID);
    }

    /**
     * Differs from the next overload only in taking a single top argument instead of a from and
     * length pair; both are answered by OrgServiceQueryImpl.
     */
    @Override
    public List<Long> getAuthorizedBizOrgIds(Long userID, String orgFunction, String entityID, String permissionItem, String appId, QFilter otherFilter, String orderBy, int top) {
        return new OrgServiceQueryImpl().getAuthorizedBizOrgIds(userID, orgFunction, entityID, permissionItem, appId, otherFilter, orderBy, top);
    }

    @Override
    public List<Long> getAuthorizedBizOrgIds(Long userID, String orgFunction, String entityID, String permissionItem, String appId, QFilter otherFilter, String orderBy, int from, int length) {
        return new OrgServiceQueryImpl().getAuthorizedBizOrgIds(userID, orgFunction, entityID, permissionItem, appId, otherFilter, orderBy, from, length);
    }

    @Override
    public DynamicObjectCollection getAuthorizedBizOrgs(Long userID, String orgFunction, String entityID, String permissionItem, String appId, QFilter otherFilter, String selectProperties, String orderBy, int top) {
        return new OrgServiceQueryImpl().getAuthorizedBizOrgs(userID, orgFunction, entityID, permissionItem, appId, otherFilter, selectProperties, orderBy, top);
    }

    @Override
    public DynamicObjectCollection getAuthorizedBizOrgs(Long userID, String orgFunction, String entityID, String permissionItem, String appId, QFilter otherFilter, String selectProperties, String orderBy, int from, int length) {
        return new OrgServiceQueryImpl().getAuthorizedBizOrgs(userID, orgFunction, entityID, permissionItem, appId, otherFilter, selectProperties, orderBy, from, length);
    }

    @Override
    public DynamicObject getBizOrg(Long orgID, String orgFunction) {
        return new OrgServiceQueryImpl().getBizOrg(orgID, orgFunction);
    }

    @Override
    public String getBizOrgPropertyName(String orgFunction) {
        return new OrgServiceQueryImpl().getBizOrgPropertyName(orgFunction);
    }

    @Override
    public QFilter getBizOrgFilter(String orgFunction) {
        return new OrgServiceQueryImpl().getBizOrgFilter(orgFunction);
    }

    @Override
    public List<Long> getBizOrgIds(String orgFunction) {
        // Passes no extra filter, an empty order and top -1 to the four-argument overload; what -1
        // means is decided by OrgServiceQueryImpl.
        return getBizOrgIds(orgFunction, null, "", -1);
    }

    @Override
    public List<Long> getBizOrgIds(String orgFunction, QFilter otherFilter, String orderBy, int top) {
        return new OrgServiceQueryImpl().getBizOrgIds(orgFunction, otherFilter, orderBy, top);
    }

    @Override
    public List<Long> getBizOrgIds(String orgFunction, QFilter otherFilter, String orderBy, int from, int length) {
        return new OrgServiceQueryImpl().getBizOrgIds(orgFunction, otherFilter, orderBy, from, length);
    }

    @Override
    public DynamicObjectCollection getBizOrgs(String orgFunction, QFilter otherFilter, String selectProperties, String orderBy, int top) {
        return new OrgServiceQueryImpl().getBizOrgs(orgFunction, otherFilter, selectProperties, orderBy, top);
    }

    @Override
    public DynamicObjectCollection getBizOrgs(String orgFunction, QFilter otherFilter, String selectProperties, String orderBy, int from, int length) {
        return new OrgServiceQueryImpl().getBizOrgs(orgFunction, otherFilter, selectProperties, orderBy, from, length);
    }

    @Override
    public void add(List<OrgParam> paramList) {
        // Batch add shares addOrUpdate, so it is logged under the save label rather than the add
        // label used by the single-item overload.
        addOrUpdate(paramList);
    }

    @Override
    public void add(OrgParam orgParam) {
        // The operation log is opened with true before the save and closed with false after it;
        // the closing call is not in a finally block, so it is skipped if save throws.
        OrgMsgManager.addOperationLog(ResManager.loadKDString("新增", "OrgService_20", "bos-mservice-org"), true);
        OrgServiceOperationImpl saveService = new OrgServiceOperationImpl(orgParam);
        saveService.save();
        OrgMsgManager.addOperationLog(ResManager.loadKDString("新增", "OrgService_20", "bos-mservice-org"), false);
    }

    @Override
    public boolean updateOrgPermission(long parentId, long orgId, String orgViewType, boolean isAdd) {
        // Wraps the single org id in a one-element list for
        // PermissionService.updateAdminChargeOrgs, passes isAdd through unchanged and returns the
        // service's success flag as is.
        logger.info(orgId + "：更新组织权限，职能类型：" + orgViewType);
        PermissionService permService = ServiceFactory.getService(PermissionService.class);
        List<Long> orgIds = new ArrayList<Long>(1);
        orgIds.add(orgId);
        boolean success = permService.updateAdminChargeOrgs(parentId, orgIds, orgViewType, isAdd);
        logger.info(orgId + "：更新组织权限，职能类型：" + orgViewType);
        return success;
    }

    /**
     * 根据组织全称来添加组织。按组织全名中组织的级数自动排序，无须上级组织排在下级组织前。
     *
     * @param paramList 要添加和更新的组织信息列表
     */
    @Override
    @Deprecated
    public void addByFullname(List<OrgParam> paramList) {
        if (OrgParamValidator.isOrgParamEmpty(paramList)) {
            return;
        }

        // isAddByFullnameParamValid fills both collections. parentFullnameList gets the distinct
        // parent names to resolve in one query, and levelMap gets the accepted params grouped by
        // depth. TreeMap iterates its keys in ascending order, so shallower levels are saved
        // before deeper ones.
        List<String> parentFullnameList = new ArrayList<String>(paramList.size());
        Map<Integer, List<OrgParam>> levelMap = new TreeMap<Integer, List<OrgParam>>();
        if (!isAddByFullnameParamValid(paramList, parentFullnameList, levelMap)) {
            return;
        }

        // Resolves the known parent full names in a single query against the administrative view
        // "01". Parents not stored yet stay absent from idMap and are looked up again one by one
        // in the loop.
        Map<String, Long> idMap = new HashMap<String, Long>();
        getOrgFullnameIdMap(idMap, parentFullnameList, "01");

        // 按组织级数排序后，遍历行政组织，逐个获取上级组织id，设置到OrgParam的parentId
        for (Map.Entry<Integer, List<OrgParam>> levelEntry : levelMap.entrySet()) {
            for (OrgParam orgParam : levelEntry.getValue()) {
                String fullname = orgParam.getFullname();
                // idMap is filled only from stored orgs. Each level is saved before the next one
                // is resolved, so a parent from this batch is found by the query below.
                String parentFullname = StringUtils.substringBeforeLast(fullname, getFullNameSep());
                Long parentId = idMap.get(parentFullname);
                if (parentId == null) {
                    getOrgFullnameIdMap(idMap, Collections.singletonList(parentFullname), "01");
                    parentId = idMap.get(parentFullname);
                }
                // Still unresolved after the second lookup. A name that contains the separator has
                // a missing parent, so it is marked failed and skipped. A name without any
                // separator is given parentId 0. Example with separator "_": "Root_Sales_East"
                // looks for the parent "Root_Sales".
                if (parentId == null) {
                    if (fullname.indexOf(getFullNameSep()) != -1) {
                        OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00116", new Object[]{parentFullname}));
                        continue;
                    }
                    parentId = 0L;
                }
                orgParam.setParentId(parentId);
            }
            // Each level is saved as its own batch before the loop moves to the next, deeper
            // level. Saving per level is what lets the next level's single-name lookup find
            // parents created in this call.
            addOrUpdate(levelEntry.getValue());
        }
    }

    /**
     * Checks each param and marks rejects with a message. For accepted ones it sets the org name
     * and duty "01" and buckets them by depth. It returns true when at least one param was
     * accepted. If no root org is stored yet, the first accepted name's leading segment becomes
     * the root name and the root is created here. If creating that root fails, every accepted
     * param is flipped to failed with the root's message and false is returned.
     */
    @Deprecated
    public boolean isAddByFullnameParamValid(List<OrgParam> paramList, List<String> parentFullnameList, Map<Integer, List<OrgParam>> levelMap) {
        // A blank root full name means no root org exists yet. That turns on the create-root step
        // at the end and relaxes the single-segment check below.
        String rootFullname = OrgViewUtils.getRootOrgFullName();
        boolean isNoRootOrg = StringUtils.isBlank(rootFullname);

        boolean isSuccess = false;
        int count = paramList.size();
        List<String> fullnameList = new ArrayList<String>(count);
        List<String> numberList = new ArrayList<String>(count);

        for (OrgParam orgParam : paramList) {
            String fullname = orgParam.getFullname();
            if (StringUtils.isBlank(fullname)) {
                orgParam.setSuccess(false);
                orgParam.setMsg(OrgMessage.getMessage("M00005"));
                continue;
            }

            // With a root present, a name without any separator is either the root itself, which
            // already exists, or a single name outside the root. Both are rejected, each with its
            // own message.
            if (!isNoRootOrg && fullname.indexOf(getFullNameSep()) == -1) {
                if (rootFullname.equals(fullname)) {
                    orgParam.setSuccess(false);
                    orgParam.setMsg(OrgMessage.getMessage("M00021"));
                    continue;
                } else {
                    orgParam.setSuccess(false);
                    orgParam.setMsg(fullname + "：" + OrgMessage.getMessage("M00007"));
                    continue;
                }
            }

            // Duplicates are found by exact full name within this batch only. The first occurrence
            // is kept and later ones fail; names already stored are not checked here.
            if (fullnameList.contains(fullname)) {
                orgParam.setSuccess(false);
                orgParam.setMsg(OrgMessage.getMessage("M00006"));
                continue;
            } else {
                fullnameList.add(fullname);
            }

            // A blank number is allowed and skips the duplicate check. Only non-blank numbers must
            // be unique within the batch, again keeping the first occurrence.
            String number = orgParam.getNumber();
            if (StringUtils.isNotBlank(number)) {
                if (numberList.contains(number)) {
                    orgParam.setSuccess(false);
                    orgParam.setMsg(BaseMessage.getMessage("M00006"));
                    continue;
                } else {
                    numberList.add(number);
                }
            }

            // The parent name is collected before the org-name check below, so a param rejected
            // there still adds its parent to the lookup list.
            String parentFullname = StringUtils.substringBeforeLast(fullname, getFullNameSep());
            if (!parentFullnameList.contains(parentFullname)) {
                parentFullnameList.add(parentFullname);
            }

            // The last segment becomes the org's own name. A full name that ends with the
            // separator leaves this blank and is rejected.
            String orgName = StringUtils.substringAfterLast(fullname, getFullNameSep());
            if (StringUtils.isBlank(orgName)) {
                orgParam.setSuccess(false);
                orgParam.setMsg(fullname + "：" + OrgMessage.getMessage("M00007"));
                continue;
            }

            orgParam.setName(orgName);
            orgParam.setDuty("01");

            // 根据全称上级组织个数，分级加入到按级数分组的Map
            if (StringUtils.isBlank(rootFullname)) {
                // With no stored root, the first accepted name's leading segment is taken as the
                // root name, and every later name in the batch is measured against that same root.
                rootFullname = StringUtils.substringBefore(fullname, getFullNameSep());
            }
            String orgNewPath = StringUtils.substringAfter(fullname, rootFullname + getFullNameSep());
            // Depth comes from the separators left in the path below the root, plus 2, so direct
            // children of the root land one level above level 1. The number only orders the
            // TreeMap buckets. What matters is that a parent's level is lower than its child's, so
            // the parent is saved in an earlier batch.
            int level = Utils.countInnerStr(orgNewPath, getFullNameSep()) + 2;
            List<OrgParam> levelList = levelMap.get(level);
            if (levelList == null) {
                levelList = new ArrayList<OrgParam>();
                levelMap.put(level, levelList);
            }
            levelList.add(orgParam);

            orgParam.setSuccess(true);
            isSuccess = true;
        }

        // Runs only when something was accepted and no root existed. The root is saved before any
        // child batch, so the children's parent lookup can find it.
        if (isSuccess && isNoRootOrg) {
            OrgParam rootOrgParam = new OrgParam();
            rootOrgParam.setName(rootFullname);
            rootOrgParam.setDuty("01");
            addRoot(rootOrgParam);
            if (!rootOrgParam.isSuccess()) {
                for (OrgParam orgParam : paramList) {
                    if (orgParam.isSuccess()) {
                        orgParam.setSuccess(false);
                        orgParam.setMsg(rootOrgParam.getMsg());
                    }
                }
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * Fills the caller's map in place with full name to org id, not to structure row id, for
     * structure rows of the given view, and returns that same map. An empty name list or no
     * matches leaves it unchanged. If two rows share a full name, the later row wins.
     */
    @Override
    public Map<String, Long> getOrgFullnameIdMap(Map<String, Long> idMap, List<String> parentFullnameList, String orgViewType) {
        if (Utils.isListEmpty(parentFullnameList)) {
            return idMap;
        }

        String selectFields = "id,org,fullname";
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgViewType);
        QFilter fullnameFilter = new QFilter("fullname", "in", parentFullnameList);
        QFilter[] filters = {viewFilter, fullnameFilter};

        DynamicObjectCollection orgCol = QueryServiceHelper.query(entityID_org_structure, selectFields, filters);
        if (Utils.isListEmpty(orgCol)) {
            return idMap;
        }

        for (DynamicObject orgObj : orgCol) {
            idMap.put(orgObj.getString("fullname"), orgObj.getLong("org"));
        }
        return idMap;
    }

    /**
     * Has two paths. If a root org is stored, the param is set to the stored root id and saved as
     * an update through addOrUpdate; a request naming a different, non-zero id fails without
     * saving. Otherwise a new root is created whose full name equals its name, through a direct
     * single save.
     */
    @Override
    public void addRoot(OrgParam orgParam) {
        if (OrgParamValidator.isOrgParamEmpty(orgParam)) {
            return;
        }

        OrgMsgManager.addOperationLog(ResManager.loadKDString("新增根组织", "OrgService_21", "bos-mservice-org"), true);
        long rootOrgId = getRootOrgId();
        if (this.isHasRoot(rootOrgId)) {
            long orgId = orgParam.getId();
            //如果请求的orgID为空，则使用数据库中的orgID
            if (orgId == 0L || rootOrgId == orgId) {
                orgParam.setId(rootOrgId);

                // An update of the existing root that brings no view map gets one entry under key
                // "15" with an empty OrgDutyView, so it never reaches the save with an empty map.
                TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
                if (multiViewMap == null || multiViewMap.isEmpty()) {
                    multiViewMap = new TreeMap<String, OrgDutyView>();
                    multiViewMap.put("15", new OrgDutyView());
                    orgParam.setMultiViewMap(multiViewMap);
                }

                List<OrgParam> paramList = new ArrayList<OrgParam>(1);
                paramList.add(orgParam);
                addOrUpdate(paramList);
            } else {
                orgParam.setSuccess(false);
                orgParam.setMsg(OrgMessage.getMessage("M00021"));
            }
        } else {
            // A new root must have a name because that name is also written as its full name; a
            // blank name fails before anything is saved.
            if (StringUtils.isBlank(orgParam.getName())) {
                orgParam.setSuccess(false);
                orgParam.setMsg(BaseMessage.getMessage("M00004"));
                return;
            }
            orgParam.setFullname(orgParam.getName());
            OrgServiceOperationImpl saveService = new OrgServiceOperationImpl(orgParam);
            saveService.save();
        }
        OrgMsgManager.addOperationLog(ResManager.loadKDString("新增根组织", "OrgService_21", "bos-mservice-org"), false);
    }

    /**
     * Tests only that a bos_org row with this id exists; the structure entity is not consulted.
     */
    private boolean isHasRoot(long rootOrgId) {
        QFilter parentFilter = new QFilter("id", "=", rootOrgId);
        QFilter[] qFilters = {parentFilter};
        return QueryServiceHelper.exists(org_entityID, qFilters);
    }

    /**
     * Adds a view root. An id of 0 is replaced by the stored root org id, so callers may omit it.
     * Unlike addRoot, no existence check happens before the save.
     */
    @Override
    public void addDutyRoot(OrgParam orgParam) {
        if (OrgParamValidator.isOrgParamEmpty(orgParam)) {
            return;
        }

        OrgMsgManager.addOperationLog(ResManager.loadKDString("新增视图根组织", "OrgService_22", "bos-mservice-org"), true);
        long orgId = orgParam.getId();
        if (orgId == 0L) {
            orgParam.setId(getRootOrgId());
        }
        OrgServiceOperationImpl saveService = new OrgServiceOperationImpl(orgParam);
        saveService.save();
        OrgMsgManager.addOperationLog(ResManager.loadKDString("新增视图根组织", "OrgService_22", "bos-mservice-org"), false);
    }

    /**
     * Like add, the batch update is the same as addOrUpdate; the single-item overload below logs
     * under its own modify label.
     */
    @Override
    public void update(List<OrgParam> paramList) {
        addOrUpdate(paramList);
    }

    @Override
    public void update(OrgParam orgParam) {
        OrgMsgManager.addOperationLog(ResManager.loadKDString("修改", "OrgService_23", "bos-mservice-org"), true);
        OrgServiceOperationImpl saveService = new OrgServiceOperationImpl(orgParam);
        saveService.save();
        OrgMsgManager.addOperationLog(ResManager.loadKDString("修改", "OrgService_23", "bos-mservice-org"), false);
    }

    /**
     * Deletes the orgs of all valid params and every structure row of theirs across all views, in
     * one transaction. After the deletes it updates the leaf flags of the former parents and
     * records history. Invalid params are quietly left out of the id list, and the method returns
     * early when none remain.
     */
    @Override
    public void delete(List<OrgParam> paramList) {
        if (OrgParamValidator.isOrgParamEmpty(paramList)) {
            return;
        }

        //先确定参数是否是合法的参数
        List<Long> orgIds = new ArrayList<Long>(paramList.size());
        // OrgParamValidator decides validity per item; rejected items do not stop the others.
        for (OrgParam orgParam : paramList) {
            if (OrgParamValidator.isDeleteParamValid(orgParam)) {
                orgIds.add(orgParam.getId());
            }
        }

        if (orgIds.isEmpty()) {
            return;
        }

        // 增加事务处理
        TXHandle h = TX.required();
        try {
            // The parent-per-view map is captured before the deletes, while the orgs' structure
            // rows still exist, and is used afterwards to update the parents' leaf flags.
            Map<String, List<Long>> parentViewMap = OrgLeafUtils.getParentViewMapByOrgId(orgIds);

            // A blank bos_org object is created only to obtain the entity type that the id-based
            // delete needs.
            DynamicObject type = BusinessDataServiceHelper.newDynamicObject(org_entityID);
            DeleteServiceHelper.delete(type.getDataEntityType(), orgIds.toArray(new Object[orgIds.size()]));

            // Structure rows are deleted by org id alone, so the org disappears from every view,
            // not just one.
            QFilter orgFilter = new QFilter("org", "in", orgIds);
            QFilter[] filters = {orgFilter};
            DeleteServiceHelper.delete(entityID_org_structure, filters);

            OrgLeafUtils.updateParentOrgLeaf(parentViewMap);
            OrgManagerUtils.saveHistory(orgIds);
        } catch (Exception e) {
            OrgMsgManager.generateExceptionMsg(e, paramList);
            // 标记事务回滚
            h.markRollback();
        } finally {
            if (h != null) {
                h.close();
            }
        }
        // Logs the size of the requested list, not the number of orgs actually deleted.
        logger.info("删除组织：" + paramList.size());
    }

    /**
     * 批量禁用组织
     *
     * @param paramList 要禁用的组织信息列表
     */
    public void disable(List<OrgParam> paramList) {
        if (OrgParamValidator.isOrgParamEmpty(paramList)) {
            return;
        }

        // Empty input returns before any operation object is built. The whole list goes to
        // OrgServiceOperationImpl, and the log records the input size.
        OrgServiceOperationImpl service = new OrgServiceOperationImpl(paramList);
        service.disable();
        logger.info("批量禁用组织：" + paramList.size());
    }

    /**
     * 批量启用组织
     *
     * @param paramList 要启用的组织信息列表
     */
    @Override
    public void enable(List<OrgParam> paramList) {
        if (OrgParamValidator.isOrgParamEmpty(paramList)) {
            return;
        }

        OrgServiceOperationImpl service = new OrgServiceOperationImpl(paramList);
        service.enable();
        logger.info("批量启用组织：" + paramList.size());
    }

    /**
     * 批量冻结组织
     *
     * @param paramList 要冻结的组织信息列表
     */
    public void freeze(List<OrgParam> paramList) {
        freeze(paramList, true);
    }

    /**
     * 批量解冻组织
     *
     * @param paramList 要解冻的组织信息列表
     */
    public void unFreeze(List<OrgParam> paramList) {
        freeze(paramList, false);
    }

    /**
     * Splits each param's views into the administrative view "01" and all the others. The
     * non-administrative views are frozen or unfrozen first through bizFreeze or bizUnfreeze. The
     * administrative view is handled second through freeze or unFreeze. A param that has both
     * kinds appears in both lists; its "01" entry is taken out of the map for the first call and
     * put back before the second.
     */
    private void freeze(List<OrgParam> paramList, boolean freeze) {
        if (OrgParamValidator.isOrgParamEmpty(paramList)) {
            return;
        }

        int count = paramList.size();
        List<OrgParam> orgUnitList = new ArrayList<OrgParam>(count);
        List<OrgParam> adminOrgList = new ArrayList<OrgParam>(count);
        Map<OrgParam, OrgDutyView> adminOrgDutyViewMap = new HashMap<OrgParam, OrgDutyView>(count);
        for (OrgParam orgParam : paramList) {
            // A param with neither a duty nor a view map defaults to the administrative view.
            if (StringUtils.isBlank(orgParam.getDuty()) && CollectionUtils.isEmpty(orgParam.getMultiViewMap())) {
                orgParam.setDuty("01");
            }

            // A param whose view data does not parse is skipped and takes part in neither
            // operation.
            if (!OrgParamValidator.parseMultiViewMap(orgParam)) {
                continue;
            }

            TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
            boolean hasOrgUnitBiz = false;
            // orgUnitList gets the param once for each non-"01" view, so a param with two such
            // views appears twice in that list.
            for (Map.Entry<String, OrgDutyView> entry : multiViewMap.entrySet()) {
                if ("01".equals(entry.getKey())) {
                    adminOrgList.add(orgParam);
                } else {
                    hasOrgUnitBiz = true;
                    orgUnitList.add(orgParam);
                }
            }

            if (hasOrgUnitBiz) {
                // Removing "01" keeps the business-view operation from acting on the
                // administrative view. The removed entry is remembered so it can be restored.
                OrgDutyView orgDutyView = multiViewMap.remove("01");
                if (orgDutyView != null) {
                    adminOrgDutyViewMap.put(orgParam, orgDutyView);
                }
            }
        }

        if (!orgUnitList.isEmpty()) {
            OrgServiceOperationImpl orgServiceOperation = new OrgServiceOperationImpl(orgUnitList);
            if (freeze) {
                orgServiceOperation.bizFreeze();
            } else {
                orgServiceOperation.bizUnfreeze();
            }

            // Restoring happens only inside this block, which always runs when a removal happened:
            // a removal needs hasOrgUnitBiz, and that flag means the param was added to
            // orgUnitList.
            for (Map.Entry<OrgParam, OrgDutyView> entry : adminOrgDutyViewMap.entrySet()) {
                entry.getKey().getMultiViewMap().put("01", entry.getValue());
            }
        }

        // The administrative list holds the same param objects, now with "01" back in their maps.
        if (!adminOrgList.isEmpty()) {
            OrgServiceOperationImpl orgServiceOperation = new OrgServiceOperationImpl(adminOrgList);
            if (freeze) {
                orgServiceOperation.freeze();
            } else {
                orgServiceOperation.unFreeze();
            }
        }
    }

    /**
     * Writes nothing: it logs an error and marks a non-null param failed.
     */
    @Override
    @Deprecated
    public void addOrgUnitStructure(OrgParam orgParam) {
        logger.error("调用了废弃的接口（addOrgUnitStructure）。");
        if (orgParam != null) {
            orgParam.setSuccess(false);
        }
    }

    /**
     * addDuty and deleteDuty add or remove views of existing orgs through addView and deleteView,
     * each bracketed by its own operation-log pair.
     */
    @Override
    public void addDuty(List<OrgParam> paramList) {
        OrgMsgManager.addOperationLog(ResManager.loadKDString("新增职能", "OrgService_24", "bos-mservice-org"), true);
        OrgServiceOperationImpl saveService = new OrgServiceOperationImpl(paramList);
        saveService.addView();
        OrgMsgManager.addOperationLog(ResManager.loadKDString("新增职能", "OrgService_24", "bos-mservice-org"), false);
    }

    @Override
    public void deleteDuty(List<OrgParam> paramList) {
        OrgMsgManager.addOperationLog(ResManager.loadKDString("删除职能", "OrgService_25", "bos-mservice-org"), true);
        OrgServiceOperationImpl saveService = new OrgServiceOperationImpl(paramList);
        saveService.deleteView();
        OrgMsgManager.addOperationLog(ResManager.loadKDString("删除职能", "OrgService_25", "bos-mservice-org"), false);
    }

    /**
     * Looks up a view id for a form. The form number is resolved to the form id, then to the
     * business app and cloud that own it. A bos_devportal_bizapp row is then searched by cloud id
     * and org function. The method returns 1 when the form is unknown, when it belongs to no app,
     * or when no row matches.
     */
    @Override
    public long getOrgViewIdByFormId(String orgViewType, String formNumber) {
        if (StringUtils.isBlank(orgViewType)) {
            // 默认值:行政组织
            orgViewType = "01";
        }

        String selectedObject = "id";
        QFilter objectFilter = new QFilter("number", "=", formNumber);
        QFilter[] objectfilters = {objectFilter};
        // Only the first match in id order is used when several forms share the number.
        DynamicObject[] bizObjectTypes = BusinessDataServiceHelper.load("bos_formmeta", selectedObject, objectfilters, "id");
        if (bizObjectTypes == null || bizObjectTypes.length == 0) {
            return 1L;
        }

        String formID = bizObjectTypes[0].getString("id");

        DynamicObject bizApp = BizAppServiceHelp.getBizAppByFormID(formID);
        String bizAppID = "";
        if (bizApp != null) {
            bizAppID = bizApp.getString("id");
        }

        QFilter filterTreeType = new QFilter("orgfunc", "=", orgViewType);

        long viewId = 1L;
        DynamicObject bizCloud = BizCloudServiceHelp.getBizCloudByFormID(formID);
        String cloudId = "";
        if (bizCloud != null) {
            cloudId = bizCloud.getString("id");
        }
        // The app lookup only decides whether to query. The filter itself uses the cloud id
        // together with the org function.
        if (!"".equals(bizAppID)) {
            String selectCloudSet = "id,view";
            QFilter filterCloudSet = new QFilter("bizcloud", "=", cloudId);
            QFilter[] filterCloudSets = {filterCloudSet, filterTreeType};
            DynamicObject[] bizSetS = BusinessDataServiceHelper.load("bos_devportal_bizapp", selectCloudSet, filterCloudSets, "id");
            if (bizSetS == null || bizSetS.length == 0) {
                return viewId;
            }
            viewId = bizSetS[0].getLong("view_id");
        }
        return viewId;
    }

    @Override
    public void enableHR(List<OrgParam> paramList) {
        OrgMsgManager.addOperationLog(ResManager.loadKDString("启用HR", "OrgService_26", "bos-mservice-org"), true);
        enableHR(paramList, true);
        OrgMsgManager.addOperationLog(ResManager.loadKDString("启用HR", "OrgService_26", "bos-mservice-org"), false);
    }

    @Override
    public void disableHR(List<OrgParam> paramList) {
        OrgMsgManager.addOperationLog(ResManager.loadKDString("禁用HR", "OrgService_27", "bos-mservice-org"), true);
        enableHR(paramList, false);
        OrgMsgManager.addOperationLog(ResManager.loadKDString("禁用HR", "OrgService_27", "bos-mservice-org"), false);
    }

    /**
     * Sets the ishr flag on each org's administrative-view structure row, then saves it, records
     * history and clears the structure cache in one transaction. Each param is finally marked
     * successful if its org had such a row, and failed with a not-found style message otherwise.
     */
    private void enableHR(List<OrgParam> paramList, boolean enable) {
        if (OrgParamValidator.isOrgParamEmpty(paramList)) {
            return;
        }

        List<Long> orgIds = new ArrayList<Long>(paramList.size());
        for (OrgParam orgParam : paramList) {
            orgIds.add(orgParam.getId());
        }

        String selectProperties = "id,org,ishr";
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = {orgFilter, viewFilter};

        // Only administrative-view rows are loaded, so orgs that exist only in other views count
        // as missing.
        DynamicObject[] orgStruArr = BusinessDataServiceHelper.load(entityID_org_structure, selectProperties, filters);
        // When no row matches, the method returns without marking any param, so none gets a
        // success or failure flag.
        if (orgStruArr == null || orgStruArr.length == 0) {
            return;
        }

        List<Long> enableOrgIds = new ArrayList<Long>(orgStruArr.length);
        for (DynamicObject orgStru : orgStruArr) {
            orgStru.set("ishr", enable);
            // The ids are read back from the loaded rows, so the later success check reflects
            // which orgs actually had an administrative structure row.
            enableOrgIds.add(orgStru.getDynamicObject("org").getLong("id"));
        }

        // 增加事务处理
        TXHandle h = TX.required();
        try {
            // The save, the history write and the cache removal share the transaction, so a
            // failure in any of them rolls back the ishr change.
            SaveServiceHelper.save(orgStruArr);
            //保存历史
            OrgHistoryUtils.saveOrgStructureHistory(enableOrgIds);
            //清除缓存
            CacheManager.removeCache(entityID_org_structure);

            for (OrgParam orgParam : paramList) {
                // contains on a List<Long> with a long argument autoboxes it, so the match is by
                // value.
                if (enableOrgIds.contains(orgParam.getId())) {
                    orgParam.setSuccess(true);
                } else {
                    orgParam.setSuccess(false);
                    orgParam.setMsg(String.format(ResManager.loadKDString("组织%1$s", "OrgService_6", "bos-mservice-org"), BaseMessage.getMessage("M00062")));
                }
            }
        } catch (Exception e) {
            OrgMsgManager.generateExceptionMsg(e, paramList);
            // 标记事务回滚
            h.markRollback();
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

    @Override
    public long getRootOrgId() {
        return new OrgServiceQueryImpl().getRootOrgId();
    }

    @Override
    public Map<Long, Long> getRootOrgId(List<Long> viewIds) {
        return new OrgServiceQueryImpl().getRootOrgId(viewIds);
    }

    @Override
    public String getOrg(long orgId, long userId, OrgQueryType queryType, List<Long> resultList) {
        return new OrgServiceQueryImpl().getOrg(orgId, userId, queryType, resultList);
    }

    /**
     * The central batch save used by add, update, addRoot and addByFullname; all of them log under
     * the save label.
     */
    @Override
    public void addOrUpdate(List<OrgParam> paramList) {
        OrgMsgManager.addOperationLog(ResManager.loadKDString("保存", "OrgService_28", "bos-mservice-org"), true);
        OrgServiceOperationImpl saveService = new OrgServiceOperationImpl(paramList);
        saveService.save();
        OrgMsgManager.addOperationLog(ResManager.loadKDString("保存", "OrgService_28", "bos-mservice-org"), false);
    }

    /**
     * A null param gives null. In tree-node mode the root node is wrapped in a one-entry map under
     * "data"; otherwise the builder's own map form is returned directly.
     */
    @Override
    public Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param) {
        if (param == null) {
            return null;
        }

        OrgTreeBuilder orgTreeBuilder = new OrgTreeBuilder(param);
        if (param.isReturnTreeNodeOrMap()) {
            Map<String, Object> dataMap = new HashMap<String, Object>(1);
            dataMap.put("data", orgTreeBuilder.buildRootTreeNode());
            return dataMap;
        }
        return orgTreeBuilder.buildRootNode();
    }

    /**
     * A null param gives an empty list rather than null. In tree-node mode the whole node list is
     * wrapped as a single map under "data" inside a one-element list, so the caller sees one entry
     * whatever the number of children.
     */
    @Override
    public List<Map<String, Object>> getTreeChildrenMap(OrgTreeParam param) {
        if (param == null) {
            return new ArrayList<Map<String, Object>>(0);
        }

        OrgTreeBuilder orgTreeBuilder = new OrgTreeBuilder(param);
        if (param.isReturnTreeNodeOrMap()) {
            List<Map<String, Object>> dataMapList = new ArrayList<Map<String, Object>>(1);
            Map<String, Object> dataMap = new HashMap<String, Object>(1);
            dataMapList.add(dataMap);
            dataMap.put("data", orgTreeBuilder.buildTreeNodes());
            return dataMapList;
        }
        return orgTreeBuilder.build();
    }

    /**
     * Relation queries delegate to a new OrgRelationService per call, in the same way as the query
     * methods use OrgServiceQueryImpl.
     */
    @Override
    public List<Long> getAdminOrgRelation(List<Long> orgIds, boolean isReturnAdminOrg) {
        return new OrgRelationService().getAdminOrgRelation(orgIds, isReturnAdminOrg);
    }

    /**
     * 获取当前登录用户具有职能关系的行政组织列表，以显示下拉采用。
     *
     * @return 有权限的行政组织；无职能关系数据或用户有所有组织权限时为Null。
     */
    @Override
    public List<Long> getAuthorizedAdminOrg() {
        // Uses the same fixed relation type as isDistributedDepartment, so the relation rows read
        // here are exactly the ones whose existence that method checks.
        QFilter typeFilter = new QFilter("typerelation", "=", 585511977942548480L);
        QFilter[] filters = {typeFilter};
        try (DataSet ds = ORM.create().queryDataSet("kd.bos.org.service.OrgService.getAdminOrgByAuthorizedOrgUnit", "bos_org_orgrelation", "fromorg,toorg", filters)) {
            // The user's permission is looked up only when at least one relation row exists. With
            // none, control falls through to the final null.
            if (ds.hasNext()) {
                HasPermOrgResult permOrg = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
                // The current user is taken from RequestContext, whose user id string is parsed to
                // a long.
                if (permOrg.hasAllOrgPerm()) {
                    return null;
                }
                List<Long> chargeOrgList = permOrg.getHasPermOrgs();
                if (Utils.isListEmpty(chargeOrgList)) {
                    return new ArrayList<Long>(0);
                }

                // Keeps the target org of every relation whose source org the user has permission
                // on. A target reached from several permitted sources is added once per source.
                // Example: rows 10→1, 11→1, 12→2 with permitted {10, 11} give [1, 1].
                List<Long> relationOrgList = new ArrayList<Long>();
                for (Row row : ds) {
                    long orgUnitId = row.getLong("fromorg");
                    long adminOrgId = row.getLong("toorg");
                    if (chargeOrgList.contains(orgUnitId)) {
                        relationOrgList.add(adminOrgId);
                    }
                }
                return relationOrgList;
            }
        }
        return null;
    }

    @Override
    public List<DynamicObject> getAuthorizedBizOrgUnits(Long userId, String orgFunction, String entityId, String permissionItem) {
        return null;
    }

    @Override
    public List<DynamicObject> getAuthorizedBizOrgUnits(Long userId, String orgFunction, String entityId, String permissionItem, String appId) {
        return null;
    }

    @Override
    public List<DynamicObject> getAuthorizedBizOrgUnits(Long userId, String orgFunction, String entityId, String permissionItem, boolean option) {
        return null;
    }

    /**
     * 获取组织默认的职能关系
     *
     * @param param 构造器参数
     */
    @Override
    public long getDefaultOrgRelation(OrgRelationParam param) {
        return new OrgRelationService().getDefaultOrgRelation(param);
    }

    /**
     * 根据传入参数获取表单默认值使用的组织
     *
     * @param param 构造器参数
     */
    @Override
    public long getOrgForFormDefValue(OrgRelationParam param) {
        return new OrgRelationService().getOrgForFormDefValue(param);
    }

    @Override
    public Map<String, Object> getOrgRelation(OrgRelationParam param) {
        return new OrgRelationService().getOrgRelation(param);
    }

    @Override
    public Map<Long, Map<Long, Map<String, Object>>> getMultiOrgRelation(OrgRelationParam param) {
        return new OrgRelationService().getMultiOrgRelation(param);
    }

    @Override
    public List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        return new OrgRelationService().getBizRelationOrgIds(param);
    }

    /**
     * 将组织在指定视图中移动到新的上级组织下。
     */
    @Override
    public void move(long viewId, long orgId, long oldParentId, long newParentId) {
        // A view id of 0 is rejected outright. Equal old and new parents return without any query.
        // oldParentId is used only for that comparison, not to check the org's current parent.
        if (viewId == 0) {
            throw new KDBizException(OrgMessage.getMessage("M00002"));
        }
        if (oldParentId == newParentId) {
            return;
        }

        QFilter idFilter = new QFilter("id", "=", viewId);
        QFilter[] filters = {idFilter};
        // The save expects the view's number as the duty, so the id is turned into a number first.
        // An unknown id raises an error instead of saving.
        DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", "number", filters);
        if (viewObj == null) {
            throw new KDBizException(OrgMessage.getMessage("M00016"));
        }

        OrgParam orgParam = new OrgParam();
        orgParam.setId(orgId);
        orgParam.setParentId(newParentId);
        orgParam.setDuty(viewObj.getString("number"));
        update(orgParam);
    }

    @Override
    public List<Long> getAllOrg(String viewSchemaNumber) {
        return new OrgServiceQueryImpl().getAllOrg(viewSchemaNumber);
    }

    /**
     * 是否为分布模式
     */
    @Override
    public boolean isDistributedDepartment() {
        // True exactly when any relation row of the fixed type exists, whatever orgs it links.
        QFilter typeFilter = new QFilter("typerelation", "=", 585511977942548480L);
        QFilter[] filters = {typeFilter};
        return QueryServiceHelper.exists("bos_org_orgrelation", filters);
    }

    /**
     * Single-id wrapper over filterOrgDuty: the org passes when it survives that filter.
     */
    @Override
    public boolean checkOrgFunction(Long orgID, String orgFunction) {
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgID);
        List<Long> result = filterOrgDuty(orgIds, orgFunction);
        return result.contains(orgID);
    }

    /**
     * 过滤有效的职能
     *
     * @param orgIds          组织id列表
     * @param orgViewNumber   职能类型编码
     * @return 返回有效的组织列表
     */
    @Override
    public List<Long> filterOrgDuty(List<Long> orgIds, String orgViewNumber) {
        // Passes null, null and -1 for the remaining options of OrgServiceQueryImpl.filterOrgDuty.
        return new OrgServiceQueryImpl().filterOrgDuty(orgIds, orgViewNumber, null, null, -1);
    }

    @Override
    public List<Long> filterOrg(List<Long> orgIds, long viewId, boolean isFilterDisable, boolean isFilterFreeze) {
        return new OrgServiceQueryImpl().filterOrg(orgIds, viewId, isFilterDisable, isFilterFreeze);
    }

    /**
     * 获取指定层级的组织id列表
     */
    @Override
    public List<Long> getOrgByLevel(String orgViewNumber, int level, boolean includeDisable, boolean includeFreeze) {
        return new OrgServiceQueryImpl().getOrgByLevel(orgViewNumber, level, includeDisable, includeFreeze);
    }

    /**
     * 新增或修改组织视图
     */
    @Override
    public OrgApiResult saveOrgViewSchema(ViewSchemaParam param) {
        // Creates a view schema when the id is 0, otherwise loads and updates it. Only non-blank
        // number, name and view type, and non-null dates, overwrite stored values. The save goes
        // through the platform save operation, so its validations run, and its errors are copied
        // into the result.
        OrgApiResult result = OrgParamValidator.checkSaveViewSchemaParam(param);
        if (!result.isSuccess()) {
            return result;
        }

        DynamicObject viewSchemaObj = null;
        long id = param.getId();
        String userId = RequestContext.get().getUserId();
        Date currentDate = new Date();
        Date startDate = param.getStartDate();
        Date endDate = param.getEndDate();

        if (id == 0) {
            // A new schema takes the caller's custom id, status C, enabled, and creator and
            // modifier set to the current user. Missing dates default to Utils.getDate(0) and
            // Utils.getEndDate().
            viewSchemaObj = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
            viewSchemaObj.set("id", param.getCustomId());

            viewSchemaObj.set("status", "C");
            viewSchemaObj.set("enable", '1');
            viewSchemaObj.set("creator", userId);
            viewSchemaObj.set("createtime", currentDate);

            viewSchemaObj.set("modifier", userId);
            viewSchemaObj.set("modifytime", currentDate);

            if (startDate == null) {
                startDate = Utils.getDate(0);
            }
            if (endDate == null) {
                endDate = Utils.getEndDate();
            }
        } else {
            // An update that cannot find the id returns a failed result without saving.
            MainEntityType type = EntityMetadataCache.getDataEntityType("bos_org_viewschema");
            DynamicObject[] viewSchemaObjArr = BusinessDataServiceHelper.load(new Long[]{id}, type);
            if (viewSchemaObjArr == null || viewSchemaObjArr.length == 0) {
                OrgParamValidator.genErrorMsg(result, BaseMessage.getMessage("M00062"));
                return result;
            }
            viewSchemaObj = viewSchemaObjArr[0];

            viewSchemaObj.set("modifier", userId);
            viewSchemaObj.set("modifytime", currentDate);
        }

        String number = param.getNumber();
        if (StringUtils.isNotBlank(number)) {
            viewSchemaObj.set("number", number);
        }

        String name = param.getName();
        if (StringUtils.isNotBlank(name)) {
            viewSchemaObj.set("name", name);
        }

        String viewType = param.getViewType();
        if (StringUtils.isNotBlank(viewType)) {
            // treetypeid is written only together with treetype, when a view type is given.
            viewSchemaObj.set("treetype", viewType);
            viewSchemaObj.set("treetypeid", param.getViewTypeId());
        }

        // On update, the dates stay null unless supplied, so existing dates are kept.
        if (startDate != null) {
            viewSchemaObj.set("startdate", startDate);
        }
        if (endDate != null) {
            viewSchemaObj.set("enddate", endDate);
        }

        OperationResult opResult = OperationServiceHelper.executeOperate("save", "bos_org_viewschema", new DynamicObject[]{viewSchemaObj}, null);
        OrgParamValidator.genOperationResult(opResult, result);

        // Number and name are read back from the object, so fields the caller left blank still
        // come back with their stored values.
        if (result.isSuccess()) {
            result.setNumber(viewSchemaObj.getString("number"));
            result.setName(viewSchemaObj.getString("name"));
        }

        return result;
    }

    /**
     * 批量删除组织视图
     */
    @Override
    public OrgApiResult deleteOrgViewSchema(List<Long> idList) {
        return execute("bos_org_viewschema", idList, "delete");
    }

    /**
     * 批量启用 或禁用组织视图
     *
     * @param enable true为启用，false为禁用
     */
    @Override
    public OrgApiResult enableOrgViewSchema(List<Long> idList, boolean enable) {
        return execute("bos_org_viewschema", idList, enable ? "enable" : "disable");
    }

    /**
     * Runs a named form operation on an entity through its web API, with the ids packed as JSON
     * under "ids". An empty or null id list fails immediately. An exception from the execution
     * becomes an error message on the result instead of propagating. deleteOrgViewSchema and
     * enableOrgViewSchema both use this.
     */
    private OrgApiResult execute(String entityNumber, List<Long> idList, String operation) {
        OrgApiResult result = new OrgApiResult(true);
        if (idList == null || idList.isEmpty()) {
            OrgParamValidator.genErrorMsg(result, BaseMessage.getMessage("M00014"));
            return result;
        }

        JSONObject dataPack = new JSONObject();
        dataPack.put("ids", idList);

        // The operation API is found from the entity's form config, so entityNumber must have a
        // form configuration.
        AbstractOperateWebApi webApi = FormMetadataCache.getFormOperationApi(FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId(), operation);
        webApi.initialize(entityNumber, dataPack);
        try {
            ApiResult executeResult = webApi.execute();
            OrgParamValidator.genApiResult(executeResult, result);
        } catch (Exception e) {
            String errorMsg = BaseMessage.getMessage("M00061", new Object[]{e.getMessage()});
            logger.info(errorMsg);
            OrgParamValidator.genErrorMsg(result, errorMsg);
        }
        return result;
    }

    /**
     * 获取组织的所有上级组织
     */
    @Override
    public List<Long> getAllSuperiorOrgs(String orgFunction, long orgId) {
        return new OrgServiceQueryImpl().getAllSuperiorOrgs(orgFunction, orgId);
    }

    /**
     * 批量获取上级组织
     */
    @Override
    public Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        return new OrgServiceQueryImpl().getAllSuperiorOrgs(viewNumber, orgIds);
    }

    /**
     * Checks descent by long-number prefix. It reads the parent's longnumber in the given view,
     * then tests whether the org has a row in that view whose longnumber starts with that value
     * followed by "!". Example: parent 001 matches 001!002 and 001!002!003, but not 0011, and not
     * 001 itself, so an org is never its own parent. A parent without a row in the view gives
     * false.
     */
    @Override
    public boolean isParentOrg(String viewNumber, long parentId, long orgId) {
        QFilter viewFilter = new QFilter("view.number", "=", viewNumber);
        QFilter parentFilter = new QFilter("org", "=", parentId);
        QFilter[] filters = {viewFilter, parentFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet(" kd.bos.org.OrgOperationServicePlugIn.isParent", entityID_org_structure, "longnumber", filters, "", 1)) {
            if (!ds.hasNext()) {
                return false;
            }
            // Only one parent row is read, because the query is limited to 1.
            QFilter parentLongnumberFilter = new QFilter("longnumber", "like", ds.next().getString("longnumber") + "!" + "%");
            QFilter orgFilter = new QFilter("org", "=", orgId);
            QFilter[] qFilters = {viewFilter, parentLongnumberFilter, orgFilter};
            return QueryServiceHelper.exists(entityID_org_structure, qFilters);
        }
    }

    /**
     * The sort schema and field lists come from OrgUtils unchanged.
     */
    @Override
    public String getOrgSortSchema() {
        return OrgUtils.getOrgSortSchema();
    }

    @Override
    public String getOrgSortFields() {
        return OrgUtils.getOrgSortFields();
    }

    @Override
    public String getOrgStructureSortFields() {
        return OrgUtils.getOrgStructureSortFields();
    }

    @Override
    public List<Long> getAllOrgByViewId(long viewId, boolean isIncludeDisable) {
        return new OrgServiceQueryImpl().getAllOrgByViewId(viewId, isIncludeDisable);
    }

    /**
     * The getAllSubordinateOrgs overloads differ in naming the view by id or by number and in
     * whether disabled orgs are included. Every one is answered by OrgServiceQueryImpl.
     */
    @Override
    public List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean isIncludeCurOrg) {
        return new OrgServiceQueryImpl().getAllSubordinateOrgs(viewId, orgIds, isIncludeCurOrg);
    }

    @Override
    public List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean bIncludeCurOrg, boolean isIncludeDisable) {
        return new OrgServiceQueryImpl().getAllSubordinateOrgs(viewId, orgIds, bIncludeCurOrg, isIncludeDisable);
    }

    @Override
    public List<Long> getAllOrgByViewNumber(String viewSchemaNumber, boolean isIncludeDisable) {
        return new OrgServiceQueryImpl().getAllOrgByViewNumber(viewSchemaNumber, isIncludeDisable);
    }

    @Override
    public List<Long> getAllSubordinateOrgs(String viewSchemaNumber, List<Long> orgIds, boolean isIncludeCurOrg) {
        return new OrgServiceQueryImpl().getAllSubordinateOrgs(viewSchemaNumber, orgIds, isIncludeCurOrg);
    }

    @Override
    public List<Long> getAllSubordinateOrgs(String viewSchemaNumber, List<Long> orgIds, boolean isIncludeCurOrg, boolean isIncludeDisable) {
        return new OrgServiceQueryImpl().getAllSubordinateOrgs(viewSchemaNumber, orgIds, isIncludeCurOrg, isIncludeDisable);
    }

    /**
     * 根据组织关系获取来源组织列表。
     *
     * @param toOrgType            目标组织类型
     * @param toOrgId              目标组织id
     * @param fromOrgType          来源组织类型
     * @param isIncludeToOrgSelf   是否包含目标组织自身
     * @return 来源组织id列表
     */
    @Override
    public List<Long> getFromOrgs(String toOrgType, Long toOrgId, String fromOrgType, boolean isIncludeToOrgSelf) {
        return new OrgRelationService().getFromOrgs(toOrgType, toOrgId, fromOrgType, isIncludeToOrgSelf);
    }

    @Override
    public List<Long> getAllToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf) {
        return new OrgRelationService().getAllToOrg(fromOrgType, toOrgType, fromOrgId, isIncludeFromOrgSelf);
    }

    @Override
    public Long getToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf) {
        return new OrgRelationService().getToOrg(fromOrgType, toOrgType, fromOrgId, isIncludeFromOrgSelf);
    }

    @Override
    public Map<Long, Long> getDirectSuperiorOrg(String viewSchemaNumber, List<Long> orgIds) {
        return new OrgServiceQueryImpl().getDirectSuperiorOrg(viewSchemaNumber, orgIds);
    }

    /**
     * disableDuty and enableDuty share doEnableStructure and differ only in the target state.
     */
    @Override
    public OrgApiResult disableDuty(List<OrgParam> orgParamList) {
        return doEnableStructure(orgParamList, false);
    }

    @Override
    public OrgApiResult enableDuty(List<OrgParam> orgParamList) {
        return doEnableStructure(orgParamList, true);
    }

    /**
     * Enables or disables structure rows identified by org id plus view number. Each tracked param
     * ends with one entry in the result list. The outcome is one of: missing id or duty, already
     * in the target state, a validation failure, success, or not found. Two params with the same
     * org and duty share a key, and only the later one is tracked. The overall result stays
     * successful; the outcomes are in the result list.
     */
    private OrgApiResult doEnableStructure(List<OrgParam> orgParamList, boolean enable) {
        OrgApiResult result = new OrgApiResult(true);

        if (OrgParamValidator.isOrgParamEmpty(orgParamList)) {
            result.setSuccess(false);
            result.setErrorMsg(BaseMessage.getMessage("M00014"));
            return result;
        }

        int count = orgParamList.size();
        List<Long> orgIds = new ArrayList<Long>(count);
        // Ids and duties are queried as two separate in-lists, so rows for org and duty pairs
        // nobody asked for may load; the key lookup below drops them.
        Set<String> dutyList = new HashSet<String>(count);
        Map<String, OrgParam> orgParamMap = new HashMap<String, OrgParam>(count);

        List<OrgApiResult> resultList = new ArrayList<OrgApiResult>(count);
        result.setResultList(resultList);

        for (OrgParam orgParam : orgParamList) {
            long orgId = orgParam.getId();
            String duty = orgParam.getDuty();
            if (orgId == 0L) {
                OrgMsgManager.generateFailMsg(resultList, orgParam, BaseMessage.getMessage("M00015", new Object[]{ResManager.loadKDString("组织内码", "OrgService_9", "bos-mservice-org")}));

            } else if (StringUtils.isBlank(duty)) {
                OrgMsgManager.generateFailMsg(resultList, orgParam, BaseMessage.getMessage("M00015", new Object[]{ResManager.loadKDString("职能类型", "OrgService_14", "bos-mservice-org")}));

            } else {
                orgIds.add(orgId);
                dutyList.add(duty);
                // The key has the form orgId,duty, for example 1001,01, and is rebuilt the same
                // way from each loaded row.
                orgParamMap.put(orgId + "," + duty, orgParam);
            }
        }

        String selectFields = "id,org,view,enable";
        QFilter viewFilter = new QFilter("view.number", "in", dutyList);
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = {viewFilter, orgFilter};
        // When nothing loads, every valid param falls through to the not-found loop at the end.
        DynamicObject[] structureObjArr = BusinessDataServiceHelper.load(entityID_org_structure, selectFields, filters);
        if (structureObjArr != null && structureObjArr.length > 0) {
            List<Long> structureIds = new ArrayList<Long>(count);
            Map<Long, OrgParam> operationObjMap = new HashMap<Long, OrgParam>(count);

            // 判断数据的状态
            for (DynamicObject structureObj : structureObjArr) {
                DynamicObject orgObj = structureObj.getDynamicObject("org");
                long orgId = orgObj.getLong("id");
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                String duty = viewObj.getString("number");
                String key = orgId + "," + duty;

                OrgParam orgParam = orgParamMap.get(key);
                if (orgParam != null) {
                    // Removing the key marks the param as found, so what remains in the map
                    // afterwards is the not-found set.
                    orgParamMap.remove(key);
                    orgParam.setNumber(orgObj.getString("number"));
                    orgParam.setName(orgObj.getString("name"));

                    // A row already in the requested state is reported as a failure and is not
                    // sent to the operation.
                    if (enable == structureObj.getBoolean("enable")) {
                        String statusName = enable ? ResManager.loadKDString("启用", "OrgService_15", "bos-mservice-org") : ResManager.loadKDString("禁用", "OrgService_16", "bos-mservice-org");
                        OrgMsgManager.generateFailMsg(resultList, orgParam, String.format(ResManager.loadKDString("%1$s：数据已为%2$s状态。",
                                "OrgService_17", "bos-mservice-org"), orgObj.getString("number"), statusName));

                    } else {
                        long structureId = structureObj.getLong("id");
                        structureIds.add(structureId);
                        operationObjMap.put(structureId, orgParam);
                    }
                }
            }

            if (!structureIds.isEmpty()) {
                // 执行相应的操作
                OperationResult operationResult = OperationServiceHelper.executeOperate(enable ? "enable" : "disable", entityID_org_structure, structureIds.toArray(), null);

                // Validation errors are matched back to params by the primary key each error
                // carries, against operationObjMap, which is keyed by the structure row id.
                ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
                List<ValidateResult> validateErrors = validateResultCollection.getValidateErrors();
                for (ValidateResult validateResult : validateErrors) {
                    List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                    for (OperateErrorInfo errorInfo : allErrorInfo) {
                        Object pk = errorInfo.getPkValue();
                        OrgParam orgParam = operationObjMap.get(pk);
                        if (orgParam != null) {
                            OrgMsgManager.generateFailMsg(resultList, orgParam, orgParam.getNumber() + "：" + errorInfo.getMessage());
                            // Removing the param after its first error means a row with several
                            // errors gets one failure entry and no success entry.
                            operationObjMap.remove(pk);
                        }
                    }
                }
            }

            // Whatever was sent to the operation and produced no validation error counts as a
            // success.
            for (OrgParam orgParam : operationObjMap.values()) {
                OrgMsgManager.generateSuccessMsg(resultList, orgParam);
            }
        }

        // Params whose org and duty pair had no structure row, or whose row failed to load, end
        // here with a not-found message.
        for (OrgParam orgParam : orgParamMap.values()) {
            OrgMsgManager.generateFailMsg(resultList, orgParam, OrgMessage.getMessage("M00016"));
        }

        return result;
    }

    /**
     * Both HR sync entry points delegate to a new OrgServiceHRImpl.
     */
    @Override
    public OrgApiResult batchSyncHRViewSchemaAndOrg(ViewSchemaParam viewSchemaParam, List<OrgParam> orgParamList) {
        return new OrgServiceHRImpl().batchSyncHRViewSchemaAndOrg(viewSchemaParam, orgParamList);
    }

    @Override
    public OrgApiResult batchSyncHROrg(List<OrgParam> orgParamList) {
        return new OrgServiceHRImpl().batchSyncHROrg(orgParamList);
    }

    /**
     * Both overloads hand the view id or number to OrgServiceQueryImpl unchanged.
     */
    @Override
    public long getParentIdBySelfOrOrgUnitView(long srcParentId, long viewId) {
        return new OrgServiceQueryImpl().getParentIdBySelfOrOrgUnitView(srcParentId, viewId);
    }

    @Override
    public long getParentIdBySelfOrOrgUnitView(long srcParentId, String viewNumber) {
        return new OrgServiceQueryImpl().getParentIdBySelfOrOrgUnitView(srcParentId, viewNumber);
    }

    @Override
    public String getOrgTreeNodeFormat() {
        return OrgTreeUtils.getOrgTreeNodeFormat();
    }

    /**
     * Uses the configured node format from getOrgTreeNodeFormat; the three-argument overload takes
     * the format explicitly.
     */
    @Override
    public String formatOrgTreeNodeName(String number, String name) {
        return OrgTreeUtils.formatOrgTreeNodeName(number, name, getOrgTreeNodeFormat());
    }

    @Override
    public String formatOrgTreeNodeName(String number, String name, String format) {
        return OrgTreeUtils.formatOrgTreeNodeName(number, name, format);
    }

    /**
     * 获取公司组织。
     *
     * @param includeDisable 是否包含禁用组织
     * @return 公司列表。
     */
    @Override
    public List<Map<String, Object>> getCorporateOrg(boolean includeDisable) {
        return new OrgServiceQueryImpl().getCorporateOrg(includeDisable);
    }

    /**
     * 实现树形表格懒加载的搜索
     *
     * @param param
     */
    @Override
    public void listViewLazyLoadTreeSearch(Map<String, Object> param) {
        // The list-view and form-view entry points share lazyLoadTreeSearch. The runtime type of
        // the "view" value, not the entry point, picks the search-param constructor.
        lazyLoadTreeSearch(param);
    }

    /**
     * 实现树形表格懒加载的搜索
     *
     * @param param
     */
    @Override
    public void formViewLazyLoadTreeSearch(Map<String, Object> param) {
        lazyLoadTreeSearch(param);
    }

    /**
     * Copies the recognised keys from the loose map into an OrgTreeSearchParam and runs the lazy
     * tree search. Absent keys leave the param's own defaults. A null map returns without
     * searching.
     */
    private void lazyLoadTreeSearch(Map<String, Object> param) {
        if (param == null) {
            return;
        }

        OrgTreeSearchParam searchParam;
        Object viewParam = param.get("view");
        // A ListView uses the list constructor. Anything else, including null, is cast to
        // IFormView, so a value of another type throws ClassCastException.
        if (viewParam instanceof ListView) {
            searchParam = new OrgTreeSearchParam(null, (ListView) viewParam, null);
        } else {
            searchParam = new OrgTreeSearchParam(null, (IFormView) viewParam, null, null, null);
        }

        Object searchTextParam = param.get("searchText");
        if (searchTextParam != null) {
            searchParam.setSearchText(searchTextParam.toString());
        }

        Object viewNumberParam = param.get("viewNumber");
        if (viewNumberParam != null) {
            searchParam.setOrgViewNumber(viewNumberParam.toString());
        }

        Object clickNodeParam = param.get("clickNode");
        if (clickNodeParam != null) {
            // clickNode and searchById must be Boolean objects for the casts to succeed.
            // searchText, viewNumber and rootNodeCacheKey accept any object through toString.
            searchParam.setClickNode((Boolean) clickNodeParam);
        }

        Object searchByIdParam = param.get("searchById");
        if (searchByIdParam != null) {
            searchParam.setSearchById((Boolean) searchByIdParam);
        }

        Object treeViewParam = param.get("treeView");
        // treeView is ignored unless it is a TreeView.
        if (treeViewParam instanceof TreeView) {
            searchParam.setTreeView((TreeView) treeViewParam);
        }

        Object rootNodeCacheKeyParam = param.get("rootNodeCacheKey");
        if (rootNodeCacheKeyParam != null) {
            searchParam.setRootNodeCacheKey(rootNodeCacheKeyParam.toString());
        }

        OrgTreeUtils.searchFromLazyOrgTree(searchParam);
    }

    /**
     * 批量获取下级组织
     */
    @Override
    public Map<Long, List<Long>> getAllSubordinateOrgMap(String viewSchemaNumber, List<Long> orgIds, boolean isIncludeCurOrg) {
        return new OrgServiceQueryImpl().getAllSubordinateOrgMap(viewSchemaNumber, orgIds, isIncludeCurOrg);
    }

    @Override
    public Map<Long, List<Long>> getAllSubordinateOrgMap(long viewId, List<Long> orgIds, boolean isIncludeCurOrg) {
        return new OrgServiceQueryImpl().getAllSubordinateOrgMap(viewId, orgIds, isIncludeCurOrg);
    }

    /**
     * A fixed value, not read from configuration.
     */
    @Override
    public int getCorporateLimitCountOfGalaxy() {
        return 20;
    }

    /**
     * A shortcut over getOrgByPattern that selects by pattern type with the fixed type values "1"
     * and "2".
     */
    @Override
    public Map<Long, Map<String, Object>> getCompanyOfOrg(Object viewIDOrNumber, Collection orgIds) {
        return getOrgByPattern(viewIDOrNumber, orgIds, true, Arrays.asList(new Object[]{"1", "2"}));
    }


    @Override
    public Map<Long, Map<String, Object>> getOrgByPattern(Object viewIDOrNumber, Collection orgIds, boolean isByPatternType, List<Object> patternOrPatternTypes) {
        return new OrgServiceQueryImpl().getOrgByPattern(viewIDOrNumber, orgIds, isByPatternType, patternOrPatternTypes);
    }

    /**
     * Reads the separator from the org config record with id 1 through the cache. If that record
     * is missing, the returned OrgSeparation keeps whatever its constructor set.
     */
    @Override
    public OrgSeparation getOrgSeparation() {
        OrgSeparation orgSeparation = new OrgSeparation();
        DynamicObject orgConfig = BusinessDataServiceHelper.loadSingleFromCache(1L, "bos_org_config");
        if (orgConfig != null) {
            orgSeparation.setFullNameSep(orgConfig.getString("fullnamesep"));
        }
        return orgSeparation;
    }

    /**
     * Loaded once per OrgService instance and reused, so a later config change is not seen by that
     * instance. A null result is not cached, and the lookup repeats on the next call.
     */
    private String getFullNameSep() {
        if (this.fullNameSep == null) {
            this.fullNameSep = getOrgSeparation().getFullNameSep();
        }
        return this.fullNameSep;
    }

    /**
     * 获取数据中心组织至上级行政组织关系映射。
     *
     * @param orgIds           组织id列表。
     * @param isReturnAdminOrg true时，表示orgIds是行政组织，否则为数据中心的组织。
     * @return 中心组织和行政组织的关系映射。
     */
    @Override
    public Map<Long, Set<Long>> getAdminOrgRelationMap(List<Long> orgIds, boolean isReturnAdminOrg) {
        return new OrgRelationService().getAdminOrgRelationMap(orgIds, isReturnAdminOrg);
    }

    @Override
    public Map<Long, Map<String, Object>> getAccountingBizUnit(long viewId, List<Long> orgIds, boolean isBizUnit, boolean isSearchUpward) {
        return new OrgServiceQueryImpl().getAccountingBizUnit(viewId, orgIds, isBizUnit, isSearchUpward);
    }

    /**
     * 根据组织ID和业务ID，获取交接组织
     *
     * @param bizId 业务ID
     * @param orgIds 组织id列表
     * @return 返回交接组织映射（key：组织id；value：交接组织id）
     *
     */
    @Override
    public Map<Long, Long> getHandoverOrgIds(long bizId, List<Long> orgIds) {
        return new OrgServiceQueryImpl().getHandoverOrgIds(bizId, orgIds);
    }

    /**
     * 根据组织ID和业务编码，获取交接组织
     *
     * @param bizNumber 业务编码
     * @param orgIds 组织id列表
     * @return 返回交接组织映射（key：组织id；value：交接组织id）
     *
     */
    @Override
    public Map<Long, Long> getHandoverOrgIds(String bizNumber, List<Long> orgIds) {
        // Turns a business number into its id through a cached bos_org_biz lookup on fnumber, then
        // uses the id overload. A blank number gives an empty map; an unknown number also gives an
        // empty map and is logged.
        if (StringUtils.isBlank(bizNumber)) {
            return new HashMap<Long, Long>(0);
        }

        DynamicObject bizObj = BusinessDataServiceHelper.loadSingleFromCache(orgBiz_entityID, "id", new QFilter[]{new QFilter("fnumber", "=", bizNumber)});
        if (bizObj == null) {
            logger.info("根据职能类型编码获取交接组织失败：职能类型不存在：" + bizNumber);
            return new HashMap<Long, Long>(0);
        }
        return getHandoverOrgIds(bizObj.getLong("id"), orgIds);
    }

    /**
     * 获取组织职能类型清单。
     *
     * @param bizViewQueryParam 参数信息。为null时，使用默认参数进行获取。
     * @return 职能类型清单。
     */
    @Override
    public Map<Object, DynamicObject> getBiz(BizViewQueryParam bizViewQueryParam) {
        if (bizViewQueryParam == null) {
            bizViewQueryParam = new BizViewQueryParam();
        }

        // Starts from the filter shared with getView, then adds the conditions only getBiz has:
        // visible, not user-defined, base type, and category when it is non-blank. The matches are
        // loaded from cache and sorted by fnumber.
        QFilter filter = getBizViewFilter(bizViewQueryParam);
        if (bizViewQueryParam.isOnlyVisible()) {
            filter = filter.and(new QFilter("visiable", "=", true));
        }
        // Here isOnlyDefault means fuserdefine is false, while getView maps the same switch to
        // isdefault being true.
        if (bizViewQueryParam.isOnlyDefault()) {
            filter = filter.and(new QFilter("fuserdefine", "=", false));
        }
        if (bizViewQueryParam.isOnlyBaseType()) {
            filter = filter.and(new QFilter("isbasetype", "=", true));
        }
        if (StringUtils.isNotBlank(bizViewQueryParam.getCategory())) {
            filter = filter.and(new QFilter("category", "=", bizViewQueryParam.getCategory()));
        }

        Map<Object, DynamicObject> bizObjMap = BusinessDataServiceHelper.loadFromCache(orgBiz_entityID, new QFilter[]{filter});
        return orderByString(bizObjMap, "fnumber");
    }

    /**
     * 获取组织视图清单。
     *
     * @param bizViewQueryParam 参数信息。为null时，使用默认参数进行获取。
     * @return 组织视图清单。
     */
    @Override
    public Map<Object, DynamicObject> getView(BizViewQueryParam bizViewQueryParam) {
        if (bizViewQueryParam == null) {
            bizViewQueryParam = new BizViewQueryParam();
        }

        QFilter filter = getBizViewFilter(bizViewQueryParam);
        // Views are loaded from cache with the shared filter plus the optional default flag, then
        // sorted by number.
        if (bizViewQueryParam.isOnlyDefault()) {
            filter = filter.and(new QFilter("isdefault", "=", true));
        }
        Map<Object, DynamicObject> viewObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema", new QFilter[]{filter});
        return orderByString(viewObjMap, "number");
    }

    /**
     * Shared by getBiz and getView. It always requires status C, and ANDs in the custom filter,
     * enabled-only and base-maintain-only when they are requested. Each and call's result is
     * reassigned, so the conditions build up in order.
     */
    private QFilter getBizViewFilter(BizViewQueryParam bizViewQueryParam) {
        QFilter filter = new QFilter("status", "=", "C");

        if (bizViewQueryParam.getCustomFilter() != null) {
            filter = filter.and(bizViewQueryParam.getCustomFilter());
        }
        if (bizViewQueryParam.isOnlyEnable()) {
            filter = filter.and(new QFilter("enable", "=", true));
        }
        if (bizViewQueryParam.isOnlyBaseMaintain()) {
            filter = filter.and(new QFilter("basemaintain", "=", true));
        }
        return filter;
    }

    /**
     * Sorts the entries by one field's string value and collects them into a LinkedHashMap so that
     * order is kept. The merge function never runs, because the keys come from a map and are
     * already unique.
     */
    private Map<Object, DynamicObject> orderByString(Map<Object, DynamicObject> objMap, final String orderBy) {
        Stream<Map.Entry<Object, DynamicObject>> sortedEntryStream = objMap.entrySet().stream().sorted(Comparator.comparing(o -> o.getValue().getString(orderBy)));
        return sortedEntryStream.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (u, v) -> u, LinkedHashMap::new));
    }

    /**
     * Stores one subscriber's check result on a change record. It finds the check-report entry
     * whose event matches and overwrites its status and result, plus its detail rows when details
     * are given. It then saves the record. When every entry has a status, it notifies the record's
     * creator. Validation failures return early with the error already on the result.
     */
    @Override
    public OrgApiResult saveOrgChangeCheckReport(OrgChangeCheckReport orgChangeCheckReport) {
        OrgApiResult orgApiResult = new OrgApiResult(true);
        checkOrgChangeCheckReport(orgApiResult, orgChangeCheckReport);
        if (!orgApiResult.isSuccess()) {
            return orgApiResult;
        }
        Long changeRecordId = orgChangeCheckReport.getChangeRecordId();
        //查询重置根组织单据
        DynamicObject orgChangeRecordObj = BusinessDataServiceHelper.loadSingle(changeRecordId, "bos_org_changerecord");
        // The record exists at this point, because checkOrgChangeCheckReport confirmed it before
        // returning success.
        DynamicObjectCollection checkRptDoc = orgChangeRecordObj.getDynamicObjectCollection("checkrptentry");
        // Counts the entry matched by this report plus every other entry that already has a
        // non-blank status. Example: 3 entries, two answered earlier, and this report answers the
        // third, so 3 ≥ 3 and the message is sent.
        int handleEventCount = 0;
        //处理的订阅事件
        for (DynamicObject currEntryObj : checkRptDoc) {
            DynamicObject eventObj = currEntryObj.getDynamicObject("event");
            //赋值
            if (eventObj != null && eventObj.getPkValue().equals(orgChangeCheckReport.getEventId())) {
                currEntryObj.set("event", orgChangeCheckReport.getEventId());
                currEntryObj.set("checkstatus", orgChangeCheckReport.getCheckStatus());
                currEntryObj.set("checkresult", orgChangeCheckReport.getCheckResult());
                //检查明细项
                List<OrgChangeCheckDetail> details = orgChangeCheckReport.getDetails();
                // Null or empty details leave the existing detail rows untouched. Non-empty
                // details replace them all, numbered by seq from 0.
                if (details != null && details.size() > 0) {
                    DynamicObjectCollection subDoc = currEntryObj.getDynamicObjectCollection("checkdetailentry");
                    DynamicObjectType subEntryType = subDoc.getDynamicObjectType();
                    //清空现存subDoc
                    subDoc.clear();
                    int index = 0;
                    for (OrgChangeCheckDetail detail : details) {
                        DynamicObject subEntryObj = new DynamicObject(subEntryType);
                        subEntryObj.set("seq", index++);
                        subEntryObj.set("entity", detail.getEntity());
                        subEntryObj.set("bdnumber", detail.getBdNumber());
                        subEntryObj.set("reason", detail.getReason());
                        subEntryObj.set("solution", detail.getSolution());
                        subDoc.add(subEntryObj);
                    }

                }
                handleEventCount++;
            } else if (!StringUtils.isBlank(currEntryObj.getString("checkstatus"))) {
                handleEventCount++;
            }
        }
        // The record is saved before the notification check, so the stored statuses already
        // include this report when the message is built.
        SaveServiceHelper.save(new DynamicObject[]{orgChangeRecordObj});
        logger.info("OrgService#saveOrgChangeCheckReport save success");
        //如果所有事件处理结果都已返回
        if (handleEventCount >= checkRptDoc.size()) {
            //发送通知栏消息
            sendMessage(orgChangeRecordObj);
            logger.info("OrgService#saveOrgChangeCheckReport sendMessage success");
        }
        return orgApiResult;
    }

    /**
     * Reports only the first failing check: a null report, a missing record or event id, or a
     * record that does not exist. It marks the result failed, sets the message and logs it, and
     * the caller stops when success is false.
     */
    private void checkOrgChangeCheckReport(OrgApiResult orgApiResult, OrgChangeCheckReport orgChangeCheckReport) {
        if (orgChangeCheckReport == null) {
            orgApiResult.setSuccess(false);
            String msg = "OrgChangeCheckReport is null";
            orgApiResult.setErrorMsg(msg);
            logger.error(msg);
            return;
        }
        if (orgChangeCheckReport.getChangeRecordId() == null || orgChangeCheckReport.getEventId() == null) {
            String msg = "ChangeRecordId is null or EventId is null";
            orgApiResult.setSuccess(false);
            orgApiResult.setErrorMsg(msg);
            logger.error(msg);
            return;
        }
        if (!QueryServiceHelper.exists("bos_org_changerecord", orgChangeCheckReport.getChangeRecordId())) {
            String msg = "ChangeRecord is not exist";
            orgApiResult.setSuccess(false);
            orgApiResult.setErrorMsg(msg);
            logger.error(msg);
            return;
        }
    }

    /**
     * 发送消息通知，通知创建重置根组织的操作者
     */
    private void sendMessage(DynamicObject orgChangeRecordObj) {
        MessageInfo messageInfo = buildMessageInfo(orgChangeRecordObj);
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * The content gets two format arguments: the total number of entries, and the number whose
     * checkstatus is W. The only recipient is the record's creator. The link opens the
     * bos_org_changeresetroot form in view mode on this record, as a modal.
     */
    private MessageInfo buildMessageInfo(DynamicObject orgChangeRecordObj) {
        Object changeRecordId = orgChangeRecordObj.getPkValue();
        DynamicObjectCollection checkRptEntry = orgChangeRecordObj.getDynamicObjectCollection("checkrptentry");

        MessageInfo messageInfo = new MessageInfo();
        String title = ResManager.loadKDString("重置根组织处理", "OrgService_18", "bos-mservice-org");
        messageInfo.setTitle(title);
        //消息内容
        int subscriptionEventCount = checkRptEntry.size();
        // Counts after the save, so the entry updated by the current report is included.
        long warn = checkRptEntry.stream().filter(obj -> "W".equals(obj.getString("checkstatus"))).count();
        String content = String.format(ResManager.loadKDString("重置根组织已经生效，数据检查供共有%1$s个内容，其中%2$s个警告，可以点击下方数据检查报告查看详情。",
                "OrgService_19", "bos-mservice-org"), subscriptionEventCount, warn);
        messageInfo.setContent(content);

        //消息接收用户列表
        List<Long> userIds = new ArrayList<>();
        userIds.add(orgChangeRecordObj.getLong("creator_id"));
        messageInfo.setUserIds(userIds);
        messageInfo.setType("message");
        messageInfo.setTag(title);
        messageInfo.setOperation("view");
        messageInfo.setEntityNumber("bos_org_changeresetroot");
        messageInfo.setSource("base");
        //消息链接地址
        String clientUrl = UrlService.getDomainContextUrl();
        // The link is the domain context URL followed by the form's query parameters. The title is
        // placed as the caption.
        String contentUrl = clientUrl + String.format("/index.html?formId=%s&type=base&pkId=%s&caption=%s&status=%s&openStyle=modal",
                "bos_org_changeresetroot", changeRecordId, title, "view");
        messageInfo.setContentUrl(contentUrl);
        return messageInfo;
    }

    /**
     * 获取云之家配置的同步模式
     */
    @Override
    public int getYzjConfigSyncMode() {
        return new OrgServiceQueryImpl().getYzjConfigSyncMode();
    }
}
