/*
 * Declares the organization API. It covers tree and view queries, business-org lookups by
 * org-function code, permission-filtered lookups for a user, writes driven by OrgParam lists, and
 * the upkeep of view schemas, duties and change-check reports. Most lookups come as overloads that
 * differ in how the view is named (a number string or an id), in paging (top, or from and length)
 * and in extra flags. Writes either return void or an OrgApiResult. The example host uses only add
 * and getAllSubordinateOrgs.
 */
package kd.bos.org.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.BizViewQueryParam;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgChangeCheckReport;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgQueryType;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.query.QFilter;

/**
 * The organization service the host gets from ServiceFactory; kd.bos.org.service.OrgService
 * implements it. Results of the add, update and delete calls are written back into the given
 * OrgParam objects (success, msg, id).
 */
public interface IOrgService {

    /**
     * The three tree readers share the view type, user, current org and filter array;
     * getChildrenData also takes the parent whose children it reads.
     */
    List<DynamicObject> getAllData(String orgViewType, Long currentUserID, Long currentOrgID, QFilter[] filters);

    DynamicObject getTreeRootData(String orgViewType, Long currentUserID, Long currentOrgID, QFilter[] filters);

    List<DynamicObject> getChildrenData(String orgViewType, Long currentUserID, Long currentOrgID, QFilter[] filters, Long parentID);

    /**
     * Each overload pair below differs only in paging: this one takes a top count, the next takes
     * a start index and a length.
     */
    List<Long> getAuthorizedBizOrgIds(Long userID, String orgFunction, String entityID, String permissionItem, String appId, QFilter otherFilter, String orderBy, int top);

    List<Long> getAuthorizedBizOrgIds(Long userID, String orgFunction, String entityID, String permissionItem, String appId, QFilter otherFilter, String orderBy, int from, int length);

    /**
     * The row-returning forms mirror the id lists, with selectProperties naming the columns read.
     */
    DynamicObjectCollection getAuthorizedBizOrgs(Long userID, String orgFunction, String entityID, String permissionItem, String appId, QFilter otherFilter, String selectProperties, String orderBy, int top);

    DynamicObjectCollection getAuthorizedBizOrgs(Long userID, String orgFunction, String entityID, String permissionItem, String appId, QFilter otherFilter, String selectProperties, String orderBy, int from, int length);

    /**
     * This group addresses business orgs by an org-function code string rather than by a view id.
     */
    DynamicObject getBizOrg(Long orgID, String orgFunction);

    String getBizOrgPropertyName(String orgFunction);

    QFilter getBizOrgFilter(String orgFunction);

    List<Long> getBizOrgIds(String orgFunction);

    List<Long> getBizOrgIds(String orgFunction, QFilter otherFilter, String orderBy, int top);

    List<Long> getBizOrgIds(String orgFunction, QFilter otherFilter, String orderBy, int from, int length);

    DynamicObjectCollection getBizOrgs(String orgFunction, QFilter otherFilter, String selectProperties, String orderBy, int top);

    DynamicObjectCollection getBizOrgs(String orgFunction, QFilter otherFilter, String selectProperties, String orderBy, int from, int length);

    /**
     * There is a list form and a single form. The example adds the root alone and then both
     * children in one call, because the children need the root's id first.
     */
    void add(List<OrgParam> paramList);

    void add(OrgParam orgParam);

    boolean updateOrgPermission(long parentId, long orgId, String orgViewType, boolean isAdd);

    @Deprecated
    void addByFullname(List<OrgParam> paramList);

    /**
     * Takes an id map, the parent full names and a view type, and returns a map of full name to
     * id.
     */
    Map<String, Long> getOrgFullnameIdMap(Map<String, Long> idMap, List<String> parentFullnameList, String orgViewType);

    void addRoot(OrgParam orgParam);

    void addDutyRoot(OrgParam orgParam);

    void update(List<OrgParam> paramList);

    void update(OrgParam orgParam);

    void delete(List<OrgParam> paramList);

