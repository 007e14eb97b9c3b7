// Stand-in for the text message and e-mail channels: records each message sent; until the host sets the channels
// up, nothing can be sent.
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.List;

public class MessageServiceHelper {
    private static final List<String[]> SENT = new ArrayList<>();
    private static boolean channelReady;

    /** The host's part: whether the channels are set up. */
    public static void setChannelReady(boolean ready) {
        channelReady = ready;
    }

    /** The messages sent, each {receiver, title, content}, in order. */
    public static List<String[]> getSent() {
        return SENT;
    }

    public static boolean sendSms(String phone, String content) {
        return send(phone, null, content);
    }

    public static boolean sendEmail(String email, String title, String content) {
        return send(email, title, content);
    }

    private static synchronized boolean send(String receiver, String title, String content) {
        if (channelReady) {
            SENT.add(new String[] {receiver, title, content});
        }
        return channelReady;
    }
}
