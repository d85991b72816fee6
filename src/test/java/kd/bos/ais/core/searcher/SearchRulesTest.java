/*
 * Checks the rules inside the searchers and their helpers directly, not through actions. Covered
 * are the query BillFormSearcher builds from ESQueryParam lists, the types SearchTypeManager
 * returns, and when FastResultSearcher.correction merges spell-corrected hits. Also covered are
 * how RerankService reorders or keeps results, and how permission checks and hidden menus narrow
 * what is offered. Queries are checked either as the parsed JSON of the builder or as hits against
 * the sample index. Tests that change shared state (a system property, meta or qing tables, the
 * session id) undo it in a finally block.
 */
package kd.bos.ais.core.searcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.ais.core.SpellCorrectionService;
import kd.bos.ais.core.db.EntityDataPermFilterCache;
import kd.bos.ais.core.db.PortalFunctionCache;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.core.searcher.impl.AppMenuSearcher;
import kd.bos.ais.core.searcher.impl.EntitySearcher;
import kd.bos.ais.model.SearchRequest;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.model.searcher.QueryResult;
import kd.bos.ais.model.searcher.SearchContext;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.FilterUtil;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.form.SimplePageCache;
import stub.AisHost;

public class SearchRulesTest {

    /**
     * System property holding the NLP service's base URL; the rerank test points it at a local
     * server and puts it back.
     */
    private static final String NLP_HOST = "portal.search.nlp.host";
    /**
     * The index field name DtsUtil derives for billno; searches against the index use it, while
     * the query-shape checks use plain field names.
     */
    private static final String BILLNO = DtsUtil.getTypeFieldName("billno");

    @BeforeClass
    public static void boot() throws Exception {
        AisHost.boot();
    }

    @Test
    public void billNumberKeywordIsWildcardOnKeywordFieldAndWordIsPhrase() {
        ESQueryParam bill = param("pm_purorder", new String[]{"PO-00"}, new String[]{"billno", "supplier"});
        bill.setReturnFields(new String[]{"pkid", "billno"});
        ESQueryParam word = param("app", new String[]{"采购", "ab12"}, new String[]{"name"});
        word.setReturnFields(new String[]{"pkid", "name"});

        // The builder's toString is the JSON query source; parsing it lets the test walk the tree.
        JSONObject source = JSON.parseObject(
                BillFormSearcher.get().createBuilder(Arrays.asList(bill, word)).toString());

        // The query carries min_score 0.001.
        assertEquals(0.001, source.getDoubleValue("min_score"), 1e-6);
        // _source includes the union of both params' return fields, each once ("pkid" is in both).
        assertEquals(new HashSet<>(Arrays.asList("pkid", "billno", "name")),
                new HashSet<>(source.getJSONObject("_source").getJSONArray("includes").toJavaList(String.class)));
        JSONArray should = source.getJSONObject("query").getJSONObject("bool").getJSONArray("should");
        // One should clause per param, in the order the params were given.
        assertEquals(2, should.size());

        // The bill number (lower-cased, escaped) is a prefix wildcard on each field's keyword sub-field.
        JSONObject billBool = should.getJSONObject(0).getJSONObject("bool");
        // Each param's bool filters on a term of its filterKey, entityname, equal to its
        // filterValue.
        assertEquals("pm_purorder", billBool.getJSONArray("filter").getJSONObject(0)
                .getJSONObject("term").getJSONObject("entityname").getString("value"));
        JSONArray wildcards = keywordClause(billBool, 0).getJSONObject("bool").getJSONArray("should");
        // "PO-00" is lower-cased to "po-00", its hyphen escaped to "po\-00", and "*" appended, so
        // it matches any number that starts with it.
        assertEquals("po\\-00*", wildcards.getJSONObject(0).getJSONObject("wildcard")
                .getJSONObject("billno.keyword").getString("wildcard"));
        // Each query field gets its own wildcard on its ".keyword" sub-field, in field order:
        // billno, then supplier.
        assertTrue(wildcards.getJSONObject(1).getJSONObject("wildcard").containsKey("supplier.keyword"));

        // A word, and a code shorter than five characters, are phrase matches.
        JSONObject wordBool = should.getJSONObject(1).getJSONObject("bool");
        for (int i = 0; i < 2; i++) {
            JSONObject match = keywordClause(wordBool, i).getJSONObject("multi_match");
            // The type is compared upper-cased, so either casing of "phrase" in the builder's
            // output passes.
            assertEquals("PHRASE", match.getString("type").toUpperCase());
            // Keyword i=0 is a word and i=1 is a four-character code; both become phrase matches.
            assertEquals(i == 0 ? "采购" : "ab12", match.getString("query"));
        }

        // Against the index: the wildcard finds the sample bills by the start of their number.
        ESQueryParam search = param("pm_purorder", new String[]{"PO-000"}, new String[]{BILLNO});
        List<Map<String, Object>> hits = BillFormSearcher.get().searchWithQueryResult(
                Collections.singletonList(search), 10).getOrderList();
        assertEquals(3, hits.size());
    }

