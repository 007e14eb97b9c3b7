// Stand-in for the Kuaidi100 logistics query service, answering in memory from the tracks the host puts in.
package kd.scm.common.kuaidi100.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class kuaidiQueryHelper {
    private static final Map<String, List<Map<String, Object>>> TRACKS = new ConcurrentHashMap<>();

    /** The track of waybill num of carrier com: data (time, ftime, context), or result false with a message. */
    public Map<String, Object> executeApi(Map<String, Object> query) {
        List<Map<String, Object>> data = TRACKS.get(query.get("com") + "/" + query.get("num"));
        Map<String, Object> answer = new HashMap<>();
        if (data == null) {
            answer.put("result", false);
            answer.put("message", "查询无结果，请隔段时间再查");
        } else {
            answer.put("message", "ok");
            answer.put("data", data);
        }
        return answer;
    }

    /** The host's part: the track of a waybill. */
    public static void putTrack(String com, String num, List<Map<String, Object>> data) {
        TRACKS.put(com + "/" + num, data);
    }
}
