/*
 * Runs each search action through SearchActionExecutor against the booted host and the sample
 * data, and turns the returned list into fastjson so tests read it as JSON. A response is a list
 * of areas, each tagged by "key", such as SearchType, FastResult, Catalog, Title or error. The
 * helpers first find an area by key, then an entry inside its data. Action args that are uuids
 * rather than ids are resolved through SearchActionParamCache on the same AisHost.pageCache() the
 * executor wrote to, so both calls must use that one cache.
 */
package kd.bos.ais.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ais.core.db.SearchActionParamCache;
import kd.bos.ais.model.action.ShowBillListByFilterParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import stub.AisHost;

/** The search actions answer from the sample data. */
public class SearchActionsTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Boots the host once before any action runs.
        AisHost.boot();
    }

    private static JSONArray execute(String action, String args) {
        // JSON.toJSON converts the executor's result objects into a JSONArray of areas; the cast
        // holds only because the executor answers a list.
        return (JSONArray) JSON.toJSON(
                SearchActionExecutor.execute(AisHost.view(), AisHost.pageCache(), AisHost.action(action), args));
    }

    /**
     * Linear scan that returns the first area with the key, or null. Tests use null to assert that
     * an area is absent.
     */
    private static JSONObject area(JSONArray responses, String key) {
        for (int i = 0; i < responses.size(); i++) {
            if (key.equals(responses.getJSONObject(i).getString("key"))) {
                return responses.getJSONObject(i);
            }
        }
        return null;
    }

    /** The catalog item of a type, or null. */
    private static JSONObject item(JSONArray responses, String type) {
        // Assumes a Catalog area exists and fails with a NullPointerException if it does not. Only
        // a missing type inside the catalog gives null.
        JSONArray items = area(responses, "Catalog").getJSONArray("data");
        for (int i = 0; i < items.size(); i++) {
            if (type.equals(items.getJSONObject(i).getString("type"))) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** "typeId title actionKey" of each fast result. */
    private static List<String> thumbnails(JSONArray responses) {
        List<String> result = new ArrayList<>();
        // Likewise assumes the FastResult area is present in the responses.
        JSONArray data = area(responses, "FastResult").getJSONArray("data");
        for (int i = 0; i < data.size(); i++) {
            JSONObject e = data.getJSONObject(i);
            // Folding each thumbnail into "typeId title actionKey" lets tests compare whole hits
            // as plain strings, e.g. "App 采购管理 showApp".
            result.add(e.getString("typeId") + " " + e.getString("title") + " " + e.getJSONObject("action").getString("key"));
        }
        return result;
    }

    /** The action args of the fast result with that title. */
    private static String args(JSONArray responses, String title) {
        JSONArray data = area(responses, "FastResult").getJSONArray("data");
        for (int i = 0; i < data.size(); i++) {
            if (title.equals(data.getJSONObject(i).getString("title"))) {
                // Takes the args of the first thumbnail with that title; later duplicates are
                // ignored.
                return data.getJSONObject(i).getJSONObject("action").getString("args");
            }
        }
        return null;
    }

    @Test
    public void searchTypeListsAllEnabledTypesAndTheBillEntity() {
        // The searchType action needs no args, so null is passed.
        JSONArray data = area(execute("searchType", null), "SearchType").getJSONArray("data");
        List<String> types = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            types.add(data.getJSONObject(i).getString("id") + " " + data.getJSONObject(i).getString("name"));
        }
        // Only the first entry's position is fixed ("All 全部"); the other types are checked by
        // containment, in any order.
        assertEquals("All 全部", types.get(0));
        assertTrue(types.toString(), types.containsAll(Arrays.asList("App 应用", "AppMenu 应用菜单", "MPQingCard 卡片",
                "pm_purorder 采购订单", "Help 帮助")));
    }

    @Test
    public void alertMsgGivesTheGuideWordsOfTheSearchConfig() {
        // Compared as a list, so the guide words must come back in this exact order.
        assertEquals(Arrays.asList("采购订单", "已审核的采购订单", "供应商是华为的采购订单"),
                area(execute("alertMsg", null), "AlertMsg").getJSONArray("data").toJavaList(String.class));
    }

    @Test
    public void fastResultFindsAppMenusCardAndBills() throws InterruptedException {
        // The sync of prepare may still be putting menus and cards into the index.
        List<String> found = new ArrayList<>();
        JSONArray r = null;
        // Up to 100 tries, 200 ms apart (about 20 s), until the card shows up. The first try does
        // not sleep, and r keeps the last response for the checks below.
        for (int i = 0; i < 100 && !found.contains("MPQingCard 采购待办 showQingCard"); i++) {
            if (i > 0) {
                Thread.sleep(200);
            }
            r = execute("fastResult", "{\"text\":\"  采购 \",\"type\":\"All\"}");
            found = thumbnails(r);
        }
        // The echoed input is the trimmed text: "  采购 " comes back as "采购".
        assertEquals("采购", area(r, "FastResult").getString("input"));
        assertTrue(found.toString(), found.containsAll(Arrays.asList("App 采购管理 showApp",
                "AppMenu 采购订单 showAppMenu", "AppMenu 采购报表 showAppMenu", "AppMenu 采购分析 showAppMenu",
                "MPQingCard 采购待办 showQingCard")));
        // An app hit's args are the app id.
        assertEquals("APP_PM", args(r, "采购管理"));

        JSONArray bills = execute("fastResult", "{\"text\":\"PO-00\",\"type\":\"All\"}");
        // Exactly the three sample bills, in number order; no app, menu or card matches "PO-00".
        assertEquals(Arrays.asList("BillForm PO-0001 showBillForm", "BillForm PO-0002 showBillForm",
                "BillForm PO-0003 showBillForm"), thumbnails(bills));
        // A bill hit's args are a uuid; the page cache maps it back to the show-bill parameter
        // holding pk 3001.
        String uuid = args(bills, "PO-0001");
        assertEquals("3001", String.valueOf(SearchActionParamCache.getShowBillFormParam(AisHost.pageCache(), uuid).getBillPkId()));

        // An empty text answers the error response, not a throw.
        JSONObject error = area(execute("fastResult", "{\"text\":\"\",\"type\":\"All\"}"), "error");
        assertTrue(error.toJSONString(), error.getJSONObject("data").getString("errorMsg").contains("搜索词不能为空"));
    }

    @Test
    public void fastResultCorrectsTheSpellingWhenNoAppOrMenuIsFound() {
        // The speller is asked (its answer kept in the page cache); the same text back means no second search.
        assertTrue(thumbnails(execute("fastResult", "{\"text\":\"踩购t1\",\"type\":\"All\",\"toCorrect\":true}")).isEmpty());
        assertEquals("踩购t1", AisHost.pageCache().get("ais.so.correction.踩购t1"));
        // Without toCorrect the speller is not asked, so no entry is stored.
        execute("fastResult", "{\"text\":\"踩购t2\",\"type\":\"All\"}");
        assertNull(AisHost.pageCache().get("ais.so.correction.踩购t2"));

        // A corrected text searches again and its hits are merged in.
        AisHost.pageCache().put("ais.so.correction.踩够管理", "采购管理");
        List<String> found = thumbnails(execute("fastResult", "{\"text\":\"踩够管理\",\"type\":\"All\",\"toCorrect\":true}"));
        assertTrue(found.toString(), found.contains("App 采购管理 showApp"));
    }

    @Test
    public void nlpSearchGivesHeaderAreasBillsAndTheSemanticItem() {
        // The guide shows to a user who may use the smart-search app.
        JSONArray r = execute("nlpSearch", "{\"text\":\"华为\",\"type\":\"All\",\"searchId\":\"s-1\"}");
        assertEquals(1001L, area(r, "UserInfo").getJSONObject("data").getLongValue("userId"));
        assertEquals("华为", area(r, "Title").getString("data"));
        assertEquals("All", area(r, "SearchType").getString("data"));
        JSONObject guide = area(r, "ConfigGuide").getJSONObject("data");
        assertEquals("showApp", guide.getString("key"));
        assertEquals("0ZQNLAW1/TKF", guide.getString("args"));
        assertEquals("s-1", area(r, "Catalog").getString("searchId"));
        // The App item is still listed, with count 0, when no app matches.
        assertEquals(0, item(r, "App").getIntValue("count"));

        JSONObject bills = item(r, "BillForm");
        assertEquals(2, bills.getIntValue("count"));
        // The bill item's action opens a list of pks; its args are a uuid resolved through the
        // page cache.
        JSONObject action = bills.getJSONArray("action").getJSONObject(0);
        assertEquals("showBillListByPkid", action.getString("key"));
        Object[] pkids = SearchActionParamCache.getShowBillListByPkidParam(AisHost.pageCache(), action.getString("args")).getBillPkids();
        // Sorted because the pk order from the cache is not fixed. Bills 3001 and 3003 match "华为"
        // and 3002 does not.
        assertEquals("[3001, 3003]", Arrays.toString(Arrays.stream(pkids).map(String::valueOf).sorted().toArray()));
        // A single word gives no semantic item; a sentence naming a field, a value and an entity
        // does, as the next call shows.
        assertNull(item(r, "SemanticSearch"));

        r = execute("nlpSearch", "{\"text\":\"供应商是华为的采购订单\",\"type\":\"All\"}");
        JSONObject semantic = item(r, "SemanticSearch");
        assertEquals("采购订单", semantic.getString("entity"));
        assertEquals("供应商 = 华为", semantic.getString("filterDesc"));
        // A request without a type is searched as All, not answered with an error.
        assertNull(area(execute("nlpSearch", "{\"text\":\"供应商是华为的采购订单\"}"), "error"));

        // partUpdate leaves out the header areas and flags the Catalog, while the item counts stay
        // as in the full answer.
        r = execute("nlpSearch", "{\"text\":\"华为\",\"type\":\"All\",\"partUpdate\":true}");
        assertNull(area(r, "UserInfo"));
        assertNull(area(r, "Title"));
        assertNull(area(r, "SearchType"));
        assertTrue(area(r, "Catalog").getBooleanValue("partUpdate"));
        assertEquals(2, item(r, "BillForm").getIntValue("count"));
    }

    @Test
    public void semanticSearchAndAiRecRouteToTheBillEntity() {
        // The same sentence as in nlpSearch, this time through its own action, which puts the text
        // in the Title area.
        JSONArray r = execute("semanticSearch", "{\"text\":\"供应商是华为的采购订单\",\"type\":\"All\"}");
        assertEquals("供应商是华为的采购订单", area(r, "Title").getString("data"));
        JSONObject semantic = item(r, "SemanticSearch");
        assertEquals("供应商 = 华为", semantic.getString("filterDesc"));
        // The semantic action's args are a uuid that resolves to a filter parameter with the bill
        // form and its filters, the first on supplier.
        JSONObject action = semantic.getJSONArray("action").getJSONObject(0);
        assertEquals("showBillListByFilter", action.getString("key"));
        ShowBillListByFilterParam param = SearchActionParamCache.getShowBillListByFilterParam(AisHost.pageCache(), action.getString("args"));
        assertEquals("pm_purorder", param.getBillSearchParam().getBillFormId());
        assertEquals("supplier", param.getBillSearchParam().getFilters().get(0).getField());

        // aiRec resolves to the same bill form but adds a menu model, so the list opens inside the
        // app under MENU_PM_ORDER.
        r = execute("aiRec", "{\"text\":\"供应商是华为的采购订单\",\"type\":\"All\"}");
        JSONObject rec = area(r, "AiRec").getJSONArray("data").getJSONObject(0);
        assertEquals("采购订单", rec.getString("typeName"));
        assertEquals("供应商 = 华为", rec.getJSONObject("summary").getString("title"));
        assertEquals("showBillListByFilterInApp", rec.getJSONObject("action").getString("key"));
        param = SearchActionParamCache.getShowBillListByFilterParam(AisHost.pageCache(), rec.getJSONObject("action").getString("args"));
        assertEquals("pm_purorder", param.getBillSearchParam().getBillFormId());
        assertEquals("MENU_PM_ORDER", param.getMenuModel().getMenuId());
    }

    @Test
    public void helpSearchGivesTheHelpCatalogUnlessTheKnowledgeSwitchIsOff() {
        // Help search finds one article for "销售订单", listed under the Help catalog item.
        JSONArray r = execute("helpSearch", "{\"text\":\"销售订单\",\"type\":\"All\"}");
        JSONObject help = item(r, "Help");
        assertEquals(1, help.getIntValue("count"));
        assertEquals("销售订单的录入", help.getJSONArray("content").getJSONObject(0).getString("title"));
        // A text with no article gives no Catalog area at all, not an empty one.
        assertNull(area(execute("helpSearch", "{\"text\":\"没有这篇帮助\",\"type\":\"All\"}"), "Catalog"));

        // Switches the knowledge parameter off; the finally block sets it back to null so later
        // tests see the default.
        SystemParamServiceHelper.setParameter("knowledge_search", Boolean.FALSE);
        try {
            r = execute("helpSearch", "{\"text\":\"销售订单\",\"type\":\"All\"}");
        } finally {
            SystemParamServiceHelper.setParameter("knowledge_search", null);
        }
        // With the switch off the answer is a single response with neither key nor data.
        assertEquals(1, r.size());
        assertNull(r.getJSONObject(0).getString("key"));
        assertNull(r.getJSONObject(0).get("data"));
    }
}
