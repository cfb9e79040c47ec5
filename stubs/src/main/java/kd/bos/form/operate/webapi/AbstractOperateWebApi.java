// Stand-in for the host platform's form operation web API: runs the operation on the data pack's "ids" as OperationServiceHelper.executeOperate does, and returns its OperationResult as the data.
package kd.bos.form.operate.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class AbstractOperateWebApi {
    private final String operationKey;
    private String entityNumber;
    private JSONObject dataPack;

    protected AbstractOperateWebApi(String operationKey) {
        this.operationKey = operationKey;
    }

    public void initialize(String entityNumber, JSONObject dataPack) {
        this.entityNumber = entityNumber;
        this.dataPack = dataPack;
    }

    public ApiResult execute() {
        JSONArray ids = dataPack == null ? null : dataPack.getJSONArray("ids");
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityNumber,
                ids == null ? new Object[0] : ids.toArray(), null);
        return new ApiResult(result, result.getMessage());
    }
}
