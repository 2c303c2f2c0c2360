/*
 * Sets up and tears down the agent bundle inside an OSGi framework. start() first launches the
 * central config sub-module, then wires an LLM call DAO and a trace handler into static holders.
 * On enterprise installs only, it goes on to register six custom plugin interfaces and a long run
 * of plugin service instances, seed default skills and tool templates, and seal stored AI key
 * settings, and it starts the assistant sub-module last. Each registration is kept in
 * registrationList so that stop() can unregister it, and feature flags can suppress single
 * services or whole sub-modules. stop() also shuts down background executors, removes the plugin
 * interfaces, destroys the shared AppContext and stops both sub-modules.
 */
package org.prinevik.ai.agent;

import java.util.ArrayList;
import java.util.Collection;

import org.prinevik.ai.agent.lib.AgentDatalistAction;
import org.prinevik.ai.agent.lib.AgentEvalBuilder;
import org.prinevik.ai.agent.lib.AgentEvalDashboard;
import org.prinevik.ai.agent.lib.AgentExecutionAuditTrail;
import org.prinevik.ai.agent.lib.AgentProcessTool;
import org.prinevik.ai.agent.lib.AgentVariableAgentPrompt;
import org.prinevik.ai.agent.lib.AjaxDisplayTool;
import org.prinevik.ai.agent.lib.AnthropicAgentLLM;
import org.prinevik.ai.agent.lib.AppContextTool;
import org.prinevik.ai.agent.lib.BeanShellAgentDecision;
import org.prinevik.ai.agent.lib.BeanShellAgentEnhancer;
import org.prinevik.ai.agent.lib.BeanShellAgentPrompt;
import org.prinevik.ai.agent.lib.BeanShellAgentTool;
import org.prinevik.ai.agent.lib.CodeExtractorAgentEnhancer;
import org.prinevik.ai.agent.lib.CompletionReportAgentTool;
import org.prinevik.ai.agent.lib.ComposerOrchestratorTool;
import org.prinevik.ai.agent.lib.ComposerPaletteTool;
import org.prinevik.ai.agent.lib.DatabaseQueryAgentTool;
import org.prinevik.ai.agent.lib.DatalistComposerAgentTool;
import org.prinevik.ai.agent.lib.DocumentationAgentTool;
import org.prinevik.ai.agent.lib.EmailAgentTool;
import org.prinevik.ai.agent.lib.FileAgentPrompt;
import org.prinevik.ai.agent.lib.FileViewerTool;
import org.prinevik.ai.agent.lib.FormComposerAgentTool;
import org.prinevik.ai.agent.lib.FormComposerContextTool;
import org.prinevik.ai.agent.lib.FormDataAgentPrompt;
import org.prinevik.ai.agent.lib.FormDataSchemaAgentPrompt;
import org.prinevik.ai.agent.lib.GeminiAgentLLM;
import org.prinevik.ai.agent.lib.GitLabAgentTool;
import org.prinevik.ai.agent.lib.GoogleWebSearchAgentTool;
import org.prinevik.ai.agent.lib.GroupAgentTool;
import org.prinevik.ai.agent.lib.HtmlMarkupDisplayTool;
import org.prinevik.ai.agent.lib.HtmlUiAgentTool;
import org.prinevik.ai.agent.lib.IBMAgentLLM;
import org.prinevik.ai.agent.lib.JsonApiAgentPrompt;
import org.prinevik.ai.agent.lib.JsonApiAgentTool;
import org.prinevik.ai.agent.lib.JsonExtractorAgentEnhancer;
import org.prinevik.ai.agent.lib.LLMBasedAgentGuard;
import org.prinevik.ai.agent.lib.ListDataAgentPrompt;
import org.prinevik.ai.agent.lib.McpClientAgentTool;
import org.prinevik.ai.agent.lib.Mem0MemoryTool;
import org.prinevik.ai.agent.lib.NavigationComposerTool;
import org.prinevik.ai.agent.lib.OpenAIAgentLLM;
import org.prinevik.ai.agent.lib.OpenRouterAgentLLM;
import org.prinevik.ai.agent.lib.OrchestratorAgentTool;
import org.prinevik.ai.agent.lib.OutputFormatAgentPrompt;
import org.prinevik.ai.agent.lib.PageContentComposerTool;
import org.prinevik.ai.agent.lib.PersonaAgentPrompt;
import org.prinevik.ai.agent.lib.PineconeAgentTool;
import org.prinevik.ai.agent.lib.ProcessComposerAgentTool;
import org.prinevik.ai.agent.lib.ResponseConditionAgentDecision;
import org.prinevik.ai.agent.lib.RuleBasedAgentGuard;
import org.prinevik.ai.agent.lib.RunAgentAgentTool;
import org.prinevik.ai.agent.lib.ScriptRunnerTool;
import org.prinevik.ai.agent.lib.SetAgentVariableTool;
import org.prinevik.ai.agent.lib.SettingsComposerTool;
import org.prinevik.ai.agent.lib.SkillAgentTool;
import org.prinevik.ai.agent.lib.SkillComposerTool;
import org.prinevik.ai.agent.lib.StoreToAgentVariableAgentEnhancer;
import org.prinevik.ai.agent.lib.StoreToFormAgentEnhancer;
import org.prinevik.ai.agent.lib.StoreToVariableAgentEnhancer;
import org.prinevik.ai.agent.lib.TextPromptAgentPrompt;
import org.prinevik.ai.agent.lib.ThemeComposerAgentTool;
import org.prinevik.ai.agent.lib.ThemeComposerTool;
import org.prinevik.ai.agent.lib.UiComposerAgentTool;
import org.prinevik.ai.agent.lib.UrlDisplayTool;
import org.prinevik.ai.agent.lib.UserInputAgentTool;
import org.prinevik.ai.agent.lib.WebhookAgentGuard;
import org.prinevik.ai.agent.lib.composer.DatalistComposerChat;
import org.prinevik.ai.agent.lib.composer.FormComposerChat;
import org.prinevik.ai.agent.lib.composer.OrchestratorChat;
import org.prinevik.ai.agent.lib.composer.ProcessComposerChat;
import org.prinevik.ai.agent.lib.composer.ThemeBuilderComposerChat;
import org.prinevik.ai.agent.lib.composer.UiComposerChat;
import org.prinevik.ai.agent.model.AgentDecision;
import org.prinevik.ai.agent.model.AgentEnhancer;
import org.prinevik.ai.agent.model.AgentGuard;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentPrompt;
import org.prinevik.ai.agent.model.AgentTool;
import org.prinevik.ai.config.dao.LLMCallsDao;
import org.prinevik.ai.core.FeatureFlags;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.CustomPluginInterface;
import org.prinevik.plugin.base.PluginManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * One instance carries state from start() to stop() through its fields. stop() only undoes what
 * this same instance recorded during start().
 */
