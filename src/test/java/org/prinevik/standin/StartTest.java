package org.prinevik.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startRegistersTheCommunityPluginsAndServesTheirPages() throws Exception {
        Start start = new Start();
        int port = ((ServerConnector) start.start(0).getConnectors()[0]).getLocalPort();
        try {
            Set<String> registered = Start.pluginManager().list().stream()
                    .map(p -> p.getClass().getName()).collect(Collectors.toSet());
            assertTrue(registered.containsAll(Set.of(
                    "org.prinevik.ai.config.CentralConfig",
                    "org.prinevik.ai.config.UsageDashboard",
                    "org.prinevik.ai.config.SessionMonitor",
                    "org.prinevik.ai.designer.AiDesigner",
                    "org.prinevik.ai.designer.AiDesignerGovernance")), registered::toString);
            // the agent module stays behind the edition check
            assertFalse(registered.contains("org.prinevik.ai.agent.AgentBuilder"));

            HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + port + "/web/console/plugin/AI%20Central%20Config")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("AI Central Config"));
        } finally {
            start.stop();
        }
    }
}
