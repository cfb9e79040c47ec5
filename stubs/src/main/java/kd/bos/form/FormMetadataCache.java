// Stand-in for the host platform's form metadata cache: form configurations and the form operation web API.
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;

public class FormMetadataCache {
    /** The form of an entity; an unknown entity fails here. */
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(EntityMetadataCache.getDataEntityType(formId).getName());
    }

    /** The web API of an operation; it runs as OperationServiceHelper.executeOperate does. */
    public static AbstractOperateWebApi getFormOperationApi(String entityTypeId, String operationKey) {
        return new AbstractOperateWebApi(operationKey) {
        };
    }
}
