/*
 * Base class for event-center handlers of organization saves, offering two ways to collect the
 * saved organization ids: from the event's business keys, or from the keys of one operation's
 * section inside a JSON parameter block carried in the event variables. Subclasses that read the
 * parameters call getBecEventOperationParams first and fall back to the business keys only when it
 * returns null.
 */
package kd.bos.org.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.CostLog;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public abstract class AbstractOrgEventServicePlugin implements IEventServicePlugin {
    protected static final Log logger = LogFactory.getLog(AbstractOrgEventServicePlugin.class);

    @Deprecated
    protected CostLog log = new CostLog(logger);

    protected static final String BEC_EVENT_OPERATION_PARAMS = "becEventOperationParams";

    /**
     * Casts the event to EntityEvent, so any other event type throws ClassCastException. Each key
     * is parsed with Long.valueOf, so a non-numeric key throws NumberFormatException. An empty key
     * list yields an empty mutable list.
     */
    protected List<Long> getIds(KDBizEvent evt) {
        List<String> idStrings = ((EntityEvent) evt).getBusinesskeys();
        if (CollectionUtils.isEmpty(idStrings)) {
            return new ArrayList<>(0);
        }
        List<Long> ids = new ArrayList<>(idStrings.size());
        for (String id : idStrings) {
            ids.add(Long.valueOf(id));
        }
        return ids;
    }

    /**
     * Ids are the keys of the object stored under the operation name and the values are ignored,
     * e.g. {"add":{"101":{},"102":{}}} gives [101, 102] for "add". A missing section gives an
     * empty list.
     */
    protected List<Long> getIds(final JSONObject params, final String operation) {
        JSONObject opJson = params.getJSONObject(operation);
        if (opJson == null) {
            return new ArrayList<>(0);
        }
        Set<Map.Entry<String, Object>> entries = opJson.entrySet();
        List<Long> ids = new ArrayList<>(entries.size());
        for (Map.Entry<String, Object> entry : entries) {
            ids.add(Long.valueOf(entry.getKey()));
        }
        return ids;
    }

    /**
     * Parses twice: first the variables string, then the string form of the value under
     * BEC_EVENT_OPERATION_PARAMS, so that value may be nested JSON or a JSON string. Returns null
     * when either is blank.
     */
    protected JSONObject getBecEventOperationParams(KDBizEvent evt) {
        String evtVariables = evt.getVariables();
        logger.info("【组织】事件中心传递的操作参数：" + evtVariables);
        if (StringUtils.isBlank(evtVariables)) {
            return null;
        }
        JSONObject paramJsonObj = JSON.parseObject(evtVariables);
        Object opParamJson = paramJsonObj.get(BEC_EVENT_OPERATION_PARAMS);
        if (StringUtils.isBlank(opParamJson)) {
            return null;
        }
        return JSON.parseObject(opParamJson.toString());
    }
}
