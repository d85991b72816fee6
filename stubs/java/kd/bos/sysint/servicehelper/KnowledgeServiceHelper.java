// Stand-in for the host platform's help knowledge service: searches a few sample articles by keyword.
package kd.bos.sysint.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.sysint.servicehelper.dto.KnowledgeSearchParams;

public class KnowledgeServiceHelper {

    /** The sample articles: type, title, text, last update, views, url. */
    private static final String[][] ARTICLES = {
        {"Article", "采购订单的新增与提交", "在采购管理中新增采购订单，填写供应商和金额后提交，提交后单据状态为已提交。",
            "2021-03-04T10:20:30", "120", "/help/article/1"},
        {"Question", "采购订单审核后还能修改吗？", "已审核的采购订单需要先反审核，才能修改单据内容。",
            "2021-05-06T08:00:00", "56", "/help/question/2"},
        {"Course", "采购管理入门", "视频课程：从新增采购订单到审核的完整流程。",
            "2021-06-01T09:30:00", "300", "/help/course/3"},
        {"Article", "销售订单的录入", "在销售管理中录入销售订单，选择客户和商品后保存。",
            "2021-07-08T14:00:00", "80", "/help/article/4"},
    };

    private KnowledgeServiceHelper() {
    }

    /**
     * Articles whose title or text holds every word of the keyword (ignoring case), one page of them,
     * as {"total": n, "content": [...]}.
     */
    public static String knowledgeSearch(KnowledgeSearchParams params) {
        String keyword = params.getKeyword() == null ? "" : params.getKeyword().trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> found = new ArrayList<>();
        for (String[] a : ARTICLES) {
            if (matches(keyword, (a[1] + " " + a[2]).toLowerCase(Locale.ROOT))) {
                found.add(toJson(a));
            }
        }
        int from = Math.max(0, (params.getPage() - 1) * params.getPageSize());
        int to = Math.min(found.size(), from + Math.max(0, params.getPageSize()));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", found.size());
        result.put("content", from < to ? found.subList(from, to) : new ArrayList<>());
        return JSON.toJSONString(result);
    }

    private static boolean matches(String keyword, String text) {
        if (keyword.isEmpty()) {
            return false;
        }
        for (String word : keyword.split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Object> toJson(String[] a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("entity-type", a[0]);
        m.put("title", a[1]);
        m.put("entityUrl", a[5]);
        m.put("updatedAt", a[3]);
        if ("Question".equals(a[0])) {
            m.put("content", a[1]);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("description", a[2]);
            answer.put("updatedAt", a[3]);
            m.put("answer", answer);
            m.put("views", a[4]);
        } else if ("Course".equals(a[0])) {
            m.put("coursesDesc", a[2]);
            m.put("broadCount", a[4]);
        } else {
            m.put("content", a[2]);
            m.put("views", a[4]);
        }
        return m;
    }
}
