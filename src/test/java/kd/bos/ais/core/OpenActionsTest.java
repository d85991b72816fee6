/*
 * Checks each open action end to end on the shared view. A search action runs first, and findArgs
 * digs out of its JSON answer the args offered under an action key. open then runs the matching
 * open action on a cleared view record and returns what the view was asked to do. find asserts
 * that one recorded action starts with a prefix and contains all the given parts. search retries
 * because indexed data may appear only a while after boot.
 */
package kd.bos.ais.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ais.core.sync.MenuClickLogService;
import kd.bos.context.RequestContext;
import kd.bos.form.SimpleFormView;
import stub.AisHost;

/** The open actions open what a search offered, through the view of the search page. */
public class OpenActionsTest {

    @BeforeClass
    public static void boot() throws Exception {
        AisHost.boot();
    }

    /**
     * Goes through the shared view and page cache, so cache entries written by one call are
     * visible to later ones.
     */
    private static Object execute(String action, String args) {
        return SearchActionExecutor.execute(AisHost.view(), AisHost.pageCache(), AisHost.action(action), args);
    }

    /**
     * Runs a search until it offers what pick finds in its result (the sync of prepare runs in the
     * background, so a type may reach the index a little after boot), and gives that back.
     */
    private static String search(String action, String text, String type, Function<Object, String> pick)
            throws InterruptedException {
        JSONObject req = new JSONObject();
        req.put("text", text);
        req.put("type", type);
        Object result = null;
        // Up to 100 tries 200 ms apart, about 20 s, and the last answer goes into the failure
        // message.
        for (int i = 0; i < 100; i++) {
            // JSON.toJSON turns the returned object into JSONObject and JSONArray nodes that
            // findArgs can walk.
            result = JSON.toJSON(execute(action, req.toJSONString()));
            String args = pick.apply(result);
            if (args != null) {
                return args;
            }
            Thread.sleep(200);
        }
        throw new AssertionError(action + " " + text + " did not offer it: " + result);
    }

    private static String search(String action, String text, String type, String actionKey) throws InterruptedException {
        return search(action, text, type, r -> findArgs(r, actionKey));
    }

