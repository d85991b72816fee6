/*
 * Splits text into words by posting it as a form, together with the current request's trace,
 * account and tenant ids, to the configured word-segmentation service. The JSON reply must hold an
 * array at data.data.result. A missing level raises a KDException, and IO failures are logged and
 * rethrown as the IO_ERROR KDException.
 */
package kd.bos.ais.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ais.util.AisUtil;
import kd.bos.ais.util.Constants;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/** 文本分词 */
public class NLPTokenizer {
    private static final Log log = LogFactory.getLog(NLPTokenizer.class);

    private static class Holder {
        private static final NLPTokenizer instance = new NLPTokenizer();
    }

    public static NLPTokenizer get() {
        return Holder.instance;
    }

    private NLPTokenizer() {

    }

    public String[] tokenize(String text) {
        String url = SearchConfig.getWordSegmentUrl();
        try {
            Map<String, String> params = new HashMap<>();
            RequestContext rc = RequestContext.get();
            params.put("text", text);
            // The trace id is sent under both request_id and traceId.
            params.put("request_id", rc.getTraceId());
            params.put("traceId", rc.getTraceId());
            params.put("accountId", rc.getAccountId());
            params.put("tenantId", rc.getTenantId());

            log.info(String.format("ais--分词接口, url=%s, param=%s", url, params));

            long start = System.currentTimeMillis();
            String resp = AisUtil.postByFormUrlEncoded(url, null, params);
            // A non-empty reply is logged only as a placeholder; the reply itself is printed only
            // when it is null or empty.
            log.info(String.format("ais--分词接口，耗时： %s ms, result: %s", (System.currentTimeMillis() - start),
                    StringUtils.isNotEmpty(resp) ? "result is not empty" : resp));
            JSONObject json = SerializationUtils.fromJsonString(resp, JSONObject.class);
            JSONObject data = json.getJSONObject("data");
            checkNotNull(data);
            // The payload is nested twice, as {data:{data:{result:[...]}}}, so each level is
            // checked before going deeper.
            data = data.getJSONObject("data");
            checkNotNull(data);
            JSONArray result = data.getJSONArray("result");
            checkNotNull(result);

            List<String> words = new ArrayList<>();
            for (int i = 0; i < result.size(); i++) {
                // Blank entries are dropped but kept ones stay untrimmed: ["buy", " ", " order"]
                // gives ["buy", " order"].
                String s = result.getString(i).trim();
                if (!s.isEmpty()) {
                    words.add(result.getString(i));
                }
            }

            return words.toArray(new String[0]);
        } catch (IOException e) {
            log.warn("调用NLP分词接口遇到问题。", e);
            throw new KDException(Constants.IO_ERROR);
        }
    }

    /**
     * The message text is loaded through ResManager under key NLPTokenizer_0, so it can be
     * localised.
     */
    private void checkNotNull(Object value) {
        if (value == null) {
            throw new KDException(new ErrorCode("nlp error", ResManager.loadKDString("调用中文分词接口遇到问题", "NLPTokenizer_0", "bos-ais-core", new Object[0])));
        }
    }
}
