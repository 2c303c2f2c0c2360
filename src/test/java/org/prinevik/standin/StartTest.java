/*
 * Starts the community program and checks that its registry holds the five AI plug-ins named here
 * and that the Central Config console page is served. The check uses containsAll, so other
 * registered plug-ins do not fail it, and on failure the message lists every registered class.
 */
package org.prinevik.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.prinevik.testing.TestPlatform;

class StartTest {

    @Test
    void startRegistersTheCommunityPluginsAndServesTheirPages() throws Exception {
        TestPlatform.url();
        Set<String> registered = Start.pluginManager().list().stream()
                .map(p -> p.getClass().getName()).collect(Collectors.toSet());
        assertTrue(registered.containsAll(Set.of(
                "org.prinevik.ai.config.CentralConfig",
                "org.prinevik.ai.config.UsageDashboard",
                "org.prinevik.ai.config.SessionMonitor",
                "org.prinevik.ai.designer.AiDesigner",
                "org.prinevik.ai.designer.AiDesignerGovernance")), registered::toString);

        // The space in the page's label is percent-encoded as %20 in the path.
        HttpResponse<String> page = TestPlatform.get("/web/console/plugin/AI%20Central%20Config");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("AI Central Config"));
    }
}
