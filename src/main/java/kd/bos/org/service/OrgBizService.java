/*
 * Adds organizations to the base data control strategies of a view scheme by logging the request
 * and handing the work to a thread pool. The caller does not wait for the update to finish.
 */
package kd.bos.org.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 组织业务处理服务类
 */
public class OrgBizService {
	private static final Log logger = LogFactory.getLog(OrgBizService.class);

	/**
	 * 异步将组织加入基础数据管控策略
	 *
	 * @param orgViewId 视图方案ID
	 * @param orgIds    组织ID
	 */
	public void addOrgToBaseDataControlStrategy(Long orgViewId, List<Long> orgIds) {
		// orgIds must not be null, because toArray is called on it for the log text.
		logger.info(String.format("执行组织管控策略更新：视图方案[%s]的[%s]。", orgViewId, Arrays.toString(orgIds.toArray(new Long[orgIds.size()]))));
		// The lambda captures orgViewId and the same orgIds list reference, so the handler runs
		// later on a pool thread under the given task name.
		ThreadPools.executeOnceIncludeRequestContext("addOrgToBaseDataControlStrategy", () -> BaseDataServiceHelper.orgAddnewHandler(orgViewId, orgIds));
	}
}
