/*
 * Central helper for the search feature's Elasticsearch side. It decides from JVM system
 * properties whether search and data sync are switched on, builds the suffixed field names and
 * index names used for stored documents, escapes query-string text, and parses a region's server
 * configuration. isEnable and isDtsEnable share isESConfigExist, which only checks that the
 * property elasticsearch.server.<region> exists, while getServerConfig reads and parses that same
 * property's value. toEsField, the one-argument getTypeFieldName and getTypeFieldNameKeyword all
 * append getDefaultType, so they stay in step only while that value does. Apart from the logger
 * and the escape set, no state is kept.
 */
package kd.bos.ais.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.util.StringUtils;

public class DtsUtil {

    private static Log log = LogFactory.getLog(DtsUtil.class);

    /**
     * Characters that esQueryStringEscape prefixes with a backslash. The set covers the
     * query-string operator characters plus the space, so a user term such as a-b becomes a\-b and
     * is matched literally instead of being parsed as syntax.
     */
    private static Set<Character> escapeCharSet = new HashSet<Character>(Arrays.asList('\\','+','-','!','(',')',':','^','[',']','\"','{','}','~','*','?','|','&','/',' '));
    /**
     * MC上属于哪个数据中心，这里就写死了默认值
     */
    public static String getDefaultRegion(){
       // This value is also the suffix of the ES config key built in getESConfigKey, so changing
       // it changes which system property isEnable and isDtsEnable look for.
       return "aisearch";
    }
    
    /**
     * Returns the same literal as getDefaultRegion, but the two are separate; changing one does
     * not change the other.
     */
    public static String getAisBusinessType() {
		return "aisearch";
	}
    /**
     * MC搜索开关、ES配置、账套数据同步开关都打开，且配置实体的元数据存在，才能搜索
     *
     * @return
     */
    public static boolean isEnable() {
        // An absent portal.search.enable counts as true. Any value other than exactly the
        // lowercase string true, for example TRUE, disables search at once, before the other
        // checks run.
        Properties prop = System.getProperties();
        String enable = prop.getProperty("portal.search.enable", "true");
        if (!"true".equals(enable)) {
            log.info(String.format("智能搜索-MC的配置%s=false", "portal.search.enable"));
            return false;
        }

        // The ES and account checks both run and log even when one of them has already failed, so
        // the log names every missing prerequisite, not just the first.
        boolean esConfigExist = isESConfigExist();
        if (!esConfigExist) {
            log.info(String.format("智能搜索--ES的配置%s不存在", getESConfigKey()));
        }
        boolean accountDtsEnable = DtsAccountPower.isAccountDtsEnable();
        if (!accountDtsEnable) {
            log.info("智能搜索--DtsAccountPower.isAccountDtsEnable()为false");
        }
        boolean rtn = accountDtsEnable && esConfigExist;
        // The metadata check for ais_entity_cfg runs only once both the property check and the
        // account check have passed.
        if (rtn) {
            boolean cfgMetaExists = MetaDataUtil.checkNumber("ais_entity_cfg");
            if (!cfgMetaExists) {
                rtn = false;
                log.info(String.format("智能搜索--实体“%s”的元数据不存在", "ais_entity_cfg"));
            }
        }
        return rtn;
    }

    /**
     * Same two checks as isEnable, but without the portal switch, the metadata check or logging.
     * isESConfigExist runs first and short-circuits the account call.
     */
    public static boolean isDtsEnable() {
        return isESConfigExist() && DtsAccountPower.isAccountDtsEnable();
    }

    private static boolean isESConfigExist() {
        String esKey = getESConfigKey();
        Properties prop = System.getProperties();
        // Only the key's presence is tested. An empty or malformed value still counts as existing
        // here; getServerConfig is what rejects such values.
        return prop.containsKey(esKey);
    }

    /**
     * 服务器配置存在，不代表租户购买了
     *
     * @return
     */
    private static String getESConfigKey() {
        // With the current constants this yields elasticsearch.server.aisearch, the same key
        // fullTextGetServerConfig builds when given getDefaultRegion().
        return ConstantKeys.SERVER_PREFIX + "." + DtsUtil.getDefaultRegion();
    }

    /**
     * 智能搜索-数据同步配置 元数据编号
     *
     * @return
     */
    public static String getDtsConfigEntityName() {
        return "data_sync_config";
    }

    /**
     * ES需要一个类型，这里就写一个固定值
     *
     * @return
     */
    public static String getESDataType() {
        return "t_data";
    }

    /**
     * ES里面数据的唯一键，也是业务数据的ID
     *
     * @return
     */
    public static String getESPkidKey() {
        return "pkid";
    }


    public static String getEntityNameKey() {
        return "entityname";
    }

