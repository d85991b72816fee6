// Stand-in for the outside NLP service (segment, intent, nl2sql, spelling, rerank): plain rules over the request, on 127.0.0.1.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NlpServer {

    /** Splits on spaces and punctuation; - _ . / between letters or digits stay in the word (PO-0001). */
    private static final String SEPARATORS =
            "(?:[\\s\\p{P}\\p{S}&&[^-_./]]|(?<![\\p{L}\\p{N}])[-_./]|[-_./](?![\\p{L}\\p{N}]))+";
    /** Words between a field caption and its value, longest first. */
    private static final List<String> LINKS = Arrays.asList("等于", "是", "为", "=", ":", "：");
    private static final Map<String, String> COMPARES = new HashMap<>();

    static {
        COMPARES.put("大于", ">");
        COMPARES.put(">", ">");
        COMPARES.put("小于", "<");
        COMPARES.put("<", "<");
    }

    private final HttpServer server;

    private NlpServer(HttpServer server) {
        this.server = server;
    }

    public static NlpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        NlpServer nlp = new NlpServer(server);
        server.createContext("/", nlp::handle);
        server.start();
        return nlp;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value of the setting portal.search.nlp.host. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(readBody(ex.getRequestBody()), params);
            Object data;
            switch (path) {
                case "/nlp_basic_server/segment":
                    data = segment(params);
                    break;
                case "/nlpservice/intentclassify":
                    data = intentClassify(params);
                    break;
                case "/nlpservice/nl2sql":
                    data = nl2sql(params);
                    break;
                case "/nlpservice/error_correct":
                    data = errorCorrect(params);
                    break;
                case "/nlpservice/rerank":
                    data = rerank(params);
                    break;
                default:
                    send(ex, 404, answer(404, null, "not found: " + path));
                    return;
            }
            send(ex, 200, answer(0, data, "success"));
        } catch (Exception e) {
            send(ex, 500, answer(500, null, String.valueOf(e)));
        }
    }

    private static JSONObject segment(Map<String, String> params) {
        JSONArray result = new JSONArray();
        for (String word : words(params.getOrDefault("text", ""))) {
            result.add(word);
        }
        JSONObject inner = new JSONObject();
        inner.put("result", result);
        JSONObject data = new JSONObject();
        data.put("data", inner);
        return data;
    }

    private static List<String> words(String text) {
        List<String> result = new ArrayList<>();
        for (String s : text.split(SEPARATORS)) {
            if (!s.isEmpty()) {
                result.add(s);
            }
        }
        return result;
    }

    /** The candidate with the longest name found in the question; the question without that name. */
    private static JSONObject intentClassify(Map<String, String> params) {
        String question = params.getOrDefault("question", "");
        JSONArray candidates = new JSONArray();
        for (String key : new String[]{"record", "basicdata"}) {
            String s = params.get(key);
            if (s != null && !s.trim().isEmpty()) {
                candidates.addAll(JSON.parseArray(s));
            }
        }
        String name = "";
        String number = "";
        for (int i = 0; i < candidates.size(); i++) {
            JSONObject c = candidates.getJSONObject(i);
            String n = c.getString("name");
            if (n != null && !n.isEmpty() && question.contains(n) && n.length() > name.length()) {
                name = n;
                number = c.getString("number");
            }
        }
        JSONObject data = new JSONObject();
        data.put("tnumber", number);
        data.put("question", name.isEmpty() ? "" : question.replace(name, " ").trim());
        return data;
    }

    /**
     * One filter per field: a combo field by a combo caption in the text, another field by its caption
     * followed by a value ("供应商 华为", "供应商是华为", "金额大于1000"). Combo values go out as captions,
     * as the module maps a caption to its stored value.
     */
    private static JSONObject nl2sql(Map<String, String> params) {
        String text = params.getOrDefault("text", "");
        JSONObject meta = JSON.parseObject(params.getOrDefault("entityMeta", "{}"));
        JSONArray fields = meta.getJSONArray("field");
        if (fields == null) {
            fields = new JSONArray();
        }
        // Where each field caption starts, to end a value before the next caption.
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            String caption = caption(fields.getJSONObject(i).get("fieldCaption"));
            for (int at = caption.isEmpty() ? -1 : text.indexOf(caption); at >= 0; at = text.indexOf(caption, at + 1)) {
                starts.add(at);
            }
        }
        TreeMap<Integer, JSONObject> found = new TreeMap<>();
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String caption = caption(field.get("fieldCaption"));
            JSONArray combos = field.getJSONArray("comboItems");
            if (combos != null && !combos.isEmpty()) {
                for (int j = 0; j < combos.size(); j++) {
                    String value = caption(combos.getJSONObject(j).get("caption"));
                    int at = value.isEmpty() ? -1 : text.indexOf(value);
                    if (at >= 0) {
                        found.put(at, filter(field, caption, "=", value));
                        break;
                    }
                }
                continue;
            }
            int at = caption.isEmpty() ? -1 : text.indexOf(caption);
            if (at < 0) {
                continue;
            }
            int from = skipSpaces(text, at + caption.length());
            String cp = "=";
            String link = startsWithAny(text, from, COMPARES.keySet());
            if (link != null) {
                cp = COMPARES.get(link);
            } else {
                link = startsWithAny(text, from, LINKS);
            }
            if (link != null) {
                from = skipSpaces(text, from + link.length());
            }
            // The value is the first word after the caption, before the next caption or 的.
            int end = text.indexOf('的', from) < 0 ? text.length() : text.indexOf('的', from);
            for (int s : starts) {
                if (s >= from && s < end) {
                    end = s;
                }
            }
            String rest = text.substring(from, end);
            List<String> words = words(rest);
            if (!words.isEmpty() && rest.startsWith(words.get(0))) {
                found.put(at, filter(field, caption, cp, words.get(0)));
            }
        }
        JSONArray filters = new JSONArray();
        StringBuilder desc = new StringBuilder();
        for (JSONObject f : found.values()) {
            if (desc.length() > 0) {
                desc.append("，");
            }
            desc.append(f.remove("caption")).append(' ').append(f.getString("cp")).append(' ')
                    .append(f.getJSONArray("value").getString(0));
            filters.add(f);
        }
        JSONObject data = new JSONObject();
        data.put("filter", filters);
        data.put("desc", desc.toString());
        return data;
    }

    private static JSONObject filter(JSONObject field, String caption, String cp, String value) {
        String id = "";
        JSONArray compareTypes = field.getJSONArray("compareTypes");
        if (compareTypes != null) {
            for (int i = 0; i < compareTypes.size(); i++) {
                JSONObject c = compareTypes.getJSONObject(i);
                if (cp.equals(c.getString("operate"))) {
                    id = c.getString("id");
                    break;
                }
            }
        }
        JSONObject f = new JSONObject(true);
        f.put("field", field.getString("fieldName"));
        f.put("cp", cp);
        f.put("value", new JSONArray(Arrays.asList(value)));
        f.put("id", id);
        f.put("caption", caption);
        return f;
    }

    /** A caption is either text or {"zh_CN": text}. */
    private static String caption(Object value) {
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).getString("zh_CN");
        }
        return value == null ? "" : value.toString().trim();
    }

    private static String startsWithAny(String text, int from, Iterable<String> words) {
        for (String w : words) {
            if (text.startsWith(w, from)) {
                return w;
            }
        }
        return null;
    }

    private static int skipSpaces(String text, int i) {
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private static JSONObject errorCorrect(Map<String, String> params) {
        JSONObject data = new JSONObject();
        data.put("correct_result", new JSONArray(Arrays.asList(params.getOrDefault("query", ""))));
        return data;
    }

    /** The candidates back in their order. */
    private static JSONObject rerank(Map<String, String> params) {
        JSONArray result = new JSONArray();
        String s = params.get("candidate");
        JSONArray candidates = s == null || s.trim().isEmpty() ? new JSONArray() : JSON.parseArray(s);
        for (int i = 0; i < candidates.size(); i++) {
            JSONObject c = candidates.getJSONObject(i);
            JSONObject r = new JSONObject(true);
            r.put("appid", c.getString("appid"));
            r.put("formid", c.getString("formid"));
            r.put("type", c.containsKey("entitytype") ? c.getString("entitytype") : c.getString("type"));
            r.put("recordid", c.getString("recordid"));
            result.add(r);
        }
        JSONObject data = new JSONObject();
        data.put("rerank_result", result);
        return data;
    }

    private static String answer(int errcode, Object data, String description) {
        JSONObject obj = new JSONObject(true);
        obj.put("errcode", errcode);
        obj.put("data", data);
        obj.put("description", description);
        return obj.toJSONString();
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
