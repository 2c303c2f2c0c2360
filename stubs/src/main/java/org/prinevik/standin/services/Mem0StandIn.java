/* Plain stand-in for the outside Mem0 memory service used by Mem0MemoryTool: /v1/memories/, /v2/memories/search/, /v1/batch/. */
package org.prinevik.standin.services;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Keeps each added message text as one memory of its user and agent (no model extracts facts here); searches rank by
 * shared words. Usage: Mem0StandIn port
 */
public class Mem0StandIn {

    private final Map<String, JSONObject> memories = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        Mem0StandIn mem0 = new Mem0StandIn();
        StandInHttp.start("Mem0", Integer.parseInt(args[0]), mem0::handle);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> query = StandInHttp.query(ex);
        if (path.equals("/v1/memories/") && method.equals("POST")) {
            StandInHttp.send(ex, 200, add(StandInHttp.jsonBody(ex)));
        } else if (path.equals("/v1/memories/") && method.equals("GET")) {
            List<JSONObject> list = select(query);
            if (!"asc".equals(query.get("sort"))) {
                Collections.reverse(list);
            }
            StandInHttp.send(ex, 200, new JSONArray(list));
        } else if (path.equals("/v1/memories/") && method.equals("DELETE")) {
            if (!query.containsKey("user_id") && !query.containsKey("agent_id")) {
                StandInHttp.send(ex, 400, new JSONObject().put("error", "At least one filter is required to delete all memories"));
                return;
            }
            select(query).forEach(m -> memories.remove(m.getString("id")));
            StandInHttp.send(ex, 200, new JSONObject().put("message", "Memories deleted successfully!"));
        } else if (path.startsWith("/v1/memories/") && method.equals("DELETE")) {
            boolean found = memories.remove(path.substring("/v1/memories/".length()).replace("/", "")) != null;
            StandInHttp.send(ex, found ? 200 : 404, new JSONObject().put("message", found ? "Memory deleted successfully!" : "Memory not found"));
        } else if (path.equals("/v2/memories/search/") && method.equals("POST")) {
            StandInHttp.send(ex, 200, search(StandInHttp.jsonBody(ex)));
        } else if (path.equals("/v1/batch/") && method.equals("DELETE")) {
            JSONArray ids = StandInHttp.jsonBody(ex).optJSONArray("memories", new JSONArray());
            int deleted = 0;
            for (int i = 0; i < ids.length(); i++) {
                deleted += memories.remove(ids.getJSONObject(i).optString("memory_id")) != null ? 1 : 0;
            }
            StandInHttp.send(ex, 200, new JSONObject().put("message", "Successfully deleted " + deleted + " memories"));
        } else {
            StandInHttp.send(ex, 404, new JSONObject().put("error", "Not found: " + method + " " + path));
        }
    }

    /**
     * Every non-blank message, whatever its role, is stored verbatim as its own memory. Request
     * fields other than user_id and agent_id are dropped here, although the Mem0 service stores
     * them; run_id and metadata are examples.
     */
    private JSONArray add(JSONObject req) {
        JSONArray result = new JSONArray();
        JSONArray messages = req.optJSONArray("messages", new JSONArray());
        for (int i = 0; i < messages.length(); i++) {
            String text = messages.getJSONObject(i).optString("content").trim();
            if (text.isEmpty()) {
                continue;
            }
            String now = Instant.now().toString();
            JSONObject memory = new JSONObject().put("id", UUID.randomUUID().toString()).put("memory", text)
                    .put("user_id", req.opt("user_id")).put("agent_id", req.opt("agent_id")).put("created_at", now).put("updated_at", now);
            memories.put(memory.getString("id"), memory);
            result.put(new JSONObject().put("id", memory.getString("id")).put("memory", text).put("event", "ADD"));
        }
        return result;
    }

    private List<JSONObject> select(Map<String, String> query) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : memories.values()) {
            if ((!query.containsKey("user_id") || query.get("user_id").equals(m.optString("user_id")))
                    && (!query.containsKey("agent_id") || query.get("agent_id").equals(m.optString("agent_id")))) {
                list.add(m);
            }
        }
        return list;
    }

    private JSONArray search(JSONObject req) {
        double[] q = StandInHttp.embed(req.optString("query"), 512);
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject m : memories.values()) {
            double score = StandInHttp.cosine(q, StandInHttp.embed(m.getString("memory"), 512));
            if (score > 0 && (!req.has("filters") || matches(m, req.getJSONObject("filters")))) {
                hits.add(new JSONObject(m.toString()).put("score", score));
            }
        }
        hits.sort((a, b) -> Double.compare(b.getDouble("score"), a.getDouble("score")));
        return new JSONArray(hits.subList(0, Math.min(req.optInt("top_k", 10), hits.size())));
    }

    /** Mem0's v2 filters: {"AND": [...]}, {"OR": [...]}, {field: value} and {field: {"in": [...]}}. */
    private static boolean matches(JSONObject memory, JSONObject filter) {
        for (String key : filter.keySet()) {
            boolean ok;
            if (key.equals("AND") || key.equals("OR")) {
                JSONArray parts = filter.getJSONArray(key);
                ok = key.equals("AND");
                for (int i = 0; i < parts.length(); i++) {
                    boolean m = matches(memory, parts.getJSONObject(i));
                    ok = key.equals("AND") ? ok && m : ok || m;
                }
            } else {
                Object condition = filter.get(key);
                String value = memory.optString(key);
                // Only the in operator is understood. An object condition with any other operator
                // that Mem0's v2 filters accept, such as gte or contains, is compared as its JSON
                // text and so never matches.
                ok = condition instanceof JSONObject && ((JSONObject) condition).has("in")
                        ? ((JSONObject) condition).getJSONArray("in").toList().contains(value)
                        : String.valueOf(condition).equals(value);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
