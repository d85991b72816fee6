/*
 * Checks entity-configuration logic through the module code that calls it, against the meta
 * database the host boots. SearchEntityConfigCache and DtsManager normalise comma-joined field
 * lists, and RerankService, SearchTypeManager and the ES searchers match rows by key and order
 * them. EntityConfigProxy.upgrade and enable update the config row, its DTS row and the searchable
 * cache together, and later steps of enableEntityConfig depend on the state earlier steps leave.
 * Rows each test creates are removed in finally blocks, and the row and column helpers build and
 * read the maps used in the ordering checks.
 */
package kd.bos.ais.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.ais.core.db.DtsManager;
import kd.bos.ais.core.db.SearchEntityConfigCache;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.core.searcher.RerankService;
import kd.bos.ais.core.searcher.impl.ESDomainSearcherFactory;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.searcher.QueryResult;
import kd.bos.ais.model.searcher.SearchTypeBO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import stub.AisHost;

/**
 * 实体字段的拆分/拼接、按值查找与排序、启用搜索实体配置，经由调用它们的模块代码测试。
 */
public class EntityConfigTest {

    /**
     * Columns loaded for the config rows handed to EntityConfigProxy.enable through query.
     */
    private static final String CFG_FIELDS = "id,dtsid,entitynumber,modifytime,enable,status";

    @BeforeClass
    public static void boot() throws Exception {
        AisHost.boot();
    }

    @Test
    public void entityFieldPackedAndUnpackedByCacheAndDts() {
        // 缓存里的字段串：去空白、去空项、去重，保持顺序
        String entity = "ut_cfgtest_fields";
        SearchEntityConfigCache.updateEntityFieldCache(entity, " billno, supplier,,billno , ,amount ");
        // Trace: " billno, supplier,,billno , ,amount " splits into billno, supplier, "", billno,
        // "", amount after trimming, and ends as [billno, supplier, amount].
        assertEquals(Arrays.asList("billno", "supplier", "amount"), SearchEntityConfigCache.getEntityField(entity));
        // 没有配置行：null 字段串得到空列表
        assertTrue(SearchEntityConfigCache.getEntityField("ut_cfgtest_nofield").isEmpty());

        // 数据同步配置：拆开、引用字段取根属性、再拼回
        List<Object> dtsIds = new ArrayList<>();
        try {
            // " billno, supplier.name,,billno ,amount" must end as exactly three fields.
            // supplier.name is cut to supplier and the repeated billno is dropped; the order of
            // the packed string is not checked, only the set.
            DynamicObject dts = DtsManager.justInsert(entity, " billno, supplier.name,,billno ,amount", true);
            // Each id is recorded right after insert, so finally deletes it even when a later
            // assertion fails.
            dtsIds.add(dts.get("id"));
            String packed = dts.getString("entityfields");
            List<String> parts = Arrays.asList(packed.split(","));
            assertEquals(packed, 3, parts.size());
            assertEquals(new HashSet<>(Arrays.asList("billno", "supplier", "amount")), new HashSet<>(parts));
            // Querying by entity number returns the single row, and the stored string equals the
            // packed value insert returned.
            DynamicObjectCollection saved = DtsManager.query(new String[]{entity}, "id,entityfields");
            assertEquals(1, saved.size());
            assertEquals(packed, saved.get(0).getString("entityfields"));

            DynamicObject empty = DtsManager.justInsert("ut_cfgtest_nofield", null, false);
            dtsIds.add(empty.get("id"));
            // A null field list is stored as the empty string, not null.
            assertEquals("", empty.getString("entityfields"));
        } finally {
            DtsManager.delete(dtsIds.toArray());
        }
    }

