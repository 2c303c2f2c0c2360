/*
 * Keeps one process-wide, name-keyed registry of agent builder component types. Each entry pairs a
 * name with an implementation class name and the abstract API type it is filed under. Every public
 * constant is created through register during class initialization, which stores it in REGISTRY in
 * declaration order. A static block then adds extra names that point at LLM entries already
 * registered. Lookups go through of(name) and listings through values(); both see alias entries as
 * well as canonical ones.
 */
package org.prinevik.ai.agent.model;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.prinevik.plugin.property.model.PropertyEditable;

public final class AgentComponent {


    /**
     * Must stay declared above every constant, because static fields initialize in textual order.
     * A constant placed before it would call register while REGISTRY is still null, and class
     * initialization would fail. LinkedHashMap keeps insertion order, so values() lists components
     * in the order the constants appear below. Aliases sit where the static block added them.
     */
    private static final Map<String, AgentComponent> REGISTRY = new LinkedHashMap<>();


    private final String name;
    /**
     * Held only as a string, so this class never loads or references the implementation class
     * itself.
     */
    private final String implClassName;
    /**
     * The abstract base the implementation is filed under, which groups components by role, e.g.
     * AgentToolAbstract for tools.
     */
    private final Class<? extends PropertyEditable> apiType;

    /**
     * Private and self-registering: every new instance is put into REGISTRY and replaces any entry
     * under the same name. Instances are therefore created only through register, which checks for
     * an existing name first.
     */
    private AgentComponent(String name, String implClassName,
                           Class<? extends PropertyEditable> apiType) {
        this.name          = name;
        this.implClassName = implClassName;
        this.apiType       = apiType;
        REGISTRY.put(name, this);
    }


    public String name() { return name; }

    public String implClassName() { return implClassName; }

    public Class<? extends PropertyEditable> apiType() { return apiType; }


    /**
     * Resolves a canonical name or an alias and returns null for any unknown name. Matching is
     * case-sensitive, which is why both "Anthropic" and "anthropic" are registered as aliases.
     */
    public static AgentComponent of(String name) { return REGISTRY.get(name); }

    /**
     * A read-only view of the live map values, not a copy, so later registrations show up in it.
     * An alias appears as a repeat of its target: the OpenAIAgentLLM instance is listed once for
     * its own name and again for "OpenAI".
     */
    public static Collection<AgentComponent> values() {
        return Collections.unmodifiableCollection(REGISTRY.values());
    }


    /**
     * Idempotent by name: a second call with a name already present returns the first instance and
     * ignores the new class name and API type. For example, register("EmailAgentTool", "x.Other",
     * AgentPromptAbstract.class) returns the existing EmailAgentTool constant unchanged. A name
     * already taken by an alias returns the aliased component.
     */
    public static AgentComponent register(String name, String implClassName,
                                          Class<? extends PropertyEditable> apiType) {
        if (REGISTRY.containsKey(name)) {
            return REGISTRY.get(name);
        }
        return new AgentComponent(name, implClassName, apiType);
    }

    /**
     * Works only for a canonical name that is already registered. An unknown canonical name is
     * skipped without error, so of(alias) stays null. Any existing entry under the alias name is
     * overwritten.
     */
    public static void registerAlias(String alias, String canonicalName) {
        AgentComponent component = REGISTRY.get(canonicalName);
        if (component != null) {
            REGISTRY.put(alias, component);
        }
    }


