// Stand-in for the host platform's operation option: string variables handed to an operation.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public String getVariableValue(String key, String defaultValue) {
        String value = variables.get(key);
        return value == null ? defaultValue : value;
    }

    /** All variables, in the order they were set (for the operation stand-in to log). */
    public Map<String, String> getVariables() {
        return variables;
    }
}
