/*
 * Validates organization parameters before org units are added, updated, deleted, enabled,
 * disabled, frozen, unfrozen, or given or stripped of duty views, and turns operation results into
 * OrgApiResult objects. Entry points such as isAddParamValid usually call parseParamToEntity
 * first, which copies request fields into the OrgParam property map and normalizes its
 * multiViewMap. They then run their checks in a fixed order and stop at the first failure. A
 * failure is recorded on the OrgParam through OrgMsgManager and signalled by returning false, so
 * methods that return a map are judged by orgParam.isSuccess. The caller's contextMap carries
 * shared state under "org", "parent", "orgstructure" and "addnew". Later steps rely on earlier
 * ones having filled it: duty schemas come before parent lookup, and parents come before the
 * full-name and long-number checks.
 */
package kd.bos.org.service.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.CompanyParam;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgDuty;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 参数校验类
 */
public class OrgParamValidator {

    private static final Log log = LogFactory.getLog(OrgParamValidator.class);

    /**
     * 判断参数列表是否为空
     */
    public static boolean isOrgParamEmpty(List<OrgParam> paramList) {
        // Emptiness is delegated to Utils.isListEmpty. Only a debug line is logged, because there
        // is no single OrgParam to hold a fail message, so the caller just stops.
        if (Utils.isListEmpty(paramList)) {
            log.debug("参数不能为空。");
            return true;
        }
        return false;
    }

    /**
     * 判断参数是否为空
     */
    public static boolean isOrgParamEmpty(OrgParam orgParam) {
        // A null OrgParam cannot carry a fail message, so this only logs. Every validator below
        // calls it first and returns false or null on a true result.
        if (orgParam == null) {
            log.debug("参数不能为空。");
            return true;
        }
        return false;
    }

    /**
     * 将传递过来的相关参数，解析为需要存储的表单字段与值，先统一缓存到orgParam对象的propertyMap中
     * 此处不做字段的有效性校验，统一在后续进入具体的方法中再做处理
     */
    public static boolean parseParamToEntity(OrgParam orgParam) {
        if (isOrgParamEmpty(orgParam)) {
            return false;
        }
        // The map is created with room for 32 entries and set back on the param. parseOrgPattern,
        // genInsertOrgObject and genOtherInsertOrgPro then all read and write this same instance.
        Map<String, Object> orgPropertyMap = orgParam.getPropertyMap();
        if (orgPropertyMap == null) {
            orgPropertyMap = new HashMap<>(32);
            orgParam.setPropertyMap(orgPropertyMap);
        }

        // id and customOrgId are always written, even when zero. genOtherInsertOrgPro skips these
        // keys, so they never reach the entity through the generic copy.
        orgPropertyMap.put("id", orgParam.getId());
        orgPropertyMap.put("customOrgId", orgParam.getCustomOrgId());

        // Number and name are stored only when non-blank. An update that omits them therefore does
        // not blank out the stored values.
        String number = orgParam.getNumber();
        if (StringUtils.isNotBlank(number)) {
            orgPropertyMap.put("number", number);
        }
        String name = orgParam.getName();
        if (StringUtils.isNotBlank(name)) {
            orgPropertyMap.put("name", name);
        }
        // The boolean from parseOrgPattern is not checked here. A bad pattern value leaves a fail
        // message on orgParam, and parsing continues to the multi-view map.
        parseOrgPattern(orgParam);

        // These keys must match property names of the target org entity type, because
        // genOtherInsertOrgPro copies a key only when the entity has a property of exactly that
        // name.
        String yzjOrgId = orgParam.getYzjOrgId();
        if (StringUtils.isNotBlank(yzjOrgId)) {
            orgPropertyMap.put("fyzjorgid", yzjOrgId);
        }
        String description = orgParam.getDescription();
        if (StringUtils.isNotBlank(description)) {
            orgPropertyMap.put("fcomment", description);
        }

        // When a company block is present, every company field is written, null ones included. A
        // null getter therefore still produces a key whose null value is later set on the entity.
        CompanyParam company = orgParam.getCompany();
        if (company != null) {
            orgPropertyMap.put("faddress", company.getAddress());
            orgPropertyMap.put("bankaccount", company.getBankAccount());
            orgPropertyMap.put("fbizscope", company.getBizScope());
            orgPropertyMap.put("businessterm", company.getBusinessTerm());
            orgPropertyMap.put("depositbank", company.getDepositBank());
            orgPropertyMap.put("establishmentdate", company.getEstablishmentDate());

            orgPropertyMap.put("ffirmname", company.getName());
            orgPropertyMap.put("phone", company.getPhone());
            orgPropertyMap.put("registeredcapital", company.getRegisteredCapital());
            orgPropertyMap.put("frepresentative", company.getRepresentative());
            orgPropertyMap.put("ftaxregnum", company.getTaxRegNum());
            orgPropertyMap.put("ffirmtype", company.getType());
            orgPropertyMap.put("uniformsocialcreditcode", company.getUniformSocialCreditCode());
        }

        // The overall result is that of parseMultiViewMap, which returns false only for a null
        // param.
        return parseMultiViewMap(orgParam);
    }

    /**
     * Makes multiViewMap, a TreeMap keyed by duty (view schema number), usable by later steps. An
     * empty map is filled from the single duty and parentId fields. In a filled map, every null
     * value becomes an empty OrgDutyView, so callers can call getParentId and getDuty without null
     * checks on the view.
     */
    public static boolean parseMultiViewMap(OrgParam orgParam) {
        if (isOrgParamEmpty(orgParam)) {
            return false;
        }
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        if (multiViewMap == null) {
            multiViewMap = new TreeMap<>();
            orgParam.setMultiViewMap(multiViewMap);
        }
        // Falls back to the single-duty form. For example, duty "15" with parentId 100 becomes
        // {"15": view with parent 100}. A blank duty leaves the map empty, which isDutyValid
        // rejects for adds.
        if (orgParam.getMultiViewMap().isEmpty()) {
            String duty = orgParam.getDuty();
            if (StringUtils.isNotBlank(duty)) {
                OrgDutyView orgDutyView = new OrgDutyView();
                orgDutyView.setParentId(orgParam.getParentId());
                multiViewMap.put(duty, orgDutyView);
            }
        }
        else {
            for (Entry<String, OrgDutyView> viewEntry : multiViewMap.entrySet()) {
                if (viewEntry.getValue() == null) {
                    // Only values of keys that already exist are replaced, so the map's structure
                    // does not change while its entry set is being iterated.
                    multiViewMap.put(viewEntry.getKey(), new OrgDutyView());
                }
            }
        }
        return true;
    }

    /**
     * 解析组织模式参数：组织模式不合法时，会将错误消息放置到orgParam对象中
     */
    private static boolean parseOrgPattern(OrgParam orgParam) {
        // A positive orgPatternId already on the param wins and is mirrored into propertyMap.
        // Otherwise a value in propertyMap under "orgpattern" is accepted as a Long, as a
        // DynamicObject (its id is used) or as text parsed to a long; for example, "12" gives 12.
        long orgPatternId = orgParam.getOrgPatternId();
        if (orgPatternId > 0) {
            orgParam.getPropertyMap().put("orgpattern", orgPatternId);
        }
        else {
            Object orgPattern = orgParam.getPropertyMap().get("orgpattern");
            // A null or blank value means no pattern was supplied. The id is left unchanged, and
            // isPatternValid later decides on a default for adds.
            if (StringUtils.isBlank(orgPattern)) {
                //为空则默认
                return true;
            }
            if (orgPattern instanceof Long) {
                orgPatternId = (Long)orgPattern;
            }
            else if (orgPattern instanceof DynamicObject) {
                DynamicObject orgPatternObj = (DynamicObject)orgPattern;
                orgPatternId = orgPatternObj.getLong("id");
            }
            else {
                try {
                    orgPatternId = Long.parseLong(orgPattern.toString());
                }
                catch (Exception e) {
                    // Text that is not a number, such as "abc", records a fail message quoting the
                    // raw value. It returns false, and orgPatternId stays as it was.
                    OrgMsgManager.generateFailMsg(orgParam,
                        OrgMessage.getMessage("M00209", new Object[] {orgPattern}));
                    return false;
                }
            }
            // The resolved id is written back only to orgParam. The original value in propertyMap
            // is left as given.
            orgParam.setOrgPatternId(orgPatternId);
        }
        return true;
    }

    /**
     * 新增参数校验是否合法
     * 
     * @param orgParam
     * @param contextMap
     *            上下文map：一般为新增的单位org相关信息dyn，将传入对应的业务处理方法中，避免代码重复调用。bos_org dynamicobject
     * @return
     */
    public static boolean isAddParamValid(OrgParam orgParam, Map<String, Object> contextMap) {
        // Checks run in this order and stop at the first failure: name, custom id, parsing,
        // duties, parents, full name, number and pattern. The org entity is built only after all
        // of them pass, and it is stored in contextMap under "org", so contextMap must not be
        // null.
        if (isOrgParamEmpty(orgParam)) {
            return false;
        }

        // A name is mandatory for adds, so it is checked before any parsing or database work.
        if (StringUtils.isBlank(orgParam.getName())) {
            OrgMsgManager.generateFailMsg(orgParam, BaseMessage.getMessage("M00004"));
            return false;
        }
        if (!isCustomOrgIdValid(orgParam)) {
            return false;
        }
        //赋值存储传入进来的入驻参数，如property,customOrgId等
        if (!parseParamToEntity(orgParam)) {
            return false;
        }
        // With isAddnew true, at least one duty is required. Each OrgDutyView also gets its
        // OrgDuty filled from the schema, which later reads of category and name depend on.
        if (!isDutyValid(orgParam, true)) {
            return false;
        }

        //获取上级组织结构的每个职能视图中的上级单位dyn
        TreeMap<String, DynamicObject> parentObjMap = isParentValid(orgParam, contextMap, true);
        // isParentValid returns null both on failure and when no view has a parent to check, so
        // success must be read from orgParam.isSuccess rather than from the returned map.
        if (!orgParam.isSuccess()) {
            return false;
        }
        // The full-name check needs parentObjMap to build parent full name + separator + name for
        // each view.
        if (!isFullnameValid(orgParam, parentObjMap, true)) {
            return false;
        }

        // A blank number on add is generated inside isNumberValid. For a supplied number, the
        // long-number length is checked against each parent's long number.
        if (!isNumberValid(orgParam, parentObjMap, true)) {
            return false;
        }

        // The pattern check runs last so that a default pattern id (4, or 7 for the root in the
        // Galaxy case) is in place before genInsertOrgObject copies getOrgPatternId onto the
        // entity.
        if (!isPatternValid(orgParam, true)) {
            return false;
        }

        //生成要新增的dyn单位信息
        DynamicObject orgObj = genInsertOrgObject(orgParam, contextMap, parentObjMap);
        // Besides "org", genInsertOrgObject has put "addnew", and isParentValid may have put
        // "parent". The caller reads all of them from the same map.
        contextMap.put("org", orgObj);
        return true;
    }

