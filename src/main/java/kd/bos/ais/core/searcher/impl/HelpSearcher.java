/*
 * Runs a keyword search against the knowledge service through KnowledgeServiceHelper and turns the
 * hits into online-help search results. searchKnowledge sends a request whose only varying inputs
 * are the keyword and the page size. It parses the JSON "content" array and flattens each entry
 * through parse into a string map keyed title, desc, url, updateTime, viewCount and helpType. On
 * any exception it returns null instead. fastSearch turns each map into a thumbnail with a summary
 * and an open-URL action, while fullSearch collects the same summaries into one grouped Help item.
 * A single shared instance is reached through get().
 */
package kd.bos.ais.core.searcher.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ais.core.searcher.IThirdPartSearcher;
import kd.bos.ais.model.SearchAction;
import kd.bos.ais.model.SearchActionEnum;
import kd.bos.ais.model.SearchHelpSummary;
import kd.bos.ais.model.SearchResultItem;
import kd.bos.ais.model.SearchSummary;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.SearchTypeEnum;
import kd.bos.ais.model.searcher.HelpTypeEnum;
import kd.bos.ais.model.searcher.SearchContext;
import kd.bos.ais.model.vo.HelpSearchThumbnail;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sysint.servicehelper.KnowledgeServiceHelper;
import kd.bos.sysint.servicehelper.dto.KnowledgeSearchParams;
import kd.bos.util.StringUtils;

/**
 * 联机帮助搜索
 */
public class HelpSearcher implements IThirdPartSearcher {

    private static Log log = LogFactory.getLog(HelpSearcher.class);

    /**
     * Lazy holder idiom: the instance is built the first time get() touches Holder, and JVM class
     * initialization guarantees it is built once even under concurrent calls.
     */
    private static class Holder {
        private static HelpSearcher instance = new HelpSearcher();
    }

    public static HelpSearcher get() {
        return HelpSearcher.Holder.instance;
    }

    @Override
    public List<SearchThumbnail> fastSearch(SearchContext ctx, String text, int limit) {
        List<Map<String, String>> helpList = searchKnowledge(text, limit);
        // Null means searchKnowledge caught an exception; quick search then contributes no help
        // entries at all.
        if (helpList == null) {
            return Collections.emptyList();
        }

        List<SearchThumbnail> result = new ArrayList<>(helpList.size());
        for (Map<String, String> m : helpList) {
            String title = m.get("title");
            String desc = m.get("desc");
            String url = m.get("url");
            String updateTime = m.get("updateTime");
            // A timestamp longer than ten characters is cut to its first ten, keeping only the
            // leading date part; null or shorter values pass through unchanged.
            if (updateTime != null && updateTime.length() > 10) {
                updateTime = updateTime.substring(0, 10);
            }

            HelpSearchThumbnail thumbnail = new HelpSearchThumbnail();
            thumbnail.setTypeId(SearchTypeEnum.Help.name());
            thumbnail.setTypeName(SearchTypeEnum.Help.getDesc());
            thumbnail.setTitle(title);
            thumbnail.setUpdateTime(updateTime);
            SearchHelpSummary summary = new SearchHelpSummary();
            summary.setTitle(title);
            summary.setDesc(desc);
            summary.setUrl(url);
            summary.setUpdateTime(updateTime);
            summary.setViewCount(parseViewCount(m.get("viewCount")));
            summary.setHelpType(m.get("helpType"));

            // The same action object is set on both the thumbnail and its summary, so either opens
            // the url; the url may be null if the hit had no entityUrl.
            SearchAction action = new SearchAction();
            action.setKey(SearchActionEnum.OPEN_URL.getNumber());
            action.setCaption(ResManager.loadKDString("查看帮助", "HelpSearcher_3", "bos-ais-core", new Object[0]));
            action.setArgs(new Object[]{url});
            thumbnail.setAction(action);
            summary.setAction(new SearchAction[]{action});
            thumbnail.setSummary(summary);
            result.add(thumbnail);
        }
        return result;
    }

    @Override
    public List<SearchResultItem> fullSearch(SearchContext ctx, String text, int limit) {
        List<Map<String, String>> helpList = searchKnowledge(text, limit);
        // Unlike fastSearch, a failed search still yields one Help item, with empty content and
        // count 0.
        if (helpList == null) {
            helpList = Collections.emptyList();
        }

        SearchResultItem result = new SearchResultItem();

        List<SearchSummary> content = new ArrayList<>(helpList.size());
        for (Map<String, String> m : helpList) {
            String title = m.get("title");
            String desc = m.get("desc");
            String url = m.get("url");
            String updateTime = m.get("updateTime");
            if (updateTime != null && updateTime.length() > 10) {
                updateTime = updateTime.substring(0, 10);
            }

            SearchHelpSummary summary = new SearchHelpSummary();
            summary.setTitle(title);
            summary.setDesc(desc);
            summary.setUrl(url);
            summary.setUpdateTime(updateTime);
            summary.setViewCount(parseViewCount(m.get("viewCount")));
            summary.setHelpType(m.get("helpType"));

            SearchAction action = new SearchAction();
            action.setKey(SearchActionEnum.OPEN_URL.getNumber());
            action.setCaption(ResManager.loadKDString("查看帮助", "HelpSearcher_3", "bos-ais-core", new Object[0]));
            action.setArgs(new Object[]{url});

            summary.setAction(new SearchAction[]{action});
            content.add(summary);
        }
        result.setContent(content);
        result.setCount(content.size());
        result.setName(SearchTypeEnum.Help.getDesc());
        result.setType(SearchTypeEnum.Help.name());

        return Collections.singletonList(result);
    }

