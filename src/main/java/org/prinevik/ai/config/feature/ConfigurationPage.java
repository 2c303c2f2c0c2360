/*
 * Answers the Central Configuration page's backend calls, most of them by returning a JSON string
 * for the UI. Most stored data lives in SetupManager settings whose value is a {className,
 * properties} JSON document. A handler loads that document through
 * PropertyUtil.propertiesJsonLoadProcessing, changes the parsed copy, writes it back through
 * saveMasked, PropertyUtil.propertiesJsonStoreProcessing or SettingStoreUtil, and returns the
 * reloaded setting. Credential handlers first check the submitted values for masked tokens through
 * StoredSecretGuard. They keep a stored secret when the submitted value equals its masked form,
 * and wrap new secrets in %%%% markers before sealing. Skills are kept in SkillStore, and the form
 * builders assemble JSON form definitions from the loaded LLM provider plugins and the registered
 * AI config providers.
 */
package org.prinevik.ai.config.feature;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.agent.utils.ReleasableHttpClient;
import org.prinevik.ai.config.config.AIConfigProvider;
import org.prinevik.ai.config.llm.LLMModel;
import org.prinevik.ai.config.llm.LLMModelCapability;
import org.prinevik.ai.config.llm.LLMModelCapabilityRegistry;
import org.prinevik.ai.config.llm.LLMParameter;
import org.prinevik.ai.config.llm.LLMProviderPlugin;
import org.prinevik.ai.config.registry.AIConfigProviderRegistry;
import org.prinevik.ai.config.utils.SettingStoreUtil;
import org.prinevik.ai.config.utils.StoredSecretGuard;
import org.prinevik.ai.config.utils.StoredSecretSealer;
import org.prinevik.ai.config.utils.StringUtils;
import org.prinevik.ai.config.utils.ToolTemplateUtil;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.MarketplaceUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.property.model.PropertyEditable;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backend controller for the Central Configuration UI.
 *
 * The AI service, AI config and API server methods require ROLE_ADMIN or
 * ROLE_APP_CREATOR.
 *
 * Stored properties managed here:
 * - CURRENT_AI_SERVICE (JSON) – active AI service settings
 * - MY_AI_SERVICES (JSON) – list of configured AI services
 * - AI_CONFIGS (JSON) – stored AI configs
 * - API_SERVER_CONFIG (JSON) – API server URL and key
 * - MY_PII_MASKING_RULES_CONFIG (JSON) – PII masking rules
 * - AI_TOOL_TEMPLATES (JSON) – reusable tool configuration templates
 * - AI_CENTRAL_INSTRUCTIONS (JSON) – global and per-target instructions
 */
public class ConfigurationPage extends UiFeatureAbstract {

    /**
     * Fully qualified composer class names. BUNDLED_SKILL_COMPOSERS refers to them, and OC appears
     * in every bundled skill's list.
     */
    private static final String FC      = "org.prinevik.ai.agent.lib.composer.FormComposerChat";
    private static final String DLC     = "org.prinevik.ai.agent.lib.composer.DatalistComposerChat";
    private static final String PC      = "org.prinevik.ai.agent.lib.composer.ProcessComposerChat";
    private static final String UIC     = "org.prinevik.ai.agent.lib.composer.UiComposerChat";
    private static final String TBC     = "org.prinevik.ai.agent.lib.composer.ThemeBuilderComposerChat";
    private static final String OC      = "org.prinevik.ai.agent.lib.composer.OrchestratorChat";

    /** Error code returned when a skill name already exists. */
    private static final String SKILL_NAME_EXISTS = "SKILL_NAME_EXISTS";

    /** Registry of bundled skills: skill name -> classpath resource path. */
    private static final java.util.Map<String, String> BUNDLED_SKILLS = new java.util.LinkedHashMap<>();
    /** Maps each bundled skill to the composers it is seeded into by default. */
    private static final java.util.Map<String, String[]> BUNDLED_SKILL_COMPOSERS = new java.util.LinkedHashMap<>();

    static {
        // Keys are the skill names that syncSkillFromBundle looks up after trimming. Values are
        // classpath paths read through this class's class loader. The LinkedHashMap keeps this
        // insertion order when getBundledSkills iterates over it.
        BUNDLED_SKILLS.put("prinevik-form-builder",              "skills/prinevik-form-builder.md");
        BUNDLED_SKILLS.put("prinevik-form-validators-binders",   "skills/prinevik-form-validators-binders.md");
        BUNDLED_SKILLS.put("prinevik-datalist-builder",          "skills/prinevik-datalist-builder.md");
        BUNDLED_SKILLS.put("prinevik-process-builder",           "skills/prinevik-process-builder.md");
        BUNDLED_SKILLS.put("prinevik-userview-builder",          "skills/prinevik-userview-builder.md");
        BUNDLED_SKILLS.put("prinevik-theme-builder",             "skills/prinevik-theme-builder.md");
        BUNDLED_SKILLS.put("prinevik-orchestrator",              "skills/prinevik-orchestrator.md");

        // Each key here must match a key in BUNDLED_SKILLS. A skill missing from this map gets an
        // empty composers array in getBundledSkills and keeps its stored composers in
        // syncSkillFromBundle.
        BUNDLED_SKILL_COMPOSERS.put("prinevik-form-builder",            new String[] { FC, OC });
        BUNDLED_SKILL_COMPOSERS.put("prinevik-form-validators-binders", new String[] { FC, OC });
        BUNDLED_SKILL_COMPOSERS.put("prinevik-datalist-builder",        new String[] { DLC, OC });
        BUNDLED_SKILL_COMPOSERS.put("prinevik-process-builder",         new String[] { PC, OC });
        BUNDLED_SKILL_COMPOSERS.put("prinevik-userview-builder",        new String[] { UIC, OC });
        BUNDLED_SKILL_COMPOSERS.put("prinevik-theme-builder",           new String[] { TBC, OC });
        BUNDLED_SKILL_COMPOSERS.put("prinevik-orchestrator",            new String[] { OC });
    }

