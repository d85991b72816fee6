// The start: does the host platform's part and no more (servers, database, settings, the sample user's context,
// the search page's view) and hands typed commands, one a line, to the module's own entry points.
package stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.ais.core.AisPrepareService;
import kd.bos.ais.core.AsyncSearcher;
import kd.bos.ais.core.ChatbotActionExecutor;
import kd.bos.ais.core.SearchActionExecutor;
import kd.bos.ais.core.db.AisParamManager;
import kd.bos.ais.core.searcher.EsDataToLowerCaseService;
import kd.bos.ais.core.searcher.EsDataTransfer;
import kd.bos.ais.core.searcher.NLPEsAccess;
import kd.bos.ais.core.sync.AisMenuTraceServiceImpl;
import kd.bos.ais.core.sync.DataCollectorFactory;
import kd.bos.ais.core.sync.EsPrepareData;
import kd.bos.ais.core.sync.IDataCollector;
import kd.bos.ais.core.sync.MenuClickLogService;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.chatbot.ChatbotActionEnum;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.EsUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.SimpleFormView;
import kd.bos.lang.Lang;
import kd.bos.msgjet.MsgSender;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AisHost {

    /** The sample bill entity and the fields its index documents carry. */
    private static final String BILL_ENTITY = "pm_purorder";
    private static final String BILL_FIELDS = "id,billno,billstatus,supplier,amount";

    private static EsNode es;
    private static NlpServer nlp;
    private static DataOneServer dataOne;
    private static SimpleFormView view;

    private AisHost() {
    }

    /** Starts the servers and sets up the host once per JVM; the tests call it too. */
    public static synchronized void boot() throws Exception {
        if (es != null) {
            return;
        }
        es = EsNode.launch();
        nlp = NlpServer.start();
        dataOne = DataOneServer.start();

        String esConfig = String.format("ip=127.0.0.1%nhttpport=%d%nport=%d%nshardsnumber=1%nreplicasnumber=0%n",
                es.httpPort(), es.transportPort());
        System.setProperty("elasticsearch.server.aisearch", esConfig);
        System.setProperty("elasticsearch.server.aisearch.act", esConfig);
        System.setProperty("portal.search.nlp.host", nlp.url());
        System.setProperty("ais.cloudapp.report.enable", "true");
        System.setProperty("ais.cloudapp.report.url", dataOne.url() + "report");
        System.setProperty("ais.cloudapp.tenantid", "sample_tenant");
        System.setProperty("ais.cloudapp.prodinstcode", "sample_prod");

        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(1001L);
        ctx.setUserName("演示用户");
        ctx.setUserOpenId("demo");
        ctx.setTenantId("sample_tenant");
        ctx.setTenantCode("sample_tenant");
        ctx.setAccountId("sample_account");
        ctx.setLang(Lang.zh_CN);
        ctx.setTraceId("sample-trace");
        ctx.setGlobalSessionId("sample-session");
        RequestContext.set(ctx);

        // The database loads its schema and sample rows on this first use.
        AisParamManager.insert("data_one_config",
                String.format("{\"url\":\"%sdataone\",\"ci\":\"sample_ci\",\"cs\":\"sample_cs\"}", dataOne.url()));
        indexBills();
        // The portal prepares the search when the user opens it; its sync runs in the module's pool.
        AisPrepareService.prepare();
        Map<String, Set<String>> synced = syncedPkids();
        List<String> numbers = new ArrayList<>(synced.keySet());
        for (int i = 0; i < 300 && !indexHolds(synced, NLPEsAccess.get(null).countByEntityNumber(numbers)); i++) {
            Thread.sleep(100);
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ais_search");
        view = new SimpleFormView(parameter);
    }

    /** What the preparation's sync puts into the index: its documents (one per pkid) per entity number. */
    private static Map<String, Set<String>> syncedPkids() {
        Map<String, Set<String>> ids = new HashMap<>();
        for (IDataCollector collector : DataCollectorFactory.get().getAllDataCollector()) {
            EsPrepareData data = collector.getToSaveData(0L, 0, collector.getTotal(0L));
            Set<String> pkids = ids.computeIfAbsent(collector.getEntityNumber(), k -> new HashSet<>());
            if (data.getRowData() != null) {
                data.getRowData().forEach(row -> pkids.add(String.valueOf(row.get(data.getIdKey()))));
            }
        }
        return ids;
    }

    private static boolean indexHolds(Map<String, Set<String>> synced, Map<String, Long> counts) {
        return synced.entrySet().stream().allMatch(e -> counts.getOrDefault(e.getKey(), 0L) >= e.getValue().size());
    }

    /** Puts the sample bills into the data index, lower-cased, as the host's data sync does. */
    private static void indexBills() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query(BILL_ENTITY, BILL_FIELDS, null)) {
            Map<String, Object> doc = new HashMap<>();
            String pkid = bill.getString("id");
            doc.put("esid", BILL_ENTITY + "_" + pkid);
            doc.put(DtsUtil.getEntityNameKey(), BILL_ENTITY);
            doc.put(DtsUtil.getESPkidKey(), pkid);
            for (String field : BILL_FIELDS.split(",")) {
                doc.put(DtsUtil.getTypeFieldName(field), EsUtil.toLowcase(bill.getString(field)));
            }
            rows.add(doc);
        }
        EsDataTransfer.get().transferToEs(rows, DtsUtil.getESPkidKey());
    }

    public static SimpleFormView view() {
        return view;
    }

    public static IPageCache pageCache() {
        return view.getPageCache();
    }

    public static DataOneServer dataOne() {
        return dataOne;
    }

    public static SearchActionEnum action(String number) {
        for (SearchActionEnum e : SearchActionEnum.values()) {
            if (e.getNumber().equalsIgnoreCase(number)) {
                return e;
            }
        }
        throw new IllegalArgumentException("unknown action: " + number);
    }

    /** Runs one command line and gives back its result. */
    public static Object run(String line) {
        String[] parts = line.trim().split("\\s+", 2);
        String command = parts[0];
        String rest = parts.length > 1 ? parts[1] : null;
        switch (command) {
            case "chatbot": {
                String[] chat = rest == null ? new String[]{""} : rest.split("\\s+", 2);
                ChatbotActionEnum chatAction = ChatbotActionEnum.fromName(chat[0]);
                if (chatAction == null) {
                    throw new IllegalArgumentException("unknown action: " + chat[0]);
                }
                return ChatbotActionExecutor.execute(view, chatAction,
                        chat.length > 1 ? chat[1] : null);
            }
            case "async": {
                String[] async = rest == null ? new String[]{""} : rest.split("\\s+", 2);
                SearchActionEnum action = action(async[0]);
                String json = async.length > 1 ? async[1] : null;
                AsyncSearcher.get().search(view, pageCache(),
                        () -> SearchActionExecutor.execute(view, pageCache(), action, json));
                return "started";
            }
            case "prepare":
                AisPrepareService.prepare();
                return "started";
            case "trace": {
                String[] ids = rest == null ? new String[0] : rest.split("\\s+");
                if (ids.length != 3) {
                    return "usage: trace <appId> <formId> <menuId>";
                }
                new AisMenuTraceServiceImpl().traceMenu("SCM_CLOUD", ids[0], ids[1], ids[2], true, null, null);
                return "traced";
            }
            case "lowercase":
                EsDataToLowerCaseService.toLowerCase();
                return "done";
            default:
                return SearchActionExecutor.execute(view, pageCache(), action(command), rest);
        }
    }

    public static void main(String[] args) throws Exception {
        boot();
        System.out.println("ready. commands: <action> [json], chatbot <action> [args], async <action> [json], "
                + "prepare, trace <appId> <formId> <menuId>, lowercase, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        int seen = 0;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            if ("quit".equals(line.trim())) {
                break;
            }
            try {
                print("result", run(line));
            } catch (Exception e) {
                print("error", String.valueOf(e));
            }
            // What goes through the module's queues arrives a moment later: wait for it, at most 10 s.
            String command = line.trim().split("\\s+")[0];
            int before = seen;
            for (int i = 0; i < 100 && !arrived(command, line, before); i++) {
                Thread.sleep(100);
            }
            print("view", view.getActions());
            print("sent", MsgSender.getSent());
            List<DataOneServer.Received> received = dataOne.received();
            print("received", received.subList(seen, received.size()));
            seen = received.size();
            view.clearActions();
            MsgSender.clearSent();
        }
        nlp.close();
        dataOne.close();
        es.close();
        System.exit(0);
    }

    private static boolean arrived(String command, String line, int received) {
        switch (command) {
            case "async":
                return !MsgSender.getSent().isEmpty();
            case "dataOne":
                List<DataOneServer.Received> all = dataOne.received();
                return all.subList(received, all.size()).stream().anyMatch(e -> e.path.endsWith("dataone"));
            case "trace":
                String menuId = line.trim().substring(line.trim().lastIndexOf(' ') + 1);
                return MenuClickLogService.getLastMenu(RequestContext.get(), 20).stream()
                        .anyMatch(e -> menuId.equals(e.getMenuId()));
            default:
                return true;
        }
    }

    private static void print(String label, Object value) {
        System.out.println(label + ": " + JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect));
    }
}
