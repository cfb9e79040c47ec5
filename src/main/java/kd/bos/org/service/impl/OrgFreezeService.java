/*
 * Holds a parameter list and passes it to OrgServiceOperationImpl for freeze or unfreeze, creating
 * a new operation object on every call so nothing carries over between calls.
 */
package kd.bos.org.service.impl;

import java.util.List;

import kd.bos.org.model.OrgParam;
import kd.bos.org.service.OrgServiceOperationImpl;

/**
 * 组织冻结服务。
 * 
 *
 */
public class OrgFreezeService {

    /**
     * 组织参数模型
     */
    private final List<OrgParam> orgParamList;

    /**
     * 构建方法
     * 
     * @param orgParamList 组织参数集合
     */
    public OrgFreezeService(List<OrgParam> orgParamList) {
        // The list is kept by reference and passed unchanged to each operation.
        this.orgParamList = orgParamList;
    }

    /**
     * 冻结
     */
    public void freeze() {
        OrgServiceOperationImpl orgServiceOperation = new OrgServiceOperationImpl(this.orgParamList);
        orgServiceOperation.freeze();
    }

    /**
     * 解冻
     */
    public void unFreeze() {
        OrgServiceOperationImpl orgServiceOperation = new OrgServiceOperationImpl(this.orgParamList);
        orgServiceOperation.unFreeze();
    }

}
