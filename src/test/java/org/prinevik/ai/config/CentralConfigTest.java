/*
 * Drives the Central Config page's web service actions over HTTP, the way the page calls them, and
 * checks each JSON reply along with the settings the actions leave stored. Each test first clears
 * the settings it touches, then creates entries through the create actions and reads them back
 * through the load actions, using the services, config and rules helpers. The listed settings are
 * kept once before all tests and put back after all of them, so the tests share one settings
 * store. Secret fields are checked three ways: by their placeholder prefix, by their sealed form
 * in storage, and by the decrypted stored content.
 */
package org.prinevik.ai.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.ai.config.ConfigTestSupport.call;
import static org.prinevik.ai.config.ConfigTestSupport.clear;
import static org.prinevik.ai.config.ConfigTestSupport.REENTER;
import static org.prinevik.ai.config.ConfigTestSupport.json;
import static org.prinevik.ai.config.ConfigTestSupport.secrets;
import static org.prinevik.ai.config.ConfigTestSupport.service;
import static org.prinevik.ai.config.ConfigTestSupport.stored;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.standin.services.ApiServerStandIn;
import org.prinevik.testing.TestPlatform;

/** The Central Config page's web service actions, as its page calls them. */
class CentralConfigTest {

    /**
     * Handle returned by TestPlatform.keepSettings; closing it in restoreSettings puts the listed
     * settings back as they were before the class ran.
     */
    private static AutoCloseable kept;

    @BeforeAll
    static void keepSettings() {
        // Each setting that a test here clears or writes appears in this list, marketplaceUrl
        // included.
        kept = TestPlatform.keepSettings("MY_AI_SERVICES", "CURRENT_AI_SERVICE", "AI_CONFIGS", "API_SERVER_CONFIG",
                "MY_PII_MASKING_RULES_CONFIG", "AI_CENTRAL_INSTRUCTIONS", "AI_TOOL_TEMPLATES", "marketplaceUrl");
    }

    @AfterAll
    static void restoreSettings() throws Exception {
        // Runs once after all tests, whether or not they passed, so the kept values are restored
        // in every case.
        kept.close();
    }

