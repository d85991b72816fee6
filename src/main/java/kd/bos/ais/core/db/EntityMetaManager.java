/*
 * Builds and caches the search metadata for bill forms: which fields can be searched, their
 * captions, control types, combo values and compare operators. Field numbers are gathered from
 * three sources: the form's scheme filter view, its fast-search grid and the fields configured for
 * the entity. They are then resolved against the entity's properties into an EntityMeta or an
 * EntityMetaWithOP. Results are stored as JSON in CacheManager under one key per form, and the
 * matching remove method must be called to drop a stale entry. A separate path lists every
 * displayable field of an entity, expanding basedata sub-properties, in a local memory cache.
 */
package kd.bos.ais.core.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.ais.model.EntityMeta;
import kd.bos.ais.model.FieldMeta;
import kd.bos.ais.model.FieldValue;
import kd.bos.ais.model.nlp.CaptionBean;
import kd.bos.ais.model.nlp.CompareTypeBean;
import kd.bos.ais.model.nlp.EntityMetaWithOP;
import kd.bos.ais.model.nlp.FieldBean;
import kd.bos.ais.model.nlp.NlpComboItem;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.filter.FastSearchGridView;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.filter.SchemeFilterView;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;

/**
 * Singleton with no instance state, so every caller shares only the external caches it reads and
 * writes.
 */
public class EntityMetaManager {

    private static Log log = LogFactory.getLog(EntityMetaManager.class);

    /**
     * Holder idiom: the instance is created on the first call to get(), and JVM class
     * initialization guarantees it is created once.
     */
    private static class Holder {
        private static EntityMetaManager instance = new EntityMetaManager();
    }

    public static EntityMetaManager get() {
        return Holder.instance;
    }

    /**
     * Returns the cached EntityMeta under "portal.so.meta." plus the form id; a null or empty
     * cached string counts as a miss and triggers a rebuild through getNluField. Nothing here
     * refreshes an existing entry, so removeBillFormMeta must be called when the form's searchable
     * fields change.
     */
    public EntityMeta getBillFormMeta(String billFormId) {
        String key = "portal.so.meta." + billFormId;
        String value = CacheManager.get().get(key);
        if (value != null && !value.isEmpty()) {
            return SerializationUtils.fromJsonString(value, EntityMeta.class);
        }
        String actualBillFormId = billFormId;
        // When the requested id equals the org search type's number, the fields are read from the
        // bos_adminorg_structure form instead, while the cache key stays tied to the requested id.
        boolean isOrg = SearchTypeManager.get().getOrg().getNumber().equals(billFormId);
        if (isOrg) {
            actualBillFormId = "bos_adminorg_structure";
        }
        EntityMeta entityMeta = getNluField(actualBillFormId);
        if (isOrg) {
            // Strips the "org." prefix so that, for example, "org.name" becomes "name".
            processOrg(entityMeta, "org.");
            // createEntityMeta stored the admin-org structure id as the number, so it is reset
            // here to the requested id that callers asked for.
            entityMeta.setNumber(billFormId);
        }
        CacheManager.get().put(key, SerializationUtils.toJsonString(entityMeta));
        return entityMeta;
    }

    public void removeBillFormMeta(String billFormId) {
        CacheManager.get().remove("portal.so.meta." + billFormId);
    }

    /**
     * Logs the elapsed milliseconds on every call, whether the result came from the cache or was
     * rebuilt.
     */
    public EntityMetaWithOP getBillFormMetaWithOP(String billFormId) {
        long start = System.currentTimeMillis();
        EntityMetaWithOP result = doGetBillFormMetaWithOP(billFormId);
        log.info(String.format("getBillFormMeta takes time %s ms", (System.currentTimeMillis() - start)));
        return result;
    }

