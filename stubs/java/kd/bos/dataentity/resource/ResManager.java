// Stand-in for the host platform's resource manager: gives back the text it is given.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Ignores resId and project; the platform looks translated text up by them.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