    @Test
    void aiServicesAreCreatedListedEditedChosenAndRevoked() throws Exception {
        // Both the service list and the current choice are cleared, so the size and using checks
        // below count only the two services made here.
        clear("MY_AI_SERVICES", "CURRENT_AI_SERVICE");
        JSONObject form = json("retrieveNewAiServiceFormFields").getJSONObject("data");
        JSONObject modelClass = field(form.getJSONArray("fields"), "model-class");
        // sorted checks that the options hold exactly these four names and returns them in the
        // given order, so the comparison does not depend on the order the form lists them in.
        assertEquals(List.of("OpenAI", "Anthropic", "Google Gemini", "Custom"), sorted(modelClass.getJSONArray("options"), "OpenAI", "Anthropic", "Google Gemini", "Custom"));
        // For model-name, options is an object keyed by model class, and each key maps to an array
        // of that class's model names.
        assertTrue(field(form.getJSONArray("fields"), "model-name").getJSONObject("options").getJSONArray("OpenAI").toList().contains("gpt-4o"));
        assertEquals("AI Service Name", field(form.getJSONArray("fields"), "ai-service-name").getString("label"));

        // service fails the test unless the create reply has success true; the Custom service gets
        // an endpoint URL and an empty model name instead.
        service("h7-main", "OpenAI", "gpt-4o", "sk-main", "");
        service("h7-local", "Custom", "", "sk-local", "http://127.0.0.1:18199/v1");
        // A second create with an existing name is refused even though the model class differs, so
        // service names are unique across classes; the refusal comes as success false with a
        // message.
        JSONObject again = json("createNewAiService", "_createNewAiServiceData",
                new JSONObject().put("aiServiceName", "h7-main").put("modelClass", "Anthropic").toString());
        assertFalse(again.getBoolean("success"));
        assertEquals("An AI service with this name already exists.", again.getString("message"));

        // services() reloads the list through loadMyAiServices on every call, so each later lookup
        // sees what is stored after the preceding action.
        JSONObject main = services().get("h7-main");
        assertEquals(2, services().size());
        // The key comes back as a placeholder with this prefix rather than the typed value; if the
        // check fails, the supplier prints the whole entry.
        assertTrue(main.getJSONObject("apiKey").getString("apiKey").startsWith("%%%%****SECURE_VALUE****-"), main::toString);
        // Options are labelled "name - model" in creation order, so the Custom service's empty
        // model name leaves a trailing dash and space.
        assertEquals("[{\"label\":\"h7-main - gpt-4o\",\"value\":\"h7-main\"},{\"label\":\"h7-local - \",\"value\":\"h7-local\"}]",
                TestPlatform.get(ConfigTestSupport.SERVICE + "getModelOptions").body());

        // edit: a new model, the key left as its placeholder
        String storedBefore = stored("MY_AI_SERVICES");
        // The placeholder is posted back unchanged for the same service in its own field, which
        // keeps the stored secret; the temperature is sent as a string.
        JSONObject edited = json("editMyAiService", "_myAiServiceName", "h7-main", "_modelClass", "OpenAI",
                "_editMyAiServiceData", new JSONObject().put("modelName", "gpt-4.1").put("temperature", "0.4")
                        .put("apiKey", main.getJSONObject("apiKey").getString("apiKey")).toString());
        assertTrue(edited.getBoolean("success"), edited::toString);
        assertEquals("gpt-4.1", services().get("h7-main").getString("modelName"));
        // The temperature is read from the apiKey object of the listed entry, not from the entry
        // itself.
        assertEquals("0.4", services().get("h7-main").getJSONObject("apiKey").getString("temperature"));
        // secrets collects each sealed value between %%%% markers in order, so equal lists before
        // and after show the edit neither resealed nor replaced the key.
        assertEquals(secrets(storedBefore), secrets(stored("MY_AI_SERVICES")));

        // Choosing a service sends its class and model along with its name.
        JSONObject chosen = json("saveCurrentAiService", "_currentAiService", "h7-main", "_modelClass", "OpenAI", "_modelName", "gpt-4.1");
        assertTrue(chosen.getBoolean("success"));
        assertEquals("h7-main", json("loadCurrentAiService").getJSONObject("currentAiService").getJSONObject("properties").getString("aiService"));
        // using is true only on the chosen entry; the other service stays false.
        assertTrue(services().get("h7-main").getBoolean("using"));
        assertFalse(services().get("h7-local").getBoolean("using"));
        // An empty name counts as missing, and the reply carries an error field rather than
        // success false.
        assertEquals("The parameter _currentAiService is missing.", json("saveCurrentAiService", "_currentAiService", "").getString("error"));

        // Unknown and empty names get different errors, and neither removes anything: the list
        // checked below lacks only h7-main.
        assertEquals("The AI service was not found.", json("revokeMyAiService", "_myAiServiceName", "h7-nope").getString("error"));
        assertEquals("Enter the name of the AI service.", json("revokeMyAiService", "_myAiServiceName", "").getString("error"));
        // revoking the active service leaves none active
        assertTrue(json("revokeMyAiService", "_myAiServiceName", "h7-main").getBoolean("success"));
        // The LinkedHashMap keeps the loaded list's order, so its keys compare directly as a list
        // holding the one remaining name.
        assertEquals(List.of("h7-local"), new ArrayList<>(services().keySet()));
        // With the active service revoked, the current choice reads as an empty name; getString
        // would throw if the field were absent.
        assertEquals("", json("loadCurrentAiService").getJSONObject("currentAiService").getJSONObject("properties").getString("aiService"));
    }

