/*
 * Turns a list of organization parameters into entities and collects two sets of ids: each
 * organization being operated on, and every parent named in its views. It then loads all of them
 * from the "bos_org" entity in one batch. Each loaded object is kept twice: as-is in the target
 * map, for the operation to change and save, and as a clone in the source map. Parameters are also
 * grouped by parent id. Callers must call load before reading the three maps, which stay empty
 * until then or when nothing is collected.
 */
package kd.bos.org.service.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.IBaseCallbackHandler;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织服务-操作对象加载器 <br>
 * 提供一次性加载操作对象的服务。先将需要操作的组织及其父组织的ID收集起来，再批量加载组织详情，以减少平台业务服务的请求次数。<br>
 *
 */
public class OrgOperationObjectLoader {

    /**
     * 参数集合,
     */
    private final List<OrgParam> orgParamList;

    /**
     * 源组织Map，需要克隆的原始组织。
     */
    private final Map<Object, DynamicObject> sourceOrgMap;

    /**
     * 目标对象Map，表单操作最终保存的对象
     */
    private final Map<Object, DynamicObject> targetObjMap;

    /**
     * 父组织参数集合Map
     */
    private final Map<Object, List<OrgParam>> parentOrgParamMap;

    /**
     * @param orgParamList 参数对象
     */
    public OrgOperationObjectLoader(List<OrgParam> orgParamList) {
        // The list is stored by reference, not copied, and its size presizes the maps, so a null
        // list fails here.
        this.orgParamList = orgParamList;
        int count = this.orgParamList.size();
        this.sourceOrgMap = new LinkedHashMap<>(count);
        this.targetObjMap = new LinkedHashMap<>(count);
        this.parentOrgParamMap = new HashMap<>(count);
    }

    /**
     * @param handler 回调组装参数行为
     */
    public void load(IBaseCallbackHandler handler) {
        int count = this.orgParamList.size();

        // 参数转为实体
        Set<Long> ids = new HashSet<>(count);
        for (OrgParam orgParam : this.orgParamList) {
            // A parameter that fails conversion is skipped entirely: there is no callback, and
            // neither its id nor its parents are collected.
            if (!OrgParamValidator.parseParamToEntity(orgParam)) {
                continue;
            }
            // 将行动传参回调
            handler.handle(orgParam);

            // 操作组织放到批量取得操作组织列表
            if (orgParam.getId() != 0) {
                // An id of 0 is never loaded; the set drops duplicates, so two parameters for one
                // organization cause a single load.
                ids.add(orgParam.getId());
            }

            // 父组织放到批量取得操作组织列表
            for (Map.Entry<String, OrgDutyView> viewEntry : orgParam.getMultiViewMap().entrySet()) {
                OrgDutyView orgDutyView = viewEntry.getValue();
                if (orgDutyView == null) {
                    // A null view records a failure message on its parameter but does not stop the
                    // remaining views or parameters.
                    OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
                    continue;
                }

                long parentId = orgDutyView.getParentId();
                // Only positive parent ids are collected; a parameter with two views under the
                // same parent appears twice in that parent's list.
                if (parentId > 0) {
                    ids.add(parentId);
                    this.parentOrgParamMap.computeIfAbsent(parentId, k -> new ArrayList<>(count)).add(orgParam);
                }
            }
        }
        if (ids.isEmpty()) {
            // With no ids there is no platform call, and all maps stay empty.
            return;
        }

        // 加载需要操作单据
        MainEntityType orgEntityType = EntityMetadataCache.getDataEntityType("bos_org");
        DynamicObject[] orgObjArr = BusinessDataServiceHelper.load(ids.toArray(new Long[ids.size()]), orgEntityType);
        if (orgObjArr == null || orgObjArr.length == 0) {
            return;
        }

        // 将加载的单据缓存
        CloneUtils cloneUtils = new CloneUtils(true, false);
        for (DynamicObject orgObj : orgObjArr) {
            Object orgObjPkValue = orgObj.getPkValue();
            this.targetObjMap.put(orgObjPkValue, orgObj);
            // Both maps use the primary key, and the source map gets a clone rather than the
            // object in targetObjMap.
            this.sourceOrgMap.put(orgObjPkValue, (DynamicObject)cloneUtils.clone(orgObj));
        }
    }

    public Map<Object, DynamicObject> getSourceOrgMap() {
        return sourceOrgMap;
    }

    public Map<Object, DynamicObject> getTargetObjMap() {
        return targetObjMap;
    }

    public Map<Object, List<OrgParam>> getParentOrgParamMap() {
        return parentOrgParamMap;
    }

}
