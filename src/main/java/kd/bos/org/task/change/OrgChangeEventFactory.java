/*
 * Chooses the event class from the record's change-type string, covering reset root, business
 * freeze and business unfreeze, and passes the matching enum and the task parameters on. Any other
 * value is logged and returns null. The task then marks that record as an exception.
 */
package kd.bos.org.task.change;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgChangeType;

/**
 * 组织变更事件工厂，根据变更类型创建对应的变更事件处理类。
 *
 */
public class OrgChangeEventFactory {

    private static final Log log = LogFactory.getLog(OrgChangeEventFactory.class);

    /**
     * 工具类，获取实际具体的变更事件处理类
     * 
     * @param changeObject 变更申请单
     * @param taskEventParamMap 任务传入参数
     * @return 任务变更事件抽象类, 变更类型不存在时返回null
     */
    public static AbstractOrgChangeEvent get(DynamicObject changeObject, Map<String, Object> taskEventParamMap) {

        AbstractOrgChangeEvent event;
        String changeType = changeObject.getString("changetype");
        // Comparing from the enum side means a null type never throws and falls through to the
        // final branch.
        if (OrgChangeType.RESETROOT.getChangeType().equals(changeType)) {
            event = new OrgResetRootChangeEvent(changeObject, OrgChangeType.RESETROOT, taskEventParamMap);
        } else if (OrgChangeType.BIZFREEZE.getChangeType().equals(changeType)) {
            event = new OrgBizFreezeChangeEvent(changeObject, OrgChangeType.BIZFREEZE, taskEventParamMap);
        } else if (OrgChangeType.BIZUNFREEZE.getChangeType().equals(changeType)) {
            event = new OrgBizUnFreezeChangeEvent(changeObject, OrgChangeType.BIZUNFREEZE, taskEventParamMap);
        } else {
            log.info(changeType + "：变更类型不存在，或者未添加实现类。");
            return null;
        }
        return event;
    }
}
