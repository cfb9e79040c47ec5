/*
 * Carries the input for one tree level: which view, which node, an optional extra row filter, and
 * whether the output takes the tree-node form or the data-map form.
 */
package kd.bos.org.model;

import kd.bos.orm.query.QFilter;

/**
 * Parameters for building an org tree (kd.bos.org.utils.OrgTreeBuilder).
 */
public class OrgTreeParam {
    /**
     * 视图方案编码
     */
    private String orgViewType;
    /**
     * The org of the node: the root node for the root, the parent node for its children.
     */
    private long id;
    /**
     * Extra condition on bos_org_structure rows; may be null.
     */
    private QFilter filter;
    /**
     * True: tree node objects under "data"; false: maps.
     */
    private boolean returnTreeNodeOrMap;

    public String getOrgViewType() {
        return orgViewType;
    }

    /**
     * When blank, OrgTreeBuilder uses the view number "01" in its place.
     */
    public void setOrgViewType(String orgViewType) {
        this.orgViewType = orgViewType;
    }

    public long getId() {
        return id;
    }

    /**
     * 0 makes OrgTreeBuilder take as root a row whose parent is 0; any other value selects that
     * org's row, and its children are the rows whose parent is this id.
     */
    public void setId(long id) {
        this.id = id;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public boolean isReturnTreeNodeOrMap() {
        return returnTreeNodeOrMap;
    }

    public void setReturnTreeNodeOrMap(boolean returnTreeNodeOrMap) {
        this.returnTreeNodeOrMap = returnTreeNodeOrMap;
    }
}
