/*
 * One drop-down option, pairing the displayed name with the value that is actually stored.
 */
package kd.bos.ais.model;

/**
 * 下拉项：显示名称及存储的值
 */
public class FieldValue {

    /**
     * 显示名称
     */
    private String name;

    /**
     * 存储的值
     */
    private String number;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
