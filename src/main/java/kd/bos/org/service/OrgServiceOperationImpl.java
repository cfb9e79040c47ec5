/*
 * Applies batched organization changes by building org entity objects or id maps from OrgParam
 * inputs and running platform operations on them. The operations are create/update, adding or
 * removing view structures, freeze/unfreeze, enable/disable and business freeze/unfreeze. Each
 * operation reports a per-parameter outcome through OrgMsgManager, read from the OperationResult.
 * Save and view changes share the per-batch orgLoader, whose target map holds database-loaded
 * organizations plus ones created in the batch, so parents can be resolved. They also share lazily
 * filled caches of views, patterns and property types that last as long as the instance. Steps
 * that see isSuccess() false leave that parameter out of the operation.
 */
package kd.bos.org.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.IBaseBatchHandler;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.opplugin.common.OrgComparator;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.service.common.OrgMsgManager;
import kd.bos.org.service.common.OrgOperationObjectLoader;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 组织操作服务接口实现类
 */
public class OrgServiceOperationImpl {

	private static final Log logger = LogFactory.getLog(OrgServiceOperationImpl.class);
	/**
	 * 组织参数对象集合
	 */
	private List<OrgParam> orgParamList;
	/**
	 * 组织操作对象加载器
	 */
	private OrgOperationObjectLoader orgLoader;
	/**
	 * 视图Map：视图编码对应视图对象
	 */
	private Map<String, DynamicObject> viewNumberObjMap;
	/**
	 * 组织模式Map：组织模式Id对应组织模式对象
	 */
	private Map<Object, DynamicObject> patternObjMap;
	/**
	 * 组织动态对象类型Map
	 */
	private Map<String, DynamicObjectType> dynamicObjectTypeMap;

	/**
	 * Wraps a single parameter in a one-element list; a null parameter leaves orgParamList null,
	 * so every public operation then returns without doing anything.
	 */
	public OrgServiceOperationImpl(OrgParam orgParam) {
		if (orgParam != null) {
			this.orgParamList = new ArrayList<>(1);
			this.orgParamList.add(orgParam);
		}
	}

	/**
	 * Keeps the caller's list as the working set; a null or empty list likewise makes each public
	 * operation a no-op.
	 */
	public OrgServiceOperationImpl(List<OrgParam> orgParamList) {
		this.orgParamList = orgParamList;
	}

	/**
	 * 批量保存组织数据
	 */
	public void save() {
		// batchHandle groups the parameters so that no batch holds two parameters with the same
		// non-zero id, then calls the private save once per batch.
		batchHandle(batchOrgParamList -> save(batchOrgParamList));
	}

	private void save(List<OrgParam> batchOrgParamList) {
		if (CollectionUtils.isEmpty(batchOrgParamList)) {
			return;
		}
		// count only sizes the working collections; it includes parameters that may be skipped
		// later.
		int count = batchOrgParamList.size();

		List<OrgParam> addParamList = new ArrayList<>(count);
		Map<Object, OrgParam> updateParamMap = new HashMap<>(count);

		Map<Long, OrgParam> orgCustomIdMap = new HashMap<>(count);

		// The loader is replaced per batch and kept in the field because getOrgDynamicObject,
		// getNewOrgDynamicObject, convertStructureDynamicObject and the final save all read its
		// maps for this same batch.
		orgLoader = new OrgOperationObjectLoader(batchOrgParamList);
		orgLoader.load(params -> {
			OrgParam orgParam = (OrgParam) params[0];
			// Id 0 marks a new organization; any other id is treated as an update of an existing
			// one.
			if (orgParam.getId() == 0L) {
				addParamList.add(orgParam);

				// 验证自定义组织ID在本批次中是否重复
				long customOrgId = orgParam.getCustomOrgId();
				// Only positive custom ids are checked; the first parameter using an id keeps it
				// and each later one in the batch fails, e.g. two new params both with custom id
				// 900 leave the second failed.
				if (customOrgId > 0) {
					if (orgCustomIdMap.containsKey(customOrgId)) {
						OrgMsgManager.generateFailMsg(orgParam,
								customOrgId + BaseMessage.getMessage("M00067") + BaseMessage.getMessage("M00018"));
						return null;
					}
					orgCustomIdMap.put(customOrgId, orgParam);
				}
			} else {
				updateParamMap.put(orgParam.getId(), orgParam);
			}
			return null;
		});

		// 验证自定义ID是否已使用，有则不能保存
		validateCustomId(orgCustomIdMap);

		// New objects must be created before getOrgDynamicObject runs: they are added to the
		// loader's target map, which lets that method skip reporting a parent that is created in
		// this same batch.
		Map<Integer, DynamicObject> addOrgObjMap = getNewOrgDynamicObject(addParamList);
		Map<Object, DynamicObject> dataBaseOrgObjMap = getOrgDynamicObject(updateParamMap);

		List<DynamicObject> saveObjList = new ArrayList<>(count);
		Map<Object, OrgParam> orgParamMap = new HashMap<>(count);
		for (OrgParam orgParam : batchOrgParamList) {
			if (!orgParam.isSuccess()) {
				continue;
			}

			DynamicObject orgObj;
			if (orgParam.getId() == 0L) {
				// New objects are keyed by the parameter's hashCode, the same key
				// getNewOrgDynamicObject used when creating them.
				orgObj = addOrgObjMap.get(orgParam.hashCode());
			} else {
				orgObj = dataBaseOrgObjMap.get(orgParam.getId());
			}
			// Covers new params skipped by getNewOrgDynamicObject and update ids that were not
			// found in the database.
			if (orgObj == null) {
				OrgMsgManager.generateFailMsg(orgParam, BaseMessage.getMessage("M00020"));
				continue;
			}

			// convertOrgDynamicObject may record a failure part way, so the object is saved only
			// if the parameter still reports success afterwards.
			convertOrgDynamicObject(orgObj, orgParam);

			if (orgParam.isSuccess()) {
				saveObjList.add(orgObj);
				// Maps entity id to parameter so parseOperationResult can report per-organization
				// results after the operation.
				orgParamMap.put(orgObj.get("id"), orgParam);
			}
		}

		// FALSE is passed to the save operation as isOrgApiBuildView for a plain save.
		save(saveObjList, orgParamMap, Boolean.FALSE);
	}

