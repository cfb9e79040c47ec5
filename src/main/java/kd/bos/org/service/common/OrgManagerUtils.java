/*
 * Builds and updates organization records held as DynamicObject entities. New org units and
 * structure rows get an id, copied properties and audit fields, and org numbers fall back from
 * code rules to a millisecond count. Enable, duty, delete and history changes are saved in bulk,
 * then evict whole or per-key caches in CacheManager so later reads of bos_org, bos_adminorg or
 * bos_org_structure reload. Freeze and unfreeze wrap each id in an OrgParam, hand the list to
 * OrgFreezeService, and then read success and messages back from those same objects. Org history
 * is written in a separate new transaction whose failure is logged, not thrown.
 */
package kd.bos.org.service.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.OrgHistoryUtils;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.model.OrgDuty;
import kd.bos.org.model.OrgEntity;
import kd.bos.org.model.OrgParam;
import kd.bos.org.service.impl.OrgFreezeService;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 組織通用工具类
 *
 */
@SdkPublic
public class OrgManagerUtils {
	private static final Log log = LogFactory.getLog(OrgManagerUtils.class);

	/**
	 * 生成新組織
	 *
	 */
	public static void genOrgUnit(DynamicObject orgUnitObj, Map<String, Object> propertyMap) {
		// A null target or an empty map returns at once, so not even the audit fields are filled.
		if (orgUnitObj == null || propertyMap == null || propertyMap.isEmpty()) {
			return;
		}
		boolean isAddnew = false;
		Object idObj = propertyMap.get("id");
		// An id that is absent or whose string form is "0" marks a new record; otherwise the
		// object keeps whatever id it already holds, because id is skipped in the copy loop below.
		if (idObj == null || "0".equals(idObj.toString())) {
			// 如果是新增，不能根据id设置
			isAddnew = true;
			// 如果客戶自定义指定了组织ID，则使用该ID
			Object customOrgId = propertyMap.get("customOrgId");
			long id = 0;
			if (customOrgId != null) {
				// customOrgId must be a boxed Long when present; any other type fails this cast
				// with ClassCastException.
				id = (Long) customOrgId;
			}
			// A custom id of 0 also falls through to a generated one, so 0 is never assigned as
			// the id.
			if (id == 0) {
				id = ORM.create().genLongId("bos_org");
			}
			orgUnitObj.set("id", id);
			orgUnitObj.set("masterid", id);
			// Writing the id back into the map lets the caller read the new id after the call
			// returns.
			propertyMap.put("id", id);
		}
		for (Entry<String, Object> entry : propertyMap.entrySet()) {
			String propertyKey = entry.getKey();
			// These keys are control values handled above, so they are not copied as properties
			// and cannot overwrite the id or masterid just set.
			if ("id".equals(propertyKey) || "masterid".equals(propertyKey) || "customOrgId".equals(propertyKey)) {
				continue;
			}
			orgUnitObj.set(propertyKey, entry.getValue());
		}
		// Audit fields are set after the copy, so creator or modifier entries in the map are
		// replaced by the current user and time.
		genCommonField(orgUnitObj, isAddnew);
	}

	/**
	 * 生成新組織架构
	 *
	 */
	public static DynamicObject genOrgStructure(DynamicObject orgStru, Map<String, Object> propertyMap) {
		// A null orgStru creates a new bos_org_structure object with a fresh id reused as
		// masterid; a non-null one is only updated. Unlike genOrgUnit, audit fields are set before
		// the copy, so map entries such as creator or modifytime override them, and an existing
		// object still gets modifier and modifytime even when the map is empty.
		boolean isAddnew = false;
		if (orgStru == null) {
			isAddnew = true;
			orgStru = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
			long id = ORM.create().genLongId("bos_org_structure");
			orgStru.set("id", id);
			orgStru.set("masterid", id);
			if (propertyMap != null) {
				// This put happens before the emptiness check, so an empty map gains an id entry;
				// the copy loop then runs but skips id.
				propertyMap.put("id", id);
			}
		}
		genCommonField(orgStru, isAddnew);
		if (propertyMap == null || propertyMap.isEmpty()) {
			return orgStru;
		}
		for (Entry<String, Object> entry : propertyMap.entrySet()) {
			String propertyKey = entry.getKey();
			if ("id".equals(propertyKey) || "masterid".equals(propertyKey) || "customOrgId".equals(propertyKey)) {
				continue;
			}
			orgStru.set(propertyKey, entry.getValue());
		}
		return orgStru;
	}