    @Test
    public void findByValueAndOrderThroughSearchers() {
        // rerank：按orderList找分组里的行，数值id与字符串id对得上，找不到的丢掉，同id不同实体不混
        List<Map<String, Object>> orderList = Arrays.asList(
                row("entityname", "pm_purorder", "pkid", 3002L),
                row("entityname", "pm_purorder", "pkid", 9999L),
                row("entityname", "ut_cfgtest_other", "pkid", "3001"),
                row("entityname", "pm_purorder", "pkid", 3001L));
        // pkids are strings in the pm_purorder group but a Long in the other group, the reverse of
        // orderList, so matching must compare values across types.
        Map<Object, List<Map<String, Object>>> group = new HashMap<>();
        group.put("pm_purorder", new ArrayList<>(Arrays.asList(
                row("pkid", "3001", "billno", "PO-0001"), row("pkid", "3002", "billno", "PO-0002"))));
        group.put("ut_cfgtest_other", new ArrayList<>(Collections.singletonList(row("pkid", 3001L, "billno", "X-1"))));
        QueryResult qr = new QueryResult();
        qr.setOrderList(orderList);
        qr.setGroup(group);
        // Trace: pm 3002 gives PO-0002; pm 9999 is not in its group and is dropped; other "3001"
        // gives X-1, not PO-0001; pm 3001 gives PO-0001.
        List<Map<String, Object>> reranked = RerankService.rerank("采购订单", qr);
        assertEquals(Arrays.asList("PO-0002", "X-1", "PO-0001"), column(reranked, "billno"));
        // The output row carries entityname, here from the other entity, even though its group row
        // had none.
        assertEquals("ut_cfgtest_other", reranked.get(1).get("entityname"));

        // 按实体编号找可搜索表单：有权限的找到，没有的为空
        List<SearchTypeBO> types = SearchTypeManager.get().getToSearchType("pm_purorder");
        assertEquals(1, types.size());
        assertEquals("pm_purorder", types.get(0).getNumber());
        // A number with no searchable form gives an empty list rather than null.
        assertTrue(SearchTypeManager.get().getToSearchType("ut_cfgtest_none").isEmpty());
        assertEquals("pm_purorder", SearchTypeManager.get().findSearchTypeByNumber(types, "pm_purorder").getNumber());
        // findSearchTypeByNumber answers null when no type in the list has that number.
        assertNull(SearchTypeManager.get().findSearchTypeByNumber(types, "ut_cfgtest_none"));

        // 应用：数据库查出的行按ES命中的顺序排，两种顺序都要对
        String app = SearchTypeEnum.App.getNumber();
        // The same two app rows are passed in both orders, and each result must keep the order it
        // was given, so the postprocess does not impose a fixed order of its own.
        List<Map<String, Object>> smFirst = ESDomainSearcherFactory.get().getSearcher(app).fastResultPostprocess(
                null, null, new ArrayList<>(Arrays.asList(row("pkid", "APP_SM"), row("pkid", "APP_PM"))));
        assertEquals(Arrays.asList("APP_SM", "APP_PM"), column(smFirst, "pkid"));
        List<Map<String, Object>> pmFirst = ESDomainSearcherFactory.get().getSearcher(app).fastResultPostprocess(
                null, null, new ArrayList<>(Arrays.asList(row("pkid", "APP_PM"), row("pkid", "APP_SM"))));
        assertEquals(Arrays.asList("APP_PM", "APP_SM"), column(pmFirst, "pkid"));

        // 卡片：命中里没有当前语言的名字，卡片照样给出，名字为空
        List<Map<String, Object>> cards = ESDomainSearcherFactory.get().getSearcher(SearchTypeEnum.MPQingCard.getNumber())
                .fastResultPostprocess(null, null, new ArrayList<>(Collections.singletonList(row("pkid", "5101"))));
        // Card 5101 still comes back, with name set to "" rather than left out.
        assertEquals(Collections.singletonList(""), column(cards, "name"));
    }

