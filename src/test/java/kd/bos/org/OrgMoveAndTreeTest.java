/*
 * Tests moving an org within a single view, reading org tree data and node maps, and searching a
 * lazily loaded tree, all through the org service. addTree builds the same four-org tree in views
 * 01 and 15 before each test and clears the executed-operation log, so operation assertions see
 * only what the test triggers. parentOf reads t_org_structure directly to confirm what move
 * stored. The search helper builds the parameter map that the list-view and form-view searches
 * read, and the tests then inspect the TreeView it was given for expanded, focused and clicked
 * nodes.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Moving an org, org tree data and search in a lazily loaded tree through IOrgService.
 */
class OrgMoveAndTreeTest extends OrgTestBase {
    /**
     * These ids are reassigned by addTree before every test.
     */
    private long r;
    private long a;
    private long b;
    private long c;

    /** Root R with children A (Alpha) and B (Beta), and C (Gamma) under A, in views 01 and 15. */
    @BeforeEach
    void addTree() {
        r = add(newOrg("R", "Root", 0, "01", "15"));
        a = add(newOrg("A", "Alpha", r, "01", "15"));
        b = add(newOrg("B", "Beta", r, "01", "15"));
        c = add(newOrg("C", "Gamma", a, "01", "15"));
        // The tree's own add operations are cleared here, so each test sees only the operations it
        // triggers.
        OperationServiceHelper.getExecutedOperations().clear();
    }

    /** The stored parent of the org in the view. */
    private static long parentOf(long orgId, long viewId) {
        // Reads the stored row itself instead of using the service, so the assertions check what
        // move actually wrote; the org must have a row in the view.
        try (DataSet ds = DB.queryDataSet("", DBRoute.basedata,
                "SELECT fparentid FROM t_org_structure WHERE forgid = ? AND fviewid = ?", new Object[] {orgId, viewId})) {
            return ds.next().getLong("fparentid");
        }
    }

    private static List<Long> ids(List<DynamicObject> orgs) {
        List<Long> ids = new ArrayList<>();
        orgs.forEach(org -> ids.add(org.getLong("id")));
        return ids;
    }

    private static List<Object> nodeIds(List<Map<String, Object>> nodes) {
        List<Object> ids = new ArrayList<>();
        nodes.forEach(node -> ids.add(node.get("id")));
        return ids;
    }

    /**
     * Extra options alternate key and value, so an odd count or a non-String key fails.
     */
    private static Map<String, Object> search(Object view, TreeView treeView, String text, Object... options) {
        Map<String, Object> param = new HashMap<>();
        param.put("view", view);
        param.put("treeView", treeView);
        param.put("searchText", text);
        for (int i = 0; i < options.length; i += 2) {
            param.put((String) options[i], options[i + 1]);
        }
        return param;
    }

    @Test
    void moveChangesTheParentInTheGivenViewOnly() {
        assertEquals(List.of(), orgService.getAllSubordinateOrgs("15", List.of(b), false));
        assertEquals(List.of(r, a), orgService.getAllSuperiorOrgs("15", c));
        // The arguments are view, org, current parent and new parent: A moves from R to B in view
        // 15 only.
        orgService.move(15L, a, r, b);
        assertEquals(b, parentOf(a, 15L));
        assertEquals(r, parentOf(a, 1L));
        assertEquals(a, parentOf(c, 15L));
        // The single update carries only A's id. C keeps A as its parent, yet its superiors change
        // because A moved.
        assertEquals(List.of(a), OperationServiceHelper.getExecutedOperations().get(0).get("ids"));
        // A's subtree moves with it in view 15 only.
        assertEquals(Set.of(a, c), Set.copyOf(orgService.getAllSubordinateOrgs("15", List.of(b), false)));
        assertEquals(List.of(r, b, a), orgService.getAllSuperiorOrgs("15", c));
        assertEquals(List.of(r, a), orgService.getAllSuperiorOrgs("01", c));

        // Unknown view 999 throws with code M00016, and A's view-15 parent stays B.
        KDBizException unknownView = assertThrows(KDBizException.class, () -> orgService.move(999L, a, b, r));
        assertTrue(unknownView.getMessage().startsWith("M00016"), unknownView.getMessage());
        assertEquals(b, parentOf(a, 15L));
    }

    @Test
    void moveChecksTheViewAndSkipsOrFailsQuietly() {
        // View 0 throws with code M00002 before any move is attempted.
        KDBizException noView = assertThrows(KDBizException.class, () -> orgService.move(0L, c, a, b));
        assertTrue(noView.getMessage().startsWith("M00002"), noView.getMessage());
        // Same parent: nothing runs. Unknown new parent: the update fails on its param, which
        // move does not hand back, and the row stays.
        orgService.move(1L, c, a, a);
        assertTrue(OperationServiceHelper.getExecutedOperations().isEmpty());
        // 999 is no org; the call does not throw, and C's view-1 parent stays A.
        orgService.move(1L, c, a, 999L);
        assertEquals(a, parentOf(c, 1L));
    }

