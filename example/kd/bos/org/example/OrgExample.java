/*
 * Runs one pass of the org service end to end. It resets the database and installs a request
 * context for user 10, then adds a root org and two children under it in view 01. It lists the
 * root's subordinates, fires an entity event for the children through the history subscriber, and
 * reads back bos_org_history. The order matters: the children need the root's id and the event
 * needs the children's ids, and add writes each id back into its OrgParam.
 */
package kd.bos.org.example;

import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.org.api.IOrgService;
import kd.bos.org.event.OrgHistoryEventServicePlugin;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Does the host's part once: boots the stand-in database, sets the request context, calls the org
 * service and the org-save event subscriber, and prints what came back.
 */
public class OrgExample {
    public static void main(String[] args) {
        // Raises the root logger to WARNING so that only the printed results show.
        Logger.getLogger("").setLevel(Level.WARNING);
        DB.resetDatabase();
        RequestContext ctx = new RequestContext();
        ctx.setUserId("10");
        // The context is installed before the service is fetched or called, so every call below
        // runs for user 10.
        RequestContext.set(ctx);
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);

        // Parent id 0 gives the group no parent in view 01, the same value OrgLeafUtils skips as a
        // root.
        OrgParam root = newOrg("G", "Group", 0L);
        orgService.add(root);
        System.out.println("root " + root.getNumber() + ": success=" + root.isSuccess() + ", id=" + root.getId());
        // root.getId() is only filled once add has returned, so the children are built after it.
        OrgParam sales = newOrg("S", "Sales", root.getId());
        OrgParam finance = newOrg("F", "Finance", root.getId());
        // The list form adds both children in one call, and each OrgParam still gets its own
        // success flag and id.
        orgService.add(List.of(sales, finance));
        for (OrgParam child : List.of(sales, finance)) {
            System.out.println("child " + child.getNumber() + ": success=" + child.isSuccess() + ", id=" + child.getId());
        }

        // The view is named by its number string, and false is passed as isIncludeCurOrg.
        List<Long> children = orgService.getAllSubordinateOrgs("01", Collections.singletonList(root.getId()), false);
        System.out.println("subordinates of " + root.getId() + " in view 01: " + children);

        EntityEvent event = new EntityEvent();
        // Business keys are the org ids as strings, one per saved org.
        event.setBusinesskeys(List.of(String.valueOf(sales.getId()), String.valueOf(finance.getId())));
        new OrgHistoryEventServicePlugin().handleEvent(event);
        // A null filter reads every history row.
        DynamicObjectCollection history = QueryServiceHelper.query("bos_org_history", "org,number", null);
        System.out.println("org history rows after the save event: " + history.size());
        history.forEach(row -> System.out.println("  org " + row.getLong("org") + " " + row.getString("number")));
    }

    /** An org in view 01 under parentId. */
    private static OrgParam newOrg(String number, String name, long parentId) {
        // Only view 01 is set; OrgDutyView carries the parent id that applies in that view.
        OrgParam param = new OrgParam();
        param.setNumber(number);
        param.setName(name);
        TreeMap<String, OrgDutyView> views = new TreeMap<>();
        views.put("01", new OrgDutyView(parentId));
        param.setMultiViewMap(views);
        return param;
    }
}
