/*
 * Exercises the search preparation path against a booted host. boot inserts a throwaway app into
 * the meta database, with two locale rows and one list menu, and cleanUp deletes those rows after
 * all tests. The tests drive AisPrepareService.prepare, EsDataToLowerCaseService.toLowerCase and
 * the two data collectors. They check the outcome through fastResult searches, direct
 * meta-database queries and the collectors' rows. Index writes can land after the call returns, so
 * index assertions go through Polling.until instead of reading once. The preparation lock, keyed
 * by tenant and account, is probed by trying to take it from a second DLock.
 */
package kd.bos.ais.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.ais.core.db.CacheManager;
import kd.bos.ais.core.searcher.EsDataToLowerCaseService;
import kd.bos.ais.core.sync.AppDataCollector;
import kd.bos.ais.core.sync.AppMenuDataCollector;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.searcher.AppMenuTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import stub.AisHost;

/**
 * All tests share the class-level fixture rows, so any test may find the throwaway app in the
 * index, the collectors or the search results.
 */
public class PrepareTest {

    /** An app of this test only, in two locales, with one list menu of a bill form. */
    private static final String APP = "TSYNC_APP";
    /**
     * APP is the rows' FID and APP_NUMBER goes into their FAPPID. The locale rows are joined and
     * deleted by the number, the other rows by the id.
     */
    private static final String APP_NUMBER = "tsyncapp";
    private static final String APP_NAME = "星河仓储";
    private static final String MENU = "TSYNC_MENU";

    @BeforeClass
    public static void boot() throws Exception {
        // Runs before any insert; every statement after it goes through DB on the meta route.
        AisHost.boot();
        sql("INSERT INTO T_META_BIZAPP (FID, FNUMBER, FBIZCLOUDID) VALUES (?,?,?)", APP, APP_NUMBER, "SCM_CLOUD");
        // The runtime row shares its FID with the business app and carries the app number in
        // FAPPID, the column the locale rows below use as well.
        sql("INSERT INTO T_META_APPRUNTIME (FID, FAPPID, FCLOUDID, FIMAGE, FMAINFORMTYPE, FHOMEURL, FHOMEID, FHOMENUM) "
                + "VALUES (?,?,?,?,?,?,?,?)", APP, APP_NUMBER, "SCM_CLOUD", "/icons/pm.png", "0", " ", "FORM_PM_HOME", "pm_apphome");
        // Two locale rows for one app, so the app collector reports two rows for it, as
        // collectorsRows expects. The English name is stored mixed case and comes back
        // lower-cased.
        sql("INSERT INTO T_META_APPRUNTIME_L (FPKID, FAPPID, FLOCALEID, FNAME, FDESCRIPTION) VALUES (?,?,?,?,?)",
                APP + "_L1", APP_NUMBER, "zh_CN", APP_NAME, "入库");
        sql("INSERT INTO T_META_APPRUNTIME_L (FPKID, FAPPID, FLOCALEID, FNAME, FDESCRIPTION) VALUES (?,?,?,?,?)",
                APP + "_L2", APP_NUMBER, "en_US", "Galaxy Storage", "Inbound");
        // The menu's parent is the app's FID. Its FFORMID is bos_list, but the bill form sits in
        // the JSON params; collectorsRows expects "tsync_bill" as the menu's formNumber.
        sql("INSERT INTO T_META_MENURUNTIME (FID, FAPPID, FPARENTID, FFORMID, FPARAMTYPE, FPARAMS) VALUES (?,?,?,?,?,?)",
                MENU, APP_NUMBER, APP, "bos_list", "ListShowParameter", "{\"billFormId\":\"tsync_bill\",\"formId\":\"bos_list\"}");
        // Only a zh_CN name is given, and that name is the text the prepare test searches for.
        sql("INSERT INTO T_META_MENURUNTIME_L (FPKID, FID, FLOCALEID, FNAME) VALUES (?,?,?,?)",
                MENU + "_L1", MENU, "zh_CN", "星河入库");
    }

    @AfterClass
    public static void cleanUp() {
        // Deletes run child rows first: menu locale rows, the menu, app locale rows, the runtime
        // row, and the business app last.
        sql("DELETE FROM T_META_MENURUNTIME_L WHERE FID=?", MENU);
        sql("DELETE FROM T_META_MENURUNTIME WHERE FID=?", MENU);
        // Keyed by APP_NUMBER because the locale rows hold the number, not the FID, in FAPPID.
        sql("DELETE FROM T_META_APPRUNTIME_L WHERE FAPPID=?", APP_NUMBER);
        sql("DELETE FROM T_META_APPRUNTIME WHERE FID=?", APP);
        sql("DELETE FROM T_META_BIZAPP WHERE FID=?", APP);
    }

