/*
 * Sends HTTP POST requests through one shared client and returns the response body as text. Each
 * public method builds an HttpPost with buildHttpPost, which may attach a proxy, then sets headers
 * and a form-encoded or JSON body and executes the request on HTTP_CLIENT. getResponse returns the
 * UTF-8 body on status 200 and throws KDException otherwise. The client is built once in the
 * static block and shared by every call, and try-with-resources closes each response after its
 * body is read.
 */
package kd.bos.ais.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AisUtil {
    private static final String UTF8 = "UTF-8";

    /**
     * Milliseconds: 5 s to lease a connection from the client, 5 s to connect, and 10 s of socket
     * inactivity while reading.
     */
    private static final int CONNECTION_REQUEST_TIMEOUT = 5000;
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int SOCKET_TIMEOUT = 10000;

    private static final CloseableHttpClient HTTP_CLIENT;
    static {
        // Built once at class load. LaxRedirectStrategy lets POST requests follow redirects, and
        // the timeouts become the default for requests that carry no config of their own.
        HttpClientBuilder httpClientBuilder = createHttpClientBuilder();
        HTTP_CLIENT = httpClientBuilder.build();
    }

    private AisUtil() {
    }

    private static HttpClientBuilder createHttpClientBuilder() {
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT)
                .setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build();
        return HttpClients.custom().setRedirectStrategy(new LaxRedirectStrategy()).setDefaultRequestConfig(requestConfig);
    }

    public static String postByFormUrlEncoded(String url, Map<String, String> headerMap, Map<String, String> bodyMap)
            throws IOException {
        HttpPost httppost = buildHttpPost(url);
        // A null headerMap is replaced by a new map; a non-null map is changed in place.
        if (headerMap == null) {
            headerMap = new HashMap<>();
        }
        // The fixed User-Agent is put into the caller's map, overriding any value the caller gave.
        headerMap.put("User-Agent", "10201/5.0.8;Android4.4.4;google;Nexus 5;102;1080*1920");
        for (Map.Entry<String, String> e : headerMap.entrySet()) {
            // Header values are sent unencoded, as postByJson with headers does, and a null value is
            // sent as the text "null".
            httppost.setHeader(e.getKey(), String.valueOf(e.getValue()));
        }
        // Without bodyMap no entity is sent; otherwise the pairs are form-encoded in UTF-8 in the
        // map's iteration order, so {q: "a b"} goes as q=a+b.
        if (bodyMap != null) {
            List<NameValuePair> pairList = new ArrayList<>();
            for (Map.Entry<String, String> entry : bodyMap.entrySet()) {
                NameValuePair pair = new BasicNameValuePair(entry.getKey(), entry.getValue());
                pairList.add(pair);
            }
            HttpEntity entity = new UrlEncodedFormEntity(pairList, UTF8);
            httppost.setEntity(entity);
        }
        // Closing the response after getResponse has read the entity releases the connection back
        // to the shared client.
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(httppost)) {
            return getResponse(response);
        }
    }
    
    public static String postByJson(String url, String bodyJson) throws IOException {
        HttpPost httppost = buildHttpPost(url);
        // A null bodyJson posts with no entity; otherwise the text is sent with Content-Type
        // application/json in UTF-8.
        if (bodyJson != null) {
            StringEntity stringEntity = new StringEntity(bodyJson, ContentType.APPLICATION_JSON);
            httppost.setEntity(stringEntity);
        }
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(httppost)) {
            return getResponse(response);
        }
    }

    /**
     * Uses form-style encoding in which a space becomes +, so "a b&c" gives "a+b%26c"; a null str
     * throws NullPointerException.
     */
    public static String urlEncode(String str) throws UnsupportedEncodingException {
        return URLEncoder.encode(str, UTF8);
    }

    public static String postByJson(String url, Map<String, String> headerMap, String bodyJson) throws IOException {
        HttpPost httppost = buildHttpPost(url);
        // Unlike postByFormUrlEncoded, no User-Agent is forced here, and a null headerMap simply
        // sends no custom headers.
        if (headerMap != null) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                httppost.addHeader(entry.getKey(), entry.getValue());
            }
        }
        if (bodyJson != null) {
            StringEntity stringEntity = new StringEntity(bodyJson, ContentType.APPLICATION_JSON);
            httppost.setEntity(stringEntity);
        }
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(httppost)) {
            return getResponse(response);
        }
    }

    private static HttpPost buildHttpPost(String url) {
        HttpPost httppost = new HttpPost(url);
        String proxyHost = System.getProperty("https.proxyHost");
        String proxyPort = System.getProperty("https.proxyPort");
        if (url.startsWith("https://") && StringUtils.isNotEmpty(proxyHost) && StringUtils.isNotEmpty(proxyPort)) {
            // A per-request config replaces the client default as a whole, so the timeouts are set
            // again here alongside the proxy.
            RequestConfig.Builder builder =
                    RequestConfig.custom().setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
                            .setConnectTimeout(CONNECTION_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT);
            // A non-numeric port such as "80a" makes Integer.parseInt throw NumberFormatException;
            // "8080" gives port 8080.
            HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));
            builder.setProxy(proxy);
            httppost.setConfig(builder.build());
        }
        return httppost;
    }
    
    private static String getResponse(HttpResponse response) throws IOException {
        int errCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // The body is read before the status check so the error message can carry it; reading it
        // also consumes the entity.
        String resp = EntityUtils.toString(entity, UTF8);
        // Only 200 counts as success, so 201 or 204 also throw; status 500 with body "oops" yields
        // the message errcode=500,errMsg=oops.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            return resp;
        } else {
            throw new KDException(
                    new ErrorCode("bos.ais.core.server.err",
                            String.format("errcode=%s,errMsg=%s", errCode, resp)));
        }
    }
}