	/**
	 * 填充公共字段
	 *
	 */
	public static void genCommonField(DynamicObject obj) {
		if (obj == null) {
			return;
		}
		// The one-argument form always treats the object as new, filling creator, createtime,
		// enable 1 and status "C" as well as the modifier fields.
		genCommonField(obj, true);
	}

	/**
	 * 填充公共字段
	 *
	 */
	public static void genCommonField(DynamicObject obj, boolean isAddnew) {
		if (obj == null) {
			return;
		}
		// creator and modifier share one Date, so on a new record createtime equals modifytime.
		String userId = RequestContext.get().getUserId();
		Date dateTime = new Date();
		if (isAddnew) {
			obj.set("creator", userId);
			obj.set("createtime", dateTime);
			obj.set("enable", 1);
			obj.set("status", "C");
		}
		obj.set("modifier", userId);
		obj.set("modifytime", dateTime);
	}

	/**
	 * 填充公共字段
	 *
	 */
	public static void genOrgCommonField(DynamicObject obj, boolean isAddnew) {
		// Same as genCommonField, except that new records also get a validity range from
		// Utils.getDate(0) to Utils.getEndDate().
		if (obj == null) {
			return;
		}
		String userId = RequestContext.get().getUserId();
		Date dateTime = new Date();
		if (isAddnew) {
			obj.set("creator", userId);
			obj.set("createtime", dateTime);
			obj.set("enable", 1);
			obj.set("status", "C");
			// 生效时间更新为当前的时间
			obj.set("startdate", Utils.getDate(0));
			obj.set("enddate", Utils.getEndDate());
		}
		obj.set("modifier", userId);
		obj.set("modifytime", dateTime);
	}

	/**
	 * 获取組織代码，若不为空时，直接返回，否则通过代码规则产生
	 *
	 * @param srcNumber 源代码
	 * @return 最终代码
	 */
	public static String getOrgNumber(String srcNumber) {
		// Treated as a non-admin org, so only the bos_org code rule is tried.
		return getOrgNumber(srcNumber, false);
	}

	/**
	 * 获取組織代码，若不为空时，直接返回，否则通过代码规则产生
	 *
	 * @return 最终代码
	 */
	public static String getOrgNumber(String srcNumber, boolean isAdminOrg) {
		// A non-blank number is returned unchanged; for example getOrgNumber("A01", true) returns
		// "A01" without calling any code rule.
		if (StringUtils.isBlank(srcNumber)) {
			// 如果为管理组织则先按照管理组织单据规则生成，如果没有管理组织单据规则则继续按照組織规则执行
			ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
			// When ServiceFactory has no ICodeRuleService, an implementation is created by class
			// name through TypesContainer.
			if (codeRuleService == null) {
				// 本地API
				codeRuleService = (ICodeRuleService) TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
			}
			if (isAdminOrg) {
				// The code rule is evaluated against a fresh, empty bos_adminorg object.
				DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_adminorg");
				srcNumber = codeRuleService.getNumber("bos_adminorg", orgObj, null);
				if (StringUtils.isBlank(srcNumber)) {
					// 按照組織规则生成
					orgObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
					srcNumber = codeRuleService.getNumber("bos_org", orgObj, null);
				}
			} else {
				DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
				srcNumber = codeRuleService.getNumber("bos_org", orgObj, null);
			}
			// 没有找到任何代码单据规则，则设置当前机器的毫秒数
			if (StringUtils.isBlank(srcNumber)) {
				// Last fallback: the current epoch milliseconds as a decimal string, so two calls
				// within the same millisecond produce the same number.
				srcNumber = String.valueOf(System.currentTimeMillis());
			}
		}
		return srcNumber;
	}

	/**
	 * 返回組織单据带的字段
	 *
	 * @return 逗号分隔的组织表字段清单
	 */
	public static String getOrgSelectFields() {
		StringBuilder selectFields = new StringBuilder();
		// Fields are read from bos_org_structure with aliases: view.number becomes duty, org.name
		// name, org.number number, org.fyzjorgid yzjorgid and org.fiscontrolunit isctrlunit.
		selectFields.append("id,view,view.number duty,org,org.name name,org.number number");
		selectFields.append(",org.fyzjorgid yzjorgid,parent,yzjparentorgid,org.fiscontrolunit isctrlunit");
		selectFields.append(",isleaf,level,longnumber,fullname,isfreeze,sortcode,sortnumber,isbizunit");
		return selectFields.toString();
	}