public class Activator implements BundleActivator {

    /**
     * The same message resource path is given to all six custom plugin interfaces registered in
     * start().
     */
    public static final String MESSAGE_PATH = "agent/messages/agentPlugins";
    // Cached platform version, computed once in start().
    public static String PLATFORM_VERSION = "";
    /**
     * Rebuilt empty at each start(). It gains one entry per service that register() actually
     * publishes. A service skipped by feature flags adds nothing, so stop() has nothing to
     * unregister for it.
     */
    protected Collection<ServiceRegistration> registrationList;
    /**
     * Null only when feature flags disable the config module. It is kept even if that module's
     * start failed, so stop() still calls stop on it.
     */
    private org.prinevik.ai.config.Activator centralConfigActivator;
    /**
     * Stays null unless the enterprise branch runs through to its last step and the assistant
     * module is not disabled by flags.
     */
    private org.prinevik.ai.assistant.Activator assistantActivator;

    /**
     * The order matters. The config module starts first, the static wiring comes next, and the
     * enterprise registrations follow, with the assistant module always started after every
     * service.
     */
    @Override
    public void start(BundleContext context) {
        // A fresh list keeps registrations from an earlier start/stop cycle from being
        // unregistered a second time.
        registrationList = new ArrayList<>();
        // Always start the central config module
        centralConfigActivator = startModule(context, new org.prinevik.ai.config.Activator());
        // Wire the DAO into the registry after the config module has started.
        try {
            // A missing bean or a bean of another type raises an exception, including a
            // ClassCastException from this cast. The catch below only warns, so the rest of
            // start() still runs.
            LLMCallsDao dao = (LLMCallsDao)
                    org.prinevik.ai.core.AppContext.getInstance().getAppContext().getBean("llmCallsDao");
            // This is a static setter, so one DAO instance is shared by every user of
            // AgentLLMRegistry in this bundle.
            org.prinevik.ai.agent.model.AgentLLMRegistry.setLLMCallsDao(dao);
        } catch (Exception e) {
            LogUtil.warn(Activator.class.getName(), "Could not wire LLMCallsDao into AgentLLMRegistry: " + e.getMessage());
        }
        // This step is kept in its own try so that a failure here does not stop the DAO wiring
        // above or the registrations below.
        try {
            // The trace handler is also installed statically. A second start() replaces it with a
            // new instance.
            org.prinevik.ai.agent.model.AgentTrace.setHandler(new org.prinevik.ai.agent.utils.AgentTraceHandlerImpl());
        } catch (Exception e) {
            LogUtil.warn(Activator.class.getName(), "Could not register AgentTraceHandler: " + e.getMessage());
        }
        // Any exception in this block ends registration at that point and is logged as an error
        // with its stack trace. Services registered before the exception stay in
        // registrationList and are unregistered by stop(). The assistant module then stays null
        // because it is started last.
        try {
            // Register custom plugin interfaces
            PLATFORM_VERSION = platformVersion();
            // When this is false, only the config module, the DAO and the trace handler are set
            // up. No service is registered, and the assistant module is not started.
            if (AppUtil.isEnterprise()) {
                // Each custom plugin interface pairs a model class with a label key and
                // MESSAGE_PATH. stop() removes each one by that class's name.
                PluginManager.registerCustomPluginInterface(new CustomPluginInterface(AgentDecision.class, "agentBuilder.decision", MESSAGE_PATH));
                PluginManager.registerCustomPluginInterface(new CustomPluginInterface(AgentEnhancer.class, "agentBuilder.enhancer", MESSAGE_PATH));
                PluginManager.registerCustomPluginInterface(new CustomPluginInterface(AgentLLM.class, "agentBuilder.llm", MESSAGE_PATH));
                PluginManager.registerCustomPluginInterface(new CustomPluginInterface(AgentPrompt.class, "agentBuilder.prompt", MESSAGE_PATH));
                PluginManager.registerCustomPluginInterface(new CustomPluginInterface(AgentTool.class, "agentBuilder.tool", MESSAGE_PATH));
                PluginManager.registerCustomPluginInterface(new CustomPluginInterface(AgentGuard.class, "agentBuilder.guard", MESSAGE_PATH));

                // Register services
                register(context, AgentBuilder.class.getName(), new AgentBuilder());

                // Register agent LLMs
                register(context, OpenAIAgentLLM.class.getName(), new OpenAIAgentLLM());
                // Every service is published under its own concrete class name rather than under a
                // shared interface name. Lookups therefore have to use that exact class name.
                register(context, AnthropicAgentLLM.class.getName(), new AnthropicAgentLLM());
                register(context, OpenRouterAgentLLM.class.getName(), new OpenRouterAgentLLM());
                register(context, GeminiAgentLLM.class.getName(), new GeminiAgentLLM());
                register(context, IBMAgentLLM.class.getName(), new IBMAgentLLM());

                // Register agent prompts
                register(context, BeanShellAgentPrompt.class.getName(), new BeanShellAgentPrompt());
                register(context, PersonaAgentPrompt.class.getName(), new PersonaAgentPrompt());
                register(context, TextPromptAgentPrompt.class.getName(), new TextPromptAgentPrompt());
                register(context, FormDataSchemaAgentPrompt.class.getName(), new FormDataSchemaAgentPrompt());
                register(context, ListDataAgentPrompt.class.getName(), new ListDataAgentPrompt());
                register(context, FormDataAgentPrompt.class.getName(), new FormDataAgentPrompt());
                register(context, JsonApiAgentPrompt.class.getName(), new JsonApiAgentPrompt());
                register(context, FileAgentPrompt.class.getName(), new FileAgentPrompt());
                register(context, AgentVariableAgentPrompt.class.getName(), new AgentVariableAgentPrompt());
                register(context, OutputFormatAgentPrompt.class.getName(), new OutputFormatAgentPrompt());

                // Register action plugins
                register(context, AgentDatalistAction.class.getName(), new AgentDatalistAction());

                // Register agent tools
                register(context, AgentProcessTool.class.getName(), new AgentProcessTool());
                // Tools go through register() one at a time. A disabled tool is skipped without
                // affecting the ones after it.
                register(context, BeanShellAgentTool.class.getName(), new BeanShellAgentTool());
                register(context, SkillAgentTool.class.getName(), new SkillAgentTool());
                register(context, SkillComposerTool.class.getName(), new SkillComposerTool());
                register(context, DocumentationAgentTool.class.getName(), new DocumentationAgentTool());
                register(context, DatabaseQueryAgentTool.class.getName(), new DatabaseQueryAgentTool());
                register(context, EmailAgentTool.class.getName(), new EmailAgentTool());
                register(context, GitLabAgentTool.class.getName(), new GitLabAgentTool());
                register(context, GroupAgentTool.class.getName(), new GroupAgentTool());
                register(context, GoogleWebSearchAgentTool.class.getName(), new GoogleWebSearchAgentTool());
                register(context, RunAgentAgentTool.class.getName(), new RunAgentAgentTool());
                register(context, OrchestratorAgentTool.class.getName(), new OrchestratorAgentTool());
                register(context, CompletionReportAgentTool.class.getName(), new CompletionReportAgentTool());
                register(context, JsonApiAgentTool.class.getName(), new JsonApiAgentTool());
                register(context, Mem0MemoryTool.class.getName(), new Mem0MemoryTool());
                register(context, McpClientAgentTool.class.getName(), new McpClientAgentTool());
                register(context, PineconeAgentTool.class.getName(), new PineconeAgentTool());
                register(context, DatalistComposerAgentTool.class.getName(), new DatalistComposerAgentTool());
                register(context, ProcessComposerAgentTool.class.getName(), new ProcessComposerAgentTool());
                register(context, ThemeComposerAgentTool.class.getName(), new ThemeComposerAgentTool());
                register(context, UiComposerAgentTool.class.getName(), new UiComposerAgentTool());
                register(context, NavigationComposerTool.class.getName(), new NavigationComposerTool());
                register(context, PageContentComposerTool.class.getName(), new PageContentComposerTool());
                register(context, ThemeComposerTool.class.getName(), new ThemeComposerTool());
                register(context, SettingsComposerTool.class.getName(), new SettingsComposerTool());
                register(context, AppContextTool.class.getName(), new AppContextTool());
                register(context, FormComposerContextTool.class.getName(), new FormComposerContextTool());
                register(context, FormComposerAgentTool.class.getName(), new FormComposerAgentTool());
                register(context, UserInputAgentTool.class.getName(), new UserInputAgentTool());
                register(context, HtmlUiAgentTool.class.getName(), new HtmlUiAgentTool());
                register(context, HtmlMarkupDisplayTool.class.getName(), new HtmlMarkupDisplayTool());
                register(context, AjaxDisplayTool.class.getName(), new AjaxDisplayTool());
                register(context, UrlDisplayTool.class.getName(), new UrlDisplayTool());
                register(context, ScriptRunnerTool.class.getName(), new ScriptRunnerTool());
                register(context, FileViewerTool.class.getName(), new FileViewerTool());
                register(context, SetAgentVariableTool.class.getName(), new SetAgentVariableTool());

                // Register agent enhancers
                register(context, BeanShellAgentEnhancer.class.getName(), new BeanShellAgentEnhancer());
                // Enhancers follow the same rule: one flagged class is skipped and the rest still
                // register.
                register(context, StoreToFormAgentEnhancer.class.getName(), new StoreToFormAgentEnhancer());
                register(context, StoreToVariableAgentEnhancer.class.getName(), new StoreToVariableAgentEnhancer());
                register(context, StoreToAgentVariableAgentEnhancer.class.getName(), new StoreToAgentVariableAgentEnhancer());
                register(context, CodeExtractorAgentEnhancer.class.getName(), new CodeExtractorAgentEnhancer());
                register(context, JsonExtractorAgentEnhancer.class.getName(), new JsonExtractorAgentEnhancer());

                // Register agent guards
                register(context, LLMBasedAgentGuard.class.getName(), new LLMBasedAgentGuard());
                // Guards are registered individually, so any one of them can be turned off by
                // feature flags.
                register(context, RuleBasedAgentGuard.class.getName(), new RuleBasedAgentGuard());
                register(context, WebhookAgentGuard.class.getName(), new WebhookAgentGuard());

                // Register agent decisions
                register(context, ResponseConditionAgentDecision.class.getName(), new ResponseConditionAgentDecision());
                // Decisions are registered the same way as the other plugin types above.
                register(context, BeanShellAgentDecision.class.getName(), new BeanShellAgentDecision());

                // Register post-execution audit trail
                register(context, AgentExecutionAuditTrail.class.getName(), new AgentExecutionAuditTrail());

                // Register composer chats
                register(context, FormComposerChat.class.getName(), new FormComposerChat());
                // Composer chats are registered like the others. Their shared executor is stopped
                // separately in stopBackgroundThreads().
                register(context, DatalistComposerChat.class.getName(), new DatalistComposerChat());
                register(context, UiComposerChat.class.getName(), new UiComposerChat());
                register(context, ProcessComposerChat.class.getName(), new ProcessComposerChat());
                register(context, ThemeBuilderComposerChat.class.getName(), new ThemeBuilderComposerChat());
                register(context, OrchestratorChat.class.getName(), new OrchestratorChat());

                // Register composer orchestrator and palette tools
                register(context, ComposerOrchestratorTool.class.getName(), new ComposerOrchestratorTool());
                // The orchestrator and palette tools are registered after the composer chats they
                // sit beside.
                register(context, ComposerPaletteTool.class.getName(), new ComposerPaletteTool());

                // Seed the default skill library and tool templates from bundle resources
                DefaultSkillSeeder.seedDefaultSkills(context.getBundle());
                DefaultToolTemplateSeeder.seedDefaultToolTemplates(context.getBundle());

                // Encrypt AI key properties already stored in API_SERVER_CONFIG, MY_AI_SERVICES and AI_CONFIGS
                sealStoredSecrets();

                // Register eval builder and dashboard
                register(context, AgentEvalBuilder.class.getName(), new AgentEvalBuilder());
                // The eval builder and dashboard are registered last among the services, just
                // before the assistant module starts.
                register(context, AgentEvalDashboard.class.getName(), new AgentEvalDashboard());
                // Starting the assistant last means it only runs when every earlier step in this
                // branch completed without throwing.
                assistantActivator = startModule(context, new org.prinevik.ai.assistant.Activator());
            } else {
                LogUtil.info(Activator.class.getName(), "This plugin jar does not support community version");
            }
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so the framework does not see start() as
            // failed and the bundle still becomes active with whatever was registered.
            LogUtil.error(Activator.class.getName(), ex, "Failed to start agent plugins: " + ex.getMessage());
        }
    }

