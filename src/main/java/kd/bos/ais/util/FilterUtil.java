/*
 * Turns search-form conditions into ORM QFilters and narrows a list of candidate record ids to
 * those the current user may see. toQFilter finds each condition's field in the supplied field
 * metadata and picks a handler by comparison operator. parseValue converts each raw string value
 * by field type: date, number, or combo item name. The permission path gathers list permission
 * filters for the entity and for the app of the given form view, and adds basedata core filters
 * for basedata types. It then queries only the id column, restricted to the candidate ids and
 * capped by limit. When no permission filter applies, the ids go to CollectionUtil.subList with
 * limit, and no query is run.
 */
package kd.bos.ais.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.ais.core.db.EntityDataPermFilterCache;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.FieldMeta;
import kd.bos.ais.model.FieldValue;
import kd.bos.ais.model.Filter;
import kd.bos.ais.model.FilterCP;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.base.BasedataHelper;
import kd.bos.base.IBasedataController;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * 把 kd.bos.ais.model.Filter 转换为 QFilter，并做数据权限过滤
 */
public class FilterUtil {

    private static Log log = LogFactory.getLog(FilterUtil.class);

    /**
     * 表单的搜索条件转换成QFilter
     *
     * @param filters    ais.model.Filter basedata.id_name, =, 'asia
     * @param fieldMetas 字段的元数据信息，用来转换字段值
     * @return
     */
    public static List<QFilter> toQFilter(List<Filter> filters, List<FieldMeta> fieldMetas) {
        // Null or empty input yields a new empty mutable list, never null.
        if (filters == null || filters.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<QFilter> result = new ArrayList<>();
        for (Filter e : filters) {
            // Field numbers must match exactly and case-sensitively. An unknown field aborts the
            // whole conversion with a NullPointerException listing every known number, each
            // followed by a comma.
            FieldMeta fieldMeta = findByNumber(fieldMetas, e.getField());
            if (fieldMeta == null) {
                StringBuilder fieldList = new StringBuilder();
                for (FieldMeta knownField : fieldMetas) {
                    fieldList.append(knownField.getNumber()).append(',');
                }
                throw new NullPointerException(String.format("field %s not found in (%s)", e.getField(), fieldList.toString()));
            }
            // Operators are compared ignoring case. Anything other than between or the three like
            // forms goes to dealOther, which passes the operator string to QFilter unchanged.
            if (e.getCp().equalsIgnoreCase(FilterCP.BETWEEN.getCp())) {
                dealBetween(fieldMeta, result, e);
            } else if (e.getCp().equalsIgnoreCase(FilterCP.LEFT_LIKE.getCp())) {
                dealLeftLike(fieldMeta, e, result);
            } else if (e.getCp().equalsIgnoreCase(FilterCP.LIKE.getCp())) {
                dealLike(fieldMeta, e, result);
            } else if (e.getCp().equalsIgnoreCase(FilterCP.RIGHT_LIKE.getCp())) {
                dealRightLike(fieldMeta, e, result);
            } else {
                dealOther(fieldMeta, e, result);
            }
        }
        return result;
    }

    private static void dealBetween(FieldMeta fieldMeta, List<QFilter> filters, Filter e) {
        // Needs at least two values: index 0 is the lower bound and index 1 the upper bound, both
        // inclusive. Extra values are ignored; fewer than two throw IndexOutOfBoundsException.
        filters.add(new QFilter(e.getField(), ">=", parseValue(fieldMeta, e.getValue().get(0))));
        filters.add(new QFilter(e.getField(), "<=", parseValue(fieldMeta, e.getValue().get(1))));
    }

    private static void dealLeftLike(FieldMeta fieldMeta, Filter e, List<QFilter> filters) {
        // Only the first value is used, as a prefix match: abc becomes abc%.
        filters.add(new QFilter(e.getField(), "like", parseValue(fieldMeta, e.getValue().get(0)) + "%"));
    }

    private static void dealLike(FieldMeta fieldMeta, Filter e, List<QFilter> filters) {
        // Contains match: abc becomes %abc%.
        filters.add(new QFilter(e.getField(), "like", "%" + parseValue(fieldMeta, e.getValue().get(0)) + "%"));
    }

    private static void dealRightLike(FieldMeta fieldMeta, Filter e, List<QFilter> filters) {
        // Suffix match: abc becomes %abc.
        filters.add(new QFilter(e.getField(), "like", "%" + parseValue(fieldMeta, e.getValue().get(0))));
    }

    private static void dealOther(FieldMeta fieldMeta, Filter e, List<QFilter> filters) {
        List<String> value = e.getValue();
        Object qfValue;
        // A single value is passed as a scalar and several as a list. So an in condition with one
        // value reaches QFilter as a plain value, and an empty value list reaches it as an empty
        // list.
        if (value.size() == 1) {
            qfValue = parseValue(fieldMeta, e.getValue().get(0));
        } else {
            List<Object> vList = new ArrayList<>(value.size());
            for (String v : value) {
                vList.add(parseValue(fieldMeta, v));
            }
            qfValue = vList;
        }
        filters.add(new QFilter(e.getField(), e.getCp(), qfValue));
    }

    private static Object parseValue(FieldMeta fieldMeta, String value) {
        // The date and number type checks come first, so such fields are never looked up in combo
        // items. For other fields that have combo items, the display name is mapped to the item
        // number; otherwise the string passes through.
        String t = fieldMeta.getType();
        if ("date".equalsIgnoreCase(t)) {
            return parseDate(value);
        } else if ("number".equalsIgnoreCase(t)) {
            return parseNumber(value);
        } else if (fieldMeta.getComboItems() != null && !fieldMeta.getComboItems().isEmpty()) {
            return toNumber(fieldMeta, value);
        } else {
            return value;
        }
    }

    private static Object parseNumber(String value) {
        try {
            // Integers that fit a long stay Long. Values such as 12.5 or 99999999999999999999
            // become BigDecimal, and a non-numeric string makes the BigDecimal constructor throw
            // NumberFormatException.
            return Long.parseLong(value);
        } catch (Exception e) {
            return new BigDecimal(value);
        }
    }

    private static Object parseDate(String value) {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe. parse
        // reads from the start of the string, so trailing text after the yyyy-MM-dd part is
        // ignored; an unparsable value is logged and returned as the original string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return sdf.parse(value);
        } catch (ParseException e1) {
            log.warn("日期格式解析遇到问题：" + e1.getMessage(), e1);
            return value;
        }
    }