    @Test
    void secretsAreStoredSealedAndPlaceholdersOnlyKeepTheirOwnFieldAndEndpoint() throws Exception {
        // API_SERVER_CONFIG is cleared too, because the end of this test writes a plain key into
        // it.
        clear("MY_AI_SERVICES", "CURRENT_AI_SERVICE", "API_SERVER_CONFIG");
        service("h7-local", "Custom", "", "sk-local-secret", "http://127.0.0.1:18198/v1");
        service("h7-other", "OpenAI", "gpt-4o", "sk-other-secret", "");
        String raw = stored("MY_AI_SERVICES");
        // The raw stored text must hold neither key in clear; the raw text itself becomes the
        // failure message.
        assertFalse(raw.contains("sk-local-secret") || raw.contains("sk-other-secret"), raw);
        // Decrypting the stored text gives the key back as a quoted JSON string.
        assertTrue(StringUtil.decryptContent(raw).contains("\"sk-local-secret\""));
        // localKey is the placeholder shown for h7-local; the next four posts reuse it where it
        // does not belong.
        String localKey = services().get("h7-local").getJSONObject("apiKey").getString("apiKey");

        // a placeholder posted back on a create, on another service, in a plain field, or with a moved endpoint
        JSONObject copy = json("createNewAiService", "_createNewAiServiceData", new JSONObject().put("aiServiceName", "h7-copy")
                .put("modelClass", "OpenAI").put("apiKey", localKey).toString());
        // A placeholder sent with a create is refused with REENTER.
        assertEquals(REENTER, copy.getString("error"));
        // A placeholder is refused on a different service, so it keeps only the secret of the
        // service it was shown for.
        assertEquals(REENTER, editService("h7-other", "OpenAI", new JSONObject().put("apiKey", localKey)).getString("error"));
        // A placeholder is refused even with a real key typed, when it sits in a plain field such
        // as modelName.
        assertEquals(REENTER, editService("h7-other", "OpenAI", new JSONObject().put("apiKey", "sk-x").put("modelName", localKey)).getString("error"));
        // The service's own placeholder is refused once the custom endpoint changes, so a kept key
        // does not follow a new URL.
        assertEquals(REENTER, editService("h7-local", "Custom", new JSONObject().put("apiKey", localKey)
                .put("customLlmUrl", "http://127.0.0.1:18197/v1").put("customModelName", "m")).getString("error"));
        // The stored text is identical to before, which shows that none of the four refused posts
        // wrote anything.
        assertEquals(raw, stored("MY_AI_SERVICES"));
        // a key typed again may go with the new endpoint
        JSONObject moved = editService("h7-local", "Custom", new JSONObject().put("apiKey", "sk-new-secret")
                .put("customLlmUrl", "http://127.0.0.1:18197/v1").put("customModelName", "m"));
        // With the key typed again, the endpoint change is accepted and the new key is stored
        // sealed.
        assertTrue(moved.getBoolean("success"), moved::toString);
        assertTrue(StringUtil.decryptContent(stored("MY_AI_SERVICES")).contains("\"sk-new-secret\""));

        // keys stored in plain text are sealed when the page loads them
        Setting plainService = ConfigTestSupport.setupManager().getSettingByProperty("MY_AI_SERVICES");
        // Raw JSON with its key in clear is saved straight through the setup manager, not through
        // an action.
        plainService.setValue("{\"className\": \"\", \"properties\": {\"myAiServices\": [{\"aiServiceName\": \"h7-plain\", "
                + "\"modelClass\": \"OpenAI\", \"modelName\": \"gpt-4o\", \"apiKey\": \"plain-service-key\"}]}}");
        ConfigTestSupport.setupManager().saveSetting(plainService);
        // Loading the list shows a placeholder; here apiKey is a plain string, not the object form
        // that the page's creates produce.
        assertTrue(services().get("h7-plain").getString("apiKey").startsWith("%%%%****SECURE_VALUE****-"));
        // After that load the stored text no longer holds the key in clear but still decrypts to
        // it, so loading rewrote the setting.
        assertFalse(stored("MY_AI_SERVICES").contains("plain-service-key"));
        assertTrue(StringUtil.decryptContent(stored("MY_AI_SERVICES")).contains("\"plain-service-key\""));
        // The same check for API_SERVER_CONFIG, using a new Setting and loadApiServerConfig.
        Setting plain = new Setting();
        plain.setProperty("API_SERVER_CONFIG");
        plain.setValue("{\"className\": \"\", \"properties\": {\"apiServerUrl\": \"http://127.0.0.1:18196\", \"apiServerKey\": \"plain-key\"}}");
        ConfigTestSupport.setupManager().saveSetting(plain);
        String shown = json("loadApiServerConfig").getJSONObject("apiServerConfig").getJSONObject("properties").getString("apiServerKey");
        assertTrue(shown.startsWith("%%%%****SECURE_VALUE****-"), shown);
        assertFalse(stored("API_SERVER_CONFIG").contains("plain-key"));
        assertTrue(StringUtil.decryptContent(stored("API_SERVER_CONFIG")).contains("\"plain-key\""));
    }