    /**
     * Follows the same flow as getBillFormMeta but uses its own "ais.nlu.meta." key and the
     * EntityMetaWithOP type, which carries compare operators. The two caches are independent, so
     * each has its own remove method.
     */
    private EntityMetaWithOP doGetBillFormMetaWithOP(String billFormId) {
        String key = getKeyOfBillFormMetaWithOP(billFormId);
        String value = CacheManager.get().get(key);
        if (value != null && !value.isEmpty()) {
            return SerializationUtils.fromJsonString(value, EntityMetaWithOP.class);
        }
        String actualBillFormId = billFormId;
        boolean isOrg = SearchTypeManager.get().getOrg().getNumber().equals(billFormId);
        if (isOrg) {
            actualBillFormId = "bos_adminorg_structure";
        }
        EntityMetaWithOP entityMeta = getNluFieldWithOP(actualBillFormId);
        if (isOrg) {
            processOrg(entityMeta, "org.");
            // getFieldMeta put the entity type id into fieldCaption; for org it is replaced with
            // the requested id.
            entityMeta.setFieldCaption(billFormId);
        }
        CacheManager.get().put(key, SerializationUtils.toJsonString(entityMeta));
        return entityMeta;
    }

    private String getKeyOfBillFormMetaWithOP(String billFormId) {
        return "ais.nlu.meta." + billFormId;
    }

    public void removeBillFormMetaWithOP(String billFormId) {
        String key = getKeyOfBillFormMetaWithOP(billFormId);
        CacheManager.get().remove(key);
    }

    /**
     * Rewrites each field number that starts with the prefix, mutating the meta in place. For
     * example, "org.number" with "org." becomes substring(4), which is "number"; numbers without
     * the prefix are left unchanged.
     */
    private void processOrg(EntityMeta entityMeta, String orgPre) {
        for (FieldMeta fieldMeta : entityMeta.getField()) {
            if (fieldMeta.getNumber().startsWith(orgPre)) {
                fieldMeta.setNumber(fieldMeta.getNumber()
                        .substring(orgPre.length(), fieldMeta.getNumber().length()));
            }
        }
    }

    private void processOrg(EntityMetaWithOP entityMeta, String orgPre) {
        for (FieldBean fieldBean : entityMeta.getField()) {
            String number = fieldBean.getFieldName();
            if (number.startsWith(orgPre)) {
                fieldBean.setFieldName(number
                        .substring(orgPre.length(), number.length()));
            }
        }
    }

    /**
     * Resolves each field number through FilterField.create against the form's main entity type.
     * The meta name is the form caption, and fieldCaption holds the entity type id. Field order
     * follows the set's iteration order.
     */
    private EntityMetaWithOP getFieldMeta(String billFormId, Set<String> fieldNumberSet) {
        EntityMetaWithOP entityMeta = new EntityMetaWithOP();
        //获取标题
        FormConfig formConfig = FormMetadataCache.getFormConfig(billFormId);
        entityMeta.setName(formConfig.getCaption().getLocaleValue());
        //获取单据实体
        String entityNumber = formConfig.getEntityTypeId();
        entityMeta.setFieldCaption(entityNumber);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<FieldBean> fieldBeanList = new ArrayList<FieldBean>(40);
        for (String field : fieldNumberSet) {
            FilterField filterField = FilterField.create(dataEntityType, field);
            List<CompareType> customCompareTypes = filterField.getAllCompareTypes();
            String filterControlType = filterField.getFilterControlType();
            //控件类型如果是基础资料的话,AIS处理需要,使用实体type
            if ("text".equals(filterControlType) && StringUtils.isNotBlank(filterField.getRefEntityId())) {
                filterControlType = filterField.getRefEntityId();
            } else {
                if (StringUtils.isEmpty(filterControlType)) {
                    filterControlType = "text";
                }
            }
            FieldBean fieldBean = createFieldBean(filterField.getFieldName(), filterField.getCaption(),
                    filterControlType, filterField.getComboItems(), customCompareTypes);
            fieldBeanList.add(fieldBean);
        }
        entityMeta.setField(fieldBeanList);
        return entityMeta;
    }