    /**
     * 职能视图的判断：1.根据传入的职能不能为空 2.数据库是否存在配置中的视图
     * 
     * @param orgParam
     * @param isAddnew
     *            是否为新增单位：true时职能不能为空
     * @return
     */
    public static boolean isDutyValid(OrgParam orgParam, boolean isAddnew) {
        // Checks that every requested duty matches a view schema with a tree type, and fills each
        // OrgDutyView's OrgDuty from that schema as a side effect.
        if (isOrgParamEmpty(orgParam)) {
            return false;
        }
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        // An empty or null map is allowed for updates, meaning no duty change, but rejected for
        // adds.
        if (multiViewMap == null || multiViewMap.isEmpty()) {
            if (isAddnew) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
                return false;
            }
            return true;
        }
        // dutyList starts with every requested number. Each schema found removes its number, so
        // whatever remains had no schema in the database.
        List<String> dutyList = new ArrayList<>(multiViewMap.size());
        for (Entry<String, OrgDutyView> viewEntry : multiViewMap.entrySet()) {
            dutyList.add(viewEntry.getKey());
        }
        // Schemas come back keyed by id. An empty result means none of the requested numbers
        // exist.
        Map<Object, DynamicObject> viewSchemaMap = loadViewSchemaFromCache(dutyList);
        if (viewSchemaMap == null || viewSchemaMap.isEmpty()) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00015"));
            return false;
        }
        //dyn为bos_org_viewschema业务视图方案
        for (DynamicObject viewSchemaObj : viewSchemaMap.values()) {
            String duty = viewSchemaObj.getString("number");
            DynamicObject bizObj = viewSchemaObj.getDynamicObject("treetypeid");
            // The schema is rejected when it has no tree type or no number.
            if (bizObj == null || StringUtils.isBlank(duty)) {
                // The message is prefixed with the schema number. It stays "null" text when the
                // number itself is missing.
                OrgMsgManager.generateFailMsg(orgParam,
                    duty + BaseMessage.getMessage("M00067") + OrgMessage.getMessage("M00016"));
                return false;
            }
            // The schema's number is also the key used to find its OrgDutyView. If the view is
            // absent, generateOrgDutyViewParam returns false without effect.
            dutyList.remove(duty);
            OrgDutyView dutyView = multiViewMap.get(duty);
            generateOrgDutyViewParam(dutyView, viewSchemaObj);
        }
        // For example, duties {"15", "99"} with only "15" in the database leave ["99"], and "99"
        // is the number reported.
        if (!dutyList.isEmpty()) {
            OrgMsgManager.generateFailMsg(orgParam,
                dutyList.get(0) + BaseMessage.getMessage("M00067") + OrgMessage.getMessage("M00016"));
            return false;
        }
        return true;
    }

    /**
     * 从缓存中获取视图方案信息
     * 
     * @param numbers
     * @return
     */
    public static Map<Object, DynamicObject> loadViewSchemaFromCache(List<String> numbers) {
        // Loads, by number, only the fields that generateOrgDutyViewParam reads. A null from the
        // cache becomes an empty HashMap, so callers can rely on isEmpty.
        String selectFields = "id,number,name,treetypeid,isdefault";
        QFilter numberFilter = new QFilter("number", QCP.in, numbers);
        QFilter[] filters = new QFilter[] {numberFilter};
        Map<Object, DynamicObject> viewSchemaMap =
            BusinessDataServiceHelper.loadFromCache("bos_org_viewschema", selectFields, filters);
        if (viewSchemaMap == null) {
            viewSchemaMap = new HashMap<>();
        }
        return viewSchemaMap;
    }

    /**
     * 将职能视图转化为需要的对象
     * 
     * @param dutyView
     * @param viewSchemaObj
     * @return
     */
    public static boolean generateOrgDutyViewParam(OrgDutyView dutyView, DynamicObject viewSchemaObj) {
        // Convenience form that takes the tree-type object from the schema's treetypeid before
        // filling the view.
        if (dutyView == null || viewSchemaObj == null) {
            return false;
        }
        DynamicObject bizObj = viewSchemaObj.getDynamicObject("treetypeid");
        return generateOrgDutyViewParam(dutyView, viewSchemaObj, bizObj);
    }

    /**
     * 将职能视图转化为需要的对象
     *
     * @param dutyView
     * @param viewSchemaObj
     * @return
     */
    public static boolean generateOrgDutyViewParam(OrgDutyView dutyView, DynamicObject viewSchemaObj, DynamicObject bizObj) {
        // Copies schema id, number, name and default flag into the view's OrgDuty, creating one if
        // needed, and copies tree-type fields only when bizObj is present. An existing OrgDuty is
        // reused and overwritten.
        if (dutyView == null || viewSchemaObj == null) {
            return false;
        }
        OrgDuty orgDuty = dutyView.getDuty();
        if (orgDuty == null) {
            orgDuty = new OrgDuty();
            dutyView.setDuty(orgDuty);
        }
        orgDuty.setId(viewSchemaObj.getLong("id"));
        orgDuty.setNumber(viewSchemaObj.getString("number"));
        orgDuty.setName(viewSchemaObj.getString("name"));
        orgDuty.setDefault(viewSchemaObj.getBoolean("isdefault"));

        if (bizObj != null) {
            //业务视图类型相关属性
            orgDuty.setTreeType(bizObj.getString("fnumber"));
            orgDuty.setCategory(bizObj.getString("category"));
            orgDuty.setVisiable(bizObj.getBoolean("visiable"));
            orgDuty.setPropertyName(bizObj.getString("propertyname"));
            orgDuty.setFieldName(bizObj.getString("ffieldname"));
        }
        return true;
    }

    /**
     * 根据OrgParam对象生成要入库的新增单位对象
     * 
     * @param orgParam
     * @param contextMap
     * @param parentObjMap
     * @return
     */
    private static DynamicObject genInsertOrgObject(OrgParam orgParam, Map<String, Object> contextMap,
        TreeMap<String, DynamicObject> parentObjMap) {
        // Picks the entity type, and for adds outside views 15 and 01 may reuse an existing unit
        // with the same full name instead of creating one. Whether a new unit is created is
        // recorded in contextMap under "addnew" for the caller's save step.
        DynamicObject orgObj = null;
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        // Requesting view 01 makes the new object a bos_adminorg; otherwise it is a bos_org.
        if (multiViewMap.containsKey("01")) {
            //新增的结构包括管理职能则选择行政组织，否则为业务单位
            orgObj = BusinessDataServiceHelper.newDynamicObject("bos_adminorg");
        }
        else {
            orgObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
        }
        boolean isAddnewOrgUnit = true;
        // 增加单位已存在的处理
        if (!multiViewMap.containsKey("15") && !multiViewMap.containsKey("01")) {
            // The reuse lookup runs only when neither view 15 nor view 01 is requested.
            String fullname = "";
            DynamicObject parentObj = null;
            if (parentObjMap != null) {
                //获取单位视图的上级单位dyn
                parentObj = parentObjMap.get("15");
                // The parent for view 15 is preferred; otherwise the first value in view-number
                // order is used. Values can be null for views whose parent is 0, in which case the
                // full name is the name alone.
                if (parentObj == null) {
                    parentObj = parentObjMap.values().iterator().next();
                }
            }
            if (parentObj == null) {
                fullname = orgParam.getName();
            }
            else {
                // With parent full name "HQ" and name "Sales", the full name is "HQ", then the
                // configured separator, then "Sales".
                fullname = parentObj.getString("fullname") + OrgUnitServiceHelper.getOrgSeparation().getFullNameSep() + orgParam.getName();
            }

            //根据fullname到组织结构表中查询是否存在（同一个单位下的子组织，不能存在相同name的单位，否则算为已存在）
            DynamicObject orgUnitStrucObj = OrgManagerUtils.getOrgUnitByFullname(fullname);
            if (orgUnitStrucObj != null) {
                // The found unit is loaded with the same entity type as the new object. If nothing
                // loads, the fresh object stays and a new unit is inserted.
                DynamicObject[] orgUnitArr = BusinessDataServiceHelper.load(new Object[] {orgUnitStrucObj.get("org")},
                    orgObj.getDynamicObjectType());
                if (orgUnitArr != null && orgUnitArr.length != 0) {
                    orgObj = orgUnitArr[0];
                    isAddnewOrgUnit = false;
                }
            }
        }
        // The flag is stored before the branch so the caller can tell an insert from a reuse.
        contextMap.put("addnew", isAddnewOrgUnit);
        if (isAddnewOrgUnit) {
            // A customOrgId of 0 means "generate an id". A non-zero custom id has already been
            // rejected by isCustomOrgIdValid if it existed in bos_org.
            long id = orgParam.getCustomOrgId();
            if (id == 0) {
                id = ORM.create().genLongId("bos_org");
            }
            orgObj.set("id", id);
            // masterid与组织id相等
            orgObj.set("masterid", id);
            orgObj.set("number", orgParam.getNumber());
            orgObj.set("name", orgParam.getName());
            //组织模式
            orgObj.set("orgpattern", orgParam.getOrgPatternId());
        }
        // For a reused unit, the id comes from the loaded object, so orgParam now points at the
        // existing unit.
        orgParam.setId(orgObj.getLong("id"));
        //将其他字段也直接录入
        genOtherInsertOrgPro(orgParam, orgObj);
        // The common fields are filled according to whether this is a new unit or a reused one.
        OrgManagerUtils.genCommonField(orgObj, isAddnewOrgUnit);
        return orgObj;
    }

    /**
     * 生成要存储到org单位中的其他属性
     * 
     * @param orgParam
     * @param orgObj
     */
    private static void genOtherInsertOrgPro(OrgParam orgParam, DynamicObject orgObj) {
        // Copies every propertyMap entry onto the same-named property of orgObj, except id,
        // masterid, number, name and customOrgId, which genInsertOrgObject handles itself. This
        // applies to reused units too, so request values overwrite stored ones there.
        Map<String, Object> orgPropertyMap = orgParam.getPropertyMap();
        if (CollectionUtils.isEmpty(orgPropertyMap)) {
            return;
        }
        // Collects the candidate keys first, so the entity's property list is scanned only once.
        Set<String> propertiesNameSet = new HashSet<>(orgPropertyMap.size());
        for (String propertyKey : orgPropertyMap.keySet()) {
            if ("id".equals(propertyKey) || "masterid".equals(propertyKey) || "number".equals(propertyKey)
                || "name".equals(propertyKey) || "customOrgId".equals(propertyKey)) {
                continue;
            }
            else {
                propertiesNameSet.add(propertyKey);
            }
        }
        if (!propertiesNameSet.isEmpty()) {
            // The loop runs over the entity's properties, not the map, so keys with no matching
            // property, such as a company field absent from bos_org, are silently ignored.
            DataEntityPropertyCollection orgProperties = orgObj.getDataEntityType().getProperties();
            for (IDataEntityProperty orgPro : orgProperties) {
                String propertyKey = orgPro.getName();
                if (propertiesNameSet.contains(propertyKey)) {
                    orgObj.set(propertyKey, orgPropertyMap.get(propertyKey));
                }
            }

        }
    }

    /**
     * 修改参数校验是否合法
     * 
     * @param orgParam
     * @param contextMap
     *            上下文map：将放置一些业务处理，会被重复调用的信息。org:old bos_org dynamicobject
     * @return
     */
    public static boolean isUpdateParamValid(OrgParam orgParam, Map<String, Object> contextMap) {
        // Defaults: parse the request and use no batch context for root-unit decisions.
        return isUpdateParamValid(orgParam, contextMap, true, new HashMap<>(0));
    }

    /**
     * 修改参数校验是否合法
     * 
     * @param orgParam
     * @param contextMap
     *            上下文map：将放置一些业务处理，会被重复调用的信息。org:old bos_org dynamicobject
     * @param parseParam
     *            是否要解析前台传递的对象，转化为组织需要的参数对象
     * @return
     */
    public static boolean isUpdateParamValid(OrgParam orgParam, Map<String, Object> contextMap, boolean parseParam,
        Map<Long, OrgParam> allOrgParamMap) {
        // With parseParam false, the caller must already have filled propertyMap and multiViewMap;
        // only the null check is done.
        if (parseParam) {
            if (!parseParamToEntity(orgParam)) {
                return false;
            }
        }
        else {
            if (isOrgParamEmpty(orgParam)) {
                return false;
            }
        }
        // Loads the stored org into contextMap "org". The steps below cast and use it without a
        // null check, so this must come first.
        if (!isOrgIdValid(orgParam, contextMap)) {
            return false;
        }

        if (!isDutyValid(orgParam, false)) {
            return false;
        }
        // Holds the stored org loaded above, used for the freeze message and for filling a blank
        // number or name.
        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        // Only when view 01 is requested: if this org's view-01 structure row is frozen, the
        // update is refused and the message names the stored org.
        if (multiViewMap != null && multiViewMap.containsKey("01")) {
            //管理职能已冻结的单位不能修改管理职能
            QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, true);
            QFilter viewFilter = new QFilter("view.number", QCP.equals, "01");
            QFilter orgFilter = new QFilter("org", QCP.equals, orgParam.getId());
            QFilter[] qFilters = new QFilter[] {freezeFilter, viewFilter, orgFilter};
            if (QueryServiceHelper.exists("bos_org_structure", qFilters)) {
                OrgMsgManager.generateFailMsg(orgParam,
                    OrgMessage.getMessage("M00087", new Object[] {orgObj.getString("name")}));
                return false;
            }
        }
        // allOrgParamMap lets a unit become root in a view when the current root in that view is
        // given a parent within the same batch.
        TreeMap<String, DynamicObject> parentObjMap = isParentValid(orgParam, contextMap, false, allOrgParamMap);
        if (!orgParam.isSuccess()) {
            return false;
        }
        if (!isFullnameValid(orgParam, parentObjMap, false)) {
            return false;
        }
        if (!isNumberValid(orgParam, parentObjMap, false)) {
            return false;
        }
        // A blank number or name passes the earlier checks for updates and is then filled from the
        // stored org, so the pattern messages and later save see current values.
        if (StringUtils.isBlank(orgParam.getNumber())) {
            orgParam.setNumber(orgObj.getString("number"));
        }
        if (StringUtils.isBlank(orgParam.getName())) {
            orgParam.setName(orgObj.getString("name"));
        }
        // For updates with no pattern given, isPatternValid keeps the id unchanged and applies no
        // default.
        return isPatternValid(orgParam, false);
    }

    /**
     * OrgParam对象是否能删除校验规则 1.org参数为空 2.id是否合法：是否传递id 3.通过orgId去获取对象 4.ID单位下是否存在子节点
     * 
     * @param orgParam
     * @return true校验通过，可以删除，false校验发现不合法
     */
    public static boolean isDeleteParamValid(OrgParam orgParam) {
        // Rules, in order: a non-null param, a non-zero id, parsing, an existing org, not
        // administrative, and no children in any view.
        if (isOrgParamEmpty(orgParam)) {
            return false;
        }
        // Zero is rejected here; a negative id passes this line but fails in isOrgIdValid.
        if (orgParam.getId() == 0) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00088"));
            return false;
        }
        if (!parseParamToEntity(orgParam)) {
            return false;
        }
        Map<String, Object> contextMap = new HashMap<>(1);
        if (!isOrgIdValid(orgParam, contextMap)) {
            return false;
        }
        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        // Units flagged fisadministrative cannot be deleted through this path.
        if (orgObj.getBoolean("fisadministrative")) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00089"));
            return false;
        }
        return isLeafOrg(orgParam);
    }

    /**
     * 判断当前ID在树形结构是否存在子单位
     * 
     * @param orgParam
     * @return
     */
    private static boolean isLeafOrg(OrgParam orgParam) {
        // Any bos_org_structure row whose parent is this org, in any view, counts as a child and
        // blocks deletion.
        QFilter parentFilter = new QFilter("parent", QCP.equals, orgParam.getId());
        QFilter[] filters = new QFilter[] {parentFilter};
        if (QueryServiceHelper.exists("bos_org_structure", filters)) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00131"));
            return false;
        }
        return true;
    }

    /**
     * 禁用校验是否能禁用
     * 
     * @param orgParam
     * @return
     */
    public static boolean isDisableParamValid(OrgParam orgParam) {
        // Passes only for an existing org that is enabled and for which OrgUtils.isDisableValid
        // returns no message.
        if (isOrgParamEmpty(orgParam)) {
            return false;
        }
        // The caller's param is left with duty "15" after this call, whatever it held before.
        orgParam.setDuty("15");
        Map<String, Object> contextMap = new HashMap<>(1);
        if (!isOrgIdValid(orgParam, contextMap)) {
            return false;
        }
        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        // Disabling an already disabled org fails.
        if (!orgObj.getBoolean("enable")) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00090"));
            return false;
        }
        // A blank message from OrgUtils.isDisableValid means disabling is allowed; any text
        // becomes the fail message.
        String disableMsg = OrgUtils.isDisableValid(orgParam.getId());
        if (StringUtils.isNotBlank(disableMsg)) {
            OrgMsgManager.generateFailMsg(orgParam, disableMsg);
            return false;
        }
        return true;
    }

    /**
     * 启用前校验
     * 
     * @param orgParam
     * @return
     */
    public static boolean isEnableParamValid(OrgParam orgParam) {
        // Mirror of the disable check: the org must exist and must currently be disabled.
        if (isOrgParamEmpty(orgParam)) {
            return false;
        }
        // Like disabling, this sets duty "15" on the caller's param.
        orgParam.setDuty("15");
        Map<String, Object> contextMap = new HashMap<>(1);
        if (!isOrgIdValid(orgParam, contextMap)) {
            return false;
        }
        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        // Enabling an org that is already enabled fails.
        if (orgObj.getBoolean("enable")) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00091"));
            return false;
        }
        return true;
    }

    /**
     * 冻结校验是否能冻结
     * 
     * @param orgParam
     * @return
     */
    public static boolean isFreezeParamValid(OrgParam orgParam) {
        if (isOrgParamEmpty(orgParam)) {
            return false;
        }
        // The duty defaults to "01" only when the caller gave none; a supplied duty is kept.
        if (StringUtils.isBlank(orgParam.getDuty())) {
            orgParam.setDuty("01");
        }
        // A null contextMap is allowed; isOrgIdValid then only checks existence and stores
        // nothing.
        if (!isOrgIdValid(orgParam, null)) {
            return false;
        }
        return isFreezeAble(orgParam);
    }

    /**
     * 解冻校验是否能解冻
     * 
     * @param orgParam
     * @return
     */
    public static boolean isUnFreezeParamValid(OrgParam orgParam) {
        if (isOrgParamEmpty(orgParam)) {
            return false;
        }
        if (StringUtils.isBlank(orgParam.getDuty())) {
            orgParam.setDuty("01");
        }
        Map<String, Object> contextMap = new HashMap<>(1);
        if (!isOrgIdValid(orgParam, contextMap)) {
            return false;
        }
        return isUnFreezeAble(orgParam, contextMap);
    }

    /**
     * 冻结校验
     * 
     * @param orgParam
     * @return
     */
    private static boolean isFreezeAble(OrgParam orgParam) {
        // The checker works from the org id alone and returns an error text; blank means the org
        // can be frozen.
        AbstractOrgCheckerExecutor checker = new OrgFreezeCheckerExecutor(orgParam.getId());
        String msg = checker.check();
        if (StringUtils.isNotBlank(msg)) {
            OrgMsgManager.generateFailMsg(orgParam, msg);
            return false;
        }
        return true;
    }

    /**
     * 解冻校验
     * 
     * @param orgParam
     * @return
     */
    private static boolean isUnFreezeAble(OrgParam orgParam, Map<String, Object> contextMap) {
        // Works on the org's view-01 structure row. The row must exist and be frozen, and its
        // parent must not be frozen. No unfrozen sibling under the same parent may share the org's
        // name.
        long orgId = orgParam.getId();
        String selectFields = "parent,isfreeze,longnumber,fullname";
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter viewFilter = new QFilter("view.number", QCP.equals, "01");
        QFilter[] filters = new QFilter[] {orgFilter, viewFilter};
        DynamicObject structureObj = QueryServiceHelper.queryOne("bos_org_structure", selectFields, filters);
        if (structureObj == null) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00076", new Object[] {orgId}));
            return false;
        }

        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        String orgNumber = orgObj.getString("number");
        String orgName = orgObj.getString("name");
        // Unfreezing a row that is not frozen fails.
        if (!structureObj.getBoolean("isfreeze")) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00213"));
            return false;
        }

        // The stored parent id is used for both the parent-freeze check and the sibling lookup.
        long oldParentId = structureObj.getLong("parent");
        orgFilter = new QFilter("org", QCP.equals, oldParentId);
        QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, true);
        QFilter[] qFilters = new QFilter[] {orgFilter, freezeFilter, viewFilter};
        if (QueryServiceHelper.exists("bos_org_structure", qFilters)) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00216"));
            return false;
        }

        // The filter means: another org, view 01, same parent and same name.
        // fullNameDuplicateCheck adds isfreeze = false, so only active siblings clash, and the
        // message subject falls back to the stored number when the param has none.
        QFilter idFilter = new QFilter("org.id", QCP.not_equals, orgParam.getId());
        idFilter = idFilter.and(viewFilter);
        QFilter parentFilter = new QFilter("parent", QCP.equals, oldParentId);
        idFilter = idFilter.and(parentFilter);
        QFilter nameFilter = new QFilter("org.name", QCP.equals, orgName);
        idFilter = idFilter.and(nameFilter);
        return fullNameDuplicateCheck(orgParam, orgNumber, orgName, idFilter);

    }

    /**
     * 根据传递过来的单位org，获取相应的org dyn对象(bos_adminorg)
     * 
     * @param orgParam
     * @param contextMap
     *            dyn对象，key为org
     * @return 存在true，不存在false
     */
    public static boolean isOrgIdValid(OrgParam orgParam, Map<String, Object> contextMap) {
        // Loads the org by id with bos_adminorg metadata. On success it stores the object in
        // contextMap "org" when a map is given.
        if (isOrgParamEmpty(orgParam)) {
            return false;
        }
        long orgId = orgParam.getId();
        // Ids of 0 or below are rejected before any query.
        if (orgId <= 0) {
            OrgMsgManager.generateFailMsg(orgParam, BaseMessage.getMessage("M00002"));
            return false;
        }
        MainEntityType orgType = EntityMetadataCache.getDataEntityType("bos_adminorg");
        DynamicObject[] orgObjArr = BusinessDataServiceHelper.load(new Object[] {orgId}, orgType);
        if (orgObjArr == null || orgObjArr.length == 0) {
            OrgMsgManager.generateFailMsg(orgParam, BaseMessage.getMessage("M00058", new Object[] {orgId}));
            return false;
        }
        else {
            DynamicObject orgObj = orgObjArr[0];
            // Only a negative orgPatternId is replaced with the stored pattern's id; 0 and
            // positive values are kept.
            if (orgParam.getOrgPatternId() < 0) {
                DynamicObject orgPatternObj = orgObj.getDynamicObject("orgpattern");
                if (orgPatternObj != null) {
                    orgParam.setOrgPatternId(orgPatternObj.getLong("id"));
                }
            }
            if (contextMap != null) {
                contextMap.put("org", orgObj);
            }
            return true;
        }
    }

    /**
     * Only a non-zero customOrgId is checked. It fails when a bos_org row with that id already
     * exists, and the message is prefixed with the id.
     */
    public static boolean isCustomOrgIdValid(OrgParam orgParam) {
        if (isOrgParamEmpty(orgParam)) {
            return false;
        }
        long customOrgId = orgParam.getCustomOrgId();
        if (customOrgId != 0 && QueryServiceHelper.exists("bos_org", customOrgId)) {
            OrgMsgManager.generateFailMsg(orgParam, customOrgId + "：" + BaseMessage.getMessage("M00018"));
            return false;
        }
        return true;
    }

    /**
     * 判断单位编码是否非空长度重复与合法性
     * 
     * @param orgParam
     * @param isAddNew
     *            是否是新增
     * @return 是否合法
     */
    private static boolean isNumberValid(OrgParam orgParam, TreeMap<String, DynamicObject> parentObjMap,
        boolean isAddNew) {
        // Validates the number for uniqueness, format and long-number length. A blank number is
        // filled by OrgManagerUtils.getOrgNumber on add and left blank on update, and in both
        // cases the later checks are skipped.
        String number = orgParam.getNumber();
        if (StringUtils.isBlank(number)) {
            if (isAddNew) {
                // The generator gets the blank number plus a flag telling whether the single duty
                // field is "01".
                number = OrgManagerUtils.getOrgNumber(orgParam.getNumber(), "01".equals(orgParam.getDuty()));
                orgParam.setNumber(number);
            }
            return true;
        }

        // The existence check passes this org's id, and the message is prefixed with the number.
        String msg = OrgViewUtils.isOrgNumberExists(orgParam.getId(), number);
        if (StringUtils.isNotBlank(msg)) {
            OrgMsgManager.generateFailMsg(orgParam, number + "：" + msg);
            return false;
        }

        //编码的合法性校验
        if (StringUtils.isNotBlank(number)) {
            // Format rules come from OrgViewUtils.isOrgNumberValid; any returned text is the fail
            // message.
            String numberValidMsg = OrgViewUtils.isOrgNumberValid(number);
            if (StringUtils.isNotBlank(numberValidMsg)) {
                OrgMsgManager.generateFailMsg(orgParam, numberValidMsg);
                return false;
            }
        }
        return isLongNumberValid(orgParam, parentObjMap);
    }

    /**
     * 判断长号是否合法:长号的最大长度是否合法 长号为【父节点长号】 ！ 【number】
     * 
     * @param orgParam
     * @param parentObjMap
     * @return
     */
    public static boolean isLongNumberValid(OrgParam orgParam, Map<String, DynamicObject> parentObjMap) {
        // For each view, the long number is the parent's long number + "!" + number, or just the
        // number when that view has no parent. For example, "100!101" and "102" give
        // "100!101!102", 11 characters, which must not exceed the longnumber field length.
        if (isOrgParamEmpty(orgParam)) {
            return false;
        }
        final String number = orgParam.getNumber();
        if (StringUtils.isBlank(number)) {
            return true;
        }
        // Without parents there is nothing to combine, so the check passes.
        if (CollectionUtils.isEmpty(parentObjMap)) {
            return true;
        }
        //bos_org_structure中longnumber的最大长度
        final int longnumberMaxLen = getStructureProMaxLength("longnumber");
        // getStructureProMaxLength returns 0 when longnumber is not a text property, and then any
        // non-empty long number exceeds it.
        String longNumber;
        DynamicObject parentObj;
        for (Entry<String, DynamicObject> dutyEntry : parentObjMap.entrySet()) {
            parentObj = dutyEntry.getValue();
            longNumber = "";
            if (parentObj == null) {
                longNumber = number;
            }
            else {
                longNumber = parentObj.getString("longnumber") + "!" + number;
            }

            if (longNumber.length() > longnumberMaxLen) {
                OrgMsgManager.generateFailMsg(orgParam,
                    OrgMessage.getMessage("M00137", new Object[] {longnumberMaxLen}));
                return false;
            }
        }
        return true;
    }

    /**
     * 判断name字段的合法性：1. 是否为空，2.是否和数据库的name重复 3.name的长度验证
     * 
     * @param orgParam
     * @param parentObjMap
     *            上级单位对象
     * @param isAddNew
     *            是否是新增
     * @return
     */
    public static boolean isFullnameValid(OrgParam orgParam, Map<String, DynamicObject> parentObjMap, boolean isAddNew) {
        // Checks name rules, then, per view, the length of parent full name + separator + name. It
        // finally queries for another unfrozen structure with the same full name in any of those
        // views.
        if (isOrgParamEmpty(orgParam)) {
            return false;
        }
        String name = orgParam.getName();
        // A blank name fails only on add; on update it skips the name-rule check.
        if (StringUtils.isBlank(name) && isAddNew) {
            OrgMsgManager.generateFailMsg(orgParam, BaseMessage.getMessage("M00004"));
            return false;
        }

        //名称的合法性校验
        if (StringUtils.isNotBlank(name)) {
            String msg = OrgViewUtils.isOrgNameValid(name);
            if (StringUtils.isNotBlank(msg)) {
                OrgMsgManager.generateFailMsg(orgParam, msg);
                return false;
            }
        }
        //parentObjMap为null时，不进行全名的合法性校验
        if (parentObjMap == null) {
            return true;
        }

        QFilter filter = null;
        DynamicObject parentObj = null;
        String fullname = "";
        QFilter viewFilter, fullnameFilter;
        // Read once from the bos_org_structure metadata, outside the loop over views.
        final int fullNameMaxLen = getStructureProMaxLength("fullname");
        // Each view adds "view.number = key AND fullname = computed". The pieces are ORed
        // together, so one query covers every view.
        for (Entry<String, DynamicObject> dutyEntry : parentObjMap.entrySet()) {
            //获取要修改或者要新增的上级对象
            parentObj = dutyEntry.getValue();
            viewFilter = new QFilter("view.number", QCP.equals, dutyEntry.getKey());
            fullname = "";
            if (parentObj == null) {
                fullname = name;
                fullnameFilter = new QFilter("fullname", QCP.equals, fullname);
                viewFilter = viewFilter.and(fullnameFilter);
            }
            else {
                fullname = parentObj.getString("fullname") + OrgUnitServiceHelper.getOrgSeparation().getFullNameSep() + name;
                fullnameFilter = new QFilter("fullname", QCP.equals, fullname);
                viewFilter = viewFilter.and(fullnameFilter);
            }

            // Any view whose full name is too long fails immediately, and the message carries the
            // maximum length.
            if (fullname.length() > fullNameMaxLen) {
                OrgMsgManager.generateFailMsg(orgParam,
                    OrgMessage.getMessage("M00138", new Object[] {fullNameMaxLen}));
                return false;
            }

            if (filter == null) {
                filter = viewFilter;
            }
            else {
                filter = filter.or(viewFilter);
            }
        }

        // The filter is null only when parentObjMap is empty, and then there is nothing to
        // compare.
        if (filter == null) {
            return true;
        }
        //判断fullname是否重复：相同单位下，相同name的子集只容许有一个。修改时排除当前单位
        if (!isAddNew) {
            // On update, the org's own structures are excluded so it does not clash with itself.
            QFilter orgFilter = new QFilter("org", QCP.not_equals, orgParam.getId());
            filter = filter.and(orgFilter);
        }

        return fullNameDuplicateCheck(orgParam, name, filter);
    }

    /**
     * Same check with no fallback number for the message subject.
     */
    public static boolean fullNameDuplicateCheck(OrgParam orgParam, String name, QFilter filter) {
        return fullNameDuplicateCheck(orgParam, "", name, filter);
    }

    /**
     * 组织单位名称冲突校验
     * 
     * @param orgParam
     * @param filter
     * @return
     */
    public static boolean fullNameDuplicateCheck(OrgParam orgParam, String number, String name, QFilter filter) {
        // Skipped entirely when orgParam is null or isHandleFrozenOrg is set. Otherwise it adds
        // isfreeze = false and fetches at most one matching row.
        if (orgParam != null && !orgParam.isHandleFrozenOrg()) {
            //判断fullname是否重复：只检查未冻结的结构
            QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, false);
            QFilter[] filters = new QFilter[] {filter, freezeFilter};
            // The view's default flag decides the label: default views use the tree type's name,
            // and other views use the view name.
            String selectFields = "view.treetypeid.fname,view.isdefault isdefault,view.name view";
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "OrgParamValidator.fullNameDuplicateCheck", "bos_org_structure", selectFields, filters, null, 1);) {
                if (ds.hasNext()) {
                    Row row = ds.next();
                    String viewName;
                    if (row.getBoolean("isdefault")) {
                        viewName = row.getString("view.treetypeid.fname");
                    }else {
                        viewName = row.getString("view");
                    }
                    // The subject is the param's number, then the number argument, then the name,
                    // whichever is first non-blank.
                    String subject = name;
                    if (StringUtils.isNotBlank(orgParam.getNumber())) {
                        subject = orgParam.getNumber();
                    }
                    else if (StringUtils.isNotBlank(number)) {
                        subject = number;
                    }
                    OrgMsgManager.generateFailMsg(orgParam,
                        OrgMessage.getMessage("M00139", new Object[] {subject, viewName}));
                    return false;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * 同一个管理职能下，每个单位名称在每一个语言的维度上都不能完全重复。
     *
     * @param orgParam
     * @param orgObj：要新增，或者修改的单位(bos_org)
     * @param viewNumber
     * @param parentId
     * @return
     */
    public static boolean fullNameDuplicateCheck(OrgParam orgParam, DynamicObject orgObj, String viewNumber,
        long parentId) {
        // For unfrozen rows with the given view number and parent, each sibling's localized name
        // is compared language by language with orgObj's name. The current language is compared
        // first, then the other enabled languages, and the first match fails with the view label
        // and language name.
        if (orgParam != null && !orgParam.isHandleFrozenOrg()) {
            //过滤前台填入的单位名称值为空
            OrmLocaleValue nameLocaleValue = (OrmLocaleValue)orgObj.get("name");
            // A missing name leaves nothing to compare, so the check passes.
            if (nameLocaleValue == null) {
                return true;
            }

            //同一语言维度下名称不能重复
            QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, false);
            QFilter viewFilter = new QFilter("view.number", QCP.equals, viewNumber);
            freezeFilter = freezeFilter.and(viewFilter);
            QFilter parentFilter = new QFilter("parent", QCP.equals, parentId);
            freezeFilter = freezeFilter.and(parentFilter);

            QFilter[] filters = new QFilter[] {freezeFilter};
            String selectFields = "org,view";
            DynamicObject[] structObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
            // No siblings under that parent in that view means no clash.
            if (structObjArr == null || structObjArr.length == 0) {
                return true;
            }
            long orgId = orgObj.getLong("id");
            // The request's language is compared first, so its message names that language when
            // both match.
            String currentLang = RequestContext.get().getLang().name();
            String currentLocaleName = nameLocaleValue.get(currentLang);
            Map<String, String> enableLangMap = BaseUtils.getEnableLangMap();
            // Works on a TreeMap copy, so orgObj's name value is not changed. Languages not
            // enabled are dropped, and the current language is dropped because it was compared
            // separately.
            TreeMap<String, String> nameTreeMap = new TreeMap<>(nameLocaleValue);
            for (Iterator<Entry<String, String>> nameItr = nameTreeMap.entrySet().iterator(); nameItr.hasNext();) {
                if (!enableLangMap.containsKey(nameItr.next().getKey())) {
                    nameItr.remove();
                }
            }
            nameTreeMap.remove(currentLang);

            DynamicObject rowOrgObj;
            DynamicObject rowViewObj;
            long rowOrgId;
            OrmLocaleValue rowName;
            boolean isSameName;
            String language;
            String viewName;
            for (DynamicObject structObj : structObjArr) {
                rowOrgObj = structObj.getDynamicObject("org");
                rowViewObj = structObj.getDynamicObject("view");
                // Rows without an org or view reference are skipped rather than failing.
                if (rowOrgObj == null || rowViewObj == null) {
                    continue;
                }
                rowOrgId = rowOrgObj.getLong("id");
                // The org being saved never clashes with itself.
                if (rowOrgId == orgId) {
                    // Skips siblings with no name.
                    continue;
                }
                rowName = (OrmLocaleValue)rowOrgObj.get("name");
                if (rowName == null) {
                    continue;
                }
                isSameName = false;
                language = "";
                //判断名称是否相同。
                if (currentLocaleName != null && currentLocaleName.equals(rowName.get(currentLang))) {
                    isSameName = true;
                    language = getLanguageName(currentLang);
                }
                else {
                    // For example, if the current-language names differ but both units have the
                    // same non-blank text in another enabled language, that language is reported.
                    // Blank translations are skipped so two empty values do not clash.
                    for (Entry<String, String> nameEntry : nameTreeMap.entrySet()) {
                        if (StringUtils.isNotBlank(nameEntry.getValue())
                            && nameEntry.getValue().equals(rowName.get(nameEntry.getKey()))) {
                            isSameName = true;
                            language = getLanguageName(nameEntry.getKey());
                            break;
                        }
                    }
                }

                if (isSameName) {
                    viewName = null;
                    // The label follows the same rule as the other duplicate check: the tree type
                    // name for default views, otherwise the view's own name.
                    if (rowViewObj.getBoolean("isdefault")) {
                        DynamicObject bizObj = rowViewObj.getDynamicObject("treetypeid");
                        if (bizObj != null) {
                            viewName = bizObj.getString("fname");
                        }
                    }
                    if (viewName == null) {
                        viewName = rowViewObj.getString("name");
                    }
                    OrgMsgManager.generateFailMsg(orgParam,
                        OrgMessage.getMessage("M00144", new Object[] {viewName, language}));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Looks up the display name for a language number among enabled languages first, then in the
     * full language list. Returns an empty string when neither has it.
     */
    public static String getLanguageName(String key) {
        QFilter[] filters = new QFilter[] {new QFilter("number", QCP.equals, key)};
        DynamicObject languageObj = BusinessDataServiceHelper.loadSingleFromCache("inte_enabledlanguage", "name",
            filters);
        String language;
        if (languageObj == null) {
            languageObj = BusinessDataServiceHelper.loadSingleFromCache("inte_language", "name", filters);
            language = languageObj == null ? "" : languageObj.getString("name");
        }
        else {
            language = languageObj.getString("name");
        }
        return language;
    }

    /**
     * Reads the declared maximum length of a bos_org_structure field. Returns 0 when the property
     * is not a TextProp, and callers then treat any non-empty value as too long.
     */
    private static int getStructureProMaxLength(String proName) {
        MainEntityType structEntityType = EntityMetadataCache.getDataEntityType("bos_org_structure");
        DynamicProperty property = structEntityType.getProperty(proName);
        if (property instanceof TextProp) {
            TextProp textProp = (TextProp)property;
            return textProp.getMaxLenth();
        }
        return 0;
    }

    /**
     * 判断组织模式是否合法：根据组织模式id或编码判断组织模式是否存在且已启用。
     * 
     * @param orgParam
     * @return
     */
    private static boolean isPatternValid(OrgParam orgParam, boolean isAddNew) {
        // A positive id selects the pattern by id; otherwise a non-blank number, trimmed, selects
        // it by number. With neither, adds get a default and updates keep what they had.
        final long patternId = orgParam.getOrgPatternId();
        QFilter filter = null;
        if (patternId <= 0) {
            String patternNumber = orgParam.getOrgPatternNumber();
            if (StringUtils.isNotBlank(patternNumber)) {
                filter = new QFilter("number", QCP.equals, patternNumber.trim());
            }
        }
        else {
            filter = new QFilter("id", QCP.equals, patternId);
        }

        // Both values are read before the filter check because the default choice for adds depends
        // on them.
        final boolean isGalaxyUltimate = OrgUnitServiceHelper.isGalaxyUltimate();
        final long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        if (filter == null) {
            // Only adds receive a default: 7 when the Galaxy-ultimate flag is on and the org is
            // the root, otherwise 4.
            if (isAddNew) {
                if (isGalaxyUltimate && rootOrgId == orgParam.getId()) {
                    // On this path the pattern is not loaded, so checkPatternValidForGalaxy is not
                    // run for the default.
                    orgParam.setOrgPatternId(7);
                }
                else {
                    orgParam.setOrgPatternId(4);
                }
            }
            return true;
        }
        String selectProperties = "id,number,patterntype";
        final QFilter enableFilter = new QFilter("enable", QCP.equals, true);
        final QFilter[] qFilters = new QFilter[] {filter, enableFilter};
        // The enable filter makes a disabled pattern look missing, so it fails with the same
        // message.
        DynamicObject patternObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_pattern", selectProperties,
            qFilters);
        if (patternObj == null) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00019"));
            return false;
        }

        // The Galaxy rules run only after the pattern is known to exist and be enabled.
        if (!checkPatternValidForGalaxy(isGalaxyUltimate, patternObj, orgParam, rootOrgId)) {
            return false;
        }

        // Writes the stored id and number back, so a pattern given by number " P1 " ends with its
        // real id and stored number.
        orgParam.setOrgPatternId(patternObj.getLong("id"));
        orgParam.setOrgPatternNumber(patternObj.getString("number"));
        return true;
    }

    /**
     * 校验组织模式是否符合根组织及公司总部的规则
     * 
     * @param isGalaxyUltimate
     * @param patternObj
     *            组织模式方案对象
     * @param orgParam
     *            要保存的OrgParam对象
     * @param rootOrgId
     *            上层缓存的根组织Id
     * @return 是否校验通过
     */
    public static boolean checkPatternValidForGalaxy(boolean isGalaxyUltimate, DynamicObject patternObj,
        OrgParam orgParam, long rootOrgId) {
        // Rules apply only in the Galaxy-ultimate case. The root may use only patterns 7 or 8, and
        // other orgs may not use them. A pattern of type "1" on a non-root org needs a view-15
        // parent of 0 or the root. Every type "1" pattern, root included, must finally stay within
        // the corporate count limit.
        if (!isGalaxyUltimate || patternObj == null || orgParam == null) {
            return true;
        }
        long orgPatternId = patternObj.getLong("id");
        String patternType= patternObj.getString("patterntype");
        boolean isCorporateType = "1".equals(patternType);
        // Each rule has two messages: a generic one when the param has no name, and one naming the
        // org otherwise.
        if (rootOrgId == orgParam.getId()) {
            // 根组织的组织模式只能为：公司总部或者事业组织；
            if (7 != orgPatternId && 8 != orgPatternId) {
            	// 根据入参中是否包含name属性生成提示
            	if (StringUtils.isBlank(orgParam.getName())) {
            		OrgMsgManager.generateFailMsgWithTargetName(orgParam, OrgMessage.getMessage("M00145"));
                } else {
                	OrgMsgManager.generateFailMsgWithTargetName(orgParam, String.format(OrgMessage.getMessage("M00148"), orgParam.getName()));
                }
            	return false;
            }
        }
        else {
            // 非根组织不允许修改组织模式为公司总部或事业组织
            if (7 == orgPatternId || 8 == orgPatternId) {
            	// 入参中包含了name属性
            	if (StringUtils.isBlank(orgParam.getName())) {
            		OrgMsgManager.generateFailMsgWithTargetName(orgParam, OrgMessage.getMessage("M00146"));
                } else {
                	OrgMsgManager.generateFailMsgWithTargetName(orgParam, OrgMessage.getMessage("M00149", new Object[] {orgParam.getName()}));
                }
                return false;
            }
            else if (isCorporateType) {
                // Finds the view that carries the parent to check; when none can be found, the
                // parent rule is skipped.
                OrgDutyView orgUnitView = getOrgUnitView(orgParam, rootOrgId, orgPatternId, patternType);
                if (orgUnitView == null) {
                    // 未找到单位视图，不需要校验
                    return true;
                }
                // 上级单位只能为空或根组织
                if (orgUnitView.getParentId() != 0 && orgUnitView.getParentId() != rootOrgId) {
                	// The parent is neither 0 nor the root, so a type "1" pattern is refused here.
                	if (StringUtils.isBlank(orgParam.getName())) {
                		OrgMsgManager.generateFailMsgWithTargetName(orgParam, OrgMessage.getMessage("M00147"));
                    } else {
                    	OrgMsgManager.generateFailMsgWithTargetName(orgParam, String.format(OrgMessage.getMessage("M00150"), orgParam.getName()));
                    }
                    return false;
                }
            }
        }
        // 若为公司总部，需校验是否超出公司总部限额
        return !isCorporateType || checkCorporateLimitCountOfGalaxy(orgParam);
    }

    /**
     *
     * @param orgParam
     * @param rootOrgId
     * @param dbOrgPatternId
     *            已存储的组织模式Id
     * @param patternType
     *            当前模式方案的类型
     * @return
     */
    private static OrgDutyView getOrgUnitView(OrgParam orgParam, long rootOrgId, long dbOrgPatternId,
        String patternType) {
        // Prefers the requested view 15. For new orgs (id <= 0), it takes the first requested view
        // in number order, skipping view 01 unless its duty category is "1". For existing orgs
        // that are the root, use pattern 7 or have type "1", it reads the stored view-15 parent;
        // otherwise it returns null.
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        OrgDutyView orgDutyView = multiViewMap.get("15");
        if (orgDutyView != null) {
            return orgDutyView;
        }

        if (orgParam.getId() <= 0) {
            // 新增时从传入的职能视图中获取上级
            OrgDuty orgDuty;
            for (Entry<String, OrgDutyView> viewEntry : multiViewMap.entrySet()) {
                orgDuty = viewEntry.getValue().getDuty();
                // parseMultiViewMap guarantees a non-null view here, but its OrgDuty may still be
                // null when isDutyValid has not run.
                if (orgDuty == null || !"1".equals(orgDuty.getCategory())) {
                    //当前不是行政管理组织视图
                    if ("01".equals(viewEntry.getKey())) {
                        continue;
                    }
                }
                //拿第一个符合的视图，做组织模式校验
                return viewEntry.getValue();
            }
        }
        else if (orgParam.getId() == rootOrgId || dbOrgPatternId == 7 || "1".equals(patternType)) {
            // Matches the view reference by id 15, unlike the other queries here, which match
            // view.number.
            QFilter viewFilter = new QFilter("view", QCP.equals, 15L);
            QFilter orgFilter = new QFilter("org", QCP.equals, orgParam.getId());
            QFilter[] filters = new QFilter[] {viewFilter, orgFilter};

            //获取当前的结构单位上级单位
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgParamValidator.getOrgUnitView",
                "bos_org_structure", "id,parent", filters, "");) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    orgDutyView = new OrgDutyView(row.getLong("parent"));
                }
            }

        }
        // Null when no view applies or no stored view-15 row exists.
        return orgDutyView;
    }

    /**
     * 公司总部可创建的组织数量校验。
     * 
     * @param orgParam
     * @return
     */
    public static boolean checkCorporateLimitCountOfGalaxy(OrgParam orgParam) {
        // Counts corporate orgs other than this one and fails when the count has already reached
        // the limit. For example, a limit of 3 with 3 others fails, and the message reports 3 - 3
        // + 1 = 1 as the excess.
        if (isOrgParamEmpty(orgParam)) {
            return false;
        }
        final int corporateLimitCount = OrgUnitServiceHelper.getCorporateLimitCountOfGalaxy();
        List<Long> corporateOrgIds = OrgUtils.getCorporateOrgIds(false);
        if (orgParam.getId() > 0) {
            // The long id cannot match remove(int), so it is boxed and removed by value, not by
            // index.
            corporateOrgIds.remove(orgParam.getId());
        }
        int corporateOrgCount = corporateOrgIds.size();
        if (corporateOrgCount >= corporateLimitCount) {
            OrgMsgManager.generateFailMsgWithTargetName(orgParam,
                OrgMessage.getMessage("M00152", new Object[] {corporateLimitCount,
                        (corporateOrgCount - corporateLimitCount + 1)}));
            return false;
        }
        return true;
    }

    /**
     * 获取并校验各职能视图的上级单位
     * 
     * @param orgParam
     * @param contextMap
     * @param isAddNew
     *            是否新增
     * @return
     */
    public static TreeMap<String, DynamicObject> isParentValid(OrgParam orgParam, Map<String, Object> contextMap,
        boolean isAddNew) {
        // No batch context, so a request without a parent cannot take over the root of a view
        // whose current root is another org.
        return isParentValid(orgParam, contextMap, isAddNew, new HashMap<>(0));
    }

    /**
     * 获取并校验各职能视图的上级单位
     * 
     * @param orgParam
     * @param contextMap
     * @param isAddNew
     *            是否新增
     * @return
     */
    public static TreeMap<String, DynamicObject> isParentValid(OrgParam orgParam, Map<String, Object> contextMap,
        boolean isAddNew, Map<Long, OrgParam> allOrgParamMap) {
        // Returns the parent structure row for each requested view, with null for views with no
        // parent, and stores it in contextMap "parent". Null is returned on failure and also when
        // no view has a parent, and only orgParam.isSuccess tells them apart.
        if (isOrgParamEmpty(orgParam)) {
            return null;
        }
        //不是新增，需要获取当前数据库中的组织结构信息
        TreeMap<String, DynamicObject> oldOrgViewMap = null;
        if (!isAddNew) {
            // For updates, the stored structures are loaded so a new parent can be checked against
            // the org's own subtree.
            oldOrgViewMap = getOldOrgStructureMap(orgParam, contextMap);
        }
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        if (multiViewMap == null || multiViewMap.isEmpty()) {
            return null;
        }
        List<String> viewList = new ArrayList<>(multiViewMap.size());
        TreeMap<String, DynamicObject> viewParentMap = new TreeMap<>();

        // Fills viewParentMap with null placeholders and viewList with the views that have a
        // non-zero parent, and may set parents for updates.
        QFilter filter = getParentValidFilter(orgParam, isAddNew, allOrgParamMap, viewParentMap, viewList);
        // Null also means no view has a non-zero parent, in which case contextMap "parent" is not
        // written.
        if (filter == null) {
            return null;
        }

        String selectFields = OrgManagerUtils.getOrgStrucSelectFields();
        QFilter[] filters = new QFilter[] {filter};
        DynamicObject[] parentObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
        if (parentObjArr == null || parentObjArr.length == 0) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00010"));
            return null;
        }
        DynamicObject orgObj;
        DynamicObject viewObj;
        String viewNumber;
        for (DynamicObject parentObj : parentObjArr) {
            //上级单位对象
            orgObj = parentObj.getDynamicObject("org");
            if (orgObj == null) {
                continue;
            }
            //上级职能单位类型
            viewObj = parentObj.getDynamicObject("view");
            if (viewObj == null) {
                continue;
            }
            viewNumber = viewObj.getString("number");

            //非配置下，已冻结的父组织都不能进行操作
            if (!checkParentFreezeStatus(orgParam, parentObj)) {
                return null;
            }

            //结构单位类型
            if ("14".equals(viewObj.getString("treetype")) && !parentObj.getBoolean("isctrlunit")) {
                // A parent in a tree type "14" view must be a control unit; the message names the
                // parent's number.
                OrgMsgManager.generateFailMsg(orgParam,
                    OrgMessage.getMessage("M00101", new Object[] {orgObj.getString("number")}));
                return null;
            }
            //上级单位不能是当前单位的下级
            if (oldOrgViewMap != null) {
                // A parent whose long number starts with the org's own long number + "!" is a
                // descendant, which would create a cycle. For example, "100!200" rejects
                // "100!200!300" but not "100!2001".
                DynamicObject oldOrgObj = oldOrgViewMap.get(viewNumber);
                if (oldOrgObj != null) {
                    String parentLongnumber = parentObj.getString("longnumber");
                    String oldLongnumber = oldOrgObj.getString("longnumber");
                    if (StringUtils.isNotBlank(oldLongnumber)&& parentLongnumber.startsWith(oldLongnumber + "!")) {
                        OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00012"));
                        return null;
                    }
                }
            }
            // Matched views are removed, so any left over had a parent id with no structure row in
            // that view.
            viewList.remove(viewNumber);
            viewParentMap.put(viewNumber, parentObj);
        }

        // The first unmatched view number is reported.
        if (!viewList.isEmpty()) {
            OrgMsgManager.generateFailMsg(orgParam,
                OrgMessage.getMessage("M00092", new Object[] {viewList.get(0)}));
            return null;
        }
        // Views whose parent is 0 keep their null placeholder in the stored map.
        contextMap.put("parent", viewParentMap);
        return viewParentMap;
    }

    /**
     * 获取当前的职能视图的上级单位查询条件
     */
    private static QFilter getParentValidFilter(OrgParam orgParam, boolean isAddNew, Map<Long, OrgParam> allOrgParamMap,
            TreeMap<String, DynamicObject> viewParentMap, List<String> viewList) {
        // Builds an OR of "org = parent AND view.number = duty" over all views with a non-zero
        // parent. It also applies the root-unit rules and self-parent rules along the way.
        QFilter filter = null;
        long parentId, orgId = orgParam.getId();
        for (Entry<String, OrgDutyView> entry : orgParam.getMultiViewMap().entrySet()) {
            String duty = entry.getKey();
            // Every requested view gets an entry, so roots appear in the result map with a null
            // parent.
            viewParentMap.put(duty, null);
            OrgDutyView orgDutyView = entry.getValue();
            parentId = orgDutyView.getParentId();
            
            //上级单位id等于0的时候，需要判断是否存在其他根单位，必要时设置上级单位Id
            if (parentId == 0) {
                // A zero parent triggers the root check, which for updates may replace 0 with the
                // stored parent.
                if (!isParentValidWithoutOtherRootOrg(orgParam, isAddNew, duty, allOrgParamMap)) {
                    return null;
                }
                // The parent id is re-read because the call above may have changed it.
                parentId = orgDutyView.getParentId();
            }
            else {
                //根组织的单位职能和行政职能不能设置上级单位
                if (OrgUnitServiceHelper.getRootOrgId() == orgId) {
                    // The root org cannot be given a parent in view 15 or view 01.
                    if ("15".equals(duty)) {
                        OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00097"));
                        return null;
                    }
                    if ("01".equals(duty)) {
                        OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00098"));
                        return null;
                    }
                }
                // An org cannot be its own parent.
                if (orgId == parentId) {
                    OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00011"));
                    return null;
                }
            }

            // Views that remain roots add nothing to the query.
            if (parentId == 0) {
                continue;
            }
            QFilter orgViewFilter = new QFilter("org", QCP.equals, parentId);
            //用于比较是否是同一个结构
            viewList.add(duty);
            QFilter viewFilter = new QFilter("view.number", QCP.equals, duty);
            orgViewFilter = orgViewFilter.and(viewFilter);
            if (filter == null) {
                filter = orgViewFilter;
            }
            else {
                filter = filter.or(orgViewFilter);
            }
        }
        return filter;
    }

    /**
     * 非配置下，已冻结的父组织都不能进行操作
     * 
     * @param orgParam
     * @param parentObj
     * @return
     */
    private static boolean checkParentFreezeStatus(OrgParam orgParam, DynamicObject parentObj) {
        //配置下，上级单位已经冻结可以进行操作
        if (orgParam.isHandleFrozenOrg()) {
            return true;
        }
        // Without the frozen-org flag, a frozen parent row blocks the operation.
        if (parentObj.getBoolean("isfreeze")) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00216"));
            return false;
        }
        return true;
    }

    /**
     * 上级单位id为0（也就是根节点）时，判断当前职能视图下是否已存在其他根单位。存在时新增不允许，修改则沿用数据库中的上级单位
     * 
     * @param orgParam
     * @param isAddNew
     * @param duty
     * @param allOrgParamMap
     *            所有单位的参数
     * @return
     */
    private static boolean isParentValidWithoutOtherRootOrg(OrgParam orgParam, boolean isAddNew, String duty,
        Map<Long, OrgParam> allOrgParamMap) {
        // Queries, in one view, the rows that are roots or that belong to this org. It decides
        // whether this org may be root there, or, on update, which stored parent to keep.
        long orgId = orgParam.getId();
        OrgDutyView orgDutyView = orgParam.getMultiViewMap().get(duty);
        // The number and name aliases let a blank number or name on the param be filled from the
        // stored org.
        String selectFields = "org,parent,org.number number,org.name name";
        QFilter viewFilter = new QFilter("view.number", QCP.equals, duty);

        // The OR lets one query return both the current root and this org's own row.
        QFilter parentFilter = new QFilter("parent", QCP.equals, 0L);
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        parentFilter = parentFilter.or(orgFilter);

        QFilter[] filters = new QFilter[] {viewFilter, parentFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgParamValidator.isParentValid",
            "bos_org_structure", selectFields, filters, "");) {
            String rootOrgName = "";
            long rootOrgId = 0;
            long dbParentId = 0;
            boolean isCurrentOrgStructureExists = false;
            long tempParentId, tempOrgId;
            // When several roots exist, the last one read is kept.
            for (Row row : ds) {
                tempParentId = row.getLong("parent");
                tempOrgId = row.getLong("org");
                if (tempParentId == 0) {
                    rootOrgName = row.getString("name");
                    rootOrgId = tempOrgId;
                }
                if (orgId == tempOrgId) {
                    isCurrentOrgStructureExists = true;
                    dbParentId = tempParentId;
                    if (StringUtils.isBlank(orgParam.getNumber())) {
                        orgParam.setNumber(row.getString("number"));
                    }

                    if (StringUtils.isBlank(orgParam.getName())) {
                        orgParam.setName(row.getString("name"));
                    }
                }
            }
            // A non-zero id with no row in this view fails. The message uses the duty name that
            // isDutyValid filled in.
            if (!isCurrentOrgStructureExists) {
                if (orgId != 0) {
                    OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00102",
                        new Object[] {orgId, orgDutyView.getDuty().getName()}));
                    return false;
                }
            }
            if (orgDutyView.getParentId() != 0) {
                return true;
            }

            //默认视为存在重复的根单位
            boolean hasDuplicateRootOrg = true;
            // Another org is root here. If the batch gives that org a parent in this view, this
            // org may become root.
            if (rootOrgId != orgId) {
                // For example, if A is root in view 15 and the batch moves A under B, C may be
                // sent with parent 0.
                OrgParam oldRootParam = allOrgParamMap.get(rootOrgId);
                if (oldRootParam != null) {
                    TreeMap<String, OrgDutyView> oldRootViewMap = oldRootParam.getMultiViewMap();
                    if (oldRootViewMap != null) {
                        OrgDutyView oldRootView = oldRootViewMap.get(duty);
                        //原根单位在当前职能本次设置了上级单位，则不存在重复的根单位
                        if (oldRootView != null && oldRootView.getParentId() != 0) {
                            hasDuplicateRootOrg = false;
                        }
                    }
                }
            }
            if (!hasDuplicateRootOrg) {
                return true;
            }
            //修改操作，沿用数据库中的上级单位
            if (!isAddNew) {
                // Updates keep the stored parent, which stays 0 when this org was already the
                // root.
                orgDutyView.setParentId(dbParentId);
                return true;
            }
            //新增时已存在根单位
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00021"));
            return false;
        }

    }

    /**
     * 获取原始的组织职能结构信息Map
     * 
     * @param orgParam
     * @param contextMap
     * @return
     */
    private static TreeMap<String, DynamicObject> getOldOrgStructureMap(OrgParam orgParam,
        Map<String, Object> contextMap) {
        // Maps view number to this org's stored structure row and stores the map in contextMap
        // "orgstructure". Returns null without touching contextMap when the org has no rows.
        String selectFields = OrgManagerUtils.getOrgStrucSelectFields();
        QFilter orgFilter = new QFilter("org", QCP.equals, orgParam.getId());
        QFilter[] filters = new QFilter[] {orgFilter};
        DynamicObject[] strucObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
        if (strucObjArr == null || strucObjArr.length == 0) {
            return null;
        }
        TreeMap<String, DynamicObject> orgStructureMap = new TreeMap<>();
        for (DynamicObject strucObj : strucObjArr) {
            DynamicObject viewObj = strucObj.getDynamicObject("view");
            if (viewObj == null) {
                continue;
            }
            String viewNumber = viewObj.getString("number");
            orgStructureMap.put(viewNumber, strucObj);
        }
        // The map is shared through contextMap for the caller's later steps.
        contextMap.put("orgstructure", orgStructureMap);
        return orgStructureMap;
    }

    /**
     * 新增组织的管理职能，参数校验是否合法
     * 
     * @param orgParam
     * @param contextMap
     *            上下文map：将放置一些业务处理，会被重复调用的信息
     * @return true合法,false非法
     */
    public static boolean isAddDutyParamValid(OrgParam orgParam, Map<String, Object> contextMap) {
        // Adds views to an existing org. It checks the manage mode and default-view rules, checks
        // that no root already exists in root views, and checks the parent rows, then finishes
        // with the full-name and long-number rules.
        if (!parseParamToEntity(orgParam)) {
            return false;
        }
        if (!isOrgIdValid(orgParam, contextMap)) {
            return false;
        }
        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        // Number and name are replaced by the stored values, so messages and full names use the
        // current org.
        orgParam.setNumber(orgObj.getString("number"));
        orgParam.setName(orgObj.getString("name"));

        //新增的结构校验
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        if (multiViewMap == null || multiViewMap.isEmpty()) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
            return false;
        }
        // isAddnew is false because emptiness was already rejected just above.
        if (!isDutyValid(orgParam, false)) {
            return false;
        }
        List<String> dutyList = new ArrayList<>(multiViewMap.size());
        List<String> rootDutyList = new ArrayList<>();

        //职能对应的上级单位条件
        QFilter checkParentFilter = null, viewFilter, orgFilter;
        OrgDutyView orgDutyView;
        long parentId;
        String duty;
        long orgId = orgParam.getId();
        for (Entry<String, OrgDutyView> dutyEntry : multiViewMap.entrySet()) {
            duty = dutyEntry.getKey();
            if (StringUtils.isBlank(duty)) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
                return false;
            }
            dutyList.add(duty);
            orgDutyView = dutyEntry.getValue();
            parentId = orgDutyView.getParentId();
            // A parent of 0 asks for the org to become root in that view.
            if (parentId == 0) {
                rootDutyList.add(duty);
            }
            else {
                //上级单位不能是自己
                if (orgId == parentId) {
                    OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00011"));
                    return false;
                }
                //查询组织结构中判断，该单位的职能对应的上级单位是否存在
                viewFilter = new QFilter("view.number", QCP.equals, duty);
                orgFilter = new QFilter("org", QCP.equals, parentId);
                orgFilter = orgFilter.and(viewFilter);
                if (checkParentFilter == null) {
                    checkParentFilter = orgFilter;
                }
                else {
                    checkParentFilter = checkParentFilter.or(orgFilter);
                }
            }
        }
        // Under manage mode 1, each added view other than 01 and 15 may belong to only one enabled
        // org.
        if (!isAddDutyFitOrgManageMode(orgParam, dutyList)) {
            return false;
        }
        
        if (!isOrgHasDefaultViewSchema(orgParam, dutyList)) {
			return false;
		}
        
        // Any existing root in one of the requested root views fails, and the message names that
        // view.
        if (!rootDutyList.isEmpty()) {
            String selectFields = "view.name name";
            viewFilter = new QFilter("view.number", QCP.in, rootDutyList);
            QFilter parentFilter = new QFilter("parent", QCP.equals, 0);
            QFilter[] qFilters = new QFilter[] {viewFilter, parentFilter};
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "OrgParamValidator.isAddDutyParamValid.rootduty", "bos_org_structure", selectFields,
                    qFilters, "", 1);) {
                if (dataSet.hasNext()) {
                    OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00132", new Object[] {dataSet.next().getString("name")}));
                    return false;
                }
            }
        }

        // When every view is a root, nothing is queried and "parent" is not written, so the map
        // read below may be null and the parent-based parts are skipped.
        if (!isParentDutyValid(orgParam, checkParentFilter, contextMap)) {
            return false;
        }
        //判断全名是否合法
        TreeMap<String, DynamicObject> parentObjMap = (TreeMap<String, DynamicObject>)contextMap.get("parent");
        // isAddNew true makes a blank name fail, although number and name were just taken from the
        // stored org.
        if (!isFullnameValid(orgParam, parentObjMap, true)) {
            return false;
        }

        //长号是否合法
        return isLongNumberValid(orgParam, parentObjMap);
    }
    
    /**
     * Each requested view whose tree type is not "16", and whose tree-type value is not itself
     * among the requested duties, needs the org to already have the default view of that tree
     * type. The tree-type value doubles as a view number when the message looks up names.
     */
    private static boolean isOrgHasDefaultViewSchema(OrgParam orgParam, List<String> dutyList) {
		if (dutyList.isEmpty()) {
			OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
			return false;
		}
		QFilter[] filters = null;
		// All view schemas are loaded, with no filter, so names can be resolved for any number.
		Map<Object, DynamicObject> viewSchemaMap = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema", filters);
		if (viewSchemaMap == null || viewSchemaMap.isEmpty()) {
			OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00016"));
			return false;
		}
		int viewCount = viewSchemaMap.size();
		Map<String, String> treetypeMap = new HashMap<>(viewCount);
		Map<String, String> viewNameMap = new HashMap<>(viewCount);
		List<String> treetypeList = new ArrayList<>(dutyList.size());

		String treetype, viewNumber;
		for (DynamicObject viewSchemaObj : viewSchemaMap.values()) {
			viewNumber = viewSchemaObj.getString("number");

			viewNameMap.put(viewNumber, viewSchemaObj.getString("name"));
			treetype = viewSchemaObj.getString("treetype");
			// For example, requesting view "20" of tree type "10" is checked unless "10" is also
			// requested.
			if ("16".equals(treetype) || !dutyList.contains(viewNumber) || dutyList.contains(treetype)) {
				continue;
			}
			treetypeMap.put(treetype, viewNumber);
			treetypeList.add(treetype);
		}
		if (treetypeList.isEmpty()) {
			return true;
		}
		// Looks for this org's default-view rows of the needed tree types; each one found is
		// struck off the list.
		QFilter treetypeFilter = new QFilter("view.treetype", QCP.in, treetypeList);
		QFilter defaultFilter = new QFilter("view.isdefault", QCP.equals, true);
		QFilter orgFilter = new QFilter("org", QCP.equals, orgParam.getId());
		filters = new QFilter[] { treetypeFilter, defaultFilter, orgFilter };
		String selectFields = "id,view";
		Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectFields, filters);
		if (!CollectionUtils.isEmpty(structureMap)) {
			for (DynamicObject structureObj : structureMap.values()) {
				DynamicObject viewObj = structureObj.getDynamicObject("view");
				if (viewObj != null) {
					treetypeList.remove(viewObj.getString("treetype"));
				}
			}
		}
		// The first tree type still missing is reported with the org name, the requested view's
		// name and the name stored under the tree-type number.
		if (!treetypeList.isEmpty()) {
			treetype = treetypeList.get(0);
			viewNumber = treetypeMap.get(treetype);
			String viewName = viewNameMap.get(viewNumber);
			OrgMsgManager.generateFailMsg(orgParam,
					OrgMessage.getMessage("M00103", new Object[] { orgParam.getName(), viewName, viewNameMap.get(treetype) }));
			return false;
		}
		return true;
	}

    /**
     * 判断新增或者删除的职能对应的父职能是否合法
     * 
     * @param orgParam
     * @param checkParentFilter
     * @param contextMap
     * @return
     */
    private static boolean isParentDutyValid(OrgParam orgParam, QFilter checkParentFilter,
        Map<String, Object> contextMap) {
        // A null filter means every added view is a root, so there is nothing to check and
        // "parent" is not written.
        if (checkParentFilter == null) {
            return true;
        }
        String selectFields = OrgManagerUtils.getOrgStrucSelectFields();
        QFilter[] filters = new QFilter[] {checkParentFilter};
        DynamicObject[] parentObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
        if (parentObjArr == null || parentObjArr.length == 0) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00010"));
            return false;
        }
        TreeMap<String, DynamicObject> parentObjMap = new TreeMap<>();
        for (DynamicObject parentObj : parentObjArr) {
            // Unlike checkParentFreezeStatus, the frozen-org flag is not consulted here, so a
            // frozen parent always fails.
            if (parentObj.getBoolean("isfreeze")) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00009"));
                return false;
            }
            DynamicObject viewObj = parentObj.getDynamicObject("view");
            String viewNumber = viewObj.getString("number");
            // Here the view number, not the tree type, is compared with "14", and such a parent
            // must be a control unit.
            if ("14".equals(viewNumber) && !parentObj.getBoolean("isctrlunit")) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00104"));
                return false;
            }
            parentObjMap.put(viewNumber, parentObj);
        }
        // Parents are stored by view number for isAddDutyParamValid to read back.
        contextMap.put("parent", parentObjMap);
        return true;
    }

    /**
     * 增加组织的职能，是否符合组织管理模式规则
     * 
     * @param orgParam
     * @param dutyList
     *            要增加的管理职能
     * @return true合法，false非法
     */
    public static boolean isAddDutyFitOrgManageMode(OrgParam orgParam, List<String> dutyList) {

        if (isOrgParamEmpty(orgParam) || dutyList == null) {
            return false;
        }
        //要增加的职能的组织id
        long orgId = orgParam.getId();
        // Works on a copy, so removing views 01 and 15 does not change the caller's list.
        List<String> checkDutyList = new ArrayList<>(dutyList);
        //排除行政管理职能、单位管理职能
        checkDutyList.remove("01");
        checkDutyList.remove("15");
        if (checkDutyList.isEmpty()) {
            return true;
        }

        //组织管理模式
        int orgManageMode = OrgUnitServiceHelper.getOrgmanageMode();
        // The restriction applies only when the manage mode is 1.
        if (1 != orgManageMode) {
            return true;
        }
        String selectFields = "org.name org,view.name view";
        QFilter enableFilter = new QFilter("org.enable", QCP.equals, true);
        QFilter viewFilter = new QFilter("view.number", QCP.in, checkDutyList);
        enableFilter = enableFilter.and(viewFilter);
        QFilter orgFilter = new QFilter("org", QCP.not_equals, orgId);
        QFilter[] qFilters = new QFilter[] {enableFilter, orgFilter};
        // Finds at most one other enabled org already holding one of the views, ordered by level.
        // The view of the row with the lowest level is reported.
        try (DataSet ds =
            QueryServiceHelper.queryDataSet(
                "kd.bos.org.service.common.OrgParamValidator.isAddDutyFitOrgManageMode",
                "bos_org_structure", selectFields, qFilters, "level", 1);) {
            if (ds.hasNext()) {
                Row row = ds.next();
                OrgMsgManager.generateFailMsg(orgParam,
                    OrgMessage.getMessage("M00105", new Object[] {row.getString("view")}));
                return false;
            }
            return true;
        }
    }

    /**
     * 组织单位的管理职能删除，参数校验
     * 
     * @param orgParam
     * @param contextMap
     * @return
     */
    public static boolean isDeleteDutyParamValid(OrgParam orgParam, Map<String, Object> contextMap) {
        if (!parseParamToEntity(orgParam)) {
            return false;
        }
        // A null map is replaced locally, so in that case the loaded org and structures are not
        // visible to the caller.
        if (contextMap == null) {
            contextMap = new HashMap<>();
        }
        if (!isOrgIdValid(orgParam, contextMap)) {
            return false;
        }
        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        orgParam.setNumber(orgObj.getString("number"));
        orgParam.setName(orgObj.getString("name"));

        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        if (multiViewMap == null || multiViewMap.isEmpty()) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
            return false;
        }
        List<String> dutyList = new ArrayList<>(multiViewMap.size());
        boolean isIncludeOrgUnit = false;
        String duty;
        for (Iterator<String> itr = multiViewMap.keySet().iterator(); itr.hasNext();) {
            duty = itr.next();
            if (StringUtils.isBlank(duty)) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
                return false;
            }
            dutyList.add(duty);
            //非业务单位，不能删除行政管理组织
            if (!orgObj.getBoolean("isbizorg") && "01".equals(duty)) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00089"));
                return false;
            }

            if ("15".equals(duty)) {
                isIncludeOrgUnit = true;
            }
        }

        // The checker gets the org id and the full list of views to remove; any error is prefixed
        // with the org name.
        long orgId = orgParam.getId();
        //组织职能校验过程
        AbstractOrgCheckerExecutor dutyChecker = new OrgDutyCheckerExecutor(orgId, dutyList);
        String errorMsg = dutyChecker.check();
        if (StringUtils.isNotBlank(errorMsg)) {
            OrgMsgManager.generateFailMsg(orgParam, orgParam.getName() + "：" + errorMsg);
            return false;
        }
        String selectProperties =
            "id,view,org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,isleaf";
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter[] filters = new QFilter[] {orgFilter};
        // Loads every structure row of the org, not only the ones being removed, to group them by
        // tree type.
        DynamicObject[] orgStructureObjArr =
            BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters);
        if (orgStructureObjArr == null || orgStructureObjArr.length == 0) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00106"));
            return false;
        }

        TreeMap<String, Object> orgStructureMap = new TreeMap<>();
        DynamicObject viewObj;
        String viewNumber;
        boolean hasOtherDuty = false;
        //是否行政组织
        boolean isAdminOrg = orgObj.getBoolean("fisadministrative");
        Set<String> deletedTreetypeSet = new HashSet<>();
        List<String> tempDutyList = new ArrayList<>(dutyList);
        Map<String, List<String>> treetypeMap = new HashMap<>();
        String treetype;
        Map<String, String> viewNameMap = new HashMap<>();
        List<String> viewNumberList;
        // Groups all view numbers by tree type. For each view being removed, it stores its row
        // and, when it is a default view, its tree type and name, and strikes it from dutyList
        // while tempDutyList keeps the original list.
        for (DynamicObject orgStructureObj : orgStructureObjArr) {
            viewObj = orgStructureObj.getDynamicObject("view");
            if (viewObj == null) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00106"));
                return false;
            }
            viewNumber = viewObj.getString("number");
            treetype = viewObj.getString("treetype");
            viewNumberList = treetypeMap.get(treetype);
            if (viewNumberList == null) {
                viewNumberList = new ArrayList<>();
                treetypeMap.put(treetype, viewNumberList);
            }
            viewNumberList.add(viewNumber);
            // Requested views the org does not have simply remain in dutyList.
            if (dutyList.contains(viewNumber)) {
                if (viewObj.getBoolean("isdefault")) {
                    deletedTreetypeSet.add(treetype);
                    viewNameMap.put(treetype, viewObj.getString("name"));
                }
                orgStructureMap.put(viewNumber, orgStructureObj);
                dutyList.remove(viewNumber);
            }
            else if (isIncludeOrgUnit && !isAdminOrg){
                // When view 15 is removed from a non-administrative org, any remaining view other
                // than 15 and 16 counts as another duty.
                if (!"15".equals(viewNumber) && !"16".equals(viewNumber)) {
                    //删除单位管理职能时，不能存在其他职能视图
                    hasOtherDuty = true;
                }
            }
        }
        //如果要删除的管理关联的业务模块，在要删除的列表中找不到对应的treetype，就报错
        if (!isNoOtherBizView(orgParam, tempDutyList, deletedTreetypeSet, treetypeMap, viewNameMap)) {
            return false;
        }
        // For a non-administrative org, removing view 15 always fails here: with one message when
        // other views remain and another otherwise. Administrative orgs pass this block.
        if (isIncludeOrgUnit) {
            if (hasOtherDuty) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00107"));
                return false;
            }
            else if (!isAdminOrg) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00108"));
                return false;
            }
        }

        // Only the rows being removed, keyed by view number, are handed to the caller.
        contextMap.put("orgstructure", orgStructureMap);
        return true;
    }
    
    /**
     * 如果要删除的管理关联的业务模块，在要删除的列表中找不到对应的treetype，就报错
     * 
     * @param orgParam
     * @param dutyList
     *            要删除的管理职能列表
     * @param deletedTreetypeSet
     *            被删除数据的treetype
     * @param treetypeMap
     *            字段treetype关联的职能方案视图列表
     * @param viewNameMap
     *            key:treetype value:默认视图名称
     * @return
     */
    private static boolean isNoOtherBizView(OrgParam orgParam, List<String> dutyList, Set<String> deletedTreetypeSet,
        Map<String, List<String>> treetypeMap, Map<String, String> viewNameMap) {
        // For each tree type whose default view is being removed (except 01 and 16), every other
        // view of that tree type on the org must also be in the removal list. For example,
        // removing default view "10" while keeping "10a" of the same tree type fails and names
        // "10a".
        if (deletedTreetypeSet.isEmpty()) {
            return true;
        }
        // Removal changes the caller's set.
        deletedTreetypeSet.remove("01");
        deletedTreetypeSet.remove("16");

        String viewNumber;
        List<String> viewList;
        for (String treetype : deletedTreetypeSet) {
            viewList = treetypeMap.get(treetype);
            // removeAll changes the lists in treetypeMap; they are built only for this check.
            viewList.removeAll(dutyList);
            if (!viewList.isEmpty()) {
                viewNumber = viewList.get(0);
                OrgMsgManager.generateFailMsg(orgParam,
                    OrgMessage.getMessage("M00109", new Object[] {orgParam.getName(),
                        viewNameMap.get(treetype), getViewSchemaNameByNumber(viewNumber)}));
                return false;
            }
        }
        return true;
    }

    /**
     * Falls back to the number itself when no schema with that number is found.
     */
    private static String getViewSchemaNameByNumber(String number) {
        QFilter numberFilter = new QFilter("number", QCP.equals, number);
        QFilter[] filters = new QFilter[] {numberFilter};
        DynamicObject schemaObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", "name", filters);
        if (schemaObj == null) {
            return number;
        }
        return schemaObj.getString("name");
    }

    /**
     * 职能视图方案保存校验
     * 
     * @param param
     * @return
     */
    public static OrgApiResult checkSaveViewSchemaParam(ViewSchemaParam param) {
        // Starts from a successful result and turns it into a failure through genErrorMsg.
        OrgApiResult result = new OrgApiResult(true);
        if (param == null) {
            result.setSuccess(false);
            result.setErrorMsg(BaseMessage.getMessage("M00014"));
            return result;
        }
        long id = param.getId(), customId = param.getCustomId();

        //自定义视图方案
        if (id == 0 && customId != 0 && QueryServiceHelper.exists("bos_org_viewschema", customId)) {
            // customId is checked only for new schemas (id 0), and an existing row with that id
            // fails.
            genErrorMsg(result, customId + "：" + BaseMessage.getMessage("M00018"));
        }
        // The view-type check runs only if the custom id passed.
        if (result.isSuccess()) {
            checkViewTypeValid(param, result);
        }
        return result;
    }

    private static void checkViewTypeValid(ViewSchemaParam param, OrgApiResult result) {
        // A blank view type on a new schema is resolved from viewTypeId by reading the bos_org_biz
        // number, and fails when it cannot be resolved. An existing schema may leave it blank. A
        // given view type must exist, and its id is copied to the param.
        String viewType = param.getViewType();
        if (StringUtils.isBlank(viewType)) {
            if (param.getId() == 0) {
                if (param.getViewTypeId() != 0) {
                    DynamicObject bizObj = BusinessDataServiceHelper.loadSingleFromCache(param.getViewTypeId(), "bos_org_biz");
                    if (bizObj != null) {
                        param.setViewType(bizObj.getString("fnumber"));
                        return;
                    }
                }
                genErrorMsg(result, OrgMessage.getMessage("M00001"));
            }
        }
        else {
            // Looks up the bos_org_biz row whose fnumber equals the given view type.
            QFilter numberFilter = new QFilter("fnumber", QCP.equals, viewType);
            QFilter[] filters = new QFilter[] {numberFilter};
            DynamicObject bizObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_biz", filters);
            if (bizObj == null) {
                genErrorMsg(result, OrgMessage.getMessage("M00022", new Object[] {viewType}));
            }
            else {
                param.setViewTypeId(bizObj.getLong("id"));
            }
        }

    }

    /**
     * 处理执行结果的封装
     * 
     * @param executeResult
     * @param result
     */
    public static void genApiResult(ApiResult executeResult, OrgApiResult result) {
        if (executeResult == null) {
            genErrorMsg(result, BaseMessage.getMessage("M00059"));
        }
        else {
            // Only an OperationResult payload is unpacked; any other data fails with the
            // ApiResult's message.
            Object data = executeResult.getData();
            if (data instanceof OperationResult) {
                genOperationResult((OperationResult)data, result);
            }
            else {
                genErrorMsg(result, executeResult.getMessage());
            }
        }
    }

    public static void genOperationResult(OperationResult executeResult, OrgApiResult result) {
        if (executeResult == null) {
            genErrorMsg(result, BaseMessage.getMessage("M00059"));
        }
        else {
            // Marked successful first; genOperationFailResult flips it when the operation failed.
            result.setSuccess(true);
            OrgApiResult eachResult = null;
            List<Object> ids = executeResult.getSuccessPkIds();
            List<String> pkStringList = new ArrayList<>();
            String pk;
            // Only the first successful pk is recorded, both as a child result and as the result
            // id.
            if (Utils.isListNotEmpty(ids)) {
                pk = String.valueOf(ids.get(0));
                pkStringList.add(pk);
                eachResult = new OrgApiResult(true);
                eachResult.setId(Long.parseLong(pk));
                result.getResultList().add(eachResult);
                result.setId(Long.parseLong(pk));
            }
            // Failure details are added only when the operation reports failure.
            if (!executeResult.isSuccess()) {
                genOperationFailResult(executeResult, result, pkStringList, eachResult);
            }
        }
    }

    private static void genOperationFailResult(OperationResult executeResult, OrgApiResult result,
        List<String> pkStringList, OrgApiResult eachResult) {

        // Without detail infos, the operation message is used, or a default message when blank.
        // Otherwise each info whose pk is not the recorded success pk adds a failed child result.
        String errorMsg = executeResult.getMessage();
        List<IOperateInfo> errorInfoList = executeResult.getAllErrorOrValidateInfo();
        String pk;
        if (Utils.isListEmpty(errorInfoList)) {
            genErrorMsg(result, StringUtils.isBlank(errorMsg) ? BaseMessage.getMessage("M00059") : errorMsg);
        }
        else {
            for (IOperateInfo info : errorInfoList) {
                pk = String.valueOf(info.getPkValue());
                // Skips infos for the pk already recorded as successful.
                if (pkStringList.contains(pk)) {
                    continue;
                }
                eachResult = new OrgApiResult();
                eachResult.setId(Long.parseLong(pk));
                errorMsg = info.getMessage();
                if (StringUtils.isBlank(errorMsg)) {
                    errorMsg = info.getTitle();
                }
                genErrorMsg(eachResult, errorMsg);
                result.getResultList().add(eachResult);
                // The overall message is overwritten each time, so it ends up as the last info's
                // message.
                genErrorMsg(result, errorMsg);
            }
        }
    }

    public static void genErrorMsg(OrgApiResult result, String errorMsg) {
        // A null result is ignored. Otherwise the result is marked failed and the new message
        // replaces any earlier one.
        if (result == null) {
            return;
        }
        result.setSuccess(false);
        result.setErrorMsg(errorMsg);
    }

}
