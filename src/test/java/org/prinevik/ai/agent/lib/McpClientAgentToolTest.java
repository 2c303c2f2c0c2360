/*
 * Tests McpClientAgentTool against a local MCP server offering four tools, among them add,
 * word_count, reverse_text and convert_case. The tool discovers its functions from the server,
 * over SSE at /sse or over streamable HTTP at /mcp, and forwards calls to it. The tool is also
 * registered as a platform service, so testConnection and the list action can be reached through
 * the plugin web endpoint.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.standin.services.McpStandIn;
import org.prinevik.testing.TestPlatform;

class McpClientAgentToolTest {

    private static String mcp;

    @BeforeAll
    static void mcpServer() {
        mcp = TestPlatform.service(McpStandIn::main);
        // Registration makes the tool answer requests sent to /web/json/plugin/ with its class
        // name, as testConnection() and the last assertion use.
        TestPlatform.context().registerService(McpClientAgentTool.class.getName(), new McpClientAgentTool(), null);
    }

    @Test
    void agentRunCallsTheServersToolsOverSse() throws Exception {
        // Every tool the server lists is offered to the LLM, including the two that are never
        // called.
        ToolRun.run(ToolRun.agent("Add 2 and 40, then reverse 'abc'", ToolRun.element(McpClientAgentTool.class,
                        "sseUrl", mcp + "/sse", "transportType", "sse", "serverTimeout", "20", "debugMode", "no")),
                ToolRun.call("add", new JSONObject().put("a", 2).put("b", 40)),
                ToolRun.call("reverse_text", new JSONObject().put("text", "abc")));
        assertTrue(ToolRun.offered().contains("\"word_count\"") && ToolRun.offered().contains("\"convert_case\""), ToolRun.offered());
        JSONArray results = ToolRun.toolResults();
        assertTrue(results.getString(0).contains("42"), results::toString);
        assertTrue(results.getString(1).contains("cba"), results::toString);
    }

    @Test
    void streamableHttpToolsAndTheirErrors() {
        McpClientAgentTool tool = ToolRun.with(new McpClientAgentTool(), "sseUrl", mcp + "/mcp", "transportType", "streamHttp", "serverTimeout", "x");
        assertTrue(tool.getPropertyOptions().contains("transportType"));
        Function add = null;
        // Scans the discovered functions for add; if several matched, the last one would be kept.
        for (int i = 0; i < tool.getFunctions().length(); i++) {
            add = "add".equals(tool.getFunctions().get(i).getName()) ? tool.getFunctions().get(i) : add;
        }
        JSONObject a = add.getJSONObject("function").getJSONObject("parameters").getJSONObject("properties").getJSONObject("a");
        // The input schema from the server is kept, so a is typed number.
        assertEquals("number", a.getString("type"));
        assertTrue(ToolRun.exec(tool, "convert_case", new JSONObject().put("text", "Mixed").put("case", "upper")).contains("MIXED"));
        // The double space between words still yields a count of 3.
        assertTrue(ToolRun.exec(tool, "word_count", new JSONObject().put("text", "one two  three")).contains("3"));
        assertThrows(AgentException.class, () -> ToolRun.exec(tool, "no_such_tool", new JSONObject()));
        // a server that is not there offers no functions
        assertEquals(0, ToolRun.with(new McpClientAgentTool(), "sseUrl", "http://localhost:1/mcp", "transportType", "streamHttp",
                "serverTimeout", "2").getFunctions().length());
    }

    @Test
    void testConnectionOverBothTransports() throws Exception {
        // Both transports must report the same four tools, listed in the same order.
        for (String[] t : new String[][]{{"/sse", "sse"}, {"/mcp", "streamHttp"}}) {
            JSONObject r = testConnection(mcp + t[0], t[1]);
            assertTrue(r.getBoolean("status"), r::toString);
            assertTrue(r.getString("message").startsWith("4 tool(s) found\n - add\n - word_count"), r::toString);
        }
        JSONObject down = testConnection("http://localhost:1/sse", "sse");
        assertFalse(down.getBoolean("status"));
        // A failed connection comes back as JSON with status false and a message, not as an HTTP
        // error.
        assertTrue(down.getString("message").startsWith("Failed to connect to MCP server: "));
        // a streamable HTTP server that is not there fails its handshake
        assertEquals("Failed to connect to MCP server: Initialization failed", testConnection("http://localhost:1/mcp", "streamHttp").getString("message"));
        // The list action answers 204 with no body.
        assertEquals(204, TestPlatform.get("/web/json/plugin/" + McpClientAgentTool.class.getName() + "/service?action=list").statusCode());
    }

    /**
     * The server URL is encoded with TestPlatform.enc so its slashes and colon survive as a query
     * parameter.
     */
    private static JSONObject testConnection(String url, String transport) throws Exception {
        HttpResponse<String> r = TestPlatform.get("/web/json/plugin/" + McpClientAgentTool.class.getName()
                + "/service?action=testConnection&sseUrl=" + TestPlatform.enc(url) + "&transportType=" + transport);
        return new JSONObject(r.body());
    }
}
