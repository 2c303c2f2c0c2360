/*
 * Checks two things for the plug-ins listed here. First, each property page a plug-in returns
 * parses as JSON pages with translated text. Second, each console page the plugin manager lists
 * answers over HTTP with a non-blank, translated body. Both tests share the running test platform
 * and its plugin manager, which is looked up from the application context. The property test saves
 * an app and makes it current for the whole loop, then clears it afterwards. The console test
 * first registers the two console plug-ins that would otherwise be missing.
 */
package org.prinevik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.ConsolePagePlugin;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.property.model.PropertyEditable;
import org.prinevik.testing.TestPlatform;

/** The property pages and console pages of every plug-in the four Activators register open from their resources. */
class PluginResourcesTest {

    /**
     * Prefix for each simple name in ENTERPRISE, so an entry such as composer.FormComposerChat
     * resolves into the lib.composer package.
     */
    private static final String LIB = "org.prinevik.ai.agent.lib.";
    /** Registered by org.prinevik.ai.agent.Activator once past the edition check, and by the assistant Activator it starts. */
    private static final String ENTERPRISE = "OpenAIAgentLLM AnthropicAgentLLM OpenRouterAgentLLM GeminiAgentLLM IBMAgentLLM"
            + " BeanShellAgentPrompt PersonaAgentPrompt TextPromptAgentPrompt FormDataSchemaAgentPrompt ListDataAgentPrompt"
            + " FormDataAgentPrompt JsonApiAgentPrompt FileAgentPrompt AgentVariableAgentPrompt OutputFormatAgentPrompt"
            + " AgentDatalistAction AgentProcessTool BeanShellAgentTool SkillAgentTool SkillComposerTool DocumentationAgentTool"
            + " DatabaseQueryAgentTool EmailAgentTool GitLabAgentTool GroupAgentTool GoogleWebSearchAgentTool RunAgentAgentTool"
            + " OrchestratorAgentTool CompletionReportAgentTool JsonApiAgentTool Mem0MemoryTool McpClientAgentTool PineconeAgentTool"
            + " DatalistComposerAgentTool ProcessComposerAgentTool ThemeComposerAgentTool UiComposerAgentTool NavigationComposerTool"
            + " PageContentComposerTool ThemeComposerTool SettingsComposerTool AppContextTool FormComposerContextTool"
            + " FormComposerAgentTool UserInputAgentTool HtmlUiAgentTool HtmlMarkupDisplayTool AjaxDisplayTool UrlDisplayTool"
            + " ScriptRunnerTool FileViewerTool SetAgentVariableTool BeanShellAgentEnhancer StoreToFormAgentEnhancer"
            + " StoreToVariableAgentEnhancer StoreToAgentVariableAgentEnhancer CodeExtractorAgentEnhancer JsonExtractorAgentEnhancer"
            + " LLMBasedAgentGuard RuleBasedAgentGuard WebhookAgentGuard ResponseConditionAgentDecision BeanShellAgentDecision"
            + " AgentExecutionAuditTrail ComposerOrchestratorTool ComposerPaletteTool AgentEvalBuilder AgentEvalDashboard"
            + " composer.FormComposerChat composer.DatalistComposerChat composer.UiComposerChat composer.ProcessComposerChat"
            + " composer.ThemeBuilderComposerChat composer.OrchestratorChat";
    /** Registered on every edition by org.prinevik.ai.config.Activator and org.prinevik.ai.designer.Activator. */
    private static final String[] COMMUNITY = {"org.prinevik.ai.config.CentralConfig", "org.prinevik.ai.config.UsageDashboard",
        "org.prinevik.ai.config.SessionMonitor", "org.prinevik.ai.config.llm.provider.OpenAIProvider",
        "org.prinevik.ai.config.llm.provider.AnthropicProvider", "org.prinevik.ai.config.llm.provider.GeminiProvider",
        "org.prinevik.ai.config.provider.OpenAIConfigProvider", "org.prinevik.ai.config.provider.GeminiConfigProvider",
        "org.prinevik.ai.config.provider.AnthropicConfigProvider", "org.prinevik.ai.config.provider.IBMConfigProvider",
        "org.prinevik.ai.config.provider.OpenRouterConfigProvider", "org.prinevik.ai.config.provider.CustomConfigProvider",
        "org.prinevik.ai.config.provider.PineconeConfigProvider", "org.prinevik.ai.designer.AiDesigner",
        "org.prinevik.ai.designer.AiDesignerGovernance"};

