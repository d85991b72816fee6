/*
 * Integration tests that run the search code against the Elasticsearch and NLP servers reached
 * after AisHost.boot(), which runs once before any test. findBills builds one ESQueryParam limited
 * to pm_purorder documents and collects the pkid of each hit into a sorted set, so each assertion
 * compares ids regardless of hit order. The last test points the Elasticsearch and NLP host
 * properties at a port with no listener and expects every call to fail with the IO_ERROR code,
 * then restores the properties and queries again.
 */
package kd.bos.ais.core.searcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.ais.core.NLPTokenizer;
import kd.bos.ais.core.NLUInvoker;
import kd.bos.ais.model.NLURoute;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.util.AisUtil;
import kd.bos.ais.util.Constants;
import kd.bos.ais.util.DtsUtil;
import kd.bos.exception.KDException;
import stub.AisHost;

public class ServersTest {

    /**
     * System property holding the Elasticsearch server settings as ip= and httpport= lines, in the
     * form the refused-connection test writes it.
     */
    private static final String ES_KEY = "elasticsearch.server.aisearch";
    /**
     * System property holding the NLP service base URL, overwritten and restored the same way.
     */
    private static final String NLP_KEY = "portal.search.nlp.host";

    @BeforeClass
    public static void boot() throws Exception {
        AisHost.boot();
    }

    /** Pkids of the sample bills whose fields match the keyword. */
    private static TreeSet<String> findBills(String keyword, String... fields) {
        // The entity-name filter keeps hits to pm_purorder documents; the return fields must
        // include the pkid key, which the loop reads from each hit.
        ESQueryParam param = new ESQueryParam();
        param.setFilterKey(DtsUtil.getEntityNameKey());
        param.setFilterValue("pm_purorder");
        param.setKeywords(new String[]{keyword});
        param.setQueryFields(fields);
        param.setReturnFields(new String[]{DtsUtil.getESPkidKey(), "billno_string"});
        TreeSet<String> pkids = new TreeSet<>();
        // String.valueOf turns a hit without a pkid into the text "null" instead of throwing.
        for (Map<String, Object> hit : NLPEsAccess.get(null).query(Collections.singletonList(param), 10)) {
            pkids.add(String.valueOf(hit.get(DtsUtil.getESPkidKey())));
        }
        return pkids;
    }

    @Test
    public void queryFindsBillsByNumberPrefixAndByWord() throws Exception {
        // A bill number (5+ plain characters) is a prefix match on the keyword field, upper case or not.
        assertEquals(new TreeSet<>(Arrays.asList("3001")), findBills("PO-0001", "billno_string"));
        // Lower-case po-00 still matches PO-0001 and the other two sample numbers, so the prefix
        // match ignores case.
        assertEquals(new TreeSet<>(Arrays.asList("3001", "3002", "3003")), findBills("po-00", "billno_string", "supplier_string"));
        // Other text is a phrase match over the fields.
        assertEquals(new TreeSet<>(Arrays.asList("3001", "3003")), findBills("华为", "billno_string", "supplier_string"));
        // A supplier no sample bill has gives an empty set, not an error.
        assertEquals(new TreeSet<>(), findBills("小米", "supplier_string"));
        // Each query releases its scroll context when it ends.
        Response stats = NLPEsAccess.get(null).getClient().getLowLevelClient()
                .performRequest(new Request("GET", "/_nodes/stats/indices/search"));
        // The _nodes/stats API reports open_contexts per node; a scroll left open by the queries
        // above would show here as a nonzero count.
        JSONObject nodes = JSON.parseObject(EntityUtils.toString(stats.getEntity())).getJSONObject("nodes");
        for (String node : nodes.keySet()) {
            assertEquals(0, nodes.getJSONObject(node).getJSONObject("indices").getJSONObject("search").getIntValue("open_contexts"));
        }
    }

