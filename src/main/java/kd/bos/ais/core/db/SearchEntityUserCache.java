/*
 * Builds and caches, per user session, the bill forms that user can search. Enabled configs with a
 * finished status are read from ais_entity_cfg, and each form's metadata is resolved. Only forms
 * found under an app in the permission tree whose id is in the portal's visible-app set are kept.
 * The list is stored as JSON in a tenant-scoped app cache under a key that contains the global
 * session id. getSearchableBillForm then reorders the list by the ranking from NLUInvoker and
 * falls back to the unranked order on any exception. Build failures are logged and return an empty
 * list, which is not cached.
 */
package kd.bos.ais.core.db;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.ais.core.NLUInvoker;
import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.SynStatusEnum;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户搜索实体信息缓存
 */
public class SearchEntityUserCache {

    private final static Log log = LogFactory.getLog(SearchEntityUserCache.class);

    /**
     * Prefix of the app cache name; the tenant id is appended, so each tenant has its own cache.
     */
    private static final String APP_CACHE_ID = "ais_type";

    /**
     * Prefix of the per-session key; the global session id is appended.
     */
    private static final String STORE_KEY = "ais.so.type";

    private final static String FORM_MODEL_TYPE_BASE = "base";

    /**
     * The holder class creates the single instance the first time get() is called.
     */
    private static class Holder {
        private static final SearchEntityUserCache instance = new SearchEntityUserCache();
    }

    public static SearchEntityUserCache get() {
        return Holder.instance;
    }

    private SearchEntityUserCache() {
    }


    /**
     * 获取热点索引实体,并根据事件菜单热度排序
     */
    public List<BillForm> getSearchableBillForm() {
        long start = System.currentTimeMillis();
        List<BillForm> billForms = doGetSearchableBillForm();
        log.info(String.format("获取可搜索实体，耗时：%sms", System.currentTimeMillis() - start));
        // An empty list skips the ranking call.
        if (billForms.isEmpty()) {
            return billForms;
        }
        try {
            // Ranking works on entity numbers, not form numbers.
            List<String> entityNumbers = billForms.stream().map(BillForm::getEntityNumber).collect(Collectors.toList());
            List<String> rankedEntityNumbers = NLUInvoker.get().entityRank(entityNumbers);
            // 排序
            return sortByEntityNumber(billForms, rankedEntityNumbers);
        } catch (Exception e) {
            log.warn("entity rank error. " + e.getMessage(), e);
            // On any ranking failure the list comes back in its cached order.
            return billForms;
        }
    }

    public List<BillForm> doGetSearchableBillForm() {
        String key = getKey();
        String value = getCache(key);
        // Deserializing gives a new list each time, so the in-place sort in the caller never
        // changes the cached JSON.
        if (value != null) {
            return SerializationUtils.fromJsonStringToList(value, BillForm.class);
        }
        try {
            List<BillForm> billForms = getUsableEntities();
            // Caches the list before ranking, so the stored order is the query order and not the
            // ranked one.
            putCache(key, SerializationUtils.toJsonString(billForms));
            return billForms;
        } catch (Exception e) {
            // 不要把异常往上抛
            log.warn(e);
            // The empty fallback is not cached, so the next call tries the build again.
            return new ArrayList<>(0);
        }
    }

    /**
     * 查询有网关配置的单据实体，并且自己有单据和菜单权限
     */
    private List<BillForm> getUsableEntities() {
        long start = System.currentTimeMillis();
        List<BillForm> searchableBillFormList = getAllSearchableBillForm();
        Map<String, List<String>> billFormAppMapping = getSearchableBillFormAppMap(searchableBillFormList);
        List<BillForm> result = new ArrayList<>(billFormAppMapping.size());
        // Iterating the query result, not the map, keeps its newest-modified-first order.
        for (BillForm e : searchableBillFormList) {
            List<String> list = billFormAppMapping.get(e.getEntityNumber());
            // Drops forms that were not placed under any visible app.
            if (CollectionUtil.isNullOrEmpty(list)) {
                continue;
            }
            result.add(e);
        }
        log.info(String.format("从数据库获取可用的搜索实体，耗时：%sms", System.currentTimeMillis() - start));
        return result;
    }

