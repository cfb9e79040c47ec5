// Stand-in for the host platform's code rule service: rules (a prefix and a running number per entity) are kept in memory.
package kd.bos.coderule.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceImp implements ICodeRuleService {
    private static final Map<String, String> PREFIXES = new ConcurrentHashMap<>();
    private static final Map<String, AtomicLong> SERIALS = new ConcurrentHashMap<>();

    /** Gives the entity a rule: numbers are the prefix and a running number from 1; a null prefix removes the rule. */
    public static void putRule(String entityNumber, String prefix) {
        SERIALS.remove(entityNumber);
        if (prefix == null) {
            PREFIXES.remove(entityNumber);
        } else {
            PREFIXES.put(entityNumber, prefix);
        }
    }

    @Override
    public String getNumber(String entityNumber, DynamicObject obj, String orgId) {
        String prefix = PREFIXES.get(entityNumber);
        if (prefix == null) {
            return null;
        }
        return prefix + SERIALS.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet();
    }
}
