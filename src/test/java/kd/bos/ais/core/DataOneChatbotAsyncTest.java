/*
 * Exercises the module's background paths against the host that boot starts. The dataOne search
 * action queues tracking rows, and a background batch later posts them to the DataOne stub and
 * reports them as behaviours. A BatchProcessor keeps handing on new items after its consumer
 * throws. The chatbot actions open sessions, lists and bills on a view, and AsyncSearcher pushes a
 * search answer through MsgSender to the root page. Anything delivered later is waited for with
 * Polling, and a random marker picks this test's posts out of everything the shared stub received.
 */
package kd.bos.ais.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.dsl.ProducerType;

import kd.bos.ais.model.chatbot.ChatbotActionEnum;
import kd.bos.ais.model.chatbot.ChatbotSession;
import kd.bos.form.FormShowParameter;
import kd.bos.form.SimpleFormView;
import kd.bos.msgjet.MsgSender;
import stub.AisHost;
import stub.DataOneServer;

public class DataOneChatbotAsyncTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Runs once before the tests in this class. The shared view, page cache, actions and stub
        // servers used below all come from AisHost.
        AisHost.boot();
    }

    /** A portal page of its own, so pages others opened on the shared view don't change the path. */
    static SimpleFormView newView() {
        FormShowParameter parameter = new FormShowParameter();
        // Each call builds a separate SimpleFormView, so its action list and page id are not
        // shared with AisHost.view(). Asserting on the first recorded action relies on that.
        parameter.setFormId("ais_search");
        return new SimpleFormView(parameter);
    }

    @Test
    public void dataOnePostsTheBatchAndReportsTheBehaviours() throws Exception {
        // Unique per run, so find can tell this test's batch and report apart from rows that other
        // tests posted to the same stub.
        String marker = "tmisc-" + UUID.randomUUID();
        // Three rows with consecutive ts values: an open-page event for page marker, a quick
        // search from history for keyword marker, and a search result for keyword marker-2. The
        // checks below expect them back in this order.
        String args = "[{\"ts\":1700000000000,\"tableName\":\"t_nlp_open_page\",\"keyvalue\":{\"page\":\"" + marker + "\"}},"
                + "{\"ts\":1700000000001,\"tableName\":\"t_nlp_quick_result\",\"keyvalue\":{\"searchkeyword\":\""
                + marker + "\",\"isFromHistory\":\"true\",\"searchtype\":\"Quick\"}},"
                + "{\"ts\":1700000000002,\"tableName\":\"t_nlp_search_result\",\"keyvalue\":{\"searchkeyword\":\""
                + marker + "-2\",\"hassemanticsearchresult\":\"true\"}}]";
        // "success" only means the rows were accepted. The post happens later on another thread,
        // hence the polling below.
        assertEquals("success", SearchActionExecutor.execute(AisHost.view(), AisHost.pageCache(),
                AisHost.action("dataOne"), args));

        // Polling.value calls find every 100 ms for up to 20 s and yields null if no matching post
        // arrived.
        DataOneServer.Received batch = Polling.value(() -> find("/dataone", marker));
        assertNotNull("DataOne got no batch with " + marker, batch);
        assertEquals("client_id=sample_ci&client_secret=sample_cs", batch.query);
        JSONObject log = JSON.parseObject(batch.body);
        assertEquals("nlp_search_model", log.getString("logtype"));
        // A batch may also hold other rows, so only messages whose keyvalue contains marker are
        // kept. keyvalue arrives as a JSON string, which is why it is parsed again further down.
        // marker-2 also contains marker, so all three rows match.
        List<JSONObject> mine = log.getJSONArray("data").stream().map(o -> ((JSONObject) o).getJSONObject("message"))
                .filter(m -> m.getString("keyvalue").contains(marker)).collect(Collectors.toList());
        // All three rows of the one execute call must have gone out in the same batch.
        assertEquals(3, mine.size());
        JSONObject first = mine.get(0);
        // The row's tableName comes back as tablename, dbname is ai_nlp and ts becomes ctime, as
        // the next lines check.
        assertEquals("t_nlp_open_page", first.getString("tablename"));
        assertEquals("ai_nlp", first.getString("dbname"));
        assertEquals(1700000000000L, first.getLongValue("ctime"));
        assertEquals(marker, JSON.parseObject(first.getString("keyvalue")).getString("page"));

        DataOneServer.Received report = Polling.value(() -> find("/report", marker));
        assertNotNull("the report got no behaviours with " + marker, report);
        List<JSONObject> behaviours = JSON.parseArray(report.body).stream().map(o -> (JSONObject) o)
                .collect(Collectors.toList());
        // Finds the quick-search behaviour, the one whose var.keyword equals marker exactly; the
        // marker-2 row fails equals. The loop keeps the last such index.
        int at = -1;
        for (int i = 0; i < behaviours.size(); i++) {
            JSONObject var = behaviours.get(i).getJSONObject("var");
            if (var != null && marker.equals(var.getString("keyword"))) {
                at = i;
            }
        }
        // A neighbour is needed on both sides: the open-page behaviour before and the
        // search-result behaviour after. For example, size 3 with at = 1 passes, since 1 >= 1 and
        // 2 < 3.
        assertTrue(at >= 1 && at + 1 < behaviours.size());
        // The open-page row has no keyword, so it is checked by position rather than found by
        // value.
        assertEquals("ai_open_searcher", behaviours.get(at - 1).getString("event_name"));
        JSONObject quick = behaviours.get(at);
        assertEquals("ai_open_search_detail", quick.getString("event_name"));
        // The string "true" in isFromHistory must arrive as the boolean from_history.
        assertTrue(quick.getJSONObject("var").getBooleanValue("from_history"));
        assertEquals("Quick", quick.getJSONObject("var").getString("search_type"));
        // uid, tenant_id and instance_number are not in the posted rows, so they come from the
        // request context the host set up.
        assertEquals("1001", quick.getString("uid"));
        assertEquals("sample_tenant", quick.getString("tenant_id"));
        assertEquals("sample_prod", quick.getString("instance_number"));
        JSONObject result = behaviours.get(at + 1);
        assertEquals("ai_open_search_result", result.getString("event_name"));
        assertEquals(marker + "-2", result.getJSONObject("var").getString("keyword"));
        // hassemanticsearchresult from the row is reported as hassemantic_searchresult.
        assertTrue(result.getJSONObject("var").getBooleanValue("hassemantic_searchresult"));

        // Not a JSON list: nothing is queued.
        assertEquals("exception", SearchActionExecutor.execute(AisHost.view(), AisHost.pageCache(),
                AisHost.action("dataOne"), "not a list"));
        // A single JSON object is also rejected, so the args must be a JSON array.
        assertEquals("exception", SearchActionExecutor.execute(AisHost.view(), AisHost.pageCache(),
                AisHost.action("dataOne"), "{\"ts\":1,\"tableName\":\"t_nlp_open_page\"}"));
    }

    @Test
    public void aBatchWhoseConsumerFailsIsNotHandedOnAgain() throws Exception {
        // The consumer appends from the processor's thread while the test thread polls the size,
        // so the list must be safe to use from both.
        List<List<String>> batches = new CopyOnWriteArrayList<>();
        // The thread factory makes daemon threads, so the running processor does not keep the JVM
        // alive after the tests. The consumer records a copy of each batch before it may throw.
        BatchProcessor<String> processor = new BatchProcessor<>(8, ProducerType.SINGLE, new BlockingWaitStrategy(), r -> {
            Thread t = new Thread(r, "tmisc-batch");
            t.setDaemon(true);
            return t;
        }, batch -> {
            batches.add(new ArrayList<>(batch));
            if (batch.contains("bad")) {
                throw new IllegalStateException("consumer down");
            }
        }, 4);
        // "bad" is put alone and its batch is awaited before "good" goes in, so the two cannot
        // share a batch.
        processor.put("bad");
        assertTrue(Polling.until(() -> batches.size() == 1));
        processor.put("good");
        // Reaching a second batch shows the processor still runs after the exception. That batch
        // holding only "good" shows the failed "bad" item was not delivered again.
        assertTrue(Polling.until(() -> batches.size() == 2));
        assertEquals(Collections.singletonList("good"), batches.get(1));
    }

    /**
     * Returns the first received request with that path and a body containing marker, or null so
     * that Polling keeps trying.
     */
    private static DataOneServer.Received find(String path, String marker) {
        for (DataOneServer.Received r : AisHost.dataOne().received()) {
            if (path.equals(r.path) && r.body.contains(marker)) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void chatbotNewSessionOpensASession() {
        // The shared view keeps actions recorded by other tests, so it is cleared before checking
        // that no tip was shown.
        AisHost.view().clearActions();
        ChatbotSession session = (ChatbotSession) ChatbotActionExecutor.execute(AisHost.view(),
                ChatbotActionEnum.NewChatbotSession, null);
        assertNotNull(session);
        // The session id must be exactly 32 lowercase hex characters.
        assertTrue(session.getSessionId().matches("[0-9a-f]{32}"));
        assertEquals("cbp", session.getAppId());
        assertFalse(session.getWelcome().isEmpty());
        // Opening a session must not put any tip on the view.
        assertTrue(AisHost.view().getActions().stream().noneMatch(a -> a.startsWith("tip")));
    }

    @Test
    public void chatbotShowSearchResultFormOpensTheListWithTheFilters() {
        SimpleFormView view = newView();
        // Target bill form, the user's text and one filter: supplier equals 华为.
        String args = "{\"billFormId\":\"pm_purorder\",\"inputText\":\"供应商是华为\",\"filters\":"
                + "[{\"field\":\"supplier\",\"cp\":\"=\",\"value\":[\"华为\"],\"id\":\"67\"}]}";
        // The action answers null; its effect is only in the view's recorded actions.
        assertEquals(null, ChatbotActionExecutor.execute(view, ChatbotActionEnum.ShowSearchResultForm, args));
        List<String> actions = view.getActions();
        // The first action opens app pm, the app that owns pm_purorder, on this view's page.
        assertTrue(actions.toString(), actions.get(0).startsWith("openApp [" + view.getPageId() + "] {\"appNumber\":\"pm\""));
        String shown = actions.stream().filter(a -> a.startsWith("showForm")).findFirst().orElse("");
        assertTrue(shown, shown.contains("\"billFormId\":\"pm_purorder\"") && shown.contains("\"appId\":\"pm\""));
        assertTrue(shown, shown.contains("\"field\":\"supplier\"") && shown.contains("华为"));

        // The list is open now: a second search refreshes its filters in place.
        view.clearActions();
        // Same view and bill form, different filter: billno like PO-0002.
        args = "{\"billFormId\":\"pm_purorder\",\"filters\":"
                + "[{\"field\":\"billno\",\"cp\":\"like\",\"value\":[\"PO-0002\"],\"id\":\"\"}]}";
        ChatbotActionExecutor.execute(view, ChatbotActionEnum.ShowSearchResultForm, args);
        actions = view.getActions();
        assertTrue(actions.toString(), actions.stream().noneMatch(a -> a.startsWith("showForm")));
        String list = actions.stream().filter(a -> a.contains("billlistap")).findFirst().orElse("");
        // The open list is updated through its billlistap control with the new filter,
        // refreshCount 1, and its page is activated instead of being shown again.
        assertTrue(actions.toString(), list.contains("billno") && list.contains("PO-0002") && list.contains("\"refreshCount\":1"));
        assertTrue(actions.toString(), actions.stream().anyMatch(a -> a.startsWith("activate")));

        // An entity without a menu only tells the user so.
        view.clearActions();
        // tmisc_nomenu has no menu to open, so exactly one tip is recorded.
        ChatbotActionExecutor.execute(view, ChatbotActionEnum.ShowSearchResultForm,
                "{\"billFormId\":\"tmisc_nomenu\",\"filters\":[]}");
        assertEquals(1, view.getActions().size());
        assertTrue(view.getActions().get(0), view.getActions().get(0).startsWith("tip"));
    }

    @Test
    public void chatbotShowBillFormOpensTheBill() {
        SimpleFormView view = newView();
        // appId APP_PM must be turned into appNumber pm in the openApp action.
        String args = "{\"appId\":\"APP_PM\",\"billFormId\":\"pm_purorder\",\"billPkId\":\"3002\"}";
        ChatbotActionExecutor.execute(view, ChatbotActionEnum.ShowBillForm, args);
        List<String> actions = view.getActions();
        assertTrue(actions.toString(), actions.get(0).contains("\"appNumber\":\"pm\"") && actions.get(0).contains("\"pkId\":\"3002\""));
        String shown = actions.stream().filter(a -> a.startsWith("showForm")).findFirst().orElse("");
        // The bill's page id is form id + this view's page id + "_" + pk, e.g. "pm_purorder" +
        // pageId + "_3002". Because it is derived, the second call below can find the page again.
        assertTrue(actions.toString(), shown.contains("\"formId\":\"pm_purorder\"") && shown.contains("\"pkId\":\"3002\"")
                && shown.contains("\"pageId\":\"pm_purorder" + view.getPageId() + "_3002\""));

        // Opened again: the bill's page is activated, not shown twice.
        view.clearActions();
        // Same args on the same view yield the same page id, so the open bill is activated and no
        // showForm is recorded.
        ChatbotActionExecutor.execute(view, ChatbotActionEnum.ShowBillForm, args);
        actions = view.getActions();
        assertTrue(actions.toString(), actions.stream().noneMatch(a -> a.startsWith("showForm")));
        assertTrue(actions.toString(), actions.stream().anyMatch(a -> a.startsWith("activate [pm_purorder")));
    }

    @Test
    public void asyncSearchSendsTheResultToTheRootPage() throws Exception {
        // Clears earlier messages, so the polling below sees only what this search sends.
        MsgSender.clearSent();
        // The answer must be addressed to the root page of the shared view, not to the view's own
        // page.
        String rootPageId = AisHost.view().getFormShowParameter().getRootPageId();
        String marker = "tmisc" + System.nanoTime();
        // AsyncSearcher.search runs the supplier elsewhere and returns before the answer exists;
        // the marker in the text is how the sent message is found.
        AsyncSearcher.get().search(AisHost.view(), AisHost.pageCache(), () -> SearchActionExecutor.execute(
                AisHost.view(), AisHost.pageCache(), AisHost.action("fastResult"), "{\"text\":\"采购 " + marker + "\"}"));
        Map.Entry<String, String> sent = Polling.value(() -> MsgSender.getSent().stream()
                .filter(e -> e.getValue().contains(marker)).findFirst().orElse(null));
        assertNotNull("nothing sent for " + marker, sent);
        assertEquals(rootPageId, sent.getKey());
        // Message shape: a sendDynamicFormAction whose first parameter targets this view's page
        // with an activate, then a "u" update of nlp_search_result_ctrl. That update carries the
        // FastResult answer echoing the input.
        JSONObject message = JSON.parseArray(sent.getValue()).getJSONObject(0);
        assertEquals("sendDynamicFormAction", message.getString("a"));
        JSONObject params = message.getJSONArray("p").getJSONObject(0);
        assertEquals(AisHost.view().getPageId(), params.getString("pageId"));
        JSONArray actions = params.getJSONArray("actions");
        assertEquals("activate", actions.getJSONObject(0).getString("a"));
        JSONObject update = actions.getJSONObject(1);
        assertEquals("u", update.getString("a"));
        JSONObject control = update.getJSONArray("p").getJSONObject(0);
        assertEquals("nlp_search_result_ctrl", control.getString("k"));
        JSONObject response = control.getJSONArray("v").getJSONObject(0);
        assertEquals("FastResult", response.getString("key"));
        assertEquals("采购 " + marker, response.getString("input"));

        // A failed search reaches the page as an error response.
        MsgSender.clearSent();
        // Empty text makes the search fail. The failure must still be sent, as an "error" response
        // after an activate.
        AsyncSearcher.get().search(AisHost.view(), AisHost.pageCache(), () -> SearchActionExecutor.execute(
                AisHost.view(), AisHost.pageCache(), AisHost.action("fastResult"), "{\"text\":\"\"}"));
        String error = Polling.value(() -> MsgSender.getSent().stream().map(Map.Entry::getValue)
                .filter(v -> v.contains("nlp input error")).findFirst().orElse(null));
        assertNotNull(error);
        assertTrue(error, error.contains("\"key\":\"error\"") && error.contains("\"a\":\"activate\""));
    }
}