	/**
	 * Unaliased structure columns plus isstatsum and the audit columns that genCommonField fills.
	 */
	public static String getOrgStrucSelectFields() {
		StringBuilder selectFields = new StringBuilder();
		selectFields.append("id,view,org,yzjorgid,parent,yzjparentorgid,isctrlunit");
		selectFields.append(",isstatsum,isleaf,level,longnumber,fullname,isfreeze,sortcode,sortnumber,isbizunit");
		selectFields.append(",creator,createtime,enable,status,modifier,modifytime");
		return selectFields.toString();
	}

	/**
	 * 根据全称查询指定的組織职责对象
	 *
	 */
	public static DynamicObject getOrgUnitByFullname(String fullname) {
		if (StringUtils.isBlank(fullname)) {
			return null;
		}
		// 查询條件
		String selectFields = getOrgSelectFields();
		// The query is limited to the view filter OrgViewUtils builds for "15" and to an exact
		// fullname match; queryOne yields a single row.
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("15");
		QFilter fullnameFilter = new QFilter("fullname", "=", fullname);
		QFilter[] filters = new QFilter[] { viewFilter, fullnameFilter };
		return QueryServiceHelper.queryOne("bos_org_structure", selectFields, filters);
	}

	/**
	 * 按组织ID更新组织状态
	 */
	public static void updateOrgEnable(List<Long> orgIds, boolean isEnable) {
		if (Utils.isListEmpty(orgIds)) {
			return;
		}
		// Only the four listed fields are loaded and changed.
		QFilter idFilter = new QFilter("id", "in", orgIds);
		QFilter[] filters = new QFilter[] { idFilter };
		String selectFields = "id,enable,disabler,disabledate";
		DynamicObject[] updateOrgArr = BusinessDataServiceHelper.load("bos_org", selectFields, filters);
		if (updateOrgArr == null || updateOrgArr.length == 0) {
			return;
		}
		long currUserId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		for (DynamicObject updateOrg : updateOrgArr) {
			// enable is stored as the string "1" or "0"; enabling clears disabler to 0 and
			// disabledate to null, while disabling records the long user id from getCurrUserId and
			// one shared timestamp.
			if (isEnable) {
				updateOrg.set("enable", "1");
				updateOrg.set("disabler", 0L);
				updateOrg.set("disabledate", null);
			} else {
				updateOrg.set("enable", "0");
				updateOrg.set("disabler", currUserId);
				updateOrg.set("disabledate", date);
			}
		}
		// Caches are evicted only after the save, and by the requested ids, including any that
		// matched no row.
		SaveServiceHelper.save(updateOrgArr);
		// 清除組織缓存
		CacheManager.removeCacheByPrimaryKey("bos_org", orgIds.toArray());
	}

	/**
	 * 根据组织ID列表进行封存
	 *
	 */
	public static boolean freezeOrg(List<Long> orgIds, List<String> errorMsg) {
		// The two-argument form always syncs, passing isYzjSync true.
		return freezeOrg(orgIds, errorMsg, true);
	}

	/**
	 * 根据组织ID列表进行封存
	 *
	 */
	@Deprecated
	public static boolean freezeOrg(List<Long> orgIds, List<String> errorMsg, boolean isYzjSync) {
		// An empty id list is treated as success.
		if (Utils.isListEmpty(orgIds)) {
			log.debug("封存组织ID列表为空。");
			return true;
		}
		List<OrgParam> orgParamList = new ArrayList<>(orgIds.size());
		for (long orgId : orgIds) {
			OrgParam orgParam = new OrgParam();
			orgParam.setId(orgId);
			// 此处需设置职责类型ID，否则无法找到正确的封存范围和组织对象数据
			orgParam.setDuty("01"); // 增加职责参数
			orgParam.setYzjSync(isYzjSync);
			orgParamList.add(orgParam);
		}

		// OrgFreezeService reports each outcome by changing the OrgParam objects, which is why the
		// same list is read back after freeze().
		OrgFreezeService freezeService = new OrgFreezeService(orgParamList);
		freezeService.freeze();
		if (errorMsg != null) {
			for (OrgParam orgParam : orgParamList) {
				if (!orgParam.isSuccess()) {
					errorMsg.add(orgParam.getMsg());
				}
			}
		}
		// The result is true whether or not individual orgs failed; failures are visible only
		// through errorMsg, and nothing is collected when errorMsg is null.
		return true;
	}