    @Test
    void aiConfigsOfEveryProviderAreCreatedEditedListedAndDeleted() throws Exception {
        // The service settings are cleared as well, because the end of this test creates a service
        // that uses a config.
        clear("AI_CONFIGS", "MY_AI_SERVICES", "CURRENT_AI_SERVICE");
        JSONArray fields = json("retrieveNewAiConfigFormFields").getJSONObject("data").getJSONArray("fields");
        // Each of these seven providers has a form container whose id is container- plus the
        // lower-cased name with spaces turned into dashes; for example, Google Gemini gives
        // container-google-gemini.
        List<String> providers = List.of("OpenAI", "Google Gemini", "Anthropic", "IBM", "OpenRouter", "Custom", "Pinecone");
        assertEquals(providers, sorted(field(fields, "config-provider").getJSONArray("options"), providers.toArray(new String[0])));
        for (String p : providers) {
            JSONObject container = field(fields, "container-" + p.toLowerCase().replace(' ', '-'));
            // apiKey is the first child of every container; the provider name labels any failure.
            assertEquals("apiKey", container.getJSONArray("children").getJSONObject(0).getString("name"), p);
        }
        // Only the Custom container's second child is checked, and it must be baseUrl.
        assertEquals("baseUrl", field(fields, "container-custom").getJSONArray("children").getJSONObject(1).getString("name"));
        // For a known provider, the edit form marks the provider field read-only and shows the key
        // as a password field.
        JSONArray editFields = json("retrieveEditAiConfigFormFields", "_provider", "Pinecone").getJSONObject("data").getJSONArray("fields");
        assertTrue(field(editFields, "config-provider").getBoolean("readonly"));
        assertEquals("password", field(editFields, "container-pinecone").getJSONArray("children").getJSONObject(0).getString("type"));
        // For an unknown provider, the edit form still has a field with id api-key named apiKey.
        assertEquals("apiKey", field(json("retrieveEditAiConfigFormFields", "_provider", "h7-unknown").getJSONObject("data")
                .getJSONArray("fields"), "api-key").getString("name"));

        // createConfig sends an empty baseUrl when given null, and fails the test unless the
        // create succeeds.
        createConfig("Custom", "h7-local", "ck-1", "http://127.0.0.1:18195/v1");
        createConfig("Pinecone", "h7-vectors", "pc-1", null);
        createConfig("Google Gemini", "h7-gemini", "g-1", null);
        // A duplicate config name is refused whatever the provider, with the reason in message
        // rather than error.
        JSONObject twice = json("createNewAiConfig", "_createNewAiConfigData", new JSONObject().put("configProvider", "IBM")
                .put("aiConfigName", "h7-local").put("apiKey", "x").toString());
        assertEquals("A config with this name already exists.", twice.getString("message"));
        // Each options list starts with an empty entry; the LLM category lists the Custom and
        // Gemini configs in creation order, the Pinecone config appears only when filtering by
        // provider, and only Gemini appears under EMBEDDING.
        assertEquals("[{\"label\":\"\",\"value\":\"\"},{\"label\":\"h7-local\",\"value\":\"h7-local\"},{\"label\":\"h7-gemini\",\"value\":\"h7-gemini\"}]",
                body("getAIConfigOptions", "category", "LLM"));
        assertEquals("[{\"label\":\"\",\"value\":\"\"},{\"label\":\"h7-vectors\",\"value\":\"h7-vectors\"}]", body("getAIConfigOptions", "provider", "Pinecone"));
        assertEquals("[{\"label\":\"\",\"value\":\"\"},{\"label\":\"h7-gemini\",\"value\":\"h7-gemini\"}]", body("getAIConfigOptions", "category", "EMBEDDING"));
        // The config key is never stored in clear.
        assertFalse(stored("AI_CONFIGS").contains("ck-1"));

        // config returns the inner config object of the named entry, so key is the placeholder
        // shown for it.
        String key = config("h7-local").getString("apiKey");
        String before = stored("AI_CONFIGS");
        // The same placeholder with the same baseUrl is accepted, and the sealed values stay
        // unchanged.
        assertTrue(editConfig("h7-local", new JSONObject().put("apiKey", key).put("baseUrl", "http://127.0.0.1:18195/v1")).getBoolean("success"));
        assertEquals(secrets(before), secrets(stored("AI_CONFIGS")));
        // The same placeholder is refused with REENTER when baseUrl changes, and also when it is
        // sent to a different config.
        assertEquals(REENTER, editConfig("h7-local", new JSONObject().put("apiKey", key).put("baseUrl", "http://127.0.0.1:18194/v1")).getString("error"));
        assertEquals(REENTER, editConfig("h7-vectors", new JSONObject().put("apiKey", key)).getString("error"));
        // A typed key with the new baseUrl is accepted; the URL changes and the new key is stored
        // sealed.
        assertTrue(editConfig("h7-local", new JSONObject().put("apiKey", "ck-2").put("baseUrl", "http://127.0.0.1:18194/v1")).getBoolean("success"));
        assertEquals("http://127.0.0.1:18194/v1", config("h7-local").getString("baseUrl"));
        assertTrue(StringUtil.decryptContent(stored("AI_CONFIGS")).contains("\"ck-2\""));
        // Editing an unknown config gives an error and creates nothing.
        assertEquals("The config was not found.", editConfig("h7-none", new JSONObject().put("apiKey", "x")).getString("error"));

        // a config an AI service uses stays
        json("createNewAiService", "_createNewAiServiceData", new JSONObject().put("aiServiceName", "h7-via-config")
                .put("modelClass", "Custom").put("customModelName", "m").put("aiConfigName", "h7-local").toString());
        // h7-via-config names h7-local as its config, so the delete returns inUse true with the
        // dependent service names instead of removing it.
        JSONObject inUse = json("deleteAiConfig", "_aiConfigName", "h7-local");
        assertTrue(inUse.getBoolean("inUse"));
        assertEquals("[\"h7-via-config\"]", inUse.getJSONArray("dependentServices").toString());
        // The Pinecone config has no dependents and is removed; a second delete then finds
        // nothing.
        assertTrue(json("deleteAiConfig", "_aiConfigName", "h7-vectors").getBoolean("success"));
        assertNull(config("h7-vectors"));
        assertEquals("The config was not found.", json("deleteAiConfig", "_aiConfigName", "h7-vectors").getString("error"));
        // An empty name gets its own error, distinct from the not-found one.
        assertEquals("Enter the name of the config.", json("deleteAiConfig", "_aiConfigName", "").getString("error"));
    }

