// Stand-in for the host platform's compare type transfer object: id, group and caption, without the compare string.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareTypeDto {

    private final String id;
    private final int groupId;
    private final LocaleString name;

    public CompareTypeDto(String id, int groupId, LocaleString name) {
        this.id = id;
        this.groupId = groupId;
        this.name = name;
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
}
