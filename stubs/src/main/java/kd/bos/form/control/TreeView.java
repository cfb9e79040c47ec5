// Stand-in for the host UI's tree control: records the nodes expanded, focused and clicked on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

/**
 * Node ids are the ids the tree's nodes carry. Nothing is drawn; the getters tell what was done.
 */
public class TreeView {

    private final List<String> expandedNodeIds = new ArrayList<>();
    private String focusedNodeId;
    private String clickedNodeId;

    /** Expands the node; a lazily loaded tree loads its children then. */
    public void expand(String nodeId) {
        expandedNodeIds.add(nodeId);
    }

    /** Selects the node and scrolls it into sight. */
    public void focusNode(String nodeId) {
        focusedNodeId = nodeId;
    }

    /** Clicks the node, as a user would. */
    public void clickNode(String nodeId) {
        clickedNodeId = nodeId;
    }

    public List<String> getExpandedNodeIds() {
        return expandedNodeIds;
    }

    public String getFocusedNodeId() {
        return focusedNodeId;
    }

    public String getClickedNodeId() {
        return clickedNodeId;
    }
}
