/*
 * Tests GoogleWebSearchAgentTool without reaching the network. One test runs a scripted agent to
 * see whether the google_web_search function is offered, depending on isEnabled. The other feeds
 * hand-built HTTP responses to parseResponse and checks results, errors and empty answers.
 * response() wraps an Apache BasicHttpResponse in a dynamic proxy so it can be passed where a
 * CloseableHttpResponse is expected.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentException;

/** Its search URL is fixed to Google's host, so the call itself is followed through the code: the run offers it, parseResponse reads the answers. */
class GoogleWebSearchAgentToolTest {

    /**
     * Builds a response with the given status and UTF-8 body; the proxy forwards each method to it
     * except close, which is answered with null because BasicHttpResponse has no close method to
     * forward to.
     */
    private static CloseableHttpResponse response(int status, String body) throws Exception {
        HttpResponse r = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
        r.setEntity(new StringEntity(body, "UTF-8"));
        return (CloseableHttpResponse) Proxy.newProxyInstance(GoogleWebSearchAgentToolTest.class.getClassLoader(),
                new Class<?>[]{CloseableHttpResponse.class}, (p, m, a) -> m.getName().equals("close") ? null : m.invoke(r, a));
    }

    @Test
    void agentRunOffersTheSearchOnlyWhenEnabled() throws Exception {
        // With an apiKey and a searchEngineId the function is offered, and the scripted reply is
        // plain text, so no search is made.
        ToolRun.run(ToolRun.agent("Search the web", ToolRun.element(GoogleWebSearchAgentTool.class, "apiKey", "g", "searchEngineId", "cx")),
                new JSONObject().put("text", "No search needed."));
        assertTrue(ToolRun.offered().contains("\"google_web_search\""));
        // With isEnabled false the LLM is offered an empty tool list.
        ToolRun.run(ToolRun.agent("Search the web", ToolRun.element(GoogleWebSearchAgentTool.class, "isEnabled", "false")),
                new JSONObject().put("text", "No search needed."));
        assertEquals("[]", ToolRun.offered());
    }

    @Test
    void parseResponseReadsResultsErrorsAndEmptyAnswers() throws Exception {
        GoogleWebSearchAgentTool tool = ToolRun.with(new GoogleWebSearchAgentTool(), "apiKey", "g", "searchEngineId", "cx");
        assertTrue(tool.getPropertyOptions().contains("searchEngineId"));
        assertEquals("google_web_search", tool.getFunctions().get(0).getName());
        // The second item has only a link, so the tool fills in the title Untitled and an empty
        // description.
        JSONObject found = new JSONObject(tool.parseResponse(response(200, "{\"items\": [{\"title\": \"Tea\", \"snippet\": \"About tea\", "
                + "\"link\": \"https://tea.example\"}, {\"link\": \"https://b.example\"}]}")));
        assertEquals("{\"search_results\":[{\"description\":\"About tea\",\"title\":\"Tea\",\"url\":\"https://tea.example\"},"
                + "{\"description\":\"\",\"title\":\"Untitled\",\"url\":\"https://b.example\"}]}", found.toString());
        // A non-200 status raises AgentException carrying the status and the error.message from
        // the body.
        assertEquals("Google web search failed (HTTP 403): Daily limit exceeded", assertThrows(AgentException.class,
                () -> tool.parseResponse(response(403, "{\"error\": {\"message\": \"Daily limit exceeded\"}}"))).getMessage());
        // An empty items array throws, while an empty body (next line) yields an empty
        // search_results list.
        assertThrows(RuntimeException.class, () -> tool.parseResponse(response(200, "{\"items\": []}")));
        assertEquals("{\"search_results\":[]}", new JSONObject(tool.parseResponse(response(200, ""))).toString());
    }
}
