/*
 * Writes rows into an Elasticsearch data index and deletes documents by entity number.
 * transferToEs turns each row into an upsert keyed by its "esid" value, sends all of them in one
 * bulk request and logs the last item failure and the time taken. The short overload takes index,
 * type and client from the shared NLPEsAccess and uses immediate refresh. deleteByEntityNumber
 * runs a delete-by-query over the same index. Failures are logged, not thrown.
 */
package kd.bos.ais.core.searcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ais.util.DtsUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;

/**
 * esdata transfer.
 */
public class EsDataTransfer {
    private static Log log = LogFactory.getLog(EsDataTransfer.class);

    /**
     * Holder idiom: the instance is built lazily on the first get() call.
     */
    private static class Holder {
        private static EsDataTransfer instance = new EsDataTransfer();
    }

    public static EsDataTransfer get() {
        return Holder.instance;
    }

    private static final String RETRY_ON_CONFLICT_KEY = "dts.fulltext.retryonconflict";

    private static final String ERROR_MSG = "ais--snyc to es error. ";

    public void transferToEs(List<Map<String, Object>> rowList, final String idKey,
                            String index, String type, RestHighLevelClient client) {
        transferToEs(rowList, idKey, index, type, client, WriteRequest.RefreshPolicy.IMMEDIATE);
    }

    public void transferToEs(List<Map<String, Object>> rowList, final String idKey,
                             String index, String type, RestHighLevelClient client,
                             WriteRequest.RefreshPolicy policy) {
        long start = System.currentTimeMillis();
        // The retry count comes from the system property, default 5. A non-numeric value throws
        // NumberFormatException before any request is built.
        int retryOnConflict = Integer
                .parseInt(System.getProperty(RETRY_ON_CONFLICT_KEY, "5"));
        BulkRequest req = new BulkRequest();
        req.setRefreshPolicy(policy);
        Map<String, String> keyMap = new HashMap<>(4);
        for (Map<String, Object> map : rowList) {
            String dbId = (String) map.get(idKey);
            //use esid as document id.
            String esid = (String) map.remove("esid");
            keyMap.put(esid, dbId);

            IndexRequest indexRequest = new IndexRequest(index, type, esid).source(map);
            // doc and upsert carry the same source: an existing document gets the row's fields
            // merged in, and a missing one is created from them. On a version conflict the update
            // is retried up to retryOnConflict times.
            UpdateRequest updateRequest = new UpdateRequest(index, type, esid).upsert(indexRequest);
            updateRequest.doc(indexRequest);
            updateRequest.retryOnConflict(retryOnConflict);
            req.add(updateRequest);
        }
        try {
            BulkResponse res = client.bulk(req, RequestOptions.DEFAULT);
            BulkItemResponse lastFailureRes = null;
            List<Object> failureIds = new ArrayList<>(1);
            // A fully successful bulk logs the time and returns early. Otherwise the database id
            // of each failed item is collected, and only the last failure message is logged.
            if (res.hasFailures()) {
                for (BulkItemResponse resp : res.getItems()) {
                    if (resp.isFailed()) {
                        lastFailureRes = resp;
                        failureIds.add(keyMap.get(resp.getId()));
                    }
                }
            } else {
                log.info(String.format("ais--transferToEs takes %s ms", (System.currentTimeMillis() - start)));
                return;
            }
            if (!failureIds.isEmpty()) {
                log.warn(ERROR_MSG + (lastFailureRes == null ? "unknown exception" : lastFailureRes.getFailureMessage()));
            }
        } catch (IOException e) {
            log.warn(ERROR_MSG + e.getMessage(), e);
        }
        // Reached after item failures or an IOException, so the time is logged on every path.
        log.info(String.format("ais--transferToEs takes %s ms", (System.currentTimeMillis() - start)));
    }

    public void transferToEs(List<Map<String, Object>> rowList, final String idKey) {
        NLPEsAccess esAccess = NLPEsAccess.get(null);
        String index = esAccess.getDataIndexName();
        String type = DtsUtil.getESDataType();
        transferToEs(rowList, idKey, index, type, esAccess.getClient());
    }

    public void deleteByEntityNumber(List<String> entityNumbers) {
        NLPEsAccess esAccess = NLPEsAccess.get(null);
        String index = esAccess.getDataIndexName();
        DeleteByQueryRequest request = new DeleteByQueryRequest(index);
        // "proceed" counts version conflicts instead of aborting the whole deletion.
        request.setConflicts("proceed");

        // match any of the given entity numbers
        request.setQuery(new TermsQueryBuilder(DtsUtil.getEntityNameKey(), entityNumbers));

        // Matching documents are scrolled and deleted in batches of 1000 under a 10-minute scroll
        // context.
        request.setBatchSize(1000);

        request.setScroll(TimeValue.timeValueMinutes(10));//10min
        request.setTimeout(TimeValue.timeValueMinutes(2));//2min
        request.setRefresh(true);//refresh after done.

        try {
            RestHighLevelClient client = esAccess.getClient();
            // The deleted count is logged; an IOException is logged and not rethrown.
            BulkByScrollResponse response = client.deleteByQuery(request, RequestOptions.DEFAULT);
            log.info("deleted=" + response.getDeleted());
        } catch (IOException e) {
            log.warn(ERROR_MSG + e.getMessage(), e);
        }
    }
}
