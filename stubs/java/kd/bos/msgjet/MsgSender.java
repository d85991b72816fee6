// Stand-in for the host platform's browser message sender: prints and keeps what it sends.
package kd.bos.msgjet;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MsgSender {

    /** What was sent, in order: page id to message. */
    private static final List<Map.Entry<String, String>> SENT = new ArrayList<>();

    public void send(String pageId, String message) {
        System.out.println("[msgjet] send to " + pageId + ": " + message);
        synchronized (SENT) {
            SENT.add(new AbstractMap.SimpleImmutableEntry<>(pageId, message));
        }
    }

    public static List<Map.Entry<String, String>> getSent() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static void clearSent() {
        synchronized (SENT) {
            SENT.clear();
        }
    }
}