	/**
	 * 根据组织ID列表进行解封
	 *
	 * @param orgIds 组织ID列表
	 * @return 失败提示信息
	 */
	@Deprecated
	public static String unFreeze(List<Long> orgIds) {
		if (Utils.isListEmpty(orgIds)) {
			log.debug("封存组织ID列表为空。");
			return "";
		}
		List<OrgParam> orgParamList = new ArrayList<>(orgIds.size());
		for (long orgId : orgIds) {
			OrgParam orgParam = new OrgParam();
			orgParam.setId(orgId);
			// 此处需设置职责类型ID，否则无法找到正确的封存范围和组织对象数据
			orgParam.setDuty("01"); // 增加职责参数
			// Unlike freezeOrg, the sync flag here is always true.
			orgParam.setYzjSync(true);
			orgParamList.add(orgParam);
		}
		OrgFreezeService freezeService = new OrgFreezeService(orgParamList);
		freezeService.unFreeze();
		// Only the first failed org's message is returned; an empty string means every org
		// succeeded.
		for (OrgParam orgParam : orgParamList) {
			if (!orgParam.isSuccess()) {
				return orgParam.getMsg();
			}
		}
		return "";
	}

	/**
	 * 获取全部职责类型列表
	 */
	public static Map<String, OrgDuty> getAllDuty() {
		// Starts from all view schemas keyed by number, then adds field and property names for
		// duties whose fnumber matches a view number; views without a duty row keep those unset,
		// and duty rows without a matching view are ignored.
		Map<String, OrgDuty> viewMap = getAllViewSchema();
		List<DynamicObject> dutyCol = OrgUtils.getAllOrgBizNameList();
		if (Utils.isListNotEmpty(dutyCol)) {
			for (DynamicObject duty : dutyCol) {
				String number = duty.getString("fnumber");
				OrgDuty orgDuty = viewMap.get(number);
				if (orgDuty != null) {
					orgDuty.setFieldName(duty.getString("ffieldname"));
					orgDuty.setPropertyName(duty.getString("propertyname"));
					orgDuty.setUserDefine(duty.getBoolean("fuserdefine"));
				}
			}
		}
		return viewMap;
	}

	/**
	 * 获取全部组织视图(包含停用的)
	 */
	public static Map<String, OrgDuty> getAllViewSchema() {
		String selectFields = "id,number,name,treetype,isdefault,enable";
		// A null filter reads every view schema, disabled ones included.
		DynamicObjectCollection viewCol = QueryServiceHelper.query("bos_org_viewschema", selectFields, null);
		if (Utils.isListEmpty(viewCol)) {
			return new HashMap<>(0);
		}
		Map<String, OrgDuty> viewMap = new HashMap<>(viewCol.size());
		for (DynamicObject duty : viewCol) {
			String number = duty.getString("number");
			OrgDuty orgDuty = new OrgDuty();
			orgDuty.setId(duty.getLong("id"));
			orgDuty.setNumber(number);
			orgDuty.setTreeType(duty.getString("treetype"));
			orgDuty.setName(duty.getString("name"));
			orgDuty.setDefault(duty.getBoolean("isdefault"));
			orgDuty.setEnable(duty.getBoolean("enable"));
			// If two views share a number, the later row replaces the earlier one in the map.
			viewMap.put(number, orgDuty);
		}
		return viewMap;
	}

	/**
	 * 更新組織职责
	 *
	 */
	public static void updateOrgDuty(OrgEntity orgEntity, boolean isChecked) {
		if (orgEntity == null) {
			return;
		}
		// orgEntity.getDuty() must not be null; a blank property name means the duty has no org
		// property to toggle, so nothing is saved.
		String propertyName = orgEntity.getDuty().getPropertyName();
		if (StringUtils.isBlank(propertyName)) {
			return;
		}
		// The empty object only supplies the bos_org entity type for loading by id.
		DynamicObject orgUnitObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
		DynamicObject[] orgUnitArr = BusinessDataServiceHelper.load(new Object[] { orgEntity.getId() },
				orgUnitObj.getDataEntityType());
		if (orgUnitArr == null || orgUnitArr.length == 0) {
			return;
		}
		// The duty's property name is used as a boolean field on the org, for example one filled
		// in by getAllDuty.
		for (DynamicObject orgUnit : orgUnitArr) {
			orgUnit.set(propertyName, isChecked); // 通过改变组织設为对应的職責
		}
		// 保存组织
		SaveServiceHelper.save(orgUnitArr);
		// 清除全部組織缓存
		CacheManager.removeCache("bos_org");
	}

