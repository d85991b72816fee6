// Stand-in for the host portal's special brands (apps of a brand open in the current page): the sample has none.
package kd.bos.portal.model;

import java.util.List;

public enum BrandUpEnum {
    ;

    /** The app numbers of the brand the app belongs to; null when it belongs to none. */
    public static List<String> getAppNumbers(String appNumber) {
        return null;
    }
}
