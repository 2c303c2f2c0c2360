/* Plain stand-in for the outside LLM APIs: OpenAI chat completions (also spoken by OpenRouter and custom endpoints), Anthropic messages,
 * Gemini generateContent / streamGenerateContent, and the OpenAI /embeddings and Gemini :embedContent calls. */
package org.prinevik.standin.services;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.sun.net.httpserver.HttpExchange;

/**
 * Cannot think: each chat request is answered with the next queued reply ({"text": …} or {"tool": name, "arguments": {…}}),
 * queued by POST /_replies (a JSON array or one item) or from the file given as second argument, and once the queue is
 * empty with the newest user message of the request. Every API request is recorded: GET /_requests lists them, DELETE
 * /_requests forgets them. Usage: LlmStandIn port [repliesFile]
 */
public class LlmStandIn {

    private final Deque<JSONObject> replies = new ArrayDeque<>();
    private final JSONArray requests = new JSONArray();
    private final AtomicInteger ids = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        LlmStandIn llm = new LlmStandIn();
        if (args.length > 1) {
            llm.queue(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        StandInHttp.start("LLM", Integer.parseInt(args[0]), llm::handle);
    }

    private synchronized int queue(String json) {
        Object items = new JSONTokener(json).nextValue();
        JSONArray list = items instanceof JSONArray ? (JSONArray) items : new JSONArray().put(items);
        for (int i = 0; i < list.length(); i++) {
            replies.add(list.getJSONObject(i));
        }
        return replies.size();
    }

    private synchronized JSONObject nextReply(String userText) {
        JSONObject reply = replies.poll();
        return reply != null ? reply : new JSONObject().put("text", userText);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/_replies") && method.equals("POST")) {
            StandInHttp.send(ex, 200, new JSONObject().put("queued", queue(StandInHttp.body(ex))));
            return;
        }
        if (path.equals("/_requests")) {
            synchronized (this) {
                String list = requests.toString();
                if (method.equals("DELETE")) {
                    requests.clear();
                }
                StandInHttp.send(ex, 200, list);
            }
            return;
        }
        // No API key or version header is checked, so any key or none is accepted, where the real
        // services reject a request without a valid key.
        JSONObject req = StandInHttp.jsonBody(ex);
        record(ex, req);
        if (path.endsWith("/embeddings")) {
            openAiEmbeddings(ex, req);
        } else if (path.endsWith(":embedContent")) {
            // outputDimensionality falls back to 768 whatever model the path names, whereas
            // Gemini's default vector length depends on the embedding model.
            double[] vector = StandInHttp.embed(text(req.optJSONObject("content", new JSONObject()).opt("parts")), req.optInt("outputDimensionality", 768));
            StandInHttp.send(ex, 200, new JSONObject().put("embedding", new JSONObject().put("values", new JSONArray(vector))));
        } else if (path.contains(":generateContent") || path.contains(":streamGenerateContent")) {
            // The query is not read, so a streamGenerateContent call with alt=sse still gets this
            // JSON array rather than the server-sent events Gemini sends in that case.
            gemini(ex, req, path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf(':')), path.contains(":stream"));
        } else if (path.endsWith("/messages")) {
            anthropic(ex, req);
        } else if (path.endsWith("/completions")) {
            // A legacy text completions path also ends in /completions and is answered here in the
            // chat completion shape from "messages", not from "prompt".
            openAi(ex, req);
        } else {
            StandInHttp.send(ex, 404, new JSONObject().put("error", new JSONObject().put("message", "No route " + path)));
        }
    }

    private synchronized void record(HttpExchange ex, JSONObject body) {
        JSONObject headers = new JSONObject();
        ex.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
        requests.put(new JSONObject().put("method", ex.getRequestMethod()).put("path", ex.getRequestURI().getPath())
                .put("query", Objects.toString(ex.getRequestURI().getRawQuery(), "")).put("headers", headers).put("body", body));
    }

    // ---- OpenAI chat completions ----

    private void openAi(HttpExchange ex, JSONObject req) throws IOException {
        JSONArray messages = req.optJSONArray("messages", new JSONArray());
        // Settings such as n, temperature, max_tokens and stop are not read: exactly one choice
        // holding the whole queued reply comes back.
        JSONObject reply = nextReply(newestUserText(messages));
        String text = reply.optString("text", null);
        String callId = "call_" + ids.incrementAndGet();
        JSONObject args = reply.optJSONObject("arguments", new JSONObject());
        String finish = reply.has("tool") ? "tool_calls" : "stop";
        int prompt = tokens(allText(messages));
        int completion = tokens(text) + (reply.has("tool") ? tokens(args.toString()) : 0);
        JSONObject usage = new JSONObject().put("prompt_tokens", prompt).put("completion_tokens", completion).put("total_tokens", prompt + completion);
        JSONObject base = new JSONObject().put("id", "chatcmpl-" + ids.incrementAndGet()).put("created", System.currentTimeMillis() / 1000).put("model", req.optString("model"));

        if (!req.optBoolean("stream")) {
            JSONObject message = new JSONObject().put("role", "assistant").put("content", text != null ? text : JSONObject.NULL);
            // At most one tool call is produced per reply, while the real API can return several
            // in one message.
            if (reply.has("tool")) {
                message.put("tool_calls", new JSONArray().put(new JSONObject().put("id", callId).put("type", "function")
                        .put("function", new JSONObject().put("name", reply.getString("tool")).put("arguments", args.toString()))));
            }
            StandInHttp.send(ex, 200, new JSONObject(base.toString()).put("object", "chat.completion")
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message).put("finish_reason", finish)))
                    .put("usage", usage));
            return;
        }

        OutputStream out = openStream(ex, "text/event-stream");
        base.put("object", "chat.completion.chunk");
        JSONArray deltas = new JSONArray().put(new JSONObject().put("role", "assistant").put("content", ""));
        for (String piece : pieces(text)) {
            deltas.put(new JSONObject().put("content", piece));
        }
        if (reply.has("tool")) {
            deltas.put(new JSONObject().put("tool_calls", new JSONArray().put(new JSONObject().put("index", 0).put("id", callId).put("type", "function")
                    .put("function", new JSONObject().put("name", reply.getString("tool")).put("arguments", "")))));
            for (String piece : pieces(args.toString())) {
                deltas.put(new JSONObject().put("tool_calls", new JSONArray().put(new JSONObject().put("index", 0)
                        .put("function", new JSONObject().put("arguments", piece)))));
            }
        }
        for (int i = 0; i < deltas.length(); i++) {
            event(out, null, new JSONObject(base.toString()).put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("delta", deltas.get(i)))));
        }
        event(out, null, new JSONObject(base.toString()).put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("delta", new JSONObject()).put("finish_reason", finish))));
        if (req.optJSONObject("stream_options", new JSONObject()).optBoolean("include_usage")) {
            event(out, null, new JSONObject(base.toString()).put("choices", new JSONArray()).put("usage", usage));
        }
        write(out, "data: [DONE]\n\n");
    }

    // ---- Anthropic messages ----

    private void anthropic(HttpExchange ex, JSONObject req) throws IOException {
        JSONArray messages = req.optJSONArray("messages", new JSONArray());
        JSONObject reply = nextReply(newestUserText(messages));
        String text = reply.optString("text", null);
        JSONObject args = reply.optJSONObject("arguments", new JSONObject());
        JSONArray content = new JSONArray();
        if (text != null) {
            content.put(new JSONObject().put("type", "text").put("text", text));
        }
        if (reply.has("tool")) {
            content.put(new JSONObject().put("type", "tool_use").put("id", "toolu_" + ids.incrementAndGet()).put("name", reply.getString("tool")).put("input", args));
        }
        String stop = reply.has("tool") ? "tool_use" : "end_turn";
        int input = tokens(allText(messages)) + tokens(req.optString("system"));
        int output = tokens(text) + (reply.has("tool") ? tokens(args.toString()) : 0);
        JSONObject message = new JSONObject().put("id", "msg_" + ids.incrementAndGet()).put("type", "message").put("role", "assistant")
                .put("model", req.optString("model")).put("stop_sequence", JSONObject.NULL);

        if (!req.optBoolean("stream")) {
            StandInHttp.send(ex, 200, message.put("content", content).put("stop_reason", stop)
                    .put("usage", new JSONObject().put("input_tokens", input).put("output_tokens", output)));
            return;
        }

        OutputStream out = openStream(ex, "text/event-stream");
        // No ping events are sent between these events, unlike Anthropic's streams.
        event(out, "message_start", new JSONObject().put("type", "message_start").put("message", message.put("content", new JSONArray())
                .put("stop_reason", JSONObject.NULL).put("usage", new JSONObject().put("input_tokens", input).put("output_tokens", 0))));
        for (int i = 0; i < content.length(); i++) {
            JSONObject block = content.getJSONObject(i);
            boolean isText = block.getString("type").equals("text");
            JSONObject start = isText ? new JSONObject().put("type", "text").put("text", "") : new JSONObject(block.toString()).put("input", new JSONObject());
            event(out, "content_block_start", new JSONObject().put("type", "content_block_start").put("index", i).put("content_block", start));
            for (String piece : pieces(isText ? text : args.toString())) {
                JSONObject delta = isText ? new JSONObject().put("type", "text_delta").put("text", piece)
                        : new JSONObject().put("type", "input_json_delta").put("partial_json", piece);
                event(out, "content_block_delta", new JSONObject().put("type", "content_block_delta").put("index", i).put("delta", delta));
            }
            event(out, "content_block_stop", new JSONObject().put("type", "content_block_stop").put("index", i));
        }
        event(out, "message_delta", new JSONObject().put("type", "message_delta")
                .put("delta", new JSONObject().put("stop_reason", stop).put("stop_sequence", JSONObject.NULL))
                .put("usage", new JSONObject().put("output_tokens", output)));
        event(out, "message_stop", new JSONObject().put("type", "message_stop"));
    }

    // ---- Gemini generateContent / streamGenerateContent (a JSON array streamed one element per line) ----

    private void gemini(HttpExchange ex, JSONObject req, String model, boolean stream) throws IOException {
        JSONArray contents = req.optJSONArray("contents", new JSONArray());
        JSONObject reply = nextReply(newestUserText(contents));
        String text = reply.optString("text", null);
        JSONArray parts = new JSONArray();
        if (text != null) {
            parts.put(new JSONObject().put("text", text));
        }
        if (reply.has("tool")) {
            parts.put(new JSONObject().put("functionCall", new JSONObject().put("name", reply.getString("tool"))
                    .put("args", reply.optJSONObject("arguments", new JSONObject()))));
        }
        // A systemInstruction is not counted in promptTokenCount, unlike Gemini itself and unlike
        // the Anthropic branch, which adds the system text.
        int prompt = tokens(allText(contents));
        int candidates = tokens(text) + (reply.has("tool") ? tokens(reply.optJSONObject("arguments", new JSONObject()).toString()) : 0);
        JSONObject usage = new JSONObject().put("promptTokenCount", prompt).put("candidatesTokenCount", candidates).put("totalTokenCount", prompt + candidates);

        if (!stream) {
            StandInHttp.send(ex, 200, new JSONObject().put("candidates", new JSONArray().put(candidate(parts, true)))
                    .put("usageMetadata", usage).put("modelVersion", model));
            return;
        }

        JSONArray chunks = new JSONArray();
        for (String piece : pieces(text)) {
            chunks.put(new JSONArray().put(new JSONObject().put("text", piece)));
        }
        if (reply.has("tool")) {
            chunks.put(new JSONArray().put(parts.get(parts.length() - 1)));
        }
        OutputStream out = openStream(ex, "application/json");
        write(out, "[\n");
        for (int i = 0; i < chunks.length(); i++) {
            boolean last = i == chunks.length() - 1;
            JSONObject chunk = new JSONObject().put("candidates", new JSONArray().put(candidate(chunks.getJSONArray(i), last))).put("modelVersion", model);
            write(out, (i > 0 ? "," : "") + (last ? chunk.put("usageMetadata", usage) : chunk) + "\n");
        }
        write(out, "]\n");
    }

    private static JSONObject candidate(JSONArray parts, boolean last) {
        JSONObject candidate = new JSONObject().put("content", new JSONObject().put("role", "model").put("parts", parts)).put("index", 0);
        return last ? candidate.put("finishReason", "STOP") : candidate;
    }

    // ---- OpenAI embeddings ----

    private void openAiEmbeddings(HttpExchange ex, JSONObject req) throws IOException {
        Object input = req.opt("input");
        JSONArray inputs = input instanceof JSONArray ? (JSONArray) input : new JSONArray().put(String.valueOf(input));
        JSONArray data = new JSONArray();
        int count = 0;
        for (int i = 0; i < inputs.length(); i++) {
            // dimensions falls back to 1536 for any model, whereas OpenAI's default length depends
            // on the model, for example 3072 for text-embedding-3-large.
            double[] vector = StandInHttp.embed(inputs.getString(i), req.optInt("dimensions", 1536));
            data.put(new JSONObject().put("object", "embedding").put("index", i).put("embedding", new JSONArray(vector)));
            count += tokens(inputs.getString(i));
        }
        StandInHttp.send(ex, 200, new JSONObject().put("object", "list").put("data", data).put("model", req.optString("model"))
                .put("usage", new JSONObject().put("prompt_tokens", count).put("total_tokens", count)));
    }

    // ---- helpers ----

    /** The text of the newest user message that carries text (tool results carry none). */
    private static String newestUserText(JSONArray messages) {
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject m = messages.optJSONObject(i);
            if (m != null && "user".equals(m.optString("role"))) {
                String text = text(m.has("parts") ? m.get("parts") : m.opt("content"));
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }

    /** A plain string, or the "text" of each part (OpenAI content parts, Anthropic blocks, Gemini parts). */
    private static String text(Object content) {
        if (content instanceof String) {
            return (String) content;
        }
        StringBuilder sb = new StringBuilder();
        if (content instanceof JSONArray) {
            for (Object part : (JSONArray) content) {
                if (part instanceof JSONObject && !((JSONObject) part).optString("text").isEmpty()) {
                    sb.append(sb.length() > 0 ? "\n" : "").append(((JSONObject) part).getString("text"));
                }
            }
        }
        return sb.toString();
    }

    private static String allText(JSONArray messages) {
        StringBuilder sb = new StringBuilder();
        for (Object m : messages) {
            if (m instanceof JSONObject) {
                JSONObject message = (JSONObject) m;
                sb.append(text(message.has("parts") ? message.get("parts") : message.opt("content"))).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Counts whitespace-separated words, so every usage figure is a word count rather than the
     * tokenizer count the real APIs report; "Hello, big world" gives 3.
     */
    private static int tokens(String text) {
        return text == null || text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    /** The text cut after spaces, commas and colons, as a stream delivers it. */
    private static String[] pieces(String text) {
        return text == null || text.isEmpty() ? new String[0] : text.split("(?<=[ ,:])");
    }

    private static OutputStream openStream(HttpExchange ex, String contentType) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, 0);
        return ex.getResponseBody();
    }

    private static void event(OutputStream out, String name, JSONObject data) throws IOException {
        write(out, (name != null ? "event: " + name + "\n" : "") + "data: " + data + "\n\n");
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