    // Seals the stored secrets of each AI key store setting; failures are only logged.
    private void sealStoredSecrets() {
        // A single try covers the lookup and the whole loop. An exception from any key therefore
        // skips the keys that follow it.
        try {
            org.prinevik.commons.util.SetupManager setupManager = (org.prinevik.commons.util.SetupManager)
                    org.prinevik.apps.app.service.AppUtil.getApplicationContext().getBean("setupManager");
            // The three settings are processed in this fixed order. For example, if the second key
            // throws, the third is never sealed during this start.
            for (String key : new String[]{
                    "API_SERVER_CONFIG",
                    "MY_AI_SERVICES",
                    "AI_CONFIGS"
            }) {
                // The same SetupManager is reused for each key, and each key is handled by the
                // static ConfigurationPage helper.
                org.prinevik.ai.config.feature.ConfigurationPage.sealStoredSecrets(setupManager, key, false);
            }
        } catch (Exception e) {
            LogUtil.warn(Activator.class.getName(), "Could not encrypt stored AI keys: " + e.getMessage());
        }
    }

    /**
     * Publishes one service and records its registration. The flag check compares the exact
     * runtime class, so listing a superclass in DISABLED_COMPONENTS does not skip its subclasses.
     */
    private void register(BundleContext context, String className, Object service) {
        // Skip components disabled by feature flags
        if (FeatureFlags.DISABLED_COMPONENTS.contains(service.getClass())) {
            return;
        }
        // The service is registered with no properties dictionary. The returned registration is
        // kept so that stop() can unregister it.
        registrationList.add(context.registerService(className, service, null));
    }