    @Test
    void availablePluginsComeFromTheMarketplace() throws Exception {
        // Binds to port 0 so the system picks a free port; the context registered on / serves the
        // marketplace list for any path.
        com.sun.net.httpserver.HttpServer market = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        market.createContext("/", ex -> {
            // Three entries: the first lists two classes, the second lists one, and the third
            // lists none.
            byte[] body = new JSONArray()
                    .put(new JSONObject().put("id", "ai_agent").put("name", "AI Agent").put("version", "8.2")
                            .put("classes", new JSONArray().put("org.prinevik.ai.agent.Activator").put("org.prinevik.ai.config.CentralConfig")))
                    .put(new JSONObject().put("id", "generative_ai").put("name", "Generative AI").put("classes", new JSONArray().put("org.h7.Missing")))
                    .put(new JSONObject().put("id", "h7_other").put("name", "Other"))
                    .toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, so the reply is sent with a fixed
            // Content-Length.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            // Closing the exchange ends the reply.
            ex.close();
        });
        market.start();
        try {
            Setting url = new Setting();
            url.setProperty("marketplaceUrl");
            // The marketplaceUrl setting is pointed at the local server; the /list path falls
            // under the root context.
            url.setValue("http://127.0.0.1:" + market.getAddress().getPort() + "/list");
            clear("marketplaceUrl");
            ConfigTestSupport.setupManager().saveSetting(url);
            JSONArray plugins = json("getAvailableAiPlugin").getJSONArray("aiPlugins");
            // Two of the three entries come back: the first counts as installed and the second
            // does not.
            assertEquals(2, plugins.length());
            assertTrue(plugins.getJSONObject(0).getBoolean("isInstalled"));
            assertFalse(plugins.getJSONObject(1).getBoolean("isInstalled"));
        } finally {
            // stop(0) shuts the server down without waiting; being in finally, it runs even when
            // an assertion fails.
            market.stop(0);
        }
    }