    @Test
    public void enableEntityConfig() {
        String entity = "ut_cfgtest_enable";
        // A fresh generated id keeps this config row from clashing with existing ones.
        long cfgId = DB.genLongId("ais_entity_cfg");
        // The row starts disabled, with status "2", fields billno,amount and dtsid 0, meaning no
        // DTS row is linked yet.
        DB.execute(DBRoute.meta, "INSERT INTO ais_entity_cfg (fid, fentitynumber, fentityfield, fenable, fstatus, fdtsid) "
                + "VALUES (?, ?, ?, ?, ?, ?)", new Object[]{cfgId, entity, "billno,amount", false, "2", 0L});
        Object dtsId = null;
        try {
            // An unknown entity number yields null rather than throwing.
            assertNull(EntityConfigProxy.queryByEntityNumber("ut_cfgtest_none", "id"));
            // 升级：补上数据同步配置并回写dtsid
            EntityConfigProxy.upgrade();
            DynamicObjectCollection dtsRows = DtsManager.query(new String[]{entity}, "id,enable,entityfields");
            assertEquals(1, dtsRows.size());
            dtsId = dtsRows.get(0).get("id");
            assertFalse(dtsRows.get(0).getBoolean("enable"));
            DynamicObject cfg = EntityConfigProxy.queryByEntityNumber(entity, "id,dtsid,modifytime");
            assertEquals(String.valueOf(dtsId), String.valueOf(cfg.get("dtsid")));
            assertNull(cfg.get("modifytime"));
            assertFalse(SearchEntityConfigCache.isAllEntitySupportNLPSearchInCache(Collections.singletonList(entity)));

            // 启用：行、数据同步配置、可搜索缓存都变
            EntityConfigProxy.enable(query(entity), true);
            cfg = EntityConfigProxy.queryByEntityNumber(entity, "id,enable,modifytime");
            assertTrue(cfg.getBoolean("enable"));
            assertNotNull(cfg.get("modifytime"));
            assertTrue(dtsEnable(dtsId));
            assertTrue(SearchEntityConfigCache.isAllEntitySupportNLPSearchInCache(Collections.singletonList(entity)));
            assertTrue(SearchTypeManager.get().isSearchable(entity));

            // 停用
            EntityConfigProxy.enable(query(entity), false);
            assertFalse(EntityConfigProxy.queryByEntityNumber(entity, "id,enable").getBoolean("enable"));
            assertFalse(dtsEnable(dtsId));
            assertFalse(SearchEntityConfigCache.isAllEntitySupportNLPSearchInCache(Collections.singletonList(entity)));

            // 未同步完成的实体启用后仍不可搜索
            DB.execute(DBRoute.meta, "UPDATE ais_entity_cfg SET fstatus = ? WHERE fid = ?", new Object[]{"1", cfgId});
            EntityConfigProxy.enable(query(entity), true);
            assertTrue(EntityConfigProxy.queryByEntityNumber(entity, "id,enable").getBoolean("enable"));
            assertTrue(dtsEnable(dtsId));
            assertFalse(SearchEntityConfigCache.isAllEntitySupportNLPSearchInCache(Collections.singletonList(entity)));

            // 改字段并启用：只减少字段时最近同步时间记为现在；增加字段则不动，之后全量同步
            long dtsPk = ((Number) dtsId).longValue();
            // billno,amount narrowed to billno updates one row and stamps lastsynctime with a
            // positive time.
            assertEquals(1, DtsManager.updateEntityField(dtsPk, "billno", true));
            assertTrue(lastSyncTime(entity) > 0);
            // Reset to 0, so the next step can show whether lastsynctime was touched.
            DB.execute(DBRoute.meta, "UPDATE ais_entity_cfg SET flastsynctime = 0 WHERE fid = ?", new Object[]{cfgId});
            // billno,supplier adds a field, so lastsynctime must stay 0.
            assertEquals(1, DtsManager.updateEntityField(dtsPk, "billno,supplier", true));
            assertEquals(0L, lastSyncTime(entity));
        } finally {
            DB.execute(DBRoute.meta, "DELETE FROM ais_entity_cfg WHERE fid = ?", new Object[]{cfgId});
            if (dtsId != null) {
                DtsManager.delete(new Object[]{dtsId});
            }
            // The searchable cache is in memory and outlives the deleted rows, so it is reset
            // explicitly.
            SearchEntityConfigCache.updateEntitySearchableCache(entity, false);
        }
    }

    private static DynamicObjectCollection query(String entity) {
        // The list form of queryByEntityNumber returns a collection; the single-entity form used
        // elsewhere returns one object or null.
        return EntityConfigProxy.queryByEntityNumber(Collections.singletonList(entity),
                CFG_FIELDS, null);
    }

    private static long lastSyncTime(String entity) {
        // Read through Number, so the value works whether the column comes back as an Integer or a
        // Long.
        return ((Number) EntityConfigProxy.queryByEntityNumber(entity, "id,lastsynctime").get("lastsynctime")).longValue();
    }

    private static boolean dtsEnable(Object dtsId) {
        return DtsManager.queryByPk(new Object[]{dtsId}, "id,enable").get(0).getBoolean("enable");
    }

    /**
     * Takes alternating key/value pairs with String keys; an odd count fails at kv[i + 1].
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Values of key in row order, with null where a row lacks it.
     */
    private static List<Object> column(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(m -> m.get(key)).collect(Collectors.toList());
    }
}