    @Test
    public void searchTypesForAllBuiltInTypeAndBillForm() {
        SearchTypeManager manager = SearchTypeManager.get();

        // All expands to the concrete types the user may search and never contains "all" itself.
        List<String> all = numbers(manager.getToSearchType("All"));
        assertTrue(all.toString(), all.containsAll(Arrays.asList("app", "appmenu", "mpqingcard", "pm_purorder")));
        assertFalse(all.contains("all"));

        List<SearchTypeBO> app = manager.getToSearchType("App");
        assertEquals(Collections.singletonList("app"), numbers(app));
        // Both the built-in App type and the bill form report isEs true.
        assertTrue(app.get(0).isEs());

        List<SearchTypeBO> bill = manager.getToSearchType("pm_purorder");
        assertEquals(Collections.singletonList("pm_purorder"), numbers(bill));
        assertTrue(bill.get(0).isEs());

        // A form the user may not search gives nothing.
        assertTrue(manager.getToSearchType("sm_salorder").isEmpty());

        // A built-in form's front-end name, as the thumbnails carry it, maps back to the form.
        assertEquals("gl_voucher", manager.toBackEndValue(manager.toFrontEndValue("gl_voucher")));
    }

    @Test
    public void spellCorrectionMergesOnlyIntoEmptyAppTypes() {
        List<SearchTypeBO> types = SearchTypeManager.get().getToSearchType("App");
        String typo = "采构管理";

        // Not asked to correct: the first result comes back as it is.
        IPageCache cache = new SimplePageCache();
        // The first, uncorrected search over the App type, with a limit of 100.
        QueryResult first = search(types, typo, cache);
        // With toCorrect off, correction returns the very object it was given (assertSame), not a
        // copy.
        assertSame(first, correct(types, typo, false, cache, first));

        // The speller gives the same text: no second search, and the answer is cached for the page.
        QueryResult same = correct(types, typo, true, cache, first);
        // The speller returns the typo unchanged, so the result stays empty and that answer is
        // cached under the typo.
        assertTrue(same.getGroup().isEmpty());
        assertEquals(typo, cache.get("ais.so.correction." + typo));

        // A corrected text is searched again and its hits merged in, tagged with the corrected word.
        cache = new SimplePageCache();
        // A preset entry makes "采购管理" the corrected text for the typo, without going to the
        // speller.
        cache.put("ais.so.correction." + typo, "采购管理");
        QueryResult merged = correct(types, typo, true, cache, search(types, typo, cache));
        assertEquals(Collections.singletonList("APP_PM"), pkids(merged.getGroup().get("app")));
        assertEquals("采购管理", merged.getSearchWord().get("app"));
        // The merge adds APP_PM under "app", records the corrected word for that type, and leaves
        // one row in the order list.
        assertEquals(1, merged.getOrderList().size());

        // A type that already has hits is never corrected.
        cache = new SimplePageCache();
        cache.put("ais.so.correction.采购管理", "销售管理");
        // "采购管理" already finds APP_PM, so the cached correction to "销售管理" is not used and no
        // search word is set.
        QueryResult kept = correct(types, "采购管理", true, cache, search(types, "采购管理", cache));
        assertEquals(Collections.singletonList("APP_PM"), pkids(kept.getGroup().get("app")));
        assertNull(kept.getSearchWord());

        // Only All, App and AppMenu are corrected; another type keeps its text and caches nothing.
        IPageCache other = new SimplePageCache();
        // The type passed to spellCorrection decides: for pm_purorder the text comes back as is.
        assertEquals(typo, SpellCorrectionService.get().spellCorrection("pm_purorder", typo, other));
        assertNull(other.get("ais.so.correction." + typo));
    }