    @Test
    void apiServerLinkIsCheckedAgainstTheServerAndSaved() throws Exception {
        clear("API_SERVER_CONFIG");
        // Starts the API server program with these arguments and returns its URL; h7-server-key is
        // the key it accepts, as the validations below show.
        String server = TestPlatform.service(ApiServerStandIn::main, "h7-server-key", "model-a", "model-b");
        // With the setting cleared, loading gives a default URL.
        assertEquals("http://localhost:8000", json("loadApiServerConfig").getJSONObject("apiServerConfig").getJSONObject("properties").getString("apiServerUrl"));
        // The validate actions answer with the plain text true or false, not JSON; the port-18193
        // URL is one where the check fails.
        assertEquals("true", call("validateApiServerUrl", "_apiServerUrl", server).body());
        assertEquals("false", call("validateApiServerUrl", "_apiServerUrl", "http://127.0.0.1:18193").body());
        assertEquals("true", call("validateApiServerKey", "_apiServerUrl", server, "_apiServerKey", "h7-server-key").body());
        assertEquals("false", call("validateApiServerKey", "_apiServerUrl", server, "_apiServerKey", "wrong").body());

        // Saving returns the stored config with the key already replaced by its placeholder.
        JSONObject saved = json("saveApiServerConfig", "_apiServerUrl", server, "_apiServerKey", "h7-server-key");
        String placeholder = saved.getJSONObject("apiServerConfig").getJSONObject("properties").getString("apiServerKey");
        assertTrue(placeholder.startsWith("%%%%****SECURE_VALUE****-"), saved::toString);
        assertEquals(server, json("loadApiServerConfig").getJSONObject("apiServerConfig").getJSONObject("properties").getString("apiServerUrl"));
        // the stored key is accepted as it is shown, without asking the server
        assertEquals("true", call("validateApiServerKey", "_apiServerUrl", "http://127.0.0.1:18193",
                "_apiServerKey", placeholder.replace("%%%%", "")).body());
        // the kept key may not follow a new URL
        assertEquals(REENTER, json("saveApiServerConfig", "_apiServerUrl", "http://127.0.0.1:18193", "_apiServerKey", placeholder).getString("error"));
        // The placeholder with the unchanged URL is accepted and keeps the original key, as the
        // decrypted stored value shows.
        assertTrue(json("saveApiServerConfig", "_apiServerUrl", server, "_apiServerKey", placeholder).getBoolean("success"));
        assertTrue(StringUtil.decryptContent(stored("API_SERVER_CONFIG")).contains("\"h7-server-key\""));
    }

