/*
 * Reads one level of an org view's structure tree. Each public method picks a row filter (the node
 * itself, or the rows whose parent is the node), and a shared query adds the view filter and the
 * caller's filter, then maps each row either to a data map or to a tree-node map. Root lookups
 * take only the first row by longnumber, and child lookups take all rows in the structure sort
 * order. The DataSet is closed after each query.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织树构建：param.id 的节点（为 0 时取视图根节点）及其直接下级，数据来自视图的组织架构
 */
public class OrgTreeBuilder {

    /**
     * number and name are aliased from the org reference so that the rows can read them by these
     * short names.
     */
    private static final String SELECT_FIELDS = "org,parent,isleaf,longnumber,org.number number,org.name name";

    private final OrgTreeParam param;

    public OrgTreeBuilder(OrgTreeParam param) {
        this.param = param;
    }

    /**
     * The node as data: id, parentid (Long), number, name, longnumber and isleaf; null when absent.
     */
    public Map<String, Object> buildRootNode() {
        // Top 1 by longnumber: with id 0 several rows may have parent 0, and the one with the
        // smallest longnumber is taken.
        List<Map<String, Object>> nodes = query(getRootFilter(), "longnumber", 1, false);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /**
     * The node as a tree node: id, parentid (Strings), text and isleaf; null when absent.
     */
    public Map<String, Object> buildRootTreeNode() {
        List<Map<String, Object>> nodes = query(getRootFilter(), "longnumber", 1, true);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /**
     * The direct children of the node as data.
     */
    public List<Map<String, Object>> build() {
        // -1 means no row limit, so query uses the overload without a top count.
        return query(getChildrenFilter(), OrgUtils.getOrgStructureSortFields(), -1, false);
    }

    /**
     * The direct children of the node as tree nodes.
     */
    public List<Map<String, Object>> buildTreeNodes() {
        return query(getChildrenFilter(), OrgUtils.getOrgStructureSortFields(), -1, true);
    }

    private QFilter getRootFilter() {
        if (param.getId() == 0L) {
            return new QFilter("parent", QCP.equals, 0L);
        }
        return new QFilter("org", QCP.equals, param.getId());
    }

    private QFilter getChildrenFilter() {
        return new QFilter("parent", QCP.equals, param.getId());
    }

    private List<Map<String, Object>> query(QFilter nodeFilter, String orderBy, int top, boolean isTreeNode) {
        String viewNumber = StringUtils.isBlank(param.getOrgViewType()) ? "01" : param.getOrgViewType();
        QFilter[] filters = new QFilter[] { OrgViewUtils.getOrgViewFilter(viewNumber), nodeFilter, param.getFilter() };
        List<Map<String, Object>> nodes = new ArrayList<>();
        // The try-with-resources closes the DataSet even if converting a row throws.
        try (DataSet ds = top > 0
                ? QueryServiceHelper.queryDataSet("OrgTreeBuilder.query", "bos_org_structure", SELECT_FIELDS, filters,
                        orderBy, top)
                : QueryServiceHelper.queryDataSet("OrgTreeBuilder.query", "bos_org_structure", SELECT_FIELDS, filters,
                        orderBy)) {
            for (Row row : ds) {
                nodes.add(isTreeNode ? toTreeNode(row) : toDataNode(row));
            }
        }
        return nodes;
    }

    private Map<String, Object> toDataNode(Row row) {
        Map<String, Object> node = new HashMap<>(8);
        node.put("id", row.getLong("org"));
        // For the root row this is 0, as the root filter selects parent equal to 0.
        node.put("parentid", row.getLong("parent"));
        node.put("number", row.getString("number"));
        node.put("name", row.getString("name"));
        node.put("longnumber", row.getString("longnumber"));
        node.put("isleaf", row.getBoolean("isleaf"));
        return node;
    }

    private Map<String, Object> toTreeNode(Row row) {
        Map<String, Object> node = new HashMap<>(4);
        node.put("id", String.valueOf(row.getLong("org")));
        node.put("parentid", String.valueOf(row.getLong("parent")));
        // text is the number and name formatted with the configured node format, which is read
        // again for every row.
        node.put("text", OrgTreeUtils.formatOrgTreeNodeName(row.getString("number"), row.getString("name"),
                OrgTreeUtils.getOrgTreeNodeFormat()));
        node.put("isleaf", row.getBoolean("isleaf"));
        return node;
    }
}
