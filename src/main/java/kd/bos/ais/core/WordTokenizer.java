/*
 * Splits text into words by delegating to NLPTokenizer, keeps each result as JSON in the page
 * cache, and logs the elapsed time and tokens for every call.
 */
package kd.bos.ais.core;

import java.util.Arrays;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分词器
 *
 */
public class WordTokenizer {
    private static Log log = LogFactory.getLog(WordTokenizer.class);

    private static class Holder {
        private static WordTokenizer instance = new WordTokenizer();
    }

    public static WordTokenizer get() {
        return WordTokenizer.Holder.instance;
    }

    /**
     * The timing includes the cache lookup, so a cache hit logs close to zero. pageCache must not
     * be null, because doTokenize uses it directly.
     */
    public String[] tokenize(String text, IPageCache pageCache){
        long start = System.currentTimeMillis();
        String[] result = doTokenize(text,pageCache);
        log.info(String.format("ais--tokenizer with cache 耗时： %sms, text=%s, result=%s",
                System.currentTimeMillis() - start,text,Arrays.toString(result)));
        return result;
    }

    private String[] doTokenize(String text,IPageCache pageCache){
        // The key holds the raw text, so each distinct string gets its own entry, including
        // strings that differ only in spacing.
        String key = "ais.so.tokenize." + text;
        String value = pageCache.get(key);
        if (value != null)
            return SerializationUtils.fromJsonString(value,String[].class);
        String[] ws = NLPTokenizer.get().tokenize(text);
        pageCache.put(key,SerializationUtils.toJsonString(ws));
        return ws;
    }
}
