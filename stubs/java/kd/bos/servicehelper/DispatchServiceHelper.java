// Stand-in for the host platform's service dispatcher: answers the chatbot platform's calls (cloud ai, app cbp, CbpService).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        if ("ai".equals(cloudId) && "cbp".equals(appId) && "CbpService".equals(serviceName)) {
            if ("isLittleKInit".equals(methodName)) {
                return Boolean.TRUE;
            }
            if ("newSession".equals(methodName)) {
                return newSession();
            }
        }
        throw new IllegalArgumentException(String.format("no service %s.%s.%s.%s", cloudId, appId, serviceName,
                methodName));
    }

    /** A new chatbot session with a new id; no chatbot server runs here, so no server host is given. */
    private static String newSession() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sessionId", UUID.randomUUID().toString().replace("-", ""));
        data.put("appId", "cbp");
        data.put("welcome", "你好，我是小k，有什么可以帮你？");
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("errcode", 0);
        all.put("data", data);
        return JSON.toJSONString(all);
    }
}
