/* Plain stand-in for an outside MCP server used by McpClientAgentTool: JSON-RPC 2.0 over the classic SSE transport
 * (GET /sse, then POST /messages?sessionId=…) and over streamable HTTP (POST /mcp), with a few tools that do real work. */
package org.prinevik.standin.services;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/** Usage: McpStandIn port — sseUrl http://localhost:port/sse (transportType sse) or http://localhost:port/mcp (streamHttp). */
public class McpStandIn {

    private static final JSONArray TOOLS = new JSONArray("""
            [{"name": "add", "description": "Adds two numbers.", "inputSchema": {"type": "object",
              "properties": {"a": {"type": "number", "description": "First number"}, "b": {"type": "number", "description": "Second number"}},
              "required": ["a", "b"]}},
             {"name": "word_count", "description": "Counts the words of a text.", "inputSchema": {"type": "object",
              "properties": {"text": {"type": "string", "description": "The text"}}, "required": ["text"]}},
             {"name": "reverse_text", "description": "Reverses a text.", "inputSchema": {"type": "object",
              "properties": {"text": {"type": "string", "description": "The text"}}, "required": ["text"]}},
             {"name": "convert_case", "description": "Converts a text to upper or lower case.", "inputSchema": {"type": "object",
              "properties": {"text": {"type": "string", "description": "The text"},
                             "case": {"type": "string", "description": "Target case", "enum": ["upper", "lower"]}},
              "required": ["text", "case"]}}]
            """);

    private final Map<String, OutputStream> sseSessions = new ConcurrentHashMap<>();
    private final Set<String> httpSessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        McpStandIn mcp = new McpStandIn();
        StandInHttp.start("MCP", Integer.parseInt(args[0]), mcp::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/sse") && method.equals("GET")) {
            openSse(ex);
        } else if (path.equals("/messages") && method.equals("POST")) {
            OutputStream out = sseSessions.get(StandInHttp.query(ex).getOrDefault("sessionId", ""));
            if (out == null) {
                StandInHttp.send(ex, 404, new JSONObject().put("message", "Session not found"));
                return;
            }
            JSONObject response = rpc(StandInHttp.jsonBody(ex));
            ex.sendResponseHeaders(202, -1);
            if (response != null) {
                write(out, "event: message\ndata: " + response + "\n\n");
            }
        } else if (path.equals("/mcp") && method.equals("POST")) {
            JSONObject request = StandInHttp.jsonBody(ex);
            String session = ex.getRequestHeaders().getFirst("Mcp-Session-Id");
            if ("initialize".equals(request.optString("method"))) {
                session = UUID.randomUUID().toString();
                httpSessions.add(session);
                ex.getResponseHeaders().set("Mcp-Session-Id", session);
            } else if (session != null && !httpSessions.contains(session)) {
                StandInHttp.send(ex, 404, error(null, -32001, "Session not found"));
                return;
            }
            JSONObject response = rpc(request);
            if (response == null) {
                ex.sendResponseHeaders(202, -1);
            } else {
                StandInHttp.send(ex, 200, response);
            }
        } else {
            // GET and DELETE on /mcp also end here with 404. In the streamable HTTP transport, a
            // GET opens an SSE stream or gets 405, and a DELETE ends the session or gets 405.
            StandInHttp.send(ex, 404, new JSONObject().put("message", "Not found: " + method + " " + path));
        }
    }

    /** Announces the message endpoint, then keeps the stream open with a ping comment every 15 s until the client leaves. */
    private void openSse(HttpExchange ex) throws IOException {
        String id = UUID.randomUUID().toString();
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        sseSessions.put(id, out);
        try {
            write(out, "event: endpoint\ndata: /messages?sessionId=" + id + "\n\n");
            while (true) {
                Thread.sleep(15000);
                write(out, ": ping\n\n");
            }
        } catch (IOException | InterruptedException e) {
            sseSessions.remove(id);
        }
    }

    private static void write(OutputStream out, String event) throws IOException {
        synchronized (out) {
            out.write(event.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** The JSON-RPC answer to a request, or null for a notification. */
    private static JSONObject rpc(JSONObject msg) {
        if (!msg.has("id")) {
            return null;
        }
        Object id = msg.get("id");
        JSONObject params = msg.optJSONObject("params", new JSONObject());
        JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", id);
        switch (msg.optString("method")) {
            case "initialize":
                // The client's requested protocolVersion is echoed back, so any version is
                // accepted. An MCP server that does not support the requested version answers with
                // one it does support.
                return response.put("result", new JSONObject().put("protocolVersion", params.optString("protocolVersion", "2024-11-05"))
                        .put("capabilities", new JSONObject().put("tools", new JSONObject()))
                        .put("serverInfo", new JSONObject().put("name", "mcp-stand-in").put("version", "1.0")));
            case "ping":
                return response.put("result", new JSONObject());
            case "tools/list":
                return response.put("result", new JSONObject().put("tools", TOOLS));
            case "tools/call":
                String text;
                boolean isError = false;
                try {
                    text = call(params.optString("name"), params.optJSONObject("arguments", new JSONObject()));
                } catch (RuntimeException e) {
                    text = "Invalid arguments: " + e.getMessage();
                    isError = true;
                }
                if (text == null) {
                    return error(id, -32602, "Unknown tool: " + params.optString("name"));
                }
                return response.put("result", new JSONObject().put("isError", isError)
                        .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text))));
            default:
                return error(id, -32601, "Method not found: " + msg.optString("method"));
        }
    }

    private static String call(String tool, JSONObject a) {
        switch (tool) {
            case "add":
                return new BigDecimal(a.get("a").toString()).add(new BigDecimal(a.get("b").toString())).stripTrailingZeros().toPlainString();
            case "word_count":
                String text = a.getString("text").trim();
                return String.valueOf(text.isEmpty() ? 0 : text.split("\\s+").length);
            case "reverse_text":
                return new StringBuilder(a.getString("text")).reverse().toString();
            case "convert_case":
                switch (a.getString("case")) {
                    case "upper":
                        return a.getString("text").toUpperCase();
                    case "lower":
                        return a.getString("text").toLowerCase();
                    default:
                        throw new IllegalArgumentException("case must be upper or lower");
                }
            default:
                return null;
        }
    }

    private static JSONObject error(Object id, int code, String message) {
        return new JSONObject().put("jsonrpc", "2.0").put("id", id != null ? id : JSONObject.NULL)
                .put("error", new JSONObject().put("code", code).put("message", message));
    }
}