    void enable(List<OrgParam> paramList);

    @Deprecated
    void addOrgUnitStructure(OrgParam orgParam);

    void addDuty(List<OrgParam> paramList);

    void deleteDuty(List<OrgParam> paramList);

    long getOrgViewIdByFormId(String orgViewType, String formNumber);

    void enableHR(List<OrgParam> paramList);

    void disableHR(List<OrgParam> paramList);

    /**
     * The no-argument form yields one root id; the list form maps each given view id to its root
     * id.
     */
    long getRootOrgId();

    Map<Long, Long> getRootOrgId(List<Long> viewIds);

    /**
     * Returns a String and also takes a list of ids as a parameter.
     */
    String getOrg(long orgId, long userId, OrgQueryType queryType, List<Long> resultList);

    void addOrUpdate(List<OrgParam> paramList);

    Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param);

    List<Map<String, Object>> getTreeChildrenMap(OrgTreeParam param);

    List<Long> getAdminOrgRelation(List<Long> orgIds, boolean isReturnAdminOrg);

    List<Long> getAuthorizedAdminOrg();

    List<DynamicObject> getAuthorizedBizOrgUnits(Long userId, String orgFunction, String entityId, String permissionItem);

    List<DynamicObject> getAuthorizedBizOrgUnits(Long userId, String orgFunction, String entityId, String permissionItem, String appId);

    List<DynamicObject> getAuthorizedBizOrgUnits(Long userId, String orgFunction, String entityId, String permissionItem, boolean option);

    long getDefaultOrgRelation(OrgRelationParam param);

    long getOrgForFormDefValue(OrgRelationParam param);

    Map<String, Object> getOrgRelation(OrgRelationParam param);

    Map<Long, Map<Long, Map<String, Object>>> getMultiOrgRelation(OrgRelationParam param);

    List<Long> getBizRelationOrgIds(OrgRelationParam param);

    /**
     * The caller passes both the old and the new parent, so it must know the org's current parent
     * in that view.
     */
    void move(long viewId, long orgId, long oldParentId, long newParentId);

    List<Long> getAllOrg(String viewSchemaNumber);

    boolean isDistributedDepartment();

    boolean checkOrgFunction(Long orgID, String orgFunction);

    List<Long> filterOrgDuty(List<Long> orgIds, String orgViewNumber);

    /**
     * filterOrg takes a view id and separate flags for disabled and frozen orgs; filterOrgDuty
     * takes a view number instead.
     */
    List<Long> filterOrg(List<Long> orgIds, long viewId, boolean isFilterDisable, boolean isFilterFreeze);

    List<Long> getOrgByLevel(String orgViewNumber, int level, boolean includeDisable, boolean includeFreeze);

    /**
     * The view-schema calls report back through an OrgApiResult rather than through params.
     */
    OrgApiResult saveOrgViewSchema(ViewSchemaParam param);

    OrgApiResult deleteOrgViewSchema(List<Long> idList);

    OrgApiResult enableOrgViewSchema(List<Long> idList, boolean enable);

    /**
     * The first form takes an org function and one org; the second takes a view number and many
     * orgs and returns a list per org id.
     */
    List<Long> getAllSuperiorOrgs(String orgFunction, long orgId);

    Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds);

    boolean isParentOrg(String viewNumber, long parentId, long orgId);

    String getOrgSortSchema();

    String getOrgSortFields();

    String getOrgStructureSortFields();

    List<Long> getAllOrgByViewId(long viewId, boolean isIncludeDisable);

    /**
     * getAllSubordinateOrgs has four overloads. The view is given as a Long id or a number string,
     * and the four-argument forms add isIncludeDisable.
     */
    List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean isIncludeCurOrg);

    List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean bIncludeCurOrg, boolean isIncludeDisable);

    List<Long> getAllOrgByViewNumber(String viewSchemaNumber, boolean isIncludeDisable);

    List<Long> getAllSubordinateOrgs(String viewSchemaNumber, List<Long> orgIds, boolean isIncludeCurOrg);

    List<Long> getAllSubordinateOrgs(String viewSchemaNumber, List<Long> orgIds, boolean isIncludeCurOrg, boolean isIncludeDisable);

    /**
     * These three follow relations between org types; getToOrg returns one Long where getAllToOrg
     * returns a list.
     */
    List<Long> getFromOrgs(String toOrgType, Long toOrgId, String fromOrgType, boolean isIncludeToOrgSelf);

    List<Long> getAllToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf);

    Long getToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf);

    Map<Long, Long> getDirectSuperiorOrg(String viewSchemaNumber, List<Long> orgIds);

    /**
     * The duty and HR sync calls take OrgParam lists and return an OrgApiResult; OperationType
     * names the operation of each param in a sync.
     */
    OrgApiResult disableDuty(List<OrgParam> orgParamList);

    OrgApiResult enableDuty(List<OrgParam> orgParamList);

    OrgApiResult batchSyncHRViewSchemaAndOrg(ViewSchemaParam viewSchemaParam, List<OrgParam> orgParamList);

    OrgApiResult batchSyncHROrg(List<OrgParam> orgParamList);

    /**
     * Overloaded by view id and by view number.
     */
    long getParentIdBySelfOrOrgUnitView(long srcParentId, long viewId);

    long getParentIdBySelfOrOrgUnitView(long srcParentId, String viewNumber);

    String getOrgTreeNodeFormat();

    /**
     * The two-argument form takes no format, the three-argument form takes one, and
     * getOrgTreeNodeFormat returns a format string.
     */
    String formatOrgTreeNodeName(String number, String name);

    String formatOrgTreeNodeName(String number, String name, String format);

    List<Map<String, Object>> getCorporateOrg(boolean includeDisable);

    void listViewLazyLoadTreeSearch(Map<String, Object> param);

    void formViewLazyLoadTreeSearch(Map<String, Object> param);

    /**
     * Map forms of getAllSubordinateOrgs, keyed by each given org id, with the view given by
     * number or by id.
     */
    Map<Long, List<Long>> getAllSubordinateOrgMap(String viewSchemaNumber, List<Long> orgIds, boolean isIncludeCurOrg);

    Map<Long, List<Long>> getAllSubordinateOrgMap(long viewId, List<Long> orgIds, boolean isIncludeCurOrg);

    int getCorporateLimitCountOfGalaxy();

    /**
     * viewIDOrNumber is typed Object, so either a view id or a view number fits, and orgIds is a
     * raw Collection.
     */
    Map<Long, Map<String, Object>> getCompanyOfOrg(Object viewIDOrNumber, Collection orgIds);

    Map<Long, Map<String, Object>> getOrgByPattern(Object viewIDOrNumber, Collection orgIds, boolean isByPatternType, List<Object> patternOrPatternTypes);

    OrgSeparation getOrgSeparation();

    Map<Long, Set<Long>> getAdminOrgRelationMap(List<Long> orgIds, boolean isReturnAdminOrg);

    Map<Long, Map<String, Object>> getAccountingBizUnit(long viewId, List<Long> orgIds, boolean isBizUnit, boolean isSearchUpward);

    /**
     * The two forms name the business type by id or by number.
     */
    Map<Long, Long> getHandoverOrgIds(long bizId, List<Long> orgIds);

    Map<Long, Long> getHandoverOrgIds(String bizNumber, List<Long> orgIds);

    /**
     * Both take a BizViewQueryParam: getBiz lists business types, getView lists views, and each
     * returns a map keyed by Object.
     */
    Map<Object, DynamicObject> getBiz(BizViewQueryParam bizViewQueryParam);

    Map<Object, DynamicObject> getView(BizViewQueryParam bizViewQueryParam);

    /**
     * Stores a subscriber's report on an org change record; OrgChangeCheckReport describes how its
     * details are handled.
     */
    OrgApiResult saveOrgChangeCheckReport(OrgChangeCheckReport orgChangeCheckReport);

    int getYzjConfigSyncMode();
}