    /**
     * 不管是什么类型的值，都要以指定类型存储，因为取值的时候，要对照类型字段值进行显示
     *
     * @param propertyName 字段名称，原始字段名
     * @param type         类型编号
     * @return obj_type
     */
    public static String getTypeFieldName(String propertyName, String type) {
        // Example: propertyName billno with type string gives billno_string. There is no null
        // check, so a null name produces null_string.
        return propertyName + "_" + type;
    }

    /**
     * @param propertyName 字段名称，原始字段名，这里是统一按默认类型来的
     * @return obj_type
     */
    public static String getTypeFieldName(String propertyName) {
        return propertyName + "_" + DtsUtil.getDefaultType();
    }

    /**
     * 不管是什么类型的值，都要以指定类型存储，因为取值的时候，要对照类型字段值进行显示
     *
     * @param propertyName 字段名称，原始字段名
     * @return obj_type.keyword
     */
    public static String getTypeFieldNameKeyword(String propertyName) {
        // Example: billno gives billno_string.keyword, the keyword subfield of the stored string
        // field.
        return String.format("%s_%s.keyword", propertyName, DtsUtil.getDefaultType());
    }

    /**
     * 所有字段都增加一个类型后缀，字段值统一按字符串类型存储，字符串不会有精度损失
     *
     * @return
     */
    public static String getDefaultType() {
        return "string";
    }

    public static String getAccountKey() {
        // An empty account id is replaced by default, so keys built from it are never empty.
        String accountId = RequestContext.get().getAccountId();
        // 可能是来自测试用例
        if (StringUtils.isEmpty(accountId)) {
            accountId = "default";
        }
        return accountId;
    }

    public static String[] toEsField(Collection<String> c) {
        // A null collection returns null, not an empty array; an empty collection gives an empty
        // array.
        if (c == null) {
            return null;
        }
        // The array is sized up front and filled in iteration order, e.g. [name, age] becomes
        // [name_string, age_string].
        String[] result = new String[c.size()];
        int i = 0;
        for (String s : c) {
            result[i] = DtsUtil.getTypeFieldName(s, DtsUtil.getDefaultType());
            i++;
        }
        return result;
    }

    public static String addKeywordSuffix(String field) {
        // Idempotent: a field already ending in .keyword is returned unchanged, so name.keyword
        // never becomes name.keyword.keyword. A null field throws NullPointerException.
        if (field.endsWith(".keyword")) {
            return field;
        }
        return field + ".keyword";
    }

    public static String[] esQueryStringEscape(String[] arr) {
        // Escapes in place and returns the same array, so the caller's array elements are
        // replaced.
        for (int i = 0; i < arr.length; i++) {
            arr[i] = esQueryStringEscape(arr[i]);
        }
        return arr;
    }