    @Test
    void piiMaskingRulesAreAddedAndRemoved() throws Exception {
        clear("MY_PII_MASKING_RULES_CONFIG");
        // Removing from an empty store gives this error, whereas removing an absent rule from a
        // non-empty store is silent, as shown below.
        assertEquals("No masking rules were found.", json("removePiiMaskingRule", "_piiRule", "x").getString("error"));
        // Surrounding spaces are trimmed, so the later add without them counts as a duplicate.
        json("addPiiMaskingRule", "_piiRule", " \\d{3}-\\d{4} ");
        json("addPiiMaskingRule", "_piiRule", "[A-Z]{2}\\d{6}");
        assertEquals("This masking rule already exists.", json("addPiiMaskingRule", "_piiRule", "\\d{3}-\\d{4}").getString("error"));
        // Input made only of spaces counts as empty.
        assertEquals("Enter a masking rule.", json("addPiiMaskingRule", "_piiRule", "  ").getString("error"));
        // Rules keep insertion order; each regex backslash is doubled once by JSON and again by
        // the Java literal.
        assertEquals("[\"\\\\d{3}-\\\\d{4}\",\"[A-Z]{2}\\\\d{6}\"]", rules().toString());
        json("removePiiMaskingRule", "_piiRule", "\\d{3}-\\d{4}");
        // Removing a rule that is not in the list leaves the list as it is.
        json("removePiiMaskingRule", "_piiRule", "h7-not-a-rule");
        assertEquals("[\"[A-Z]{2}\\\\d{6}\"]", rules().toString());
    }

    @Test
    void centralInstructionsAreSavedAndLoaded() throws Exception {
        clear("AI_CENTRAL_INSTRUCTIONS");
        // With nothing stored, loading gives an empty global text and an empty perTarget object.
        assertEquals("{\"global\":\"\",\"perTarget\":{}}", json("loadCentralInstructions").getJSONObject("centralInstructions").toString());
        // perTarget keys may be a short name or a full class name.
        JSONObject perTarget = new JSONObject().put("AGENT_BUILDER", "Be brief.").put("org.prinevik.ai.agent.lib.composer.FormComposerChat", "Two columns.");
        assertTrue(json("saveCentralInstructions", "_centralInstructions", new JSONObject().put("global", "Answer in English.")
                .put("perTarget", perTarget).toString()).getBoolean("success"));
        JSONObject loaded = json("loadCentralInstructions").getJSONObject("centralInstructions");
        assertEquals("Answer in English.", loaded.getString("global"));
        // toMap compares contents without regard to key order.
        assertEquals(perTarget.toMap(), loaded.getJSONObject("perTarget").toMap());
        // a perTarget that is no object is stored as none
        json("saveCentralInstructions", "_centralInstructions", "{\"global\": \"Only this.\", \"perTarget\": \"x\"}");
        // The global text is still saved alongside the discarded perTarget.
        assertEquals("{\"global\":\"Only this.\",\"perTarget\":{}}", json("loadCentralInstructions").getJSONObject("centralInstructions").toString());
    }

    @Test
    void pagesAndActionsNeedAnAdminAndWritesTheCsrfToken() throws Exception {
        // The PII rule setting is the one the probe action would write, so its staying null shows
        // that no refused call got through.
        clear("MY_PII_MASKING_RULES_CONFIG");
        String action = ConfigTestSupport.SERVICE + "addPiiMaskingRule";
        // A POST without a token, and one with a wrong token, are both refused with 403.
        assertEquals(403, TestPlatform.post(action, Map.of("_piiRule", "h7")).statusCode());
        assertEquals(403, TestPlatform.post(action, Map.of("_piiRule", "h7"), "CSRFTOKEN", "h7-wrong").statusCode());
        assertNull(stored("MY_PII_MASKING_RULES_CONFIG"));
        // reads need no token; a write sent with GET is refused after the token check
        assertEquals(200, TestPlatform.post(ConfigTestSupport.SERVICE + "loadPiiMaskingRules", Map.of()).statusCode());
        assertEquals(200, TestPlatform.get(ConfigTestSupport.SERVICE + "loadSkills").statusCode());
        assertEquals(403, TestPlatform.get(action + "&_piiRule=h7").statusCode());
        // With the right token the GET passes that check but still fails with 500; an unknown
        // action also answers 500.
        assertEquals(500, TestPlatform.get(action + "&_piiRule=h7&CSRFTOKEN=" + ConfigTestSupport.csrf()).statusCode());
        assertEquals(500, call("h7UnknownAction").statusCode());
        assertNull(stored("MY_PII_MASKING_RULES_CONFIG"));

        // asUser switches the signed-in user for the enclosed calls only; that user gets 401 from
        // service actions and 403 from the three console pages and from killAll.
        ConfigTestSupport.asUser("cat", () -> {
            assertEquals(401, call("loadMyAiServices").statusCode());
            assertEquals(401, call("addPiiMaskingRule", "_piiRule", "h7").statusCode());
            for (String page : new String[] {"AI%20Central%20Config", "AI%20Usage%20Dashboard", "AI%20Session%20Monitor"}) {
                assertEquals(403, TestPlatform.get("/web/console/plugin/" + page).statusCode(), page);
            }
            assertEquals(403, TestPlatform.post("/web/console/plugin/AI%20Session%20Monitor/killAll", Map.of()).statusCode());
            // A Callable must return a value, so null is returned.
            return null;
        });
        // Even the other user's add call wrote nothing.
        assertNull(stored("MY_PII_MASKING_RULES_CONFIG"));
    }

