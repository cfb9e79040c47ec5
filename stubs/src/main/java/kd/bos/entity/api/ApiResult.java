// Stand-in for the host platform's web API result: the data returned, or a failure message.
package kd.bos.entity.api;

public class ApiResult {

    private final Object data;
    private final String message;

    public ApiResult(Object data, String message) {
        this.data = data;
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
