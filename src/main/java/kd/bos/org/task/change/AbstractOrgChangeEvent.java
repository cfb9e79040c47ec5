/*
 * Base class for scheduled organization change events that holds the change record, its change
 * type and a private copy of the task parameters. A task calls validate, then execute, then
 * afterDoOperation. Unless overridden, validate and afterDoOperation do nothing. Subclasses can
 * pass data from validate to execute through the parameter map.
 */
package kd.bos.org.task.change;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.org.utils.TaskStatus;

/**
 * 组织变更事件的抽象类，各个变更类型实现具体的校验、执行与后置处理。
 */
public abstract class AbstractOrgChangeEvent {

    protected static final Log log = LogFactory.getLog(AbstractOrgChangeEvent.class);
    /**
     * 对应的变更记录单据
     */
    protected DynamicObject changeObject;
    /**
     * 对应的变更类型
     */
    protected OrgChangeType orgChangeType;
    /**
     * 任务参数
     */
    protected Map<String, Object> taskEventParamMap;

    /** 新根组织单据编号 */
    protected static final String PRO_NEWROOTORGNUMBER = "newrootorgnumber";

    /** 新根组织单据名称 */
    protected static final String PRO_NEWROOTORGNAME = "newrootorgname";

    /**
     * Map key under which the parameter list built during validation is stored for execute to
     * read.
     */
    protected static final String ORG_CHANGE_EVENT_ORG_PARAM = "OrgChangeEventOrgParam";

    /**
     * @param changeObject 变更申请单
     * @param orgChangeType 变更操作类型
     * @param taskParamMap 任务传入参数
     */
    public AbstractOrgChangeEvent(DynamicObject changeObject, OrgChangeType orgChangeType,
        Map<String, Object> taskParamMap) {
        this.changeObject = changeObject;
        this.orgChangeType = orgChangeType;
        // Copying into a new map leaves the caller's map untouched when events add entries, and a
        // null argument gives an empty map.
        this.taskEventParamMap = new HashMap<>();
        if (taskParamMap != null) {
            this.taskEventParamMap.putAll(taskParamMap);
        }
    }

    /**
     * 变更单据
     * 
     * @return 变更单据
     */
    public DynamicObject getChangeObject() {
        return this.changeObject;
    }

    /**
     * 校验
     */
    protected void validate() {

    }

    /**
     * 执行
     */
    protected abstract void execute();

    /**
     * 操作后置任务
     */
    protected void afterDoOperation() {

    }

    /**
     * 设置明细错误信息
     * 
     * @param entryObject 单据体对象
     * @param message 错误信息
     */
    protected void addErrorMessage(DynamicObject entryObject, String message) {

        // A null entry is ignored, so callers need not check before reporting.
        if (entryObject == null) {
            return;
        }

        entryObject.set("detailstatus", TaskStatus.F);
        entryObject.set("detailresult", message);
    }

}
