/*
 * Drives the org tree control: one method reads and applies the configured node label format, the
 * other finds an org in bos_org_structure and makes a TreeView reveal it. The search runs two
 * queries in order: first the single match, sorted by long number, then the rows of all its
 * superiors in the same view. It expands each superior before focusing and clicking, because the
 * tree can only focus a node whose ancestors have been loaded.
 */
package kd.bos.org.utils;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.TreeView;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织树工具
 */
public class OrgTreeUtils {

    /**
     * 树节点显示格式，{number} 为编码，{name} 为名称; a setting of the org config row, preset "{name}"
     */
    public static String getOrgTreeNodeFormat() {
        return OrgUtils.getOrgConfig("treenodeformat");
    }

    /**
     * Puts number and name in place of {number} and {name} in format; a blank format gives the name.
     */
    public static String formatOrgTreeNodeName(String number, String name, String format) {
        String nodeName = name == null ? "" : name;
        if (StringUtils.isBlank(format)) {
            return nodeName;
        }
        // Example: number "100", name "Sales" and format "{number} {name}" give "100 Sales". A
        // null number with the same format gives " Sales", which is trimmed to "Sales". A format
        // without placeholders comes back unchanged apart from trimming.
        return format.replace("{number}", number == null ? "" : number).replace("{name}", nodeName).trim();
    }

    /**
     * Finds the first org (by long number) of the view (default "01") whose number or name holds the
     * search text, or whose id it is when searchById is set. Its superiors are expanded root first,
     * so that a lazily loaded tree loads the levels down to it; then it is focused, and clicked when
     * clickNode is set. Tree node ids are org ids.
     */
    public static void searchFromLazyOrgTree(OrgTreeSearchParam param) {
        TreeView treeView = param.getTreeView();
        String searchText = param.getSearchText() == null ? "" : param.getSearchText().trim();
        if (treeView == null || searchText.isEmpty()) {
            return;
        }
        QFilter matchFilter;
        if (param.isSearchById()) {
            if (!searchText.matches("\\d+")) {
                return;
            }
            matchFilter = new QFilter("org", QCP.equals, Long.parseLong(searchText));
        } else {
            matchFilter = new QFilter("org.number", "like", "%" + searchText + "%")
                    .or(new QFilter("org.name", "like", "%" + searchText + "%"));
        }
        String viewNumber = StringUtils.isBlank(param.getOrgViewNumber()) ? "01" : param.getOrgViewNumber();
        QFilter[] filters = new QFilter[] { OrgViewUtils.getOrgViewFilter(viewNumber), matchFilter };
        String orgId;
        String longnumber;
        // The query is sorted by long number and limited to one row, so among several matches the
        // earliest long number wins. For example, "01!02" comes before "01!02!05".
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgTreeUtils.searchFromLazyOrgTree", "bos_org_structure",
                "org,longnumber", filters, "longnumber", 1)) {
            if (!ds.hasNext()) {
                return;
            }
            Row row = ds.next();
            orgId = String.valueOf(row.getLong("org"));
            longnumber = row.getString("longnumber");
        }

        // A match at a root has no superiors, so the expand query is skipped and only focus and
        // click remain.
        List<String> superiorLongnumbers = OrgViewUtils.getAllSuperiorLongnumber(longnumber);
        if (!superiorLongnumbers.isEmpty()) {
            QFilter superiorFilter = new QFilter("longnumber", QCP.in, superiorLongnumbers);
            filters = new QFilter[] { OrgViewUtils.getOrgViewFilter(viewNumber), superiorFilter };
            // Sorting by long number makes the expands run parent before child, since a prefix
            // such as "A" sorts ahead of "A!B".
            try (DataSet ds = QueryServiceHelper.queryDataSet("OrgTreeUtils.searchFromLazyOrgTree",
                    "bos_org_structure", "org", filters, "longnumber")) {
                for (Row row : ds) {
                    treeView.expand(String.valueOf(row.getLong("org")));
                }
            }
        }
        treeView.focusNode(orgId);
        if (param.isClickNode()) {
            treeView.clickNode(orgId);
        }
    }
}
