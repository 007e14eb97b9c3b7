// Stand-in for the JD platform's HTTPS API (the category query), answering in memory from the categories the host
// puts in; nothing goes over the network.
package kd.scm.common.jd.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class JDHttpsUtil {
    private static final List<JSONObject> CATEGORIES = new ArrayList<>();

    /** A form post; the URL must be a valid one (no blanks), as for a real HTTPS request. */
    public static String httpsJDPost(String url, String formBody) {
        if (!URI.create(url).getPath().endsWith("/api/product/getCategorys")) {
            throw new IllegalArgumentException("404 " + url);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : formBody.split("&")) {
            form.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        JSONObject answer = new JSONObject();
        answer.put("success", JDAccessTokenUtil.isIssued(form.get("token")));
        if (!answer.getBooleanValue("success")) {
            answer.put("resultMessage", "token不存在或已过期");
            return answer.toJSONString();
        }
        int size = Integer.parseInt(form.get("pageSize"));
        int from = (Integer.parseInt(form.get("pageNo")) - 1) * size;
        List<JSONObject> level = new ArrayList<>();
        synchronized (CATEGORIES) {
            for (JSONObject c : CATEGORIES) {
                if (c.getString("catClass").equals(form.get("catClass"))) {
                    level.add(c);
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("categorys", level.subList(Math.min(from, level.size()), Math.min(from + size, level.size())));
        answer.put("result", result);
        return answer.toJSONString();
    }

    /** The host's part: a category of the platform (state 1 in use, 0 stopped; catClass 0, 1, 2 for the levels). */
    public static void putCategory(int catId, String name, int parentId, int catClass, int state) {
        JSONObject c = new JSONObject();
        c.put("catId", catId);
        c.put("name", name);
        c.put("parentId", parentId);
        c.put("catClass", catClass);
        c.put("state", state);
        synchronized (CATEGORIES) {
            CATEGORIES.add(c);
        }
    }

    /** The host's part: the platform with no categories. */
    public static void clearCategories() {
        synchronized (CATEGORIES) {
            CATEGORIES.clear();
        }
    }
}
