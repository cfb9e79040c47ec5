/*
 * Records organization history after a save, taking the ids from the add and update sections of
 * the operation parameters when they are present and from the event's business keys otherwise,
 * then passing the combined list to OrgHistoryUtils.save.
 */
package kd.bos.org.event;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.org.history.OrgHistoryUtils;

public class OrgHistoryEventServicePlugin extends AbstractOrgEventServicePlugin {
    @Override
    public Object handleEvent(KDBizEvent evt) {
        List<Long> ids = new ArrayList<>();
        JSONObject params = getBecEventOperationParams(evt);
        if (params == null) {
            ids.addAll(getIds(evt));
        } else {
            ids.addAll(getIds(params, "add"));
            ids.addAll(getIds(params, "update"));
        }
        logger.info("【事件订阅-组织保存】执行保存组织历史数据：" + ids);
        OrgHistoryUtils.save(ids);
        return null;
    }
}