    /**
     * Starts a sub-module's Activator. Returns null without starting it when the module is disabled by feature flags;
     * a failure during start is logged and the activator is still returned.
     */
    private <T extends BundleActivator> T startModule(BundleContext context, T activator) {
        // This uses the same exact-class check as register(). A disabled module's start and stop
        // are never called, because its field stays null.
        if (FeatureFlags.DISABLED_COMPONENTS.contains(activator.getClass())) {
            return null;
        }
        try {
            // Exceptions are caught here, so a failing sub-module never aborts the parent start().
            activator.start(context);
        } catch (Exception e) {
            // The failure is logged at info level, and the activator is still returned so that
            // stop() will try to stop it.
            LogUtil.info(Activator.class.getName(), "Failed to start module " + activator.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return activator;
    }

    /**
     * stop() runs in a fixed order: it unregisters services, shuts down background tasks, removes
     * the plugin interfaces, destroys the AppContext, and then stops the config and assistant
     * modules.
     */
    public void stop(BundleContext context) {
        // Only services that register() actually published are in this list, so flagged services
        // are not touched.
        for (ServiceRegistration registration : registrationList) {
            registration.unregister();
        }
        // Background tasks are shut down after the services are unregistered and before the shared
        // AppContext is destroyed.
        stopBackgroundThreads();
        // The interfaces are removed by class name, which mirrors the six registrations in
        // start(). These calls run even when start() took the community branch and registered none
        // of them.
        PluginManager.unregisterCustomPluginInterface(AgentDecision.class.getName());
        PluginManager.unregisterCustomPluginInterface(AgentEnhancer.class.getName());
        PluginManager.unregisterCustomPluginInterface(AgentLLM.class.getName());
        PluginManager.unregisterCustomPluginInterface(AgentPrompt.class.getName());
        PluginManager.unregisterCustomPluginInterface(AgentTool.class.getName());
        PluginManager.unregisterCustomPluginInterface(AgentGuard.class.getName());

        // Release the shared AppContext
        org.prinevik.ai.core.AppContext.destroy();

        // This is skipped when feature flags disabled the config module and startModule returned
        // null.
        if (centralConfigActivator != null) {
            try {
                // The config module is stopped after AppContext.destroy(), which is the reverse of
                // start(), where it was brought up first.
                centralConfigActivator.stop(context);
            } catch (Exception e) {
                LogUtil.info(Activator.class.getName(), "Failed to stop central config: " + e.getMessage());
            }
        }
        // The assistant field is null on community installs, when flags disable the module, or
        // when an exception ended start() earlier.
        if (assistantActivator != null) {
            try {
                // This failure is caught separately from the config module's, so each module's
                // stop is attempted on its own.
                assistantActivator.stop(context);
            } catch (Exception e) {
                LogUtil.info(Activator.class.getName(), "Failed to stop assistant: " + e.getMessage());
            }
        }
    }

    // Stop the bundle's long-lived executors and clients. Each call catches Throwable so one failing shutdown
    // does not abort the remaining ones.
    private void stopBackgroundThreads() {
        // The shutdowns are held as method references and run in the listed order. Releasing the
        // HTTP clients comes last, after the executors and clients that might use them.
        Runnable[] bgStops = {
                org.prinevik.ai.agent.lib.composer.AbstractComposerChat::shutdown,
                org.prinevik.ai.agent.service.OrchestratorService::shutdown,
                org.prinevik.ai.agent.core.AgentEventBus::shutdown,
                org.prinevik.ai.agent.lib.McpClientAgentTool::shutdown,
                org.prinevik.ai.agent.utils.SqlOperationValidator::shutdown,
                org.prinevik.ai.agent.lib.embedding.OpenAIEmbedding::shutdown,
                org.prinevik.ai.agent.lib.embedding.GeminiEmbedding::shutdown,
                org.prinevik.ai.agent.utils.ReleasableHttpClient::releaseAll,
        };
        // Each Runnable runs inside its own try, so the remaining shutdowns still run after one of
        // them fails.
        for (Runnable bgStop : bgStops) {
            try {
                bgStop.run();
            } catch (Throwable t) {
                LogUtil.error(Activator.class.getName(), t, "Failed to stop a background task on bundle stop");
            }
        }
    }

    /**
     * Detect the running Prinevik platform major version. Returns "9" when {@code org.prinevik.commons.util.DynamicCacheElement}
     * can be loaded, otherwise "8".
     */
    public static String platformVersion() {
        // Class.forName loads the probe class. If it is found, the result is "9". If loading
        // throws an Exception, such as ClassNotFoundException on a platform without the class, the
        // result is "8".
        try {
            Class.forName("org.prinevik.commons.util.DynamicCacheElement");
            return "9";
        } catch (Exception e) {
            return "8";
        }
    }
}
