/*
 * Scheduled job that processes the organization change records due today. buildEvent loads enabled
 * records with today's execution date and status A. It stamps each with the modifier and time and
 * gives exception status E to those whose type is blank or has no handler. The rest get status B
 * and are validated, and then every record is saved. execute and afterDoOperation then run the
 * collected events in order. If anything throws, the records of the collected events are reloaded,
 * marked E with the truncated message and saved again.
 */
package kd.bos.org.task.change;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.TaskStatus;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组织变更定时任务
 * 
 *
 */
public class OrgChangeTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(OrgChangeTask.class);

    /**
     * 变更事件
     */
    private List<AbstractOrgChangeEvent> changeEvents = new ArrayList<>();

    /**
     * 执行组织变更申请逻辑
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> taskParamMap) throws KDException {

        log.info("开始执行组织变更任务。");
        try {
            // 构建需要执行的任务接口
            this.buildEvent(taskParamMap);

            // With no events nothing runs, but records with a blank or unknown type were already
            // saved as exceptions by buildEvent.
            if (!this.changeEvents.isEmpty()) {
                // 执行任务
                this.execute();
                // 提交后的处置
                this.afterDoOperation();
            }
        } catch (Exception e) {
            log.info("执行组织变更调度任务发生异常。", e);
            // Exceptions from building, executing or post-processing all end here and are logged
            // and recorded rather than rethrown.
            this.endWithException(e);
        }

        log.info("完成执行组织变更任务：" + this.changeEvents.size());
    }

    /**
     * 构建需要执行的任务，在定时任务中查找执行日期 == 当前日期，执行状态 == “未执行” , 启用 == true. <br>
     */
    private void buildEvent(Map<String, Object> taskParamMap) {

        // 构建组织变更申请单，选择过滤条件
        QFilter executionDateFilter = new QFilter("executiondate", "=", Utils.getDate(0));
        QFilter executionStatusFilter = new QFilter("executionstatus", "=", TaskStatus.A);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = {executionDateFilter, executionStatusFilter, enableFilter};

        Map<Object, DynamicObject> changeRecordMap =
            BusinessDataServiceHelper.loadFromCache("bos_org_changerecord", filters);
        if (CollectionUtils.isEmpty(changeRecordMap)) {
            return;
        }

        long currUserId = RequestContext.get().getCurrUserId();
        Date modifyTime = Calendar.getInstance().getTime();

        for (Map.Entry<Object, DynamicObject> entry : changeRecordMap.entrySet()) {
            DynamicObject changeObject = entry.getValue();

            // Every loaded record is stamped, including those about to be marked as exceptions,
            // because all are saved together below.
            changeObject.set("modifier", currUserId);
            changeObject.set("modifytime", modifyTime);

            String changeType = changeObject.getString("changetype");
            // 异常操作
            if (StringUtils.isBlank(changeType)) {
                genExceptionChangeObject(
                    changeObject,
                    ResManager.loadKDString("“变更类型”不能为空。", "OrgChangeTask_0",
                        "bos-mservice-org"));
            } else {
                AbstractOrgChangeEvent event = OrgChangeEventFactory.get(changeObject, taskParamMap);
                if (event == null) {
                    genExceptionChangeObject(
                        changeObject,
                        ResManager.loadKDString("“变更类型”对应的处理类不存在。", "OrgChangeTask_1",
                            "bos-mservice-org"));
                } else {
                    // 正常执行
                    changeObject.set("executionstatus", TaskStatus.B);
                    // Validate runs before any event executes and before the event is added. If it
                    // throws, the save below is skipped and only the events collected so far are
                    // marked by the exception handler.
                    event.validate();
                    this.changeEvents.add(event);
                }
            }
        }
        // A single save covers valid and invalid records alike, so the status changes are stored
        // before any event executes.
        SaveServiceHelper.save(changeRecordMap.values().toArray(new DynamicObject[] {}));
    }

    /**
     * 执行任务
     */
    private void execute() {
        for (AbstractOrgChangeEvent event : this.changeEvents) {
            event.execute();
        }
    }

    /**
     * 异常任务处置<br>
     * 将本次执行的变更记录更新为异常
     * 
     * @param e 异常
     */
    private void endWithException(Exception e) {

        String exceptionMessage;
        if (e.getMessage() == null) {
            exceptionMessage = BaseMessage.getMessage("M00060");
        } else {
            // 结果最多保留255个字符
            exceptionMessage = e.getMessage();
            // Longer messages are cut to 255 characters; a 300-character message keeps characters
            // 0 to 254.
            if (exceptionMessage.length() > 255) {
                exceptionMessage = exceptionMessage.substring(0, 255);
            }
        }
        Object[] changeRecordIds = new Object[this.changeEvents.size()];
        DynamicObjectType dynamicObjectType = null;
        for (int i = 0; i < this.changeEvents.size(); i++) {
            AbstractOrgChangeEvent event = this.changeEvents.get(i);
            DynamicObject changeObject = event.getChangeObject();
            changeRecordIds[i] = changeObject.getPkValue();

            // The first record's type is used to reload all of them, since every record was loaded
            // from the same change record entity.
            if (dynamicObjectType == null) {
                dynamicObjectType = changeObject.getDynamicObjectType();
            }
        }

        if (dynamicObjectType == null) {
            // With no collected events there is nothing to mark, for example when buildEvent
            // failed before adding any.
            return;
        }

        // 重新加载本次执行的变更记录
        DynamicObject[] changeObjects = BusinessDataServiceHelper.load(changeRecordIds, dynamicObjectType);
        if (changeObjects == null || changeObjects.length == 0) {
            return;
        }

        for (DynamicObject changeObject : changeObjects) {
            genExceptionChangeObject(changeObject, exceptionMessage);
        }
        SaveServiceHelper.save(changeObjects);
    }

    /**
     * 标记此申请为异常状态
     * 
     * @param changeObject 申请对象
     * @param exceptionMessage 异常提示
     */
    private void genExceptionChangeObject(DynamicObject changeObject, String exceptionMessage) {
        changeObject.set("executionstatus", TaskStatus.E);
        changeObject.set("result", exceptionMessage);
        // The failure count is set to the total count, so every detail counts as failed.
        changeObject.set("failcount", changeObject.getInt("totalcount"));
    }

    /**
     * 操作后置任务
     */
    private void afterDoOperation() {
        for (AbstractOrgChangeEvent event : this.changeEvents) {
            event.afterDoOperation();
        }
    }

}