    public static String esQueryStringEscape(String s) {
        // Each special character gets a single backslash before it, e.g. a:b c becomes a\:b\ c.
        // Because the backslash itself is in the set, an input backslash comes out doubled.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (DtsUtil.escapeCharSet.contains(c)) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * getServerConfig
     *
     * @param region 租户 region
     * @return 节点配置
     */
    public static Map<String, String> getServerConfig(String region) {
        // Throws KDException when the region's property is missing, unparsable or lacks ip, or
        // lacks both port and httpport.
        return DtsUtil.fullTextGetServerConfig(region);
    }

    /**
     * 配置键常量类
     */
    private static class ConstantKeys {
        // 默认总共字段数量
        public static final int DEFAULT_TOTAL_FIELDS = 8000;

        //默认分片个数和副本个数
        public static final int DEFAULT_SHARDS_NUMBER = 5;
        public static final int DEFAULT_REPLICAS_NUMBER = 2;

        /**
         * Prefix of the system property that holds a region's config. The other string constants
         * are key names inside that property's value and also the keys of the map getServerConfig
         * returns.
         */
        public static final String SERVER_PREFIX = "elasticsearch.server";
        public static final String SERVER_IP = "ip";
        public static final String SERVER_PORT = "port";
        public static final String SERVER_HTTP_PORT = "httpport";
        public static final String SERVER_INDEX = "index";
        public static final String SERVER_ENABLE = "enable";
        public static final String SERVER_CLUSTERNAME = "clustername";
        public static final String SERVER_TOTAL_FIELDS = "totalfields";
        public static final String SERVER_SHARDS_NUMBER = "shardsnumber";
        public static final String SERVER_REPLICAS_NUMBER = "replicasnumber";
        public static final String SERVER_USERNAME = "username";
        public static final String SERVER_PW = "password";
    }

    private static Map<String, String> fullTextGetServerConfig(String region) {
        // Example: region aisearch reads system property elasticsearch.server.aisearch, whose
        // value is itself properties text with lines such as ip=..., port=....
        String key = ConstantKeys.SERVER_PREFIX + "." + region;
        String value = System.getProperty(key);
        // 未配置，抛出异常
        if (StringUtils.isEmpty(value)) {
            throw new KDException(BosErrorCode.fulltextException,
                    key + " the fulltext service is not configured.");
        }
        Map<String, String> result = new HashMap<>();
        Properties prop = new Properties();
        // The value is parsed with Properties.load, so entries are newline-separated key=value
        // pairs and lines starting with # are ignored.
        StringReader reader = new StringReader(value);
        try {
            prop.load(reader);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.fulltextException,
                    key + " configuration resolution error.",
                    e);
        }

        String ipStr = prop.getProperty(ConstantKeys.SERVER_IP);
        if (StringUtils.isEmpty(ipStr)) {
            throw new KDException(BosErrorCode.fulltextException,
                    key + " configuration error: ip can't be empty.");
        }
        // ip, port, httpport, enable and index are trimmed and lower-cased before storing.
        // Username, password, cluster name and the numeric settings are stored as read.
        result.put(ConstantKeys.SERVER_IP, ipStr.trim().toLowerCase());

        String portStr = prop.getProperty(ConstantKeys.SERVER_PORT);
        String httpPortStr = prop.getProperty(ConstantKeys.SERVER_HTTP_PORT);
        // Port fallback: with only httpport set, port takes its value; with only port set,
        // httpport takes port's value below; with neither set, configuration fails. Example:
        // httpport=9200 alone yields port 9200 and httpport 9200.
        if (StringUtils.isEmpty(portStr)) {
            if (StringUtils.isEmpty(httpPortStr)) {
                throw new KDException(BosErrorCode.fulltextException,
                        key + " configuration error: port and httpport can't be empty.");
            } else {
                portStr = httpPortStr;
            }
        }
        result.put(ConstantKeys.SERVER_PORT, portStr.trim().toLowerCase());

        if (StringUtils.isEmpty(httpPortStr)) {
            httpPortStr = portStr;
        }
        result.put(ConstantKeys.SERVER_HTTP_PORT, httpPortStr.trim().toLowerCase());

        String username = prop.getProperty(ConstantKeys.SERVER_USERNAME);
        // Username and password are put only when present, so callers must expect either key to be
        // missing from the map.
        if (username != null) {
            result.put(ConstantKeys.SERVER_USERNAME, username);
        }
        String password = prop.getProperty(ConstantKeys.SERVER_PW);
        if (password != null) {
            // A password held in encrypted form is decoded before it is returned; a plain value
            // passes through unchanged.
            if (Encrypters.isEncrypted(password)) {
                password = Encrypters.decode(password);
            }
            result.put(ConstantKeys.SERVER_PW, password);
        }
        // enable defaults to true and index defaults to the region name; both are normalised like
        // ip.
        String enableStr = prop.getProperty(ConstantKeys.SERVER_ENABLE, "true");
        result.put(ConstantKeys.SERVER_ENABLE, enableStr.trim().toLowerCase());
        String indexStr = prop.getProperty(ConstantKeys.SERVER_INDEX, region);
        result.put(ConstantKeys.SERVER_INDEX, indexStr.trim().toLowerCase());
        String clusterNameStr = prop.getProperty(ConstantKeys.SERVER_CLUSTERNAME, "elasticsearch");
        result.put(ConstantKeys.SERVER_CLUSTERNAME, clusterNameStr);
        // totalfields, shardsnumber and replicasnumber stay strings and are not checked to be
        // numeric here. When a key is absent, the default constant's string form is stored.
        String totalFieldsStr = prop.getProperty(ConstantKeys.SERVER_TOTAL_FIELDS,
                String.valueOf(ConstantKeys.DEFAULT_TOTAL_FIELDS));
        result.put(ConstantKeys.SERVER_TOTAL_FIELDS, totalFieldsStr);

        //获取默认分片个数和副本个数
        String shardsNumberStr = prop.getProperty(ConstantKeys.SERVER_SHARDS_NUMBER,
                String.valueOf(ConstantKeys.DEFAULT_SHARDS_NUMBER));
        result.put(ConstantKeys.SERVER_SHARDS_NUMBER, shardsNumberStr);

        String replicasNumberStr = prop.getProperty(ConstantKeys.SERVER_REPLICAS_NUMBER,
                String.valueOf(ConstantKeys.DEFAULT_REPLICAS_NUMBER));
        result.put(ConstantKeys.SERVER_REPLICAS_NUMBER, replicasNumberStr);
        return result;
    }

    /**
     * 旧的MC动态配置的 索引名称
     *
     * @param region
     * @return
     */
    public static String getMonitorIndexName(String region) {
        // All three index names share CommonUtil's region prefix and differ only in suffix:
        // _monitor here, _meta for new indexes and _data for business data.
        return CommonUtil.getIndexNamePrefix(region) + "_monitor";
    }

    /**
     * 新建的ES索引要用这个命名
     *
     * @param region
     * @return
     */
    public static String getNewMonitorIndexName(String region) {
        return CommonUtil.getIndexNamePrefix(region) + "_meta";
    }

    public static String getDataIndexName(String region) {
        return CommonUtil.getIndexNamePrefix(region) + "_data";
    }
}