    /**
     * Both converters return an empty list for null or empty input, so the bean receives empty
     * lists rather than null for combo items and compare types.
     */
    public FieldBean createFieldBean(String fieldName, LocaleString fieldCaption, String type, List<ValueMapItem> comboItemsArrayList, List<CompareType> compareTypes) {
        FieldBean field = new FieldBean();
        field.setFieldName(fieldName);
        field.setFieldCaption(new CaptionBean(fieldCaption));
        field.setType(type);
        field.setComboItems(toNlpComboItem(comboItemsArrayList));
        field.setCompareTypes(toCompareTypeBean(compareTypes));
        return field;
    }

    /**
     * ValueMapItem 转 nlpComboItems
     *
     * @param valueMapItems /
     * @return List<NlpComboItem>
     */
    private List<NlpComboItem> toNlpComboItem(List<ValueMapItem> valueMapItems) {
        if (CollectionUtil.isNullOrEmpty(valueMapItems)) {
            return new ArrayList<NlpComboItem>(0);
        }
        List<NlpComboItem> nlpComboItems = new ArrayList<NlpComboItem>();
        // Items are ComboItem instances are wrapped as they are. Other ValueMapItems are rebuilt
        // as a ComboItem from their name and value. Anything else is skipped.
        for (Object object : valueMapItems) {
            if (object instanceof ComboItem) {
                ComboItem comboItem = (ComboItem) object;
                nlpComboItems.add(new NlpComboItem(comboItem));
            } else if (object instanceof ValueMapItem) {
                ValueMapItem item = (ValueMapItem) object;
                ComboItem comboItem = new ComboItem(item.getName(), item.getValue());
                nlpComboItems.add(new NlpComboItem(comboItem));
            }
        }
        return nlpComboItems;
    }

    /**
     * CompareType 转 CompareTypeBean
     *
     * @param compareTypes /
     * @return List<CompareTypeBean>
     */
    private List<CompareTypeBean> toCompareTypeBean(List<CompareType> compareTypes) {
        if (CollectionUtil.isNullOrEmpty(compareTypes)) {
            return new ArrayList<CompareTypeBean>(0);
        }
        List<CompareTypeBean> compareTypeBeans = new ArrayList<>();
        // CompareTypeDto is checked first, and its bean is built before its operate is tested. For
        // a plain CompareType the operate is tested on the source. In both cases, entries with a
        // null operate are dropped.
        for (Object object : compareTypes) {
            if (object instanceof CompareTypeDto) {
                CompareTypeDto compareTypeDto = (CompareTypeDto) object;
                CompareTypeBean comparetypesBean = new CompareTypeBean(compareTypeDto);
                if (null != comparetypesBean.getOperate()) {
                    compareTypeBeans.add(comparetypesBean);
                }
            } else if (object instanceof CompareType) {
                CompareType compareType = (CompareType) object;
                if (null != compareType.getOperate()) {
                    CompareTypeBean comparetypesBean = new CompareTypeBean(compareType);
                    compareTypeBeans.add(comparetypesBean);
                }
            }
        }
        return compareTypeBeans;
    }

    /**
     * Builds full FieldMeta for the scheme filter fields so getSchemeFilterRefEntityId can match
     * them by number.
     */
    private List<FieldMeta> getSchemeFilterFieldMeta(String billFormId) {
        Set<String> fields = getSchemeFilterField(billFormId);
        EntityMeta meta = createEntityMeta(billFormId, fields);
        return meta.getField();
    }

    /**
     * Parses the form's filter metadata JSON and returns the column field names of the
     * SchemeFilterView. Any exception is logged and an empty set returned. The result is always a
     * new mutable set, which getNlpField relies on when it calls addAll.
     */
    private Set<String> getSchemeFilterField(String billFormId) {
        //获取系统方案相关的实体字段
        try {
            Map<String, Object> filterMeta = FormMetadataCache.getFilterMeta(billFormId);
            if (filterMeta != null && filterMeta.containsKey(FilterContainer.class.getSimpleName())) {
                String strFilterContainer = (String) filterMeta.get(FilterContainer.class.getSimpleName());
                FilterContainer filterContainer = ControlTypes.fromJsonString(strFilterContainer);
                for (Control c : filterContainer.getItems()) {
                    if (!(c instanceof SchemeFilterView)) {
                        continue;
                    }
                    // Returns on the first SchemeFilterView found, so any later scheme views are
                    // ignored.
                    return getSchemeFilterField((SchemeFilterView) c);
                }
            }
        } catch (Exception e) {
            log.warn(String.format("ais--获取实体%s的数据失败：%s", billFormId, e.getMessage()), e);
        }
        return new HashSet<>(0);
    }

