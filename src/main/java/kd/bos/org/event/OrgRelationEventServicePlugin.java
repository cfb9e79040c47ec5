/*
 * Copies saved administrative organizations (isbizorg false) into two relation entities, but only
 * when getOrgmanageMode() returns 1. It writes a bos_org_orgrelation_dept row from the root org to
 * each org and a bos_org_dutyrelation row with orgduty 1. Ids come only from the event's business
 * keys. Each save first drops ids that already have a row. Both saves share one new transaction,
 * which is rolled back if either of them throws.
 */
package kd.bos.org.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgRelationEventServicePlugin extends AbstractOrgEventServicePlugin {
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // Operation parameters are not read here, only the business keys.
        List<Long> ids = getIds(evt);
        if (!ids.isEmpty()) {
            saveAdminOrgRelationInGalaxy(ids);
        }
        return null;
    }

    /**
     * 单组织企业管理模式下，将行政组织保存到【组织与组织关系】和【部门属性管理】中
     */
    private void saveAdminOrgRelationInGalaxy(List<Long> ids) {
        // Any mode other than 1 skips the whole copy, including the admin-org query.
        if (OrgUnitServiceHelper.getOrgmanageMode() != 1) {
            return;
        }
        logger.info("【事件订阅-组织保存】执行保存行政组织到业务单元分配部门：" + ids);
        List<Long> adminOrgIds = getAdminOrgIds(ids);
        if (adminOrgIds.isEmpty()) {
            return;
        }
        // 使用独立的事务，保存失败时回滚
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Each save gets its own copy because the remove steps delete ids from the list in
                // place. With a shared list, the duty save would only see ids already filtered by
                // existing relation rows.
                saveRelation(new ArrayList<>(adminOrgIds));
                saveDuty(new ArrayList<>(adminOrgIds));
            } catch(Exception e) {
                logger.info("【事件订阅-组织保存】“单组织企业管理模式”时，保存行政组织到业务单元分配部门失败：" + e.getMessage());
                txHandle.markRollback();
            }
        }
        // This line is reached, and the ids are logged, even when the transaction was marked for
        // rollback.
        logger.info("【事件订阅-组织保存】执行保存行政组织到业务单元分配部门：" + adminOrgIds);
    }

    /**
     * Keeps only ids whose bos_org record has isbizorg false, using the cached loader with just
     * the id field and casting the map keys to Long. No match gives the immutable empty list,
     * which the caller only tests for emptiness.
     */
    private List<Long> getAdminOrgIds(List<Long> ids) {
        QFilter bizOrgFilter = new QFilter("isbizorg", "=", Boolean.FALSE);
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] filters = new QFilter[]{bizOrgFilter, idFilter};
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id", filters);
        if (CollectionUtils.isEmpty(orgObjMap)) {
            return Collections.EMPTY_LIST;
        }
        List<Long> adminOrgIds = new ArrayList<>(orgObjMap.size());
        for (Map.Entry<Object, DynamicObject> entry : orgObjMap.entrySet()) {
            adminOrgIds.add((Long)entry.getKey());
        }
        return adminOrgIds;
    }

    /**
     * After filtering out orgs that are already linked, builds one object per remaining id, with
     * the fixed typerelation value, the root org as fromorg and the id as toorg, and saves them
     * all in a single call.
     */
    private void saveRelation(List<Long> ids) {
        removeExistsRelationOrg(ids);
        if (ids.isEmpty()) {
            return;
        }
        int index = 0;
        DynamicObject[] orgRelationObjArr = new DynamicObject[ids.size()];
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_org_orgrelation_dept");
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        for (Long id : ids) {
            DynamicObject orgRelationObj = new DynamicObject(type);
            orgRelationObj.set("typerelation", 585511977942548480L);
            orgRelationObj.set("fromorg", rootOrgId);
            orgRelationObj.set("toorg", id);
            orgRelationObjArr[index++] = orgRelationObj;
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                "bos_org_orgrelation_dept", orgRelationObjArr, null);
        // A failed result throws, so the caller rolls the transaction back.
        if (!operationResult.isSuccess()) {
            logger.info("【事件订阅-组织保存】执行业务单元分配部门保存操作失败。");
            throw new KDBizException(operationResult.getMessage());
        }
    }
    /**
     * Mutates ids in place, e.g. [10, 11, 12] with an existing toorg 11 for this typerelation and
     * the root org leaves [10, 12].
     */
    private void removeExistsRelationOrg(List<Long> ids) {
        List<Long> existsIds = new ArrayList<>(ids.size());
        QFilter typerelationFilter = new QFilter("typerelation", "=", 585511977942548480L);
        QFilter fromorgFilter = new QFilter("fromorg", "=", OrgUnitServiceHelper.getRootOrgId());
        QFilter toorgFilter = new QFilter("toorg", "in", ids);
        QFilter[] filters = new QFilter[]{typerelationFilter, fromorgFilter, toorgFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgRelationEventServicePlugin.removeExistsRelationOrg",
                "bos_org_orgrelation", "toorg", filters, "")) {
            for (Row row : dataSet) {
                existsIds.add(row.getLong("toorg"));
            }
        }
        ids.removeAll(existsIds);
    }

    /**
     * Follows the saveRelation pattern, and each new object also passes through
     * OrgViewUtils.genCommonField with true before the batch save.
     */
    private void saveDuty(List<Long> ids) {
        removeExistsDutyOrg(ids);
        if (ids.isEmpty()) {
            return;
        }
        int index = 0;
        DynamicObject[] dutyObjArr = new DynamicObject[ids.size()];
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_org_dutyrelation");
        for (Long id : ids) {
            DynamicObject dutyObj = new DynamicObject(type);
            dutyObj.set("org", id);
            dutyObj.set("orgduty", 1L);
            OrgViewUtils.genCommonField(dutyObj, true);
            dutyObjArr[index++] = dutyObj;
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                "bos_org_dutyrelation", dutyObjArr, null);
        // As with the relation save, a failed result throws and rolls both saves back.
        if (!operationResult.isSuccess()) {
            logger.info("【事件订阅-组织保存】执行部门属性管理保存操作失败。");
            throw new KDBizException(operationResult.getMessage());
        }
    }
    /**
     * Any existing duty row for an org removes that org, whatever its orgduty value.
     */
    private void removeExistsDutyOrg(List<Long> ids) {
        List<Long> existsIds = new ArrayList<>(ids.size());
        QFilter orgFilter = new QFilter("org", "in", ids);
        QFilter[] filters = new QFilter[]{orgFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgRelationEventServicePlugin.removeExistsDutyOrg",
                "bos_org_dutyrelation", "org", filters, "")) {
            for (Row row : dataSet) {
                existsIds.add(row.getLong("org"));
            }
        }
        ids.removeAll(existsIds);
    }
}
