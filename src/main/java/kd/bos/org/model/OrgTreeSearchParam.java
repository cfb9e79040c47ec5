/*
 * Bundles the input of a search in a lazily loaded org tree: the tree control, the list view or
 * the form view that owns it, the text to find, and for the form view the view number and the
 * cache key of the root node. Each constructor fills one of the two owner views and leaves the
 * other null. clickNode and searchById start false and change the search only when set.
 */
package kd.bos.org.model;

import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;

/**
 * Search inside a lazily loaded org tree of a list view or a form view
 * (kd.bos.org.utils.OrgTreeUtils.searchFromLazyOrgTree).
 */
public class OrgTreeSearchParam {
    private TreeView treeView;
    /**
     * The list view, or null for a form view.
     */
    private ListView listView;
    /**
     * The form view, or null for a list view.
     */
    private IFormView formView;
    private String searchText;
    /**
     * 视图方案编码
     */
    private String orgViewNumber;
    /**
     * Cache key of the tree's root node.
     */
    private String rootNodeCacheKey;
    /**
     * Click the found node after focusing it.
     */
    private boolean clickNode;
    /**
     * The search text is an org id, not a number or name.
     */
    private boolean searchById;

    /**
     * List-view form: formView, orgViewNumber and rootNodeCacheKey stay null until their setters
     * are called.
     */
    public OrgTreeSearchParam(TreeView treeView, ListView listView, String searchText) {
        this.treeView = treeView;
        this.listView = listView;
        this.searchText = searchText;
    }

    /**
     * Form-view form: listView stays null and has no setter, so this param cannot be switched to
     * the list-view form later.
     */
    public OrgTreeSearchParam(TreeView treeView, IFormView formView, String searchText, String orgViewNumber,
        String rootNodeCacheKey) {
        this.treeView = treeView;
        this.formView = formView;
        this.searchText = searchText;
        this.orgViewNumber = orgViewNumber;
        this.rootNodeCacheKey = rootNodeCacheKey;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public void setTreeView(TreeView treeView) {
        this.treeView = treeView;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public void setRootNodeCacheKey(String rootNodeCacheKey) {
        this.rootNodeCacheKey = rootNodeCacheKey;
    }

    public boolean isClickNode() {
        return clickNode;
    }

    public void setClickNode(boolean clickNode) {
        this.clickNode = clickNode;
    }

    public boolean isSearchById() {
        return searchById;
    }

    /**
     * When true, text such as "12345" is matched as the org with id 12345, not as an org whose
     * number or name is "12345".
     */
    public void setSearchById(boolean searchById) {
        this.searchById = searchById;
    }
}
