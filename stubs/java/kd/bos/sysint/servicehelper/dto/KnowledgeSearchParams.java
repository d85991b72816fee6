// Stand-in for the host platform's help knowledge search parameters.
package kd.bos.sysint.servicehelper.dto;

public class KnowledgeSearchParams {

    private final String keyword;
    private final int page;
    private final int pageSize;
    private String location;

    public KnowledgeSearchParams(String type, String domain, String module, String bizentity, String label,
                                 String restrictIn, String keyword, String authcode, int page, int pageSize,
                                 Boolean highlight, String searchScope) {
        this.keyword = keyword;
        this.page = page;
        this.pageSize = pageSize;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
