/*
 * Business unfreeze event: execute reads the parameter list stored by the shared validate and
 * passes it to OrgUnitServiceHelper.unFreeze in one call.
 */
package kd.bos.org.task.change;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgParam;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织业务解冻变更事件
 */
public class OrgBizUnFreezeChangeEvent extends OrgBizFreezeChangeCommonEvent {

    /**
     * @param changeObject 变更申请单
     *            
     * @param orgChangeType 变更操作类型
     * @param taskEventParamMap 任务传入参数
     */
    public OrgBizUnFreezeChangeEvent(DynamicObject changeObject, OrgChangeType orgChangeType,
        Map<String, Object> taskEventParamMap) {
        super(changeObject, orgChangeType, taskEventParamMap);
    }

    /**
     * 执行组织业务解冻操作
     */
    @Override
    protected void execute() {

        // 调用平台服务解冻组织
        List<OrgParam> orgParamList = (List<OrgParam>)this.taskEventParamMap.get(ORG_CHANGE_EVENT_ORG_PARAM);
        // The list comes from validate, so that call must have run on this event before execute.
        OrgUnitServiceHelper.unFreeze(orgParamList);

    }

}
