/*
 * Sets up each test with an emptied database, no cached root org, an empty list of executed
 * operations and a request context for user "10", then takes IOrgService from ServiceFactory.
 * newOrg builds an OrgParam that hangs every view under the same parent. add sends that param
 * through the service and reads the id back from it. selectRows reads raw rows as comma-joined
 * text. Subclasses may call add only after startHost has run, because orgService is assigned
 * there.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.List;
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
        // The root org id is held statically, so it has to be cleared along with the database or
        // it would outlive this test.
        BaseOrgCache.putRootOrg(null);
        OperationServiceHelper.getExecutedOperations().clear();
        RequestContext ctx = new RequestContext();
        // User "10" reappears as the creator id 10 on orgs built by OrgManagerUtils.genOrgUnit.
        ctx.setUserId("10");
        RequestContext.set(ctx);
        orgService = ServiceFactory.getService(IOrgService.class);
    }

    /** A param for a new org in the given views, each under parentId (0 for a root). */
    protected OrgParam newOrg(String number, String name, long parentId, String... views) {
        OrgParam param = new OrgParam();
        param.setNumber(number);
        param.setName(name);
        // The TreeMap keeps the views ordered by view number. A view named twice keeps one entry,
        // and no views gives an empty map.
        TreeMap<String, OrgDutyView> viewMap = new TreeMap<>();
        for (String view : views) {
            viewMap.put(view, new OrgDutyView(parentId));
        }
        param.setMultiViewMap(viewMap);
        return param;
    }

    /** Adds one org through IOrgService.add and returns its id (0 when it failed). */
    protected long add(OrgParam param) {
        orgService.add(param);
        // The service reports through the param rather than a return value, so both success and id
        // are read back from it.
        return param.isSuccess() ? param.getId() : 0L;
    }

    /** Rows of a raw select, each as its selected columns joined by ",". */
    protected static List<String> selectRows(String sql, Object... params) {
        // Column names are cut from the SQL text: everything between the leading "select " (7
        // characters) and the first " from ", split on ", ". For example, "select fid, fname from
        // t" gives [fid, fname]. The statement must list plain column names separated by a comma
        // and one space, or the names will not match the row's fields.
        String[] cols = sql.substring(7, sql.indexOf(" from ")).split(", ");
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the data set even when reading a row throws.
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
