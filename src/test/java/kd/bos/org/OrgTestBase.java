package kd.bos.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.cache.BaseOrgCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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

    /** Long number, full name and level of each org added through {@link #add}, by id. */
    private final Map<Long, Object[]> paths = new HashMap<>();

    /**
     * A param for a new org in the given views, each under parentId (0 for a root). The structure
     * fields that the host's save plug-in would derive (long number, full name, level) are handed
     * in through each view's property map, built from the parent added through {@link #add}.
     */
    protected OrgParam newOrg(String number, String name, long parentId, String... views) {
        Object[] parent = paths.get(parentId);
        String longNumber = parent == null ? number : parent[0] + "!" + number;
        String fullname = parent == null ? name : parent[1] + "_" + name;
        int level = parent == null ? 1 : (Integer) parent[2] + 1;
        OrgParam param = new OrgParam();
        param.setNumber(number);
        param.setName(name);
        TreeMap<String, OrgDutyView> viewMap = new TreeMap<>();
        for (String view : views) {
            OrgDutyView dutyView = new OrgDutyView(parentId);
            dutyView.setPropertyMap(new HashMap<>(Map.of("longnumber", longNumber, "fullname", fullname,
                "level", level)));
            viewMap.put(view, dutyView);
        }
        param.setMultiViewMap(viewMap);
        return param;
    }

    /** Adds one org through IOrgService.add and returns its id (0 when it failed). */
    protected long add(OrgParam param) {
        orgService.add(param);
        if (!param.isSuccess()) {
            return 0L;
        }
        Map<String, Object> props = param.getMultiViewMap().firstEntry().getValue().getPropertyMap();
        paths.put(param.getId(), new Object[] {props.get("longnumber"), props.get("fullname"), props.get("level")});
        return param.getId();
    }

    /** Rows of a raw select, each as its selected columns joined by ",". */
    protected static List<String> selectRows(String sql, Object... params) {
        String[] cols = sql.substring(7, sql.indexOf(" from ")).split(", ");
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.basedata, sql, params)) {
            for (Row row : ds) {
                StringJoiner joiner = new StringJoiner(",");
                for (String col : cols) {
                    joiner.add(row.getString(col));
                }
                rows.add(joiner.toString());
            }
        }
        return rows;
    }
}
