// Stand-in for the supply-chain library's step of an order's track.
package kd.scm.common.ecapi.entity;

public class OrderLogistics {
    private final String msgTime;
    private final String content;

    public OrderLogistics(String msgTime, String content) {
        this.msgTime = msgTime;
        this.content = content;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public String getContent() {
        return content;
    }
}