    @Test
    void treeDataOfTheDefaultViewOfAType() {
        // The expected order is R, A, B, C, and the filter on org keeps only A and C in that
        // order.
        assertEquals(List.of(r, a, b, c), ids(orgService.getAllData("01", 10L, 0L, null)));
        assertEquals(List.of(a, c),
            ids(orgService.getAllData("01", 10L, 0L, new QFilter[] {new QFilter("org", "in", List.of(a, c))})));
        assertEquals(r, orgService.getTreeRootData("15", 10L, 0L, null).getLong("id"));
        assertEquals(List.of(a, b), ids(orgService.getChildrenData("01", 10L, 0L, null, r)));

        // Unknown view "99" yields an empty list and a null root; an unknown parent has no
        // children.
        assertTrue(orgService.getAllData("99", 10L, 0L, null).isEmpty());
        assertNull(orgService.getTreeRootData("99", 10L, 0L, null));
        assertTrue(orgService.getChildrenData("01", 10L, 0L, null, 999L).isEmpty());
    }

    @Test
    void treeNodeMapsAsDataOrAsTreeNodes() {
        OrgTreeParam param = new OrgTreeParam();
        // A param with no view or id still returns the root, with long number "R", and it is not a
        // leaf.
        Map<String, Object> root = orgService.getTreeRootNodeMapById(param);
        assertEquals(r, root.get("id"));
        assertEquals(List.of("R", false), List.of(root.get("longnumber"), root.get("isleaf")));
        param.setOrgViewType("15");
        param.setId(r);
        List<Map<String, Object>> rootChildren = orgService.getTreeChildrenMap(param);
        assertEquals(List.of(a, b), nodeIds(rootChildren));
        // A has C below it, so it is not a leaf; B is.
        assertEquals(List.of(false, true), List.of(rootChildren.get(0).get("isleaf"), rootChildren.get(1).get("isleaf")));
        param.setFilter(new QFilter("org", "!=", a));
        assertEquals(List.of(b), nodeIds(orgService.getTreeChildrenMap(param)));

        // In tree-node mode each result carries its data map under "data", with ids and parentid
        // as strings and the name as text.
        param.setReturnTreeNodeOrMap(true);
        param.setFilter(null);
        param.setId(a);
        Map<String, Object> node = (Map<String, Object>) orgService.getTreeRootNodeMapById(param).get("data");
        assertEquals(String.valueOf(a), node.get("id"));
        assertEquals(String.valueOf(r), node.get("parentid"));
        assertEquals("Alpha", node.get("text"));
        List<Map<String, Object>> children =
            (List<Map<String, Object>>) orgService.getTreeChildrenMap(param).get(0).get("data");
        assertEquals(List.of(String.valueOf(c)), nodeIds(children));
        assertEquals(true, children.get(0).get("isleaf"));

        param.setId(999L);
        // For an unknown id, the map is still returned but its data is null; a null param gives
        // null or an empty list.
        assertNull(orgService.getTreeRootNodeMapById(param).get("data"));
        assertNull(orgService.getTreeRootNodeMapById(null));
        assertTrue(orgService.getTreeChildrenMap(null).isEmpty());
    }

    @Test
    void formatOrgTreeNodeNameFillsTheFormat() {
        assertEquals("Alpha", orgService.formatOrgTreeNodeName("A", "Alpha"));
        assertEquals("A Alpha", orgService.formatOrgTreeNodeName("A", "Alpha", "{number} {name}"));
        // A blank format falls back to the name alone, the same as the default "{name}".
        assertEquals("Alpha", orgService.formatOrgTreeNodeName("A", "Alpha", " "));
    }

    @Test
    void lazyTreeSearchExpandsTheSuperiorsAndFocusesTheFirstMatch() {
        TreeView listTree = new TreeView();
        // "amm" matches Gamma, so C's superiors R and A are expanded in root-first order, and
        // clickNode also marks C as clicked.
        orgService.listViewLazyLoadTreeSearch(search(new ListView(), listTree, "amm", "clickNode", true));
        assertEquals(List.of(String.valueOf(r), String.valueOf(a)), listTree.getExpandedNodeIds());
        assertEquals(String.valueOf(c), listTree.getFocusedNodeId());
        assertEquals(String.valueOf(c), listTree.getClickedNodeId());

        TreeView formTree = new TreeView();
        // searchById looks up B by its id in view 15, so only R is expanded. Without clickNode, no
        // node is clicked.
        orgService.formViewLazyLoadTreeSearch(search(new IFormView() { }, formTree, String.valueOf(b),
            "searchById", true, "viewNumber", "15"));
        assertEquals(List.of(String.valueOf(r)), formTree.getExpandedNodeIds());
        assertEquals(String.valueOf(b), formTree.getFocusedNodeId());
        assertNull(formTree.getClickedNodeId());

        TreeView untouched = new TreeView();
        // A search with no match, a null view or a null param leaves the tree unchanged.
        orgService.listViewLazyLoadTreeSearch(search(new ListView(), untouched, "nobody"));
        orgService.formViewLazyLoadTreeSearch(search(null, untouched, "B", "searchById", true));
        orgService.listViewLazyLoadTreeSearch(null);
        assertTrue(untouched.getExpandedNodeIds().isEmpty());
        assertNull(untouched.getFocusedNodeId());
    }
}
