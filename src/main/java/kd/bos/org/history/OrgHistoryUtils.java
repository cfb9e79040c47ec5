/*
 * Copies the current rows of orgs and their structure rows into history entities. saveOrgHistory
 * loads the bos_org rows by id, converts and saves them, then snapshots the structure rows. The
 * structure variants can narrow to one view and mark the copies as deleted. Every path but save
 * ends in toHistory, which gives each copy a new id, points it back at its source row and stamps a
 * shared save time.
 */
package kd.bos.org.history;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.service.common.OrgManagerUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组织历史：将组织（bos_org_history）及组织架构（bos_org_structure_history）的当前数据另存为一行历史，记下保存时间
 */
public class OrgHistoryUtils {

    private static final String ORG_FIELDS = "id,number,name,enable,orgpattern";
    private static final String STRUCTURE_FIELDS = "id,org,view,parent,longnumber,fullname,level,isleaf,enable,isfreeze,ishr";

    /**
     * 保存组织历史数据及其链接数据，同 OrgManagerUtils.saveHistory（独立事务）
     */
    public static void save(List<Long> orgIds) {
        OrgManagerUtils.saveHistory(orgIds);
    }

    /**
     * Saves the orgs and their structure rows in every view.
     */
    public static void saveOrgHistory(List<Long> orgIds) {
        // An empty list, as Utils.isListEmpty judges it, stops here before any query.
        if (Utils.isListEmpty(orgIds)) {
            return;
        }
        QFilter[] filters = new QFilter[] { new QFilter("id", QCP.in, orgIds) };
        DynamicObject[] orgObjs = BusinessDataServiceHelper.load("bos_org", ORG_FIELDS, filters);
        // The org copies and the structure copies are saved in two separate calls, orgs first.
        SaveServiceHelper.save(toHistory(orgObjs, "bos_org_history", "org", ORG_FIELDS));
        saveOrgStructureHistory(orgIds);
    }

    /**
     * Saves the structure rows of the orgs in every view.
     */
    public static void saveOrgStructureHistory(List<Long> orgIds) {
        saveOrgStructureHistory(null, orgIds, false);
    }

    /**
     * Saves the structure rows of the orgs in the view; a blank view means every view.
     */
    public static void saveOrgStructureHistory(String orgViewNumber, List<Long> orgIds) {
        saveOrgStructureHistory(orgViewNumber, orgIds, false);
    }

    /**
     * Saves the structure rows that are about to be deleted, marked isdelete; call it before the
     * delete.
     */
    public static void saveOrgStructureDeleteHistory(String orgViewNumber, List<Long> orgIds) {
        saveOrgStructureHistory(orgViewNumber, orgIds, true);
    }

    /**
     * All three public structure variants meet here; isDelete changes only the flag written on
     * each copy.
     */
    private static void saveOrgStructureHistory(String orgViewNumber, List<Long> orgIds, boolean isDelete) {
        if (Utils.isListEmpty(orgIds)) {
            return;
        }
        QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
        // Example: a null or blank view loads every structure row of the orgs, while view "01"
        // adds OrgViewUtils' view filter so only that view's rows are copied.
        QFilter[] filters = StringUtils.isBlank(orgViewNumber) ? new QFilter[] { orgFilter }
                : new QFilter[] { orgFilter, OrgViewUtils.getOrgViewFilter(orgViewNumber) };
        DynamicObject[] structureObjs = BusinessDataServiceHelper.load("bos_org_structure", STRUCTURE_FIELDS, filters);
        DynamicObject[] historyObjs = toHistory(structureObjs, "bos_org_structure_history", "structure",
                STRUCTURE_FIELDS);
        for (DynamicObject historyObj : historyObjs) {
            // STRUCTURE_FIELDS has no isdelete, so the flag is set after conversion; a plain
            // snapshot writes false.
            historyObj.set("isdelete", isDelete);
        }
        SaveServiceHelper.save(historyObjs);
    }

    /**
     * One new history row per object: its pk in sourceField, the fields but id, and savetime.
     */
    private static DynamicObject[] toHistory(DynamicObject[] objs, String historyEntity, String sourceField,
            String fields) {
        // With no source rows the result is an empty array, and callers still pass it on to save.
        if (objs == null || objs.length == 0) {
            return new DynamicObject[0];
        }
        // One id per source row is reserved in a single batch, in the same order as objs.
        long[] ids = ORM.create().genLongIds(historyEntity, objs.length);
        String[] fieldNames = fields.split(",");
        // One timestamp for the whole batch, so rows saved together share a savetime.
        Date saveTime = new Date();
        DynamicObject[] historyObjs = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            DynamicObject historyObj = BusinessDataServiceHelper.newDynamicObject(historyEntity);
            historyObj.set("id", ids[i]);
            // The source pk goes into sourceField ("org" or "structure"), and id is skipped below
            // so the copy keeps its new id. Example: ORG_FIELDS copies number, name, enable and
            // orgpattern, and sets org to the source id.
            historyObj.set(sourceField, objs[i].getPkValue());
            for (String fieldName : fieldNames) {
                if (!"id".equals(fieldName)) {
                    historyObj.set(fieldName, objs[i].get(fieldName));
                }
            }
            historyObj.set("savetime", saveTime);
            historyObjs[i] = historyObj;
        }
        return historyObjs;
    }
}
