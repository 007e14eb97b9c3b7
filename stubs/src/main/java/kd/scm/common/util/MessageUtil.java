// Stand-in for the supply-chain library's call to the message centre (another system): it counts the calls.
package kd.scm.common.util;

public class MessageUtil {
    private static int sent;

    public static synchronized void sendMsgToMsgCenter() {
        sent++;
    }

    public static synchronized int getSent() {
        return sent;
    }
}