    /** prepare syncs the apps and menus into the index: an app so far only in the database is then found. */
    @Test
    public void prepareSyncsNewAppIntoIndex() throws Exception {
        // The app-sync cache key is per account; the same account id goes into the lock path
        // below.
        String key = "ais.es.app.sync." + RequestContext.get().getAccountId();
        // Tenant and account id together name the preparation lock, so this path must match the
        // one prepare takes for the current request context.
        String lockKey = String.format("sys/ais/ais-prepare/%s_%s", RequestContext.get().getTenantId(),
                RequestContext.get().getAccountId());
        // Let a preparation still running finish (the lock is released last), then let ten minutes pass.
        assertTrue("锁未释放", Polling.until(() -> lockIsFree(lockKey)));
        // Drops this account's sync entry from the app cache before prepare runs.
        CacheManager.get().getAppCache().remove(key);

        // prepare returns while the tenant-level steps still run; the lock check right after it
        // depends on that.
        AisPrepareService.prepare();
        // The tenant-level steps keep the lock while they run, so a second prepare only warms the user's cache.
        assertFalse("锁在租户级准备结束前已释放", lockIsFree(lockKey));

        // Polls because the new app reaches the index after prepare returns. fastResult searches
        // by the zh_CN name and findTitle keeps only an exact title match.
        assertTrue("新应用未同步到索引", Polling.until(() -> findTitle(fastResult(APP_NAME), APP_NAME) != null));
        // The lock must come free once the tenant steps end; a lock that stays held fails the test
        // here rather than in the menu check.
        assertTrue("锁未释放", Polling.until(() -> lockIsFree(lockKey)));
        SearchThumbnail app = findTitle(fastResult(APP_NAME), APP_NAME);
        assertEquals("showApp", app.getAction().getKey());
        // The showApp action's args are the app's FID (APP), not its number.
        assertEquals(APP, app.getAction().getArgs());
        assertTrue("新菜单未同步到索引", Polling.until(() -> findTitle(fastResult("星河入库"), "星河入库") != null));
        SearchThumbnail menu = findTitle(fastResult("星河入库"), "星河入库");
        assertEquals("showAppMenu", menu.getAction().getKey());
    }

    /**
     * Returns true only if a fresh DLock could take the key at that moment; the try-with-resources
     * closes the probe's DLock on return.
     */
    private static boolean lockIsFree(String lockKey) {
        try (DLock other = DLock.create(lockKey)) {
            return other.tryLock();
        }
    }

    /** The start's prepare tags the portal's data sync config (untagged in the sample) with the search's business type. */
    @Test
    public void prepareTagsDataSyncConfig() throws Exception {
        // Polls data_sync_config row 4101 until its business type reads "aisearch", because the
        // prepare run at start-up may still be tagging it.
        assertTrue(Polling.until(() -> "aisearch".equals(businessType(4101L))));
    }

    /** lowercase rebuilds the enabled entities' index once and records it; a second call does nothing. */
    @Test
    public void lowercaseRebuildsOnce() {
        // Keeps the original flastsynctime so the finally block can restore it whatever the
        // assertions do. row4001 gives {sync time as long, modify time}.
        Object lastSync = row4001()[0];
        try {
            Timestamp modifiedBefore = (Timestamp) row4001()[1];
            // The marker value 777 makes a reset to 0 by the lowercase run distinguishable from no
            // change at all.
            sql("UPDATE ais_entity_cfg SET flastsynctime=? WHERE fid=?", 777L, 4001L);
            // The expected outcome depends on this: if an es_lower_process row already exists,
            // toLowerCase must leave the config row alone.
            boolean processedBefore = paramCount() > 0;

            EsDataToLowerCaseService.toLowerCase();

            // Whichever branch applies, exactly one marker row exists afterwards.
            assertEquals(1, paramCount());
            Object[] after = row4001();
            if (!processedBefore) {
                // This call ran it: the config's sync time is cleared and its modify time moved on.
                assertEquals(0L, ((Number) after[0]).longValue());
                // A real rebuild must also move fmodifytime strictly past the value read before
                // the call.
                assertTrue(((Timestamp) after[1]).after(modifiedBefore));
            } else {
                // The marker was already there, so the sync time set above is untouched.
                assertEquals(777L, ((Number) after[0]).longValue());
            }

            // Resets the marker and reads the modify time, so the second call can be shown to
            // change neither column.
            sql("UPDATE ais_entity_cfg SET flastsynctime=? WHERE fid=?", 777L, 4001L);
            Timestamp modifiedOnce = (Timestamp) row4001()[1];
            EsDataToLowerCaseService.toLowerCase();
            assertEquals(777L, ((Number) row4001()[0]).longValue());
            // An equal timestamp shows the row was not rewritten, and a count still at 1 shows no
            // second marker row was added.
            assertEquals(modifiedOnce, row4001()[1]);
            assertEquals(1, paramCount());
        } finally {
            // Writes back the saved value; row4001 reads it with getLong, so a NULL column comes
            // back as 0.
            sql("UPDATE ais_entity_cfg SET flastsynctime=? WHERE fid=?", lastSync, 4001L);
        }
    }

