// Stand-in for the host developer portal's cloud service: a form's cloud is the cloud of the form's app.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;

public class BizCloudServiceHelp {
    /** The cloud of the form's app (bos_devportal_bizapp.bizcloud), or null. */
    public static DynamicObject getBizCloudByFormID(String formId) {
        DynamicObject app = BizAppServiceHelp.getBizAppByFormID(formId);
        return app == null ? null : app.getDynamicObject("bizcloud");
    }
}
