// Stand-in for the search engine (a remote service): keeps each index in memory (documents, mapping, settings) and
// answers searches on it. The host's part puts documents and the mapping in; an index never filled is empty.
package kd.scm.common.es;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EsEngine {
    private static final Map<String, Index> INDEXES = new ConcurrentHashMap<>();

    private static final class Index {
        private final List<Map<String, Object>> documents = new ArrayList<>();
        private final Map<String, Object> mapping = new LinkedHashMap<>();
        private final Map<String, Object> settings = new LinkedHashMap<>();
    }

    private EsEngine() {
    }

    private static Index index(String name) {
        return INDEXES.computeIfAbsent(name, k -> new Index());
    }

    /** Drops every index. */
    public static void clear() {
        INDEXES.clear();
    }

    public static synchronized void putDocument(String index, Map<String, Object> document) {
        index(index).documents.add(document);
    }

    public static synchronized void putMapping(String index, Map<String, Object> mapping) {
        index(index).mapping.putAll(mapping);
    }

    public static synchronized Map<String, Object> getMapping(String index) {
        return new LinkedHashMap<>(index(index).mapping);
    }

    public static synchronized Map<String, Object> getSettings(String index) {
        return index(index).settings;
    }

    /** Merges the settings given into those of the index, nested maps key by key. */
    public static synchronized void updateSettings(String index, Map<String, Object> settings) {
        merge(index(index).settings, settings);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            if (e.getValue() instanceof Map) {
                Object old = into.get(e.getKey());
                Map<String, Object> nested = old instanceof Map ? (Map<String, Object>) old : new LinkedHashMap<>();
                merge(nested, (Map<String, Object>) e.getValue());
                into.put(e.getKey(), nested);
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Runs a search: "filter" is a list of clauses that all must hold, each {"term": {field: value}},
     * {"match": {field: words}} or {"range": {field: {"gt"|"gte"|"lt"|"lte": value}}}; "from" and "size" give the
     * page. Answers {"total": documents matched, "hits": the page of them}.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> search(String index, Map<String, Object> request) {
        List<Map<String, Object>> matched = new ArrayList<>();
        for (Map<String, Object> doc : index(index).documents) {
            boolean all = true;
            for (Map<String, Object> clause : (List<Map<String, Object>>) request.get("filter")) {
                all &= matches(doc, clause);
            }
            if (all) {
                matched.add(doc);
            }
        }
        int from = Math.min(matched.size(), (Integer) request.get("from"));
        int to = Math.min(matched.size(), from + (Integer) request.get("size"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("total", matched.size());
        answer.put("hits", new ArrayList<>(matched.subList(from, to)));
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static boolean matches(Map<String, Object> doc, Map<String, Object> clause) {
        String kind = clause.keySet().iterator().next();
        Map.Entry<String, Object> body = ((Map<String, Object>) clause.get(kind)).entrySet().iterator().next();
        Object actual = value(doc, body.getKey());
        if (actual == null) {
            return false;
        }
        switch (kind) {
            case "term":
                return compare(actual, body.getValue()) == 0;
            case "match":
                for (String word : String.valueOf(body.getValue()).toLowerCase().split("\\s+")) {
                    if (actual.toString().toLowerCase().contains(word)) {
                        return true;
                    }
                }
                return false;
            case "range":
                for (Map.Entry<String, Object> bound : ((Map<String, Object>) body.getValue()).entrySet()) {
                    int c = compare(actual, bound.getValue());
                    String op = bound.getKey();
                    if (!("gt".equals(op) ? c > 0 : "gte".equals(op) ? c >= 0 : "lt".equals(op) ? c < 0 : c <= 0)) {
                        return false;
                    }
                }
                return true;
            default:
                throw new IllegalArgumentException("unknown query " + kind);
        }
    }

    /** A field of a document; a dotted path goes into nested objects. */
    @SuppressWarnings("unchecked")
    private static Object value(Map<String, Object> doc, String path) {
        Object v = doc;
        for (String part : path.split("\\.")) {
            v = v instanceof Map ? ((Map<String, Object>) v).get(part) : null;
        }
        return v;
    }

    /** By value when both are numbers (or number text), else as text. */
    private static int compare(Object a, Object b) {
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(String.valueOf(b)));
        } catch (NumberFormatException e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}