    /**
     * Fetched from the application context on each call rather than kept in a field.
     */
    private static PluginManager pluginManager() {
        return (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
    }

    /**
     * Registration is asserted only for the COMMUNITY names. The enterprise names and the two
     * builder plug-ins are added afterwards and only need to be found by the plugin manager, so a
     * missing one fails at the assertNotNull on the plugin and not here.
     */
    @Test
    void everyPropertyPageParsesAsPagesWithItsMessages() {
        BundleContext context = TestPlatform.context();
        List<String> names = new ArrayList<>(List.of(COMMUNITY));
        for (String name : COMMUNITY) {
            assertNotNull(context.getServiceReference(name), name + " is registered by the start");
        }
        names.add("org.prinevik.ai.agent.AgentBuilder");
        names.add("org.prinevik.ai.assistant.PrinevikAIAssistant");
        // Each piece of ENTERPRISE begins with a single space, so splitting on one space yields no
        // empty name; a doubled space would produce an empty name that getPlugin cannot find.
        for (String simple : ENTERPRISE.split(" ")) {
            names.add(LIB + simple);
        }
        AppDefinition app = new AppDefinition();
        app.setAppId("plugres");
        app.setVersion(1L);
        app.setName("Plug-in resources");
        ((AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao")).saveOrUpdate(app);
        // the property editor opens inside an app, as the platform's builders do
        AppUtil.setCurrentAppDefinition(app);
        // Counts property pages over all plug-ins, not plug-ins, so one plug-in with three pages
        // adds three.
        int pages = 0;
        try {
            for (String name : names) {
                Plugin plugin = pluginManager().getPlugin(name);
                assertNotNull(plugin, name);
                if (!(plugin instanceof PropertyEditable)) {
                    continue;
                }
                // A plug-in that is not PropertyEditable, or whose options are blank, is skipped
                // without counting. Only non-blank options are parsed.
                String options = ((PropertyEditable) plugin).getPropertyOptions();
                assertNotNull(options, name + " property options");
                if (options.isBlank()) {
                    continue; // no property page (console pages, config providers, chats)
                }
                // A remaining @@key@@ marker means a message key was not resolved from the
                // plug-in's resources.
                assertFalse(options.contains("@@"), name + " has an untranslated @@key@@");
                JSONArray array = new JSONArray(options);
                for (int i = 0; i < array.length(); i++) {
                    // getJSONArray throws JSONException when a page lacks "properties", so a bad
                    // page ends the test with that exception rather than with this message.
                    assertNotNull(array.getJSONObject(i).getJSONArray("properties"), name + " page " + i);
                    pages++;
                }
            }
        } finally {
            // Cleared even when an assertion fails, so the saved app does not stay current for
            // later tests on the same thread.
            AppUtil.setCurrentAppDefinition(null);
        }
        // A lower bound: adding pages keeps the test passing, while losing many of them fails it.
        assertTrue(pages >= 50, "pages read: " + pages);
    }

    @Test
    void everyRegisteredConsolePageRenders() throws Exception {
        BundleContext context = TestPlatform.context();
        // The audit trail and evaluation dashboard are registered here only when the edition check
        // left them unregistered, so the list below always contains them.
        for (String name : new String[]{LIB + "AgentExecutionAuditTrail", LIB + "AgentEvalDashboard"}) {
            if (context.getServiceReference(name) == null) {
                context.registerService(name, Class.forName(name).getDeclaredConstructor().newInstance(), null);
            }
        }
        int rendered = 0;
        for (Plugin plugin : pluginManager().list(ConsolePagePlugin.class)) {
            // The name is encoded for the URL, and any '+' is then turned into %20, because a path
            // reads '+' literally; "Agent Execution Audit Trail" becomes
            // Agent%20Execution%20Audit%20Trail.
            HttpResponse<String> page = TestPlatform.get("/web/console/plugin/" + TestPlatform.enc(plugin.getName()).replace("+", "%20"));
            assertEquals(200, page.statusCode(), plugin.getName());
            assertFalse(page.body().isBlank(), plugin.getName());
            assertFalse(page.body().contains("@@"), plugin.getName() + " has an untranslated @@key@@");
            rendered++;
        }
        // At least six console pages must render, including the two registered above.
        assertTrue(rendered >= 6, "console pages: " + rendered);
    }
}
