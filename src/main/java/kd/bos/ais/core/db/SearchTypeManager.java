/*
 * Maps search-type names and form numbers to each other and builds the lists of targets a user may
 * search: fixed kinds from SearchTypeEnum, switched on by flags in one ais_search_config record,
 * plus the bill forms returned by SearchEntityUserCache. The constructor fills two name/number
 * maps once, and fromNumber, toFrontEndValue and toBackEndValue translate through them.
 * getSearchType and getSearchTypeBO share one generic builder that orders its output as All when
 * asked for, the other enabled kinds, the bill forms, then Help. It takes a producer that emits
 * view or business objects. The canSearch and getToSearch helpers then narrow these lists to the
 * type the user selected.
 */
package kd.bos.ais.core.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.ais.core.SearchConfig;
import kd.bos.ais.model.AvailableSearchType;
import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.SynStatusEnum;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.model.vo.SearchTypeVO;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SearchTypeManager {

    private static Log log = LogFactory.getLog(SearchTypeManager.class);

    private static final String FORM_MODEL_TYPE_BASE = "base";
    /**
     * Keys are stored lower-cased, so lookups must lower-case first, as fromNumber and
     * toBackEndValue do.
     */
    private Map<String, String> nameToNumberMap = new HashMap<>();
    /**
     * Keys are form numbers exactly as registered, not lower-cased, and values keep the original
     * case of the name, for example "gl_voucher" to "Voucher".
     */
    private Map<String, String> numberToNameMap = new HashMap<>();

     /**
      * Holder is loaded on the first call, so the shared instance is built once, lazily. The
      * public constructor still lets callers create separate instances, each with its own maps.
      */
     public static SearchTypeManager get() {
        return SearchTypeManager.Holder.instance;
    }

    private static class Holder {
        private static SearchTypeManager instance = new SearchTypeManager();
    }

    public SearchTypeManager() {
        init();
    }

    /**
     * Registers four fixed forms in both directions, so "voucher" maps to "gl_voucher" and
     * "gl_voucher" maps back to "Voucher".
     */
    private void init() {
        user = new BillForm("bos_user", "bos_user", true);
        org = new BillForm("bos_adminorg", "bos_adminorg", true);
        voucher = new BillForm("gl_voucher", "gl_voucher", false);
        tripReimburseBill = new BillForm("er_tripreimbursebill", "er_tripreimbursebill", false);
        putBillFormNumber("Voucher", voucher.getNumber());
        putBillFormNumber("TripReimburseBill", tripReimburseBill.getNumber());
        putBillFormNumber("User", user.getNumber());
        putBillFormNumber("Org", org.getNumber());
    }

    /**
     * Only the name key is lower-cased. Registering the same name or number again overwrites the
     * earlier entry.
     */
    private void putBillFormNumber(String key, String value) {
        nameToNumberMap.put(key.toLowerCase(), value);
        numberToNameMap.put(value, key);
    }

    private BillForm user;
    private BillForm org;
    private BillForm voucher;
    private BillForm tripReimburseBill;

     public BillForm getUser() {
        return user;
    }

     public BillForm getOrg() {
        return org;
    }

     public BillForm getVoucher() {
        return voucher;
    }

     public BillForm getTripReimburseBill() {
        return tripReimburseBill;
    }

    /**
     * Accepts a registered name in any case or a form number, for example "VOUCHER" becomes
     * "voucher" and then "gl_voucher". It returns null when SearchTypeEnum.fromName recognises the
     * lower-cased text, because such kinds are not bill forms. Otherwise it loads metadata and
     * throws KDException on failure.
     */
    public BillForm fromNumber(String number) {
        number = number.toLowerCase();
        log.info("number::{}", number);
        if (SearchTypeEnum.fromName(number) != null) {
            return null;
        }
        number = nameToNumberMap.getOrDefault(number, number);
        return doFromNumber(number, true);
    }

    /**
     * With throwException false, metadata failures are logged and yield null instead of an
     * exception.
     */
    private BillForm doFromNumber(String billFormNumber, boolean throwException) {
        // Builds a new BillForm on each call. The entity number comes from the form's entity type
        // id, and the basedata flag is set when the model type is "base".
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig(billFormNumber);
            String entityNumber = formConfig.getEntityTypeId();
            BillForm billForm = new BillForm();
            billForm.setBasedata(isBaseData(formConfig.getModelType()));
            billForm.setNumber(billFormNumber);
            billForm.setEntityNumber(entityNumber);
            return billForm;
        } catch (Exception e) {
            // The cause is logged here but not chained into the KDException, so its stack trace
            // appears only in the log.
            log.warn(String.format(
                    "获取表单%s的元数据遇到问题。%s", billFormNumber, e.getMessage()), e);
            if (throwException) {
                throw new KDException(new ErrorCode("ais_error",
                        String.format(ResManager.loadKDString(
                                "获取表单%s的元数据遇到问题", "SearchTypeManager_0", "bos-ais-core", new Object[0]), billFormNumber)));
            }
            return null;
        }
    }


    /**
     * Case-sensitive comparison, and a null modelType gives false.
     */
    public boolean isBaseData(String modelType) {
        return FORM_MODEL_TYPE_BASE.equals(modelType);
    }

     /**
      * Any number that is not one of the four registered forms is reported as the BillForm kind:
      * "gl_voucher" gives "Voucher", while an unregistered form number gives "BillForm".
      */
     public String toFrontEndValue(String type) {
        return numberToNameMap.getOrDefault(type, SearchTypeEnum.BillForm.name());
    }

     /**
      * Looks up the name case-insensitively. Unknown text, such as form numbers or enum names,
      * passes through unchanged.
      */
     public String toBackEndValue(String type) {
        return nameToNumberMap.getOrDefault(type.toLowerCase(), type);
    }

     /**
      * True only when a config row exists for the entity, is enabled, and has a status equal to
      * the number of SynStatusEnum.DONE. A missing row gives false.
      */
     public boolean isSearchable(String entityNumber) {
        String selectFields = String.join(",",
                Arrays.asList("id",
                        "entitynumber",
                        "status",
                        "enable"));
        DynamicObject dmo = EntityConfigProxy.queryByEntityNumber(entityNumber, selectFields);
        if (dmo == null) {
            return false;
        }
        return dmo.getBoolean("enable") && SynStatusEnum.DONE.getNumber().equals(dmo.getString("status"));
    }

     /**
      * Returns null when the entity has no config row.
      */
     public String getEntityField(String entityNumber) {
        String selectFields = String.join(",",
                Arrays.asList("id", "entityfield"));
        DynamicObject dmo = EntityConfigProxy.queryByEntityNumber(entityNumber, selectFields);
        if (dmo == null) {
            return null;
        }
        return dmo.getString("entityfield");
    }

    /**
     * Metadata failures are logged and give "", so every entity whose lookup failed gets the same
     * caption in the duplicate check of getSearchType.
     */
    public String getCaption(String entityNumber) {
        MainEntityType entity;
        try {
            entity = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return "";
        }
        return entity.getDisplayName().getLocaleValue();
    }

    /**
     * Produces "caption(app name)" to tell apart forms whose captions clash. Any failure gives "".
     */
    private String getDescIncludeAppName(String entityNumber) {
        try {
            MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
            AppInfo appInfo = EntityMetadataCache.getAppInfo(entity.getBizAppNumber());
            return String.format("%s(%s)",
                    entity.getDisplayName().getLocaleValue(), appInfo.getName().getLocaleValue());
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return "";
        }
    }

     /**
      * other keeps every enabled kind except BillForm, in enum declaration order, and keeps Help
      * only when SearchConfig.isSearchHelp() is also true. billForm is the user's cached
      * searchable forms.
      */
     public AvailableSearchType getAvailableSearchType() {
        AvailableSearchType type = new AvailableSearchType();
        boolean includeHelp = SearchConfig.isSearchHelp();
        List<SearchTypeEnum> availableSearchType = getAvailableSearchTypeNew();
        List<SearchTypeEnum> other = new ArrayList<>();
        for (SearchTypeEnum e : SearchTypeEnum.values()) {
            if (e != SearchTypeEnum.BillForm
                    && availableSearchType.contains(e)
                    && (includeHelp || e != SearchTypeEnum.Help)) {
                other.add(e);
            }
        }
        type.setOther(other);
        type.setBillForm(getSearchableBillForm());
        return type;
    }

     /**
      * All is always included. BillForm and MPQingCard are never included, and the other kinds
      * only when they are in searchTypeList. Help is added last, after the enum-ordered kinds, and
      * without the isSearchHelp check.
      */
     public List<SearchTypeVO> getInitialSearchType(List<SearchTypeEnum> searchTypeList) {
        List<SearchTypeVO> data = new ArrayList<>();
        for (SearchTypeEnum e : SearchTypeEnum.values()) {
            if (e == SearchTypeEnum.All) {
                data.add(new SearchTypeVO(e.name(), e.getDesc()));
            } else if (e != SearchTypeEnum.BillForm && e != SearchTypeEnum.Help) {
                if (e != SearchTypeEnum.MPQingCard && searchTypeList.contains(e)) {
                    data.add(new SearchTypeVO(e.name(), e.getDesc()));
                }
            }
        }
        if (searchTypeList.contains(SearchTypeEnum.Help)) {
            data.add(new SearchTypeVO(SearchTypeEnum.Help.name(), SearchTypeEnum.Help.getDesc()));
        }
        return data;
    }


     public List<SearchTypeBO> getToSearchType(String selectType) {
        long start = System.currentTimeMillis();
        List<SearchTypeBO> result = doGetToSearchType(selectType);
        log.info(String.format("doGetToSearchType takes %s ms", System.currentTimeMillis() - start));
        return result;
    }

    /**
     * Three cases. Exactly "All" returns the full business-object list. An enum name returns a
     * singleton when the config enables that kind, and an empty list when it does not. Any other
     * text is treated as an entity number that must belong to one of the user's searchable forms;
     * if it does not, a warning naming the user is logged and an empty list is returned.
     */
    private List<SearchTypeBO> doGetToSearchType(String selectType) {
        if (SearchTypeEnum.All.name().equals(selectType)) {
            return getSearchTypeBO();
        }
        List<SearchTypeEnum> availableSearchTypeNew = getAvailableSearchTypeNew();
        SearchTypeEnum searchTypeEnum = SearchTypeEnum.fromName(selectType);
        if (searchTypeEnum != null) {
            boolean contains = availableSearchTypeNew.contains(searchTypeEnum);
            log.info("contains?->{}", contains);
            return contains ?
                    Collections.singletonList(toSearchTypeBO(searchTypeEnum)) :
                    new ArrayList<>(0);
        }
        List<BillForm> billForms = SearchEntityUserCache.get().getSearchableBillForm();
        // Matches on entity number, not form number. The lambda ignores v and compares with
        // selectType directly.
        BillForm bf = CollectionUtil.findByValue(billForms, selectType,
                (e, v) -> e.getEntityNumber().equals(selectType));
        if (bf == null) {
            RequestContext ctx = RequestContext.get();
            log.warn(String.format("user(%s, %s) call unauthorized bill form %s",
                    ctx.getCurrUserId(), ctx.getUserName(), selectType));
            return new ArrayList<>(0);
        }
        return Collections.singletonList(toSearchTypeBO(bf));
    }

     public SearchTypeBO findSearchTypeByNumber(List<SearchTypeBO> list, String number) {
        // Exact, case-sensitive match on number.
        return CollectionUtil.findByValue(list, number, (e, v) -> e.getNumber().equals(number));
    }

    private List<SearchTypeBO> getSearchTypeBO() {
        // Business-object variant, without the All entry.
        return getSearchType(false, (searchTypeEnum, billForm) -> {
            if (searchTypeEnum != null) {
                return toSearchTypeBO(searchTypeEnum);
            }
            return toSearchTypeBO(billForm);
        });
    }


     public List<SearchTypeVO> getSearchType() {
        // View variant for display, with the All entry first.
        return getSearchType(true, (searchTypeEnum, billForm) -> {
            if (searchTypeEnum != null) {
                return toSearchTypeVO(searchTypeEnum);
            }
            return toSearchTypeVO(billForm);
        });
    }


    /**
     * Builds the output in a fixed order: All when includeAll is set, then the enabled kinds in
     * enum order (skipping BillForm and Help), then each bill form, then Help. The producer
     * receives either an enum with a null form or a null enum with a form.
     */
    private <T> List<T> getSearchType(boolean includeAll, BiFunction<SearchTypeEnum, BillForm, T> producer) {
        List<BillForm> billForms;
        try {
            billForms = getSearchableBillForm();
            // Captions must be set first, because the duplicate pass below compares them.
            for (BillForm billForm : billForms) {
                billForm.setDesc(getCaption(billForm.getEntityNumber()));
            }
            // Pairwise pass. For each form i, every later form with an equal desc is renamed to
            // caption(app), and then i is renamed too if any match was found. Example with three
            // forms all captioned "Order": at i=0, j=1 and j=2 match and are renamed, then form 0
            // is renamed; at i=1, its new desc is compared only with form 2.
            for (int i = 0; i < billForms.size() - 1; i++) {
                BillForm ibillForm = billForms.get(i);
                boolean duplicateName = false;
                for (int j = i + 1; j < billForms.size(); j++) {
                    BillForm jbillForm = billForms.get(j);
                    if (ibillForm.getDesc().equals(jbillForm.getDesc())) {
                        duplicateName = true;
                        jbillForm.setDesc(getDescIncludeAppName(jbillForm.getEntityNumber()));
                    }
                }
                if (duplicateName) {
                    ibillForm.setDesc(getDescIncludeAppName(ibillForm.getEntityNumber()));
                }
            }
        } catch (Exception e) {
            // A failure while loading or captioning drops all bill forms, but the enum kinds are
            // still returned.
            log.warn("getUsableEntities() error: " + e.getMessage(), e);
            billForms = new ArrayList<>(0);
        }
        List<SearchTypeEnum> availableSearchTypes = getAvailableSearchTypeNew();
        // The capacity only sizes the list.
        List<T> data = new ArrayList<>(billForms.size() + SearchTypeEnum.values().length);

        for (SearchTypeEnum e : SearchTypeEnum.values()) {
            if (e == SearchTypeEnum.All) {
                if (includeAll) {
                    data.add(producer.apply(e, null));
                }
            } else if (e != SearchTypeEnum.BillForm && e != SearchTypeEnum.Help) {
                if (availableSearchTypes.contains(e)) {
                    data.add(producer.apply(e, null));
                }
            }
        }
        long start = System.currentTimeMillis();
        for (BillForm e : billForms) {
            data.add(producer.apply(null, e));
        }
        log.info(String.format("ais--BillForm to searchType takes %s ms", System.currentTimeMillis() - start));
        // Help goes last and needs both the config flag and SearchConfig.isSearchHelp().
        if (availableSearchTypes.contains(SearchTypeEnum.Help) && SearchConfig.isSearchHelp()) {
            data.add(producer.apply(SearchTypeEnum.Help, null));
        }
        return data;
    }


    /**
     * Loads one fixed config record by its id on every call. If the record is missing, the list is
     * empty and only All and bill forms can be offered. Otherwise the order is App, AppMenu,
     * MPQingCard, Help.
     */
    private List<SearchTypeEnum> getAvailableSearchTypeNew() {
        List<SearchTypeEnum> availableSearchTypes = new ArrayList<>();
        DynamicObject searchConfigObj = BusinessDataServiceHelper
                .loadSingle(1825549716176342016L,
                        "ais_search_config",
                        "id,application,apptitle,qingcard,help");
        if (searchConfigObj != null) {
            //是否支持轻应用
            boolean application = searchConfigObj.getBoolean("application");
            //是否支持应用菜单
            boolean apptitle = searchConfigObj.getBoolean("apptitle");
            //是否支持协同卡片
            boolean qingcard = searchConfigObj.getBoolean("qingcard");
            //是否支持帮助文档
            boolean help = searchConfigObj.getBoolean("help");
            //可使用的查询功能
            if (application) {
                availableSearchTypes.add(SearchTypeEnum.App);
            }
            if (apptitle) {
                availableSearchTypes.add(SearchTypeEnum.AppMenu);
            }
            if (qingcard) {
                availableSearchTypes.add(SearchTypeEnum.MPQingCard);
            }
            if(help){
                availableSearchTypes.add(SearchTypeEnum.Help);
            }

        }
        return availableSearchTypes;
    }

    /**
     * The forms returned here get their desc written by getSearchType.
     */
    private List<BillForm> getSearchableBillForm() {
        return SearchEntityUserCache.get().getSearchableBillForm();
    }

    /**
     * Keyed by entity number, with the form number as number. es is always true for bill forms.
     */
    public SearchTypeBO toSearchTypeBO(BillForm b) {
        SearchTypeBO st = new SearchTypeBO(b.getEntityNumber());
        st.setBasedata(b.isBasedata());
        st.setNumber(b.getNumber());
        st.setBasedata(b.isBasedata());
        st.setFieldName(b.getFieldName());
        st.setFieldNumber(b.getFieldNumber());
        st.setEs(true);
        return st;
    }

    /**
     * Keyed by the enum's number, with es taken from the enum.
     */
    private SearchTypeBO toSearchTypeBO(SearchTypeEnum type) {
        SearchTypeBO st = new SearchTypeBO(type.getNumber());
        st.setEs(type.isEs());
        return st;
    }


    private SearchTypeVO toSearchTypeVO(SearchTypeEnum type) {
        SearchTypeVO st = new SearchTypeVO(type.name(), type.getDesc());
        // Only MPQingCard gets a field list: a single localized label.
        if (type == SearchTypeEnum.MPQingCard) {
            st.setField(Collections.singletonList(
                    ResManager.loadKDString("卡片名称", "SearchTypeManager_1", "bos-ais-core", new Object[0])
            ));
        }
        return st;
    }

    private SearchTypeVO toSearchTypeVO(BillForm billForm) {
        // Uses the form number and the desc set by getSearchType.
        SearchTypeVO st = new SearchTypeVO(billForm.getNumber(), billForm.getDesc());
        st.setField(billForm.getFieldName());
        return st;
    }

     public Set<String> getEntityNumber(List<BillForm> list) {
        // Duplicate entity numbers collapse. The initial capacity only sizes the set.
        Set<String> set = new HashSet<>(2);
        for (BillForm e : list) {
            set.add(e.getEntityNumber());
        }
        return set;
    }

    public boolean canSearch(String selectType, List<SearchTypeEnum> availableSearchTypes, SearchTypeEnum toSearchType) {
        // True when selectType names toSearchType or "All", case-insensitively, and toSearchType
        // appears in the list by exact name. For example, "all" with AppMenu in the list gives
        // true for AppMenu.
        if (toSearchType.name().equalsIgnoreCase(selectType) ||
                SearchTypeEnum.All.name().equalsIgnoreCase(selectType)) {
            for (SearchTypeEnum e : availableSearchTypes) {
                if (toSearchType.name().equals(e.name())) {
                    return true;
                }
            }
        }
        return false;
    }


    public boolean canSearch(String selectType, List<BillForm> availableSearchTypes, BillForm toSearchType) {
        // Bill-form counterpart: the selection must match the form number or "All", ignoring case,
        // and the form must be among the available ones.
        return (toSearchType.getNumber().equalsIgnoreCase(selectType) ||
                SearchTypeEnum.All.name().equalsIgnoreCase(selectType)) &&
                canSearch(availableSearchTypes, toSearchType);
    }

    public boolean canSearch(List<BillForm> availableSearchTypes, BillForm type) {
        // Membership test by case-insensitive form number.
        String number = type.getNumber();
        for (BillForm e : availableSearchTypes) {
            if (number.equalsIgnoreCase(e.getNumber())) {
                return true;
            }
        }
        return false;
    }

    public List<BillForm> getToSearchBillForm(List<BillForm> availableBillForms, BillForm select) {
        // A null selection means all available forms are searched.
        return select == null ?
                availableBillForms :
                Collections.singletonList(select);
    }
    public List<BillForm> getToSearchBillForm(List<BillForm> availableBillForms, String type) {
        // Goes through the shared instance. Enum names give null and therefore the full list. A
        // form not in availableBillForms gives an empty list, and a metadata failure throws
        // KDException.
        BillForm billFormType = SearchTypeManager.get().fromNumber(type);
        if (billFormType != null && !canSearch(availableBillForms, billFormType)) {
            return new ArrayList<>(0);
        }
        return getToSearchBillForm(availableBillForms, billFormType);
    }

    public List<SearchTypeEnum> getOtherSearchType(
            AvailableSearchType availableSearchType,
            String selectType) {
        // Checks AppMenu, App, then MPQingCard in that order. Help is never returned here.
        List<SearchTypeEnum> toSearchTypes = new ArrayList<>(2);
        if (canSearch(selectType, availableSearchType.getOther(), SearchTypeEnum.AppMenu)) {
            toSearchTypes.add(SearchTypeEnum.AppMenu);
        }
        if (canSearch(selectType, availableSearchType.getOther(), SearchTypeEnum.App)) {
            toSearchTypes.add(SearchTypeEnum.App);
        }
        if (canSearch(selectType, availableSearchType.getOther(), SearchTypeEnum.MPQingCard)) {
            toSearchTypes.add(SearchTypeEnum.MPQingCard);
        }
        return toSearchTypes;
    }


    public List<SearchTypeEnum> getToSearchTypeEnum(List<SearchTypeEnum> availables, SearchTypeEnum select) {
        // A null selection returns the passed list itself, not a copy.
        return select == null ? availables : Collections.singletonList(select);
    }

}