    /**
     * 搜索知识
     *
     * @param keyword
     * @param limit
     * @return 返回list，出错时返回null || 其中map：key是 title desc url updateTime viewCount helpType
     */
    public static List<Map<String, String>> searchKnowledge(String keyword, int limit) {
        // The elapsed time is logged in the finally block, so it is recorded on success and on
        // failure.
        long startTime = System.currentTimeMillis();

        // Every filter field is an empty string and the page is fixed at 1, so results differ only
        // by keyword and by limit used as page size.
        String type = "";
        String domain = "";
        String module = "";
        String bizentity = "";
        String label = "";
        String restrictIn = "";
        String authcode = "";
        String searchScope = "knowledge";
        int page = 1;
        int pageSize = limit;
        List<Map<String, String>> result = new ArrayList<>();
        KnowledgeSearchParams searchParams = new KnowledgeSearchParams(type, domain, module, bizentity, label, restrictIn, keyword, authcode, page, pageSize, Boolean.TRUE, searchScope);
        // 搜索位置
        searchParams.setLocation("search");
        try {
            String response = KnowledgeServiceHelper.knowledgeSearch(searchParams);
            // A response that does not parse to a JSON object, or whose content is not an array,
            // fails here with a cast or null error and falls into the catch, which returns null.
            JSONObject json = (JSONObject) JSON.parse(response);
            JSONArray contentJson = (JSONArray) json.get("content");
            // A missing content node is logged and treated as zero hits, so the caller gets an
            // empty list, not null.
            if (contentJson == null) {
                log.warn("金蝶云社区知识搜索遇到问题。return:" + response);
                contentJson = new JSONArray();
            }

            for (Object eachContent : contentJson) {
                // Each element must be a JSON object; one non-object element makes the cast fail
                // and the whole search returns null.
                result.add(parse((JSONObject) eachContent));
            }
            return result;
        } catch (Exception e) {
            log.warn("金蝶云社区知识搜索遇到问题。" + e.getMessage(), e);
            return null;
        } finally {
            log.info(String.format("知识搜索，耗时：%s毫秒", System.currentTimeMillis() - startTime));
        }

    }

    /**
     * 获取需要的信息
     *
     * @param eachContentJson
     * @return
     */
    private static Map<String, String> parse(JSONObject eachContentJson) {
        // Defaults come from the top-level fields; the type checks below may override description
        // and update time.
        String title = eachContentJson.getString("title");
        String url = eachContentJson.getString("entityUrl");
        String entityType = eachContentJson.getString("entity-type");
        String updateTime = eachContentJson.getString("updatedAt");
        String description = eachContentJson.getString("content");

        // For questions the nested answer supplies text and time only when present; otherwise the
        // top-level content and updatedAt stay. Courses always take coursesDesc, even when it is
        // null.
        if (HelpTypeEnum.QUESTION.getNumber().equals(entityType)) {
            // 问答类型。updateTime和desc进行一下处理
            JSONObject answerNode = eachContentJson.getJSONObject("answer");
            if (answerNode != null) {
                description = answerNode.getString("description");
                updateTime = answerNode.getString("updatedAt");
            }
        } else if (HelpTypeEnum.COURSE.getNumber().equals(entityType)) {
            // 视频课程类型
            description = eachContentJson.getString("coursesDesc");
        }

        // The non-greedy pattern removes each tag on its own, so "a <em>b</em> c" becomes "a b c";
        // a greedy pattern would delete everything from the first < to the last >.
        if (description != null) {
            // 金蝶云社区返回的包括了<em>,使用正则表达式进行一下处理
            description = description.replaceAll("<.*?>", "");
        }

        Map<String, String> childMap = new HashMap<>();
        childMap.put("title", title);
        childMap.put("desc", description);
        childMap.put("url", url);
        childMap.put("updateTime", updateTime);
        // Either view field may be absent; parseViewCount later turns a null or non-numeric string
        // into 0.
        childMap.put("viewCount", getViewCount(eachContentJson, entityType));
        childMap.put("helpType", convertHelpType(entityType));

        return childMap;
    }

    /**
     * 根据帮助类型，获取访问量
     *
     * @param obj
     * @param entityType
     * @return
     */
    private static String getViewCount(JSONObject obj, String entityType) {
        // Courses keep their count in broadCount; every other type, including unknown ones, reads
        // views.
        if (HelpTypeEnum.COURSE.getNumber().equals(entityType)) {
            return obj.getString("broadCount");
        }
        return obj.getString("views");
    }

    /**
     * 帮助类型
     *
     * @param type
     * @return
     */
    private static String convertHelpType(String type) {
        // Null or empty gives "", the three known types give a localized label, and any other
        // value is logged and returned unchanged.
        if (StringUtils.isEmpty(type)) {
            return "";
        }
        if (HelpTypeEnum.QUESTION.getNumber().equals(type)) {
            return ResManager.loadKDString("问答", "HelpSearcher_0", "bos-ais-core", new Object[0]);
        }
        if (HelpTypeEnum.ARTICLE.getNumber().equals(type)) {
            return ResManager.loadKDString("文章", "HelpSearcher_1", "bos-ais-core", new Object[0]);
        }
        if (HelpTypeEnum.COURSE.getNumber().equals(type)) {
            return ResManager.loadKDString("课程", "HelpSearcher_2", "bos-ais-core", new Object[0]);
        }
        log.warn("unknow type of help: " + type);
        return type;
    }

    /**
     * Empty or null gives 0. Text that is not an int, such as "abc" or "3000000000" (beyond int
     * range), throws NumberFormatException, which is logged and also gives 0.
     */
    private int parseViewCount(String v) {
        if (StringUtils.isEmpty(v)) {
            return 0;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            log.warn("parseInt error: " + e.getMessage(), e);
            return 0;
        }
    }

}
