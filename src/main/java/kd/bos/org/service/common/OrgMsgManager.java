/*
 * Records outcomes of organization API calls on OrgParam objects and OrgApiResult lists, and
 * writes start and finish entries to the application log. Each failure helper ends in
 * generateFailMsg(OrgParam, String), which sets success to false and stores the message, so
 * callers read results back from the parameter objects they passed in.
 */
package kd.bos.org.service.common;

import java.util.Collections;
import java.util.List;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgEntity;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 组织接口消息辅助管理类
 *
 */
public class OrgMsgManager {
	private static final Log log = LogFactory.getLog(OrgMsgManager.class);

	/**
	 * 生成失败的消息
	 */
	public static void generateFailMsg(List<OrgParam> paramList, String msg) {
		if (CollectionUtils.isEmpty(paramList)) {
			return;
		}
		for (OrgParam orgParam : paramList) {
			generateFailMsg(orgParam, msg);
		}
	}

	/**
	 * 生成失败的消息
	 */
	public static void generateFailMsg(OrgParam orgParam, String msg) {
		if (orgParam == null) {
			return;
		}
		orgParam.setSuccess(false);
		orgParam.setMsg(msg);
	}

	/**
	 * 生成失败的消息(带组织名称或组织代码)
	 */
	public static void generateFailMsgWithTargetName(OrgParam orgParam, String msg) {
		if (orgParam == null) {
			return;
		}
		// 需要把组织名称或组织代码拼接，方便执行接口时，定位到具体哪个组织报错
		if (StringUtils.isNotBlank(orgParam.getNumber())) {
			// The number is preferred over the name as prefix; for number "A01" the message
			// becomes "A01", then the M00067 text, then msg, and with neither set msg is
			// unchanged.
			msg = orgParam.getNumber() + BaseMessage.getMessage("M00067") + msg;
		} else if (StringUtils.isNotBlank(orgParam.getName())) {
			msg = orgParam.getName() + BaseMessage.getMessage("M00067") + msg;
		}
		generateFailMsg(orgParam, msg);
	}

	/**
	 * 生成失败的消息
	 */
	public static void generateFailMsg(List<OrgApiResult> resultList, OrgParam orgParam, String msg) {
		if (orgParam == null) {
			return;
		}
		generateFailMsg(orgParam, msg);
		if (resultList != null) {
			// The result carries the same message stored on orgParam; a null resultList updates
			// only the parameter.
			OrgApiResult result = new OrgApiResult(false);
			result.setId(orgParam.getId());
			result.setNumber(orgParam.getNumber());
			result.setName(orgParam.getName());
			result.setErrorMsg(msg);
			resultList.add(result);
		}
	}

	/**
	 * 生成成功的消息
	 */
	public static void generateSuccessMsg(List<OrgApiResult> resultList, OrgParam orgParam) {
		if (orgParam == null) {
			return;
		}
		// resultList must be non-null here, unlike in the failure variant, and the parameter's
		// success flag is left unchanged.
		OrgApiResult result = new OrgApiResult(true);
		result.setId(orgParam.getId());
		result.setNumber(orgParam.getNumber());
		result.setName(orgParam.getName());
		resultList.add(result);
	}

	/**
	 * 生成成功的消息
	 */
	public static void generateSuccessMsg(OrgParam orgParam, long orgId) {
		if (orgParam == null) {
			return;
		}
		orgParam.setId(orgId);
		orgParam.setSuccess(true);
	}

	/**
	 * 根据同步结果生成用于接口返回的消息
	 */
	public static void generateYzjFailMsg(OrgParam orgParam, OrgEntity orgEntity) {
		if (orgParam == null || orgEntity == null) {
			return;
		}
		// The outcome is copied straight from the entity, so success may be true despite the
		// method name.
		orgParam.setId(orgEntity.getId());
		orgParam.setSuccess(orgEntity.isSuccess());
		orgParam.setMsg(orgEntity.getMsg());
	}

	/**
	 * 生成异常信息
	 */
	public static void generateExceptionMsg(Throwable throwable, OrgParam orgParam) {
		if (throwable == null || orgParam == null) {
			return;
		}
		generateExceptionMsg(throwable, Collections.singletonList(orgParam));
	}

	/**
	 * 生成异常信息
	 */
	public static void generateExceptionMsg(Throwable throwable, List<OrgParam> paramList) {
		if (throwable == null || CollectionUtils.isEmpty(paramList)) {
			return;
		}
		String msg = "";
		// A KDBizException message is used as is; any other throwable is wrapped in the M00061
		// template, with M00060 text substituted when its message is null, and that one message is
		// logged once and shared by all parameters.
		if (throwable instanceof KDBizException) {
			msg = throwable.getMessage();
		} else {
			msg = throwable.getMessage() == null ? BaseMessage.getMessage("M00060") : throwable.getMessage();
			msg = BaseMessage.getMessage("M00061", new Object[] { msg });
		}
		log.info(msg, throwable);
		for (OrgParam orgParam : paramList) {
			generateFailMsg(orgParam, msg);
		}
	}

	public static void addOperationLog(String OpName, boolean isStart) {
		AppLogInfo appLogInfo = new AppLogInfo();
		// The app id and bos_org object are fixed; OpName is both the operation name and the
		// second format argument, while the first is the start or finish word.
		appLogInfo.setBizAppID("83bfebc8000037ac");
		appLogInfo.setBizObjID("bos_org");
		appLogInfo.setOpName(OpName);
		appLogInfo.setOpDescription(String.format(
				ResManager.loadKDString("%1$s执行组织接口的“%2$s”操作。", "OrgMsgManager_0", "bos-mservice-org"),
				isStart ? ResManager.loadKDString("开始", "OrgMsgManager_1", "bos-mservice-org")
						: ResManager.loadKDString("完成", "OrgMsgManager_2", "bos-mservice-org"),
				OpName));
		LogServiceHelper.addLog(appLogInfo);
	}
}