    private static FieldMeta findByNumber(List<FieldMeta> fieldMetas, String number) {
        for (FieldMeta e : fieldMetas) {
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        return null;
    }

    private static String toNumber(FieldMeta fieldMeta, String value) {
        for (FieldValue e : fieldMeta.getComboItems()) {
            // Matches the display name exactly. An unmatched name falls through unchanged, so the
            // filter then compares against that text.
            if (e.getName().equals(value)) {
                return e.getNumber();
            }
        }
        return value;
    }

    /**
     * 从ids中，找出有权限的ID
     *
     * @param billForm 表单
     * @param ids
     * @param limit
     */
    public static List<Object> getHasPermDataId(BillForm billForm, List<Object> ids, int limit,
                                                IFormView formView) {
        SearchTypeBO billFormType = SearchTypeManager.get().toSearchTypeBO(billForm);
        return getHasPermDataId(billFormType, ids, limit, formView);
    }

    public static List<Object> getHasPermDataId(SearchTypeBO billFormType, List<Object> ids, int limit,
                                                IFormView formView) {
        // Only adds elapsed-time logging around the lookup; the result is returned unchanged.
        long start = System.currentTimeMillis();
        List<Object> result = doGetHasPermDataId(billFormType, ids, limit, formView);
        log.info(String.format("ais--doGetHasPermDataId for %s takes %s ms",
                billFormType.getNumber(), System.currentTimeMillis() - start));
        return result;
    }

    private static List<Object> doGetHasPermDataId(SearchTypeBO billFormType, List<Object> ids, int limit,
                                                   IFormView formView) {
        // A limit of zero or less returns an empty list before any permission lookup.
        if (limit <= 0) {
            return new ArrayList<>(0);
        }
        String entityNumber = billFormType.getNumber();
        // formView supplies both the user service and the app id for the permission lookup.
        List<QFilter> permFilters = getListPermissionFilters(entityNumber, formView);
        if (billFormType.isBasedata()) {
            // 基础资料还要加上核心数据过滤
            permFilters = addBasedataCoreFilter(entityNumber, permFilters);
        }

        // 没有权限过滤条件，全部ID都有权限
        if (permFilters.isEmpty()) {
            return CollectionUtil.subList(ids, limit);
        }

        List<QFilter> bizQFilters = new ArrayList<>(permFilters.size() + 1);
        bizQFilters.addAll(permFilters);
        String pkidName = "id";
        // The candidate ids are combined with all permission filters. The query returns only the
        // id column and at most limit rows.
        bizQFilters.add(new QFilter(pkidName, "in", ids));

        List<Map<String, Object>> hasPermIds = OrmUtil.query(entityNumber,
                Collections.singletonList(pkidName),
                bizQFilters.toArray(new QFilter[0]),
                null,
                limit);
        // A null or empty query result means none of the candidates is visible.
        if (hasPermIds == null || hasPermIds.isEmpty()) {
            return new ArrayList<>(0);
        } else {
            return OrmUtil.getColumnValue(hasPermIds, pkidName);
        }
    }

    public static List<QFilter> getListPermissionFilters(String entityNumber, IFormView formView) {
        IUserService userService = formView.getService(IUserService.class);

        // 取不到应用ID时，用表单配置的应用编号查找
        String appId = formView.getFormShowParameter().getAppId();
        // When the show parameter carries no app id, the form config's app number is resolved to
        // an id instead.
        if (StringUtils.isEmpty(appId)) {
            String appNum = formView.getFormShowParameter().getFormConfig().getAppId();
            appId = BizAppServiceHelp.getAppIdByAppNumber(appNum);
        }

        List<QFilter> qFilters = EntityDataPermFilterCache.getListPermissionFilters(
                entityNumber, appId, userService);
        // A null from the cache becomes Collections.emptyList(), which is immutable;
        // addBasedataCoreFilter accounts for that before adding to it.
        if (qFilters == null) {
            return Collections.emptyList();
        }
        return qFilters;
    }

    private static List<QFilter> addBasedataCoreFilter(String entityNumber, List<QFilter> permFilters) {
        List<QFilter> coreFilters = getBasedataCoreFilter(entityNumber);
        if (coreFilters.isEmpty()) {
            return permFilters;
        }
        // An empty non-ArrayList, such as the immutable empty list above, is replaced first, since
        // adding to it would throw. Any other list is passed to CollectionUtil.addAll as is.
        if (permFilters.isEmpty() && !(permFilters instanceof ArrayList)) {
            permFilters = new ArrayList<>();
        }
        CollectionUtil.addAll(permFilters, coreFilters);
        return permFilters;
    }

    /**
     * 获取基础资料上的核心数据过滤
     *
     * @param entityNumber
     * @return 可能为空的列表，不会为null
     */
    private static List<QFilter> getBasedataCoreFilter(String entityNumber) {
        try {
            // The cast expects a basedata entity. Any failure, including a ClassCastException or a
            // failing controller plugin, is logged and yields no core filter instead of stopping
            // the search.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            BasedataEntityType dt = (BasedataEntityType) mainEntityType;
            ListShowParameter param = new ListShowParameter();
            // A throwaway event and list parameter are built only so each basedata controller
            // plugin can add its core filters to them; the filters collected on the event are
            // returned.
            BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(new Object(), param);
            List<IBasedataController> controllers = BasedataHelper.createPlugin(dt.getBasedataControllersProp());
            for (IBasedataController controller : controllers) {
                controller.buildBaseDataCoreFilter(event);
            }
            return event.getQfilters();
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return Collections.emptyList();
        }
    }

}