	/**
	 * 批量为组织添加视图
	 */
	public void addView() {
		// Same id-aware batching as save; true selects adding view structures.
		batchHandle(batchOrgParamList -> modifyView(batchOrgParamList, true));
	}

	/**
	 * 批量为组织删除视图
	 */
	public void deleteView() {
		batchHandle(batchOrgParamList -> {
			modifyView(batchOrgParamList, false);
		});
	}

	private void modifyView(List<OrgParam> batchOrgParamList, boolean addView) {
		if (CollectionUtils.isEmpty(batchOrgParamList)) {
			return;
		}
		int count = batchOrgParamList.size();

		Map<Object, OrgParam> updateParamMap = new HashMap<>(count);

		orgLoader = new OrgOperationObjectLoader(batchOrgParamList);
		orgLoader.load(params -> {
			OrgParam orgParam = (OrgParam) params[0];
			// Only positive ids are accepted; id 0 and negative ids fail with M00002, and a
			// positive id with no views fails with the org message M00002.
			if (orgParam.getId() > 0) {
				TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
				if (CollectionUtils.isEmpty(multiViewMap)) {
					OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
					return null;
				}
				updateParamMap.put(orgParam.getId(), orgParam);
			} else {
				OrgMsgManager.generateFailMsg(orgParam, BaseMessage.getMessage("M00002"));
			}
			return null;
		});
		// An empty result means none of the ids were found in the database, so nothing is saved;
		// those failures were already recorded inside getOrgDynamicObject.
		Map<Object, DynamicObject> orgObjMap = getOrgDynamicObject(updateParamMap);
		if (CollectionUtils.isEmpty(orgObjMap)) {
			return;
		}

		modifyView(batchOrgParamList, addView, orgObjMap);
	}

	private void modifyView(List<OrgParam> batchOrgParamList, boolean addView, Map<Object, DynamicObject> orgObjMap) {
		int count = batchOrgParamList.size();
		List<DynamicObject> saveObjList = new ArrayList<>(count);
		Map<Object, OrgParam> orgParamMap = new HashMap<>(count);
		for (OrgParam orgParam : batchOrgParamList) {
			if (orgParam == null || !orgParam.isSuccess()) {
				continue;
			}
			long id = orgParam.getId();
			DynamicObject orgObj = orgObjMap.get(id);
			if (orgObj == null) {
				OrgMsgManager.generateFailMsg(orgParam,
						BaseMessage.getMessage("M00058", new Object[] { Long.valueOf(id) }));
				continue;
			}
			// Either path mutates the loaded structure collection in place; the whole organization
			// object is then saved.
			if (addView) {
				addView(orgParam, orgObj);
			} else {
				deleteView(orgParam, orgObj);
			}
			if (orgParam.isSuccess()) {
				saveObjList.add(orgObj);
				orgParamMap.put(orgObj.get("id"), orgParam);
			}
		}
		// 修改视图由组织接口方法构建
		save(saveObjList, orgParamMap, Boolean.TRUE);
	}

	/**
	 * Appends a new structure row for every requested view without checking whether the
	 * organization already has one for that number, and passes false so the duty view's own
	 * property map is not applied.
	 */
	private void addView(OrgParam orgParam, DynamicObject orgObj) {
		DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
		TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
		for (Entry<String, OrgDutyView> viewEntry : multiViewMap.entrySet()) {
			DynamicObject structureObj = structureObjCol.addNew();
			convertStructureDynamicObject(orgParam, orgObj, structureObj, viewEntry.getKey(), viewEntry.getValue(),
					false);
		}
	}

	/**
	 * Removes each structure row whose view number appears in the request; requested numbers that
	 * match no row are ignored and rows without a view are kept.
	 */
	private void deleteView(OrgParam orgParam, DynamicObject orgObj) {
		TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
		DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
		Iterator<DynamicObject> iterator = structureObjCol.iterator();
		while (iterator.hasNext()) {
			DynamicObject structureObj = iterator.next();
			DynamicObject viewObj = structureObj.getDynamicObject("view");
			if (viewObj == null || !multiViewMap.containsKey(viewObj.getString("number"))) {
				continue;
			}
			// Removing through the iterator avoids modifying the collection outside the walk that
			// is reading it.
			iterator.remove();
		}
	}

	/**
	 * Compares the loader's source snapshot with the modified objects; the resulting change data
	 * travels to the save operation as JSON in the orgApiChangeData variable.
	 */
	private void save(List<DynamicObject> saveObjList, Map<Object, OrgParam> orgParamMap,
			Boolean isOrgApiBuildView) {
		// Empty when every parameter failed in preparation; no operation runs then, so those
		// params keep only their failure messages.
		if (saveObjList.isEmpty()) {
			return;
		}
		logger.info("【组织操作服务接口实现类】比较组织变更内容");

		OrgOpContext orgOpContext = new OrgOpContext();
		OrgComparator orgComparator = new OrgComparator(orgOpContext, orgLoader.getSourceOrgMap(), saveObjList);
		orgComparator.compare();
		OperateOption operateOption = getOperateOption();
		operateOption.setVariableValue("orgApiChangeData", SerializationUtils
				.toJsonString(orgOpContext.getChangeDataProvider().convertToOperationParam()));
		operateOption.setVariableValue("isOrgApiBuildView", isOrgApiBuildView.toString());

		OperationResult opResult = OperationServiceHelper.executeOperate("save", "bos_org",
				saveObjList.toArray(new DynamicObject[saveObjList.size()]), operateOption);
		parseOperationResult(opResult, orgParamMap);
	}

