// Stand-in for the host platform's HTTP helper: hands on to Apache httpclient.
package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {

    /** Posts the parameters form-encoded (UTF-8) with the headers; gives the body of a 200 reply, else throws. */
    public static String post(String url, Map<String, String> header, Map<String, Object> params,
                              int connectionTimeout, int socketTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setConfig(RequestConfig.custom().setConnectTimeout(connectionTimeout)
                .setConnectionRequestTimeout(connectionTimeout).setSocketTimeout(socketTimeout).build());
        if (header != null) {
            header.forEach(post::setHeader);
        }
        if (params != null) {
            List<NameValuePair> pairs = new ArrayList<>(params.size());
            for (Map.Entry<String, Object> e : params.entrySet()) {
                pairs.add(new BasicNameValuePair(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue())));
            }
            post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            String body = response.getEntity() == null ? null
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            int code = response.getStatusLine().getStatusCode();
            if (code != 200) {
                throw new IOException("HTTP " + code + " from " + url + ": " + body);
            }
            return body;
        }
    }
}
