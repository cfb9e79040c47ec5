/*
 * Finds organizations linked to a given organization through collaboration relations stored in
 * bos_org_orgrelation, in either direction: from the entrusting side to the entrusted side, or
 * back. Most public getters build an OrgRelationParam and go through getOrgRelation into
 * getMultiOrgRelation. That method resolves the collaboration type filter with
 * getOrgRelationQFilter, loads relation rows from cache ordered default-first and then by number,
 * and groups them by source org. The default-org methods then choose the flagged default, the
 * first row by number, or the org itself when it has the target function. getOrgRelationQFilter
 * writes the resolved type id and view types back into the param, so one param object carries
 * state between calls.
 */
package kd.bos.org.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgRelationService {
	private static final Log logger = LogFactory.getLog(OrgRelationService.class);

	/**
	 * Rows flagged as default come first, then rows in order of the returned org's number.
	 * getDefaultOrgRelation relies on this order when it takes the first row.
	 */
	private static final String FROM_ORG_ORDER = "isdefaultfromorg desc,fromorg.number";

	private static final String TO_ORG_ORDER = "isdefaulttoorg desc,toorg.number";

	/**
	 * Key of the default flag inside each relation detail map built by getMultiOrgRelation.
	 */
	private static final String IS_DEFAULT = "isDefault";
	
	/**
	 * 通过行政组织ID集合查询协作关系中的关联组织
	 *
	 * @param orgIds            行政组织ID集合
	 * @param isReturnAdminOrg 标志返回组织的方式；true:按委托方查询返回受托方;false:按受托方查询返回委托方
	 * @return 关联组织ID集合
	 */
	public List<Long> getAdminOrgRelation(List<Long> orgIds, boolean isReturnAdminOrg) {
		Map<Long, Set<Long>> adminOrgRelationMap = getAdminOrgRelationMap(orgIds, isReturnAdminOrg);
		if (CollectionUtils.isEmpty(adminOrgRelationMap)) {
			return new ArrayList<>(0);
		}
		List<Long> relationOrgList = new ArrayList<>(adminOrgRelationMap.size());
		// Each set is per source org, so the flattened list can hold the same related org more
		// than once when several source orgs share it.
		for (Entry<Long, Set<Long>> entry : adminOrgRelationMap.entrySet()) {
			relationOrgList.addAll(entry.getValue());
		}
		return relationOrgList;
	}

	/**
	 * 通过行政组织ID集合查询协作关系中的关联组织
	 *
	 * @param orgIds            行政组织ID集合
	 * @param isReturnAdminOrg 标志返回组织的方式；true:按委托方查询返回受托方; false:按受托方查询返回委托方
	 * @return 每个查询组织对应的关联组织ID集合
	 */
	public Map<Long, Set<Long>> getAdminOrgRelationMap(List<Long> orgIds, boolean isReturnAdminOrg) {
		if(Utils.isListEmpty(orgIds)) {
			logger.info("[getAdminOrgRelationMap]根据行政组织协作关系查询组织时，参数为空。");
			return new HashMap<>(0);
		}
		// Keyed by the queried org id. Queried orgs with no usable relation row get no entry.
		Map<Long, Set<Long>> relationMap = new HashMap<>(orgIds.size());

		String fromKey;
		String toKey;
		String orderBy;
		// true filters on fromorg and collects toorg; false does the reverse. Sorting always uses
		// the default flag and number of the side being returned.
		if (isReturnAdminOrg) {
			fromKey = "fromorg";
			toKey = "toorg";
			orderBy = TO_ORG_ORDER;
		}else {
			fromKey = "toorg";
			toKey = "fromorg";
			orderBy = FROM_ORG_ORDER;
		}

		// Only relations of this one fixed collaboration type are considered.
		QFilter typeFilter = new QFilter("typerelation", "=", 585511977942548480L);
		QFilter orgFilter = new QFilter(fromKey, "in", orgIds);
		QFilter[] filters = new QFilter[] { typeFilter, orgFilter };
		Map<Object, DynamicObject> relationObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_orgrelation",
				fromKey + "," + toKey, filters, orderBy);
		if(!CollectionUtils.isEmpty(relationObjMap)) {
			for(DynamicObject relationObj : relationObjMap.values()) {
				DynamicObject fromOrgObj = relationObj.getDynamicObject(fromKey);
				DynamicObject toOrgObj = relationObj.getDynamicObject(toKey);
				if(fromOrgObj != null && toOrgObj != null) {
					// LinkedHashSet keeps the cache load order (default first, then by number) and
					// drops repeated pairs. Rows with a missing org on either side are ignored.
					relationMap.computeIfAbsent(fromOrgObj.getLong("id"), v -> new LinkedHashSet<>(relationObjMap.size())).add(toOrgObj.getLong("id"));
				}
			}
		}
		logger.info("获取业务单元分配部门的结果是："+ relationMap);
		return relationMap;
	}

	/**
	 * 通过受托组织ID及职能类型，查询其委托组织
	 *
	 * @param toOrgType   受托组织职能类型
	 * @param toOrgId     受托组织ID
	 * @param fromOrgType 委托组织职能类型
	 * @param isIncludeToOrgSelf 是否包含受托组织本身
	 * @return 委托组织id集合
	 */
	public List<Long> getFromOrgs(String toOrgType, Long toOrgId, String fromOrgType, boolean isIncludeToOrgSelf) {
		OrgRelationParam param = new OrgRelationParam();
		param.setToViewType(toOrgType);
		param.setFromViewType(fromOrgType);
		param.setOrgId(toOrgId);
		// Direction "fromorg" means the query filters on toorg and returns the entrusting orgs.
		param.setDirectViewType("fromorg");
		param.setIncludeSelf(isIncludeToOrgSelf);
		return getBizRelationOrgIds(param);
	}

	/**
	 * 通过委托组织ID及职能类型，查询其受托组织
	 *
	 * @param fromOrgType 委托组织职能类型
	 * @param toOrgType   受托组织职能类型
	 * @param fromOrgId   委托组织ID
	 * @param isIncludeFromOrgSelf 是否包含委托组织本身
	 * @return 第一个受托组织ID；若无，则返回0
	 */
	public Long getToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf) {
		OrgRelationParam param = new OrgRelationParam();
		param.setToViewType(toOrgType);
		param.setFromViewType(fromOrgType);
		param.setOrgId(fromOrgId);
		param.setDirectViewType("toorg");
		param.setIncludeSelf(isIncludeFromOrgSelf);
		List<Long> toOrgIds = getBizRelationOrgIds(param);
		// Returns 0 when nothing is found. Otherwise it returns the first element, which is the
		// default or lowest-numbered related org. The org itself is appended last, so it is
		// returned only when no relation exists.
		return CollectionUtils.isEmpty(toOrgIds) ? Long.valueOf(0L) : toOrgIds.get(0);
	}

	/**
	 * 通过委托组织ID及职能类型，查询其所有受托组织
	 *
	 * @param fromOrgType 委托组织职能类型
	 * @param toOrgType   受托组织职能类型
	 * @param fromOrgId   委托组织ID
	 * @param isIncludeFromOrgSelf 是否包含委托组织本身
	 * @return 受托组织id集合
	 */
	public List<Long> getAllToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf) {
		OrgRelationParam param = new OrgRelationParam();
		param.setToViewType(toOrgType);
		param.setFromViewType(fromOrgType);
		param.setOrgId(fromOrgId);
		param.setDirectViewType("toorg");
		param.setIncludeSelf(isIncludeFromOrgSelf);
		return getBizRelationOrgIds(param);
	}

	/**
	 * 通过参数信息获取默认返回Id
	 *
	 * @param param 组织业务关系参数:包含直接项、业务对象、业务对象编码以及职能等信息
	 * @return 默认或编码最小的id；若找不到，则返回0
	 */
	public long getDefaultOrgRelation(OrgRelationParam param) {
		return getDefaultOrgRelation(param, false);
	}
	
	/**
	 * 通过参数信息获取作为表单缺省值的默认组织ID
	 * 
	 * @param param 组织业务关系参数:包含直接项、业务对象、业务对象编码以及职能等信息
	 * @return 默认组织id；若找不到，则返回0
	 */
	public long getOrgForFormDefValue(OrgRelationParam param) {
		return getDefaultOrgRelation(param, true);
	}
	
	/**
	 * 通过参数信息获取被设为默认的id，
	 * 当forFormDefValue为false时，若无默认设置，则返回编码最小的协作组织；否则返回具备目标职能的传入组织；
	 * 当forFormDefValue为true时，仅返回被设为默认的协作组织或具备目标职能的传入组织，
	 * 未配置协作关系且目标职能为"10"时，返回传入组织对应的核算主体
	 * 
	 * @param param 组织业务关系参数:包含直接项、业务对象、业务对象编码以及职能等信息
	 * @param forFormDefValue 是否为了设置表单缺省值而调用
	 * @return 默认组织id；若找不到，则返回0
	 */
	private long getDefaultOrgRelation(OrgRelationParam param, boolean forFormDefValue) {
		// Loads at most two rows. Since default rows sort first, a default, if one exists, is
		// among them.
		Map<String, Object> orgRelation = getOrgRelation(param, 2);
		List<Map<String, Object>> data = (List<Map<String, Object>>) orgRelation.get("data");
		boolean isConfiguredRelation = !CollectionUtils.isEmpty(data);
		if(isConfiguredRelation) {
			for(Map<String, Object> relationMap : data) {
				Boolean isDefault = (Boolean)relationMap.get(IS_DEFAULT);
				// A row marked default is returned in both modes.
				if(isDefault != null && isDefault ) {//若已经被设置为默认，则直接返回
					long orgId = (long) relationMap.get("orgId");
					logger.info("默认组织返回业务单元间协作配置的默认值："+orgId);
					return orgId;
				}
				//若不是默认值，且不是为缺省值调用，则直接返回第一个，查询结果已按编码排序
				if(!forFormDefValue) {
					long orgId = (long) relationMap.get("orgId");
					logger.info("默认组织返回业务单元间协作配置的编码最小的组织："+orgId);
					return orgId;
				}
			}
		}
		// Fallback when no row was chosen: the org itself, if the target function is blank or the
		// org has it.
		long orgId = param.getOrgId();
		if(hasTargetViewType(param)) {
			logger.info("默认组织返回具有当前职能类型的参数设置的组织："+orgId);
			return orgId;
		}
		//未配置协作关系时，取对应的核算主体
		if(forFormDefValue && !isConfiguredRelation && "10".equals(param.getToViewType())) {
			Map<String, Object> orgMap = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
			if(!CollectionUtils.isEmpty(orgMap)){
				Object id = orgMap.get("id");
				if (StringUtils.isNotBlank(id)) {
					logger.info("默认组织返回其对应的核算主体："+id);
					// The company id comes back as an Object, so it is turned into a string and
					// parsed. A non-numeric value would throw NumberFormatException.
					return Long.parseLong(id.toString());
				}
			}
		}
		logger.info("默认组织返回结果为空，未查询到默认组织。");
		return 0L;
	}

	/**
	 * 获取组织业务关系信息:包含组织业务关系返回的组织ID和其他属性值
	 * 
	 * @param param 组织业务关系参数:包含直接项、业务对象、业务对象编码以及职能等信息
	 * @return 从根据参数查询到的组织业务关系数据列表中，指定的需要返回的属性的组织业务关系信息
	 */
	public Map<String, Object> getOrgRelation(OrgRelationParam param) {
		// -1 means no row limit.
		return getOrgRelation(param, -1);
		
	}
	
	/**
	 * 批量获取组织业务关系信息
	 * 
	 * @param param 组织业务关系参数:包含直接项、业务对象、业务对象编码以及职能等信息
	 * @return 所有组织业务关系信息,元素{@code Map<SourceOrgId,Map<RelationOrgId,AttributeMap>>}
	 */
	public Map<Long, Map<Long, Map<String, Object>>> getMultiOrgRelation(OrgRelationParam param) {
		if(param == null) {
			String errorMsg = BaseMessage.getMessage("M00014");
			throw new KDBizException(errorMsg);
		}
		// Uses the id list from getOrgIds; the single getOrgId value is not used on this path.
		List<Long> sourceOrgIds = param.getOrgIds();
		if(CollectionUtils.isEmpty(sourceOrgIds)) {
			logger.warn("组织ID为空。");
			return new HashMap<>(0);
		}
		return getMultiOrgRelation(param, sourceOrgIds,-1);
	}

	/**
	 * 根据参数获取关联组织的id集合
	 * 
	 * @param param 组织业务关系参数:包含直接项、业务对象、业务对象编码以及职能等信息
	 * @return 组织ID集合
	 */
	public List<Long> getBizRelationOrgIds(OrgRelationParam param) {
		List<Long> orgIds = getAllRelationOrgIds(param);
		// The org itself is added after the related orgs, so when included it is last.
		addOrgSelf(param, orgIds);
		logger.info("[getBizRelationOrgIds]获取业务业务单元间协作组织结果ID："+orgIds);
		return orgIds;
	}
	
	/**
	 * 将传入的组织本身加入组织列表中
	 * 
	 * @param param	组织业务关系参数:包含直接项、业务对象、业务对象编码以及职能等信息
	 * @param orgIds 被添加的组织集合
	 */
	private void addOrgSelf(OrgRelationParam param, List<Long> orgIds) {
		if(param == null || orgIds == null) {
			return;
		}
		// The org is added only when includeSelf is set, the org is not already present, and it
		// has the target function (or the target is blank).
		if(param.isIncludeSelf() && !orgIds.contains(param.getOrgId())) {//不包含在查询结果中并且需要返回原组织
			// 传入的组织本身不具备目标职能时，不能添加
			if(hasTargetViewType(param)) {
				orgIds.add(param.getOrgId());
			}
		}
	}
	
	/**
	 * 返回所有的关联组织信息
	 * 
	 * @param param	组织业务关系参数:包含直接项、业务对象、业务对象编码以及职能等信息
	 * @return 所有组织业务关系ID
	 */
	private List<Long> getAllRelationOrgIds(OrgRelationParam param) {
		// The "orgId" entry is always the mutable list created in getOrgRelation, so addOrgSelf
		// can append to it.
		Map<String, Object> orgRelation = getOrgRelation(param, -1);
		return (List<Long>) orgRelation.get("orgId");
	}
	
	/**
	 * 查询单个组织的组织业务关系
	 * 
	 * @param param 组织业务关系参数:包含直接项、业务对象、业务对象编码以及职能等信息
	 * @param top 前N名数据
	 * @return 包含关联组织ID列表(orgId)及关联明细(data)的组织业务关系信息
	 */
	private Map<String, Object> getOrgRelation(OrgRelationParam param, int top) {
		if (param == null) {
			String errorMsg = BaseMessage.getMessage("M00014");
			throw new KDBizException(errorMsg);
		}
		logger.info("[getOrgRelation]获取业务业务单元间协作组织参数："+param);
		// Both the "orgId" and "data" keys are put in before any early return, so callers can read
		// them without null checks.
		Map<String, Object> result = new HashMap<>(2);
		List<Long> orgIds = new ArrayList<>(32);
		result.put("orgId", orgIds);
		
		List<Map<String, Object>> data = new ArrayList<>(32);
		result.put("data", data);
		
		long orgId = param.getOrgId();
		// An org id of 0 yields the empty result without any query.
		if(orgId == 0L) {
			logger.warn("组织ID为空。");
			return result;
		}
		List<Long> sourceOrgIds = new ArrayList<Long>(1);
		sourceOrgIds.add(orgId);
		Map<Long, Map<Long, Map<String, Object>>> results = getMultiOrgRelation(param, sourceOrgIds,top);
		
		Map<Long, Map<String, Object>> relationOrgMap = results.get(orgId);
		if(CollectionUtils.isEmpty(relationOrgMap)) {
			return result;
		}

		for (Entry<Long, Map<String, Object>> entry : relationOrgMap.entrySet()) {
			orgIds.add(entry.getKey());
			Map<String, Object> detail = entry.getValue();
			// The related org's id is written into each detail map, so every data element carries
			// both the default flag and the org id.
			detail.put("orgId", entry.getKey());
			data.add(detail);
		}
		return result;
	}
	
	/**
	 * 批量获取组织业务关系信息
	 * 
	 * @param param 组织业务关系参数
	 * @param sourceOrgIds 查询的原组织ID集合
	 * @param top 前N名数据，不大于0时不限制
	 * @return	{@code Map<sourceOrgId,Map<RelationOrgId, Map<Attribute，AttributeValue>>>}
	 * 指定的需要返回的属性的组织业务关系信息
	 */
	private Map<Long, Map<Long, Map<String, Object>>> getMultiOrgRelation(OrgRelationParam param, List<Long> sourceOrgIds,int top) {
		logger.info("[getMultiOrgRelation]批量获取业务业务单元间协作组织参数："+param);
		Map<Long, Map<Long, Map<String, Object>>> result = new HashMap<>(sourceOrgIds.size());
		QFilter filter = getOrgRelationQFilter(param);
		if(filter == null) {
			return result;
		}
		String selectFields;
		String orderBy;
		// For "toorg", rows are filtered by fromorg among the source ids and the toorg is
		// returned. Any other value reverses this. The field order is always returned org, default
		// flag, source org, which the index reads below rely on.
		if("toorg".equalsIgnoreCase(param.getDirectViewType())) {
			selectFields = "toorg,isdefaulttoorg,fromorg";
			QFilter orgFilter = new QFilter("fromorg", "in", sourceOrgIds);
			filter = filter.and(orgFilter);
			orderBy = TO_ORG_ORDER;
		}else {
			selectFields = "fromorg,isdefaultfromorg,toorg";
			QFilter orgFilter = new QFilter("toorg", "in", sourceOrgIds);
			filter = filter.and(orgFilter);
			orderBy = FROM_ORG_ORDER;
		}
		Map<Object, DynamicObject> relationObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_orgrelation",
				selectFields, new QFilter[] { filter }, orderBy);
		if(CollectionUtils.isEmpty(relationObjMap)) {
			return result;
		}
		// Counts kept rows across all source orgs, not per source org.
		int rowIndex=1;
		String[] fields = selectFields.split(",");
		for (Entry<Object, DynamicObject> relationEntry : relationObjMap.entrySet()) {
			DynamicObject relationObj = relationEntry.getValue();
			//1.加载组织业务关系返回的组织信息和原组织信息
			DynamicObject orgObj = relationObj.getDynamicObject(fields[0]);
			DynamicObject sourceOrgObj = relationObj.getDynamicObject(fields[2]);
			// Rows with a missing org on either side are skipped before rowIndex is incremented,
			// so they do not count toward top.
			if(orgObj == null || sourceOrgObj == null) {
				continue;
			}
			//2.分别取出返回组织、原组织的id
			long relationOrgId = orgObj.getLong("id");
			long sourceOrgId = sourceOrgObj.getLong("id");
			Map<Long, Map<String, Object>> relationOrgMap = result.computeIfAbsent(sourceOrgId, k -> new LinkedHashMap<>(4));
			// When the same pair appears twice, the later row's default flag overwrites the
			// earlier one.
			Map<String, Object> detail = relationOrgMap.computeIfAbsent(relationOrgId, k -> new HashMap<>(1));
			detail.put(IS_DEFAULT, relationObj.getBoolean(fields[1]));
			//3.将结果放入 result 中:<原组织ID,<返回的组织,<返回的组织的属性,属性的值>>>
			relationOrgMap.put(relationOrgId, detail);
			result.put(sourceOrgId, relationOrgMap);
			// Example with top=2: after row 1, 2<=1 is false and rowIndex becomes 2. After row 2,
			// 2<=2 stops the loop, so exactly two rows are kept. A top of 0 or less never stops
			// early.
			if(top>0&&top<=rowIndex) {
				break;
			}
			rowIndex++;
		}
		logger.info("[getMultiOrgRelation]批量获取业务业务单元间协作组织结果："+result);
		return result;
	}
	
	/**
	 * 根据组织业务关系参数信息获取查询的过滤条件
	 * 
	 * @param param 组织业务关系参数:包含直接项、业务对象、业务对象编码以及职能等信息
	 * @return 组织业务关系查询过滤条件
	 */
	private QFilter getOrgRelationQFilter(OrgRelationParam param) {
		// A known type id goes straight to a typerelation filter. The branches below first look up
		// the type id by number or by view types.
		if(param.getId() > 0L) {//已指定协作类型id
			//1.协作类型id，与组织业务关系表的typerelation关联字段匹配
			QFilter relationFilter = new QFilter("typerelation", "=", param.getId());
			//2.若传入的 param，未设置受托组织职能类型，则加载bos_org_typerelation类型，并将其赋值
			if(StringUtils.isBlank(param.getToViewType())) {
				// Runs only when the to-type is blank. It fills number and both view types from
				// the type record and changes the caller's param.
				DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(param.getId(),"bos_org_typerelation");
				if(obj != null) {
					param.setNumber(obj.getString("number"));
					param.setToViewType(obj.getString("totype"));
					param.setFromViewType(obj.getString("fromtype"));
				}
			}
			return relationFilter;
		}
		QFilter filter;
		// With no number, the type is matched on totype plus fromtype. A blank fromtype is matched
		// against a stored single space.
		if(StringUtils.isBlank(param.getNumber())){//不通过编码识别
			String toViewType = param.getToViewType();
			if(StringUtils.isBlank(toViewType)) {
				logger.warn("受托组织的职能类型为空。");
				return null;
			}
			filter = new QFilter("totype", "=", param.getToViewType());
			String fromViewType = param.getFromViewType();
			if(StringUtils.isBlank(fromViewType)) {
				QFilter fromTypeFilter = new QFilter("fromtype", "=", " ");
				filter = filter.and(fromTypeFilter);
			} else {
				QFilter fromTypeFilter = new QFilter("fromtype", "=", fromViewType);
				filter = filter.and(fromTypeFilter);
			}
		}else {
			// With a number, only the type number is matched; the view types in the param are
			// ignored.
			filter = new QFilter("number", "=", param.getNumber());
		}
		if(filter == null) {
			logger.warn("生成的协作类型过滤条件为空。");
			return null;
		}
		QFilter[] filters = new QFilter[] { filter };
		Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache("bos_org_typerelation", "id", filters, "ispreset desc");
		if(CollectionUtils.isEmpty(objMap)) {
			logger.warn("查询不到协作类型："+filter);
			// null tells getMultiOrgRelation to return an empty map without querying relations.
			return null;
		}
		Long id = (Long) objMap.entrySet().iterator().next().getKey();//按是否预置降序排列，优先取系统预置的
		// The resolved id is stored on the caller's param and the id branch fills in the types, so
		// a later call with the same param skips this lookup and answers the same.
		param.setId(id);
		// With the id now set, this recursive call takes the id branch above and returns right
		// away.
		return getOrgRelationQFilter(param);
	}

	/**
	 * 当前传入的组织是否具备目标职能类型
	 *
	 * @param param 组织业务关系属性
	 * @return 目标职能类型为空或组织具备该职能时返回true
	 */
	private boolean hasTargetViewType(OrgRelationParam param) {
		String targetViewType;
		// For "fromorg" the org is checked against the from-type, and for any other direction
		// against the to-type. A blank type returns true without calling checkOrgFunction.
		if("fromorg".equalsIgnoreCase(param.getDirectViewType())) {
			targetViewType = param.getFromViewType();
		}else {
			targetViewType = param.getToViewType();
		}
		return StringUtils.isBlank(targetViewType) || OrgUnitServiceHelper.checkOrgFunction(param.getOrgId(), targetViewType);
	}
}