    /** The collectors' rows: one per app locale, TOP n,m paging, a list menu's bill form from its parameters. */
    @Test
    public void collectorsRows() {
        AppDataCollector apps = new AppDataCollector();
        // The total is used as the page size so the next call fetches every row in one page; the
        // row count must equal it.
        int total = apps.getTotal(0L);
        List<Map<String, Object>> all = apps.getToSaveData(0L, 0, total).getRowData();
        assertEquals(total, all.size());

        Map<Object, Object> mine = new HashMap<>();
        for (Map<String, Object> row : all) {
            // Rows carry the app FID as pkid and one row per locale, so this app adds one entry
            // per localeid to mine.
            if (APP.equals(row.get("pkid"))) {
                mine.put(row.get("localeid"), row.get("name"));
                assertEquals(APP_NUMBER, row.get("appNumber"));
            }
        }
        assertEquals(2, mine.size());
        assertEquals(APP_NAME, mine.get("zh_CN"));
        // The stored "Galaxy Storage" comes back as "galaxy storage"; the zh_CN name has no letter
        // case and is unchanged.
        assertEquals("galaxy storage", mine.get("en_US"));

        // TOP size,offset: pages of two rows put together give every row once.
        assertEquals(2, apps.getToSaveData(0L, 0, 2).getRowData().size());
        // Asking for 5 rows at offset total-1 gives only the single last row.
        assertEquals(1, apps.getToSaveData(0L, total - 1, 5).getRowData().size());
        List<String> paged = new ArrayList<>();
        // Pages of two: with a total of 7, offsets 0, 2, 4 and 6 give 2+2+2+1 rows.
        for (int offset = 0; offset < total; offset += 2) {
            apps.getToSaveData(0L, offset, 2).getRowData().forEach(r -> paged.add(r.get("pkid") + "/" + r.get("localeid")));
        }
        List<String> whole = new ArrayList<>();
        all.forEach(r -> whole.add(r.get("pkid") + "/" + r.get("localeid")));
        // Equal sets show the same rows came back. Equal sizes then rule out a row showing up on
        // two pages, which the sets alone would hide.
        assertEquals(new TreeSet<>(whole), new TreeSet<>(paged));
        assertEquals(whole.size(), paged.size());

        AppMenuDataCollector menus = new AppMenuDataCollector();
        Map<Object, Map<String, Object>> byId = new HashMap<>();
        // Indexes menu rows by pkid; a repeated pkid would overwrite the earlier row.
        menus.getToSaveData(0L, 0, menus.getTotal(0L)).getRowData().forEach(r -> byId.put(r.get("pkid"), r));
        // formNumber comes from billFormId in the menu's params, not from FFORMID (bos_list).
        assertEquals("tsync_bill", byId.get(MENU).get("formNumber"));
        assertEquals(AppMenuTypeEnum.DEV.getType(), byId.get(MENU).get("type"));
        // A sample menu is checked as well, so the collector is tested on data other than the
        // fixture's.
        assertEquals("pm_purreport", byId.get("MENU_PM_REPORT").get("formNumber"));
    }

    // ---------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static List<SearchThumbnail> fastResult(String text) {
        String args = String.format("{\"text\":\"%s\",\"type\":\"All\"}", text);
        // Only the first response's data is read, as the list of fast-result thumbnails.
        List<SearchResponse> result = (List<SearchResponse>) SearchActionExecutor.execute(AisHost.view(),
                AisHost.pageCache(), AisHost.action("fastResult"), args);
        return (List<SearchThumbnail>) result.get(0).getData();
    }

    private static SearchThumbnail findTitle(List<SearchThumbnail> list, String title) {
        // First thumbnail whose title equals the text exactly, or null; the polling conditions
        // test for null.
        return list.stream().filter(t -> title.equals(t.getTitle())).findFirst().orElse(null);
    }

    private static String businessType(long id) {
        // Null when the row is missing, which keeps the polled condition false instead of
        // throwing.
        return DB.query(DBRoute.meta, "SELECT fbusinesstype FROM data_sync_config WHERE fid=?", new Object[]{id},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    private static Object[] row4001() {
        // Returns null if row 4001 is missing, and the callers would then fail on indexing.
        return DB.query(DBRoute.meta, "SELECT flastsynctime, fmodifytime FROM ais_entity_cfg WHERE fid=?",
                new Object[]{4001L}, rs -> rs.next() ? new Object[]{rs.getLong(1), rs.getTimestamp(2)} : null);
    }

    private static int paramCount() {
        // Counts the es_lower_process marker rows; 0 if the query gives no row.
        return DB.query(DBRoute.meta, "SELECT count(1) FROM t_ais_param WHERE fkey=?", new Object[]{"es_lower_process"},
                rs -> rs.next() ? rs.getInt(1) : 0);
    }

    private static void sql(String sql, Object... params) {
        // Every fixture statement runs on the meta route.
        DB.execute(DBRoute.meta, sql, params);
    }
}
