/*
 * During validate, each entry row of a business freeze or unfreeze change record becomes an
 * organization parameter, and the list is stored in the task parameter map under the shared key.
 * The freeze and unfreeze subclasses read that list in execute. Each parameter carries the record
 * id, the organization id and a single business view keyed by the business number. That view's
 * property map holds the handover organization id.
 */
package kd.bos.org.task.change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.utils.OrgChangeType;

/**
 * 组织业务冻结/解冻变更事件的公共类。<br>
 * 在校验中将变更记录转换为组织参数，具体的执行放在实现类里。
 */
public abstract class OrgBizFreezeChangeCommonEvent extends AbstractOrgChangeEvent {

    /**
     * @param changeObject 变更申请单
     * @param orgChangeType 变更操作类型
     * @param taskEventParamMap 任务传入参数
     */
    public OrgBizFreezeChangeCommonEvent(DynamicObject changeObject, OrgChangeType orgChangeType,
        Map<String, Object> taskEventParamMap) {
        super(changeObject, orgChangeType, taskEventParamMap);
    }

    /**
     * 校验组织变更记录数据
     */
    @Override
    protected void validate() {

        long changeRecordId = this.changeObject.getLong("id");
        // 将变更对象数据转换为达到平台方法的参数
        DynamicObjectCollection entryEntity = this.changeObject.getDynamicObjectCollection("entryentity");
        List<OrgParam> orgParamList = new ArrayList<>(entryEntity.size());
        for (DynamicObject entryObj : entryEntity) {

            DynamicObject orgObj = entryObj.getDynamicObject("org");
            // A row missing its organization or business gets an error on the row and produces no
            // parameter, so the list can be shorter than the entry collection, or empty.
            if (orgObj == null) {
                addErrorMessage(entryObj, OrgMessage.getMessage("M00199"));
                continue;
            }

            DynamicObject bizObj = entryObj.getDynamicObject("biz");
            if (bizObj == null) {
                addErrorMessage(entryObj, OrgMessage.getMessage("M00001"));
                continue;
            }

            OrgParam orgParam = new OrgParam();
            orgParamList.add(orgParam);

            orgParam.setChangeRecordId(changeRecordId);
            orgParam.setId(orgObj.getLong("id"));

            // 构建业务视图参数
            TreeMap<String, OrgDutyView> multiViewMap = new TreeMap<>();
            orgParam.setMultiViewMap(multiViewMap);

            OrgDutyView orgDutyView = new OrgDutyView();
            multiViewMap.put(bizObj.getString("fnumber"), orgDutyView);

            Map<String, Object> propertyMap = new HashMap<>(2);
            orgDutyView.setPropertyMap(propertyMap);

            DynamicObject handoverOrgObj = entryObj.getDynamicObject("handoverorg");
            // With no handover organization the id is stored as 0, so the key is present for every
            // parameter.
            long handoverOrgId = (handoverOrgObj == null) ? 0 : handoverOrgObj.getLong("id");
            propertyMap.put("handoverOrgId", handoverOrgId);
        }

        // The list is stored even when empty, so once validate has run, execute finds a list
        // rather than nothing.
        this.taskEventParamMap.put(ORG_CHANGE_EVENT_ORG_PARAM, orgParamList);
    }

}
