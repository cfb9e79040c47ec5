// Stand-in for the host developer portal's app service: a form's app is the bos_devportal_bizapp row its form metadata names.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    /** The app of the form (bos_formmeta.bizapp), or null when the form or its app is not found. */
    public static DynamicObject getBizAppByFormID(String formId) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizapp",
                new QFilter[]{new QFilter("id", "=", formId)});
        Object appId = form == null ? null : form.get("bizapp");
        return appId == null || "".equals(appId) ? null : BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp");
    }
}
