/*
 * Lists the comparison operators that must be converted before a QFilter can use them, each with
 * its lowercase code.
 */
package kd.bos.ais.model;

/**
 * 过滤条件中需要转换后才能交给QFilter的比较符
 */
public enum FilterCP {
    /**
     * 介于两个值之间（含两端）
     */
    BETWEEN("between"),
    /**
     * 以值开头：value%
     */
    LEFT_LIKE("leftlike"),
    /**
     * 包含值：%value%
     */
    LIKE("like"),
    /**
     * 以值结尾：%value
     */
    RIGHT_LIKE("rightlike");

    private String cp;

    FilterCP(String cp) {
        this.cp = cp;
    }

    /**
     * Returns the lowercase code; for example, LEFT_LIKE gives "leftlike".
     */
    public String getCp() {
        return cp;
    }
}
