/*
 * Blocks removing an organization from a set of control views while a base-data control strategy
 * still names it as a create org on an entry row for one of those views. It returns a localized
 * message that names the first matching view and base data, or an empty string when no such
 * reference is found.
 */
package kd.bos.org.service;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BDCtrlStrategeDutyChecker implements IOrgBizChecker {
    private static final Log log = LogFactory.getLog(BDCtrlStrategeDutyChecker.class);
    private static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";
    private static final String ENTITY_DEF_BDCTRLSTRTGY = "bd_bddefctrlstrtgy";
    /**
     * Passed as the resource group to ResManager.loadKDString when loading the message text.
     */
    private static final String SYSTEM_TYPE = "bos-mservice-org";

    @Override
    public String batchCheckBizClear(long orgId, List<String> viewNumberList) {
        String selectFields = "basedataview.ctrlview.name,basedataview.basedata.name";

        // 检验是否有组织被基础数据管控策略引用
        QFilter basedataviewFilter = new QFilter("basedataview.ctrlview.number", "in", viewNumberList);
        QFilter orgFilter = new QFilter("entryentity.createorg", "=", orgId);
        QFilter[] filters = new QFilter[] {basedataviewFilter, orgFilter};

        // try-with-resources closes the DataSet on every path, including the early return from
        // inside the loop.
        try (DataSet ds = ORM.create().queryDataSet(BDCtrlStrategeDutyChecker.class.getName(),
            ENTITY_BDCTRLSTRTGY, selectFields, filters)) {
            for (Row row : ds) {
                String viewName = row.getString("basedataview.ctrlview.name");
                String basedataName = row.getString("basedataview.basedata.name");
                // Rows lacking either name are skipped. So a reference whose names are empty does
                // not block removal, and the method falls through to an empty string.
                if (StringUtils.isNotEmpty(viewName) && StringUtils.isNotEmpty(basedataName)) {
                    return String.format(
                        ResManager.loadKDString("组织从“%1$s”中移除失败，“基础数据管控策略”中的“%2$s”引用了组织。",
                            "BDCtrlStrategeDutyChecker_1", SYSTEM_TYPE),
                        viewName,
                        basedataName);
                }
            }
        }
        return "";
    }
}