    /**
     * Indexes two tmisc_bill documents, then counts one entity that has documents and one that has
     * none; the empty entity must map to 0 rather than be left out of the map.
     */
    @Test
    public void countByEntityNumberCountsEachEntity() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String id : new String[]{"tmisc_1", "tmisc_2"}) {
            Map<String, Object> doc = new HashMap<>();
            doc.put("esid", "tmisc_bill_" + id);
            doc.put(DtsUtil.getEntityNameKey(), "tmisc_bill");
            doc.put(DtsUtil.getESPkidKey(), id);
            rows.add(doc);
        }
        EsDataTransfer.get().transferToEs(rows, DtsUtil.getESPkidKey());
        Map<String, Long> counts = NLPEsAccess.get(null).countByEntityNumber(Arrays.asList("tmisc_bill", "tmisc_none"));
        assertEquals(Long.valueOf(2), counts.get("tmisc_bill"));
        assertEquals(Long.valueOf(0), counts.get("tmisc_none"));
    }

    @Test
    public void nlpServiceTokenizesAndClassifies() {
        // The text is split at the space and at the full-width comma, and PO-0001 stays one token.
        assertArrayEquals(new String[]{"采购订单", "PO-0001", "华为"}, NLPTokenizer.get().tokenize("采购订单 PO-0001，华为"));
        NLURoute route = NLUInvoker.get().intentClassify(null, "华为的采购订单");
        assertEquals("pm_purorder", route.getBillFormId());
        // The recognised form name is taken out of the question, leaving 华为的 as the remaining
        // text.
        assertEquals("华为的", route.getText());
        // No searchable form named in the question: no intent.
        assertNull(NLUInvoker.get().intentClassify(null, "今天天气"));
    }

    @Test
    public void formPostSendsHeaderValuesAsGiven() throws Exception {
        // Port 0 lets the OS pick a free port; the handler writes the Authorization header back as
        // the body, so the return value shows exactly what was sent.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = exchange.getRequestHeaders().getFirst("Authorization").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        try {
            Map<String, String> headers = new HashMap<>();
            // The value holds a slash, a semicolon and a space, all of which percent-encoding
            // would change.
            headers.put("Authorization", "Bearer a/b; c");
            assertEquals("Bearer a/b; c", AisUtil.postByFormUrlEncoded(
                    "http://127.0.0.1:" + echo.getAddress().getPort() + "/", headers, Collections.singletonMap("q", "x")));
        } finally {
            // stop(0) shuts the server without waiting, and the finally block runs it even when
            // the assertion fails.
            echo.stop(0);
        }
    }

    /**
     * The calls fail while a property points at the closed port and succeed once it is restored,
     * which shows the host settings are read when each call is made.
     */
    @Test
    public void refusedConnectionsAreIoErrors() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket right away leaves a port that was free and now has
        // no listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String es = System.getProperty(ES_KEY);
        try {
            // %n inserts the platform line separator, so the setting becomes two lines: ip and
            // httpport.
            System.setProperty(ES_KEY, String.format("ip=127.0.0.1%nhttpport=%d%n", closedPort));
            expectIoError(() -> findBills("华为", "supplier_string"));
            expectIoError(() -> NLPEsAccess.get(null).countByEntityNumber(Collections.singletonList("pm_purorder")));
        } finally {
            System.setProperty(ES_KEY, es);
        }
        String nlp = System.getProperty(NLP_KEY);
        try {
            System.setProperty(NLP_KEY, "http://127.0.0.1:" + closedPort + "/");
            expectIoError(() -> NLPTokenizer.get().tokenize("采购订单"));
            expectIoError(() -> NLUInvoker.get().intentClassify(null, "华为的采购订单"));
        } finally {
            System.setProperty(NLP_KEY, nlp);
        }
        // Back on the real servers.
        assertEquals(new TreeSet<>(Arrays.asList("3001")), findBills("PO-0001", "billno_string"));
    }

    /**
     * Passes only when the call throws a KDException with the IO_ERROR code; a normal return
     * reaches fail, and its AssertionError, like any other exception, is not caught.
     */
    private static void expectIoError(Runnable call) {
        try {
            call.run();
            fail("no error");
        } catch (KDException e) {
            assertEquals(Constants.IO_ERROR.getCode(), e.getErrorCode().getCode());
        }
    }
}
