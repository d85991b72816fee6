// Stand-in for the host platform's browser message push: gives the one sender.
package kd.bos.msgjet;

public class MsgSendFactory {

    private static final MsgSender SENDER = new MsgSender();

    public static MsgSender getSender() {
        return SENDER;
    }
}
