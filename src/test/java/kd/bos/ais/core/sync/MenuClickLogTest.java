/*
 * Tests that menu clicks traced through AisMenuTraceServiceImpl feed the lastMenu search action
 * and the auto-activation of entity configs. Each test writes rows into metadata tables on
 * DBRoute.meta, calls traceMenu, then polls with Polling.until because the effect shows up after
 * traceMenu returns. The rows are deleted in finally blocks. AisHost.boot() runs once before the
 * tests, and the helpers reach the view, page cache and actions through AisHost.
 */
package kd.bos.ais.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.ais.core.Polling;
import kd.bos.ais.core.SearchActionExecutor;
import kd.bos.ais.core.db.CacheManager;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import stub.AisHost;

public class MenuClickLogTest {

    @BeforeClass
    public static void boot() throws Exception {
        AisHost.boot();
    }

    /** A traced click goes to the click index; lastMenu lists that menu first and showAppMenu opens it. */
    @Test
    public void traceThenLastMenu() throws Exception {
        // Two menus with different names let the test tell the recorded click apart from the
        // failed one.
        insertMenu("TSYNC_CLICK_MENU", "星辰点击");
        insertMenu("TSYNC_FAIL_MENU", "星辰失败");
        try {
            AisMenuTraceServiceImpl trace = new AisMenuTraceServiceImpl();
            // The failed open (false, code 500, with a message) is traced before the successful
            // one, and the check after polling makes sure it shows up nowhere in the list.
            trace.traceMenu("SCM_CLOUD", "APP_PM", "pm_purreport", "TSYNC_FAIL_MENU", false, "500", "打开失败");
            trace.traceMenu("SCM_CLOUD", "APP_PM", "pm_purreport", "TSYNC_CLICK_MENU", true, null, null);

            // Polling.until returns whether the condition came true in time; the newest click is
            // expected as the first menu.
            assertTrue("点击日志未写入", Polling.until(() -> {
                List<SearchThumbnail> menus = lastMenu();
                return !menus.isEmpty() && "星辰点击".equals(menus.get(0).getTitle());
            }));
            List<SearchThumbnail> menus = lastMenu();
            assertFalse("失败的打开不应记录", menus.stream().anyMatch(t -> "星辰失败".equals(t.getTitle())));
            assertEquals("showAppMenu", menus.get(0).getAction().getKey());

            // Clearing the recorded actions first means the check below sees only what showAppMenu
            // produced.
            AisHost.view().clearActions();
            SearchActionExecutor.execute(AisHost.view(), AisHost.pageCache(), AisHost.action("showAppMenu"),
                    (String) menus.get(0).getAction().getArgs());
            List<String> actions = AisHost.view().getActions();
            // The openApp action must carry the clicked menu id and the app number pm, the FAPPID
            // that insertMenu wrote.
            assertTrue(actions.toString(), actions.stream().anyMatch(a -> a.startsWith("openApp")
                    && a.contains("\"menuId\":\"TSYNC_CLICK_MENU\"") && a.contains("\"appNumber\":\"pm\"")));
        } finally {
            // Deleting in finally keeps these menus out of later tests even when an assertion
            // fails.
            deleteMenu("TSYNC_CLICK_MENU");
            deleteMenu("TSYNC_FAIL_MENU");
        }
    }

    /** The first opened form of an entity waiting for auto-activation activates and enables its config. */
    @Test
    public void clickAutoActivatesEntityConfig() throws Exception {
        // A form design in app pm with number tsync_auto, the entity that both the config below
        // and the traced click refer to.
        sql("INSERT INTO T_META_FORMDESIGN (FID, FNUMBER, FNAME, FMODELTYPE, FBASEDATAFIELD, FINHERITPATH, FLISTFORMID, "
                + "FBIZAPPNUMBER) VALUES (?,?,?,?,?,?,?,?)", "FORM_TSYNC_AUTO", "tsync_auto", "自动启用单", "bill", " ", " ",
                "bos_list", "pm");
        // Config 880201 starts with fenable and fautoActivate both false, and the test expects
        // both to become true.
        sql("INSERT INTO ais_entity_cfg (fid, fentitynumber, fentityfield, fenable, fstatus, fdtsid, fautoActivate, "
                + "fmodifytime, flastsynctime) VALUES (?,?,?,?,?,?,?,CURRENT_TIMESTAMP,?)", 880201L, "tsync_auto",
                "billno", false, "0", 0L, false, 0L);
        try {
            // The pending set is cached 600 s; let that time pass.
            CacheManager.get().getLocalMemoryCache(RequestContext.get().getAccountId(), "ais_cfg_activate", true, 600, 1)
                    .put("ais_cfg_activate", null);

            // A successful open of tsync_auto is the event that should trigger the activation.
            new AisMenuTraceServiceImpl().traceMenu("SCM_CLOUD", "APP_PM", "tsync_auto", "TSYNC_AUTO_MENU", true, null, null);

            // The poll result is ignored; if the state never reaches true/true, the assertion
            // after it reports the actual state.
            Polling.until(() -> "true/true".equals(activeState()));
            assertEquals("autoActivate/enable", "true/true", activeState());
        } finally {
            sql("DELETE FROM ais_entity_cfg WHERE fid=?", 880201L);
            sql("DELETE FROM T_META_FORMDESIGN WHERE FID=?", "FORM_TSYNC_AUTO");
        }
    }

    // ---------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static List<SearchThumbnail> lastMenu() {
        // lastMenu returns a list of SearchResponse, and the menus are the data of the first
        // response.
        List<SearchResponse> result = (List<SearchResponse>) SearchActionExecutor.execute(AisHost.view(),
                AisHost.pageCache(), AisHost.action("lastMenu"), null);
        return (List<SearchThumbnail>) result.get(0).getData();
    }

    private static String activeState() {
        // Gives the config state as autoActivate/enable, for example true/true, or null when row
        // 880201 is absent.
        return DB.query(DBRoute.meta, "SELECT fautoActivate, fenable FROM ais_entity_cfg WHERE fid=?",
                new Object[]{880201L}, rs -> rs.next() ? rs.getBoolean(1) + "/" + rs.getBoolean(2) : null);
    }

    private static void insertMenu(String id, String name) {
        // Each menu opens pm_purreport under parent APP_PM in app pm; the _L row holds the zh_CN
        // name that lastMenu shows as the title.
        sql("INSERT INTO T_META_MENURUNTIME (FID, FAPPID, FPARENTID, FFORMID, FPARAMTYPE, FPARAMS) VALUES (?,?,?,?,?,?)",
                id, "pm", "APP_PM", "pm_purreport", "FormShowParameter", "");
        sql("INSERT INTO T_META_MENURUNTIME_L (FPKID, FID, FLOCALEID, FNAME) VALUES (?,?,?,?)", id + "_L1", id, "zh_CN", name);
    }

    private static void deleteMenu(String id) {
        sql("DELETE FROM T_META_MENURUNTIME_L WHERE FID=?", id);
        sql("DELETE FROM T_META_MENURUNTIME WHERE FID=?", id);
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.meta, sql, params);
    }
}