    /**
     * Tool components, all filed under AgentToolAbstract. Each field name equals its registry
     * name, so of("AgentProcessTool") returns the same instance as this field.
     */
    public static final AgentComponent AgentProcessTool               = register("AgentProcessTool",               "org.prinevik.ai.agent.lib.AgentProcessTool",               AgentToolAbstract.class);
    public static final AgentComponent BeanShellAgentTool             = register("BeanShellAgentTool",             "org.prinevik.ai.agent.lib.BeanShellAgentTool",             AgentToolAbstract.class);
    public static final AgentComponent DatabaseQueryAgentTool         = register("DatabaseQueryAgentTool",         "org.prinevik.ai.agent.lib.DatabaseQueryAgentTool",         AgentToolAbstract.class);
    public static final AgentComponent EmailAgentTool                 = register("EmailAgentTool",                 "org.prinevik.ai.agent.lib.EmailAgentTool",                 AgentToolAbstract.class);
    public static final AgentComponent GoogleWebSearchAgentTool       = register("GoogleWebSearchAgentTool",       "org.prinevik.ai.agent.lib.GoogleWebSearchAgentTool",       AgentToolAbstract.class);
    public static final AgentComponent InternalFormEditTool            = register("InternalFormEditTool",            "org.prinevik.ai.agent.lib.InternalFormEditTool",            AgentToolAbstract.class);
    public static final AgentComponent JsonApiAgentTool             = register("JsonApiAgentTool",             "org.prinevik.ai.agent.lib.JsonApiAgentTool",             AgentToolAbstract.class);
    public static final AgentComponent McpClientAgentTool          = register("McpClientAgentTool",          "org.prinevik.ai.agent.lib.McpClientAgentTool",          AgentToolAbstract.class);
    public static final AgentComponent Mem0MemoryTool                 = register("Mem0MemoryTool",                 "org.prinevik.ai.agent.lib.Mem0MemoryTool",                 AgentToolAbstract.class);
    public static final AgentComponent RunAgentAgentTool              = register("RunAgentAgentTool",              "org.prinevik.ai.agent.lib.RunAgentAgentTool",              AgentToolAbstract.class);
    public static final AgentComponent PineconeAgentTool              = register("PineconeAgentTool",              "org.prinevik.ai.agent.lib.PineconeAgentTool",              AgentToolAbstract.class);
    public static final AgentComponent GitLabAgentTool                = register("GitLabAgentTool",                "org.prinevik.ai.agent.lib.GitLabAgentTool",                AgentToolAbstract.class);
    public static final AgentComponent UserInputAgentTool             = register("UserInputAgentTool",             "org.prinevik.ai.agent.lib.UserInputAgentTool",             AgentToolAbstract.class);
    public static final AgentComponent HtmlUiAgentTool               = register("HtmlUiAgentTool",               "org.prinevik.ai.agent.lib.HtmlUiAgentTool",               AgentToolAbstract.class);
    public static final AgentComponent DatalistComposerAgentTool       = register("DatalistComposerAgentTool",       "org.prinevik.ai.agent.lib.DatalistComposerAgentTool",       AgentToolAbstract.class);
    public static final AgentComponent ComposerOrchestratorTool    = register("ComposerOrchestratorTool",    "org.prinevik.ai.agent.lib.ComposerOrchestratorTool",    AgentToolAbstract.class);
    public static final AgentComponent ProcessComposerAgentTool      = register("ProcessComposerAgentTool",      "org.prinevik.ai.agent.lib.ProcessComposerAgentTool",      AgentToolAbstract.class);
    /**
     * ThemeComposerAgentTool and ThemeComposerTool further down are separate names with separate
     * implementation classes, so each keeps its own entry.
     */
    public static final AgentComponent ThemeComposerAgentTool        = register("ThemeComposerAgentTool",        "org.prinevik.ai.agent.lib.ThemeComposerAgentTool",        AgentToolAbstract.class);
    public static final AgentComponent NavigationComposerTool        = register("NavigationComposerTool",        "org.prinevik.ai.agent.lib.NavigationComposerTool",        AgentToolAbstract.class);
    public static final AgentComponent PageContentComposerTool       = register("PageContentComposerTool",       "org.prinevik.ai.agent.lib.PageContentComposerTool",       AgentToolAbstract.class);
    public static final AgentComponent ThemeComposerTool             = register("ThemeComposerTool",             "org.prinevik.ai.agent.lib.ThemeComposerTool",             AgentToolAbstract.class);
    public static final AgentComponent SettingsComposerTool          = register("SettingsComposerTool",          "org.prinevik.ai.agent.lib.SettingsComposerTool",          AgentToolAbstract.class);
    public static final AgentComponent UiComposerAgentTool           = register("UiComposerAgentTool",           "org.prinevik.ai.agent.lib.UiComposerAgentTool",           AgentToolAbstract.class);
    public static final AgentComponent AppContextTool                = register("AppContextTool",                "org.prinevik.ai.agent.lib.AppContextTool",                AgentToolAbstract.class);
    public static final AgentComponent FormComposerContextTool       = register("FormComposerContextTool",       "org.prinevik.ai.agent.lib.FormComposerContextTool",       AgentToolAbstract.class);
    public static final AgentComponent FormComposerAgentTool         = register("FormComposerAgentTool",         "org.prinevik.ai.agent.lib.FormComposerAgentTool",         AgentToolAbstract.class);
    public static final AgentComponent SkillComposerTool             = register("SkillComposerTool",             "org.prinevik.ai.agent.lib.SkillComposerTool",             AgentToolAbstract.class);
    public static final AgentComponent OrchestratorAgentTool          = register("OrchestratorAgentTool",          "org.prinevik.ai.agent.lib.OrchestratorAgentTool",          AgentToolAbstract.class);
    public static final AgentComponent CompletionReportAgentTool     = register("CompletionReportAgentTool",     "org.prinevik.ai.agent.lib.CompletionReportAgentTool",     AgentToolAbstract.class);
    public static final AgentComponent DocumentationAgentTool  = register("DocumentationAgentTool",  "org.prinevik.ai.agent.lib.DocumentationAgentTool",  AgentToolAbstract.class);


