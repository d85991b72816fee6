// Stand-in for the host platform's filter compare type: an id in a group, a caption and the compare string it stands for.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType {

    private final String id;
    private final int groupId;
    private final LocaleString name;
    private final String operate;

    public CompareType(String id, int groupId, LocaleString name, String operate) {
        this.id = id;
        this.groupId = groupId;
        this.name = name;
        this.operate = operate;
    }

    public String getId() {
        return id;
    }

    public int getGroupId() {
        return groupId;
    }

    public LocaleString getName() {
        return name;
    }

    public String getOperate() {
        return operate;
    }
}