	/**
	 * A fresh option per call keeps variables set for one operation, such as change data or a
	 * change record id, out of another; all three permission variables are set to "true".
	 */
	private OperateOption getOperateOption() {
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", Boolean.TRUE.toString());
		option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
		option.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());
		return option;
	}

	/**
	 * Collects the organizations that were loaded from the database, then checks that both the ids
	 * to update and the parent ids referenced by the batch are among them.
	 */
	private Map<Object, DynamicObject> getOrgDynamicObject(Map<Object, OrgParam> updateParamMap) {
		Set<Object> dataBaseOrgIds = new HashSet<>(updateParamMap.keySet());
		dataBaseOrgIds.addAll(orgLoader.getParentOrgParamMap().keySet());

		Map<Object, DynamicObject> dataBaseOrgObjMap = new HashMap<>(orgLoader.getTargetObjMap().size());

		for (Entry<Object, DynamicObject> entry : orgLoader.getTargetObjMap().entrySet()) {
			DynamicObject orgObj = entry.getValue();
			// Skips objects created in memory, such as new organizations added by
			// getNewOrgDynamicObject.
			if (orgObj.getDataEntityState().getFromDatabase()) {
				dataBaseOrgObjMap.put(entry.getKey(), orgObj);
			}
		}

		// What remains are ids that were requested or referenced as parents but not loaded from
		// the database.
		dataBaseOrgIds.removeAll(dataBaseOrgObjMap.keySet());
		for (Object notExistsId : dataBaseOrgIds) {
			OrgParam orgParam = updateParamMap.get(notExistsId);
			if (orgParam != null) {
				OrgMsgManager.generateFailMsg(orgParam,
						BaseMessage.getMessage("M00058", new Object[] { notExistsId }));
			}

			if (orgLoader.getTargetObjMap().containsKey(notExistsId)) {
				// 已加载的组织（如本批新增的组织）作为上级时不提示不存在
				continue;
			}

			// Every child parameter naming a missing parent fails, e.g. parent id 42 absent from
			// the database and not created in this batch fails all params under 42.
			List<OrgParam> childParamList = orgLoader.getParentOrgParamMap().get(notExistsId);
			if (childParamList != null) {
				for (OrgParam errorParentParam : childParamList) {
					OrgMsgManager.generateFailMsg(errorParentParam,
							BaseMessage.getMessage("M00058", new Object[] { notExistsId }));
				}
			}
		}

		return dataBaseOrgObjMap;
	}

	/**
	 * Reserves one generated id per new parameter even though parameters with a positive custom id
	 * use that instead, so some generated ids can stay unused.
	 */
	private Map<Integer, DynamicObject> getNewOrgDynamicObject(List<OrgParam> addParamList) {
		Map<Integer, DynamicObject> addOrgObjMap = new HashMap<>(addParamList.size());
		if (addParamList.isEmpty()) {
			return addOrgObjMap;
		}

		long[] ids = ORM.create().genLongIds("bos_org", addParamList.size());
		int idIndex = 0;
		for (OrgParam orgParam : addParamList) {
			if (!orgParam.isSuccess()) {
				continue;
			}

			// Generated ids are consumed in order only by params without a custom id; e.g. params
			// with custom ids (0, 700, 0) get ids[0], 700 and ids[1].
			long id = orgParam.getCustomOrgId();
			if (id <= 0L) {
				id = ids[idIndex++];
			}

			DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
			orgObj.set("id", id);
			// A new organization's masterid equals its id.
			orgObj.set("masterid", id);

			addOrgObjMap.put(orgParam.hashCode(), orgObj);
			// Registering the new object in the target map lets other params in the batch name it
			// as a parent.
			orgLoader.getTargetObjMap().put(id, orgObj);
		}
		return addOrgObjMap;
	}

	/**
	 * Queries bos_org for the custom ids; each one found fails its parameter with a message built
	 * from M00067 and M00018.
	 */
	private void validateCustomId(Map<Long, OrgParam> orgCustomIdMap) {
		if (orgCustomIdMap.isEmpty()) {
			return;
		}
		QFilter idFilter = new QFilter("id", "in", orgCustomIdMap.keySet());
		QFilter[] filters = { idFilter };
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgServiceOperationImpl.validateCustomId", "bos_org",
				"id", filters, "")) {
			for (Row row : dataSet) {
				// Row ids come back as Long, matching the map's Long keys.
				Long id = row.getLong("id");
				OrgMsgManager.generateFailMsg(orgCustomIdMap.get(id),
						id + BaseMessage.getMessage("M00067") + BaseMessage.getMessage("M00018"));
			}
		}
	}

	/**
	 * Copies the parameter onto an org object; a new object without any view fails, while an
	 * existing one may have an empty view map and then only its own fields change.
	 */
	private void convertOrgDynamicObject(DynamicObject orgObj, OrgParam orgParam) {
		boolean fromDatabase = orgObj.getDataEntityState().getFromDatabase();
		TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
		if (!fromDatabase && CollectionUtils.isEmpty(multiViewMap)) {
			OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
			return;
		}
		// Looked up before any field is set, so an unknown pattern id leaves the object untouched.
		DynamicObject pattern = getPattern(orgObj, orgParam, orgParam.getOrgPatternId());
		if (!orgParam.isSuccess()) {
			return;
		}

		// Extra properties are applied first, so a fixed field set below, such as fyzjorgid, wins
		// over the same key in the property map.
		setOtherProperty(orgObj, orgParam.getPropertyMap());

		if (pattern != null) {
			orgObj.set("orgpattern", pattern);
		}
		if (StringUtils.isNotBlank(orgParam.getNumber())) {
			orgObj.set("number", orgParam.getNumber());
		}
		if (StringUtils.isNotBlank(orgParam.getName())) {
			orgObj.set("name", orgParam.getName());
		}
		// Setting a yzj org id also sets fyzjimorted to "1".
		if (StringUtils.isNotBlank(orgParam.getYzjOrgId())) {
			orgObj.set("fyzjorgid", orgParam.getYzjOrgId());
			orgObj.set("fyzjimorted", "1");
		}

		DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
		// Existing rows are keyed by view number, so a requested view that already exists is
		// updated rather than duplicated.
		Map<String, DynamicObject> existsViewStructureMap = new HashMap<>(structureObjCol.size());
		boolean isBizOrg = false;
		for (DynamicObject structureObj : structureObjCol) {
			DynamicObject viewObj = structureObj.getDynamicObject("view");
			if (viewObj == null) {
				continue;
			}
			existsViewStructureMap.put(viewObj.getString("number"), structureObj);
			// isBizOrg stays true once any row has a view whose id is not 1.
			if (!isBizOrg) {
				isBizOrg = isBizOrg(structureObj);
			}
		}

		DynamicObject firstStructureObj = null;
		DynamicObject orgUnitStructureObj = null;
		// Requested views are processed in the TreeMap's key order; the first one becomes the
		// template if a view 15 row must be added.
		for (Entry<String, OrgDutyView> viewEntry : multiViewMap.entrySet()) {
			String viewNumber = viewEntry.getKey();
			DynamicObject structureObj = existsViewStructureMap.get(viewNumber);
			if (structureObj == null) {
				structureObj = addNewStructure(structureObjCol);
			}
			convertStructureDynamicObject(orgParam, orgObj, structureObj, viewNumber, viewEntry.getValue(), true);
			// A failure on one view stops the remaining views; rows already changed stay modified,
			// but the object is not saved by the caller.
			if (!orgParam.isSuccess()) {
				return;
			}

			if (firstStructureObj == null) {
				firstStructureObj = structureObj;
			}
			if (!isBizOrg) {
				isBizOrg = isBizOrg(structureObj);
			}
			if (orgUnitStructureObj == null && "15".equals(viewNumber)) {
				orgUnitStructureObj = structureObj;
			}
		}

		// Applies only to new organizations that have at least one view whose id is not 1.
		if (orgParam.isSuccess() && !fromDatabase && isBizOrg && firstStructureObj != null) {
			// 新增的业务组织补齐视图 15、16 的结构
			if (orgUnitStructureObj == null) {
				// When view 15 was not requested, its row copies the first requested view's org
				// and parent.
				orgUnitStructureObj = addNewStructure(structureObjCol);
				copyStructure(orgObj, orgParam, "15", firstStructureObj, orgUnitStructureObj);
			}
			// A view 16 row is added unless requested, copied from the view 15 row; e.g. a request
			// with one view other than 15 and 16 yields three rows.
			if (!multiViewMap.containsKey("16")) {
				DynamicObject bdControlStructureObj = addNewStructure(structureObjCol);
				copyStructure(orgObj, orgParam, "16", orgUnitStructureObj, bdControlStructureObj);
			}
		}
	}

	private DynamicObject addNewStructure(DynamicObjectCollection structureObjCol) {
		return structureObjCol.addNew();
	}

	/**
	 * Fills one structure row for a view: the view reference, a copy of the organization as
	 * vieworg and, depending on parentId, the viewparent.
	 */
	private void convertStructureDynamicObject(OrgParam orgParam, DynamicObject orgObj, DynamicObject structureObj,
			String viewNumber, OrgDutyView dutyView, boolean convertOtherProperty) {

		DynamicObject viewObj = getView(orgObj, orgParam, viewNumber);
		// A blank or unknown number leaves the row as it is; an unknown one also fails the
		// parameter inside getView.
		if (viewObj == null) {
			return;
		}
		if (convertOtherProperty) {
			setOtherProperty(structureObj, dutyView.getPropertyMap());
		}

		// The frozen option marks the row frozen and stamps the current time as seal-up time;
		// nothing here clears these fields when the option is off.
		if (orgParam.isHandleFrozenOrg()) {
			structureObj.set("isfreeze", "1");
			structureObj.set("sealuptime", new Date());
		}
		if (orgParam.isControlUnit()) {
			structureObj.set("isctrlunit", "1");
		}
		structureObj.set("view", viewObj);

		// vieworg needs an object of the reference property's own type, so the org is copied into
		// a new instance and its id set explicitly.
		DynamicObject viewOrgObj = new DynamicObject(getDynamicObjectType(orgObj).get("org"));
		DynamicObjectUtils.copy(orgObj, viewOrgObj);
		copyPkValue(orgObj, viewOrgObj);
		structureObj.set("vieworg", viewOrgObj);

		long parentId = dutyView.getParentId();
		DynamicObject parentObj = null;
		// Positive parent ids are resolved only from the loader's target map, which holds database
		// organizations and those created in this batch.
		if (parentId > 0L) {
			parentObj = orgLoader.getTargetObjMap().get(parentId);
			if (parentObj == null) {
				OrgMsgManager.generateFailMsg(orgParam,
						OrgMessage.getMessage("M00014", new Object[] { viewObj.getString("name") }));
			}
		}
		// parentId 0 clears the parent so the organization is a root in this view; a negative id
		// or a missing parent leaves viewparent as it was.
		if (parentObj == null) {
			if (parentId == 0L) {
				// 上级组织设置为根节点
				structureObj.set("viewparent", null);
			}
		} else {
			DynamicObject viewParentObj = new DynamicObject(getDynamicObjectType(orgObj).get("parent"));
			DynamicObjectUtils.copy(parentObj, viewParentObj);
			copyPkValue(parentObj, viewParentObj);
			structureObj.set("viewparent", viewParentObj);
		}
	}

	/**
	 * Fills one structure row from another: copies the id, the vieworg and viewparent references,
	 * and looks the view up by number.
	 */
	private void copyStructure(DynamicObject orgObj, OrgParam orgParam, String viewNumber, DynamicObject from,
			DynamicObject to) {
		copyPkValue(from, to);
		to.set("view", getView(orgObj, orgParam, viewNumber));
		to.set("vieworg", from.get("vieworg"));
		to.set("viewparent", from.get("viewparent"));
	}

	private void copyPkValue(DynamicObject from, DynamicObject to) {
		to.set("id", from.get("id"));
	}

	/**
	 * 判断组织是否为业务职责组织形态
	 */
	private boolean isBizOrg(DynamicObject structureObj) {
		// A row without a view does not count; any view id other than 1 counts as a business view.
		DynamicObject viewObj = structureObj.getDynamicObject("view");
		if (viewObj == null) {
			return false;
		}
		return 1L != viewObj.getLong("id");
	}

	/**
	 * Writes caller-supplied properties onto obj for names that match its entity properties;
	 * reserved keys set elsewhere are dropped first, and unknown names are ignored.
	 */
	private void setOtherProperty(DynamicObject obj, Map<String, Object> orgPropertyMap) {
		if (CollectionUtils.isEmpty(orgPropertyMap)) {
			return;
		}
		Set<String> propertiesNameSet = new HashSet<>(orgPropertyMap.keySet());
		propertiesNameSet.remove("id");
		propertiesNameSet.remove("masterid");
		propertiesNameSet.remove("number");
		propertiesNameSet.remove("name");
		propertiesNameSet.remove("orgpattern");
		propertiesNameSet.remove("customOrgId"); // 不是组织实体属性
		if (propertiesNameSet.isEmpty()) {
			return;
		}

		DataEntityPropertyCollection orgProperties = obj.getDataEntityType().getProperties();
		for (IDataEntityProperty orgPro : orgProperties) {
			String propertyKey = orgPro.getName();
			// remove is true only for a requested name, so each match is set once and the loop
			// ends once all are found; e.g. keys {name, remark, foo}: name is dropped, remark is
			// set, foo never matches so every property is visited.
			if (propertiesNameSet.remove(propertyKey)) {
				obj.set(propertyKey, orgPropertyMap.get(propertyKey));
			}
			if (propertiesNameSet.isEmpty()) {
				break;
			}
		}
	}

	private DynamicObject getPattern(DynamicObject orgObj, OrgParam orgParam, long id) {
		// An id of 0 or less means no pattern change and returns null without failing.
		if (id <= 0L) {
			return null;
		}
		// All patterns are loaded once per instance and reused for later params and batches.
		if (patternObjMap == null) {
			DynamicObjectType patternType = getDynamicObjectType(orgObj).get("orgpattern");
			patternObjMap = BusinessDataServiceHelper.loadFromCache(patternType, null);
			if (patternObjMap == null) {
				patternObjMap = new HashMap<>(0);
			}
		}
		DynamicObject patternObj = patternObjMap.get(id);
		if (patternObj == null) {
			OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00019"));
			return null;
		}
		return patternObj;
	}

	private DynamicObject getView(DynamicObject orgObj, OrgParam orgParam, String number) {
		// A blank number returns null without recording a failure.
		if (StringUtils.isBlank(number)) {
			return null;
		}
		// The view cache is built once per instance and keyed by view number.
		if (viewNumberObjMap == null) {
			Map<Object, DynamicObject> viewObjMap = BusinessDataServiceHelper
					.loadFromCache(getDynamicObjectType(orgObj).get("view"), null);
			if (CollectionUtils.isEmpty(viewObjMap)) {
				viewNumberObjMap = new HashMap<>(0);
				// Only the parameter that triggered the load gets M00015; the empty cache then
				// makes each later lookup fail with the not-found message.
				OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00015"));
			} else {
				viewNumberObjMap = new HashMap<>(viewObjMap.size());
				for (Entry<Object, DynamicObject> viewEntry : viewObjMap.entrySet()) {
					viewNumberObjMap.put(viewEntry.getValue().getString("number"), viewEntry.getValue());
				}
			}
		}
		DynamicObject viewObj = viewNumberObjMap.get(number);
		if (viewObj == null) {
			OrgMsgManager.generateFailMsg(orgParam, number + BaseMessage.getMessage("M00067")
					+ OrgMessage.getMessage("M00016"));
			return null;
		}
		return viewObj;
	}

	/**
	 * 获取组织实体各属性的动态对象类型，首次调用时加载并缓存
	 */
	private Map<String, DynamicObjectType> getDynamicObjectType(DynamicObject orgObj) {
		// Cached after the first call, so orgObj matters only then.
		if (dynamicObjectTypeMap != null) {
			return dynamicObjectTypeMap;
		}
		if (orgObj == null) {
			orgObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
		}
		dynamicObjectTypeMap = OrgUtils.getOrgEntityDynamicObjectType(orgObj);
		return dynamicObjectTypeMap;
	}

	/**
	 * 批量封存组织
	 */
	public void freeze() {
		freeze("freeze");
		// Logs the full list size, including params that were rejected for id 0.
		logger.info("【组织操作服务接口实现类】批量封存组织："
				+ (orgParamList == null ? 0 : orgParamList.size()));
	}

	/**
	 * 批量解封组织
	 */
	public void unFreeze() {
		freeze("unfreeze");
		logger.info("【组织操作服务接口实现类】批量解封组织："
				+ (orgParamList == null ? 0 : orgParamList.size()));
	}

	private void freeze(String operationKey) {
		if (OrgParamValidator.isOrgParamEmpty(orgParamList)) {
			return;
		}

		int count = this.orgParamList.size();
		Map<Object, OrgParam> orgParamMap = new HashMap<>(count);
		boolean isYzjSync = false;

		for (OrgParam orgParam : orgParamList) {
			// Id 0 fails with M00002; every other id, including a negative one, is passed on.
			if (orgParam.getId() == 0L) {
				OrgMsgManager.generateFailMsg(orgParam, BaseMessage.getMessage("M00002"));
				continue;
			}
			orgParamMap.put(orgParam.getId(), orgParam);
			// One param asking for yzj sync turns it on for every batch of this call.
			if (orgParam.isYzjSync()) {
				isYzjSync = true;
			}
		}

		// count is the whole list size, so the threshold also counts params rejected above.
		if (count <= 1000) {
			batchFreeze(operationKey, isYzjSync, orgParamMap);
			return;
		}

		// Freezing runs through organizations in descending longnumber order and unfreezing in
		// ascending order.
		String orderBy = "freeze".equals(operationKey) ? "longnumber desc" : "longnumber";

		// Only view 1 structure rows are queried; a repeated org row is skipped because its param
		// was already removed from orgParamMap.
		QFilter viewFilter = new QFilter("view", "=", 1L);
		QFilter orgFilter = new QFilter("org", "in", orgParamMap.keySet());
		QFilter[] filters = { viewFilter, orgFilter };

		// 超过1000个封存/解封时，按长编码的降序/升序排序
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgServiceOperationImpl.freeze.batchFreeze",
				"bos_org_structure", "org", filters, orderBy)) {
			Map<Object, OrgParam> batchOrgParamMap = new HashMap<>(count);
			for (Row row : dataSet) {
				OrgParam orgParam = orgParamMap.remove(row.getLong("org"));
				if (orgParam == null) {
					continue;
				}
				batchOrgParamMap.put(orgParam.getId(), orgParam);
				// Each full chunk of 1000 is sent and the map cleared for the next chunk.
				if (batchOrgParamMap.size() >= 1000) {
					batchFreeze(operationKey, isYzjSync, batchOrgParamMap);
					batchOrgParamMap.clear();
				}
			}
			// Sends the last partial chunk, then any params whose org had no matching structure
			// row.
			batchFreeze(operationKey, isYzjSync, batchOrgParamMap);
			batchFreeze(operationKey, isYzjSync, orgParamMap);
		}
	}

	private void batchFreeze(String operationKey, boolean isYzjSync, Map<Object, OrgParam> orgParamMap) {
		if (orgParamMap.isEmpty()) {
			return;
		}
		OperateOption operateOption = getOperateOption();
		if ("freeze".equals(operationKey)) {
			// The yzj sync variable is only set for freeze, not unfreeze.
			operateOption.setVariableValue("doSyncToYunzhijiaOperation", Boolean.toString(isYzjSync));
		}
		OperationResult operationResult = OperationServiceHelper.executeOperate(operationKey, "bos_adminorg",
				orgParamMap.keySet().toArray(new Object[0]), operateOption);
		parseOperationResult(operationResult, orgParamMap);
	}

	/**
	 * 批量停用组织
	 */
	public void disable() {
		// Unlike save, executeOperate hands the whole list to BaseBatchHandler without grouping by
		// id.
		executeOperate("disable", batchOrgParamList -> batchExecuteById("disable", batchOrgParamList));
	}

	/**
	 * 批量启用组织
	 */
	public void enable() {
		executeOperate("enable", batchOrgParamList -> batchExecuteById("enable", batchOrgParamList));
	}

	/**
	 * 批量业务冻结组织
	 */
	public void bizFreeze() {
		executeOperate("bizfreeze", batchOrgParamList -> batchBizFreeze("bizfreeze", batchOrgParamList));
	}

	/**
	 * 批量业务解冻组织
	 */
	public void bizUnfreeze() {
		executeOperate("bizunfreeze", batchOrgParamList -> batchBizFreeze("bizunfreeze", batchOrgParamList));
	}

	/**
	 * Groups params by change record id; each group holds "data" (id to param),
	 * "orgChangeOperationParam" (org id to view number to handover org id) and
	 * "orgChangeSendMessageParam", and runs as its own operation.
	 */
	private void batchBizFreeze(String operationKey, List<OrgParam> batchOrgParamList) {
		int count = batchOrgParamList.size();
		Map<Long, Map<String, Object>> changeRecordMap = new HashMap<>(count);
		for (OrgParam orgParam : batchOrgParamList) {
			if (!OrgParamValidator.parseMultiViewMap(orgParam)) {
				continue;
			}
			if (orgParam.getId() <= 0L) {
				OrgMsgManager.generateFailMsg(orgParam, BaseMessage.getMessage("M00002"));
				continue;
			}

			Map<String, Object> paramMap = changeRecordMap.computeIfAbsent(orgParam.getChangeRecordId(),
					v -> new HashMap<>(2));

			Map<Object, OrgParam> orgParamMap = (Map<Object, OrgParam>) paramMap.computeIfAbsent("data",
					v -> new HashMap<>(count));

			Map<Long, Map<String, Long>> orgBizHandoverMap = (Map<Long, Map<String, Long>>) paramMap
					.computeIfAbsent("orgChangeOperationParam", v -> new HashMap<>(count));
			// A second param with the same id in a group reuses that org's map, so its view
			// entries merge in and replace equal view numbers.
			Map<String, Long> bizHandoverMap = orgBizHandoverMap.computeIfAbsent(orgParam.getId(),
					v -> new HashMap<>(orgParam.getMultiViewMap().size()));
			batchBizFreezeParseParam(orgParam, bizHandoverMap);

			orgParamMap.put(orgParam.getId(), orgParam);
			genBizFreezeSendMsgParamBy(orgParam, paramMap);
		}

		for (Entry<Long, Map<String, Object>> entry : changeRecordMap.entrySet()) {
			Map<String, Object> paramMap = entry.getValue();
			Map<Object, OrgParam> orgParamMap = (Map<Object, OrgParam>) paramMap.get("data");
			Map<Long, Map<String, Long>> orgBizHandoverMap = (Map<Long, Map<String, Long>>) paramMap
					.get("orgChangeOperationParam");

			OperateOption operateOption = getOperateOption();
			Long changeRecordId = entry.getKey();
			operateOption.setVariableValue("orgChangeRecordId", changeRecordId.toString());
			operateOption.setVariableValue("orgChangeOperationParam",
					SerializationUtils.toJsonString(orgBizHandoverMap));

			Object sendMsg = paramMap.get("orgChangeSendMessageParam");
			if (sendMsg != null) {
				// After the value is read, the group's flag is reset; the option already holds the
				// value read.
				paramMap.put("orgChangeSendMessageParam", Boolean.FALSE);
				operateOption.setVariableValue("orgChangeSendMessageParam", sendMsg.toString());
			}

			List<OrgParam> orgChangeRecordParamList = null;
			// Only the group with change record id 0 keeps a list for write-back.
			if (Objects.equals(changeRecordId, 0L)) {
				orgChangeRecordParamList = new ArrayList<>(orgParamMap.values());
			}

			batchExecuteById(operationKey, orgParamMap, operateOption);

			// Runs after the operation, so it reads the option variable as the operation left it.
			writeBackChangeInfo(orgChangeRecordParamList, operateOption);
		}
	}

	/**
	 * Once true for a group, the flag stays true; otherwise it becomes false. E.g. params with
	 * flags (false, true, false) give true.
	 */
	private void genBizFreezeSendMsgParamBy(OrgParam orgParam, Map<String, Object> paramMap) {
		if (orgParam.isSendChangeRecordMsg()) {
			paramMap.put("orgChangeSendMessageParam", Boolean.TRUE);
		} else {
			Boolean sendMsg = (Boolean) paramMap.get("orgChangeSendMessageParam");
			if (sendMsg == null || !sendMsg) {
				paramMap.put("orgChangeSendMessageParam", Boolean.FALSE);
			}
		}
	}

	/**
	 * Reads orgChangeRecordId back from the option; if it no longer equals 0, every param that
	 * succeeded gets that id.
	 */
	private void writeBackChangeInfo(List<OrgParam> orgParamList, OperateOption operateOption) {
		if (CollectionUtils.isEmpty(orgParamList)) {
			return;
		}

		String changeRecordIdParam = operateOption.getVariableValue("orgChangeRecordId", "0");
		long changeRecordId = Long.parseLong(changeRecordIdParam);
		if (Objects.equals(changeRecordId, 0L)) {
			return;
		}

		for (OrgParam orgParam : orgParamList) {
			if (orgParam.isSuccess()) {
				orgParam.setChangeRecordId(changeRecordId);
			}
		}
	}

	/**
	 * Maps each requested view number to its handoverOrgId property; an absent, null or non-Long
	 * value becomes 0.
	 */
	private void batchBizFreezeParseParam(OrgParam orgParam, Map<String, Long> bizHandoverMap) {
		for (Entry<String, OrgDutyView> entry : orgParam.getMultiViewMap().entrySet()) {
			Long handoverOrgId = 0L;
			OrgDutyView orgDutyView = entry.getValue();
			if (orgDutyView != null) {
				Map<String, Object> propertyMap = orgDutyView.getPropertyMap();
				if (propertyMap != null) {
					Object handoverOrgIdParam = propertyMap.get("handoverOrgId");
					if (handoverOrgIdParam instanceof Long) {
						handoverOrgId = (Long) handoverOrgIdParam;
					}
				}
			}
			bizHandoverMap.put(entry.getKey(), handoverOrgId);
		}
	}

	private void executeOperate(String operationKey, IBaseBatchHandler handler) {
		if (CollectionUtils.isEmpty(orgParamList)) {
			return;
		}
		logger.info("【组织操作服务接口实现类】执行[{}]操作的组织参数对象数量：{}", operationKey, orgParamList.size());
		BaseBatchHandler.handle(orgParamList, handler);
	}

	/**
	 * Skips empty params, fails ids of 0 or less with M00002, and runs the operation on the rest
	 * with a null option.
	 */
	private void batchExecuteById(String operationKey, List<OrgParam> batchOrgParamList) {
		Map<Object, OrgParam> orgParamMap = new HashMap<>(batchOrgParamList.size());
		for (OrgParam orgParam : batchOrgParamList) {
			if (OrgParamValidator.isOrgParamEmpty(orgParam)) {
				continue;
			}
			if (orgParam.getId() <= 0L) {
				OrgMsgManager.generateFailMsg(orgParam, BaseMessage.getMessage("M00002"));
				continue;
			}
			orgParamMap.put(orgParam.getId(), orgParam);
		}
		batchExecuteById(operationKey, orgParamMap, null);
	}

	private void batchExecuteById(String operationKey, Map<Object, OrgParam> orgParamMap,
			OperateOption operateOption) {
		if (orgParamMap.isEmpty()) {
			return;
		}
		// Repeated ids collapse to one key; the last param put for an id is the one that receives
		// the result.
		Set<Object> ids = orgParamMap.keySet();
		OperationResult opResult = OperationServiceHelper.executeOperate(operationKey, "bos_org",
				ids.toArray(new Object[ids.size()]), operateOption);
		parseOperationResult(opResult, orgParamMap);
	}

	/**
	 * Caps each handled batch at 1000 params and never puts two params with the same non-zero id
	 * in one batch; id 0 params have no such limit.
	 */
	private void batchHandle(IBaseBatchHandler handler) {
		if (CollectionUtils.isEmpty(orgParamList)) {
			return;
		}

		int size = orgParamList.size();

		logger.info("【组织操作服务接口实现类】组织参数对象数量：" + size);

		// A single param is handed over directly without grouping.
		if (size == 1) {
			BaseBatchHandler.handle(orgParamList, handler);
			return;
		}
		int count = (size >= 1000) ? 1000 : size;
		Map<Long, List<OrgParam>> orgParamMap = new LinkedHashMap<>(count);
		for (OrgParam orgParam : orgParamList) {
			// The LinkedHashMap keeps ids in first-seen order; count only sizes the lists.
			List<OrgParam> sameIdParamList = orgParamMap.computeIfAbsent(orgParam.getId(), v -> new ArrayList<>(count));
			sameIdParamList.add(orgParam);

			// Once 1000 distinct ids have accumulated, the map is drained at once, which keeps it
			// from growing without limit.
			if (orgParamMap.size() >= 1000) {
				batchHandle(handler, orgParamMap);
			}
		}

		batchHandle(handler, orgParamMap);
	}

	/**
	 * Each pass takes one param from every non-zero id and all id 0 params; e.g. ids [5,5,0,0,7]
	 * give a first batch [5,0,0,7] and a second batch [5].
	 */
	private void batchHandle(IBaseBatchHandler handler, Map<Long, List<OrgParam>> orgParamMap) {
		while (!orgParamMap.isEmpty()) {
			List<OrgParam> batchOrgParamList = new ArrayList<>(orgParamMap.size());
			Iterator<Entry<Long, List<OrgParam>>> iterator = orgParamMap.entrySet().iterator();

			while (iterator.hasNext()) {
				Entry<Long, List<OrgParam>> entry = iterator.next();
				List<OrgParam> eachOrgParamList = entry.getValue();
				if (entry.getKey() == 0L) {
					batchOrgParamList.addAll(eachOrgParamList);
					eachOrgParamList.clear();
				} else {
					OrgParam orgParam = eachOrgParamList.remove(0);
					batchOrgParamList.add(orgParam);
				}

				// The batch is flushed at 1000 mid-pass; the pass continues into the cleared list.
				if (batchOrgParamList.size() >= 1000) {
					BaseBatchHandler.handle(batchOrgParamList, handler);
					batchOrgParamList.clear();
				}

				if (eachOrgParamList.isEmpty()) {
					iterator.remove();
				}
			}

			// Sends the rest of the pass, which can be empty if the pass ended right after a
			// flush.
			BaseBatchHandler.handle(batchOrgParamList, handler);
		}
	}

	/**
	 * Success ids get success messages, error infos with a key fail their param, and anything left
	 * fails with the last error message or the result's own message. Reported entries are removed
	 * from the caller's map. E.g. ids {1,2,3}, success [1], error "x" on 2: 1 succeeds, 2 and 3
	 * fail with "x".
	 */
	private void parseOperationResult(OperationResult opResult, Map<Object, OrgParam> orgParamMap) {
		List<Object> ids = opResult.getSuccessPkIds();
		if (Utils.isListNotEmpty(ids)) {
			for (Object pk : ids) {
				// Keys are parsed from their string form, so numeric or string primary keys both
				// match the long ids.
				long id = Long.parseLong(pk.toString());
				OrgMsgManager.generateSuccessMsg(orgParamMap.remove(id), id);
			}
		}
		String msg = null;
		List<IOperateInfo> errorInfoList = opResult.getAllErrorOrValidateInfo();
		if (Utils.isListNotEmpty(errorInfoList)) {
			Set<Object> errorPks = new HashSet<>(errorInfoList.size());
			for (IOperateInfo info : errorInfoList) {
				msg = info.getMessage();
				Object pk = info.getPkValue();
				// An error without a primary key only supplies the fallback message.
				if (pk == null || "".equals(pk)) {
					continue;
				}
				Long orgId = Long.valueOf(pk.toString());
				errorPks.add(orgId);
				OrgMsgManager.generateFailMsg(orgParamMap.get(orgId), msg);
			}

			orgParamMap.keySet().removeAll(errorPks);
		}
		if (!orgParamMap.isEmpty()) {
			if (StringUtils.isBlank(msg)) {
				msg = opResult.getMessage();
			}
			for (OrgParam orgParam : orgParamMap.values()) {
				OrgMsgManager.generateFailMsg(orgParam, msg);
			}
		}
	}
}
