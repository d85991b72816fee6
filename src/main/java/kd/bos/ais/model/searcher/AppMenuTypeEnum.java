/*
 * Maps the app menu type codes "1" and "2" to constants.
 */
package kd.bos.ais.model.searcher;

public enum AppMenuTypeEnum {
    DEV("1"),
    QING("2");

    private String type;

    AppMenuTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Linear search over values(); an unmatched or null code returns null, so callers must check
     * the result.
     */
    public static AppMenuTypeEnum fromType(String type) {
        for (AppMenuTypeEnum e : values()) {
            if (e.getType().equals(type)) {
                return e;
            }
        }
        return null;
    }
}