    @Test
    public void rerankAppliesServiceOrderAndKeepsOriginalOnFailure() throws Exception {
        // "管理" gives two app hits; their index order is the baseline for every rerank check.
        QueryResult result = search(SearchTypeManager.get().getToSearchType("App"), "管理", new SimplePageCache());
        List<Object> esOrder = pkids(result.getOrderList());
        assertEquals(2, esOrder.size());
        List<Object> reversed = new ArrayList<>(esOrder);
        Collections.reverse(reversed);

        // One-element holder, so the handler lambda sends whatever body the test sets next.
        String[] reply = new String[1];
        // Port 0 binds the stub server to a free loopback port.
        HttpServer nlp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nlp.createContext("/", ex -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count of the body, not its character count.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        nlp.start();
        int closedPort;
        // Binding and then closing a socket yields a port with nothing listening, for the
        // connection-failure case.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Saved so the finally block can restore the property after the test.
        String original = System.getProperty(NLP_HOST);
        try {
            System.setProperty(NLP_HOST, "http://127.0.0.1:" + nlp.getAddress().getPort() + "/");
            JSONArray ranks = new JSONArray();
            for (Object pkid : reversed) {
                // Each rank entry names an app as "app" plus its pkid with type "app", in reversed
                // order.
                ranks.add(new JSONObject().fluentPut("recordid", "app" + pkid).fluentPut("type", "app"));
            }
            reply[0] = "{\"errcode\":0,\"data\":{\"rerank_result\":" + ranks + "}}";
            // A ranked reply reorders the results to the service's order.
            assertEquals(reversed, pkids(RerankService.rerank("管理", result)));

            reply[0] = "{\"errcode\":0,\"data\":{\"rerank_result\":[]}}";
            // An empty rerank_result keeps the index order.
            assertEquals(esOrder, pkids(RerankService.rerank("管理", result)));

            System.setProperty(NLP_HOST, "http://127.0.0.1:" + closedPort + "/");
            // A refused connection also keeps the index order instead of failing the search.
            assertEquals(esOrder, pkids(RerankService.rerank("管理", result)));
        } finally {
            System.setProperty(NLP_HOST, original);
            nlp.stop(0);
        }
    }

    @Test
    public void dataPermissionWithSampleUserRestrictsNothing() {
        // The sample user has no data-permission rules: no filters; an unknown entity fails instead of restricting nothing.
        assertTrue(FilterUtil.getListPermissionFilters("pm_purorder", AisHost.view()).isEmpty());
        try {
            // An entity with no metadata throws KDException instead of returning no filters.
            EntityDataPermFilterCache.getListPermissionFilters("t_rules_no_entity", null, null);
            fail("an entity without metadata must not pass the permission check unfiltered");
        } catch (KDException expected) {
            // fails closed
        }

        SearchTypeBO bill = SearchTypeManager.get().getToSearchType("pm_purorder").get(0);
        List<Object> ids = Arrays.asList(3001L, 3002L, 3003L);
        // Without filters the ids are kept as given, cut at the limit; a limit of 0 gives none.
        assertEquals(Arrays.asList(3001L, 3002L), FilterUtil.getHasPermDataId(bill, ids, 2, AisHost.view()));
        assertTrue(FilterUtil.getHasPermDataId(bill, ids, 0, AisHost.view()).isEmpty());

        // The entity searcher's permission path keeps every bill the index found.
        ESQueryParam all = param("pm_purorder", new String[]{"po-000"}, new String[]{BILLNO});
        List<Map<String, Object>> esRows = BillFormSearcher.get().searchWithQueryResult(
                Collections.singletonList(all), 10).getOrderList();
        // A context with an empty request and only the bill type, enough for the permission
        // post-processing.
        SearchContext ctx = new SearchContext(AisHost.view(), new SimplePageCache(), new SearchRequest(),
                Collections.singletonList(bill));
        List<Map<String, Object>> kept = EntitySearcher.get()
                .fullResultPostprocess(ctx, bill, esRows);
        // All three rows the index found are kept.
        assertEquals(3, kept.size());

        // The apps the user may use: while the permission service fails, the call fails and nothing is cached.
        RequestContext context = RequestContext.get();
        String session = context.getGlobalSessionId();
        // Both permission calls below run under this session id; the outer finally restores the
        // original.
        context.setGlobalSessionId("t_rules_perm_session");
        try {
            // Renaming the user table makes the permission lookup fail; the inner finally renames
            // it back before the next call.
            DB.execute(DBRoute.meta, "ALTER TABLE t_SEC_User RENAME TO t_rules_user_down", null);
            try {
                PortalFunctionCache.getCanShowAppPkidOfDBCenter();
                fail("the unfiltered app list must not be shown");
            } catch (KDException expected) {
                // fails closed
            } finally {
                DB.execute(DBRoute.meta, "ALTER TABLE t_rules_user_down RENAME TO t_SEC_User", null);
            }
            // Succeeds under the same session right after the table is back, which shows the
            // failed call left nothing cached.
            assertTrue(PortalFunctionCache.getCanShowAppPkidOfDBCenter().contains("APP_PM"));
        } finally {
            context.setGlobalSessionId(session);
        }
    }

    @Test
    public void analysisMenuIsOfferedUnlessItOrItsParentIsHidden() {
        AppMenuSearcher searcher = new AppMenuSearcher();
        // The visible analysis menu, by publish id and by its own menu id.
        List<Map<String, Object>> byPublish = searcher.getQingAppMenuById(Collections.singletonList("QING_PUB_PM"), false);
        assertEquals(Collections.singletonList("采购分析"), names(byPublish));
        assertEquals("QING_MENU_PM", byPublish.get(0).get("qingMenuId"));
        assertEquals(1, searcher.getQingAppMenuById(Collections.singletonList("QING_MENU_PM"), true).size());

        // Hidden by the user: the analysis menu itself, or its parent menu.
        for (String hidden : new String[]{"QING_MENU_PM", "MENU_PM_REPORT"}) {
            try {
                // Hides one menu for user 1001; the finally deletes the row so the next loop pass
                // starts with nothing hidden.
                DB.execute(DBRoute.meta, "INSERT INTO stub_hidemenu (fuserid, fmenuid) VALUES (?, ?)", new Object[]{1001L, hidden});
                assertTrue(hidden, searcher.getQingAppMenuById(Collections.singletonList("QING_PUB_PM"), false).isEmpty());
            } finally {
                DB.execute(DBRoute.meta, "DELETE FROM stub_hidemenu WHERE fmenuid = ?", new Object[]{hidden});
            }
        }

        // An analysis menu under a parent menu that is gone from the app is not offered.
        try {
            // A publish, its menu link and a view permission for user 1001 are added, so the only
            // thing wrong is its parent menu, T_RULES_GONE, which does not exist in the app.
            DB.execute(DBRoute.qing, "INSERT INTO T_QING_PUBLISH (FID, FNAME, FTYPE, FSCHEMAID, FCREATORID) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{"T_RULES_PUB", "规则分析", "0", "T_RULES_SCHEMA", "1001"});
            DB.execute(DBRoute.qing, "INSERT INTO T_QING_PUB_APP_MENU (FID, FPUBLISHID, FAPPID, FAPPNUMBER, FAPPMENUID, FAPPMENUID2) "
                    + "VALUES (?, ?, ?, ?, ?, ?)", new Object[]{"T_RULES_QMENU", "T_RULES_PUB", "APP_PM", "pm", "T_RULES_GONE", null});
            DB.execute(DBRoute.qing, "INSERT INTO T_QING_PERMPUBLISH (FID, FPUBLISHID, FVIEWERID, FTYPE) VALUES (?, ?, ?, ?)",
                    new Object[]{"T_RULES_PERM", "T_RULES_PUB", "1001", "0"});
            List<Map<String, Object>> menus = searcher.getQingAppMenuById(Arrays.asList("QING_PUB_PM", "T_RULES_PUB"), false);
            // Only the sample analysis menu comes back; the one under the missing parent is
            // dropped.
            assertEquals(Collections.singletonList("采购分析"), names(menus));
        } finally {
            // Deletes in the reverse order of the inserts: permission, menu link, publish.
            DB.execute(DBRoute.qing, "DELETE FROM T_QING_PERMPUBLISH WHERE FID = ?", new Object[]{"T_RULES_PERM"});
            DB.execute(DBRoute.qing, "DELETE FROM T_QING_PUB_APP_MENU WHERE FID = ?", new Object[]{"T_RULES_QMENU"});
            DB.execute(DBRoute.qing, "DELETE FROM T_QING_PUBLISH WHERE FID = ?", new Object[]{"T_RULES_PUB"});
        }
    }

    private static ESQueryParam param(String entity, String[] keywords, String[] fields) {
        ESQueryParam p = new ESQueryParam();
        // Each param filters on the entityname field, with the entity as its value.
        p.setFilterKey("entityname");
        p.setFilterValue(entity);
        p.setKeywords(keywords);
        p.setQueryFields(fields);
        return p;
    }

    /**
     * Path must[i].bool.should[0]: the first clause of the i-th keyword's group inside one param's
     * bool.
     */
    private static JSONObject keywordClause(JSONObject paramBool, int i) {
        return paramBool.getJSONArray("must").getJSONObject(i).getJSONObject("bool")
                .getJSONArray("should").getJSONObject(0);
    }

    private static QueryResult search(List<SearchTypeBO> types, String text, IPageCache cache) {
        // Builds the full-result query for the types and text, then searches with a limit of 100.
        return BillFormSearcher.get().searchWithQueryResult(
                FastResultSearcher.get().getFullResultQueryParam(types, text, cache), 100);
    }

    private static QueryResult correct(List<SearchTypeBO> types, String text, boolean toCorrect,
                                       IPageCache cache, QueryResult first) {
        SearchRequest req = new SearchRequest();
        req.setText(text);
        // The request type is always App, whatever types are passed.
        req.setType("App");
        req.setToCorrect(toCorrect);
        SearchContext ctx = new SearchContext(AisHost.view(), cache, req, types);
        // Runs correction with a limit of 100 on the first result; the final argument is always
        // true here.
        return FastResultSearcher.get().correction(ctx, 100, first, true);
    }

    private static List<String> numbers(List<SearchTypeBO> types) {
        return types.stream().map(SearchTypeBO::getNumber).collect(Collectors.toList());
    }

    private static List<Object> names(List<Map<String, Object>> rows) {
        return rows.stream().map(e -> e.get("name")).collect(Collectors.toList());
    }

    private static List<Object> pkids(List<Map<String, Object>> rows) {
        return rows.stream().map(e -> e.get("pkid")).collect(Collectors.toList());
    }
}
