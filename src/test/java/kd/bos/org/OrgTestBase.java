package kd.bos.org;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.base.cache.BaseOrgCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Plays the host for every test: a fresh database, a request context and the org service as the
 * host gets it.
 */
public abstract class OrgTestBase {
    protected IOrgService orgService;

    @BeforeEach
    void startHost() {
        DB.resetDatabase();
        BaseOrgCache.putRootOrg(null);
        OperationServiceHelper.getExecutedOperations().clear();
        RequestContext ctx = new RequestContext();
        ctx.setUserId("10");
        RequestContext.set(ctx);
        orgService = (IOrgService) ServiceFactory.getService(IOrgService.class);
    }

    /**
     * A param for a new org in the given views, each under parentId. The structure fields that the
     * host's save plug-in would derive (long number, full name, level) are handed in through the
     * view's property map.
     */
    protected static OrgParam newOrg(String number, String name, long parentId, String parentLongNumber,
                                     String... views) {
        OrgParam param = new OrgParam();
        param.setNumber(number);
        param.setName(name);
        TreeMap<String, OrgDutyView> viewMap = new TreeMap<>();
        for (String view : views) {
            OrgDutyView dutyView = new OrgDutyView(parentId);
            dutyView.setPropertyMap(new TreeMap<>(Map.of("longnumber",
                parentLongNumber == null ? number : parentLongNumber + "!" + number,
                "level", parentLongNumber == null ? 1 : parentLongNumber.split("!").length + 1)));
            viewMap.put(view, dutyView);
        }
        param.setMultiViewMap(viewMap);
        return param;
    }

    /** Adds one org through IOrgService.add and returns its id (0 when it failed). */
    protected long add(OrgParam param) {
        orgService.add(param);
        return param.isSuccess() ? param.getId() : 0L;
    }
}