    // ---- helpers ----

    private static JSONObject field(JSONArray fields, String id) {
        // Returns the first field whose id matches, failing the test and printing the whole array
        // if none does.
        for (int i = 0; i < fields.length(); i++) {
            if (id.equals(fields.getJSONObject(i).optString("id"))) {
                return fields.getJSONObject(i);
            }
        }
        throw new AssertionError(id + " not in " + fields);
    }

    /** The given names in the given order, if the array holds exactly them. */
    private static List<String> sorted(JSONArray array, String... order) {
        // Keeps the names from order that the array holds, so a missing name shortens the list,
        // while the length check below catches extra ones.
        List<String> names = new ArrayList<>();
        for (String n : order) {
            if (array.toList().contains(n)) {
                names.add(n);
            }
        }
        assertEquals(order.length, array.length(), array::toString);
        return names;
    }

    private static Map<String, JSONObject> services() throws Exception {
        // Keyed by service name; a repeated name keeps its first position but the last entry's
        // value.
        Map<String, JSONObject> byName = new java.util.LinkedHashMap<>();
        JSONArray list = json("loadMyAiServices").getJSONObject("myAiServices").getJSONObject("properties").getJSONArray("myAiServices");
        for (int i = 0; i < list.length(); i++) {
            byName.put(list.getJSONObject(i).getString("aiServiceName"), list.getJSONObject(i));
        }
        return byName;
    }

    private static JSONObject editService(String name, String modelClass, JSONObject data) throws Exception {
        return json("editMyAiService", "_myAiServiceName", name, "_modelClass", modelClass, "_editMyAiServiceData", data.toString());
    }

    private static void createConfig(String provider, String name, String key, String baseUrl) throws Exception {
        JSONObject r = json("createNewAiConfig", "_createNewAiConfigData", new JSONObject().put("configProvider", provider)
                .put("aiConfigName", name).put("apiKey", key).put("baseUrl", baseUrl == null ? "" : baseUrl).toString());
        assertTrue(r.getBoolean("success"), r::toString);
    }

    private static JSONObject config(String name) throws Exception {
        // Returns null when no entry has that configName, which the delete check relies on.
        JSONArray list = json("loadAiConfigs").getJSONObject("aiConfigs").getJSONObject("properties").getJSONArray("aiConfigs");
        for (int i = 0; i < list.length(); i++) {
            if (name.equals(list.getJSONObject(i).getString("configName"))) {
                return list.getJSONObject(i).getJSONObject("config");
            }
        }
        return null;
    }

    private static JSONObject editConfig(String name, JSONObject data) throws Exception {
        return json("editAiConfig", "_aiConfigName", name, "_editAiConfigData", data.toString());
    }

    private static String body(String action, String... params) throws Exception {
        // Returns the raw body, for actions whose reply is a JSON array or plain text.
        return call(action, params).body();
    }

    private static JSONArray rules() throws Exception {
        // Reads the rule list fresh through loadPiiMaskingRules on every call.
        return json("loadPiiMaskingRules").getJSONObject("piiMaskingRules").getJSONObject("properties").getJSONArray("myPiiMaskingRules");
    }
}