	/**
	 * 根据组织ID物理删除组织架构
	 *
	 */
	public static void deleteOrgStructure(List<OrgEntity> orgEntityList) {
		if (Utils.isListEmpty(orgEntityList)) {
			return;
		}
		// Builds (view = v1 AND org = o1) OR (view = v2 AND org = o2) and so on; with two
		// entities, duty ids 1 and 2 for orgs 10 and 20, only those two pairs are deleted.
		QFilter filter = null;
		for (OrgEntity orgEntity : orgEntityList) {
			OrgDuty orgDuty = orgEntity.getDuty();
			QFilter viewFilter = new QFilter("view", "=", orgDuty.getId());
			QFilter orgFilter = new QFilter("org", "=", orgEntity.getId());
			viewFilter.and(orgFilter);
			if (filter == null) {
				filter = viewFilter;
			} else {
				filter = filter.or(viewFilter);
			}
		}
		QFilter[] filters = new QFilter[] { filter };
		// Rows are deleted physically, and the whole structure cache is cleared rather than single
		// keys.
		DeleteServiceHelper.delete("bos_org_structure", filters);
		// 删除全部组织架构缓存
		CacheManager.removeCache("bos_org_structure");
	}

	/**
	 * 保存组织历史数据及其链接数据
	 */
	public static void saveHistory(long orgId) {
		saveHistory(Collections.singletonList(orgId));
	}

	/**
	 * 保存组织历史数据及其链接数据
	 */
	public static void saveHistory(List<Long> orgIds) {
		// A null view number only appears in the failure log text.
		saveHistory(null, orgIds);
	}

	/**
	 * 保存组织历史数据及其链接数据
	 */
	public static void saveHistory(String orgViewNumber, List<Long> orgIds) {
		if (Utils.isListEmpty(orgIds)) {
			return;
		}
		// 需要独立部分事务进行日志持久化，以免因主业务事务回滚而导致历史日志丢失
		try (TXHandle txHandle = TX.requiresNew()) {
			// The exception is caught inside the new transaction, logged at info and the
			// transaction marked for rollback, so the caller never sees the failure; cache
			// eviction is also skipped because it follows the save in the same block.
			try {
				OrgHistoryUtils.saveOrgHistory(orgIds);
				// 删除组织相关缓存
				removeOrgCache();
			} catch (Exception e) {
				log.info(orgViewNumber + "：保存组织历史数据发现异常：" + orgIds + e.getMessage());
				txHandle.markRollback();
			}
		}
	}

	/**
	 * 保存组织架构更新历史数据，用于差异识别，并不影响原来的组织业务数据故无需事务处理
	 * 
	 * @param orgViewNumber 视图编码
	 * @param orgIds {@code List<Long>} 变更的组织ID列表
	 */
	public static void saveOrgStructureHistory(String orgViewNumber, List<Long> orgIds) {
		// Unlike saveHistory, no separate transaction or catch is used, so an exception from
		// OrgHistoryUtils reaches the caller and leaves the caches untouched.
		if (Utils.isListEmpty(orgIds)) {
			return;
		}
		OrgHistoryUtils.saveOrgStructureHistory(orgViewNumber, orgIds);

		// 删除组织相关缓存
		removeOrgCache();
	}

	/**
	 * 保存要物理删除的组织架构数据，用于差异识别，并不影响原来的组织业务数据故无需事务处理
	 * 
	 * @param orgViewNumber 视图编码
	 * @param orgIds {@code List<Long>}要物理删除的组织ID列表
	 */
	public static void saveOrgStructureDeleteHistory(String orgViewNumber, List<Long> orgIds) {
		// Same flow as saveOrgStructureHistory, including that exceptions propagate before any
		// cache eviction.
		if (Utils.isListEmpty(orgIds)) {
			return;
		}
		OrgHistoryUtils.saveOrgStructureDeleteHistory(orgViewNumber, orgIds);

		// 删除组织相关缓存
		removeOrgCache();
	}

	/**
	 * 删除组织相关缓存
	 */
	private static void removeOrgCache() {
		// 删除全部组织缓存
		CacheManager.removeCache("bos_org");
		// Each entity's cache is cleared as a whole, not per key.
		CacheManager.removeCache("bos_adminorg");
		// 删除全部组织架构缓存
		CacheManager.removeCache("bos_org_structure");
	}
}
