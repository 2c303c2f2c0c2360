/* Plain stand-in for the outside Pinecone vector index (the index host PineconeAgentTool's indexUrl points at): /vectors/upsert and /query. */
package org.prinevik.standin.services;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Holds the upserted vectors per namespace and answers queries with the topK most cosine-similar ones that pass the
 * metadata filter. Usage: PineconeStandIn port
 */
public class PineconeStandIn {

    private final Map<String, Map<String, JSONObject>> namespaces = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        PineconeStandIn index = new PineconeStandIn();
        StandInHttp.start("Pinecone index", Integer.parseInt(args[0]), index::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JSONObject req = StandInHttp.jsonBody(ex);
        Map<String, JSONObject> vectors = namespaces.computeIfAbsent(req.optString("namespace", ""), ns -> new LinkedHashMap<>());
        synchronized (vectors) {
            if (path.equals("/vectors/upsert")) {
                JSONArray list = req.optJSONArray("vectors", new JSONArray());
                for (int i = 0; i < list.length(); i++) {
                    vectors.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
                }
                StandInHttp.send(ex, 200, new JSONObject().put("upsertedCount", list.length()));
            } else if (path.equals("/query")) {
                StandInHttp.send(ex, 200, query(req, vectors));
            } else {
                StandInHttp.send(ex, 404, new JSONObject().put("message", "Not found: " + path));
            }
        }
    }

    private JSONObject query(JSONObject req, Map<String, JSONObject> vectors) {
        double[] q = values(req.getJSONArray("vector"));
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject v : vectors.values()) {
            JSONObject metadata = v.optJSONObject("metadata", new JSONObject());
            if (!req.has("filter") || matches(metadata, req.getJSONObject("filter"))) {
                JSONObject match = new JSONObject().put("id", v.getString("id")).put("score", StandInHttp.cosine(q, values(v.getJSONArray("values"))));
                if (req.optBoolean("includeValues")) {
                    match.put("values", v.getJSONArray("values"));
                }
                if (req.optBoolean("includeMetadata") && v.has("metadata")) {
                    match.put("metadata", metadata);
                }
                matches.add(match);
            }
        }
        matches.sort((a, b) -> Double.compare(b.getDouble("score"), a.getDouble("score")));
        return new JSONObject().put("matches", new JSONArray(matches.subList(0, Math.min(req.optInt("topK", 10), matches.size()))))
                .put("namespace", req.optString("namespace", "")).put("usage", new JSONObject().put("readUnits", 1));
    }

    private static double[] values(JSONArray array) {
        double[] values = new double[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getDouble(i);
        }
        return values;
    }

    /** Pinecone's metadata filter language: $and, $or, and per field $eq $ne $gt $gte $lt $lte $in $nin $exists (a bare value means $eq). */
    private static boolean matches(JSONObject metadata, JSONObject filter) {
        for (String key : filter.keySet()) {
            if (key.equals("$and") || key.equals("$or")) {
                JSONArray parts = filter.getJSONArray(key);
                boolean any = false;
                boolean all = true;
                for (int i = 0; i < parts.length(); i++) {
                    boolean m = matches(metadata, parts.getJSONObject(i));
                    any |= m;
                    all &= m;
                }
                if (key.equals("$and") ? !all : !any) {
                    return false;
                }
                continue;
            }
            Object condition = filter.get(key);
            JSONObject ops = condition instanceof JSONObject ? (JSONObject) condition : new JSONObject().put("$eq", condition);
            Object value = metadata.opt(key);
            for (String op : ops.keySet()) {
                if (!test(value, op, ops.get(op))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(Object value, String op, Object arg) {
        switch (op) {
            case "$exists":
                return (value != null) == Boolean.TRUE.equals(arg);
            case "$in":
            case "$nin":
                boolean found = false;
                for (Object item : (JSONArray) arg) {
                    found |= same(value, item);
                }
                return found == op.equals("$in");
            case "$ne":
                return !same(value, arg);
            case "$eq":
                return same(value, arg);
            default:
                if (!(value instanceof Number) || !(arg instanceof Number)) {
                    return false;
                }
                int c = Double.compare(((Number) value).doubleValue(), ((Number) arg).doubleValue());
                return op.equals("$gt") ? c > 0 : op.equals("$gte") ? c >= 0 : op.equals("$lt") ? c < 0 : op.equals("$lte") && c <= 0;
        }
    }

    /** A value equals the argument, or (for a list-valued field) holds it. */
    private static boolean same(Object value, Object arg) {
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                if (same(item, arg)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof Number && arg instanceof Number) {
            return ((Number) value).doubleValue() == ((Number) arg).doubleValue();
        }
        return value != null && value.equals(arg);
    }
}
