// Stand-in for the host platform's code rule service interface: the next number of an entity's code rule.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    /** The next number for the entity, or null when it has no rule. */
    String getNumber(String entityNumber, DynamicObject obj, String orgId);
}
