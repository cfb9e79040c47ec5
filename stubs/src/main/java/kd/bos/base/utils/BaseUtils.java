// Stand-in for the host platform's base-data utilities: the error text of an operation result and the enabled languages.
package kd.bos.base.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseUtils {
    /**
     * "" when the operation succeeded; else its message, followed with withDetails by the message of each error,
     * one a line.
     */
    public static String getOperationResultError(OperationResult result, boolean withDetails) {
        if (result != null && result.isSuccess()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        if (result != null && result.getMessage() != null) {
            text.append(result.getMessage());
        }
        if (result != null && withDetails) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                text.append(text.length() == 0 ? "" : "\n").append(info.getMessage());
            }
        }
        return text.length() == 0 ? "Operation failed." : text.toString();
    }

    /** The enabled languages (inte_enabledlanguage): locale key to name. */
    public static Map<String, String> getEnableLangMap() {
        Map<String, String> langs = new LinkedHashMap<>();
        for (DynamicObject lang : QueryServiceHelper.query("inte_enabledlanguage", "number,name", null)) {
            langs.put(lang.getString("number"), lang.getString("name"));
        }
        return langs;
    }
}