    private Set<String> getSchemeFilterField(SchemeFilterView schemeView) {
        Set<String> fields = new HashSet<>();
        for (Control schemeE : schemeView.getItems()) {
            if (schemeE instanceof SchemeFilterColumn) {
                SchemeFilterColumn fc = (SchemeFilterColumn) schemeE;
                fields.add(fc.getFieldName());
            }
        }
        return fields;
    }

    public EntityMeta getNluField(String billFormId) {
        Set<String> fields = getNlpField(billFormId);
        return createEntityMeta(billFormId, fields);
    }

    public EntityMetaWithOP getNluFieldWithOP(String billFormId) {
        Set<String> fields = getNlpField(billFormId);
        return getFieldMeta(billFormId, fields);
    }

    /**
     * Unions the scheme filter fields, the fast-search fields and the configured entity fields;
     * the set removes duplicates, such as a field that appears in both the scheme and the fast
     * search.
     */
    private Set<String> getNlpField(String billFormId) {
        Set<String> fields = getSchemeFilterField(billFormId);
        fields.addAll(getFastSearchFields(billFormId));
        Set<String> configFields = EntityConfigProxy.unpackEntityField(SearchTypeManager.get().getEntityField(billFormId));
        fields.addAll(configFields);
        return fields;
    }

    /**
     * The name comes from the entity display name, unlike getFieldMeta, which uses the form
     * caption. Dotted numbers take the basedata path and the rest take the plain field path.
     * Numbers that cannot be resolved produce null and are dropped by addIfNotNull.
     * convertEntityType then normalizes the types.
     */
    private EntityMeta createEntityMeta(String billFormId, Set<String> fieldNumbers) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(billFormId);
        String entityNumber = formConfig.getEntityTypeId();
        MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
        EntityMeta entityMeta = new EntityMeta();
        entityMeta.setNumber(billFormId);