    /** Shared HTTP client for API server validation with a 10-second connect timeout. */
    private static final ReleasableHttpClient HTTP_CLIENT =
            new ReleasableHttpClient(() ->
                    HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(10)));

    /**
     * Anchored pattern: the first character is a lowercase letter or a digit, followed by up to 63
     * lowercase letters, digits, underscores or hyphens, so 1 to 64 characters in all. For example
     * "web_search-2" matches, while "Web" and "_x" do not.
     */
    private static final Pattern TOOL_TEMPLATE_NAME = Pattern.compile("^[a-z0-9][a-z0-9_-]{0,63}$");



    // ─── Resources ───────────────────────────────────────────────────────────────

    /**
     * Returns the feature resources, combining this feature's JS and CSS with
     * the shared CentralConfig template, JS and CSS.
     */
    @Override
    public JSONObject getResources(PluginManager pluginManager, String resourceName) {
        // Two resource sets are fetched: this feature's own and the shared CentralConfig set. The
        // shared set's ftl template replaces the feature's own ftl entry.
        JSONObject returnResources = super.getResources(pluginManager, resourceName);
        JSONObject commonResources = super.getResources(pluginManager, "CentralConfig");
        returnResources.put("ftl", commonResources.getString("ftl"));

        // js becomes an object keyed by resource name, {ConfigurationPage: own js, CentralConfig:
        // shared js}, so the front end receives both scripts. css is rebuilt the same way below.
        JSONObject modifiedJs = new JSONObject();
        modifiedJs.put("ConfigurationPage", returnResources.getString("js"));
        modifiedJs.put("CentralConfig", commonResources.getString("js"));
        returnResources.put("js", modifiedJs);

        JSONObject modifiedCss = new JSONObject();
        modifiedCss.put("ConfigurationPage", returnResources.getString("css"));
        modifiedCss.put("CentralConfig", commonResources.getString("css"));
        returnResources.put("css", modifiedCss);
        return returnResources;
    }

    /**
     * Exports the front-end resources for this feature on demand.
     *
     * @return JSON containing the composite front-end resources
     */
    public JSONObject exportResources() {
        // The plugin manager is looked up from the platform context on each call, and the
        // ConfigurationPage resource set is always the one requested.
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return getResources(pluginManager, "ConfigurationPage");
    }

    // ─── Authorization ───────────────────────────────────────────────────────────

    /**
     * Returns true when the current user holds ROLE_ADMIN or ROLE_APP_CREATOR.
     */
    public static boolean isAuthorized() {
        // The role check runs on every call against the current user. Guarded handlers call it
        // first and return the unauthorized() JSON as an ordinary result instead of throwing.
        WorkflowUserManager wum =
                (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        return wum.isCurrentUserInRole("ROLE_ADMIN") || wum.isCurrentUserInRole("ROLE_APP_CREATOR");
    }

    // ─── Shared response helpers ─────────────────────────────────────────────────

    private static String message(String key) {
        // Shared lookup for the config/messages/CentralConfig bundle. The JSON errors built in
        // this class put the resolved text under "message" or "error".
        return AppPluginUtil.getMessage(key, className, "config/messages/CentralConfig");
    }

    /**
     * Builds the JSON error returned when the current user is not authorized.
     */
    private static String unauthorized() {
        // Shape is {success:false, message:...}. It is returned as a normal string result, so
        // callers tell it apart by the success flag.
        JSONObject result = new JSONObject();
        result.put("success", false);
        // cc.centralConfig.error.unauthorized
        result.put("message", message("cc.centralConfig.error.unauthorized"));
        return result.toString();
    }

    // ─── Credential re-entry guard ───────────────────────────────────────────────
    // Masked tokens submitted where a secret has to be re-entered are rejected
    // before they overwrite the stored value.

    /** Error returned when a secret has to be re-entered. */
    private static String reenterSecretError() {
        // The same text goes under both "error" and "message", because handlers in this class
        // report failures under either key.
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("error", message("cc.centralConfig.error.reenterSecret"));
        result.put("message", message("cc.centralConfig.error.reenterSecret"));
        return result.toString();
    }

    /** Persists the masked credential payload after sealing its secrets. */
    private static void saveMasked(SetupManager setupManager, Setting setting, String storedValue,
            JSONObject maskedEdited) {
        // The order matters. Secrets in the parsed copy are sealed first, then
        // StoredSecretSealer.store combines the edited copy with the original stored text, and
        // only then is the row saved. resolveProviders is true here, so provider-specific secret
        // fields are looked up.
        sealSecrets(setting.getProperty(), maskedEdited, true);
        setting.setValue(StoredSecretSealer.store(storedValue, maskedEdited));
        setupManager.saveSetting(setting);
    }

    /**
     * Encrypts any API credential stored in plain text in the given setting.
     * Does nothing when no value is stored or when encryption is unavailable,
     * so callers can invoke it unconditionally.
     *
     * @return the (possibly rewritten) setting, or null when none is stored
     */
    public static Setting sealStoredSecrets(SetupManager setupManager, String property, boolean resolveProviders) {
        // The guard returns the setting untouched when nothing is stored or when SecurityUtil
        // offers no data encryption, which lets loadApiServerConfig call this on every load.
        Setting setting = setupManager.getSettingByProperty(property);
        if (setting == null || setting.getValue() == null
                || setting.getValue().isEmpty() || SecurityUtil.getDataEncryption() == null) {
            return setting;
        }
        // Failures are logged and swallowed, and the setting object is still returned to the
        // caller.
        try {
            String storedValue = setting.getValue();
            JSONObject masked = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(storedValue));
            // The value is rewritten and saved only when sealSecrets reports a change, so an
            // already sealed setting causes no write.
            if (sealSecrets(property, masked, resolveProviders)) {
                setting.setValue(StoredSecretSealer.store(storedValue, masked));
                setupManager.saveSetting(setting);
                LogUtil.info(ConfigurationPage.class.getName(),
                        "Encrypted credentials that were stored in plain text in " + property);
            }
        } catch (Exception e) {
            LogUtil.error(ConfigurationPage.class.getName(), e,
                    "Could not encrypt credentials stored in plain text in " + property);
        }
        return setting;
    }

    /** Seals the secrets of one credential setting, by shape of its property. */
    private static boolean sealSecrets(String property, JSONObject masked, boolean resolveProviders) {
        // A property name not listed here seals nothing and returns false. With resolveProviders
        // false, the provider lookups return null for every provider instead of querying plugins
        // or the registry.
        switch (property) {
            case "API_SERVER_CONFIG":
                return StoredSecretSealer.sealApiServerConfig(masked);
            case "MY_AI_SERVICES":
                return StoredSecretSealer.sealMyAiServices(masked,
                        resolveProviders ? cached(ConfigurationPage::providerPluginSecretKeys) : provider -> null);
            case "AI_CONFIGS":
                return StoredSecretSealer.sealAiConfigs(masked,
                        resolveProviders ? cached(ConfigurationPage::aiConfigPasswordFields) : provider -> null);
            default:
                return false;
        }
    }

    /**
     * Wraps a lookup in a per-call memo. Each sealing pass gets a fresh HashMap, so a provider
     * repeated within one setting is resolved once, while a later pass sees the current plugins.
     * computeIfAbsent stores nothing when the lookup returns null.
     */
    private static Function<String, Collection<String>> cached(Function<String, Collection<String>> lookup) {
        Map<String, Collection<String>> cache = new HashMap<>();
        return key -> cache.computeIfAbsent(key, lookup);
    }

    /**
     * Property option names of the first provider plugin the model class
     * names. Empty when no such plugin declares property options.
     *
     * LLM capability parameters are excluded even when they appear in the
     * options payload.
     */
    static Set<String> providerPluginSecretKeys(String modelClass) {
        // Only the first plugin whose provider name equals modelClass is read. The break stops the
        // scan even when that plugin declares no options, and keys then stays empty.
        Set<String> keys = new HashSet<>();
        try {
            PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            for (Plugin p : pluginManager.list()) {
                if (p instanceof LLMProviderPlugin && ((LLMProviderPlugin) p).getProviderName().equals(modelClass)) {
                    String opts = ((LLMProviderPlugin) p).getPropertyOptions();
                    if (opts != null && !opts.trim().isEmpty()) {
                        JSONArray optArray = new JSONArray(opts);
                        for (int i = 0; i < optArray.length(); i++) {
                            // optString gives "" for a missing name, and such entries are skipped.
                            String name = optArray.getJSONObject(i).optString("name");
                            if (!name.isEmpty()) {
                                keys.add(name);
                            }
                        }
                    }
                    break;
                }
            }
            // This runs after the plugin scan, so an option that shares its id with any registered
            // LLM parameter is never treated as a secret key.
            for (LLMParameter param : LLMModelCapabilityRegistry.getAllParameters()) {
                keys.remove(param.getId());
            }
        } catch (Exception e) {
            LogUtil.error(ConfigurationPage.class.getName(), e, "Error resolving plugin properties");
        }
        return keys;
    }

    /**
     * Password-typed field names of the named AI config provider. Unknown
     * providers yield an empty set.
     */
    static Set<String> aiConfigPasswordFields(String provider) {
        // Names are collected from both the create and the edit field lists, and a name that
        // appears in both is kept once by the set. The type defaults to "text" and is compared
        // case-insensitively. A password field without a name makes getString throw out of this
        // method.
        Set<String> names = new HashSet<>();
        AIConfigProvider providerPlugin = AIConfigProviderRegistry.getProviderByName(provider);
        if (providerPlugin == null) {
            return names;
        }
        for (String fieldsJson : new String[] { providerPlugin.getCreateFormFields(), providerPlugin.getEditFormFields() }) {
            if (fieldsJson == null || fieldsJson.trim().isEmpty()) {
                continue;
            }
            JSONArray fields = new JSONArray(fieldsJson);
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                if ("password".equalsIgnoreCase(field.optString("type", "text"))) {
                    names.add(field.getString("name"));
                }
            }
        }
        return names;
    }

    /**
     * Copies the form data with the named keys removed, so masked tokens in
     * those fields are not counted as unexpected masked values.
     */
    @SafeVarargs
    private static JSONObject withoutKeys(JSONObject data, Collection<String>... keySets) {
        // The copy is made by serialising and reparsing, so removing keys never touches the
        // caller's object. Only top-level keys are removed.
        JSONObject copy = new JSONObject(data.toString());
        for (Collection<String> keys : keySets) {
            for (String key : keys) {
                copy.remove(key);
            }
        }
        return copy;
    }

    // ─── AI Service CRUD ─────────────────────────────────────────────────────────

    /**
     * Creates a new AI service and appends it to the MY_AI_SERVICES setting.
     * If the setting does not yet exist it is created before the append.
     * Secrets are sealed before saving.
     * Returns the full updated MY_AI_SERVICES list on success.
     */
    public String createNewAiService(HttpServletRequest request) throws IOException {
        if (!isAuthorized()) return unauthorized();

        JSONObject result = new JSONObject();
        // The whole payload arrives as one JSON string parameter and is parsed before any check.
        JSONObject createData = new JSONObject(request.getParameter("_createNewAiServiceData"));
        // A create form has no stored secret to keep, so a masked token anywhere in the payload is
        // refused.
        if (StoredSecretGuard.containsMaskedSecret(createData)) {
            return reenterSecretError();
        }
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("MY_AI_SERVICES");

        // On first use an empty service list is seeded and saved, so the read below always finds a
        // row.
        if (setting == null) {
            setting = new Setting();
            setting.setProperty("MY_AI_SERVICES");
            setting.setValue("{\"className\": \"\", \"properties\": {\"myAiServices\": []}}");
            setupManager.saveSetting(setting);
        }

        // The text is read again through getSettingValue and kept unparsed, because saveMasked
        // later combines the edited copy with this exact original.
        String settingValue        = setupManager.getSettingValue("MY_AI_SERVICES");
        JSONObject masked          = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(settingValue));
        JSONObject maskedProperties = masked.getJSONObject("properties");
        JSONArray servicesArray    = maskedProperties.getJSONArray("myAiServices");

        // Names are compared exactly, with case and spacing included. getString throws if an
        // existing entry has no aiServiceName.
        String newServiceName = createData.getString("aiServiceName");
        for (int i = 0; i < servicesArray.length(); i++) {
            JSONObject existingService = servicesArray.getJSONObject(i);
            if (existingService.getString("aiServiceName").equals(newServiceName)) {
                result.put("success", false);
                // cc.centralConfig.aiService.error.nameExists
                result.put("message", message("cc.centralConfig.aiService.error.nameExists"));
                return result.toString();
            }
        }

        JSONObject newService   = new JSONObject();
        String     modelClass   = createData.getString("modelClass");

        // Credential handling by provider:
        //  • aiConfigName set  → reference a stored AI Config, no inline key
        //  • AWS Bedrock       → three AWS SDK credentials
        //  • Custom / OpenAI   → single api-key field
        //  • Plugin providers  → all fields from the plugin's property options
        String aiConfigName = createData.optString("aiConfigName");
        // A referenced AI Config takes precedence over every provider branch. The inline key is
        // stored as "", and any credentials in the payload are ignored.
        if (aiConfigName != null && !aiConfigName.isEmpty()) {
            newService.put("aiConfigName", aiConfigName);
            newService.put("apiKey", "");
        } else if (modelClass.equals("AWS Bedrock")) {
            JSONObject apiKey = new JSONObject();
            String awsAccessKeyIdValue = createData.getString("aws_access_key_id");
            String awsSecretAccessKeyValue = createData.getString("aws_secret_access_key");
            // Non-empty keys are wrapped as %%%%value%%%%, and empty input stays "". The session
            // token is stored as typed, without the wrapper.
            apiKey.put("aws_access_key_id", awsAccessKeyIdValue.isEmpty() ? "" : "%%%%" + awsAccessKeyIdValue + "%%%%");
            apiKey.put("aws_secret_access_key", awsSecretAccessKeyValue.isEmpty() ? "" : "%%%%" + awsSecretAccessKeyValue + "%%%%");
            apiKey.put("aws_session_token", createData.getString("aws_session_token"));
            newService.put("apiKey", apiKey);
        } else if (modelClass.equals("Custom") || modelClass.equals("OpenAI")) {
            // Custom and OpenAI store a single string key. The flattening step below turns it into
            // {apiKey: ...}.
            String apiKeyValue = createData.optString("apiKey");
            newService.put("apiKey", apiKeyValue.isEmpty() ? "" : "%%%%" + apiKeyValue + "%%%%");
        } else {
            // Looks for the first LLM provider plugin with this name. Each of its property options
            // becomes a key in an apiKey object and is wrapped when non-empty. For example,
            // options [{name:"region"}] with region "eu" store {region:"%%%%eu%%%%"}.
            boolean dynamicParamsFound = false;
            try {
                PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
                Collection<Plugin> plugins = pluginManager.list();
                for (Plugin p : plugins) {
                    if (p instanceof LLMProviderPlugin && ((LLMProviderPlugin) p).getProviderName().equals(modelClass)) {
                        String opts = ((LLMProviderPlugin) p).getPropertyOptions();
                        if (opts != null && !opts.trim().isEmpty()) {
                            JSONObject apiKeyObj = new JSONObject();
                            JSONArray optArray = new JSONArray(opts);
                            for (int i = 0; i < optArray.length(); i++) {
                                JSONObject o = optArray.getJSONObject(i);
                                String name = o.getString("name");
                                String val = createData.optString(name);
                                apiKeyObj.put(name, val.isEmpty() ? "" : "%%%%" + val + "%%%%");
                            }
                            newService.put("apiKey", apiKeyObj);
                            dynamicParamsFound = true;
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Lookup errors are logged, and the plain apiKey fallback below then applies
                // because dynamicParamsFound is still false.
                LogUtil.error(ConfigurationPage.class.getName(), e, "Error resolving plugin properties");
            }
            if (!dynamicParamsFound) {
                // Fallback for unknown plugin types
                String apiKeyValue = createData.optString("apiKey");
                newService.put("apiKey", apiKeyValue.isEmpty() ? "" : "%%%%" + apiKeyValue + "%%%%");
            }
        }
        // optString stores "" for any field the form did not send. A new service starts unselected
        // (using false) until saveCurrentAiService marks one.
        newService.put("modelName", createData.optString("modelName"));
        newService.put("customLlmUrl", createData.optString("customLlmUrl"));
        newService.put("modelClass", modelClass);
        newService.put("aiServiceName", newServiceName);
        newService.put("customModelName", createData.optString("customModelName"));
        newService.put("using", false);

        // Flatten LLM tuning parameters into the service's apiKey object.
        Object rawApiKey = newService.opt("apiKey");
        JSONObject apiKeyObj;
        if (rawApiKey instanceof JSONObject) {
            apiKeyObj = (JSONObject) rawApiKey;
        } else {
            apiKeyObj = new JSONObject();
            if (rawApiKey instanceof String && !((String) rawApiKey).isEmpty()) {
                apiKeyObj.put("apiKey", rawApiKey);
            }
        }
        putLlmParameters(apiKeyObj, createData);
        newService.put("apiKey", apiKeyObj);

        // The new entry is appended to the parsed copy, which saveMasked then seals and combines
        // with the original text.
        servicesArray.put(newService);
        saveMasked(setupManager, setting, settingValue, masked);

        result.put("success", true);
        // The reply is built from the saved value rather than from the in-memory copy, and
        // services of hidden providers are dropped before replying.
        result.put("myAiServices", filterHiddenServices(new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue()))));
        return result.toString();
    }

    /**
     * Adds every declared LLM parameter to the target JSON object, reading from
     * the given form data.
     */
    private static void putLlmParameters(JSONObject target, JSONObject formData) {
        // Every registered parameter is written, as "" when it is absent from the form. An edit
        // that omits a parameter therefore clears it.
        for (LLMParameter param : LLMModelCapabilityRegistry.getAllParameters()) {
            target.put(param.getId(), formData.optString(param.getId()));
        }
    }

    /**
     * Filters the given parsed MY_AI_SERVICES JSON to remove any services
     * from hidden providers (reads the ai.central.config.hidden.providers
     * system property). Mutates and returns the input object.
     */
    public static JSONObject filterHiddenServices(JSONObject myAiServices) {
        // In this class the filter is applied only to response copies, so services of hidden
        // providers stay in the stored setting.
        Set<String> hiddenSet = getHiddenProviders();
        if (hiddenSet.isEmpty()) return myAiServices;

        JSONObject properties = myAiServices.optJSONObject("properties");
        if (properties == null) return myAiServices;

        JSONArray servicesArray = properties.optJSONArray("myAiServices");
        if (servicesArray == null) return myAiServices;

        // A new array is built instead of removing entries in place, which keeps the visible
        // services in their stored order.
        JSONArray filteredServices = new JSONArray();
        for (int i = 0; i < servicesArray.length(); i++) {
            JSONObject service = servicesArray.getJSONObject(i);
            String modelClass = service.optString("modelClass");
            if (!hiddenSet.contains(modelClass)) {
                filteredServices.put(service);
            }
        }

        properties.put("myAiServices", filteredServices);
        myAiServices.put("properties", properties);
        return myAiServices;
    }

    /**
     * Reads the set of hidden AI provider names from the
     * {@code ai.central.config.hidden.providers} system property and returns
     * them as a Set. Returns an empty set when the property is absent or empty.
     */
    public static Set<String> getHiddenProviders() {
        Set<String> hiddenSet = new HashSet<>();
        // The value is comma-separated, with entries trimmed and blank ones skipped; for example "
        // Custom, ,X " gives {Custom, X}. It is read on each call, so a change to the system
        // property takes effect on the next request.
        String hiddenProviders = System.getProperty("ai.central.config.hidden.providers", "");
        if (!hiddenProviders.isEmpty()) {
            for (String p : hiddenProviders.split(",")) {
                if (!p.trim().isEmpty()) {
                    hiddenSet.add(p.trim());
                }
            }
        }
        return hiddenSet;
    }

    /**
     * Removes an AI service from the MY_AI_SERVICES setting by name.
     * If the deleted service was active, or no services remain, clears the
     * active AI service setting.
     * On success returns the updated MY_AI_SERVICES list.
     */
    public String revokeMyAiService(HttpServletRequest request) throws IOException {
        if (!isAuthorized()) return unauthorized();

        JSONObject result = new JSONObject();
        String serviceName = request.getParameter("_myAiServiceName");
        if (serviceName == null || serviceName.isEmpty()) {
            result.put("success", false);
            // cc.centralConfig.aiService.error.nameMissing
            result.put("error", message("cc.centralConfig.aiService.error.nameMissing"));
            return result.toString();
        }

        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting myAiSetting = setupManager.getSettingByProperty("MY_AI_SERVICES");
        if (myAiSetting == null) {
            result.put("success", false);
            // cc.centralConfig.aiService.error.noneFound
            result.put("error", message("cc.centralConfig.aiService.error.noneFound"));
            return result.toString();
        }

        String myAiSettingValue        = myAiSetting.getValue();
        JSONObject myAiServicesObj     = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(myAiSettingValue));
        JSONObject myAiProps           = myAiServicesObj.getJSONObject("properties");
        JSONArray myAiServicesArray    = myAiProps.optJSONArray("myAiServices");

        // The active service is read before removal, so deleting it can clear CURRENT_AI_SERVICE
        // afterwards. That setting is parsed as plain JSON, without load processing.
        Setting currentAiSettingCheck  = setupManager.getSettingByProperty("CURRENT_AI_SERVICE");
        boolean isDeletingActiveService = false;
        if (currentAiSettingCheck != null) {
            JSONObject currentObjCheck = new JSONObject(currentAiSettingCheck.getValue());
            String activeServiceName   = currentObjCheck.optJSONObject("properties") != null
                    ? currentObjCheck.getJSONObject("properties").optString("aiService", "") : "";
            isDeletingActiveService    = serviceName.equals(activeServiceName);
        }

        boolean found = false;
        if (myAiServicesArray != null) {
            // Only the first service with the name is removed. The break also stops the loop
            // before it would skip the element that shifts into index i.
            for (int i = 0; i < myAiServicesArray.length(); i++) {
                JSONObject aiService = myAiServicesArray.getJSONObject(i);
                if (serviceName.equals(aiService.optString("aiServiceName"))) {
                    myAiServicesArray.remove(i);
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            result.put("success", false);
            // cc.centralConfig.aiService.error.notFound
            result.put("error", message("cc.centralConfig.aiService.error.notFound"));
            return result.toString();
        }

        // The list is saved first, and CURRENT_AI_SERVICE is updated in a separate save
        // afterwards.
        saveMasked(setupManager, myAiSetting, myAiSettingValue, myAiServicesObj);

        // The selection is also cleared when the last service is removed, even if the active name
        // did not match. The array is known to be non-null here because found is true.
        if (isDeletingActiveService || myAiServicesArray.length() == 0) {
            Setting currentAiSetting = setupManager.getSettingByProperty("CURRENT_AI_SERVICE");
            if (currentAiSetting != null) {
                String currentAiSettingValue = currentAiSetting.getValue();
                JSONObject currentObj        = new JSONObject(currentAiSettingValue);
                JSONObject currentProps      = currentObj.getJSONObject("properties");

                // Only the three selection keys are blanked, and any other properties in the
                // setting are kept.
                currentProps.put("aiService", "");
                currentProps.put("modelClass", "");
                currentProps.put("modelName", "");
                currentObj.put("properties", currentProps);

                currentAiSetting.setValue(currentObj.toString());
                setupManager.saveSetting(currentAiSetting);
            }
        }

        result.put("success", true);
        result.put("myAiServices", filterHiddenServices(new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(myAiSetting.getValue()))));
        return result.toString();
    }

    /**
     * Returns true when a submitted provider value has to be re-entered: a
     * kept masked value that may not be reused, or a kept secret while an
     * endpoint field changed.
     */
    private static boolean rejectsKeptProviderSecrets(JSONArray optArray, JSONObject editData, JSONObject maskedApiKey) {
        // Walks the provider's options once. For an endpoint field, any value that differs from
        // its masked stored form counts as a change. For any other field, a submitted masked token
        // counts as keeping a secret. For example, a changed endpoint field plus an unchanged
        // masked secret field returns true and forces re-entry.
        boolean endpointChanged = false;
        boolean secretKept = false;
        for (int k = 0; k < optArray.length(); k++) {
            String name = optArray.getJSONObject(k).getString("name");
            String newVal = editData.optString(name);
            // own is true when the submitted value equals the stored masked value under the same
            // name. With no stored apiKey object it is always false.
            boolean own = maskedApiKey != null && maskedApiKey.optString(name).equals(newVal);
            if (StoredSecretGuard.isEndpointField(name)) {
                endpointChanged |= !own;
            } else {
                secretKept |= StoredSecretGuard.isMaskedSecret(newVal);
            }
            // Any field that StoredSecretGuard.rejectsKeptSecret refuses ends the walk with true
            // at once, before the endpoint rule is considered.
            if (StoredSecretGuard.rejectsKeptSecret(newVal, own, false)) {
                return true;
            }
        }
        return endpointChanged && secretKept;
    }

    /**
     * Edits an existing AI service identified by {@code _myAiServiceName} and
     * {@code _modelClass}. Handles AWS Bedrock, Custom, stored AI Config,
     * plugin providers and single api-key providers.
     * On success returns the updated MY_AI_SERVICES list.
     */
    public String editMyAiService(HttpServletRequest request) throws IOException {
        if (!isAuthorized()) return unauthorized();

        JSONObject result      = new JSONObject();
        JSONObject editData    = new JSONObject(request.getParameter("_editMyAiServiceData"));
        String serviceName     = request.getParameter("_myAiServiceName");
        String modelClass      = request.getParameter("_modelClass");

        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting           = setupManager.getSettingByProperty("MY_AI_SERVICES");

        if (setting == null) {
            result.put("success", false);
            // cc.centralConfig.aiService.error.noServices
            result.put("error", message("cc.centralConfig.aiService.error.noServices"));
            return result.toString();
        }

        String settingValue                = setupManager.getSettingValue("MY_AI_SERVICES");
        // Two independent parses of the same text are made. edited receives the changes, while
        // masked keeps the values as the UI saw them, so submitted masked tokens can be compared
        // with the stored ones.
        JSONObject edited                  = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(settingValue));
        JSONArray servicesArray            = edited.getJSONObject("properties").getJSONArray("myAiServices");

        JSONObject masked                  = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(settingValue));
        JSONArray maskedMyAiServices       = masked.getJSONObject("properties").getJSONArray("myAiServices");

        // Masked tokens are accepted only in the service secret fields and the
        // provider plugin's own fields; anywhere else they are rejected.
        if (StoredSecretGuard.containsMaskedSecret(withoutKeys(editData, StoredSecretSealer.SERVICE_SECRET_KEYS, providerPluginSecretKeys(modelClass)))) {
            return reenterSecretError();
        }

        // The first service with the given name is edited. Index i also addresses
        // maskedMyAiServices, since both arrays come from the same text.
        for (int i = 0; i < servicesArray.length(); i++) {
            JSONObject service = servicesArray.getJSONObject(i);
            if (!serviceName.equals(service.getString("aiServiceName"))) continue;

            // An empty modelName keeps the stored one, whereas most fields below are overwritten
            // with whatever is submitted.
            String modelName = editData.optString("modelName");
            if (modelName != null && !modelName.isEmpty()) {
                service.put("modelName", modelName);
            }

            // AI Config reference: service delegates to a stored config — clear any inline API key
            String aiConfigName = editData.optString("aiConfigName");
            if (aiConfigName != null && !aiConfigName.isEmpty()) {
                service.put("aiConfigName", aiConfigName);
                service.put("apiKey", "");
            } else {
                service.remove("aiConfigName");

                // The switch uses the _modelClass request parameter, not the modelClass stored on
                // the service.
                switch (modelClass) {
                    case "Custom":
                        // For Custom, the endpoint-changed flag compares the stored customLlmUrl
                        // with the submitted one, so a kept masked key can be refused when the URL
                        // moves. getString throws if the form omits apiKey, customLlmUrl or
                        // customModelName.
                        if (StoredSecretGuard.rejectsKeptSecret(editData.getString("apiKey"),
                                matchingMaskedValues(i, maskedMyAiServices, modelClass, "apiKey", editData.getString("apiKey")),
                                StoredSecretGuard.endpointChanged(service.optString("customLlmUrl"), editData.getString("customLlmUrl")))) {
                            return reenterSecretError();
                        }
                        service.put("customLlmUrl", editData.getString("customLlmUrl"));
                        service.put("customModelName", editData.getString("customModelName"));
                        // The key is replaced only when the submitted value differs from the
                        // stored masked value. Submitting the masked form that the UI showed
                        // therefore keeps the stored secret.
                        if (!matchingMaskedValues(i, maskedMyAiServices, modelClass, "apiKey", editData.getString("apiKey"))) {
                            String apiKey = editData.getString("apiKey");
                            service.put("apiKey", apiKey.isEmpty() ? "" : "%%%%" + apiKey + "%%%%");
                        }
                        break;
                    case "AWS Bedrock":
                        // Only the two key fields are checked, and no endpoint rule applies. The
                        // session token is replaced by the submitted text on every edit.
                        for (String secretField : new String[] { "aws_access_key_id", "aws_secret_access_key" }) {
                            if (StoredSecretGuard.rejectsKeptSecret(editData.getString(secretField),
                                    matchingMaskedValues(i, maskedMyAiServices, modelClass, secretField, editData.getString(secretField)), false)) {
                                return reenterSecretError();
                            }
                        }
                        // The stored apiKey object is reused, so any other keys it holds are kept.
                        JSONObject apiKey = service.optJSONObject("apiKey");
                        if (apiKey == null) apiKey = new JSONObject();
                        if (!matchingMaskedValues(i, maskedMyAiServices, modelClass, "aws_access_key_id", editData.getString("aws_access_key_id"))) {
                            String awsAccessKeyIdValue = editData.getString("aws_access_key_id");
                            apiKey.put("aws_access_key_id", awsAccessKeyIdValue.isEmpty() ? "" : "%%%%" + awsAccessKeyIdValue + "%%%%");
                        }
                        if (!matchingMaskedValues(i, maskedMyAiServices, modelClass, "aws_secret_access_key", editData.getString("aws_secret_access_key"))) {
                            String awsSecretAccessKeyValue = editData.getString("aws_secret_access_key");
                            apiKey.put("aws_secret_access_key", awsSecretAccessKeyValue.isEmpty() ? "" : "%%%%" + awsSecretAccessKeyValue + "%%%%");
                        }
                        apiKey.put("aws_session_token", editData.getString("aws_session_token"));
                        service.put("apiKey", apiKey);
                        break;
                    default:
                        // For plugin providers, the matching plugin's options decide which keys
                        // are written. This loop has no break, so every plugin with this provider
                        // name is applied in turn.
                        boolean dynamicUpdateFound = false;
                        try {
                            PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
                            Collection<Plugin> plugins = pluginManager.list();
                            for (Plugin p : plugins) {
                                if (p instanceof LLMProviderPlugin && ((LLMProviderPlugin) p).getProviderName().equals(modelClass)) {
                                    String opts = ((LLMProviderPlugin) p).getPropertyOptions();
                                    if (opts != null && !opts.trim().isEmpty()) {
                                        JSONObject pluginApiKey = service.optJSONObject("apiKey");
                                        if (pluginApiKey == null) pluginApiKey = new JSONObject();
                                        
                                        JSONArray optArray = new JSONArray(opts);
                                        // The masked apiKey object at this index is passed when it
                                        // exists. Without one, every submitted value counts as
                                        // new.
                                        if (rejectsKeptProviderSecrets(optArray, editData,
                                                maskedMyAiServices != null && maskedMyAiServices.length() > i
                                                        ? maskedMyAiServices.getJSONObject(i).optJSONObject("apiKey") : null)) {
                                            return reenterSecretError();
                                        }
                                        for (int k = 0; k < optArray.length(); k++) {
                                            JSONObject o = optArray.getJSONObject(k);
                                            String name = o.getString("name");
                                            
                                            // Keep the stored value when the submitted one is its masked form
                                            String newVal = editData.optString(name);
                                            String currentVal = pluginApiKey.optString(name);
                                            boolean isMaskedMatch = false;
                                            
                                            // A value equal to the stored masked one keeps the
                                            // stored secret. Anything else, including "", replaces
                                            // it, and a non-empty value is wrapped.
                                            if (maskedMyAiServices != null && maskedMyAiServices.length() > i) {
                                                JSONObject maskedService = maskedMyAiServices.getJSONObject(i);
                                                JSONObject maskedApiKey = maskedService.optJSONObject("apiKey");
                                                if (maskedApiKey != null) {
                                                    String maskedVal = maskedApiKey.optString(name);
                                                    if (maskedVal.equals(newVal)) {
                                                        isMaskedMatch = true;
                                                    }
                                                }
                                            }
                                            
                                            if (!isMaskedMatch) {
                                                pluginApiKey.put(name, newVal.isEmpty() ? "" : "%%%%" + newVal + "%%%%");
                                            }
                                        }
                                        service.put("apiKey", pluginApiKey);
                                        dynamicUpdateFound = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.error(ConfigurationPage.class.getName(), e, "Error updating dynamic properties");
                        }
                        // Runs when no plugin with options matched or when the lookup threw, and
                        // falls back to a single apiKey string.
                        if (!dynamicUpdateFound) {
                            if (StoredSecretGuard.rejectsKeptSecret(editData.getString("apiKey"),
                                    matchingMaskedValues(i, maskedMyAiServices, modelClass, "apiKey", editData.getString("apiKey")), false)) {
                                return reenterSecretError();
                            }
                            // fallback
                            if (!matchingMaskedValues(i, maskedMyAiServices, modelClass, "apiKey", editData.getString("apiKey"))) {
                                String apiKeyValue = editData.getString("apiKey");
                                service.put("apiKey", apiKeyValue.isEmpty() ? "" : "%%%%" + apiKeyValue + "%%%%");
                            }
                        }
                        break;
                }
            }

            // Same normalisation as on create: a string key becomes {apiKey: value} before the
            // parameter values from editData are written into it.
            Object rawApiKeyEdit = service.opt("apiKey");
            JSONObject apiKeyObjEdit;
            if (rawApiKeyEdit instanceof JSONObject) {
                apiKeyObjEdit = (JSONObject) rawApiKeyEdit;
            } else {
                apiKeyObjEdit = new JSONObject();
                if (rawApiKeyEdit instanceof String && !((String) rawApiKeyEdit).isEmpty()) {
                    apiKeyObjEdit.put("apiKey", rawApiKeyEdit);
                }
            }
            putLlmParameters(apiKeyObjEdit, editData);
            service.put("apiKey", apiKeyObjEdit);
            // LLM parameters live inside apiKey; drop any top-level copies.
            for (LLMParameter param : LLMModelCapabilityRegistry.getAllParameters()) {
                service.remove(param.getId());
            }

            break;
        }

        // saveMasked seals the newly wrapped values and combines the edited copy with the original
        // text read at the start of this call.
        saveMasked(setupManager, setting, settingValue, edited);

        result.put("success", true);
        result.put("myAiServices", filterHiddenServices(new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue()))));
        return result.toString();
    }

    // ─── API Server Config ───────────────────────────────────────────────────────

    /**
     * Persists the API Server URL and API key to API_SERVER_CONFIG.
     *
     * Consumes the {@code _apiServerUrl} and {@code _apiServerKey} request
     * parameters. If the Setting row does not yet exist it is created. Returns
     * {@code {success:true, apiServerConfig:{...}}} or
     * {@code {success:false, error:...}}.
     */
    public String saveApiServerConfig(HttpServletRequest request) throws IOException {
        if (!isAuthorized()) return unauthorized();

        JSONObject result            = new JSONObject();
        SetupManager setupManager    = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting              = setupManager.getSettingByProperty("API_SERVER_CONFIG");

        // The seed holds an empty URL and key, so both keys exist on first save.
        if (setting == null) {
            setting = new Setting();
            setting.setProperty("API_SERVER_CONFIG");
            setting.setValue("{\"className\": \"\", \"properties\": {\"apiServerUrl\": \"\", \"apiServerKey\": \"\"}}");
            setupManager.saveSetting(setting);
        }

        String settingValue        = setupManager.getSettingValue("API_SERVER_CONFIG");
        JSONObject masked          = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(settingValue));
        JSONObject maskedProperties = masked.getJSONObject("properties");

        String newUrl = request.getParameter("_apiServerUrl");
        String newKey = request.getParameter("_apiServerKey");
        // The stored key in its masked form, "" when absent. Comparing against it tells an
        // unchanged key apart from a new one.
        String maskedApiServerKey = maskedProperties.optString("apiServerKey", "");

        // A masked URL, or a kept key that may not be reused, has to be re-entered.
        if (StoredSecretGuard.isMaskedSecret(newUrl)
                || StoredSecretGuard.rejectsKeptSecret(newKey, maskedApiServerKey,
                        StoredSecretGuard.endpointChanged(maskedProperties.optString("apiServerUrl", ""), newUrl))) {
            return reenterSecretError();
        }

        // The URL is stored as given. The key goes through StoredSecretSealer.wrap only when it
        // differs from the masked stored value, so resubmitting the masked key leaves the stored
        // key untouched.
        maskedProperties.put("apiServerUrl", newUrl);
        if (!maskedApiServerKey.equals(newKey)) {
            maskedProperties.put("apiServerKey", StoredSecretSealer.wrap(newKey));
        }

        saveMasked(setupManager, setting, settingValue, masked);

        result.put("success", true);
        result.put("apiServerConfig", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        return result.toString();
    }

    /**
     * Returns the current API Server config from API_SERVER_CONFIG. When no
     * setting exists yet, returns a default object with the default URL from
     * the message bundle and an empty key. Returns
     * {@code {success:true, apiServerConfig:{...}}}.
     */
    public String loadApiServerConfig() throws IOException {
        if (!isAuthorized()) return unauthorized();

        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        // Any plain-text key left in storage is sealed before the value is read and returned.
        Setting setting = sealStoredSecrets(setupManager, "API_SERVER_CONFIG", true);

        JSONObject result = new JSONObject();
        result.put("success", true);
        // When no row exists yet, the default URL comes from the aiag.defaultApiServerUrl message
        // and nothing is saved.
        if (setting == null) {
            JSONObject apiCredentials = new JSONObject();
            apiCredentials.put("apiServerUrl", AppPluginUtil.getMessage("aiag.defaultApiServerUrl", centralConfig.getClassName(), "config/messages/CentralConfig"));
            apiCredentials.put("apiServerKey", "");
            JSONObject apiServerConfig = new JSONObject();
            apiServerConfig.put("properties", apiCredentials);
            result.put("apiServerConfig", apiServerConfig);
        } else {
            result.put("apiServerConfig", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        }
        return result.toString();
    }

    // ─── Current AI Service ──────────────────────────────────────────────────────

    /**
     * Persists the selected AI service as the active service in CURRENT_AI_SERVICE
     * and marks it {@code using:true} in MY_AI_SERVICES.
     *
     * Consumes the {@code _currentAiService}, {@code _modelClass}, and
     * {@code _modelName} request parameters. Creates the CURRENT_AI_SERVICE
     * row if it does not yet exist. On success returns
     * {@code {success:true, currentAiService:{...}, myAiServices:{...}}}.
     * A missing service name returns just {@code {error:...}}; any exception
     * returns {@code {success:false, error:...}}.
     */
    public String saveCurrentAiService(HttpServletRequest request) throws IOException {
        if (!isAuthorized()) return unauthorized();

        JSONObject result         = new JSONObject();
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");

        try {
            String currentServiceName = request.getParameter("_currentAiService");
            String modelClass         = request.getParameter("_modelClass");
            String modelName          = request.getParameter("_modelName");

            if (currentServiceName == null || currentServiceName.isEmpty()) {
                // cc.centralConfig.error.missingParameter
                return new JSONObject().put("error",
                        MessageFormat.format(message("cc.centralConfig.error.missingParameter"), "_currentAiService")).toString();
            }

            // A new row is not saved until its value is set below, so it is created and filled in
            // one saveSetting call.
            Setting currentSetting = setupManager.getSettingByProperty("CURRENT_AI_SERVICE");
            if (currentSetting == null) {
                currentSetting = new Setting();
                currentSetting.setProperty("CURRENT_AI_SERVICE");
                currentSetting.setValue("{\"className\": \"\", \"properties\": {\"aiService\": \"\", \"modelClass\": \"\", \"modelName\": \"\"}}");
            }

            String currentSettingValue  = currentSetting.getValue();
            // CURRENT_AI_SERVICE is parsed as plain JSON and saved without store processing, the
            // same way revokeMyAiService treats it.
            JSONObject currentObj       = new JSONObject(currentSettingValue);

            JSONObject currentProps = currentObj.optJSONObject("properties");
            if (currentProps == null) currentProps = new JSONObject();

            // A null modelClass or modelName is stored as "", while the service name is already
            // known to be non-empty.
            currentProps.put("aiService",  currentServiceName);
            currentProps.put("modelClass", modelClass != null ? modelClass : "");
            currentProps.put("modelName",  modelName  != null ? modelName  : "");
            currentObj.put("properties", currentProps);

            currentSetting.setValue(currentObj.toString());
            setupManager.saveSetting(currentSetting);

            result.put("success", true);
            result.put("currentAiService", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(currentSetting.getValue())));

            // Without a services setting or list, the new selection is still saved, and the reply
            // carries an empty myAiServices object.
            Setting servicesSetting = setupManager.getSettingByProperty("MY_AI_SERVICES");
            if (servicesSetting == null) {
                result.put("myAiServices", new JSONObject());
                return result.toString();
            }

            String servicesValue        = servicesSetting.getValue();
            JSONObject servicesObj      = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(servicesValue));
            JSONObject servicesProps    = servicesObj.optJSONObject("properties");
            JSONArray servicesArray     = servicesProps != null ? servicesProps.optJSONArray("myAiServices") : null;

            if (servicesArray == null) {
                result.put("myAiServices", new JSONObject());
                return result.toString();
            }

            // using becomes true only for services whose name equals the selection, and false for
            // all the others.
            for (int i = 0; i < servicesArray.length(); i++) {
                JSONObject service = servicesArray.getJSONObject(i);
                service.put("using", currentServiceName.equals(service.optString("aiServiceName")));
            }

            // The using flags touch no secret, but in this class MY_AI_SERVICES is written only
            // through saveMasked, so the sealing pass runs here too.
            saveMasked(setupManager, servicesSetting, servicesValue, servicesObj);
            result.put("myAiServices", filterHiddenServices(new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(servicesSetting.getValue()))));

        } catch (Exception e) {
            // Any failure replaces the partial result, so fields added before the exception are
            // dropped. Saves that already happened are not undone.
            result = new JSONObject();
            result.put("success", false);
            // cc.centralConfig.aiService.error.saveCurrentFailed
            result.put("error", MessageFormat.format(message("cc.centralConfig.aiService.error.saveCurrentFailed"), e.getMessage()));
        }

        return result.toString();
    }

    // ─── Form Definition Builders ────────────────────────────────────────────────

    /**
     * Returns the JSON form-definition for the "Add AI Service" popup.
     * The payload includes dynamic model-class options discovered from loaded
     * plugins, per-provider credential fields, and all standard LLM parameter
     * fields.  All {@code @@key@@} labels are resolved through
     * {@link org.prinevik.apps.app.service.AppPluginUtil#getMessage} on the
     * server side before this method returns.
     */
    public String retrieveNewAiServiceFormFields() throws IOException {
        if (!isAuthorized()) return unauthorized();
        try {
            // Labels in the definition are @@key@@ tokens. AppPluginUtil.getMessage resolves them
            // across the whole serialised JSON, and the regex then strips @@ only from the very
            // start and end of the string.
            String fieldData      = buildNewAiServiceFormDef().toString();
            String translatedJson = AppPluginUtil.getMessage(fieldData, centralConfig.getClassName(), "config/messages/CentralConfig");
            return translatedJson.replaceAll("^@@|@@$", "");
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Failed to retrieve AI service form fields");
            // This error reply carries only {error:...}, without a success key.
            return new JSONObject().put("error", message("cc.centralConfig.formFields.error.retrieveFailed")).toString();
        }
    }

    /**
     * Returns the "add" form definition for the AI Configs section.
     * The first field is a provider dropdown (driven by registered providers);
     * selecting a provider reveals the credential fields declared in that
     * provider's create form fields.
     *
     * @return JSON envelope with {@code data.fields[]}
     */
    public String retrieveNewAiConfigFormFields() throws IOException {
        if (!isAuthorized()) return unauthorized();
        try {
            // Same translate-and-strip steps as for the AI service form.
            String fieldData = buildNewAiConfigFormDef().toString();
            String translatedJson = AppPluginUtil.getMessage(fieldData, centralConfig.getClassName(), "config/messages/CentralConfig");
            return translatedJson.replaceAll("^@@|@@$", "");
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Failed to retrieve AI config form fields");
            return new JSONObject().put("error", message("cc.centralConfig.formFields.error.retrieveFailed")).toString();
        }
    }

    /**
     * Returns the "edit" form definition for the AI Configs section,
     * rendered with the provider locked.
     *
     * @param request must carry the {@code _provider} parameter identifying
     *                the stored config's provider key
     */
    public String retrieveEditAiConfigFormFields(HttpServletRequest request) {
        if (!isAuthorized()) return unauthorized();
        // The provider comes straight from the request and is the only option of a read-only
        // select, so the edit form cannot switch provider.
        String provider = request.getParameter("_provider");
        JSONObject root = new JSONObject();
        JSONArray fields = new JSONArray();

        JSONArray providerOptions = new JSONArray();
        providerOptions.put(provider);
        fields.put(new JSONObject()
                .put("hidden", false)
                .put("id", "config-provider")
                .put("name", "configProvider")
                .put("label", message("cc.centralConfig.popup.aiConfig.configType.label"))
                .put("type", "select")
                .put("options", providerOptions)
                .put("readonly", true));

        org.prinevik.ai.config.config.AIConfigProvider providerPlugin =
                org.prinevik.ai.config.registry.AIConfigProviderRegistry.getProviderByName(provider);
        // An unknown provider, or one without edit fields, falls back to a single password field
        // named apiKey.
        if (providerPlugin != null) {
            String editFieldsJson = providerPlugin.getEditFormFields();
            if (editFieldsJson != null && !editFieldsJson.trim().isEmpty()) {
                JSONArray providerFields = new JSONArray(editFieldsJson);
                // Field ids default to container-<provider>-<name>, with the provider lowercased
                // and each run of whitespace turned into one hyphen. For example, provider "My
                // Cloud" and field "key" give container-my-cloud-key.
                String containerId = "container-" + provider.toLowerCase().replaceAll("\\s+", "-");
                for (int i = 0; i < providerFields.length(); i++) {
                    JSONObject field = providerFields.getJSONObject(i);
                    String fieldName = field.getString("name");
                    if (!field.has("id") || field.getString("id").isEmpty()) {
                        field.put("id", containerId + "-" + fieldName);
                    }
                    // Unlike on the create form, these fields are shown at once because the
                    // provider is fixed.
                    field.put("hidden", false);
                }
                JSONObject container = new JSONObject()
                        .put("id", containerId)
                        .put("type", "container")
                        .put("hidden", false)
                        .put("children", providerFields);
                fields.put(container);
            } else {
                fields.put(new JSONObject()
                        .put("hidden", false)
                        .put("id", "api-key")
                        .put("name", "apiKey")
                        .put("label", message("aiag.fieldApiKey"))
                        .put("type", "password"));
            }
        } else {
            fields.put(new JSONObject()
                    .put("hidden", false)
                    .put("id", "api-key")
                    .put("name", "apiKey")
                    .put("label", message("aiag.fieldApiKey"))
                    .put("type", "password"));
        }

        // The config name is read-only here, because edits are addressed by _aiConfigName.
        fields.put(new JSONObject()
                .put("hidden", false)
                .put("id", "ai-config-name")
                .put("name", "aiConfigName")
                .put("label", message("aiag.fieldAiConfigName"))
                .put("type", "text")
                .put("readonly", true));

        root.put("fields", fields);
        return new JSONObject()
                .put("data", root)
                .put("status", true)
                .put("message", "Successfully retrieved edit fields")
                .put("status_code", 200)
                .toString();
    }

    /**
     * Builds the "Add AI Service" form definition: service name, provider
     * select with visibility rules, model name, AWS, Custom and plugin
     * credential containers, the API key and the LLM parameter fields, split
     * into a credential and an advanced section.
     */
    public static JSONObject buildNewAiServiceFormDef() {
        JSONObject root = new JSONObject();
        JSONArray fields = new JSONArray();
        // The parameter list is read once and reused for the visibility rules, the parameter
        // fields and the advanced section.
        List<LLMParameter> declaredParameters = LLMModelCapabilityRegistry.getAllParameters();

        JSONArray modelClassOptions = new JSONArray();
        JSONObject providerModelMap = new JSONObject();
        Map<String, String> dynamicProviderOptions = new HashMap<>();
        Set<String> hiddenSet = getHiddenProviders();

        try {
            PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            Collection<Plugin> plugins = pluginManager.list();
            // Each visible LLM provider plugin adds one select option, its model list for the
            // model-name combobox, and its property options when they are non-blank. A later
            // plugin with a name already added is ignored.
            for (Plugin plugin : plugins) {
                if (plugin instanceof LLMProviderPlugin) {
                    LLMProviderPlugin llm = (LLMProviderPlugin) plugin;
                    String name = llm.getProviderName();
                    // Providers named in ai.central.config.hidden.providers never reach the form.
                    if (hiddenSet.contains(name)) continue;

                    boolean alreadyExists = false;
                    for (int i = 0; i < modelClassOptions.length(); i++) {
                        if (modelClassOptions.getString(i).equals(name)) {
                            alreadyExists = true;
                            break;
                        }
                    }
                    if (!alreadyExists) {
                        modelClassOptions.put(name);
                        providerModelMap.put(name, new JSONArray(llm.getModelNames()));
                        String options = llm.getPropertyOptions();
                        if (options != null && !options.trim().isEmpty()) {
                            dynamicProviderOptions.put(name, options);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A plugin lookup failure still yields a form, with whatever options were gathered
            // before it plus Custom.
            LogUtil.error(ConfigurationPage.class.getName(), e, "Error loading LLM plugins");
        }

        // Custom is added once, as the @@aiag.optionCustom@@ token after all plugin providers,
        // unless "Custom" is hidden.
        boolean customExists = false;
        for (int i = 0; i < modelClassOptions.length(); i++) {
            if ("@@aiag.optionCustom@@".equals(modelClassOptions.getString(i))) {
                customExists = true;
                break;
            }
        }
        if (!customExists && !hiddenSet.contains("Custom")) {
            modelClassOptions.put("@@aiag.optionCustom@@");
        }

        // Each validation value is a pattern that matches blank input ("^\\s*$") and is paired
        // with an is-empty message. activateValidationScenarios limits the check to when the
        // listed element is shown.
        JSONObject f1 = new JSONObject()
                .put("hidden", false)
                .put("id", "ai-service-name")
                .put("name", "aiServiceName")
                .put("label", "@@aiag.fieldAiServiceName@@")
                .put("type", "text")
                .put("placeholder", "@@aiag.fieldAiServiceNamePlaceholder@@")
                .put("validation", "^\\s*$")
                .put("validationMessage", "@@aiag.fieldAiServiceName@@ @@aiag.isEmptyValMsg@@");
        JSONArray f1Scenarios = new JSONArray()
                .put(new JSONObject()
                        .put("shown", new JSONArray().put("ai-service-name"))
                        .put("hidden", new JSONArray()));
        f1.put("activateValidationScenarios", f1Scenarios);
        fields.put(f1);

        // The provider select drives the rest of the form. cascadesTo points the model-name field
        // at the chosen provider's models, and visibilityDecisions below lists what to show or
        // hide for each value.
        JSONObject f2 = new JSONObject()
                .put("hidden", false)
                .put("id", "model-class")
                .put("name", "modelClass")
                .put("label", "@@aiag.fieldModelClass@@")
                .put("cascadesTo", "model-name")
                .put("triggers", new JSONArray().put("change"))
                .put("type", "select")
                .put("validation", "")
                .put("validationMessage", "")
                .put("activateValidationScenarios", new JSONArray());
        f2.put("options", modelClassOptions);

        JSONObject visibility = new JSONObject();
        JSONArray conditions = new JSONArray();

        // Parameter ids double as field ids, so they can go straight into the show lists.
        JSONArray allParameters = new JSONArray();
        for (LLMParameter param : declaredParameters) {
            allParameters.put(param.getId());
        }

        // Custom provider
        JSONArray hideForCustom = new JSONArray().put("model-name").put("aws-fields-container");
        // Custom shows the API key, its URL and model container and every parameter. It hides the
        // model list, the AWS fields and every plugin container.
        JSONArray showForCustom = withParameters(allParameters, "apiKey", "custom-fields-container");
        for (String pName : dynamicProviderOptions.keySet()) {
            hideForCustom.put(getContainerIdForProvider(pName));
        }
        conditions.put(new JSONObject()
                .put("value", "@@aiag.optionCustom@@")
                .put("hide", hideForCustom)
                .put("show", showForCustom));

        // AWS Bedrock
        JSONArray hideForAws = new JSONArray().put("apiKey").put("custom-fields-container").put("topK")
                .put("reasoningEffort").put("thinkingBudgetTokens");
        // AWS Bedrock shows only temperature, topP and maxTokens among the parameters. It hides
        // topK, reasoningEffort and thinkingBudgetTokens along with the API key and the Custom
        // container.
        JSONArray showForAws = new JSONArray().put("model-name").put("aws-fields-container").put("temperature")
                .put("topP").put("maxTokens");
        for (String pName : dynamicProviderOptions.keySet()) {
            hideForAws.put(getContainerIdForProvider(pName));
        }
        conditions.put(new JSONObject()
                .put("value", "AWS Bedrock")
                .put("hide", hideForAws)
                .put("show", showForAws));

        // Plugin providers with their own property options
        for (Map.Entry<String, String> entry : dynamicProviderOptions.entrySet()) {
            // Each plugin provider shows its own container, the model list and all parameters. It
            // hides the API key, the Custom and AWS containers and every other plugin's container.
            String providerName = entry.getKey();
            String containerId = getContainerIdForProvider(providerName);
            JSONArray hideForProvider = new JSONArray();
            hideForProvider.put("apiKey");
            hideForProvider.put("custom-fields-container");
            hideForProvider.put("aws-fields-container");
            for (String other : dynamicProviderOptions.keySet()) {
                if (!other.equals(providerName)) {
                    hideForProvider.put(getContainerIdForProvider(other));
                }
            }
            conditions.put(new JSONObject()
                    .put("value", providerName)
                    .put("hide", hideForProvider)
                    .put("show", withParameters(allParameters, "model-name", containerId)));
        }
        visibility.put("if", conditions);

        // Any other value, such as a plugin provider without property options, falls back to the
        // API key, the model list and all parameters.
        JSONArray hideForElse = new JSONArray();
        hideForElse.put("aws-fields-container");
        hideForElse.put("custom-fields-container");
        for (String pName : dynamicProviderOptions.keySet()) {
            hideForElse.put(getContainerIdForProvider(pName));
        }
        visibility.put("else", new JSONObject()
                .put("hide", hideForElse)
                .put("show", withParameters(allParameters, "apiKey", "model-name")));
        f2.put("visibilityDecisions", visibility);
        fields.put(f2);

        // options maps each provider name to its model names, for example {P:[m1, m2]}, and the
        // select's cascadesTo picks the entry.
        JSONObject f3 = new JSONObject()
                .put("hidden", false)
                .put("id", "model-name")
                .put("name", "modelName")
                .put("label", "@@aiag.fieldModelName@@")
                .put("type", "combobox")
                .put("placeholder", "@@aiag.fieldModelNamePlaceholder@@")
                .put("validation", "")
                .put("validationMessage", "")
                .put("activateValidationScenarios", new JSONArray())
                .put("cascadesTo", "")
                .put("changeLabelScenarios", new JSONArray())
                .put("options", providerModelMap)
                .put("triggers", new JSONArray())
                .put("visibilityDecisions", new JSONObject());
        fields.put(f3);

        // Containers start hidden, and only the visibilityDecisions on the provider select reveal
        // them.
        JSONObject awsContainer = new JSONObject()
                .put("hidden", true)
                .put("id", "aws-fields-container")
                .put("type", "container");
        JSONArray awsChildren = new JSONArray();
        awsChildren.put(new JSONObject()
                .put("id", "aws-access-key-id")
                .put("name", "aws_access_key_id")
                .put("label", "@@aiag.fieldAwsAccessKeyId@@")
                .put("type", "password")
                .put("placeholder", "@@aiag.fieldAwsAccessKeyIdPlaceholder@@")
                .put("validation", "^\\s*$")
                .put("validationMessage", "@@aiag.fieldAwsAccessKeyIdValMsg@@")
                .put("activateValidationScenarios", new JSONArray()
                        .put(new JSONObject()
                                .put("shown", new JSONArray().put("aws-fields-container"))
                                .put("hidden", new JSONArray()))));
        awsChildren.put(new JSONObject()
                .put("id", "aws-secret-access-key")
                .put("name", "aws_secret_access_key")
                .put("label", "@@aiag.fieldAwsSecretAccessKey@@")
                .put("type", "password")
                .put("placeholder", "@@aiag.fieldAwsSecretAccessKeyPlaceholder@@")
                .put("validation", "^\\s*$")
                .put("validationMessage", "@@aiag.fieldAwsSecretAccessKeyValMsg@@")
                .put("activateValidationScenarios", new JSONArray()
                        .put(new JSONObject()
                                .put("shown", new JSONArray().put("aws-fields-container"))
                                .put("hidden", new JSONArray()))));
        // The session token is a plain text field without validation, matching how
        // createNewAiService stores it unwrapped.
        awsChildren.put(new JSONObject()
                .put("id", "aws-session-token")
                .put("name", "aws_session_token")
                .put("label", "@@aiag.fieldAwsSessionToken@@")
                .put("type", "text")
                .put("placeholder", "@@aiag.fieldAwsSessionTokenPlaceholder@@")
                .put("validation", "")
                .put("validationMessage", "")
                .put("activateValidationScenarios", new JSONArray()));
        awsContainer.put("children", awsChildren);
        fields.put(awsContainer);

        JSONObject customContainer = new JSONObject()
                .put("hidden", true)
                .put("id", "custom-fields-container")
                .put("type", "container");
        JSONArray customChildren = new JSONArray();
        customChildren.put(new JSONObject()
                .put("id", "custom-llm-url")
                .put("name", "customLlmUrl")
                .put("label", "@@aiag.fieldCustomLlmUrl@@")
                .put("type", "text")
                .put("placeholder", "@@aiag.fieldCustomLlmUrlPlaceholder@@")
                .put("validation", "^\\s*$")
                .put("validationMessage", "@@aiag.fieldCustomLlmUrl@@ @@aiag.isEmptyValMsg@@")
                .put("activateValidationScenarios", new JSONArray()
                        .put(new JSONObject()
                                .put("shown", new JSONArray().put("custom-fields-container"))
                                .put("hidden", new JSONArray()))));
        customChildren.put(new JSONObject()
                .put("id", "custom-model-name")
                .put("name", "customModelName")
                .put("label", "@@aiag.fieldCustomModelName@@")
                .put("type", "text")
                .put("placeholder", "@@aiag.fieldCustomModelNamePlaceholder@@")
                .put("validation", "^\\s*$")
                .put("validationMessage", "@@aiag.fieldCustomModelName@@ @@aiag.isEmptyValMsg@@")
                .put("activateValidationScenarios", new JSONArray()
                        .put(new JSONObject()
                                .put("shown", new JSONArray().put("custom-fields-container"))
                                .put("hidden", new JSONArray()))));
        customContainer.put("children", customChildren);
        fields.put(customContainer);

        // One container per plugin provider, built from its property options
        for (Map.Entry<String, String> entry : dynamicProviderOptions.entrySet()) {
            // Builds one hidden container per plugin provider from its option list. The type
            // defaults to textfield, which is mapped to text, and the label defaults to the name.
            // Required options get the blank-value check, limited to when this container is shown.
            String providerName = entry.getKey();
            String optionsJson = entry.getValue();
            String containerId = getContainerIdForProvider(providerName);
            JSONObject container = new JSONObject()
                    .put("hidden", true)
                    .put("id", containerId)
                    .put("type", "container");
            JSONArray children = new JSONArray();
            try {
                JSONArray opts = new JSONArray(optionsJson);
                for (int i = 0; i < opts.length(); i++) {
                    JSONObject opt = opts.getJSONObject(i);
                    JSONObject field = new JSONObject();
                    String name = opt.getString("name");
                    String label = opt.optString("label", name);
                    String type = opt.optString("type", "textfield");
                    boolean required = opt.optBoolean("required", false);
                    if (type.equalsIgnoreCase("textfield")) {
                        type = "text";
                    }
                    // The option name serves as both id and name, the same key that
                    // createNewAiService and editMyAiService read back from the form data.
                    field.put("id", name);
                    field.put("name", name);
                    field.put("label", label);
                    field.put("type", type);
                    field.put("placeholder", opt.optString("placeholder", ""));
                    if (required) {
                        field.put("validation", "^\\s*$");
                        field.put("validationMessage", label + " @@aiag.isEmptyValMsg@@");
                        JSONArray scenarios = new JSONArray()
                                .put(new JSONObject()
                                        .put("shown", new JSONArray().put(containerId))
                                        .put("hidden", new JSONArray()));
                        field.put("activateValidationScenarios", scenarios);
                    } else {
                        field.put("activateValidationScenarios", new JSONArray());
                    }
                    children.put(field);
                }
            } catch (Exception e) {
                // A malformed option list is logged and leaves this container with the children
                // parsed so far.
                LogUtil.error(ConfigurationPage.class.getName(), e, "Error parsing options for " + providerName);
            }
            container.put("children", children);
            fields.put(container);
        }

        // Its own validation pattern is empty. The scenario's hidden list comes from
        // getHideListForApiKey and covers the AWS container and every plugin container, but not
        // the Custom one.
        JSONObject apiKey = new JSONObject()
                .put("hidden", false)
                .put("id", "apiKey")
                .put("name", "apiKey")
                .put("label", "@@aiag.fieldApiKey@@")
                .put("type", "password")
                .put("placeholder", "@@aiag.fieldApiKeyPlaceholder@@")
                .put("validation", "")
                .put("validationMessage", "")
                .put("activateValidationScenarios", new JSONArray()
                        .put(new JSONObject()
                                .put("shown", new JSONArray())
                                .put("hidden", getHideListForApiKey(dynamicProviderOptions))));
        fields.put(apiKey);

        // Parameter fields come from each LLMParameter's own field JSON. temperature and maxTokens
        // get the default values 0.2 and 16000.
        for (LLMParameter param : declaredParameters) {
            JSONObject field = param.toFieldJson();
            if ("temperature".equals(param.getId())) {
                field.put("value", "0.2");
            }
            if ("maxTokens".equals(param.getId())) {
                field.put("value", "16000");
            }
            fields.put(field);
        }

        // Deduplication runs before the fields are split into sections, so a later field whose id
        // clashes with an earlier one is dropped.
        JSONArray dedupedFields = removeDuplicateField(fields);
        root.put("fields", dedupedFields);

        Set<String> advancedIds = new LinkedHashSet<>();
        for (LLMParameter param : declaredParameters) {
            advancedIds.add(param.getId());
        }
        // These two fields are placed outside the sections
        Set<String> tabRoutedIds = new HashSet<>(Arrays.asList("model-class", "ai-service-name"));
        // Every remaining field not named by a parameter id lands in the credential section, for
        // example model-name, the containers and apiKey. Parameters go to the advanced section in
        // field order.
        JSONArray credentialSectionFields = new JSONArray();
        JSONArray advancedSectionFields = new JSONArray();
        for (int i = 0; i < dedupedFields.length(); i++) {
            JSONObject f = dedupedFields.getJSONObject(i);
            String id = f.optString("id", "");
            if (tabRoutedIds.contains(id)) continue;
            if (advancedIds.contains(id)) {
                advancedSectionFields.put(f);
            } else {
                credentialSectionFields.put(f);
            }
        }
        root.put("sections", new JSONArray()
                .put(new JSONObject()
                        .put("title", "@@cc.centralConfig.popup.aiService.credentialSection.title@@")
                        .put("fields", credentialSectionFields))
                .put(new JSONObject()
                        .put("title", "@@cc.centralConfig.popup.aiService.advancedSection.title@@")
                        .put("fields", advancedSectionFields)));

        // Extra lookup data for the UI: the AWS model groups, capabilities per provider model, and
        // the ids of the parameter fields.
        root.put("awsModels", LLMModel.getAwsGroupsAsJson());

        // Converts the JSONArray model lists in providerModelMap into plain Java lists for
        // LLMModelCapability. A missing array becomes an empty list.
        Map<String, List<String>> providerModels = new LinkedHashMap<>();
        for (String provider : providerModelMap.keySet()) {
            List<String> names = new ArrayList<>();
            JSONArray arr = providerModelMap.optJSONArray(provider);
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    names.add(arr.getString(i));
                }
            }
            providerModels.put(provider, names);
        }
        root.put("modelCapabilities", LLMModelCapability.getCapabilitiesAsJson(providerModels));
        root.put("capabilityFields", new JSONArray(advancedIds));

        return new JSONObject()
                .put("data", root)
                .put("status", true)
                .put("message", "Successfully able to complete the task")
                .put("status_code", 200);
    }

    /** Returns the given field ids followed by all parameter ids. */
    private static JSONArray withParameters(JSONArray parameterIds, String... fieldIds) {
        JSONArray list = new JSONArray();
        for (String id : fieldIds) {
            list.put(id);
        }
        for (int i = 0; i < parameterIds.length(); i++) {
            list.put(parameterIds.getString(i));
        }
        return list;
    }

    private static String getContainerIdForProvider(String providerName) {
        // Every character outside a-z, A-Z and 0-9 becomes a hyphen before lowercasing. For
        // example, "My LLM.v2" gives "my-llm-v2-fields-container". Runs are not collapsed, so "a
        // b" gives "a--b-fields-container".
        return providerName.replaceAll("[^a-zA-Z0-9]", "-").toLowerCase() + "-fields-container";
    }

    /** Containers whose visibility switches off the API key validation. */
    private static JSONArray getHideListForApiKey(Map<String, String> dynamicProviderOptions) {
        JSONArray hideList = new JSONArray();
        hideList.put("aws-fields-container");
        for (String providerName : dynamicProviderOptions.keySet()) {
            hideList.put(getContainerIdForProvider(providerName));
        }
        return hideList;
    }

    /** Keeps the first field for each id, logging and dropping later duplicates. */
    private static JSONArray removeDuplicateField(JSONArray fields) {
        // The LinkedHashMap keeps the first occurrence in its original position. Fields without an
        // id are dropped without a log entry.
        Map<String, JSONObject> unique = new LinkedHashMap<>();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String id = field.optString("id", null);
            if (id != null && !unique.containsKey(id)) {
                unique.put(id, field);
            } else if (id != null) {
                LogUtil.warn(ConfigurationPage.class.getName(), "Duplicate field id detected and ignored: " + id);
            }
        }
        return new JSONArray(unique.values());
    }

    /**
     * Builds the "Add AI Config" form definition: a provider select that
     * shows the matching provider container, and the config name field.
     */
    public static JSONObject buildNewAiConfigFormDef() {
        JSONObject root = new JSONObject();
        JSONArray fields = new JSONArray();

        JSONArray providerOptions = new JSONArray();
        // Option order follows AIConfigProviderRegistry.getProviderNames.
        List<String> providerNames = AIConfigProviderRegistry.getProviderNames();
        for (String name : providerNames) {
            providerOptions.put(name);
        }

        JSONObject configProvider = new JSONObject()
                .put("hidden", false)
                .put("id", "config-provider")
                .put("name", "configProvider")
                .put("label", message("cc.centralConfig.popup.aiConfig.configType.label"))
                .put("type", "select")
                .put("triggers", new JSONArray().put("change"))
                .put("options", providerOptions);

        JSONObject visibility = new JSONObject();
        JSONArray conditions = new JSONArray();

        List<AIConfigProvider> allProviders = AIConfigProviderRegistry.getAllProviders();
        Map<String, JSONObject> containers = new LinkedHashMap<>();
        Set<String> usedNames = new HashSet<>();
        // Only providers with create fields get a container and an if condition. Others still
        // appear in the select but fall to the else branch, which shows api-key.
        for (AIConfigProvider p : allProviders) {
            String providerName = p.getProviderName();
            String createFieldsJson = p.getCreateFormFields();
            if (createFieldsJson != null && !createFieldsJson.trim().isEmpty()) {
                JSONArray providerFields = new JSONArray(createFieldsJson);
                String containerId = "container-" + providerName.toLowerCase().replaceAll("\\s+", "-");
                for (int i = 0; i < providerFields.length(); i++) {
                    JSONObject field = providerFields.getJSONObject(i);
                    String fieldName = field.getString("name");
                    usedNames.add(fieldName);
                    if (!field.has("id") || field.getString("id").isEmpty()) {
                        field.put("id", containerId + "-" + fieldName);
                    }
                    // Fields and containers start hidden, and choosing the provider shows its
                    // container.
                    field.put("hidden", true);
                }
                JSONObject container = new JSONObject()
                        .put("id", containerId)
                        .put("type", "container")
                        .put("hidden", true)
                        .put("children", providerFields);
                containers.put(providerName, container);
                conditions.put(new JSONObject()
                        .put("value", providerName)
                        .put("show", new JSONArray().put(containerId)));
            }
        }
        visibility.put("if", conditions);

        // Container ids are collected into a HashSet, so each hide list below follows the set's
        // iteration order.
        Set<String> allContainerIds = new HashSet<>();
        for (JSONObject container : containers.values()) {
            allContainerIds.add(container.getString("id"));
        }
        // Each provider hides every other container plus the generic fields
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            // Each condition's show list holds exactly one container id, set above, so index 0
            // identifies its own container.
            String showId = condition.getJSONArray("show").getString(0);
            JSONArray hideFields = new JSONArray();
            for (String containerId : allContainerIds) {
                if (!containerId.equals(showId)) {
                    hideFields.put(containerId);
                }
            }
            // api-key and base-url are hidden for every provider that has a container.
            hideFields.put("api-key");
            hideFields.put("base-url");
            condition.put("hide", hideFields);
        }

        // The else branch, used for providers without create fields, hides all containers and
        // base-url and shows api-key.
        JSONArray fallbackHide = new JSONArray();
        for (String containerId : allContainerIds) {
            fallbackHide.put(containerId);
        }
        fallbackHide.put("base-url");
        visibility.put("else", new JSONObject()
                .put("show", new JSONArray().put("api-key"))
                .put("hide", fallbackHide));
        configProvider.put("visibilityDecisions", visibility);
        fields.put(configProvider);

        for (JSONObject container : containers.values()) {
            fields.put(container);
        }

        fields.put(new JSONObject()
                .put("hidden", false)
                .put("id", "ai-config-name")
                .put("name", "aiConfigName")
                .put("label", message("aiag.fieldAiConfigName"))
                .put("type", "text")
                .put("placeholder", message("cc.centralConfig.popup.aiConfig.configName.placeholder"))
                .put("validation", "^\\s*$")
                .put("validationMessage", "@@aiag.fieldAiConfigName@@ @@aiag.isEmptyValMsg@@"));

        root.put("fields", fields);
        return new JSONObject()
                .put("data", root)
                .put("status", true)
                .put("message", "Successfully able to complete the task")
                .put("status_code", 200);
    }

    // ─── AI Config CRUD ──────────────────────────────────────────────────────────

    /**
     * Saves a new AI config entry into the {@code AI_CONFIGS} setting.
     *
     * Expects the {@code _createNewAiConfigData} JSON parameter with:
     * <ul>
     *   <li>{@code configProvider} — provider key</li>
     *   <li>{@code aiConfigName} — unique config name</li>
     *   <li>the provider's create form fields, or {@code apiKey}</li>
     * </ul>
     */
    public String createNewAiConfig(HttpServletRequest request) throws IOException {
        if (!isAuthorized()) return unauthorized();

        JSONObject result = new JSONObject();
        JSONObject createData = new JSONObject(request.getParameter("_createNewAiConfigData"));
        // Masked tokens are refused anywhere in a new config, since there is no stored secret to
        // keep.
        if (StoredSecretGuard.containsMaskedSecret(createData)) {
            return reenterSecretError();
        }
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("AI_CONFIGS");

        // On first use an empty aiConfigs list is seeded and saved.
        if (setting == null) {
            setting = new Setting();
            setting.setProperty("AI_CONFIGS");
            setting.setValue("{\"className\": \"\", \"properties\": {\"aiConfigs\": []}}");
            setupManager.saveSetting(setting);
        }

        String settingValue = setupManager.getSettingValue("AI_CONFIGS");
        JSONObject masked = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(settingValue));
        JSONArray configsArray = masked.getJSONObject("properties").getJSONArray("aiConfigs");

        // Config names must be unique by exact match against configName, the key entries are
        // stored under; the request calls it aiConfigName.
        String newConfigName = createData.getString("aiConfigName");
        for (int i = 0; i < configsArray.length(); i++) {
            JSONObject existingConfig = configsArray.getJSONObject(i);
            if (existingConfig.getString("configName").equals(newConfigName)) {
                result.put("success", false);
                // cc.centralConfig.popup.addAiConfig.error.exists
                result.put("message", AppPluginUtil.getMessage("cc.centralConfig.popup.addAiConfig.error.exists", centralConfig.getClassName(), "config/messages/CentralConfig"));
                return result.toString();
            }
        }

        // Build the new config entry using the registry-aware format:
        // { configName, provider, category: [], config: {fieldName: value, ...} }
        JSONObject newConfigWrapper = new JSONObject();
        newConfigWrapper.put("configName", newConfigName);
        String provider = createData.getString("configProvider");
        newConfigWrapper.put("provider", provider);

        // Categories known for this provider.
        java.util.List<String> categoryList =
                org.prinevik.ai.config.registry.AIConfigProviderRegistry.getCategoriesForProvider(provider);
        // Categories are copied from the registry at creation time, and editAiConfig does not
        // rewrite them.
        JSONArray categories = new JSONArray();
        for (String cat : categoryList) {
            categories.put(cat);
        }
        newConfigWrapper.put("category", categories);

        // Build the nested "config" object — flat key/value map of provider-specific fields.
        JSONObject configObj = new JSONObject();
        org.prinevik.ai.config.config.AIConfigProvider providerPlugin =
                org.prinevik.ai.config.registry.AIConfigProviderRegistry.getProviderByName(provider);
        if (providerPlugin != null) {
            String fieldsJson = providerPlugin.getCreateFormFields();
            if (fieldsJson != null && !fieldsJson.trim().isEmpty()) {
                JSONArray fieldArray = new JSONArray(fieldsJson);
                // Walks the provider's create fields. Password-typed values are wrapped in %%%%
                // markers when non-empty, and all other fields are stored as plain text, "" when
                // absent.
                for (int j = 0; j < fieldArray.length(); j++) {
                    JSONObject fieldDef = fieldArray.getJSONObject(j);
                    String fieldName = fieldDef.getString("name");
                    String fieldType = fieldDef.optString("type", "text");
                    if ("password".equalsIgnoreCase(fieldType)) {
                        String value = createData.optString(fieldName);
                        configObj.put(fieldName, value.isEmpty() ? "" : "%%%%" + value + "%%%%");
                    } else {
                        configObj.put(fieldName, createData.optString(fieldName));
                    }
                }
            } else {
                // A provider without create fields stores only an apiKey, the same as an unknown
                // provider below.
                String apiKey = createData.optString("apiKey");
                configObj.put("apiKey", apiKey.isEmpty() ? "" : "%%%%" + apiKey + "%%%%");
            }
        } else {
            // Fallback: a single apiKey field
            String apiKey = createData.optString("apiKey");
            configObj.put("apiKey", apiKey.isEmpty() ? "" : "%%%%" + apiKey + "%%%%");
        }
        newConfigWrapper.put("config", configObj);

        configsArray.put(newConfigWrapper);
        saveMasked(setupManager, setting, settingValue, masked);

        result.put("success", true);
        // Success here also carries a localised message, unlike the AI service handlers.
        result.put("message", AppPluginUtil.getMessage("cc.centralConfig.popup.addAiConfig.success", centralConfig.getClassName(), "config/messages/CentralConfig"));
        result.put("aiConfigs", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        return result.toString();
    }

    /**
     * Removes an AI config entry from the {@code AI_CONFIGS} setting. Refuses
     * when an AI service still references the config.
     *
     * Expected parameter: {@code _aiConfigName} (matches {@code configName} field)
     */
    public String deleteAiConfig(HttpServletRequest request) throws IOException {
        if (!isAuthorized()) return unauthorized();

        JSONObject result = new JSONObject();
        String configName = request.getParameter("_aiConfigName");
        if (configName == null || configName.isEmpty()) {
            result.put("success", false);
            // cc.centralConfig.aiConfig.error.nameMissing
            result.put("error", message("cc.centralConfig.aiConfig.error.nameMissing"));
            return result.toString();
        }

        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");

        // Check all AI services
        Setting servicesSetting = setupManager.getSettingByProperty("MY_AI_SERVICES");
        // Deletion is refused while any service references the config. The reply is
        // {success:false, inUse:true, dependentServices:[names]} with no error text.
        // MY_AI_SERVICES is parsed here as raw JSON, and only aiConfigName and aiServiceName are
        // read.
        if (servicesSetting != null) {
            JSONObject servicesObjCheck = new JSONObject(servicesSetting.getValue());
            JSONObject servicesProps = servicesObjCheck.getJSONObject("properties");
            JSONArray servicesArray = servicesProps.optJSONArray("myAiServices");
            if (servicesArray != null) {
                JSONArray dependentServices = new JSONArray();
                for (int j = 0; j < servicesArray.length(); j++) {
                    JSONObject service = servicesArray.getJSONObject(j);
                    if (configName.equals(service.optString("aiConfigName"))) {
                        dependentServices.put(service.optString("aiServiceName"));
                    }
                }

                if (dependentServices.length() > 0) {
                    result.put("success", false);
                    result.put("inUse", true);
                    result.put("dependentServices", dependentServices);
                    return result.toString();
                }
            }
        }

        Setting setting = setupManager.getSettingByProperty("AI_CONFIGS");
        if (setting == null) {
            result.put("success", false);
            // cc.centralConfig.aiConfig.error.noneFound
            result.put("error", message("cc.centralConfig.aiConfig.error.noneFound"));
            return result.toString();
        }

        String settingValue = setting.getValue();
        JSONObject aiConfigsObj = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(settingValue));
        JSONObject aiProps = aiConfigsObj.getJSONObject("properties");
        JSONArray aiConfigsArray = aiProps.optJSONArray("aiConfigs");

        boolean found = false;
        if (aiConfigsArray != null) {
            // Only the first entry with a matching configName is removed.
            for (int i = 0; i < aiConfigsArray.length(); i++) {
                JSONObject config = aiConfigsArray.getJSONObject(i);
                if (configName.equals(config.optString("configName"))) {
                    aiConfigsArray.remove(i);
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            result.put("success", false);
            // cc.centralConfig.aiConfig.error.notFound
            result.put("error", message("cc.centralConfig.aiConfig.error.notFound"));
            return result.toString();
        }

        saveMasked(setupManager, setting, settingValue, aiConfigsObj);

        result.put("success", true);
        result.put("aiConfigs", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        return result.toString();
    }

    /**
     * Edits an AI config entry in the {@code AI_CONFIGS} setting.
     *
     * Expected parameters: {@code _aiConfigName} and the {@code _editAiConfigData}
     * JSON. A password field submitted as its stored masked value keeps the
     * stored secret.
     */
    public String editAiConfig(HttpServletRequest request) throws IOException {
        if (!isAuthorized()) return unauthorized();

        JSONObject result = new JSONObject();
        String configName = request.getParameter("_aiConfigName");
        JSONObject editData = new JSONObject(request.getParameter("_editAiConfigData"));
        if (configName == null || configName.isEmpty()) {
            result.put("success", false);
            // cc.centralConfig.aiConfig.error.nameMissing
            result.put("error", message("cc.centralConfig.aiConfig.error.nameMissing"));
            return result.toString();
        }

        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("AI_CONFIGS");
        if (setting == null) {
            result.put("success", false);
            // cc.centralConfig.aiConfig.error.noneFound
            result.put("error", message("cc.centralConfig.aiConfig.error.noneFound"));
            return result.toString();
        }

        String settingValue = setting.getValue();
        // Same twin parse as in editMyAiService: changes go into edited, while comparisons use
        // masked.
        JSONObject edited = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(settingValue));
        JSONArray configsArray = edited.getJSONObject("properties").getJSONArray("aiConfigs");

        JSONObject masked = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(settingValue));
        JSONArray maskedConfigs = masked.getJSONObject("properties").getJSONArray("aiConfigs");

        boolean updated = false;
        for (int i = 0; i < configsArray.length(); i++) {
            JSONObject aiConfigWrapper = configsArray.getJSONObject(i);
            if (!configName.equals(aiConfigWrapper.optString("configName"))) continue;

            JSONObject configObj = aiConfigWrapper.getJSONObject("config");
            String provider = aiConfigWrapper.optString("provider");
            // Masked tokens are allowed only in the config secret keys and in this provider's
            // password fields. Anywhere else the edit is refused.
            if (StoredSecretGuard.containsMaskedSecret(withoutKeys(editData, StoredSecretSealer.CONFIG_SECRET_KEYS, aiConfigPasswordFields(provider)))) {
                return reenterSecretError();
            }
            // Index i lines up between the two parses because both come from the same text.
            JSONObject maskedConfig = maskedConfigs.getJSONObject(i).getJSONObject("config");

            AIConfigProvider providerPlugin = AIConfigProviderRegistry.getProviderByName(provider);
            if (providerPlugin != null) {
                String fieldsJson = providerPlugin.getEditFormFields();
                if (fieldsJson != null && !fieldsJson.trim().isEmpty()) {
                    JSONArray fieldArray = new JSONArray(fieldsJson);

                    // A changed endpoint field means kept secrets must be re-entered
                    boolean endpointChanged = false;
                    // First pass: any non-password endpoint field whose stored and submitted
                    // values differ sets endpointChanged, before any password is judged.
                    for (int j = 0; j < fieldArray.length(); j++) {
                        JSONObject fieldDef = fieldArray.getJSONObject(j);
                        String fieldName = fieldDef.getString("name");
                        if (!"password".equalsIgnoreCase(fieldDef.optString("type", "text"))
                                && StoredSecretGuard.isEndpointField(fieldName)) {
                            endpointChanged |= StoredSecretGuard.endpointChanged(configObj.optString(fieldName), editData.optString(fieldName));
                        }
                    }

                    // Second pass: a password equal to its masked stored value keeps the secret,
                    // and a different value replaces it, wrapped when non-empty. Non-password
                    // fields are overwritten, "" when absent.
                    for (int j = 0; j < fieldArray.length(); j++) {
                        JSONObject fieldDef = fieldArray.getJSONObject(j);
                        String fieldName = fieldDef.getString("name");
                        String fieldType = fieldDef.optString("type", "text");
                        if ("password".equalsIgnoreCase(fieldType)) {
                            String newValue = editData.optString(fieldName);
                            String maskedVal = maskedConfig.optString(fieldName);
                            if (StoredSecretGuard.rejectsKeptSecret(newValue, maskedVal, endpointChanged)) {
                                return reenterSecretError();
                            }
                            if (!newValue.equals(maskedVal)) {
                                configObj.put(fieldName, newValue.isEmpty() ? "" : "%%%%" + newValue + "%%%%");
                            }
                        } else {
                            configObj.put(fieldName, editData.optString(fieldName));
                        }
                    }
                } else {
                    // A provider without edit fields, like an unknown provider below, handles only
                    // apiKey and applies no endpoint rule.
                    String newValue = editData.optString("apiKey");
                    String maskedVal = maskedConfig.optString("apiKey");
                    if (StoredSecretGuard.rejectsKeptSecret(newValue, maskedVal, false)) {
                        return reenterSecretError();
                    }
                    if (!newValue.equals(maskedVal)) {
                        configObj.put("apiKey", newValue.isEmpty() ? "" : "%%%%" + newValue + "%%%%");
                    }
                }
            } else {
                String newValue = editData.optString("apiKey");
                String maskedVal = maskedConfig.optString("apiKey");
                if (StoredSecretGuard.rejectsKeptSecret(newValue, maskedVal, false)) {
                    return reenterSecretError();
                }
                if (!newValue.equals(maskedVal)) {
                    configObj.put("apiKey", newValue.isEmpty() ? "" : "%%%%" + newValue + "%%%%");
                }
            }
            updated = true;
            break;
        }

        if (!updated) {
            result.put("success", false);
            // cc.centralConfig.aiConfig.error.notFound
            result.put("error", message("cc.centralConfig.aiConfig.error.notFound"));
            return result.toString();
        }

        saveMasked(setupManager, setting, settingValue, edited);

        result.put("success", true);
        result.put("aiConfigs", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        return result.toString();
    }

    /**
     * Checks whether the submitted value for the given field matches the
     * stored masked value of the service at the given index, i.e. whether the
     * user left the field unchanged.
     */
    public boolean matchingMaskedValues(Integer index,
                                        JSONArray jsonArray,
                                        String modelClass,
                                        String fieldSlug,
                                        String maskedValue) {
        boolean isMatching = false;

        // Only the entry at index is inspected, and the loop skips all others. For Custom and any
        // class other than AWS Bedrock, the key is read from apiKey.apiKey when apiKey is an
        // object, otherwise from the apiKey string; fieldSlug is used only for AWS Bedrock. An
        // index past the end returns false.
        for (int i = 0; i < jsonArray.length(); i++) {
            if (i != index) continue;

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (modelClass.equals("Custom")) {
                Object apiKeyRaw = jsonObject.opt("apiKey");
                String apiKey = apiKeyRaw instanceof JSONObject ? ((JSONObject) apiKeyRaw).optString("apiKey", "") : jsonObject.optString("apiKey", "");
                if (apiKey.equals(maskedValue)) isMatching = true;
            } else if (modelClass.equals("AWS Bedrock")) {
                // For AWS Bedrock, getJSONObject and getString throw when the stored entry lacks
                // the apiKey object or the named field.
                JSONObject apiKey = jsonObject.getJSONObject("apiKey");
                if (apiKey.getString(fieldSlug).equals(maskedValue)) isMatching = true;
            } else {
                Object apiKeyRaw = jsonObject.opt("apiKey");
                String apiKey = apiKeyRaw instanceof JSONObject ? ((JSONObject) apiKeyRaw).optString("apiKey", "") : jsonObject.optString("apiKey", "");
                if (apiKey.equals(maskedValue)) isMatching = true;
            }
        }

        return isMatching;
    }

    // ─── External Services ───────────────────────────────────────────────────────

    /**
     * Checks that the API server at {@code _apiServerUrl} answers its health
     * check with HTTP 200. Returns {@code "true"} or {@code "false"}.
     */
    public String validateApiServerUrl(HttpServletRequest request) throws IOException {
        if (!isAuthorized()) return unauthorized();

        // POSTs an empty body to url + "/health-check" with a 30-second request timeout, on top of
        // the client's 10-second connect timeout. Any status other than 200, and any exception
        // including a malformed URL, yields "false".
        String url = request.getParameter("_apiServerUrl");
        try {
            HttpRequest httpRequest = HttpRequest.newBuilder()
                    .POST(HttpRequest.BodyPublishers.ofString(""))
                    .uri(URI.create(url + "/health-check"))
                    .header("accept", "application/json")
                    .timeout(Duration.ofSeconds(30))
                    .build();
            HttpResponse<String> httpResponse = HTTP_CLIENT.get().send(httpRequest, HttpResponse.BodyHandlers.ofString());
            return httpResponse.statusCode() == 200 ? "true" : "false";
        } catch (Exception e) {
            LogUtil.error(centralConfig.getClassName(), e, "Failed to validate API server URL: " + url);
            return "false";
        }
    }

    /**
     * Checks the API key {@code _apiServerKey} against the API server at
     * {@code _apiServerUrl}. A key equal to the stored one is accepted without
     * a request. Returns {@code "true"} or {@code "false"}.
     */
    public String validateApiServerKey(HttpServletRequest request) throws IOException {
        if (!isAuthorized()) return unauthorized();

        // A submitted key is treated as already valid, without contacting the server, when the
        // stored value equals it wrapped in %%%% markers. For example, stored "%%%%k%%%%" and
        // submitted "k" return "true".
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("API_SERVER_CONFIG");
        String newApiKey = request.getParameter("_apiServerKey");
        String apiServerUrl = request.getParameter("_apiServerUrl");
        boolean isValid = false;

        if (setting != null) {
            try {
                String configValue = PropertyUtil.propertiesJsonLoadProcessing(setting.getValue());
                JSONObject configObj = new JSONObject(configValue);
                JSONObject properties = configObj.getJSONObject("properties");
                String storedKey = properties.getString("apiServerKey");
                if (storedKey.equals("%%%%" + newApiKey + "%%%%")) {
                    return "true";
                }
            } catch (Exception e) {
                // Read errors are logged, and the live check below still runs.
                LogUtil.error(centralConfig.getClassName(), e, "Failed to load API key config.");
            }
        }

        try {
            // The key is sent unchanged in the Authorization header to /api/v1/available_models,
            // and only status 200 counts as valid. No request timeout is set here, so only the
            // client's connect timeout applies.
            HttpRequest httpRequest = HttpRequest.newBuilder()
                    .GET()
                    .uri(URI.create(apiServerUrl + "/api/v1/available_models"))
                    .header("accept", "application/json")
                    .header("Authorization", newApiKey)
                    .build();
            HttpResponse<String> httpResponse = HTTP_CLIENT.get().send(httpRequest, HttpResponse.BodyHandlers.ofString());
            isValid = httpResponse.statusCode() == 200;
        } catch (Exception e) {
            LogUtil.error(centralConfig.getClassName(), e, "Failed to validate API key via HTTP.");
        }
        return isValid ? "true" : "false";
    }

    /**
     * Replaces the PII masking rules in MY_PII_MASKING_RULES_CONFIG with the
     * rules from the {@code newMyPiiMaskingRulesConfig} parameter, creating the
     * setting first when none is stored.
     */
    public String updateMyPiiMaskingRules(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!isAuthorized()) return unauthorized();

        JSONObject result = new JSONObject();
        // The parameter must hold {properties:{myPiiMaskingRules:[...]}}. Its rules array replaces
        // the stored one whole, with no merge.
        JSONObject newMyPiiMaskingRulesConfig = new JSONObject(request.getParameter("newMyPiiMaskingRulesConfig"));

        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("MY_PII_MASKING_RULES_CONFIG");
        if (setting == null) {
            setting = new Setting();
            setting.setProperty("MY_PII_MASKING_RULES_CONFIG");
            setting.setValue("{\"className\": \"\", \"properties\": {\"myPiiMaskingRules\": []}}");
            setupManager.saveSetting(setting);
        }
        String settingValue = setupManager.getSettingValue("MY_PII_MASKING_RULES_CONFIG");

        // The stored text is parsed directly, without load processing, and then written back
        // through propertiesJsonStoreProcessing with 4-space indentation.
        JSONObject myPiiMaskingRulesObject = new JSONObject(settingValue);
        JSONObject properties = myPiiMaskingRulesObject.getJSONObject("properties");
        JSONArray newRules = newMyPiiMaskingRulesConfig.getJSONObject("properties").getJSONArray("myPiiMaskingRules");
        properties.put("myPiiMaskingRules", newRules);
        myPiiMaskingRulesObject.put("properties", properties);

        String updatedSetting = PropertyUtil.propertiesJsonStoreProcessing(settingValue, myPiiMaskingRulesObject.toString(4));
        setting.setValue(updatedSetting);
        setupManager.saveSetting(setting);

        result.put("success", true);
        result.put("myPiiMaskingRules", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        return result.toString();
    }

    /**
     * Returns the Prinevik AI plugins listed in the marketplace together with
     * whether each one is installed.
     */
    public String getPrinevikAIPlugins() {
        if (!isAuthorized()) return unauthorized();

        // Fetches the marketplace list for "AI" and keeps only entries whose id is one of the
        // three in aiPluginIds.
        JSONArray marketplaceList = MarketplaceUtil.getList("AI", null, null, null, null, true, null, null);
        Set<String> aiPluginIds = Set.of("ai_agent", "ai_form_fill", "generative_ai");
        JSONArray aiPlugins = new JSONArray();
        Set<String> installedClassNames = getInstalledPluginClassNames();
        for (int i = 0; i < marketplaceList.length(); i++) {
            JSONObject obj = marketplaceList.getJSONObject(i);
            if (aiPluginIds.contains(obj.optString("id"))) {
                aiPlugins.put(toPluginInfo(obj, installedClassNames));
            }
        }
        return new JSONObject().put("success", true).put("aiPlugins", aiPlugins).toString();
    }

    private Set<String> getInstalledPluginClassNames() {
        PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pm.list().stream()
                .map(plugin -> StringUtils.canonicalClassName(plugin.getClass()))
                .collect(Collectors.toSet());
    }

    /**
     * Copies id, name, version and img as strings, "" when absent. isInstalled comes from the
     * entry's classes list.
     */
    private JSONObject toPluginInfo(JSONObject obj, Set<String> installedClassNames) {
        JSONObject r = new JSONObject();
        r.put("id", obj.optString("id"));
        r.put("name", obj.optString("name"));
        r.put("version", obj.optString("version"));
        r.put("img", obj.optString("img"));
        JSONArray classes = obj.optJSONArray("classes");
        r.put("isInstalled", isPluginInstalled(classes));
        return r;
    }

    /** True when any of the listed plugin classes is loaded. */
    private boolean isPluginInstalled(JSONArray classes) {
        // A plugin counts as installed when any listed class that is not skipped resolves through
        // PluginManager.getPlugin.
        if (classes == null) return false;
        PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        for (int i = 0; i < classes.length(); i++) {
            String className = classes.optString(i);
            if (!shouldSkipClass(className) && pm.getPlugin(className) != null) {
                return true;
            }
        }
        return false;
    }

    /** Skips classes that are not plugins: DAOs, activators, utilities, inner classes and models. */
    private boolean shouldSkipClass(String className) {
        if (className == null) return true;
        // Case-insensitive substring tests. For example, "org.x.dao.Foo", "org.x.Activator" and
        // "org.x.Outer$Inner" are skipped, while "org.x.lib.Tool" is checked.
        String lower = className.toLowerCase();
        return lower.contains(".dao") || lower.endsWith("activator") || lower.contains(".utils")
                || lower.contains("$") || lower.contains(".model");
    }

    /**
     * Returns the composer options for the Composers editor.
     */
    public String getComposerOptions() {
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("composerOptions", composerOptions());
        return result.toString();
    }

    private JSONArray composerOptions() {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        JSONArray options = new JSONArray();

        // Add the built-in "Agent Builder" option.
        JSONObject agentBuilderOpt = new JSONObject();
        agentBuilderOpt.put("value", "AGENT_BUILDER");
        agentBuilderOpt.put("label", "Agent Builder");
        options.put(agentBuilderOpt);

        // After the fixed AGENT_BUILDER entry, each loaded AbstractComposerChat plugin adds its
        // canonical class name as value and its plugin name as label.
        Collection<Plugin> plugins = pluginManager.list();
        for (Plugin p : plugins) {
            if (p instanceof org.prinevik.ai.agent.lib.composer.AbstractComposerChat) {
                JSONObject opt = new JSONObject();
                opt.put("value", StringUtils.canonicalClassName(p.getClass()));
                opt.put("label", p.getName());
                options.put(opt);
            }
        }
        return options;
    }

    /**
     * Validates and normalises a skill's composers against the registered
     * composer options.
     *
     * Accepts both composer class names and composer titles. Returns the ordered,
     * de-duplicated list of composer class names, or null when an unknown composer was
     * provided.
     */
    private JSONArray normaliseSkillComposers(JSONArray requested, JSONObject result) {
        // Null input means no composers and returns an empty array, not an error.
        JSONArray normalised = new JSONArray();
        if (requested == null) {
            return normalised;
        }

        // The known values are the option values, AGENT_BUILDER included. Labels are collected
        // only for the error text.
        JSONArray options = composerOptions();
        java.util.Set<String> known = new java.util.HashSet<>();
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < options.length(); i++) {
            known.add(options.getJSONObject(i).optString("value"));
            labels.add(options.getJSONObject(i).optString("label"));
        }

        java.util.Set<String> added = new java.util.HashSet<>();
        java.util.List<String> unknown = new java.util.ArrayList<>();
        for (int i = 0; i < requested.length(); i++) {
            // Blank entries are skipped. SkillUtil.resolveComposerTargets may turn one entry into
            // several targets. Any target not in known is dropped, and an entry with none left is
            // reported as unknown.
            String entry = requested.optString(i, "").trim();
            if (entry.isEmpty()) {
                continue;
            }
            // Resolve title to class name using the centralized resolveComposerTargets method.
            java.util.List<String> targets = org.prinevik.ai.config.utils.SkillUtil.resolveComposerTargets(entry)
                    .stream()
                    .filter(known::contains)
                    .collect(java.util.stream.Collectors.toList());
            if (targets.isEmpty()) {
                unknown.add(entry);
            }
            // added keeps first-seen order and drops repeats, so two entries that resolve to the
            // same class produce one element.
            for (String target : targets) {
                if (added.add(target)) {
                    normalised.put(target);
                }
            }
        }

        // One unknown entry fails the whole list: result receives the error, and null tells the
        // caller to return result as it is.
        if (!unknown.isEmpty()) {
            result.put("success", false);
            // cc.centralConfig.skill.error.unknownComposer
            result.put("error", MessageFormat.format(
                    AppPluginUtil.getMessage("cc.centralConfig.skill.error.unknownComposer", centralConfig.getClassName(), "config/messages/CentralConfig"),
                    String.join(", ", unknown), String.join(", ", labels)));
            return null;
        }
        return normalised;
    }

    /**
     * Builds the {@code SETTING_TOO_LARGE} error returned when a setting exceeds
     * the size its column will store. A capacity of zero or less means it is
     * unknown and the generic wording is used.
     */
    private String settingTooLargeError(org.prinevik.ai.config.utils.SettingTooLargeException e) {
        // The raw byte counts go next to the localised text. For example, requiredBytes 70000 and
        // capacityBytes 65535 are shown as 68 and 64 KB.
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("errorCode", "SETTING_TOO_LARGE");
        result.put("requiredBytes", e.getRequiredBytes());
        result.put("capacityBytes", e.getCapacityBytes());

        String message;
        if (e.getCapacityBytes() > 0) {
            message = MessageFormat.format(
                    AppPluginUtil.getMessage("cc.centralConfig.setting.error.tooLarge", className, "config/messages/CentralConfig"),
                    toKb(e.getRequiredBytes()), toKb(e.getCapacityBytes()));
        } else {
            message = AppPluginUtil.getMessage("cc.centralConfig.setting.error.tooLarge.unknown", className, "config/messages/CentralConfig");
        }
        result.put("error", message);
        return result.toString();
    }

    /**
     * Rounds to the nearest KB with a floor of 1. For example, 300 bytes give 1, and 1536 bytes
     * give 2.
     */
    private static String toKb(long bytes) {
        return String.valueOf(Math.max(1, Math.round(bytes / 1024.0)));
    }

    /**
     * Builds the skills envelope returned to the UI — every stored skill's
     * full record, instructions included.
     */
    private static JSONObject skillsEnvelope() {
        // Wraps the list as {properties:{aiSkills:[...]}}, the same envelope shape that the
        // settings-backed lists use.
        org.json.JSONObject properties = new org.json.JSONObject();
        properties.put("aiSkills", org.prinevik.ai.config.utils.SkillStore.listSkillsWithInstructions());
        org.json.JSONObject envelope = new org.json.JSONObject();
        envelope.put("properties", properties);
        return envelope;
    }

    /** Converts a skill store i/o failure into an error response. */
    private String skillWriteError(Exception e, String skillName) {
        // The log line names the skills directory, while the client receives only the generic
        // writeFailed text.
        LogUtil.error(getClass().getName(), e, "Could not write skill '" + skillName
                + "' to " + org.prinevik.ai.config.utils.SkillStore.getSkillsDirectoryPath());
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("error", AppPluginUtil.getMessage("cc.centralConfig.skill.error.writeFailed",
                centralConfig.getClassName(), "config/messages/CentralConfig"));
        return result.toString();
    }

    /** Returns the stored skills, full records included, for the editor. */
    public String loadSkills() {
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("aiSkills", skillsEnvelope());
        return result.toString();
    }

    /**
     * Creates a new skill in the skill store.
     */
    public String createSkill(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        // The name is trimmed before the empty and duplicate checks, so " a " is checked as "a".
        JSONObject skillData = new JSONObject(request.getParameter("_skillData"));

        String name = skillData.optString("name", "").trim();
        if (name.isEmpty()) {
            result.put("success", false);
            // cc.centralConfig.popup.skill.name.error.empty
            result.put("error", message("cc.centralConfig.popup.skill.name.error.empty"));
            return result.toString();
        }
        if (org.prinevik.ai.config.utils.SkillStore.findByName(name) != null) {
            result.put("success", false);
            result.put("errorCode", SKILL_NAME_EXISTS);
            // cc.centralConfig.skill.error.nameExists
            result.put("error", message("cc.centralConfig.skill.error.nameExists"));
            return result.toString();
        }
        // Any status other than draft or deprecated, including a missing one, becomes active.
        String status = skillData.optString("status", "active");
        if (!status.equals("draft") && !status.equals("deprecated")) {
            status = "active";
        }

        // Composers are validated before anything is written. On an unknown composer, the error
        // already put into result is returned.
        JSONArray composers = normaliseSkillComposers(skillData.optJSONArray("composers"), result);
        if (composers == null) {
            return result.toString();
        }

        JSONObject newSkill = new JSONObject();
        // Each skill gets a random UUID id and an ISO-8601 createdAt from Instant.now. tools are
        // stored as sent, or [] when absent.
        newSkill.put("id", UUID.randomUUID().toString());
        newSkill.put("name", name);
        newSkill.put("description", skillData.optString("description", ""));
        newSkill.put("instructions", skillData.optString("instructions", ""));
        newSkill.put("composers", composers);
        newSkill.put("tools", skillData.optJSONArray("tools") != null ? skillData.optJSONArray("tools") : new JSONArray());
        newSkill.put("status", status);
        newSkill.put("createdAt", Instant.now().toString());

        // An IOException from the store becomes the writeFailed error reply.
        try {
            org.prinevik.ai.config.utils.SkillStore.saveSkill(newSkill);
        } catch (java.io.IOException e) {
            return skillWriteError(e, name);
        }

        result.put("success", true);
        result.put("aiSkills", skillsEnvelope());
        return result.toString();
    }

    /**
     * Edits an existing skill in the skill store.
     */
    public String editSkill(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        JSONObject skillData = new JSONObject(request.getParameter("_skillData"));

        String id = skillData.optString("id", "");
        if (id.isEmpty()) {
            result.put("success", false);
            // cc.centralConfig.skill.error.idRequired
            result.put("error", message("cc.centralConfig.skill.error.idRequired"));
            return result.toString();
        }

        // The record is loaded with its instructions, so fields that the request leaves out keep
        // their stored values.
        JSONObject skill = org.prinevik.ai.config.utils.SkillStore.findByIdWithInstructions(id);
        if (skill == null) {
            result.put("success", false);
            // cc.centralConfig.skill.error.notFound
            result.put("error", message("cc.centralConfig.skill.error.notFound"));
            return result.toString();
        }

        // The clash check skips the skill itself, so saving under its own name passes. An absent
        // name trims to "" and is stored as the new name.
        String newName = skillData.optString("name", "").trim();
        JSONObject clash = org.prinevik.ai.config.utils.SkillStore.findByName(newName);
        if (clash != null && !id.equals(clash.optString("id"))) {
            result.put("success", false);
            result.put("errorCode", SKILL_NAME_EXISTS);
            // cc.centralConfig.skill.error.nameExists
            result.put("error", message("cc.centralConfig.skill.error.nameExists"));
            return result.toString();
        }

        // Composers and tools are replaced only when the request carries an array. Description and
        // instructions fall back to the stored values.
        if (skillData.optJSONArray("composers") != null) {
            JSONArray composers = normaliseSkillComposers(skillData.optJSONArray("composers"), result);
            if (composers == null) {
                return result.toString();
            }
            skill.put("composers", composers);
        }
        skill.put("name", newName);
        skill.put("description", skillData.optString("description", skill.optString("description")));
        skill.put("instructions", skillData.optString("instructions", skill.optString("instructions")));
        if (skillData.optJSONArray("tools") != null) {
            skill.put("tools", skillData.optJSONArray("tools"));
        }
        // A missing status keeps the stored one, and any value outside draft and deprecated
        // becomes active.
        String newStatus = skillData.optString("status", skill.optString("status", "active"));
        if (!newStatus.equals("draft") && !newStatus.equals("deprecated")) {
            newStatus = "active";
        }
        skill.put("status", newStatus);
        skill.put("modifiedAt", Instant.now().toString());

        try {
            org.prinevik.ai.config.utils.SkillStore.saveSkill(skill);
        } catch (java.io.IOException e) {
            return skillWriteError(e, newName);
        }

        result.put("success", true);
        result.put("aiSkills", skillsEnvelope());
        return result.toString();
    }

    /**
     * Deletes a skill from the skill store by its ID.
     */
    public String deleteSkill(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String skillId = request.getParameter("_skillId");

        // The reply, success with the refreshed list, does not depend on whether an entry matched
        // the id.
        org.prinevik.ai.config.utils.SkillStore.deleteById(skillId);

        result.put("success", true);
        result.put("aiSkills", skillsEnvelope());
        return result.toString();
    }

    /**
     * Returns the skill usage statistics.
     */
    public String getSkillUsageStats() {
        JSONObject result = new JSONObject();
        result.put("success", true);
        // The statistics come from DbHelper, not from the skill store.
        result.put("stats", org.prinevik.ai.agent.utils.DbHelper.getSkillUsageStats());
        return result.toString();
    }

    /**
     * Returns all bundled skill Markdown documents.
     *
     * Reads each skill definition from the classpath resources directory
     * ({@code skills/*.md}) and pairs it with its default composer assignment.
     * The result is keyed by skill name.
     *
     * Returns {@code {success:true, bundledSkills:{ name: {instructions, composers:[...]} }}}.
     */
    public String getBundledSkills() {
        JSONObject result = new JSONObject();
        JSONObject bundledSkills = new JSONObject();

        for (Map.Entry<String, String> entry : BUNDLED_SKILLS.entrySet()) {
            String skillName = entry.getKey();
            String resourcePath = entry.getValue();
            String content = "";

            // A missing or unreadable resource is logged, and the skill is still listed with empty
            // instructions.
            try (java.io.InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
                if (is != null) {
                    // The resource is decoded as UTF-8, and try-with-resources closes the stream.
                    content = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                } else {
                    LogUtil.warn(getClass().getName(), "Bundled skill resource not found: " + resourcePath);
                }
            } catch (IOException e) {
                LogUtil.error(getClass().getName(), e, "Error reading bundled skill: " + resourcePath);
            }

            JSONObject skillObj = new JSONObject();
            skillObj.put("instructions", content);

            // Add default composers
            String[] composers = BUNDLED_SKILL_COMPOSERS.get(skillName);
            JSONArray composersArr = new JSONArray();
            if (composers != null) {
                for (String c : composers) {
                    composersArr.put(c);
                }
            }
            skillObj.put("composers", composersArr);


            bundledSkills.put(skillName, skillObj);
        }

        result.put("success", true);
        result.put("bundledSkills", bundledSkills);
        return result.toString();
    }

    /**
     * Overwrites a single skill's instructions and composers with the bundled
     * version.
     *
     * Finds the existing skill by name and replaces its instructions with the
     * content of the corresponding classpath resource file. Returns an error
     * when the skill is not stored yet.
     *
     * Expected parameter: {@code _skillName}
     */
    public String syncSkillFromBundle(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String skillName = request.getParameter("_skillName");

        if (skillName == null || skillName.trim().isEmpty()) {
            result.put("success", false);
            result.put("error", AppPluginUtil.getMessage("cc.centralConfig.popup.skill.name.error.empty", centralConfig.getClassName(), "config/messages/CentralConfig"));
            return result.toString();
        }

        // The lookup uses the trimmed name, while the raw name goes into the error texts.
        String resourcePath = BUNDLED_SKILLS.get(skillName.trim());
        if (resourcePath == null) {
            result.put("success", false);
            // cc.centralConfig.skill.sync.error.noBundled
            result.put("error", MessageFormat.format(AppPluginUtil.getMessage("cc.centralConfig.skill.sync.error.noBundled", centralConfig.getClassName(), "config/messages/CentralConfig"), skillName));
            return result.toString();
        }

        String bundledContent;
        // The bundled text is read in full before the stored skill is looked up, so a missing
        // resource is reported even when no such skill is stored.
        try (java.io.InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (is == null) {
                result.put("success", false);
                // cc.centralConfig.skill.sync.error.resourceMissing
                result.put("error", MessageFormat.format(AppPluginUtil.getMessage("cc.centralConfig.skill.sync.error.resourceMissing", centralConfig.getClassName(), "config/messages/CentralConfig"), resourcePath));
                return result.toString();
            }
            bundledContent = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.error(getClass().getName(), e, "Error reading bundled skill: " + resourcePath);
            result.put("success", false);
            // cc.centralConfig.skill.sync.error.readFailed
            result.put("error", AppPluginUtil.getMessage("cc.centralConfig.skill.sync.error.readFailed", centralConfig.getClassName(), "config/messages/CentralConfig"));
            return result.toString();
        }

        JSONObject skill = org.prinevik.ai.config.utils.SkillStore.findByName(skillName.trim());
        if (skill == null) {
            result.put("success", false);
            // cc.centralConfig.skill.sync.error.notFound
            result.put("error", MessageFormat.format(AppPluginUtil.getMessage("cc.centralConfig.skill.sync.error.notFound", centralConfig.getClassName(), "config/messages/CentralConfig"), skillName));
            return result.toString();
        }
        // Only the instructions, the composers (when a default list exists) and modifiedAt change.
        // Name, description, tools and status are kept.
        skill.put("instructions", bundledContent);
        String[] defaultComposers = BUNDLED_SKILL_COMPOSERS.get(skillName.trim());
        if (defaultComposers != null) {
            JSONArray composersArr = new JSONArray();
            for (String c : defaultComposers) {
                composersArr.put(c);
            }
            skill.put("composers", composersArr);
        }
        skill.put("modifiedAt", Instant.now().toString());

        try {
            org.prinevik.ai.config.utils.SkillStore.saveSkill(skill);
        } catch (java.io.IOException e) {
            return skillWriteError(e, skillName);
        }

        result.put("success", true);
        result.put("aiSkills", skillsEnvelope());
        return result.toString();
    }

    /**
     * Returns all AI Tool Templates from the AI_TOOL_TEMPLATES setting.
     * Returns {@code {success:true, aiToolTemplates:{properties:{aiToolTemplates:[...]}}}}.
     */
    public String loadToolTemplates() {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("AI_TOOL_TEMPLATES");

        JSONObject result = new JSONObject();
        result.put("success", true);
        // Without a row, the reply holds an empty list in the same envelope shape, and nothing is
        // created.
        if (setting == null) {
            result.put("aiToolTemplates", new JSONObject("{\"properties\": {\"aiToolTemplates\": []}}"));
        } else {
            result.put("aiToolTemplates", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        }
        return result.toString();
    }

    /**
     * Creates a new AI tool template in the AI_TOOL_TEMPLATES setting.
     * The payload carries name, displayName, description, toolClass,
     * properties, and composers.
     */
    public String createToolTemplate(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject(request.getParameter("_toolTemplateData"));

        String name = data.optString("name", "").trim();
        if (name.isEmpty()) {
            result.put("success", false);
            // cc.centralConfig.toolTemplate.error.nameRequired
            result.put("error", message("cc.centralConfig.toolTemplate.error.nameRequired"));
            return result.toString();
        }
        // The trimmed name is checked against TOOL_TEMPLATE_NAME; for example "My Tool" fails and
        // "my-tool" passes.
        if (!isValidToolTemplateName(name)) {
            result.put("success", false);
            // cc.centralConfig.toolTemplate.error.nameInvalid
            result.put("error", message("cc.centralConfig.toolTemplate.error.nameInvalid"));
            return result.toString();
        }

        String toolClass = data.optString("toolClass", "").trim();
        if (toolClass.isEmpty()) {
            result.put("success", false);
            // cc.centralConfig.toolTemplate.error.toolClassRequired
            result.put("error", message("cc.centralConfig.toolTemplate.error.toolClassRequired"));
            return result.toString();
        }
        // optJSONObject gives null when properties is absent or not an object. A new template has
        // no stored secret to keep, so any masked token here is refused.
        if (StoredSecretGuard.containsMaskedSecret(data.optJSONObject("properties"))) {
            return reenterSecretError();
        }

        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("AI_TOOL_TEMPLATES");

        // On first use an empty list is saved through SettingStoreUtil.saveNew, which can refuse
        // with SettingTooLargeException.
        if (setting == null) {
            setting = new Setting();
            setting.setProperty("AI_TOOL_TEMPLATES");
            try {
                SettingStoreUtil.saveNew(setupManager, setting,
                        "{\"className\": \"\", \"properties\": {\"aiToolTemplates\": []}}");
            } catch (org.prinevik.ai.config.utils.SettingTooLargeException e) {
                return settingTooLargeError(e);
            }
        }

        // The value is taken from the setting object itself, not re-read through SetupManager.
        String settingValue    = setting.getValue();
        JSONObject root        = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(settingValue));
        JSONArray templatesArray = root.getJSONObject("properties").getJSONArray("aiToolTemplates");

        // Names must be unique by exact match. getString throws if a stored template has no name.
        for (int i = 0; i < templatesArray.length(); i++) {
            if (templatesArray.getJSONObject(i).getString("name").equals(name)) {
                result.put("success", false);
                // cc.centralConfig.toolTemplate.error.nameExists
                result.put("error", message("cc.centralConfig.toolTemplate.error.nameExists"));
                return result.toString();
            }
        }

        String status = data.optString("status", "active");
        if (!status.equals("draft") && !status.equals("deprecated")) {
            status = "active";
        }

        JSONObject newTemplate = new JSONObject();
        newTemplate.put("id", UUID.randomUUID().toString());
        newTemplate.put("name", name);
        // displayName falls back to the name, and description to "". properties and composers are
        // stored as sent, or empty when absent or of another type.
        newTemplate.put("displayName",  data.optString("displayName", name));
        newTemplate.put("description",  data.optString("description", ""));
        newTemplate.put("toolClass",    toolClass);
        newTemplate.put("properties",   data.optJSONObject("properties") != null ? data.optJSONObject("properties") : new JSONObject());
        newTemplate.put("composers",    data.optJSONArray("composers")   != null ? data.optJSONArray("composers")   : new JSONArray());
        newTemplate.put("status", status);
        newTemplate.put("createdAt", Instant.now().toString());

        templatesArray.put(newTemplate);
        // propertiesJsonStoreProcessing receives the original text and the edited JSON.
        // SettingStoreUtil.save can refuse an oversized result.
        String updatedSetting = PropertyUtil.propertiesJsonStoreProcessing(settingValue, root.toString());
        try {
            SettingStoreUtil.save(setupManager, setting, updatedSetting);
        } catch (org.prinevik.ai.config.utils.SettingTooLargeException e) {
            return settingTooLargeError(e);
        }

        result.put("success", true);
        result.put("aiToolTemplates", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        return result.toString();
    }

    /**
     * Edits an existing AI tool template.
     * Locates the record by {@code id} and updates all supplied fields.
     */
    public String editToolTemplate(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject(request.getParameter("_toolTemplateData"));

        String id = data.optString("id", "");
        if (id.isEmpty()) {
            result.put("success", false);
            // cc.centralConfig.toolTemplate.error.idRequired
            result.put("error", message("cc.centralConfig.toolTemplate.error.idRequired"));
            return result.toString();
        }

        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("AI_TOOL_TEMPLATES");

        if (setting == null) {
            result.put("success", false);
            // cc.centralConfig.toolTemplate.error.noneFound
            result.put("error", message("cc.centralConfig.toolTemplate.error.noneFound"));
            return result.toString();
        }

        // Load, modify, save
        String settingValue    = setting.getValue();
        JSONObject root        = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(settingValue));
        JSONArray templatesArray = root.getJSONObject("properties").getJSONArray("aiToolTemplates");

        // A first pass validates the rename before anything changes. The template's own entry
        // checks the name pattern only when the name changes, and any other template already
        // holding the new name blocks the edit.
        String newName = data.optString("name", "").trim();
        for (int i = 0; i < templatesArray.length(); i++) {
            JSONObject t = templatesArray.getJSONObject(i);
            if (t.getString("id").equals(id)) {
                if (!newName.isEmpty() && !newName.equals(t.optString("name")) && !isValidToolTemplateName(newName)) {
                    result.put("success", false);
                    // cc.centralConfig.toolTemplate.error.nameInvalid
                    result.put("error", message("cc.centralConfig.toolTemplate.error.nameInvalid"));
                    return result.toString();
                }
            } else if (t.getString("name").equals(newName)) {
                result.put("success", false);
                // cc.centralConfig.toolTemplate.error.nameExists
                result.put("error", message("cc.centralConfig.toolTemplate.error.nameExists"));
                return result.toString();
            }
        }

        boolean updated = false;
        // A second pass applies the edit to the first template with the id.
        for (int i = 0; i < templatesArray.length(); i++) {
            JSONObject t = templatesArray.getJSONObject(i);
            if (t.getString("id").equals(id)) {
                JSONObject newProperties = data.optJSONObject("properties");
                if (newProperties != null) {
                    // Masked property values are accepted only where kept from the
                    // stored properties; a changed tool class accepts none.
                    JSONObject storedProperties = new JSONObject(settingValue).getJSONObject("properties")
                            .getJSONArray("aiToolTemplates").getJSONObject(i).optJSONObject("properties");
                    // storedProperties comes from parsing the raw stored text, without load
                    // processing, while t holds the loaded properties.
                    // StoredSecretGuard.rejectsKeptSecrets compares both with the submitted
                    // properties.
                    String newToolClass = data.optString("toolClass", "");
                    // The tool class counts as changed only when a non-empty, different class is
                    // sent. In that case no masked value is accepted at all, so switching class
                    // while keeping a masked token is refused.
                    boolean toolClassChanged = !newToolClass.isEmpty() && !newToolClass.equals(t.optString("toolClass"));
                    if (StoredSecretGuard.rejectsKeptSecrets(storedProperties, t.optJSONObject("properties"), newProperties)
                            || (toolClassChanged && StoredSecretGuard.containsMaskedSecret(newProperties))) {
                        return reenterSecretError();
                    }
                }
                // Each field is replaced only when supplied. displayName falls back to the stored
                // displayName, then to newName.
                if (!newName.isEmpty()) t.put("name", newName);
                t.put("displayName",  data.optString("displayName",  t.optString("displayName", newName)));
                t.put("description",  data.optString("description",  t.optString("description", "")));
                if (!data.optString("toolClass", "").isEmpty()) t.put("toolClass", data.optString("toolClass"));
                if (data.optJSONObject("properties") != null) t.put("properties", data.optJSONObject("properties"));
                if (data.optJSONArray("composers")   != null) t.put("composers",   data.optJSONArray("composers"));
                String newStatus = data.optString("status", t.optString("status", "active"));
                if (!newStatus.equals("draft") && !newStatus.equals("deprecated")) {
                    newStatus = "active";
                }
                t.put("status", newStatus);
                t.put("modifiedAt", Instant.now().toString());
                // t is the object already held by templatesArray, so this put writes the same
                // object back at index i.
                templatesArray.put(i, t);
                updated = true;
                break;
            }
        }

        if (!updated) {
            result.put("success", false);
            // cc.centralConfig.toolTemplate.error.notFound
            result.put("error", message("cc.centralConfig.toolTemplate.error.notFound"));
            return result.toString();
        }

        String updatedSetting = PropertyUtil.propertiesJsonStoreProcessing(settingValue, root.toString());
        try {
            SettingStoreUtil.save(setupManager, setting, updatedSetting);
        } catch (org.prinevik.ai.config.utils.SettingTooLargeException e) {
            return settingTooLargeError(e);
        }

        result.put("success", true);
        result.put("aiToolTemplates", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        return result.toString();
    }

    /**
     * Deletes an AI tool template by its UUID {@code id}.
     */
    public String deleteToolTemplate(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String templateId = request.getParameter("_toolTemplateId");

        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("AI_TOOL_TEMPLATES");

        if (setting == null) {
            result.put("success", false);
            result.put("error", message("cc.centralConfig.toolTemplate.error.noneFound"));
            return result.toString();
        }

        // Load, modify, save
        String settingValue      = setting.getValue();
        JSONObject root          = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(settingValue));
        JSONArray templatesArray = root.getJSONObject("properties").getJSONArray("aiToolTemplates");

        // The first template whose id matches is removed. The save and the success reply follow
        // whether or not an id matched.
        for (int i = 0; i < templatesArray.length(); i++) {
            if (templatesArray.getJSONObject(i).getString("id").equals(templateId)) {
                templatesArray.remove(i);
                break;
            }
        }

        String updatedSetting = PropertyUtil.propertiesJsonStoreProcessing(settingValue, root.toString());
        try {
            SettingStoreUtil.save(setupManager, setting, updatedSetting);
        } catch (org.prinevik.ai.config.utils.SettingTooLargeException e) {
            return settingTooLargeError(e);
        }

        result.put("success", true);
        result.put("aiToolTemplates", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        return result.toString();
    }

    /**
     * Returns tool-template options for populating dropdowns in the composer UI.
     * Returns {@code {success:true, options:[...]}}.
     */
    public String getToolTemplateOptions() {
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("options", ToolTemplateUtil.getToolTemplateOptions());
        return result.toString();
    }

    /**
     * Returns the visible AgentToolAbstract tool plugins that can back an AI
     * Tool Template, excluding the agent-internal tools.
     * Returns {@code {success:true, toolClasses:[{className, label, propertyOptions}]}}.
     */
    public String getAvailableToolClasses(HttpServletRequest request) {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        JSONArray toolClasses = new JSONArray();

        Collection<Plugin> plugins = pluginManager.list();
        for (Plugin p : plugins) {
            // Only AgentToolAbstract plugins qualify. Each is then used through casts as an
            // AgentBuilderPaletteElement and a PropertyEditable.
            if (!(p instanceof org.prinevik.ai.agent.model.AgentToolAbstract)) continue;

            // Exclude hidden plugins
            org.prinevik.ai.agent.model.AgentBuilderPaletteElement element =
                    (org.prinevik.ai.agent.model.AgentBuilderPaletteElement) p;
            // A null isHidden counts as hidden, so only tools that answer false are offered.
            if (element.isHidden() == null || element.isHidden() || Boolean.TRUE.equals(element.isHidden())) continue;

            // Agent-internal tools are not offered as templates.
            if (p instanceof org.prinevik.ai.agent.lib.SkillAgentTool
                    || p instanceof org.prinevik.ai.agent.lib.SkillComposerTool
                    || p instanceof org.prinevik.ai.agent.lib.GroupAgentTool
                    || p instanceof org.prinevik.ai.agent.lib.RunAgentAgentTool
                    || p instanceof org.prinevik.ai.agent.lib.AppContextTool
                    || p instanceof org.prinevik.ai.agent.lib.SetAgentVariableTool
                    || p instanceof org.prinevik.ai.agent.lib.AgentProcessTool) continue;

            PropertyEditable pe = (PropertyEditable) p;

            // A blank label falls back to the plugin name. propertyOptions go through
            // toStrictJson, so the UI gets strict JSON whenever the options parse as an array.
            String label = pe.getLabel();
            JSONObject entry = new JSONObject();
            entry.put("className", StringUtils.canonicalClassName(p.getClass()));
            entry.put("label", (label != null && !label.trim().isEmpty()) ? label : p.getName());
            entry.put("propertyOptions", toStrictJson(pe.getPropertyOptions()));

            toolClasses.put(entry);
        }

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("toolClasses", toolClasses);
        return result.toString();
    }

    /**
     * Validates a tool template name: lowercase alphanumerics plus the
     * {@code _} and {@code -} separators, starting with an alphanumeric,
     * at most 64 characters.
     */
    static boolean isValidToolTemplateName(String name) {
        // A null name fails instead of throwing.
        return name != null && TOOL_TEMPLATE_NAME.matcher(name).matches();
    }

    /**
     * Normalises a property options definition to strict JSON when it parses
     * as a JSON array; empty values and anything else are returned as-is.
     */
    static String toStrictJson(String propertyOptions) {
        if (propertyOptions == null || propertyOptions.trim().isEmpty()) {
            return propertyOptions;
        }
        try {
            // Round-tripping through JSONArray rewrites lenient input as strict JSON; for example
            // [{name:'a'}] becomes [{"name":"a"}].
            return new JSONArray(propertyOptions).toString();
        } catch (Exception e) {
            // Not a JSON array; returned unchanged.
        }
        return propertyOptions;
    }

    // ─── Central AI Instructions ─────────────────────────────────────────────────

    /**
     * Returns the AI_CENTRAL_INSTRUCTIONS setting value as a
     * {@code {global, perTarget}} JSON object, or empty strings/object when the
     * setting row is absent.
     *
     * @return JSON string with {@code {success:true, centralInstructions:{global:"",
     *         perTarget:{...}}}}
     */
    public String loadCentralInstructions() {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("AI_CENTRAL_INSTRUCTIONS");
        JSONObject result = new JSONObject();
        result.put("success", true);
        if (setting == null) {
            JSONObject empty = new JSONObject();
            empty.put("global", "");
            empty.put("perTarget", new JSONObject());
            result.put("centralInstructions", empty);
            return result.toString();
        }
        // perTarget is passed through as stored. A non-object perTarget, or a missing properties
        // object, gives {}.
        JSONObject root = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue()));
        JSONObject props = root.optJSONObject("properties");
        JSONObject ci = new JSONObject();
        if (props != null) {
            ci.put("global", props.optString("global", ""));
            ci.put("perTarget", props.optJSONObject("perTarget") != null
                    ? props.optJSONObject("perTarget") : new JSONObject());
        } else {
            ci.put("global", "");
            ci.put("perTarget", new JSONObject());
        }
        result.put("centralInstructions", ci);
        return result.toString();
    }

    /**
     * Saves the AI_CENTRAL_INSTRUCTIONS setting from the request body. Accepts
     * {@code _centralInstructions} as a JSON string with optional {@code global}
     * and {@code perTarget} fields. Creates the setting row if absent.
     *
     * @param request request whose {@code _centralInstructions} parameter holds
     *                the JSON payload
     * @return JSON string {@code {success:true}} or {@code {success:false, error:...}}
     */
    public String saveCentralInstructions(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String raw = request.getParameter("_centralInstructions");
        // A missing parameter is treated as {}, which sets global to "" and perTarget to {}.
        if (raw == null) {
            raw = "{}";
        }
        JSONObject incoming = new JSONObject(raw);

        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("AI_CENTRAL_INSTRUCTIONS");
        if (setting == null) {
            setting = new Setting();
            setting.setProperty("AI_CENTRAL_INSTRUCTIONS");
            try {
                SettingStoreUtil.saveNew(setupManager, setting,
                        "{\"className\": \"\", \"properties\": {\"global\": \"\", \"perTarget\": {}}}");
            } catch (org.prinevik.ai.config.utils.SettingTooLargeException e) {
                return settingTooLargeError(e);
            }
        }
        String settingValue = setting.getValue();
        // The stored text is parsed directly, and a missing properties object is recreated. The
        // new JSON is then handed to propertiesJsonStoreProcessing together with the original
        // text.
        JSONObject root = new JSONObject(settingValue);
        JSONObject properties = root.optJSONObject("properties");
        if (properties == null) {
            properties = new JSONObject();
            root.put("properties", properties);
        }
        // Both fields are replaced whole: global defaults to "" and perTarget to {} when absent,
        // so a save that sends only global wipes the per-target instructions.
        properties.put("global", incoming.optString("global", ""));
        JSONObject perTarget = incoming.optJSONObject("perTarget");
        properties.put("perTarget", perTarget != null ? perTarget : new JSONObject());

        String updatedSetting = PropertyUtil.propertiesJsonStoreProcessing(settingValue, root.toString());
        try {
            SettingStoreUtil.save(setupManager, setting, updatedSetting);
        } catch (org.prinevik.ai.config.utils.SettingTooLargeException e) {
            return settingTooLargeError(e);
        }

        result.put("success", true);
        return result.toString();
    }

}
