// Stand-in for the host platform's encryption: no value counts as encrypted, nothing is decoded.
package kd.bos.encrypt;

public class Encrypters {

    /**
     * Always false here, so stored values are never decoded.
     */
    public static boolean isEncrypted(String value) {
        return false;
    }

    public static String decode(String value) {
        return value;
    }
}