    /**
     * Prompt components, all filed under AgentPromptAbstract.
     */
    public static final AgentComponent BeanShellAgentPrompt           = register("BeanShellAgentPrompt",           "org.prinevik.ai.agent.lib.BeanShellAgentPrompt",           AgentPromptAbstract.class);
    public static final AgentComponent FileAgentPrompt                = register("FileAgentPrompt",                "org.prinevik.ai.agent.lib.FileAgentPrompt",                AgentPromptAbstract.class);
    public static final AgentComponent FormDataAgentPrompt            = register("FormDataAgentPrompt",            "org.prinevik.ai.agent.lib.FormDataAgentPrompt",            AgentPromptAbstract.class);
    public static final AgentComponent FormDataSchemaAgentPrompt      = register("FormDataSchemaAgentPrompt",      "org.prinevik.ai.agent.lib.FormDataSchemaAgentPrompt",      AgentPromptAbstract.class);
    public static final AgentComponent JsonApiAgentPrompt              = register("JsonApiAgentPrompt",              "org.prinevik.ai.agent.lib.JsonApiAgentPrompt",              AgentPromptAbstract.class);
    public static final AgentComponent ListDataAgentPrompt = register("ListDataAgentPrompt", "org.prinevik.ai.agent.lib.ListDataAgentPrompt", AgentPromptAbstract.class);
    public static final AgentComponent PersonaAgentPrompt             = register("PersonaAgentPrompt",             "org.prinevik.ai.agent.lib.PersonaAgentPrompt",             AgentPromptAbstract.class);
    public static final AgentComponent TextPromptAgentPrompt          = register("TextPromptAgentPrompt",          "org.prinevik.ai.agent.lib.TextPromptAgentPrompt",          AgentPromptAbstract.class);


    /**
     * LLM components, all filed under AgentLLMAbstract. The alias block below refers to these
     * names as strings, so renaming one here means updating its aliases too.
     */
    public static final AgentComponent OpenAIAgentLLM                  = register("OpenAIAgentLLM",                  "org.prinevik.ai.agent.lib.OpenAIAgentLLM",                  AgentLLMAbstract.class);
    public static final AgentComponent AnthropicAgentLLM               = register("AnthropicAgentLLM",               "org.prinevik.ai.agent.lib.AnthropicAgentLLM",               AgentLLMAbstract.class);
    public static final AgentComponent GeminiAgentLLM                  = register("GeminiAgentLLM",                  "org.prinevik.ai.agent.lib.GeminiAgentLLM",                  AgentLLMAbstract.class);
    public static final AgentComponent IBMAgentLLM                     = register("IBMAgentLLM",                     "org.prinevik.ai.agent.lib.IBMAgentLLM",                     AgentLLMAbstract.class);
    public static final AgentComponent OpenRouterAgentLLM              = register("OpenRouterAgentLLM",              "org.prinevik.ai.agent.lib.OpenRouterAgentLLM",              AgentLLMAbstract.class);


    // Aliases can only be added once the components they point to are registered
    static {
        // After this line, of("OpenAI") returns the OpenAIAgentLLM instance. OpenRouterAgentLLM
        // gets no alias, so only its own name resolves.
        registerAlias("OpenAI",       "OpenAIAgentLLM");
        registerAlias("Anthropic",    "AnthropicAgentLLM");
        registerAlias("anthropic",    "AnthropicAgentLLM");
        registerAlias("Gemini",       "GeminiAgentLLM");
        // Alias keys are arbitrary strings and may contain spaces.
        registerAlias("Google Gemini","GeminiAgentLLM");
        registerAlias("IBM",          "IBMAgentLLM");
    }


    /**
     * Enhancer components, all filed under AgentEnhancerAbstract. They are declared after the
     * alias block, so in values() the alias entries fall between the LLM entries and these.
     */
    public static final AgentComponent BeanShellAgentEnhancer         = register("BeanShellAgentEnhancer",         "org.prinevik.ai.agent.lib.BeanShellAgentEnhancer",         AgentEnhancerAbstract.class);
    public static final AgentComponent CodeExtractorAgentEnhancer     = register("CodeExtractorAgentEnhancer",     "org.prinevik.ai.agent.lib.CodeExtractorAgentEnhancer",     AgentEnhancerAbstract.class);
    public static final AgentComponent JsonExtractorAgentEnhancer      = register("JsonExtractorAgentEnhancer",      "org.prinevik.ai.agent.lib.JsonExtractorAgentEnhancer",      AgentEnhancerAbstract.class);
    public static final AgentComponent StoreToFormAgentEnhancer      = register("StoreToFormAgentEnhancer",      "org.prinevik.ai.agent.lib.StoreToFormAgentEnhancer",      AgentEnhancerAbstract.class);
    public static final AgentComponent StoreToVariableAgentEnhancer  = register("StoreToVariableAgentEnhancer",  "org.prinevik.ai.agent.lib.StoreToVariableAgentEnhancer",  AgentEnhancerAbstract.class);


    /**
     * Decision components, all filed under AgentDecisionAbstract, and the last entries in registry
     * order.
     */
    public static final AgentComponent ResponseConditionAgentDecision = register("ResponseConditionAgentDecision", "org.prinevik.ai.agent.lib.ResponseConditionAgentDecision", AgentDecisionAbstract.class);
    public static final AgentComponent BeanShellAgentDecision          = register("BeanShellAgentDecision",          "org.prinevik.ai.agent.lib.BeanShellAgentDecision",          AgentDecisionAbstract.class);
}
