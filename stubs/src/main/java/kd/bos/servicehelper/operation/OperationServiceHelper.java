// Stand-in for the host platform's operation service: runs an entity operation by the kind its metadata gives it.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.base.cache.BaseOrgCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Kinds: "save" stores the objects (for bos_org, after {@link OrgSavePlugin} derived their
 * structure values); "delete" deletes the ids; "enable"/"disable" set "enable" to
 * "1"/"0" for the ids. Any other operation has no built-in effect. Every id that does not exist
 * gets an error; the other ids are the success pks. An operation is one transaction: when its
 * effect fails, it is rolled back and every id gets the failure message.
 */
public class OperationServiceHelper {
    private static final Log logger = LogFactory.getLog(OperationServiceHelper.class);
    private static final List<Map<String, Object>> EXECUTED = new CopyOnWriteArrayList<>();

    /** What each operation was handed (opKey, entity, ids, variables), for whoever plays the host. */
    public static List<Map<String, Object>> getExecutedOperations() {
        return EXECUTED;
    }

    /** A save stores the given objects; other kinds work on their pks. */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs,
            OperateOption option) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = objs[i].getPkValue();
        }
        return execute(opKey, entity, objs, ids, option);
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        return execute(opKey, entity, null, ids, option);
    }

    private static OperationResult execute(String opKey, String entity, DynamicObject[] objs, Object[] ids,
            OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String kind = type.getOperationKind(opKey);
        logger.info("Operation {} ({}) on {}: ids {}, option variables {}", opKey, kind, entity, Arrays.toString(ids),
                option == null ? null : option.getVariables());
        Map<String, Object> executed = new LinkedHashMap<>();
        executed.put("opKey", opKey);
        executed.put("entity", entity);
        executed.put("ids", Arrays.asList(ids));
        executed.put("variables", option == null ? null : option.getVariables());
        EXECUTED.add(executed);
        if (kind != null && entity.startsWith("bos_")) {
            // The host's cached root org is dropped whenever org data is changed.
            BaseOrgCache.putRootOrg(null);
        }
        OperationResult result = new OperationResult();
        try (TXHandle tx = TX.required()) {
            try {
                if ("save".equals(kind) && objs != null) {
                    List<DynamicObject> below = "bos_org".equals(entity) ? OrgSavePlugin.derive(entity, objs)
                            : new ArrayList<>();
                    SaveServiceHelper.save(objs);
                    SaveServiceHelper.save(below.toArray(new DynamicObject[0]));
                    for (DynamicObject obj : objs) {
                        result.getSuccessPkIds().add(obj.getPkValue());
                    }
                    return result;
                }
                DynamicObject[] found = ids.length == 0 ? new DynamicObject[0] : BusinessDataServiceHelper.load(ids, type);
                Set<String> foundKeys = new HashSet<>();
                List<Object> foundPks = new ArrayList<>();
                for (DynamicObject obj : found) {
                    foundKeys.add(String.valueOf(obj.getPkValue()));
                    foundPks.add(obj.getPkValue());
                    if ("enable".equals(kind) || "disable".equals(kind)) {
                        obj.set("enable", "enable".equals(kind) ? "1" : "0");
                    }
                }
                for (Object id : ids) {
                    if (!foundKeys.contains(String.valueOf(id))) {
                        result.addErrorInfo(new OperateErrorInfo(id, opKey,
                                String.format("%s %s does not exist.", entity, id)));
                    }
                }
                if ("delete".equals(kind)) {
                    DeleteServiceHelper.delete(type, foundPks.toArray());
                } else if (kind != null && found.length > 0) {
                    SaveServiceHelper.save(found);
                }
                result.getSuccessPkIds().addAll(foundPks);
            } catch (RuntimeException e) {
                tx.markRollback();
                logger.error("Operation {} on {} failed", opKey, entity, e);
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                result = new OperationResult();
                result.setMessage(message);
                for (Object id : ids) {
                    result.addErrorInfo(new OperateErrorInfo(id == null ? 0L : id, opKey, message));
                }
                if (ids.length == 0) {
                    result.addErrorInfo(new OperateErrorInfo(null, opKey, message));
                }
            }
        }
        return result;
    }
}