        LocaleString displayName = entity.getDisplayName();
        entityMeta.setName(displayName.getLocaleValue());
        List<FieldMeta> fieldMetas = new ArrayList<>();
        Map<String, IDataEntityProperty> allFields = entity.getAllFields();
        for (String field : fieldNumbers) {
            if (field.contains(".")) {
                CollectionUtil.addIfNotNull(fieldMetas, convertBasedataProp(allFields, field));
            } else {
                CollectionUtil.addIfNotNull(fieldMetas, convertFieldProp(allFields, field));
            }
        }
        convertEntityType(fieldMetas);
        entityMeta.setField(fieldMetas);
        return entityMeta;
    }

    /**
     * Returns null when the number does not name a FieldProp, for example a basedata property with
     * no sub-field or an unknown name. The type set here is then overwritten by
     * fillFieldTypeAndValue.
     */
    private FieldMeta convertFieldProp(Map<String, IDataEntityProperty> allFields, String field) {
        IDataEntityProperty value = allFields.get(field);
        if (!(value instanceof FieldProp)) {
            return null;
        }
        FieldProp prop = (FieldProp) value;
        FieldMeta fm = new FieldMeta();
        fm.setName(prop.getDisplayName().getLocaleValue());
        fm.setNumber(field);
        fm.setType(prop.getFilterControlType());
        fillFieldTypeAndValue(value, value.getPropertyType(), fm);
        return fm;
    }

    /**
     * For "customer.name", mainField is "customer", which must be a BasedataProp. The meta keeps
     * the full dotted number, and its type is the base entity id.
     */
    private FieldMeta convertBasedataProp(Map<String, IDataEntityProperty> allFields, String field) {
        String mainField = field.substring(0, field.indexOf('.'));
        IDataEntityProperty value = allFields.get(mainField);
        if (!(value instanceof BasedataProp)) {
            return null;
        }
        BasedataProp prop = (BasedataProp) value;
        FieldMeta fm = new FieldMeta();
        fm.setName(prop.getDisplayName().getLocaleValue());
        fm.setNumber(field);
        fm.setType(prop.getBaseEntityId());
        fillFieldTypeAndValue(value, value.getPropertyType(), fm);
        return fm;
    }

    /**
     * Bill status properties get the type "billStatus" and other FieldProps get their filter
     * control type. Combo properties also get their items, and booleans get a yes/no pair.
     * Basedata gets its base entity id, and anything else gets the simple name of its property
     * class.
     */
    private void fillFieldTypeAndValue(IDataEntityProperty value, Class<?> propertyType, FieldMeta field) {
        if (value instanceof FieldProp) {
            FieldProp prop = (FieldProp) value;
            if (value instanceof BillStatusProp) {
                field.setType("billStatus");
            } else {
                field.setType(prop.getFilterControlType());
            }
            if (value instanceof ComboProp) {
                field.setComboItems(getComboItems((ComboProp) prop));
            } else if (value instanceof BooleanProp) {
                field.setComboItems(getBooleanItems());
            }
        } else if (value instanceof BasedataProp) {
            BasedataProp prop = (BasedataProp) value;
            field.setType(prop.getBaseEntityId());
        } else {
            field.setType(propertyType.getSimpleName());
        }
    }

    private void convertEntityType(List<FieldMeta> list) {
        if (list == null) {
            return;
        }
        for (FieldMeta fieldMeta : list) {
            fieldMeta.setType(convertEntityType(fieldMeta.getType()));
        }
    }

    /**
     * Maps "bos_org", in any letter case, to "bos_adminorg" and null to "text". A null input
     * reaches the second branch safely, because "bos_org".equalsIgnoreCase(null) returns false.
     */
    public String convertEntityType(String entityType) {
        if ("bos_org".equalsIgnoreCase(entityType)) {
            return "bos_adminorg";
        }
        else if (entityType == null) {
            return "text";
        }
        return entityType;
    }

    /**
     * Keeps only the field numbers, in grid order.
     */
    public List<String> getFastSearchFields(String billFormId) {
        List<FieldMeta> fieldMetas = getFastSearchFieldMeta(billFormId);
        List<String> result = new ArrayList<String>(fieldMetas.size());
        for (FieldMeta m : fieldMetas) {
            result.add(m.getNumber());
        }
        return result;
    }

    /**
     * Returns the FilterColumns of the first FastSearchGridView, or an empty list when there is no
     * filter metadata or no grid. Unlike the scheme lookup, parse errors are not caught here.
     */
    public List<FieldMeta> getFastSearchFieldMeta(String billFormId) {
        Map<String, Object> filterMeta = FormMetadataCache.getFilterMeta(billFormId);
        if (filterMeta != null && filterMeta.containsKey(FilterContainer.class.getSimpleName())) {
            String strFilterContainer = (String) filterMeta.get(FilterContainer.class.getSimpleName());
            FilterContainer filterContainer = ControlTypes.fromJsonString(strFilterContainer);
            for (Control c : filterContainer.getItems()) {
                if (c instanceof FastSearchGridView) {
                    return getFastSearchField((FastSearchGridView) c);
                }
            }
            return new ArrayList<>(0);
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * Only FilterColumn controls are kept, each copied with its localized caption, field name and
     * column type.
     */
    private List<FieldMeta> getFastSearchField(FastSearchGridView view) {
        List<FieldMeta> fields = new ArrayList<>();
        for (Control control : view.getItems()) {
            if (control instanceof FilterColumn) {
                FilterColumn column = (FilterColumn) control;
                FieldMeta field = new FieldMeta();
                field.setName(column.getCaption().getLocaleValue());
                field.setNumber(column.getFieldName());
                field.setType(column.getType());
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Each entry takes its localized name and its stored value as number; a null item list yields
     * an empty list.
     */
    private List<FieldValue> getComboItems(ComboProp prop) {
        if (prop.getComboItems() == null) {
            return new ArrayList<FieldValue>(0);
        }
        List<FieldValue> result = new ArrayList<FieldValue>(prop.getComboItems().size());
        for (ValueMapItem e : prop.getComboItems()) {
            FieldValue fv = new FieldValue();
            fv.setName(e.getName().getLocaleValue());
            fv.setNumber(e.getValue());
            result.add(fv);
        }
        return result;
    }

    /**
     * Builds localized yes/no labels from resource keys, with the fixed numbers "true" and "false"
     * as the values.
     */
    private List<FieldValue> getBooleanItems() {
        List<FieldValue> result = new ArrayList<FieldValue>();

        FieldValue trueValue = new FieldValue();
        trueValue.setName(ResManager.loadKDString("是", "EntityMetaManager_0", "bos-ais-core", new Object[0]));
        trueValue.setNumber("true");
        result.add(trueValue);

        FieldValue falseValue = new FieldValue();
        falseValue.setName(ResManager.loadKDString("否", "EntityMetaManager_1", "bos-ais-core", new Object[0]));
        falseValue.setNumber("false");
        result.add(falseValue);

        return result;
    }

    /**
     * Matches ignoring case and returns the first hit or null; number must not be null, since
     * equalsIgnoreCase is called on it.
     */
    public FieldMeta findByNumber(List<FieldMeta> fields, String number) {
        for (FieldMeta fieldMeta : fields) {
            if (number.equalsIgnoreCase(fieldMeta.getNumber())) {
                return fieldMeta;
            }
        }
        return null;
    }

    /**
     * 获取查询方案中存在的引用基础资料的实体列表
     *
     * @param billFormId /
     * @return Set<String>
     */
    public Set<String> getSchemeFilterRefEntityId(String billFormId) {
        // Collects base entity ids for the basedata properties that the scheme filter uses, either
        // directly or through a ".name" or ".number" sub-field. For example, a scheme that holds
        // only "customer.number" still adds customer's base entity id, with bos_org mapped to
        // bos_adminorg.
        List<FieldMeta> fields = getSchemeFilterFieldMeta(billFormId);
        Set<String> baseDataEntityIds = new HashSet<>();
        //获取单据实体
        FormConfig formConfig = FormMetadataCache.getFormConfig(billFormId);
        String entityNumber = formConfig.getEntityTypeId();
        MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
        for (Map.Entry<String, IDataEntityProperty> entry : entity.getAllFields().entrySet()) {
            IDataEntityProperty value = entry.getValue();
            if (!(value instanceof BasedataProp)) {
                continue;
            }
            //是否在查询方案中存在
            FieldMeta field = findByNumber(fields, value.getName());
            BasedataProp prop = (BasedataProp) value;
            //查询方案中是否存在该字段
            if (field != null) {
                addIfNotNull(baseDataEntityIds, convertEntityType(prop.getBaseEntityId()));
            } else {
                //查询方案中是否存在基础资料的name字段
                FieldMeta nameField = findByNumber(fields, value.getName() + ".name");
                //查询方案中是否存在基础资料的number字段
                FieldMeta numberField = findByNumber(fields, value.getName() + ".number");
                // A basedata property that appears neither directly nor through its name or number
                // sub-field contributes nothing.
                if (nameField == null && numberField == null) {
                    continue;
                }
                addIfNotNull(baseDataEntityIds, convertEntityType(prop.getBaseEntityId()));
            }
        }
        return baseDataEntityIds;
    }

    private void addIfNotNull(Set<String> set, String value) {
        if (value != null) {
            set.add(value);
        }
    }

    /**
     * Timing wrapper that logs the elapsed milliseconds for each lookup.
     */
    public Map<String, String> getEntitySearchConfigableField(String entityNumber) {
        long start = System.currentTimeMillis();
        Map<String, String> result = doGetEntitySearchConfigableField(entityNumber);
        log.info(String.format("ais--doGetEntitySearchConfigableField()，耗时：%sms", System.currentTimeMillis() - start));
        return result;
    }

    /**
     * The key includes the entity number and the global session id, so each session builds and
     * caches its own copy. When the entity cannot be loaded, the method logs a warning and returns
     * an empty map that is not cached.
     */
    private Map<String, String> doGetEntitySearchConfigableField(String entityNumber) {
        String key = String.format("ais.cfg.field.all.%s.%s", entityNumber, RequestContext.get().getGlobalSessionId());
        LocalMemoryCache cache = getLocalMemoryCache("ais.cfg.f");
        Object value = cache.get(key);
        if (value != null) {
            return SerializationUtils.fromJsonString((String) value, LinkedHashMap.class);
        }
        Map<String, String> result = new LinkedHashMap<>();
        MainEntityType mainEntityType;
        try {
            mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return new HashMap<>(0);
        }
        // Only top-level properties that pass isCanShow are listed. A basedata property is
        // replaced by its visible sub-properties, keyed "main.sub" with the value "Main
        // caption.Sub caption"; for example "customer.name" maps to "Customer.Name". The basedata
        // key itself is not added.
        for (IDataEntityProperty dp : mainEntityType.getProperties()) {
            String mainKey = dp.getName();
            if (!isCanShow(dp)) {
                continue;
            }
            String mainDisplayName = getDisplayName(dp);
            if (dp instanceof BasedataProp) {
                BasedataProp bd = (BasedataProp) dp;
                DynamicObjectType ref = bd.getDynamicComplexPropertyType();
                DataEntityPropertyCollection subPS = ref.getProperties();
                for (IDataEntityProperty subDP : subPS) {
                    if (!isCanShow(subDP)) {
                        continue;
                    }
                    String subKey = subDP.getName();
                    String subDisplayName = getDisplayName(subDP);
                    result.put(String.format("%s.%s", mainKey, subKey), String.format("%s.%s", mainDisplayName, subDisplayName));
                }
            } else {
                result.put(mainKey, mainDisplayName);
            }
        }
        // Stored as a JSON string and read back as a LinkedHashMap, so the insertion order of the
        // properties survives a cache hit.
        cache.put(key, SerializationUtils.toJsonString(result));
        return result;
    }

    /**
     * Gets or creates a local memory cache named by number for the current account, with a timeout
     * of 60*60 and a maximum memory size of 300.
     */
    private LocalMemoryCache getLocalMemoryCache(String number) {
        CacheConfigInfo info = new CacheConfigInfo();
        // 设置过期时间
        info.setTimeout(60 * 60);
        // 存储空间最大大小设置
        info.setMaxMemSize(300);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), number, info);
    }

    /**
     * Falls back to the property name when no display name is set.
     */
    private String getDisplayName(IDataEntityProperty dp) {
        LocaleString displayName = dp.getDisplayName();
        if (displayName != null) {
            return displayName.getLocaleValue();
        }
        return dp.getName();
    }

    /**
     * Hides properties the ORM treats as db-ignored referenced basedata, and system fields of
     * IFieldHandle properties; all others are shown.
     */
    private boolean isCanShow(IDataEntityProperty dp) {
        if (ORMUtil.isDbIgnoreRefBaseData(dp)) {
            return false;
        }
        return !(dp instanceof IFieldHandle) || !((IFieldHandle) dp).isSysField();
    }

    /**
     * Maps each form id to its entity type id, keeping the input order; each id needs a form
     * config, since getFormConfig's result is used without a null check.
     */
    public List<String> toEntityNumber(List<String> billFormIds) {
        List<String> result = new ArrayList<String>(billFormIds.size());
        for (String billFormId : billFormIds) {
            FormConfig formConfig = FormMetadataCache.getFormConfig(billFormId);
            result.add(formConfig.getEntityTypeId());
        }
        return result;
    }
}