    private boolean hasLicense(List<String> appFids, String entityNumber) {
        for (String app : appFids) {
            if (PermissionEntityManager.get().hasLicense(app, entityNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取单据和拥有权限的appid映射
     */
    private Map<String, List<String>> getSearchableBillFormAppMap(List<BillForm> searchableBillFormList) {
        // Ids of apps the portal shows; the app ids in the tree are matched against this set.
        Set<String> hasPermAppPkids = PortalFunctionCache.getCanShowAppPkidOfDBCenter();
        long startPerm = System.currentTimeMillis();
        String usableInfo = PermissionEntityManager.get().getUsableEntitiesInfo();
        log.info(String.format("getUsableEntitiesInfo() 耗时： %sms", System.currentTimeMillis() - startPerm));
        // The tree has top-level nodes whose "children" are apps, and each app's "children" are
        // entities with an "id".
        JSONArray arr = SerializationUtils.fromJsonString(usableInfo, JSONArray.class);
        // No permission info gives an empty map, so getUsableEntities then returns no forms.
        if (arr == null || arr.isEmpty()) {
            return new HashMap<>(0);
        }
        Set<String> searchableEntityNumberSet = getEntityNumber(searchableBillFormList);
        Map<String, List<String>> billFormAppMapping = new HashMap<>(searchableEntityNumberSet.size());
        for (int i = 0; i < arr.size(); i++) {
            JSONObject parent = arr.getJSONObject(i);
            JSONArray apps = parent.getJSONArray("children");
            if (apps == null) {
                continue;
            }
            for (int j = 0; j < apps.size(); j++) {
                parseApp(apps.getJSONObject(j), searchableEntityNumberSet, hasPermAppPkids, billFormAppMapping);
            }
        }
        return billFormAppMapping;
    }

    private void parseApp(JSONObject appJson,
                          Set<String> searchableEntityNumberSet,
                          Set<String> hasPermAppPkids,
                          Map<String, List<String>> billFormAppMapping) {
        JSONArray entities = appJson.getJSONArray("children");
        if (entities == null) {
            return;
        }
        for (int k = 0; k < entities.size(); k++) {
            JSONObject entity = entities.getJSONObject(k);
            String billFormId = entity.getString("id");
            // Entity ids in the tree are matched against the entity numbers of the configured
            // forms.
            if (!searchableEntityNumberSet.contains(billFormId)) {
                continue;
            }
            String appId = appJson.getString("id");
            // 所属应用的pkid是否激活
            if (!hasPermAppPkids.contains(appId)) {
                continue;
            }
            // A form found under several apps collects each app id; only a non-empty list matters
            // to the caller.
            List<String> list = billFormAppMapping.computeIfAbsent(billFormId, key -> new ArrayList<>(1));
            list.add(appId);
        }
    }

    /**
     * 通过单据编号获取单据信息
     */
    private BillForm doFromNumber(String billFormNumber, boolean throwException) {
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig(billFormNumber);
            String entityNumber = formConfig.getEntityTypeId();
            BillForm billForm = new BillForm();
            // Marked as base data only when the model type equals "base".
            billForm.setBasedata(isBaseData(formConfig.getModelType()));
            billForm.setNumber(billFormNumber);
            billForm.setEntityNumber(entityNumber);
            return billForm;
        } catch (Exception e) {
            String msg = String.format("获取表单%s的元数据遇到问题。%s", billFormNumber, e.getMessage());
            log.warn(msg, e);
            // With throwException false the failure becomes null, and the caller skips that form.
            if (throwException) {
                throw new KDException(new ErrorCode("ais_error",
                        String.format(ResManager.loadKDString("获取表单%s的元数据遇到问题", "SearchEntityUserCache_0", "bos-ais-core"), billFormNumber)));
            }
            return null;

        }
    }

    public boolean isBaseData(String modelType) {
        return FORM_MODEL_TYPE_BASE.equals(modelType);
    }

    /**
     * 获取单据编号set
     */
    private Set<String> getEntityNumber(List<BillForm> list) {
        // The set removes duplicate entity numbers.
        Set<String> set = new HashSet<>(2);
        for (BillForm e : list) {
            set.add(e.getEntityNumber());
        }
        return set;
    }

    /**
     * 查询列表配置的搜索实体
     */
    private List<BillForm> getAllSearchableBillForm() {
        List<BillForm> list = new ArrayList<>();

        String selectFields = "entitynumber,entityfield";
        // At most 1000 configs are read, newest modifytime first; rows beyond that are ignored.
        int top = 1000;
        DynamicObjectCollection doc = QueryServiceHelper.query(getClass().getName(),
                "ais_entity_cfg",
                selectFields,
                new QFilter[]{
                        new QFilter("enable", "=", Boolean.TRUE),
                        new QFilter("status", "=", SynStatusEnum.DONE.getNumber()),
                },
                String.format("%s desc ", "modifytime"),
                top
        );
        for (DynamicObject e : doc) {
            String number = e.getString("entitynumber");
            // A config whose form metadata cannot be loaded is skipped, not fatal.
            BillForm billForm = doFromNumber(number, false);
            if (billForm == null) {
                continue;
            }
            String fieldString = e.getString("entityfield");
            // A blank field string leaves both field lists of the form unset.
            if (!StringUtils.isBlank(fieldString)) {
                fillEntityField(billForm, fieldString);
            }
            list.add(billForm);
        }
        return list;
    }

    /**
     * 填充实体的可搜索字段
     */
    private void fillEntityField(BillForm billForm, String fields) {
        Set<String> fieldNumberSet = EntityConfigProxy.unpackEntityField(fields);
        List<String> fieldNames = new ArrayList<>(fieldNumberSet.size());
        // The searchable-field map is looked up by the form number.
        String entityNumber = billForm.getNumber();
        Map<String, String> map = EntityMetaManager.get().getEntitySearchConfigableField(entityNumber);
        for (String f : fieldNumberSet) {
            String name = map.get(f);
            // Numbers without a display name are left out of fieldName, so fieldName can be
            // shorter than fieldNumber.
            if (name == null || name.isEmpty()) {
                continue;
            }
            // Removes dots from the name, e.g. "a.b" becomes "ab".
            fieldNames.add(name.replace(".", ""));
        }
        billForm.setFieldName(fieldNames);
        // Keeps every unpacked field number, including those left out of fieldName.
        billForm.setFieldNumber(new ArrayList<>(fieldNumberSet));
    }

    private List<BillForm> sortByEntityNumber(List<BillForm> billForms, List<String> entityNumbers) {
        // Orders by position in the ranked list. An entity missing from it gets -1 and sorts
        // first. For example, ranked [B, A] with forms A, B, C gives C, B, A. List.sort is stable,
        // so ties keep their order.
        billForms.sort((e1, e2) -> {
            int idx1 = entityNumbers.indexOf(e1.getEntityNumber());
            int idx2 = entityNumbers.indexOf(e2.getEntityNumber());
            return Integer.compare(idx1, idx2);
        });
        return billForms;
    }

    private String getKey() {
        RequestContext ctx = RequestContext.get();
        // The key includes the global session id, so each session caches its own list.
        return String.format("%s.%s", STORE_KEY, ctx.getGlobalSessionId());
    }


    /**
     * Clears the whole tenant cache, which removes the entries of all sessions of that tenant.
     */
    public void removeAllCache() {
        getCache().clear();
    }

    private String getCache(String key) {
        return getCache().get(key, String.class);
    }

    private void putCache(String key, String value) {
        getCache().put(key, value);
    }


    private IAppCache getCache() {
        RequestContext ctx = RequestContext.get();
        return AppCache.get(String.format("%s.%s", APP_CACHE_ID, ctx.getTenantId()));
    }


}
