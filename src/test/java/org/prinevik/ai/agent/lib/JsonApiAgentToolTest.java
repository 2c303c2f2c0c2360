/*
 * Tests JsonApiAgentTool against a local HttpServer that echoes each request back as JSON: method,
 * raw path, raw query, the X-Api-Key header and the body. Tools are configured with URL, header,
 * parameter and payload templates whose {name} placeholders are filled from the call's arguments,
 * so the echoed fields show how each value was placed and encoded. The first test goes through an
 * agent run with a GET and a JSON POST; the second calls exec directly for PUT with a custom
 * payload, a form POST, DELETE and the error texts returned to the model.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class JsonApiAgentToolTest {

    private static String api;

    /** A small JSON API answering with what it received; paths under /missing answer 404. */
    @BeforeAll
    static void echoApi() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            // String.valueOf turns an absent query or header into the text null, because putting a
            // Java null would leave the key out of the JSONObject.
            JSONObject got = new JSONObject().put("method", ex.getRequestMethod()).put("path", ex.getRequestURI().getRawPath())
                    .put("query", String.valueOf(ex.getRequestURI().getRawQuery()))
                    .put("apiKey", String.valueOf(ex.getRequestHeaders().getFirst("X-Api-Key")))
                    .put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = got.toString().getBytes(StandardCharsets.UTF_8);
            // The length passed is the byte count of the UTF-8 body; any path under /missing gets
            // 404.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, out.length);
            // Closing the response body completes the exchange.
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        api = "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * One entry of the tool's arguments property; required is given as the string true or false.
     */
    private static JSONObject arg(String name, String type, String required) {
        return new JSONObject().put("name", name).put("type", type).put("description", name).put("required", required);
    }

    /**
     * A name and value entry as used by the headers and params properties.
     */
    private static JSONObject pair(String name, String value) {
        return new JSONObject().put("name", name).put("value", value);
    }

    @Test
    void agentRunGetsAndPostsWithTheArguments() throws Exception {
        // An empty requestType sends a GET, as the echoed method shows.
        JSONObject lookup = ToolRun.element(JsonApiAgentTool.class, "name", "lookup_order", "description", "Finds an order",
                "arguments", new JSONArray().put(arg("id", "string", "true")).put(arg("fields", "string", "false")),
                "jsonUrl", api + "/orders/{id}?fields={fields}", "requestType", "", "headers", new JSONArray().put(pair("X-Api-Key", "key-{id}")));
        JSONObject create = ToolRun.element(JsonApiAgentTool.class, "name", "create_order", "description", "Creates an order",
                "arguments", new JSONArray().put(arg("item", "string", "true")).put(arg("qty", "integer", "true")),
                "jsonUrl", api + "/orders", "requestType", "post", "postMethod", "jsonPayload",
                "params", new JSONArray().put(pair("item", "{item}")).put(pair("qty", "{qty}")));
        ToolRun.run(ToolRun.agent("Find order A 7, then order 2 pens", lookup, create),
                ToolRun.call("lookup_order", new JSONObject().put("id", "A 7")),
                ToolRun.call("create_order", new JSONObject().put("item", "pen").put("qty", 2)));
        JSONArray results = ToolRun.toolResults();
        JSONObject got = new JSONObject(results.getString(0));
        // The space in id "A 7" is percent-encoded in the path as %207, the unsupplied fields
        // argument leaves an empty fields= in the query, and the header gets the id with its raw
        // space.
        assertEquals("GET /orders/A%207 fields= key-A 7", got.getString("method") + " " + got.getString("path") + " "
                + got.getString("query") + " " + got.getString("apiKey"));
        JSONObject posted = new JSONObject(results.getString(1));
        assertEquals("POST", posted.getString("method"));
        // With postMethod jsonPayload the params become a JSON body; qty 2 arrives as the string
        // "2" because the template substitution yields text.
        assertEquals(new JSONObject().put("item", "pen").put("qty", "2").toString(), new JSONObject(posted.getString("body")).toString());
    }

    @Test
    void bodiesMethodsAndFailuresForTheModel() {
        JsonApiAgentTool custom = ToolRun.with(new JsonApiAgentTool(), "name", "note", "jsonUrl", api + "/notes", "requestType", "put",
                "postMethod", "custom", "customPayload", "{\"text\": \"{text}\", \"tag\": \"{tag}\"}",
                "arguments", new JSONArray().put(arg("text", "string", "true")).put(arg("tag", "string", "false")));
        assertTrue(custom.getPropertyOptions().contains("customPayload"));
        assertEquals("note", custom.getFunctions().get(0).getName());
        // Quotes in the value are escaped inside the JSON template and its {x} is not filled as a
        // placeholder; the missing tag becomes an empty string.
        JSONObject put = new JSONObject(ToolRun.exec(custom, "note", new JSONObject().put("text", "say \"hi\" {x}")));
        assertEquals("PUT", put.getString("method"));
        assertEquals(new JSONObject().put("text", "say \"hi\" {x}").put("tag", "").toString(), new JSONObject(put.getString("body")).toString());
        JsonApiAgentTool form = ToolRun.with(new JsonApiAgentTool(), "name", "f", "jsonUrl", api + "/form", "requestType", "post",
                "params", new JSONArray().put(pair("q", "{q}")).put(pair("lang", "en")));
        // Without postMethod a POST sends the params form-encoded, so "a & b" becomes a+%26+b and
        // the fixed lang value is sent as given.
        assertEquals("q=a+%26+b&lang=en", new JSONObject(ToolRun.exec(form, "f", new JSONObject().put("q", "a & b"))).getString("body"));
        JsonApiAgentTool delete = ToolRun.with(new JsonApiAgentTool(), "name", "d", "jsonUrl", api + "/orders/{id}", "requestType", "delete");
        // The integer id 9 fills the path placeholder and the request goes out as DELETE.
        assertEquals("DELETE /orders/9", fields(ToolRun.exec(delete, "d", new JSONObject().put("id", 9))));
        // failures come back as short messages for the model
        JsonApiAgentTool missing = ToolRun.with(new JsonApiAgentTool(), "name", "m", "jsonUrl", api + "/missing/{id}");
        // A 404 does not throw: the result is an error text for the model that explains the status
        // and includes the response body.
        assertTrue(ToolRun.exec(missing, "m", new JSONObject().put("id", 1))
                .startsWith("Error: HTTP 404 Not Found. Endpoint not found — the URL path or a path parameter is wrong. Response body: {"));
        // Nothing listens on port 1, so the connection fails and the result ends with a hint about
        // reachability or the URL.
        JsonApiAgentTool down = ToolRun.with(new JsonApiAgentTool(), "name", "x", "jsonUrl", "http://localhost:1/x");
        assertTrue(ToolRun.exec(down, "x", new JSONObject()).endsWith(". The endpoint may be unreachable or the URL malformed."));
    }

    /**
     * Reduces an echoed request to its method and path.
     */
    private static String fields(String echoed) {
        JSONObject got = new JSONObject(echoed);
        return got.getString("method") + " " + got.getString("path");
    }
}
