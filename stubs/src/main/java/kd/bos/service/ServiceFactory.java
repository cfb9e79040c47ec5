// Stand-in for the host platform's service registry: the module's OrgService, and stand-ins of the permission and code rule services.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.org.api.IOrgService;
import kd.bos.org.service.OrgService;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.service.PermissionServiceImpl;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    /** The one instance of the service, or null for a service that is not here. */
    public static synchronized <T> T getService(Class<T> type) {
        if (SERVICES.isEmpty()) {
            SERVICES.put(IOrgService.class, new OrgService());
            SERVICES.put(PermissionService.class, new PermissionServiceImpl());
            SERVICES.put(ICodeRuleService.class, new CodeRuleServiceImp());
        }
        return type.cast(SERVICES.get(type));
    }
}
