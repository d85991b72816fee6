/*
 * Sync status with a single constant, DONE, whose stored code is the string "2".
 */
package kd.bos.ais.model;

/**
 * 实体数据同步到搜索库的状态
 */
public enum SynStatusEnum {
    /**
     * 已同步完成
     */
    DONE("2");

    private String number;

    SynStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