    /**
     * Depth-first, returning the first object whose key matches and whose args are not null. A
     * match with null args is searched further inside. Non-string args come back as their JSON
     * text.
     */
    private static String findArgs(Object node, String actionKey) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            if (actionKey.equals(o.get("key")) && o.get("args") != null) {
                return o.get("args").toString();
            }
            // A JSONObject's values form a collection, so they fall into the Iterable loop below.
            node = o.values();
        }
        if (node instanceof Iterable) {
            for (Object child : (Iterable<?>) node) {
                String args = findArgs(child, actionKey);
                if (args != null) {
                    return args;
                }
            }
        }
        return null;
    }

    /** Runs an open action on a clean view record and gives back what the view was asked. */
    private static List<String> open(String action, String args) {
        AisHost.view().clearActions();
        // Emptied so the card tests can show the open action itself filled this entry.
        AisHost.pageCache().put("cache_allCardConfig", null);
        Object result = execute(action, args);
        // A successful open action answers null; any answer is an error response, as the last test
        // shows.
        assertNull("open action answered " + JSON.toJSONString(result), result);
        return AisHost.view().getActions();
    }

    private static String find(List<String> actions, String prefix, String... parts) {
        for (String a : actions) {
            boolean all = a.startsWith(prefix);
            for (String p : parts) {
                // &= makes every part required; an empty prefix matches any action.
                all &= a.contains(p);
            }
            if (all) {
                return a;
            }
        }
        throw new AssertionError(prefix + " with " + String.join(", ", parts) + " not in " + actions);
    }

    @Test
    public void showAppOpensTheAppAtItsHomePage() throws Exception {
        String appId = search("fastResult", "采购", "All", "showApp");
        // The first showApp offered for 采购 must be APP_PM, which then opens app pm at its home
        // page.
        assertEquals("APP_PM", appId);
        find(open("showApp", appId), "openApp", "\"appNumber\":\"pm\"", "\"appmainnumber\":\"pm_apphome\"");
    }

    @Test
    public void showAppMenuOpensTheAppAtTheMenuAndLogsTheClick() throws Exception {
        String uuid = search("fastResult", "采购报表", "AppMenu", "showAppMenu");
        find(open("showAppMenu", uuid), "openApp", "\"appNumber\":\"pm\"", "\"menuId\":\"MENU_PM_REPORT\"",
                "\"formnumber\":\"pm_purreport\"");
        // The click is logged in the background, so the test polls until MENU_PM_REPORT shows
        // among the last menus.
        assertTrue("click on MENU_PM_REPORT not in the click index", Polling.until(() -> MenuClickLogService
                .getLastMenu(RequestContext.get(), 20).stream().anyMatch(log -> "MENU_PM_REPORT".equals(log.getMenuId()))));
    }

    @Test
    public void showBillFormOpensTheBill() throws Exception {
        // Several bills match PO-00, so only the item titled PO-0001 in the first group's data is
        // used.
        String uuid = search("fastResult", "PO-00", "All", r -> {
            for (Object item : ((JSONArray) r).getJSONObject(0).getJSONArray("data")) {
                if ("PO-0001".equals(((JSONObject) item).getString("title"))) {
                    return findArgs(item, "showBillForm");
                }
            }
            return null;
        });
        find(open("showBillForm", uuid), "showForm", "\"formId\":\"pm_purorder\"", "\"pkId\":\"3001\"");
    }

    @Test
    public void showBillListByPkidOpensTheFoundBills() throws Exception {
        String uuid = search("nlpSearch", "华为", "All", "showBillListByPkid");
        String shown = find(open("showBillListByPkid", uuid), "showForm", "\"targetKey\":\"nlp_search_result_ctrl\"",
                "\"billFormId\":\"pm_purorder\"");
        // The recorded action has text before its JSON, so it is cut at the first '{' before
        // parsing.
        JSONArray pkids = JSON.parseObject(shown.substring(shown.indexOf('{'))).getJSONArray("linkQueryPkIds");
        // The 华为 search offers exactly bills 3001 and 3003.
        assertEquals(2, pkids.size());
        assertTrue(pkids.toString(), pkids.toString().contains("3001") && pkids.toString().contains("3003"));
    }

    @Test
    public void showBillListByFilterOpensTheListWithTheFilters() throws Exception {
        String uuid = search("semanticSearch", "供应商是华为的采购订单", "All", "showBillListByFilter");
        find(open("showBillListByFilter", uuid), "showForm", "\"targetKey\":\"nlp_search_result_ctrl\"",
                "\"billFormId\":\"pm_purorder\"", "供应商是华为的采购订单", "supplier", "华为");
    }

    @Test
    public void showBillListByFilterInAppOpensTheAppAndTheListWithTheFilters() throws Exception {
        String uuid = search("aiRec", "供应商是华为的采购订单", "All", "showBillListByFilterInApp");
        List<String> actions = open("showBillListByFilterInApp", uuid);
        find(actions, "openApp", "\"appNumber\":\"pm\"");
        // The list is shown, or its filters are refreshed when its page is already open in this view.
        find(actions, "", "\"billFormId\":\"pm_purorder\"", "searchValueMap", "供应商是华为的采购订单", "supplier", "华为");

        // Where the list is not open yet, it is shown once, with its app.
        SimpleFormView fresh = DataOneChatbotAsyncTest.newView();
        assertNull(SearchActionExecutor.execute(fresh, AisHost.pageCache(), AisHost.action("showBillListByFilterInApp"), uuid));
        List<String> lists = fresh.getActions().stream()
                .filter(a -> a.startsWith("showForm") && a.contains("\"billFormId\":\"pm_purorder\"")).collect(Collectors.toList());
        // Exactly one showForm for pm_purorder.
        assertEquals(lists.toString(), 1, lists.size());
        find(lists, "showForm", "\"appid\":\"pm\"", "searchValueMap");
    }

    @Test
    public void showQingCardOpensTheCardWithItsConfig() throws Exception {
        String uuid = search("fastResult", "采购待办", "All", "showQingCard");
        // showQingCard takes JSON with the DOM element id and the search uuid under param.
        find(open("showQingCard", "{\"id\":\"card_dom_1\",\"param\":\"" + uuid + "\"}"), "showForm",
                "\"formId\":\"bos_card_qing\"", "\"targetKey\":\"nlp_searching_ctrl\"", "\"elementId\":\"card_dom_1\"");
        // The action refilled the card config cache, and it includes QING_CARD_PM.
        assertTrue(AisHost.pageCache().get("cache_allCardConfig").contains("QING_CARD_PM"));
    }

    @Test
    public void showQingCardListOpensEachCardWithItsConfig() throws Exception {
        String uuid = search("nlpSearch", "采购待办", "All", "showQingCardList");
        // The list variant takes the element ids in domIdList and the uuid under args.
        find(open("showQingCardList", "{\"domIdList\":[\"card_dom_2\"],\"args\":\"" + uuid + "\"}"), "showForm",
                "\"formId\":\"bos_card_qing\"", "\"targetKey\":\"nlp_search_result_ctrl\"", "\"elementId\":\"card_dom_2\"");
        assertTrue(AisHost.pageCache().get("cache_allCardConfig").contains("QING_CARD_PM"));
    }

    @Test
    public void anUnknownUuidAnswersTheErrorResponse() {
        AisHost.view().clearActions();
        // An unknown uuid answers an "error" response and asks nothing of the view.
        Object result = execute("showBillForm", "no-such-uuid");
        JSONArray error = (JSONArray) JSON.toJSON(result);
        assertEquals("error", error.getJSONObject(0).getString("key"));
        assertTrue(AisHost.view().getActions().isEmpty());
    }
}
