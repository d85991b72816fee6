/*
 * Helpers for the search index: building an Elasticsearch high-level REST client, and lowercasing
 * text that is stored or searched.
 */
package kd.bos.ais.util;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * ES工具类
 */
public class EsUtil {

    private EsUtil() {
    }

    /**
     * 创建 http://ip:port 的客户端，有用户名时带上基本认证
     */
    public static RestHighLevelClient createRestHighLevelClient(String ip, int port, String user, String password) {
        RestClientBuilder builder = RestClient.builder(new HttpHost(ip, port, "http"));
        // Credentials are attached only when user is non-empty; a null password becomes an empty
        // one, and AuthScope.ANY offers the credentials to any host and realm.
        if (user != null && !user.isEmpty()) {
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(user, password == null ? "" : password));
            builder.setHttpClientConfigCallback(
                    httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));
        }
        // The returned client holds connections, so the caller owns it and must close it.
        return new RestHighLevelClient(builder);
    }

    /**
     * 存入搜索库的文本统一转小写，搜索时不区分大小写；null返回null
     */
    public static String toLowcase(String s) {
        // toLowerCase uses the default locale, so stored text and query text must both pass
        // through this method for their cases to line up.
        return s == null ? null : s.toLowerCase();
    }
}
