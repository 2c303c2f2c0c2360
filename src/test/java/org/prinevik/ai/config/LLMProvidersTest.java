/*
 * Creates AI services of several providers through the Central Config actions, turns each into an
 * LLM service through LLMConfigFactory and LLMServiceFactory, and asks it for text. A local LLM
 * service started by TestPlatform.service answers every request and records it; the test then
 * checks each request's path, headers and body, plus the LLM call rows stored for the session. A
 * second test checks which lookups throw LLMCredentialNotFoundException. Each test keeps the
 * settings it touches and puts them back when its try-with-resources closes.
 */
package org.prinevik.ai.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.ai.config.ConfigTestSupport.json;
import static org.prinevik.ai.config.ConfigTestSupport.service;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.config.exception.LLMCredentialNotFoundException;
import org.prinevik.ai.config.llm.LLMConfigFactory;
import org.prinevik.ai.config.llm.LLMService;
import org.prinevik.ai.config.llm.LLMServiceFactory;
import org.prinevik.ai.config.model.LLMCalls;
import org.prinevik.ai.config.utils.DbHelper;
import org.prinevik.standin.services.LlmStandIn;
import org.prinevik.testing.TestPlatform;

/** The AI services of Central Config become LLM services, as the designer and the composers obtain them. */
class LLMProvidersTest {

    /**
     * One client, shared by the tests, for the LLM service's /_replies and /_requests paths.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @Test
    void eachProviderAnswersThroughTheLlmStandInAndRecordsItsCalls() throws Exception {
        // Returns the base URL of the running service; every endpoint below is built from it.
        String llm = TestPlatform.service(LlmStandIn::main);
        try (AutoCloseable kept = TestPlatform.keepSettings("MY_AI_SERVICES", "CURRENT_AI_SERVICE", "AI_CONFIGS")) {
            ConfigTestSupport.clear("MY_AI_SERVICES", "AI_CONFIGS");
            // Each service points at a different path of the same LLM service; given llm/v1, the
            // OpenAI request goes to /v1/chat/completions.
            service("h7-openai", "OpenAI", "gpt-4o", "sk-open", llm + "/v1");
            service("h7-claude", "Anthropic", "claude-sonnet-4-5", "sk-claude", llm + "/v1/messages");
            service("h7-gemini", "Google Gemini", "gemini-2.5-flash", "g-key", llm + "/v1beta");
            // a custom endpoint reached through a stored AI config (its baseUrl and key)
            json("createNewAiConfig", "_createNewAiConfigData", new JSONObject().put("configProvider", "Custom")
                    .put("aiConfigName", "h7-local").put("apiKey", "ck-local").put("baseUrl", llm + "/v1").toString());
            // This Custom service has no key or URL of its own, only a config name, so its request
            // carries the config's key and goes to its baseUrl.
            json("createNewAiService", "_createNewAiServiceData", new JSONObject().put("aiServiceName", "h7-custom")
                    .put("modelClass", "Custom").put("customModelName", "llama-h7").put("aiConfigName", "h7-local").toString());
            // h7-claude becomes the active service, which ask uses when given null.
            json("saveCurrentAiService", "_currentAiService", "h7-claude", "_modelClass", "Anthropic", "_modelName", "claude-sonnet-4-5");
            // Queues one reply; the first ask below receives it, and the later asks get their
            // prompt echoed back.
            HTTP.send(HttpRequest.newBuilder(URI.create(llm + "/_replies"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"text\": \"Queued answer\"}")).build(), HttpResponse.BodyHandlers.ofString());

            // no name: the active service, as the designer asks for it
            assertEquals("Queued answer", ask(null, "Name three colours", "h7-calls"));
            assertEquals("Plain echo", ask("h7-openai", "Plain echo", "h7-calls"));
            assertEquals("Gemini echo", ask("h7-gemini", "Gemini echo", "h7-calls"));
            assertEquals("Custom echo", ask("h7-custom", "Custom echo", "h7-calls"));

            // /_requests lists the requests in the order received, so the four asks map to indexes
            // 0 to 3.
            JSONArray requests = new JSONArray(HTTP.send(HttpRequest.newBuilder(URI.create(llm + "/_requests")).build(),
                    HttpResponse.BodyHandlers.ofString()).body());
            assertEquals(4, requests.length(), requests::toString);
            JSONObject claude = requests.getJSONObject(0);
            assertEquals("/v1/messages", claude.getString("path"));
            // The header name is checked in the casing the LLM service recorded.
            assertEquals("sk-claude", claude.getJSONObject("headers").getString("X-api-key"));
            JSONObject openAi = requests.getJSONObject(1);
            assertEquals("/v1/chat/completions", openAi.getString("path"));
            assertEquals("Bearer sk-open", openAi.getJSONObject("headers").getString("Authorization"));
            assertEquals("gpt-4o", openAi.getJSONObject("body").getString("model"));
            // For Gemini the model name is part of the path, followed by the generateContent
            // method.
            assertTrue(requests.getJSONObject(2).getString("path").startsWith("/v1beta/models/gemini-2.5-flash:generateContent"));
            JSONObject custom = requests.getJSONObject(3);
            assertEquals("Bearer ck-local", custom.getJSONObject("headers").getString("Authorization"));
            assertEquals("llama-h7", custom.getJSONObject("body").getString("model"));

            // Reads the call rows for this session, sorted by createdAt; each ask adds one row.
            Collection<LLMCalls> calls = DbHelper.llmCallsDao.find("WHERE e.sessionId = ?", new Object[] {"h7-calls"},
                    "createdAt", false, null, null);
            assertEquals(4, calls.size());
            for (LLMCalls call : calls) {
                assertEquals("h7 provider test", call.getPluginName());
                assertEquals("admin", call.getUserId());
                // Both token counts must be positive; the model class labels any failure.
                assertTrue(call.getPromptTokens() > 0 && call.getCompletionTokens() > 0, call::getModelClass);
            }
        }
    }

    @Test
    void unknownServiceOrProviderIsReported() throws Exception {
        try (AutoCloseable kept = TestPlatform.keepSettings("MY_AI_SERVICES", "CURRENT_AI_SERVICE")) {
            ConfigTestSupport.clear("MY_AI_SERVICES");
            // With the list cleared there is no active service, so asking for one throws.
            assertThrows(LLMCredentialNotFoundException.class, () -> LLMConfigFactory.createByServiceOrActive(null));
            // The create succeeds even with an unknown provider; the failure comes only when an
            // LLM config is built from it.
            service("h7-nobody", "NoSuchProvider", "m", "k", "");
            assertThrows(LLMCredentialNotFoundException.class, () -> LLMConfigFactory.createByServiceOrActive("h7-missing"));
            // a service but none active
            assertThrows(LLMCredentialNotFoundException.class, () -> LLMConfigFactory.createByServiceOrActive(""));
            // The exception type is left open, but its message must name the provider.
            Exception e = assertThrows(Exception.class, () -> LLMConfigFactory.createByServiceOrActive("h7-nobody"));
            assertTrue(e.getMessage().contains("NoSuchProvider"), e::getMessage);
        }
    }

    /** Asks the named (or active) service as the designer does, labelled as a plug-in's call; returns the answer. */
    static String ask(String service, String prompt, String session) throws Exception {
        // This plug-in name is the one the call-row checks expect.
        return ask(service, prompt, session, "h7 provider test");
    }

    static String ask(String service, String prompt, String session, String pluginName) throws Exception {
        // Builds the config first, then the service; the metadata is set before generateText so
        // the recorded call carries the user, session and plug-in name.
        LLMService llm = LLMServiceFactory.create(LLMConfigFactory.createByServiceOrActive(service));
        llm.setExecutionMetadata("admin", session, pluginName, LLMProvidersTest.class.getName(), "1");
        // generateText returns a map, and the answer is in its text entry.
        return (String) llm.generateText(prompt, null, null).get("text");
    }
}
