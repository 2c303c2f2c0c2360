/*
 * Serves an agent builder plugin. It supplies builder metadata and UI assets, creates new agent
 * definitions from templates, and runs a saved agent definition through getBuilderResult, which
 * either returns input property options or executes the agent. An execution goes from
 * getBuilderResult into runAgent, which records an AgentExecution and seeds per-run state in
 * AgentExecutionContext under the RUN_ID key. runAgent then calls processPrompts and processTasks.
 * Each task goes through processTask, which calls the LLM and loops tool calls in handleToolCalls
 * until the model stops calling tools or a depth limit is hit. Trace events go out through
 * publishTraceEvent to AgentEventBus listeners, are optionally persisted, and are relayed to a
 * parent run for sub-agents; webService exposes the builder endpoints, including SSE streams of
 * those events.
 */
package org.prinevik.ai.agent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.prinevik.ai.agent.core.AgentEventBus;
import org.prinevik.ai.agent.core.AgentEventListener;
import org.prinevik.ai.agent.core.AgentInputBus;
import org.prinevik.ai.agent.core.LiteralPropertyMap;
import org.prinevik.ai.agent.dao.AgentAsyncJobDao;
import org.prinevik.ai.agent.lib.GroupAgentTool;
import org.prinevik.ai.agent.lib.Mem0MemoryTool;
import org.prinevik.ai.agent.lib.composer.AbstractComposerChat;
import org.prinevik.ai.agent.model.AgentAbortedException;
import org.prinevik.ai.agent.model.AgentAsyncJob;
import org.prinevik.ai.agent.model.AgentBuilderElementAjaxRendering;
import org.prinevik.ai.agent.model.AgentBuilderPaletteElement;
import org.prinevik.ai.agent.model.AgentDecision;
import org.prinevik.ai.agent.model.AgentDecisionAbstract;
import org.prinevik.ai.agent.model.AgentEnhancer;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentExecution;
import org.prinevik.ai.agent.model.AgentExecutionConstants;
import org.prinevik.ai.agent.model.AgentGuard;
import org.prinevik.ai.agent.model.AgentGuardAbstract;
import org.prinevik.ai.agent.model.AgentGuardRedirectException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentLLMAbstract;
import org.prinevik.ai.agent.model.AgentLLMRequestProcessor;
import org.prinevik.ai.agent.model.AgentPrompt;
import org.prinevik.ai.agent.model.AgentTaskMetadata;
import org.prinevik.ai.agent.model.AgentTemplate;
import org.prinevik.ai.agent.model.AgentTool;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.AgentTraceEvent;
import org.prinevik.ai.agent.model.AgentTraceStatus;
import org.prinevik.ai.agent.model.DecisionResult;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.GuardResult;
import org.prinevik.ai.agent.model.IMemoryBackend;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.model.UserInteractionTool;
import org.prinevik.ai.agent.utils.AgentExecutionContext;
import org.prinevik.ai.agent.utils.AuthenticationUtils;
import org.prinevik.ai.agent.utils.ContextWindowManager;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.ai.agent.utils.ImageUtils;
import org.prinevik.ai.agent.utils.JsonParser;
import org.prinevik.ai.agent.utils.JsonUtil;
import org.prinevik.ai.agent.utils.PluginProxyUtil;
import org.prinevik.ai.agent.utils.ResponseAdapter;
import org.prinevik.ai.agent.utils.ThreadUserUtil;
import org.prinevik.ai.agent.utils.ToolArgumentGuard;
import org.prinevik.ai.assistant.conversation.RunRegistry;
import org.prinevik.ai.config.utils.SkillUtil;
import org.prinevik.ai.config.utils.ToolTemplateUtil;
import org.prinevik.ai.core.AppContext;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.model.CustomBuilderAbstract;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppResourceUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.CustomBuilderUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.service.DataListService;
import org.prinevik.commons.util.FileManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.plugin.property.model.PropertyEditable;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.multipart.MultipartFile;

/**
 * AgentBuilder - Main entry point for Agent Builder
 */
public class AgentBuilder extends CustomBuilderAbstract implements PluginWebSupport {
    /**
     * Used as both the initial delay and the period of the ":ping" comment frames written in
     * EXECUTION_STREAM mode, so the first ping goes out 15 seconds after the agent starts and then
     * every 15 seconds until the pinger is shut down in the finally block.
     */
    private static final long SSE_PING_SECONDS = 15L;
    /**
     * createNewJSON joins this directory with a template file name, so the fallback resource path
     * is "/agent/definitions/defaultDefinition.json".
     */
    private static final String BASE_AGENT_TEMPLATE_PATH = "/agent/definitions/";
    private static final String DEFAULT_AGENT_TEMPLATE = "defaultDefinition.json";

    /**
     * runAgent returns these texts as the content of a Response rather than throwing: the first
     * when no usable LLM element could be loaded, the second when the definition has no "agent"
     * object.
     */
    public static final String ERR_LLM_NOT_AVAILABLE = "Agent LLM not available.";
    public static final String ERR_AGENT_NOT_FOUND   = "Agent not found.";

    /**
     * Returns the builder name (used as builder identifier)
     * @return
     */
    @Override
    public String getName() {
        // Other members build message keys from this value, e.g. getDescription looks up
        // "agentBuilder.desc" and getLabel "agentBuilder.label".
        return "agentBuilder";
    }

    /**
     * Returns the builder version
     * @return
     */
    @Override
    public String getVersion() {
        // getBuilderJS and getBuilderCSS append the build number to this value and use it as the
        // "build" query parameter of every asset URL.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    /**
     * Returns the builder description
     * @return
     */
    @Override
    public String getDescription() {
        // The message key is derived from getName(), so renaming the builder changes which bundle
        // entry is read.
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    /**
     * Returns the fully-qualified class name of this builder
     * @return
     */
    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    /**
     * Returns the display label for this builder
     * @return
     */
    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    /**
     * Returns the FontAwesome icon class for this builder
     * @return
     */
    @Override
    public String getIcon() {
    return "fas fa-user-secret";
    }

    /**
     * Returns the hex colour used to render the builder icon background
     * @return
     */
    @Override
    public String getColor() {
    	return "#5D3FD3";
    }

    /**
     * Returns the name of the object managed by this builder
     * @return
     */
    @Override
    public String getObjectName() {
        // webServiceSelectorOptions passes this value to the builder definition DAO, so only
        // definitions stored under the object name "agent" appear in the agent selector.
        return "agent";
    }

    /**
     * Returns the display label of the object managed by this builder
     * @return
     */
    @Override
    public String getObjectLabel() {
        return AppPluginUtil.getMessage("agentBuilder.agent", getClassName(), "agent/messages/agentPlugins");
    }

    /**
     * Returns the identifier prefix for objects created by this builder
     * @return
     */
    @Override
    public String getIdPrefix() {
        // Identifier prefix handed to the builder framework for new agent definitions.
        return "AI-";
    }

    /**
     * Returns the builder configuration loaded from agent_builder.json
     * @return
     */
    @Override
    public String getBuilderConfig() {
        // The boolean argument is false here, whereas getPropertyOptions and createNewJSON pass
        // true when reading their resources.
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/agent_builder.json", null, false, "agent/messages/agentPlugins");
    }

    /**
     * Returns the resource bundle base path for this builder
     * @return
     */
    @Override
    public String getResourceBundlePath() {
        // buildPreviewI18nJson reads its preview strings from this bundle, while most other
        // messages come from "agent/messages/agentPlugins".
        return "agent/messages/agentBuilder";
    }

    /**
     * Renders the builder preview page with the current JSON definition
     * @param json
     * @param request
     * @param response
     */
    @Override
    public void builderPreview(String json, HttpServletRequest request, HttpServletResponse response) {
        // Builds a FreeMarker model from the definition and writes the rendered preview page; any
        // failure is only logged, leaving the response without a body.
        try {
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            response.setContentType("text/html; charset=utf-8");
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("definition", json);
            Map<String, Object> config = new HashMap<>();
            // Asking getBuilderResult for PROPERTY_OPTIONS makes the preview input form come from
            // the inputs declared in the definition being previewed, not from a saved copy.
            config.put(AgentExecutionConstants.ConfigKey.OUTPUT.val(), AgentExecutionConstants.OutputMode.PROPERTY_OPTIONS.val());
            
            String inputProperties = (String) getBuilderResult(json, config);
            model.put("inputProperites", inputProperties);
            
            // The theme is added only when the system setting is non-empty, so the template must
            // cope with a missing "theme" entry.
            String theme = WorkflowUtil.getSystemSetupValue("systemTheme");
            if (theme != null && !theme.isEmpty()) {
                model.put("theme", theme);
            }
            model.put("appId", appDef.getAppId());
            model.put("appVersion", appDef.getVersion().toString());
            model.put("csrfTokenName", SecurityUtil.getCsrfTokenName());
            model.put("csrfTokenValue", SecurityUtil.getCsrfTokenValue(request));
            // isDx9 is true only when the probed class can be loaded; any exception from the probe
            // leaves it false and the older preview template is used.
            boolean isDx9 = false;
            try {
                Class.forName("org.prinevik.commons.util.DynamicCacheElement");
                isDx9 = true;
            } catch (Exception e) {
            }
            model.put("isDx9", isDx9);
            // Localised strings are embedded as one JSON object so the preview script can read
            // them without extra requests.
            model.put("previewI18nJson", buildPreviewI18nJson());
            String html = null;
            if (isDx9) {
                html = CustomBuilderUtil.generateHtml(this, "agent/templates/preview_DX9.ftl", model, request);
            } else {
                html = CustomBuilderUtil.generateHtml(this, "agent/templates/preview.ftl", model, request);
            }
            response.getWriter().write(html);
        } catch (Exception ex) {
            LogUtil.error(AgentBuilder.class.getName(), ex, "");
        }
    }


    /**
     * All JS-consumable bundle keys the agent preview template needs, in one place.
     * Each entry is {previewJsonName, bundleKey}.
     */
    private static final String[][] PREVIEW_I18N_KEYS = {
        // AgentPreview
        {"runError",            "agentbuilder.preview.error.runAgent"},
        {"abortConfirm",        "agentbuilder.execution.abort.confirm"},
        {"abortSuccess",        "agentbuilder.execution.abort.success"},
        {"abortErr",            "agentbuilder.execution.abort.failed"},
        {"nodeViewerTitle",     "agentbuilder.nodeViewer.title"},
        {"nodeViewerReqLabel",  "agentbuilder.nodeViewer.req"},
        {"nodeViewerResLabel",  "agentbuilder.nodeViewer.res"},
        {"nodeViewerReqPlaceholder", "agentbuilder.nodeViewer.reqPlaceholder"},
        {"nodeViewerResPlaceholder", "agentbuilder.nodeViewer.resPlaceholder"},
        {"tourNext",            "agentbuilder.tour.next"},
        {"tourPrevious",        "agentbuilder.tour.previous"},
        {"tourDone",            "agentbuilder.tour.done"},
        // Onboarding tour
        {"tourDisableHints",             "agentbuilder.preview.tour.disableHints"},
        {"tourInputsTitle",              "agentbuilder.preview.tour.inputs.title"},
        {"tourInputsDesc",               "agentbuilder.preview.tour.inputs.desc"},
        {"tourNodeViewerTitle",          "agentbuilder.preview.tour.nodeViewer.title"},
        {"tourNodeViewerDesc",           "agentbuilder.preview.tour.nodeViewer.desc"},
        {"tourNodeRequestTitle",         "agentbuilder.preview.tour.nodeRequest.title"},
        {"tourNodeRequestDesc",          "agentbuilder.preview.tour.nodeRequest.desc"},
        {"tourNodeResponseTitle",        "agentbuilder.preview.tour.nodeResponse.title"},
        {"tourNodeResponseDesc",         "agentbuilder.preview.tour.nodeResponse.desc"},
        {"tourResultTitle",              "agentbuilder.preview.tour.result.title"},
        {"tourResultDesc",               "agentbuilder.preview.tour.result.desc"},
        // Node Viewer tab toggles
        {"tourContentTitle",             "agentbuilder.content"},
        {"tourContentDesc",              "agentbuilder.preview.tour.content.desc"},
        {"tourRequestPayloadTitle",      "agentbuilder.requestPayload"},
        {"tourRequestPayloadDesc",       "agentbuilder.preview.tour.requestPayload.desc"},
        {"tourResponseTitle",            "agentbuilder.response"},
        {"tourResponseDesc",             "agentbuilder.preview.tour.response.desc"},
    };

    /**
     * Serialises PREVIEW_I18N_KEYS into a JSON object string for embedding in the JS constant.
     */
    private String buildPreviewI18nJson() {
        // Each pair in PREVIEW_I18N_KEYS becomes one property: the first element is the JSON name
        // and the second the bundle key, e.g. "runError" receives the text stored under
        // agentbuilder.preview.error.runAgent.
        org.json.JSONObject json = new org.json.JSONObject();
        for (String[] k : PREVIEW_I18N_KEYS) {
            json.put(k[0], AppPluginUtil.getMessage(k[1], getClassName(), getResourceBundlePath()));
        }
        return json.toString();
    }

    /**
     * Returns the JavaScript tags for the builder UI
     * @param contextPath
     * @param buildNumber
     * @return
     */
    @Override
    public String getBuilderJS(String contextPath, String buildNumber) {
        // Appending the build number means a new build changes every asset URL, so browsers fetch
        // fresh scripts instead of cached ones.
        String version = getVersion() + buildNumber;
        return "<script type=\"text/javascript\" src=\"" + contextPath + "/plugin/org.prinevik.ai.agent.AgentBuilder/agent/feature/agentTaskSection/agentTaskSection.js?build=" + version + "\"></script>"
                + "<script type=\"text/javascript\" src=\"" + contextPath + "/plugin/org.prinevik.ai.agent.AgentBuilder/agent/feature/agentSection/agentSection.js?build=" + version + "\"></script>"
                + "<script type=\"text/javascript\" src=\"" + contextPath + "/plugin/org.prinevik.ai.agent.AgentBuilder/agent/feature/agentGroupToolSection/agentGroupToolSection.js?build=" + version + "\"></script>"
                + "<script type=\"text/javascript\" src=\"" + contextPath + "/plugin/org.prinevik.ai.agent.AgentBuilder/agent/agentbuilder.js?build=" + version + "\"></script>"
                ;
    }

    /**
     * Returns the CSS link tags for the builder UI
     * @param contextPath
     * @param buildNumber
     * @return
     */
    @Override
    public String getBuilderCSS(String contextPath, String buildNumber) {
        // Same cache-busting version as the scripts; the stylesheets are emitted in the order
        // listed.
        String version = getVersion() + buildNumber;
        return "<link href=\"" + contextPath + "/plugin/org.prinevik.ai.agent.AgentBuilder/agent/agentbuilder.css?build=" + version + "\" rel=\"stylesheet\" type=\"text/css\" />"
                + "<link href=\"" + contextPath + "/plugin/org.prinevik.ai.agent.AgentBuilder/agent/feature/agentSection/agentSection.css?build=" + version + "\" rel=\"stylesheet\" type=\"text/css\" />"
                + "<link href=\"" + contextPath + "/plugin/org.prinevik.ai.agent.AgentBuilder/agent/feature/agentTaskSection/agentTaskSection.css?build=" + version + "\" rel=\"stylesheet\" type=\"text/css\" />"
                + "<link href=\"" + contextPath + "/plugin/org.prinevik.ai.agent.AgentBuilder/agent/feature/Prompts/Prompt.css?build=" + version + "\" rel=\"stylesheet\" type=\"text/css\" />"
                + "<link href=\"" + contextPath + "/plugin/org.prinevik.ai.agent.AgentBuilder/agent/feature/LLMServices/LLMServices.css?build=" + version + "\" rel=\"stylesheet\" type=\"text/css\" />"
                + "<link href=\"" + contextPath + "/plugin/org.prinevik.ai.agent.AgentBuilder/agent/feature/Enhancers/Enhancers.css?build=" + version + "\" rel=\"stylesheet\" type=\"text/css\" />"
                + "<link href=\"" + contextPath + "/plugin/org.prinevik.ai.agent.AgentBuilder/agent/feature/Tools/Tool.css?build=" + version + "\" rel=\"stylesheet\" type=\"text/css\" />"
                + "<link href=\"" + contextPath + "/plugin/org.prinevik.ai.agent.AgentBuilder/agent/feature/Decisions/Decisions.css?build=" + version + "\" rel=\"stylesheet\" type=\"text/css\" />"
                + "<link href=\"" + contextPath + "/plugin/org.prinevik.ai.agent.AgentBuilder/agent/feature/agentGroupToolSection/agentGroupToolSection.css?build=" + version + "\" rel=\"stylesheet\" type=\"text/css\" />"
                ;
    }

    /**
     * Returns the builder HTML (returns an empty string)
     * @param builderDefinition
     * @param value
     * @param request
     * @param response
     * @return
     */
    @Override
    public String getBuilderHTML(BuilderDefinition builderDefinition, String value, HttpServletRequest request, HttpServletResponse response) {
        // No server-side HTML is produced; the builder UI is supplied by the scripts and
        // stylesheets returned above.
        return "";
    }

    /**
     * User Interface for create new page
     * @return
     */
    @Override
    public String getCreateNewPageHtml() {

        // Build dropdown options from the AgentTemplate options
        StringBuilder options = new StringBuilder();
        // One option per entry in AgentTemplate.AGENT_TEMPLATE_OPTIONS; single quotes in a
        // description are replaced with backslash-quote before it is placed in the single-quoted
        // data attribute.
        for (AgentTemplate opt : AgentTemplate.AGENT_TEMPLATE_OPTIONS) {
            options.append("<option value='")
                    .append(opt.getValue()).append("' data-template-description='")
                    .append(opt.getDescription().replace("'", "\\'")).append("'>")
                    .append(opt.getLabel())
                    .append("</option>");
        }
        // The inline updateDescription script copies the chosen option's description into an
        // element with id "description" when one exists, and clears it when the option has none.
        return "<div class='form-row'>"
                + "  <label for='template'>Template</label>"
                + "  <span class='form-input'>"
                + "    <select id='template' name='template' class='form-control chosen' style='width:50%;' "
                + "      required onchange='updateDescription(this)'>" + options + "    </select>"
                + "  </span>"
                + "  <script>"
                + "    function updateDescription(sel) {"
                + "      var desc = sel.options[sel.selectedIndex].getAttribute('data-template-description');"
                + "      var descField = document.getElementById('description');"
                + "      if (descField) descField.value = desc || '';"
                + "    }"
                + "  </script>"
                + "</div>";
    }

    /*
     * Generated JSON for new page
     */
    @Override
    public String createNewJSON(String id, String name, String description, BuilderDefinition copyDef) {
        // Stays empty when the copied definition cannot be parsed, because the catch below
        // swallows the error.
        String json = "";
        if (copyDef != null) {
            String copyJson = copyDef.getJson();
            try {
                JSONObject obj = new JSONObject(copyJson);
                // When copying, only id, name and description inside "properties" are replaced;
                // tasks, tools and every other setting are carried over unchanged.
                if (!obj.isNull("properties")) {
                    JSONObject objProperty = obj.getJSONObject("properties");
                    objProperty.put("id", id);
                    objProperty.put("name", name);
                    objProperty.put("description", description);
                }
                json = obj.toString();
            } catch (Exception ex) {
            }
        } else {
            HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
            // The "template" request parameter is normalised to a file name, e.g. "chatAgent"
            // becomes "chatAgent.json" and "x.json" stays as is; a missing or empty parameter
            // selects the default template.
            String template = Optional.ofNullable(request.getParameter("template"))
                    .filter(t -> !t.isEmpty())
                    .map(t -> t.endsWith(".json") ? t : t + ".json")
                    .orElse(DEFAULT_AGENT_TEMPLATE);
            String path = BASE_AGENT_TEMPLATE_PATH + template;
            // id, name and description are passed as arguments to the resource reader so they can
            // be filled into the template text.
            json = AppUtil.readPluginResource(getClassName(), path, new String[]{id, name, description}, true, "agent/messages/agentPlugins");

            // Fallback to default if selected template not found
            if (json == null) {
                // A template name that resolves to no resource falls back to the default template
                // with the same arguments, so a new definition is produced when the default
                // resource is present.
                json = AppUtil.readPluginResource(getClassName(), BASE_AGENT_TEMPLATE_PATH + DEFAULT_AGENT_TEMPLATE, new String[]{id, name, description}, true, "agent/messages/agentPlugins");
            }
        }
        return json;
    }

    /**
     * Output of builder
     * @param json
     * @param config
     * @return
     */
    @Override
    public Object getBuilderResult(String json, Map<String, Object> config) {
        // The OUTPUT entry is required: toString() is called before the try block, so a config
        // without it fails here instead of returning null.
        String output = config.get(AgentExecutionConstants.ConfigKey.OUTPUT.val()).toString();
        String agentType = (String) config.get(AgentExecutionConstants.ConfigKey.AGENT_TYPE.val());
        // Writing the default agent type back into config lets runAgent and resolveTriggerSource
        // see the same value later in this call.
        if (agentType == null || agentType.trim().isEmpty()) {
            agentType = AgentExecutionConstants.AgentType.BUILDER.val();
            config.put(AgentExecutionConstants.ConfigKey.AGENT_TYPE.val(), agentType);
        }
        // RUN_ID keys all execution context for this invocation. When the caller supplies none,
        // generate one and store it on `config` so everything below shares the same key.
        String runId = (String) config.get(AgentExecutionConstants.ConfigKey.RUN_ID.val());
        // Every method below reads the run id from config, so a generated id must be stored there
        // before anything else runs.
        if (runId == null || runId.trim().isEmpty()) {
            runId = UuidGenerator.getInstance().getUuid();
            config.put(AgentExecutionConstants.ConfigKey.RUN_ID.val(), runId);
        }

        // An empty or null definition skips all work and the method returns null.
        if (output != null && json != null && !json.isEmpty()) {
            try {
                JSONObject definition = new JSONObject(json);

                // Any value other than "true" (case-insensitive) disables debug logging; when the
                // property is absent the bundle default is used.
                boolean agentDebugMode = definition
                        .getJSONObject("properties")
                        .optString("agentDebugMode", AppPluginUtil.getMessage("agentBuilder.default.agentDebugMode", this.getClassName(), "agent/messages/agentPlugins"))
                        .equalsIgnoreCase("true");
                // Cache execution flags in context
                AgentExecutionContext.put(runId, "agentDebugMode", agentDebugMode);

                // System agents have their definition saved through DbHelper before the requested
                // output is produced.
                if (AgentExecutionConstants.AgentType.SYSTEM.val().equals(agentType)) {
                    DbHelper.saveSystemAgent(definition, config);
                }

                AgentExecutionConstants.OutputMode mode = AgentExecutionConstants.OutputMode.fromVal(output);
                switch (mode) {
                    case PROPERTY_OPTIONS:
                        // Returns the options JSON string built from the declared inputs; the
                        // optional VARIABLE_MAPPING_OPTIONS_CONFIG turns every input into a select
                        // box.
                        return generatePropertyOptions(definition, (JSONObject) config.get(AgentExecutionConstants.ConfigKey.VARIABLE_MAPPING_OPTIONS_CONFIG.val()));
                    case EXECUTION: {
                        try {
                            // Exceptions other than an abort are not caught in this case; they
                            // reach the outer catch, are logged, and the method returns null.
                            Response runResponse = runAgent(definition, config);
                            // Emit top-level end event for this agent run
                            if (!runId.isEmpty()) {
                                // The END status of this event is what streaming listeners watch
                                // for to stop waiting, so it must be published after runAgent
                                // returns.
                                AgentTraceEvent finishedEvent = new AgentTraceEvent(runId, 
                                        "finished_event", "end", (String) AgentExecutionContext.get(runId, "parentId"), "End", "Event End", AgentTraceStatus.END, null, null);
                                // Published with persist false, so the end marker is broadcast but
                                // not saved as a trace row.
                                publishTraceEvent(finishedEvent, false, (Boolean) AgentExecutionContext.get(runId, "agentDebugMode"));
                            }
                            return runResponse;
                        } catch (AgentAbortedException ae) {
                            // Emit end event with ABORTED status so listeners leave the running state
                            if (!runId.isEmpty()) {
                                AgentTraceEvent finishedEvent = new AgentTraceEvent(runId,
                                        "finished_event", "end", (String) AgentExecutionContext.get(runId, "parentId"),
                                        "End", "Aborted", AgentTraceStatus.ABORTED, null, null);
                                publishTraceEvent(finishedEvent, false, (Boolean) AgentExecutionContext.get(runId, "agentDebugMode"));
                            }
                            // An abort yields null instead of a Response; callers must treat null
                            // as an aborted or failed run.
                            return null; // swallow — finally cleans up
                        } finally {
                            // Propagate agent variables to parent before clearing
                            if (!runId.isEmpty()) {
                                // Copying agentVar.* entries to the parent before clearRun lets a
                                // sub-agent hand values back, e.g. a child that set agentVar.total
                                // to "5" leaves that value in the parent's context.
                                String parentRunIdFromCtx = (String) AgentExecutionContext.get(runId, "parentRunId");
                                if (parentRunIdFromCtx != null && !parentRunIdFromCtx.isEmpty()) {
                                    Map<String, Object> childCtx = AgentExecutionContext.getAll(runId);
                                    for (Map.Entry<String, Object> entry : childCtx.entrySet()) {
                                        if (entry.getKey().startsWith("agentVar.")) {
                                            AgentExecutionContext.put(parentRunIdFromCtx, entry.getKey(), entry.getValue());
                                        }
                                    }
                                }
                                // Clearing the run context is the last step, after both the end
                                // event and the variable hand-off have read from it.
                                AgentExecutionContext.clearRun(runId);
                            }
                        }
                    }
                    // Streams trace events straight into the supplied HTTP response while the
                    // agent runs on the current thread.
                    case EXECUTION_STREAM: {
                        HttpServletResponse httpResponse = (HttpServletResponse) config.get(AgentExecutionConstants.ConfigKey.HTTP_RESPONSE.val());
                        if (httpResponse == null) {
                            LogUtil.warn(getClassName(), "EXECUTION_STREAM mode requires HTTP_RESPONSE in config");
                            return null;
                        }

                        // Flush status and headers before the agent runs so the client sees 200 immediately.
                        httpResponse.setStatus(200);
                        // These headers make the response an unbuffered event stream that the
                        // client can read as events arrive.
                        httpResponse.setContentType("text/event-stream");
                        httpResponse.setCharacterEncoding("UTF-8");
                        httpResponse.setHeader("Cache-Control", "no-cache");
                        httpResponse.setHeader("Connection", "keep-alive");
                        httpResponse.setHeader("X-Accel-Buffering", "no"); // disable nginx proxy buffering
                        PrintWriter streamWriter = httpResponse.getWriter();
                        // ":ok" is an SSE comment frame; flushing it commits the 200 status before
                        // the agent starts.
                        streamWriter.write(":ok\n\n");
                        streamWriter.flush();
                        // Enable token streaming if the agent property is set
                        final boolean tokenStreamingEnabled = definition.getJSONObject("properties")
                                .optString("enableTokenStreaming", AppPluginUtil.getMessage("agentBuilder.default.enableTokenStreaming", this.getClassName(), "agent/messages/agentPlugins"))
                                .equalsIgnoreCase("true");
                        // processTask checks this context flag to decide whether to attach a token
                        // callback to the LLM call.
                        if (tokenStreamingEnabled) {
                            AgentExecutionContext.put(runId, "tokenStreamingEnabled", true);
                        }

                        // Set when the END event has been written or the stream fails; the wait
                        // loop after runAgent polls it.
                        AtomicBoolean streamDone = new AtomicBoolean(false);

                        // Register listener before executing agent so we never miss early events
                        AgentEventListener streamListener = (payload) -> {
                            // The writer is shared with the ping thread, so both lock on it to
                            // keep frames from interleaving.
                            synchronized (streamWriter) {
                                try {
                                    writeSSEEvent(streamWriter, "agent-trace-event", payload);
                                    streamWriter.flush();
                                    // End detection is a plain substring test on the serialised
                                    // event, so it depends on the exact "status":"END" text in the
                                    // payload.
                                    if (payload.contains("\"status\":\"END\"")) {
                                        streamDone.set(true);
                                    }
                                } catch (IOException ioe) {
                                    streamDone.set(true);
                                }
                            }
                        };
                        // The returned id is needed to remove exactly this listener in the finally
                        // block.
                        UUID streamListenerId = AgentEventBus.register(runId, streamListener);

                        // Ping thread keeps the HTTP connection alive through proxy idle-timeouts.
                        // SSE comment lines (":ping") are ignored by the EventSource client.
                        ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();
                        try {
                            // scheduleAtFixedRate keeps pinging until shutdownNow, independent of
                            // how long the agent runs.
                            pinger.scheduleAtFixedRate(() -> {
                                synchronized (streamWriter) {
                                    streamWriter.write(":ping\n\n");
                                    streamWriter.flush();
                                }
                            }, SSE_PING_SECONDS, SSE_PING_SECONDS, TimeUnit.SECONDS);

                            Response r = runAgent(definition, config);
                            // Emit top-level end event for this agent run
                            if (!runId.isEmpty()) {
                                AgentTraceEvent finishedEvent = new AgentTraceEvent(runId,
                                        "finished_event", "end", (String) AgentExecutionContext.get(runId, "parentId"), "End", "Event End", AgentTraceStatus.END, null, null);
                                publishTraceEvent(finishedEvent, false, (Boolean) AgentExecutionContext.get(runId, "agentDebugMode"));
                            }
                            // Wait for the END event to be written to the stream (streamDone=true)
                            // before returning. The 30 s timeout guards against stuck shutdowns.
                            long timeout = System.currentTimeMillis() + 30_000;
                            while (!streamDone.get() && System.currentTimeMillis() < timeout) {
                                Thread.sleep(200);
                            }
                            // The result is returned even when the wait timed out without seeing
                            // END.
                            return r;
                        } catch (AgentAbortedException ae) {
                            // Emit end event with ABORTED status so the client exits the live view
                            if (!runId.isEmpty()) {
                                AgentTraceEvent finishedEvent = new AgentTraceEvent(runId,
                                        "finished_event", "end", (String) AgentExecutionContext.get(runId, "parentId"),
                                        "End", "Aborted", AgentTraceStatus.ABORTED, null, null);
                                publishTraceEvent(finishedEvent, false, (Boolean) AgentExecutionContext.get(runId, "agentDebugMode"));
                            }
                            return null; // swallow — finally cleans up
                        } catch (Exception e) {
                            // Mark any RUNNING traces FAILED, then emit an end signal through
                            // AgentEventBus so the client can close the connection.
                            if (!runId.isEmpty()) {
                                failStaleRunningTraceEvents(runId, e.getMessage());
                                AgentTraceEvent signalEvent = new AgentTraceEvent(runId,
                                        "finished_event", "end", (String) AgentExecutionContext.get(runId, "parentId"),
                                        "End", "Failed", AgentTraceStatus.FAILED, null, null);
                                publishTraceEvent(signalEvent, false, (Boolean) AgentExecutionContext.get(runId, "agentDebugMode"));
                            }
                            return null;
                        } finally {
                            // The pinger is stopped first so no ping is written after the stream
                            // is torn down; pending user-input waits are then cancelled so no
                            // thread stays blocked on this run.
                            pinger.shutdownNow();
                            AgentInputBus.cancelPending(runId); // unblock any pending user-input listeners
                            // The listener is removed before the run's bus and context are
                            // cleared, so no late event is written to a closed response.
                            AgentEventBus.unregister(runId, streamListenerId);
                            AgentEventBus.clear(runId);
                            if (!runId.isEmpty()) {
                                AgentExecutionContext.clearRun(runId);
                            }
                        }
                    }
                    default:
                        // Any other output mode produces no result.
                        return null;
                }
            } catch (Exception e) {
                // Parse errors and exceptions from the EXECUTION case end here and the method
                // returns null.
                LogUtil.error(getClassName(), e, "");
            }
        }
        return null;
    }

    /**
     * Returns a one-page property-options array titled with the agent name, one field per declared
     * input, pretty-printed with four-space indent; returns null when the definition has no
     * properties or any required key is missing.
     */
    public String generatePropertyOptions(JSONObject definition, JSONObject optionsConfig) {
        String result = null;
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        if (definition != null && definition.has("properties")) {
            try {
                JSONArray propertyOptions = new JSONArray();
                
                JSONObject agentProperties = definition.getJSONObject("properties");
                JSONObject page = new JSONObject();
                propertyOptions.put(page);

                page.put("title", agentProperties.getString("name"));
                JSONArray pageProperties = new JSONArray();
                page.put("properties", pageProperties);

                // The "inputs" array is required; if it is missing the JSONException is caught
                // below and the result stays null.
                JSONArray inputsArray = agentProperties.getJSONArray("inputs");
                for (int i = 0; i < inputsArray.length(); i++) {
                    JSONObject inputObj = inputsArray.getJSONObject(i);
                    JSONObject prop = new JSONObject();
                    
                    String type = "textfield";
                    // When an options config is given, every input becomes a select box and
                    // receives every key of that config, such as options or options_callback.
                    if (optionsConfig != null) {
                        type = "selectbox";
                        // Start with external optionsConfig which might have options_callback or options
                        Iterator<String> keys = optionsConfig.keys();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            try { prop.put(key, optionsConfig.get(key)); } catch(JSONException ex) {}
                        }
                    } else if (inputObj.has("type")) {
                        // An input type "text" is mapped to "textfield"; any other declared type
                        // is passed through as the field type.
                        type = inputObj.getString("type");
                        if ("text".equals(type)) {
                            type = "textfield";
                        }
                    }
                    
                    prop.put("type", type);
                    
                    // Non-select fields are marked required; select boxes are left optional.
                    if (!"selectbox".equals(type)) {
                        prop.put("required", "true");
                    }
                    prop.put("name", inputObj.getString("name"));
                    prop.put("label", inputObj.getString("label"));
                    // getString makes name, label and description mandatory on each input; one
                    // incomplete input makes the whole result null.
                    prop.put("description", inputObj.getString("description"));
                    
                    // File inputs get the current app path, e.g. "/myApp/3", so uploads are
                    // resolved inside that app version.
                    if ("file".equals(type)) {
                        prop.put("appPath", "/" + appDef.getAppId() + "/" + appDef.getVersion());
                    }
                    
                    pageProperties.put(prop);
                }
                result = propertyOptions.toString(4);
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "");
            }
        }
        return result;
    }

    /**
     * Executes a parsed definition for the run id in config and returns the final Response; the
     * execution record is saved as RUNNING first and updated with status, node count and token
     * totals in the finally block.
     */
    public Response runAgent(JSONObject definition, Map<String, Object> config) {
        String runId = (String) config.get(AgentExecutionConstants.ConfigKey.RUN_ID.val());
        // nodeCount must be seeded: publishTraceEvent only increments an existing value, and the
        // finally block casts it to long.
        AgentExecutionContext.put(runId, "nodeCount", 0L);
        // Store agentId/agentName in the execution context for the execution record
        if (definition.has("properties")) {
            JSONObject props = definition.getJSONObject("properties");
            AgentExecutionContext.put(runId, "agentId", props.optString("id"));
            AgentExecutionContext.put(runId, "agentName", props.optString("name"));
        }
        // Extract optional username/fullName overrides from properties map
        Map<String, Object> callerProps = config.containsKey(AgentExecutionConstants.ConfigKey.PROPERTIES.val())
                ? (Map<String, Object>) config.get(AgentExecutionConstants.ConfigKey.PROPERTIES.val()) : null;

        // Resolve app_id for the execution record: current AppDefinition first,
        // then the app_id property passed in the caller's properties.
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        // The current app definition wins; the APP_ID property is used only when no app definition
        // is bound to this thread.
        if (appDef != null) {
            AgentExecutionContext.put(runId, "appId", appDef.getAppId());
        } else {
            String configAppId = callerProps != null
                    ? (String) callerProps.get(AgentExecutionConstants.ConfigKey.APP_ID.val()) : null;
            if (configAppId != null && !configAppId.isEmpty()) {
                AgentExecutionContext.put(runId, "appId", configAppId);
            }
        }

        WorkflowUserManager workflowUserManager = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        WorkflowAssignment wfAssignment = (WorkflowAssignment) config.get("workflowAssignment");
        String currentUsername = workflowUserManager.getCurrentUsername();
        String currentFullName = WorkflowUtil.getCurrentUserFullName();
        // Override from properties map when current user is anonymous/unknown
        if (currentUsername == null || currentUsername.isEmpty() || "roleAnonymous".equals(currentUsername)) {
            String configUsername = callerProps != null
                    ? (String) callerProps.get(AgentExecutionConstants.ConfigKey.USERNAME.val()) : null;
            if (configUsername != null && !configUsername.isEmpty()) {
                currentUsername = configUsername;
            }
        }
        // Fall back to a username stored in the execution context
        if (currentUsername == null || currentUsername.isEmpty() || "roleAnonymous".equals(currentUsername)) {
            String ctxUsername = (String) AgentExecutionContext.get(runId, "username");
            if (ctxUsername != null && !ctxUsername.isEmpty()) {
                currentUsername = ctxUsername;
            }
        }
        // Full name uses the same order: platform value, caller FULL_NAME property, then the run
        // context.
        if (currentFullName == null || currentFullName.isEmpty() || "roleAnonymous".equals(currentFullName)) {
            String configFullName = callerProps != null
                    ? (String) callerProps.get(AgentExecutionConstants.ConfigKey.FULL_NAME.val()) : null;
            if (configFullName != null && !configFullName.isEmpty()) {
                currentFullName = configFullName;
            }
        }
        if (currentFullName == null || currentFullName.isEmpty() || "roleAnonymous".equals(currentFullName)) {
            String ctxFullName = (String) AgentExecutionContext.get(runId, "fullName");
            if (ctxFullName != null && !ctxFullName.isEmpty()) {
                currentFullName = ctxFullName;
            }
        }
        AgentExecution execution = new AgentExecution();
        execution.setRunId(runId);
        execution.setAgentId((String) AgentExecutionContext.get(runId, "agentId"));
        execution.setAgentName((String) AgentExecutionContext.get(runId, "agentName"));
        execution.setAppId((String) AgentExecutionContext.get(runId, "appId"));

        execution.setUsername(currentUsername);
        execution.setFullName(currentFullName);

        // Workflow attribution is copied only when the run was started with a workflow assignment.
        if (wfAssignment != null) {
            execution.setProcessId(wfAssignment.getProcessId());
            execution.setActivityId(wfAssignment.getActivityId());
            execution.setActivityName(wfAssignment.getActivityName());
            execution.setProcessName(wfAssignment.getProcessName());
            execution.setProcessDefId(wfAssignment.getProcessDefId());
        }

        execution.setTriggerSource(resolveTriggerSource(config, callerProps, wfAssignment));
        execution.setStatus(AgentTraceStatus.RUNNING);
        // Saving the RUNNING record before any work means an execution row exists even if the run
        // later fails; the finally block saves it again with the final status.
        DbHelper.save(execution);

        // Input values are substituted into the definition before agentProperties is stored, so
        // later readers of agentProperties see the substituted values.
        if (config.containsKey("properties")) {
            definition = populateInputVariable(definition, (Map) config.get("properties"));
            setProperty("agentProperties", definition.getJSONObject("properties").toString());
        }

        // Seed declared agent variables with their default values
        try {
            // Seeding failures are only logged; the run continues without the declared defaults.
            JSONObject agentProps = definition.optJSONObject("properties");
            if (agentProps != null && agentProps.has("variables")) {
                JSONArray declaredVars = agentProps.getJSONArray("variables");
                for (int i = 0; i < declaredVars.length(); i++) {
                    JSONObject varObj = declaredVars.getJSONObject(i);
                    // Variables with blank names are skipped; a missing defaultValue seeds an
                    // empty string.
                    String varName = varObj.optString("name", "").trim();
                    if (!varName.isEmpty()) {
                        String defaultValue = varObj.optString("defaultValue", "");
                        AgentExecutionContext.put(runId, "agentVar." + varName, defaultValue);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.warn(getClassName(), "Could not seed agent variables: " + e.getMessage());
        }

        // When running as a sub-agent, link this run to its parent so events are relayed,
        // and copy the parent's agentVar.* values into this run's context.
        String inheritedParentRunId = (String) config.get(AgentExecutionConstants.ConfigKey.PARENT_RUN_ID.val());
        // Parent values are copied after the defaults were seeded, so a parent's agentVar.x
        // overrides the child's declared default for x.
        if (inheritedParentRunId != null && !inheritedParentRunId.isEmpty()) {
            AgentExecutionContext.put(runId, "parentRunId", inheritedParentRunId);
            // Registering the parent lets checkAbortRequested walk from this run to its ancestors,
            // and lets sub-agent events be relayed.
            AgentEventBus.registerParent(runId, inheritedParentRunId);
            RunRegistry.registerChild(runId, inheritedParentRunId);
            Map<String, Object> parentCtx = AgentExecutionContext.getAll(inheritedParentRunId);
            for (Map.Entry<String, Object> entry : parentCtx.entrySet()) {
                if (entry.getKey().startsWith("agentVar.")) {
                    AgentExecutionContext.put(runId, entry.getKey(), entry.getValue());
                }
            }
        }

        LLMConfig llmConfig = new LLMConfig();
        Messages messages = new Messages();
        llmConfig.setRunId(runId);

        AgentTraceStatus finalStatus = AgentTraceStatus.SUCCESS;

        try {
            if (definition.has("agent")) {
                JSONObject agent = definition.getJSONObject("agent");

                // The debug flag is cached again here because this method can be reached without
                // passing through getBuilderResult's caching.
                boolean agentDebugMode = definition
                        .getJSONObject("properties")
                        .optString("agentDebugMode", AppPluginUtil.getMessage("agentBuilder.default.agentDebugMode", this.getClassName(), "agent/messages/agentPlugins"))
                        .equalsIgnoreCase("true");
                // Cache execution flags in context
                AgentExecutionContext.put(runId, "agentDebugMode", agentDebugMode);

                boolean parallelToolCalls = definition
                        .getJSONObject("properties")
                        .optString("parallelToolCalls", AppPluginUtil.getMessage("agentBuilder.default.parallelToolCalls", this.getClassName(), "agent/messages/agentPlugins"))
                        .equalsIgnoreCase("true");
                // Falls back to 4 threads when the setting is missing or not a positive number;
                // Math.max below keeps at least one thread.
                int parallelToolCallThreads = parsePositiveInt(definition
                        .getJSONObject("properties")
                        .optString("parallelToolCallThreads", AppPluginUtil.getMessage("agentBuilder.default.parallelToolCallThreads", this.getClassName(), "agent/messages/agentPlugins")), 4);
                llmConfig.setParallelToolCalls(parallelToolCalls);
                llmConfig.setParallelToolCallThreads(Math.max(1, parallelToolCallThreads));

                JSONObject agentProps = definition.getJSONObject("properties");
                // Each limit uses the agent property, then the bundle default, then the hard-coded
                // number, e.g. a value of "0" or "abc" for the socket timeout yields 120 seconds.
                llmConfig.setLlmSocketTimeoutSeconds(parsePositiveInt(agentProps.optString("llmSocketTimeoutSeconds", AppPluginUtil.getMessage("agentBuilder.default.llmSocketTimeoutSeconds", this.getClassName(), "agent/messages/agentPlugins")), 120));
                llmConfig.setLlmConnectTimeoutSeconds(parsePositiveInt(agentProps.optString("llmConnectTimeoutSeconds", AppPluginUtil.getMessage("agentBuilder.default.llmConnectTimeoutSeconds", this.getClassName(), "agent/messages/agentPlugins")), 30));
                llmConfig.setLlmRetryMaxAttempts(parsePositiveInt(agentProps.optString("llmRetryMaxAttempts", AppPluginUtil.getMessage("agentBuilder.default.llmRetryMaxAttempts", this.getClassName(), "agent/messages/agentPlugins")), 3));
                llmConfig.setLlmRetryInitialDelayMs(parsePositiveInt(agentProps.optString("llmRetryInitialDelayMs", AppPluginUtil.getMessage("agentBuilder.default.llmRetryInitialDelayMs", this.getClassName(), "agent/messages/agentPlugins")), 1000));
                llmConfig.setLlmRetryMaxDelayMs(parsePositiveInt(agentProps.optString("llmRetryMaxDelayMs", AppPluginUtil.getMessage("agentBuilder.default.llmRetryMaxDelayMs", this.getClassName(), "agent/messages/agentPlugins")), 30000));

                // Only the first element of the "llm" array is used; any further entries are
                // ignored.
                if (agent.has("llm") && !agent.getJSONArray("llm").isEmpty()) {
                    // getElement returns null instead of throwing when the class cannot be loaded,
                    // which leads to the ERR_LLM_NOT_AVAILABLE response below.
                    AgentLLM llm = (AgentLLM) getElement(agent.getJSONArray("llm").getJSONObject(0), wfAssignment, AgentLLM.class);
                    if (llm != null) {
                        // Set execution metadata on the LLM plugin
                        String llmAgentType = (String) config.get(AgentExecutionConstants.ConfigKey.AGENT_TYPE.val());
                        // For system agents the LLM metadata carries the AGENT_ID and AGENT_NAME
                        // from config; other agents report this builder's label and no class name.
                        boolean isSystemAgent = AgentExecutionConstants.AgentType.SYSTEM.val().equals(llmAgentType);
                        String llmPluginClassName = isSystemAgent ? (String) config.get(AgentExecutionConstants.ConfigKey.AGENT_ID.val()) : null;
                        String llmPluginName = this.getLabel();
                        if (isSystemAgent) {
                            String systemAgentName = (String) config.get(AgentExecutionConstants.ConfigKey.AGENT_NAME.val());
                            if (systemAgentName != null && !systemAgentName.isEmpty()) {
                                llmPluginName = systemAgentName;
                            }
                        }
                        llm.setExecutionMetadata(currentUsername, runId, llmPluginName,
                                llmPluginClassName, this.getVersion());
                        // Check for files in agent config properties
                        if (config.containsKey("properties")) {
                            Map<String, Object> properties = (Map<String, Object>) config.get("properties");
                            addFileMessagesToContext(properties, messages, llm);
                        }
                        try {
                            if (agent.has("prompt")) {
                                // promptType tells prompt plugins whether they run at agent level
                                // or task level; it is switched to taskPrompt before any task
                                // runs.
                                AgentExecutionContext.put(runId, "promptType", "agentPrompt");
                                processPrompts(agent.getJSONArray("prompt"), llm, llmConfig, messages, wfAssignment);
                            }
                            AgentExecutionContext.put(runId, "promptType", "taskPrompt");
                            // Inject parent message history if provided
                            String parentMessagesJson = (String) config.get(AgentExecutionConstants.ConfigKey.PARENT_MESSAGES.val());
                            // Each entry of the parent message array is turned into a Message from
                            // its JSON text; a malformed array is skipped with a warning and the
                            // run continues.
                            if (parentMessagesJson != null && !parentMessagesJson.isEmpty()) {
                                try {
                                    JSONArray rawParentMessages = new JSONArray(parentMessagesJson);
                                    for (Object obj : rawParentMessages) {
                                        messages.add(new Message(obj.toString()));
                                    }
                                } catch (Exception e) {
                                    LogUtil.warn(getClassName(), "Could not inject parent messages: " + e.getMessage());
                                }
                            }

                            // With no tasks the run returns a fixed text response and no LLM call
                            // is made.
                            if (definition.has("tasks") && !definition.getJSONArray("tasks").isEmpty()) {
                                return processTasks(definition.getJSONArray("tasks"), llm, llmConfig, messages, wfAssignment);
                            } else {
                                return new Response("No task was configured.");
                            }
                        } catch (AgentAbortedException ae) {
                            // Aborts are rethrown so getBuilderResult can publish an ABORTED end
                            // event instead of a FAILED one.
                            throw ae; // propagate abort — never convert to FAILED
                        } catch (Exception e) {
                            finalStatus = AgentTraceStatus.FAILED;
                            // When the exception carries a Response, that response is returned
                            // with its content replaced by the error message, keeping any payload
                            // details it holds.
                            if (e instanceof AgentException) {
                                Response errResp = ((AgentException) e).getResponse();
                                if (errResp != null) {
                                    errResp.setContent(e.getMessage());
                                    return errResp;
                                }
                            }
                            return new Response(e.getMessage());
                        } finally {
                            // Closes any file streams still held by the shared messages, whatever
                            // the outcome of the tasks.
                            closeOpenFileStreams(messages);
                        }
                    }
                }
                // Reached when the llm array is missing or empty, or the LLM element could not be
                // loaded.
                finalStatus = AgentTraceStatus.FAILED;
                return new Response(ERR_LLM_NOT_AVAILABLE);
            } else {
                finalStatus = AgentTraceStatus.FAILED;
                return new Response(ERR_AGENT_NOT_FOUND);
            }
        } catch (Exception e){
            // Exceptions that escape the inner handling mark running traces FAILED and are
            // rethrown, while the finally block still records the execution.
            finalStatus = AgentTraceStatus.FAILED;
            // Mark any RUNNING traces FAILED so listeners see the failure.
            failStaleRunningTraceEvents(runId, e.getMessage());
            throw e;
        } finally {
            // Unregistering the parent link ends event relaying and the ancestor walk for this
            // run.
            AgentEventBus.unregisterParent(runId);
            if (execution != null) {
                execution.setNodeCount((long) AgentExecutionContext.get(runId, "nodeCount"));
                // An abort flag on this run or any ancestor overrides every other final status
                // with ABORTED.
                if (checkAbortRequested(runId)) {
                    finalStatus = AgentTraceStatus.ABORTED;
                }
                execution.setStatus(finalStatus);
                execution.setModifiedAt(new Date());
                String agentType = (String) config.get(AgentExecutionConstants.ConfigKey.AGENT_TYPE.val());
                execution.setAgentType(agentType);
                // Token totals are stored by accumulateTokens during the run; runs that made no
                // LLM call record zeros.
                Long inputTokenCount = (Long) AgentExecutionContext.get(runId, "inputTokenCount");
                Long outputTokenCount = (Long) AgentExecutionContext.get(runId, "outputTokenCount");
                Long cacheCreationInputTokens = (Long) AgentExecutionContext.get(runId, "cacheCreationInputTokens");
                Long cacheReadInputTokens = (Long) AgentExecutionContext.get(runId, "cacheReadInputTokens");
                execution.setInputTokenCount(inputTokenCount != null ? inputTokenCount : 0L);
                execution.setOutputTokenCount(outputTokenCount != null ? outputTokenCount : 0L);
                execution.setCacheCreationInputTokens(cacheCreationInputTokens != null ? cacheCreationInputTokens : 0L);
                execution.setCacheReadInputTokens(cacheReadInputTokens != null ? cacheReadInputTokens : 0L);
                DbHelper.save(execution);
            }
            // The abort flag is cleared after the execution is saved so the next run with this id
            // starts clean.
            DbHelper.clearAbort(runId);
        }
    }

    /**
     * Returns the first match of: explicit TRIGGER_SOURCE in config, TRIGGER_SOURCE in caller
     * properties, SUB_AGENT when a parent run id exists, PROCESS_TOOL_SYNC when a workflow
     * assignment exists, SYSTEM_AGENT for system agents, else an empty string.
     */
    protected String resolveTriggerSource(Map<String, Object> config,
                                          Map<String, Object> callerProps,
                                          WorkflowAssignment wfAssignment) {
        String triggerKey = AgentExecutionConstants.ConfigKey.TRIGGER_SOURCE.val();
        String explicit = (String) config.get(triggerKey);
        if ((explicit == null || explicit.isEmpty()) && callerProps != null && callerProps.containsKey(triggerKey)) {
            // The key is removed from the caller's properties map, so it is not treated as an
            // input value later; this changes the map the caller passed in.
            Object fromProps = callerProps.remove(triggerKey);
            if (fromProps != null) {
                explicit = fromProps.toString();
            }
        }
        if (explicit != null && !explicit.isEmpty()) {
            return explicit;
        }

        String parentRunId = (String) config.get(AgentExecutionConstants.ConfigKey.PARENT_RUN_ID.val());
        if (parentRunId != null && !parentRunId.isEmpty()) {
            // For example a run with a parent run id and a workflow assignment is recorded as
            // SUB_AGENT, because this check comes first.
            return AgentExecutionConstants.TriggerSource.SUB_AGENT.name();
        }

        if (wfAssignment != null) {
            return AgentExecutionConstants.TriggerSource.PROCESS_TOOL_SYNC.name();
        }

        String agentType = (String) config.get(AgentExecutionConstants.ConfigKey.AGENT_TYPE.val());
        if (AgentExecutionConstants.AgentType.SYSTEM.val().equals(agentType)) {
            return AgentExecutionConstants.TriggerSource.SYSTEM_AGENT.name();
        }

        return "";
    }

    /**
     * Runs the agent configured in the given AgentTool configuration map.
     *
     * @param agent The agent configuration map (must contain {@code className} and {@code properties})
     * @param wfAssignment The current workflow assignment (may be null)
     * @return The agent {@link Response}, or {@code null} if the configuration is invalid
     */
    public static Response runAgent(Object agent, WorkflowAssignment wfAssignment) {
        // Needs a Map with a non-empty "className", which is used as the agent definition id;
        // anything else returns null without running.
        if (agent != null && agent instanceof Map) {
            Map<String, Object> agentMap = (Map<String, Object>) agent;
            if (agentMap.containsKey("className") && !agentMap.get("className").toString().isEmpty()) {
                String agentId = agentMap.get("className").toString();
                return runAgent(agentId, (Map) agentMap.get("properties"), wfAssignment);
            }
        }
        return null;
    }

    /**
     * Runs the agent configured in the given AgentTool configuration map,
     * using a pre-assigned {@code runId} so that the caller can subscribe to the
     * {@link AgentEventBus} before execution starts.
     *
     * @param agent        The agent configuration map (must contain {@code className} and {@code properties}).
     * @param wfAssignment The current workflow assignment (may be {@code null}).
     * @param runId        The execution run ID to use for this agent call.
     * @return The agent {@link Response}, or {@code null} if the configuration is invalid.
     */
    public static Response runAgent(Object agent, WorkflowAssignment wfAssignment, String runId) {
        // Unlike the two-argument form, this resolves the definition from the current app and can
        // pin the run id so a listener can be registered before the run starts.
        if (agent != null && agent instanceof Map) {
            Map<String, Object> agentMap = (Map<String, Object>) agent;
            if (agentMap.containsKey("className") && !agentMap.get("className").toString().isEmpty()) {
                String agentId = agentMap.get("className").toString();
                AppDefinition appDef = AppUtil.getCurrentAppDefinition();
                BuilderDefinitionDao builderDefinitionDao = (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");
                BuilderDefinition builderDefinition = builderDefinitionDao.loadById(agentId, appDef);
                if (builderDefinition != null) {
                    String json = builderDefinition.getJson();
                    AgentBuilder builder = new AgentBuilder();
                    Map<String, Object> config = new HashMap<>();
                    config.put("workflowAssignment", wfAssignment);
                    config.put("properties", (Map<String, Object>) agentMap.get("properties"));
                    config.put(AgentExecutionConstants.ConfigKey.OUTPUT.val(), AgentExecutionConstants.OutputMode.EXECUTION.val());
                    // An empty or null runId is left out so getBuilderResult generates one.
                    if (runId != null && !runId.isEmpty()) {
                        config.put(AgentExecutionConstants.ConfigKey.RUN_ID.val(), runId);
                    }
                    // Null is returned when the run aborts or fails inside getBuilderResult, as
                    // well as when no definition is found.
                    Response result = (Response) builder.getBuilderResult(json, config);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Runs an agent with OutputMode.EXECUTION and the given properties.
     */
    public static Response runAgent(String agentId, Map properties, WorkflowAssignment wfAssignment) {
        // Uses the current app definition; the overload taking an AppDefinition does the lookup.
        return runAgent(agentId, properties, wfAssignment, AppUtil.getCurrentAppDefinition());
    }

    /**
     * Runs an agent with OutputMode.EXECUTION, the given properties, and a parent run ID.
     * Passing {@code parentRunId} as {@code PARENT_RUN_ID} makes {@link #runAgent(JSONObject, Map)}
     * register the new run as a child of the parent, relay its trace events to the parent and
     * inherit the parent's {@code agentVar.*} entries.
     */
    public static Response runAgent(String agentId, Map properties, WorkflowAssignment wfAssignment, String parentRunId) {
        // The definition is resolved from the current app, and the call blocks until the child run
        // finishes.
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        BuilderDefinitionDao builderDefinitionDao = (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");
        BuilderDefinition builderDefinition = builderDefinitionDao.loadById(agentId, appDef);
        if (builderDefinition != null) {
            String json = builderDefinition.getJson();
            AgentBuilder builder = new AgentBuilder();
            Map<String, Object> config = new HashMap<>();
            config.put("workflowAssignment", wfAssignment);
            config.put("properties", properties);
            config.put(AgentExecutionConstants.ConfigKey.OUTPUT.val(), AgentExecutionConstants.OutputMode.EXECUTION.val());
            if (parentRunId != null && !parentRunId.isEmpty()) {
                config.put(AgentExecutionConstants.ConfigKey.PARENT_RUN_ID.val(), parentRunId);
            }
            // Returns null when the definition is missing or getBuilderResult returns null.
            return (Response) builder.getBuilderResult(json, config);
        }
        return null;
    }

    /**
     * Runs an agent with OutputMode.EXECUTION and the given properties as a child of {@code parentRunId},
     * merging {@code extraConfig} into the execution config.
     */
    public static Response runAgent(String agentId, Map properties, WorkflowAssignment wfAssignment, String parentRunId, Map<String, Object> extraConfig) {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        BuilderDefinitionDao builderDefinitionDao = (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");
        BuilderDefinition builderDefinition = builderDefinitionDao.loadById(agentId, appDef);
        if (builderDefinition != null) {
            String json = builderDefinition.getJson();
            AgentBuilder builder = new AgentBuilder();
            Map<String, Object> config = new HashMap<>();
            config.put("workflowAssignment", wfAssignment);
            config.put("properties", properties);
            config.put(AgentExecutionConstants.ConfigKey.OUTPUT.val(), AgentExecutionConstants.OutputMode.EXECUTION.val());
            if (parentRunId != null && !parentRunId.isEmpty()) {
                config.put(AgentExecutionConstants.ConfigKey.PARENT_RUN_ID.val(), parentRunId);
            }
            if (extraConfig != null) {
                // extraConfig is applied last, so its keys override output, properties and the
                // parent run id set above.
                config.putAll(extraConfig);
            }
            return (Response) builder.getBuilderResult(json, config);
        }
        return null;
    }

    /**
     * Runs an agent with OutputMode.EXECUTION and the given properties,
     * resolving the agent definition from the supplied {@code appDef} (which may
     * differ from the calling app's definition).
     *
     * <p>Usage:
     * <pre>{@code
     * AppDefinition otherApp = appDefinitionDao.loadVersion(appId, version);
     * AgentBuilder.runAgent(agentId, props, wf, otherApp);
     * }</pre>
     */
    public static Response runAgent(String agentId, Map properties, WorkflowAssignment wfAssignment, AppDefinition appDef) {
        // Passes a null run id, so one is generated for the run.
        return runAgent(agentId, properties, wfAssignment, appDef, null);
    }

    /**
     * Runs an agent with OutputMode.EXECUTION, a cross-app definition, and a
     * pre-assigned {@code runId}. Use this variant when the caller needs to
     * subscribe to the {@link org.prinevik.ai.agent.core.AgentEventBus} before the
     * agent begins executing.
     */
    public static Response runAgent(String agentId, Map properties, WorkflowAssignment wfAssignment, AppDefinition appDef, String runId) {
        // The definition is loaded from the given app, which may differ from the app bound to the
        // current request.
        BuilderDefinitionDao builderDefinitionDao = (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");
        BuilderDefinition builderDefinition = builderDefinitionDao.loadById(agentId, appDef);
        if (builderDefinition != null) {
            String json = builderDefinition.getJson();
            AgentBuilder builder = new AgentBuilder();
            Map<String, Object> config = new HashMap<>();
            config.put("workflowAssignment", wfAssignment);
            config.put("properties", properties);
            config.put(AgentExecutionConstants.ConfigKey.OUTPUT.val(), AgentExecutionConstants.OutputMode.EXECUTION.val());
            if (runId != null && !runId.isEmpty()) {
                config.put(AgentExecutionConstants.ConfigKey.RUN_ID.val(), runId);
            }
            return (Response) builder.getBuilderResult(json, config);
        }
        return null;
    }

    /**
     * Persists an agent execution as an async job and returns immediately.
     *
     * @param agentId   The builder definition ID of the agent to run.
     * @param properties Input properties for the agent.
     * @param wfAssignment Workflow assignment for process/activity attribution (may be null).
     * @param appDef The app definition context for agent lookup.
     * @return The async job ID, or null on error.
     */
    public static String submitAsync(String agentId, Map<String, Object> properties, WorkflowAssignment wfAssignment, AppDefinition appDef) {
        // Nothing is executed here; the job row is saved and its id returned, and any failure,
        // including a null appDef, is logged and yields null.
        try {
            AgentAsyncJobDao dao = (AgentAsyncJobDao) AppContext.getInstance().getAppContext().getBean("agentAsyncJobDao");
            JSONObject propsJson = new JSONObject();
            if (properties != null) {
                // Properties with null values are left out of the stored JSON.
                properties.forEach((k, v) -> { if (v != null) { propsJson.put(k, v); } });
            }
            AgentAsyncJob job = new AgentAsyncJob();
            job.setAgentId(agentId);
            job.setAgentPropertiesJson(propsJson.toString());
            job.setAppId(appDef.getAppId());
            job.setAppVersion(appDef.getVersion().toString());
            // The job records the user submitting it, taken from the current workflow user.
            job.setUsername(WorkflowUtil.getCurrentUsername());
            if (wfAssignment != null) {
                job.setProcessId(wfAssignment.getProcessId());
                job.setActivityId(wfAssignment.getActivityId());
                job.setProcessName(wfAssignment.getProcessName());
                job.setActivityName(wfAssignment.getActivityName());
                job.setActivityDefId(wfAssignment.getActivityDefId());
                job.setProcessDefId(wfAssignment.getProcessDefId());
            }
            dao.save(job);
            LogUtil.info(AgentBuilder.class.getName(), "Async agent job queued: " + job.getId() + " agent=" + agentId);
            return job.getId();
        } catch (Exception e) {
            LogUtil.error(AgentBuilder.class.getName(), e, "Error submitting async agent job");
            return null;
        }
    }

    /**
     * Fills ${name} placeholders across the whole serialised definition with caller input values,
     * handling placeholders that sit inside strings already escaped once, twice or three times;
     * returns the definition unchanged when no inputs are declared.
     */
    protected JSONObject populateInputVariable(JSONObject definition, Map properties) {
        JSONObject agentProperties = definition.getJSONObject("properties");
        JSONArray inputsArray = agentProperties.getJSONArray("inputs");
        if (!inputsArray.isEmpty()) {
            String tempDef = definition.toString();
            // Escaped-quote sequences are swapped for marker tokens, deepest escape level first,
            // so the shorter sequence cannot match inside a longer one.
            tempDef = tempDef.replaceAll(StringUtil.escapeRegex("\\\\\\\\\\\\\\\""), "__ESC3__")
                    .replaceAll(StringUtil.escapeRegex("\\\\\\\""), "__ESC2__")
                    .replaceAll(StringUtil.escapeRegex("\\\""), "__ESC1__")
            ;
            for (int i = 0; i < inputsArray.length(); i++) {
                JSONObject inputObj = inputsArray.getJSONObject(i);
                String name = inputObj.getString("name");
                // Inputs missing from the properties become an empty string, so their placeholders
                // are erased rather than left in place.
                String value = "";
                if (properties.containsKey(name)) {
                    value = properties.get(name).toString();
                    // neutralise hash-variable starts so input values cannot trigger
                    // hash-variable substitution downstream
                    value = ToolArgumentGuard.neutraliseHashVariableStarts(value);
                    // Backslashes are doubled and the value is JSON-escaped so it stays valid
                    // inside a JSON string literal once reparsed.
                    value = value.replace("\\", "\\\\");
                    value = StringUtil.escapeString(value, "json");
                }                
                // Values that contain marker text skip the region-aware step and only get the
                // plain replacement below.
                if (!value.contains("__ESC")) {
                    if (tempDef.contains("__ESC3__")) {
                        // Inside text bounded by the deepest marker, the value's own escaped
                        // quotes are rewritten to the next deeper marker, so they gain one more
                        // escape level when markers are restored.
                        tempDef = tempDef.replaceAll("(__ESC3__.*?)" + StringUtil.escapeRegex("${" + name + "}") + "(.*?__ESC3__)",
                            "$1" + StringUtil.escapeRegex(value.replaceAll(StringUtil.escapeRegex("\\\""), StringUtil.escapeRegex("__ESC4__"))) + "$2");
                    }
                    if (tempDef.contains("__ESC2__")) {
                        tempDef = tempDef.replaceAll("(__ESC2__.*?)" + StringUtil.escapeRegex("${" + name + "}") + "(.*?__ESC2__)",
                            "$1" + StringUtil.escapeRegex(value.replaceAll(StringUtil.escapeRegex("\\\""), StringUtil.escapeRegex("__ESC3__"))) + "$2");
                    }
                    if (tempDef.contains("__ESC1__")) {
                        tempDef = tempDef.replaceAll("(__ESC1__.*?)" + StringUtil.escapeRegex("${" + name + "}") + "(.*?__ESC1__)",
                            "$1" + StringUtil.escapeRegex(value.replaceAll(StringUtil.escapeRegex("\\\""), StringUtil.escapeRegex("__ESC2__"))) + "$2");
                    }
                }
                // Any placeholder left outside marked regions is replaced with the value as
                // prepared above.
                tempDef = tempDef.replaceAll(StringUtil.escapeRegex("${" + name + "}"), StringUtil.escapeRegex(value));
            }

            // Markers are turned back into escape sequences; the extra deepest marker produced by
            // substitution is restored to the deepest sequence.
            tempDef = tempDef
                    .replaceAll("__ESC4__", StringUtil.escapeRegex("\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\""))
                    .replaceAll("__ESC3__", StringUtil.escapeRegex("\\\\\\\\\\\\\\\""))
                    .replaceAll("__ESC2__", StringUtil.escapeRegex("\\\\\\\""))
                    .replaceAll("__ESC1__", StringUtil.escapeRegex("\\\""));
            // Reparsing turns the text back into JSON; a substitution that breaks the JSON fails
            // here with a JSONException for the caller.
            definition = new JSONObject(tempDef);            
        }
        return definition;
    }

    /**
     * Builds the prompt messages: the central instructions (core prompt plus active skills)
     * for the active target are added first as a system message, followed by the enabled
     * prompt plugins in JSON array order.
     */
    protected void processPrompts(JSONArray prompts, AgentLLM llm,
                                  LLMConfig llmConfig, Messages messages,
                                  WorkflowAssignment wfAssignment) {
        // The active composer class, when present, picks which central instructions apply;
        // otherwise the AGENT_BUILDER target is used.
        String composerClass = AbstractComposerChat.getActiveComposerClass();
        String target = composerClass != null ? composerClass : "AGENT_BUILDER";
        String centralInstructions = SkillUtil.getCentralInstructions(target);
        if (!centralInstructions.isEmpty()) {
            // Central instructions are added before any prompt plugin output
            messages.add(new Message(Message.Role.SYSTEM, centralInstructions));
        }

        for (int i = 0; i < prompts.length(); i++) {
            JSONObject promptObj = prompts.getJSONObject(i);
            if (isElementEnabled(promptObj)) {
                // requireElement throws AgentException when a className is given but cannot be
                // loaded, so one broken prompt stops the run.
                AgentPrompt prompt = (AgentPrompt) requireElement(promptObj, wfAssignment, AgentPrompt.class);
                if (prompt != null) {
                    prompt.generateWithTrace(llm, llmConfig, messages);
                }
            }
        }
    }

    /**
     * Closes and detaches the file stream of every message; a message that cannot be read is
     * skipped and close failures are ignored.
     */
    private void closeOpenFileStreams(Messages messages) {
        if (messages == null) return;
        for (int i = 0; i < messages.length(); i++) {
            Message m;
            try {
                m = messages.get(i);
            } catch (Exception e) {
                continue;
            }
            InputStream is = m.getFileInputSteam();
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {

                } finally {
                    m.setFileInputStream(null);
                }
            }
        }
    }

    /**
     * Checks the run and then its ancestors via AgentEventBus.getParent, up to 10 runs in all, so
     * an abort of a parent or grandparent also stops this run.
     */
    protected boolean checkAbortRequested(String runId) {
        String current = runId;
        int depth = 0;
        while (current != null && depth < 10) {
            if (DbHelper.isAbortRequested(current)) return true;
            current = AgentEventBus.getParent(current);
            depth++;
        }
        return false;
    }

    protected Response processTasks(JSONArray tasks, AgentLLM llm, LLMConfig llmConfig, Messages messages, WorkflowAssignment wfAssignment) {
        // Default cap on executed tasks; the agent property can change it, and a non-positive
        // setting falls back to the bundle default and then to 50.
        int maxIterations = 50;
        try {
            Object agentPropsRaw = getProperty("agentProperties");
            if (agentPropsRaw != null) {
                JSONObject agentProps = new JSONObject(agentPropsRaw.toString());
                maxIterations = agentProps.optInt("maxIterations", maxIterations);
                if (maxIterations <= 0) maxIterations = parsePositiveInt(AppPluginUtil.getMessage("agentBuilder.default.maxIterations", this.getClassName(), "agent/messages/agentPlugins"), 50);
            }
        } catch (Exception ignored) {}

        Response response = null;
        int iterationCount = 0;
        // Task index, moved by GOTO decisions and guard redirects as well as by the normal
        // increment.
        int i = 0;
        while (i < tasks.length()) {
            String runId = (llmConfig != null) ? llmConfig.getRunId() : null;
            // Aborts are checked before each task, and again after it, so no new task starts once
            // an abort is requested.
            if (runId != null && checkAbortRequested(runId)) {
                LogUtil.warn(getClassName(), "processTasks: abort requested for runId=" + runId + ". Stopping.");
                break;
            }
            // The cap counts every executed task including revisits, e.g. with two tasks where the
            // second always jumps back to the first, execution stops after 50 task runs.
            if (iterationCount >= maxIterations) {
                LogUtil.warn(getClassName(), "processTasks: maxIterations (" + maxIterations + ") reached — possible infinite GOTO loop. Stopping execution.");
                break;
            }
            iterationCount++;
            JSONObject task = tasks.getJSONObject(i);
            // Resolve task timeout
            int taskTimeout = 0;
            try {
                JSONObject tp = task.optJSONObject("properties");
                if (tp != null) taskTimeout = tp.optInt("taskTimeoutSeconds", 0);
            } catch (Exception ignored) {}
            String taskLabel = task.optJSONObject("properties") != null
                    ? task.getJSONObject("properties").optString("label", "?") : "?";
            if (runId != null) {
                // The per-run task counter is advanced before each task, including revisits;
                // processTask uses it for "Task N" labels.
                AgentExecutionContext.nextTaskSequence(runId);
            }
            try {
                if (taskTimeout > 0) {
                    // A one-element array lets the lambda pass the task's LLM config back out,
                    // since lambdas can only capture effectively final variables.
                    final Object[] workerTaskLlmConfig = new Object[1];
                    response = runWithTimeout(
                        () -> {
                            Response taskResponse = processTask(task, llm, llmConfig, messages, wfAssignment);
                            if (runId != null) {
                                // Read on the worker before runWithTimeout clears the run context
                                // there.
                                workerTaskLlmConfig[0] = AgentExecutionContext.get(runId, "taskLlmConfig");
                            }
                            return taskResponse;
                        },
                        taskTimeout, runId, taskLabel);
                    // re-establish execution context after running on the timeout thread
                    if (runId != null) {
                        // The worker clears the run's context when it finishes, so parentId and
                        // the task's LLM config are written back here for the decision step and
                        // later events.
                        AgentExecutionContext.put(runId, "parentId",
                            task.getJSONObject("properties").getString("id"));
                        AgentExecutionContext.put(runId, "taskLlmConfig",
                            workerTaskLlmConfig[0]);
                    }
                } else {
                    response = processTask(task, llm, llmConfig, messages, wfAssignment);
                }
            } catch (AgentGuardRedirectException e) {
                // A guard redirect jumps to the named task; an unknown target stops the loop and
                // returns the last response.
                int targetIdx = findTaskIndexById(tasks, e.getTargetTaskId());
                if (targetIdx < 0) {
                    LogUtil.warn(getClassName(), "Guard redirect target '" + e.getTargetTaskId()
                            + "' not found. Stopping execution. Reason: " + e.getMessage());
                    return response;
                }
                LogUtil.warn(getClassName(), "Guard REDIRECT → task '" + e.getTargetTaskId()
                        + "'. Reason: " + e.getMessage());
                i = targetIdx;
                continue;
            } catch (AgentAbortedException e) {
                // User-initiated abort — stop task loop cleanly, no retry
                LogUtil.warn(getClassName(), "processTasks: aborted during task execution. runId=" + runId);
                // An abort inside a task returns whatever response was produced by earlier tasks,
                // possibly null.
                return response;
            } catch (AgentException e) {
                // Task failures, including timeouts from runWithTimeout and guard BLOCK results,
                // fail running traces and are rethrown so runAgent records FAILED.
                LogUtil.warn(getClassName(), "processTasks: task '" + taskLabel + "' failed: " + e.getMessage());
                if (runId != null) {
                    failStaleRunningTraceEvents(runId, e.getMessage());
                }
                throw e;
            }

            // Check abort between tasks
            if (runId != null && checkAbortRequested(runId)) {
                LogUtil.warn(getClassName(), "processTasks: abort requested after task completion. runId=" + runId + ". Stopping.");
                break;
            }

            // Use the per-task LLM config stored by processTask for the decision, if available
            LLMConfig configForDecision = (runId != null)
                    ? (LLMConfig) AgentExecutionContext.get(runId, "taskLlmConfig") : null;
            if (configForDecision == null) {
                configForDecision = llmConfig;
            }
            DecisionResult decision = evaluateTaskDecision(task, llm, configForDecision, response, wfAssignment);
            switch (decision.getAction()) {
                case ABORT:
                    // ABORT ends the loop early and returns the current task's response.
                    return response;
                case GOTO: {
                    // GOTO to an unknown target also stops the loop and returns the current
                    // response.
                    int targetIndex = resolveTaskIndex(tasks, decision);
                    if (targetIndex < 0) {
                        LogUtil.warn(getClassName(), "processTasks: GOTO target task '"
                                + decision.getTarget() + "' (type=" + decision.getTargetType()
                                + ") not found. Stopping execution.");
                        return response;
                    }
                    i = targetIndex;
                    continue;
                }
                case CONTINUE:
                default:
                    break;
            }
            i++;
        }
        return response;
    }

    /**
     * Evaluates all AgentDecision plugins attached to the given task and returns the first
     * non-CONTINUE result, or CONTINUE if no decision has fired.
     */
    protected DecisionResult evaluateTaskDecision(JSONObject task, AgentLLM llm, LLMConfig llmConfig, Response response, WorkflowAssignment wfAssignment) {
        // Decisions run in array order; the first non-CONTINUE result is returned and later
        // decisions are not evaluated; a null result is treated as CONTINUE.
        if (!task.has("decision")) return DecisionResult.continueExecution();
        JSONArray decisions = task.getJSONArray("decision");
        for (int d = 0; d < decisions.length(); d++) {
            JSONObject decisionObj = decisions.getJSONObject(d);
            if (isElementEnabled(decisionObj)) {
                // Disabled decisions are skipped; an enabled one whose class cannot be loaded
                // throws AgentException.
                AgentDecision decisionPlugin = (AgentDecision) requireElement(decisionObj, wfAssignment, AgentDecisionAbstract.class);
                if (decisionPlugin != null) {
                    DecisionResult result = decisionPlugin.decideWithTrace(llm, llmConfig, response);
                    if (result != null && result.getAction() != DecisionResult.Action.CONTINUE) {
                        return result;
                    }
                }
            }
        }
        return DecisionResult.continueExecution();
    }

    /**
     * Resolves the index of the task referenced by a GOTO DecisionResult.
     * Supports target types: TASK_ID, LABEL, and 1-based INDEX. Returns -1 if not found.
     */
    protected int resolveTaskIndex(JSONArray tasks, DecisionResult decision) {
        // INDEX targets are 1-based, e.g. "3" yields index 2, while "0", out-of-range or
        // non-numeric targets yield -1; LABEL matches ignore case and any other type compares the
        // task id exactly, the first match winning.
        String target = decision.getTarget();
        DecisionResult.TargetType type = decision.getTargetType();
        if (target == null || target.isEmpty()) return -1;

        if (type == DecisionResult.TargetType.INDEX) {
            try {
                int idx = Integer.parseInt(target) - 1;
                return (idx >= 0 && idx < tasks.length()) ? idx : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        for (int t = 0; t < tasks.length(); t++) {
            JSONObject task = tasks.getJSONObject(t);
            if (task.has("properties")) {
                JSONObject props = task.getJSONObject("properties");
                if (type == DecisionResult.TargetType.LABEL) {
                    if (target.equalsIgnoreCase(props.optString("label", ""))) return t;
                } else { // TASK_ID or default
                    if (target.equals(props.optString("id", ""))) return t;
                }
            }
        }
        return -1;
    }

    /** Resolves the index of the task with the given id via resolveTaskIndex. */
    protected int findTaskIndexById(JSONArray tasks, String taskId) {
        // Built as a GOTO result from the id, so matching goes through the same id comparison as
        // GOTO decisions.
        return resolveTaskIndex(tasks, DecisionResult.goTo(taskId));
    }

    protected void processEnhancers(JSONArray enhancers, AgentLLM llm, LLMConfig llmConfig, Response response, WorkflowAssignment wfAssignment) {
        // Each enabled enhancer receives the same response object, in array order.
        for (int i = 0; i < enhancers.length(); i++) {
            JSONObject enhancerObj = enhancers.getJSONObject(i);
            if (isElementEnabled(enhancerObj)) {
                AgentEnhancer enhancer = (AgentEnhancer) requireElement(enhancerObj, wfAssignment, AgentEnhancer.class);
                if (enhancer != null) {
                    enhancer.enhanceWithTrace(llm, llmConfig, response);
                }
            }
        }
    }

    /**
     * Registers each enabled tool's functions in agentTools, the first registration of a function
     * name winning; system functions are registered for direct calls but not offered to the LLM.
     */
    protected void processTools(JSONArray tools, Functions functions, Map<String, AgentTool> agentTools, WorkflowAssignment wfAssignment, AgentTaskMetadata metadata) {
        for (int i = 0; i < tools.length(); i++) {
            JSONObject toolObj = tools.getJSONObject(i);
            if (isElementEnabled(toolObj)) {
                AgentTool tool = (AgentTool) requireElement(toolObj, wfAssignment, AgentTool.class);
                if (tool != null) {
                    Functions toolFunctions = tool.getFunctions();
                    for (int j = 0; j < toolFunctions.length(); j++) {
                        Function function = toolFunctions.get(j);
                        String functionName = function.getName();
                        if (!agentTools.containsKey(functionName)) {
                            agentTools.put(functionName, tool);
                            // For example the memory "store" function is hidden from the model
                            // when memory and auto-sync are on, because handleToolCalls calls it
                            // itself after each round.
                            if (!TaskUtil.isSystemToolFunction(functionName, metadata)) {
                                functions.add(function);
                            }
                        }
                    }

                    // Process sub-tools
                    if (toolObj.has("tool") && !toolObj.getJSONArray("tool").isEmpty()) {
                        Functions subFunctions = new Functions();
                        processTools(toolObj.getJSONArray("tool"), subFunctions, agentTools, wfAssignment, metadata);
                        // Only a GroupAgentTool receives the sub-function list; other tools with
                        // nested tools only contribute their entries to the map.
                        if (tool instanceof GroupAgentTool) {
                            ((GroupAgentTool) tool).registerSubFunctions(subFunctions);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one task against a deep copy of the shared messages and appends only the final
     * assistant message back to the shared list; it publishes RUNNING then SUCCESS or FAILED trace
     * events for the task node.
     */
    protected Response processTask(JSONObject task, AgentLLM llm, LLMConfig llmConfig, Messages messages, WorkflowAssignment wfAssignment) {
        // This Gson instance serialises the request and response stored on the task's final trace
        // event.
        Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Response.class, new ResponseAdapter())
                    .create();
        AgentTraceEvent event = new AgentTraceEvent();
        event.setRunId(llmConfig.getRunId());
        event.setNodeId(UuidGenerator.getInstance().getUuid());
        // The task id is used as defId and parentId of the task node, and as the context parentId
        // for nested events.
        event.setDefId(task.getJSONObject("properties").getString("id"));
        event.setType("Task");
        event.setLabel(task.getJSONObject("properties").getString("label"));
        // personalizedName is an optional per-task alias
        event.setPersonalizedName(task.getJSONObject("properties").optString("personalizedName", null));
        event.setStatus(AgentTraceStatus.RUNNING);
        event.setParentId(task.getJSONObject("properties").getString("id"));
        AgentExecutionContext.put(llmConfig.getRunId(),"parentId", task.getJSONObject("properties").getString("id"));
        // A persisted RUNNING event, which also increments the run's nodeCount.
        publishTraceEvent(event, true, (Boolean) AgentExecutionContext.get(llmConfig.getRunId(),"agentDebugMode"));
        // Snapshot of the conversation before the task runs, used as the request of the final
        // trace event.
        Messages taskInput = Messages.deepCopy(messages);

        // Per-task LLM override — clone a new LLMConfig for this task and apply overrides
        LLMConfig taskLlmConfig = LLMConfig.cloneForTask(llmConfig);
        applyTaskLLMOverrides(taskLlmConfig, task);

        // Declared here so finally can close open InputStreams on messages added during processing.
        Messages taskMessages = null;

        try {
            // agentProperties must have been stored by runAgent; without it this line throws and
            // the task fails.
            JSONObject agentProps = new JSONObject(getProperty("agentProperties").toString());
            AgentTaskMetadata metadata = new AgentTaskMetadata();
            
            metadata.setAgentId(agentProps.optString("id", null));
            metadata.setName(agentProps.optString("name", null));
            // Agent-level memory flags, which are replaced below when the task has tools.
            if (agentProps.has("useMemory")) {
                metadata.setUseMemory(agentProps.optBoolean("useMemory", false));
            }
            if (agentProps.has("isMemoryAutoSync")) {
                metadata.setIsMemoryAutoSync(agentProps.optBoolean("isMemoryAutoSync", true));
            }

            // Read per-task history limit (0 = unlimited)
            int maxHistoryMessages = task.getJSONObject("properties").optInt("maxHistoryMessages", 0);
            metadata.setMaxHistoryMessages(maxHistoryMessages);

            Functions functions = new Functions();
            Map<String, AgentTool> tools = new HashMap<>();

            // Process the LLM request configuration for this task (uses the cloned config with task-level overrides)
            new AgentLLMRequestProcessor(llm, taskLlmConfig, task).process();

            // Prompts, guards and tool rounds of this task work on this copy, so they do not reach
            // later tasks.
            taskMessages = Messages.deepCopy(messages);

            if (task.has("prompt") && !task.getJSONArray("prompt").isEmpty()) {
                processPrompts(task.getJSONArray("prompt"), llm, taskLlmConfig, taskMessages, wfAssignment);
            }

            if (task.has("guard") && !task.getJSONArray("guard").isEmpty()) {
                // Input guards can stop the task here by throwing a block or a redirect before the
                // LLM is called.
                processInputGuards(task.getJSONArray("guard"), taskLlmConfig, taskMessages, task, wfAssignment);
            }

            if (task.has("tool") && !task.getJSONArray("tool").isEmpty()) {
                // Memory flags are derived from the task's own tools, overriding the agent-level
                // values read above.
                metadata.setUseMemory(TaskUtil.hasMemoryTool(task));
                metadata.setIsMemoryAutoSync(TaskUtil.isMemoryAutoSync(task));
                processTools(task.getJSONArray("tool"), functions, tools, wfAssignment, metadata);
            }

            // Set again right before the LLM call, after prompts, guards and tools have run.
            AgentExecutionContext.put(taskLlmConfig.getRunId(),"parentId", task.getJSONObject("properties").getString("id"));

            // Enable token streaming if the flag was set in the execution context
            Response response;
            boolean streamingEnabled = Boolean.TRUE.equals(AgentExecutionContext.get(taskLlmConfig.getRunId(), "tokenStreamingEnabled"));
            if (streamingEnabled) {
                // One node id is shared by all TokenDelta events and the later LLMMessage event,
                // so the client shows them as a single node.
                String streamNodeId = UuidGenerator.getInstance().getUuid();
                taskLlmConfig.setStreamNodeId(streamNodeId);
                String taskParentId = task.getJSONObject("properties").getString("id");
                taskLlmConfig.setTokenStreamCallback(token -> {
                    AgentTraceEvent deltaEvent = new AgentTraceEvent();
                    deltaEvent.setRunId(taskLlmConfig.getRunId());
                    deltaEvent.setNodeId(streamNodeId);
                    deltaEvent.setType("TokenDelta");
                    deltaEvent.setLabel(token);
                    deltaEvent.setStatus(AgentTraceStatus.RUNNING);
                    deltaEvent.setParentId(taskParentId);
                    // Token deltas are neither persisted nor debug-logged.
                    publishTraceEvent(deltaEvent, false, false);
                });
            }

            // Trimming happens on the task copy right before the first LLM call.
            trimContextWindow(taskMessages, llm, taskLlmConfig);

            Consumer<String> tokenCb = taskLlmConfig.getTokenStreamCallback();
            if (tokenCb != null) {
                response = llm.getStreamingResponseWithTrace(taskLlmConfig, taskMessages, functions, tokenCb);
            } else {
                response = llm.getResponseWithTrace(taskLlmConfig, taskMessages, functions);
            }
            // Tokens are added under the run id of the shared config, which is also the clone's
            // run id.
            accumulateTokens(llmConfig.getRunId(), response);

            // If abort fired during the LLM call, stop immediately without running tool calls
            if (taskLlmConfig.getRunId() != null && checkAbortRequested(taskLlmConfig.getRunId())) {
                throw new AgentAbortedException("Execution aborted for runId: " + taskLlmConfig.getRunId());
            }

            // Pass the task's llmConfig so it has the correct streamNodeId set for tool call events
            response = handleToolCalls(response, tools, llm, metadata, taskLlmConfig, taskMessages, functions);

            // Validate output after auto-execution of tools
            if (task.has("guard") && !task.getJSONArray("guard").isEmpty()) {
                // Output guards see the final response after every tool round.
                processOutputGuards(task.getJSONArray("guard"), taskLlmConfig, response, task, wfAssignment);
            }

            // Only the final assistant message is appended to the shared messages, so later tasks
            // see this task's answer but not its tool traffic.
            if (response != null && response.getMessage() != null) {
                JSONObject msgObj = response.getMessage();
                // Optionally label the outgoing task result so downstream tasks can tell
                // which prior task produced which result (opt-in via includeTaskMetadata).
                String taskCounter = null;
                // With includeTaskMetadata, the result is labelled, e.g. sequence 2 and label
                // "Summarise" give "Task 2 'Summarise' result: ..."; without a sequence it becomes
                // "Task 'Summarise' result: ...".
                if (isTaskMetadataIncluded(task)) {
                    Integer seq = (Integer) AgentExecutionContext.get(taskLlmConfig.getRunId(), "taskSequence");
                    JSONObject taskProps = task.optJSONObject("properties");
                    String label = taskProps != null ? taskProps.optString("label", "").trim() : "";
                    taskCounter = seq != null ? ("Task " + seq) : null;
                    if (!label.isEmpty()) {
                        taskCounter = taskCounter != null ? (taskCounter + " '" + label + "'") : ("Task '" + label + "'");
                    }
                }
                if (taskCounter != null) {
                    Object content = msgObj.opt("content");
                    if (content instanceof String) {
                        // A copy is changed so the response's own message stays unlabelled.
                        JSONObject copy = new JSONObject(msgObj.toString());
                        copy.put("content", taskCounter + " result: " + content);
                        messages.add(new Message(copy.toString()));
                    } else if (content instanceof JSONArray) {
                        // Only the first text block gets the label; other blocks are kept
                        // unchanged.
                        JSONArray blocks = new JSONArray(content.toString());
                        for (int i = 0; i < blocks.length(); i++) {
                            JSONObject block = blocks.optJSONObject(i);
                            if (block != null && "text".equals(block.optString("type"))) {
                                block.put("text", taskCounter + " result: " + block.optString("text"));
                                break;
                            }
                        }
                        JSONObject copy = new JSONObject(msgObj.toString());
                        copy.put("content", blocks);
                        messages.add(new Message(copy.toString()));
                    } else {
                        // Messages without a string or block-array content are added unchanged
                        messages.add(new Message(msgObj.toString()));
                    }
                } else {
                    messages.add(new Message(msgObj.toString()));
                }
            }

            AgentExecutionContext.put(taskLlmConfig.getRunId(), "parentId", task.getJSONObject("properties").getString("id"));
            // processTasks reads this config for the task's decision step.
            AgentExecutionContext.put(taskLlmConfig.getRunId(), "taskLlmConfig", taskLlmConfig);

            // Emit LLMMessage trace event.
            // Use the same streamNodeId as TokenDelta events so they share one node.
            if (response != null && response.getContent() != null && !response.getContent().isEmpty()) {
                AgentTraceEvent msgEvent = new AgentTraceEvent();
                msgEvent.setRunId(taskLlmConfig.getRunId());
                String sNodeId = taskLlmConfig.getStreamNodeId();
                msgEvent.setNodeId(sNodeId != null ? sNodeId : UuidGenerator.getInstance().getUuid());
                msgEvent.setType("LLMMessage");
                msgEvent.setLabel(response.getContent());
                msgEvent.setStatus(AgentTraceStatus.SUCCESS);
                msgEvent.setParentId(task.getJSONObject("properties").getString("id"));
                publishTraceEvent(msgEvent, false, (Boolean) AgentExecutionContext.get(taskLlmConfig.getRunId(), "agentDebugMode"));
            }

            // Enhancers run before the SUCCESS event is built, so the recorded response reflects
            // their changes.
            if (task.has("enhancer") && !task.getJSONArray("enhancer").isEmpty()) {
                processEnhancers(task.getJSONArray("enhancer"), llm, taskLlmConfig, response, wfAssignment);
            }

            // Copying the RUNNING event keeps its node id, so the SUCCESS event completes the same
            // node.
            AgentTraceEvent finalEvent = new AgentTraceEvent(event);
            finalEvent.setStatus(AgentTraceStatus.SUCCESS);
            finalEvent.setRequest(JsonUtil.sanitizeJson(gson.toJson(JsonParser.normalizeJson(taskInput))));
            finalEvent.setResponse(JsonUtil.sanitizeJson(gson.toJson(JsonParser.normalizeJson(response))));
            publishTraceEvent(finalEvent, true, (Boolean) AgentExecutionContext.get(taskLlmConfig.getRunId(), "agentDebugMode"));

            if (response != null) {
                // The caller gets the task's full local conversation, including prompts and tool
                // messages.
                response.setExecutionMessages(taskMessages);
            }

            return response;

        } catch (Exception e) {
            // On failure the node is closed as FAILED with the error text as its response, and the
            // exception is rethrown to processTasks.
            AgentTraceEvent finalEvent = new AgentTraceEvent(event);
            finalEvent.setStatus(AgentTraceStatus.FAILED);
            finalEvent.setRequest(JsonUtil.sanitizeJson(gson.toJson(JsonParser.normalizeJson(taskInput))));
            finalEvent.setResponse(JsonUtil.sanitizeJson(gson.toJson(e.getMessage())));
            publishTraceEvent(finalEvent, true, (Boolean) AgentExecutionContext.get(taskLlmConfig.getRunId(), "agentDebugMode"));
            throw e;
        } finally {
            // Close any InputStreams on file messages added to taskMessages during processing.
            closeOpenFileStreams(taskMessages);
        }
    }

    /**
     * Trims the outgoing message list for context-window overflow via
     * {@link ContextWindowManager}.
     */
    protected void trimContextWindow(Messages messages, AgentLLM llm) {
        // Without an LLM config, summariser token usage is not added to any run total.
        trimContextWindow(messages, llm, null);
    }

    /**
     * Trims the outgoing message list for context-window overflow via
     * {@link ContextWindowManager}, forwarding the supplied llmConfig (when
     * non-null) to the LLM summariser and accumulating its token usage.
     * The agent properties are re-read on each call.
     */
    protected void trimContextWindow(Messages messages, AgentLLM llm, LLMConfig llmConfig) {
        try {
            Object agentPropsRaw = getProperty("agentProperties");
            org.json.JSONObject agentProps = agentPropsRaw != null
                    ? new org.json.JSONObject(agentPropsRaw.toString())
                    : new org.json.JSONObject();
            // Fill in default values for any blank context-window setting
            for (String k : new String[]{
                    "contextWindowEnabled", "contextWindowStrategy",
                    "contextWindowMaxChars", "contextWindowMaxMessages",
                    "contextWindowPreserveSystem", "contextWindowPreserveFirst",
                    "contextWindowWarnThresholdPct"}) {
                // Blank settings are filled from the bundle defaults, keyed
                // "agentBuilder.default." plus the setting name.
                if (agentProps.optString(k, "").trim().isEmpty()) {
                    agentProps.put(k, AppPluginUtil.getMessage(
                            "agentBuilder.default." + k, this.getClassName(), "agent/messages/agentPlugins"));
                }
            }
            // The summariser callback adds its token usage to the run only when a config with a
            // run id is available.
            new ContextWindowManager(agentProps, llm,
                    ContextWindowManager.llmSummarizer(llm, llmConfig,
                            llmConfig != null ? r -> accumulateTokens(llmConfig.getRunId(), r) : null))
                    .trim(messages);
        } catch (AgentAbortedException ae) {
            throw ae; // propagate abort — must not be silently swallowed by the fallback
        } catch (Exception e) {
            // Other failures leave the messages untrimmed and the LLM call goes ahead.
            LogUtil.warn(getClassName(), "ContextWindowManager: failed to trim messages: " + e.getMessage());
        }
    }

    /** Parses a positive int from a String setting, returning {@code defaultValue} on any failure. */
    private static int parsePositiveInt(String value, int defaultValue) {
        // For example " 12 " gives 12, while "0", "-3", "abc" and null all give defaultValue.
        try {
            int v = Integer.parseInt(value.trim());
            return v > 0 ? v : defaultValue;
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Runs {@code action} in a daemon thread and returns its result within {@code timeoutSeconds}.
     * Throws {@link AgentException} if the timeout is exceeded.
     */
    private <T> T runWithTimeout(Callable<T> action, int timeoutSeconds, String runId, String taskLabel) {
        // The caller's run context is snapshotted before submission so the worker thread starts
        // with the same entries.
        Map<String, Object> ctx = (runId != null) ? AgentExecutionContext.getAll(runId) : null;
        ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "agent-task-timeout");
            // Daemon threads keep a stuck task thread from blocking JVM shutdown.
            t.setDaemon(true);
            return t;
        });
        Future<T> future = exec.submit(ThreadUserUtil.wrapCallable(() -> {
            // Restores the snapshot on the worker; its finally clears the run's context there once
            // the action ends.
            if (runId != null && ctx != null) AgentExecutionContext.putAll(runId, ctx);
            try {
                return action.call();
            } finally {
                if (runId != null) AgentExecutionContext.clearRun(runId);
            }
        }));
        try {
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker; the task stops only if the code it is running
            // responds to interruption.
            future.cancel(true);
            LogUtil.warn(getClassName(), "Task '" + taskLabel + "' timed out after " + timeoutSeconds + "s.");
            // Timeouts surface as AgentException, which processTasks treats as a task failure.
            throw new AgentException("Task '" + taskLabel + "' exceeded timeout of " + timeoutSeconds + "s");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Runtime exceptions from the task, such as guard redirects and aborts, are rethrown
            // unchanged so processTasks can handle them by type.
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Interruption of the waiting thread is treated as an abort.
            throw new AgentAbortedException("Task execution interrupted");
        } finally {
            exec.shutdown();
        }
    }

    /**
     * Reads per-task LLM configuration overrides from {@code task.properties} and
     * applies them to {@code taskConfig} using sentinel {@code _task_*} keys.
     * Only the per-task clone is updated.
     */
    protected void applyTaskLLMOverrides(LLMConfig taskConfig, JSONObject task) {
        try {
            org.json.JSONObject props = task.optJSONObject("properties");
            // Timeout overrides apply only when greater than zero; other values keep the values
            // copied from the agent config.
            if (props == null) return;
            int socketTimeout = props.optInt("llmSocketTimeoutSeconds", 0);
            if (socketTimeout > 0) taskConfig.setLlmSocketTimeoutSeconds(socketTimeout);
            int connectTimeout = props.optInt("llmConnectTimeoutSeconds", 0);
            if (connectTimeout > 0) taskConfig.setLlmConnectTimeoutSeconds(connectTimeout);

            org.json.JSONObject overrides = props.optJSONObject("llmOverrides");
            // For example {"model":"x","temperature":0.2} sets _task_model and _task_temperature;
            // blank models and null values are skipped.
            if (overrides == null) return;
            String model = overrides.optString("model", "").trim();
            if (!model.isEmpty()) {
                taskConfig.put("_task_model", model);
            }
            if (overrides.has("temperature") && !overrides.isNull("temperature")) {
                taskConfig.put("_task_temperature", overrides.getDouble("temperature"));
            }
            if (overrides.has("maxTokens") && !overrides.isNull("maxTokens")) {
                taskConfig.put("_task_maxTokens", overrides.getInt("maxTokens"));
            }
            if (overrides.has("topP") && !overrides.isNull("topP")) {
                taskConfig.put("_task_topP", overrides.getDouble("topP"));
            }
        } catch (Exception e) {
            // Overrides applied before a failure stay on the clone; the rest are skipped.
            LogUtil.warn(getClassName(), "Failed to apply task LLM overrides: " + e.getMessage());
        }
    }

    protected void processInputGuards(JSONArray guards, LLMConfig taskLlmConfig, Messages messages,
                                       JSONObject task, WorkflowAssignment wfAssignment) throws AgentException {
        // Guards run in array order; the first BLOCK or REDIRECT throws and later guards are not
        // run.
        for (int i = 0; i < guards.length(); i++) {
            JSONObject guardObj = guards.getJSONObject(i);
            if (!isElementEnabled(guardObj)) continue;
            AgentGuard guard = (AgentGuard) requireElement(guardObj, wfAssignment, AgentGuardAbstract.class);
            if (guard != null) {
                GuardResult result = guard.filterInput(messages, taskLlmConfig);
                applyGuardResult(result, taskLlmConfig);
            }
        }
    }

    protected void processOutputGuards(JSONArray guards, LLMConfig taskLlmConfig, Response response,
                                        JSONObject task, WorkflowAssignment wfAssignment) throws AgentException {
        // Output guards inspect the response after tool handling, with the same
        // stop-on-first-failure order.
        for (int i = 0; i < guards.length(); i++) {
            JSONObject guardObj = guards.getJSONObject(i);
            if (!isElementEnabled(guardObj)) continue;
            AgentGuard guard = (AgentGuard) requireElement(guardObj, wfAssignment, AgentGuardAbstract.class);
            if (guard != null) {
                GuardResult result = guard.filterOutput(response, taskLlmConfig);
                applyGuardResult(result, taskLlmConfig);
            }
        }
    }

    /**
     * PASS and null do nothing; BLOCK throws AgentException, REDIRECT throws the redirect
     * exception handled by processTasks, and SANITIZE is only logged here.
     */
    private void applyGuardResult(GuardResult result, LLMConfig taskLlmConfig) throws AgentException {
        if (result == null || result.getAction() == GuardResult.Action.PASS) return;
        String reason = result.getReason();
        switch (result.getAction()) {
            case BLOCK:
                LogUtil.warn(getClassName(), "Guard BLOCK — runId=" + taskLlmConfig.getRunId() + " reason=" + reason);
                throw new AgentException("Content blocked by guard: " + reason);
            case REDIRECT:
                LogUtil.warn(getClassName(), "Guard REDIRECT → " + result.getRedirectTaskId()
                        + " runId=" + taskLlmConfig.getRunId() + " reason=" + reason);
                throw new AgentGuardRedirectException(result.getRedirectTaskId(), reason);
            case SANITIZE:
                LogUtil.debug(getClassName(), "Guard SANITIZE applied — reason=" + reason);
                break;
        }
    }

    protected Response handleToolCalls(Response response, Map<String, AgentTool> tools, AgentLLM llm, AgentTaskMetadata metadata, LLMConfig llmConfig, Messages messages, Functions functions) {
        // Depth limit order: agent property, bundle default, then 10; a non-positive property also
        // falls back to the default.
        int defaultMaxDepth = parsePositiveInt(AppPluginUtil.getMessage("agentBuilder.default.maxToolCallDepth", this.getClassName(), "agent/messages/agentPlugins"), 10);
        int maxDepth;
        try {
            Object raw = getProperty("agentProperties");
            org.json.JSONObject props = raw != null ? new org.json.JSONObject(raw.toString()) : new org.json.JSONObject();
            maxDepth = props.optInt("maxToolCallDepth", defaultMaxDepth);
            if (maxDepth <= 0) maxDepth = defaultMaxDepth;
        } catch (Exception ignored) { maxDepth = defaultMaxDepth; }
        return handleToolCalls(response, tools, llm, metadata, llmConfig, messages, functions, 0, maxDepth);
    }

    /** Builds the result message for a tool call the model issued that was never registered for this task. */
    private Message unknownToolResult(AgentLLM llm, ToolExecution te) {
        // Answering unknown calls with an error result keeps every tool call id paired with a tool
        // response in the conversation.
        LogUtil.warn(getClassName(), "handleToolCalls: no tool registered for '" + te.getName() + "' — returning an error result so the tool call is not left unanswered.");
        return Message.createFunctionResponseMessage(llm, te.getName(), te.getId(),
                "Error: tool '" + te.getName() + "' is not available to this task. Use one of the provided tools, or answer without a tool.");
    }

    /**
     * Appends the model's message, runs its tool calls, asks the model again and recurses with
     * depth+1 while it keeps calling tools, returning the last response.
     */
    private Response handleToolCalls(Response response, Map<String, AgentTool> tools, AgentLLM llm, AgentTaskMetadata metadata, LLMConfig llmConfig, Messages messages, Functions functions, int depth, int maxDepth) {
        if (response != null && response.getMessage() != null) {
            messages.add(new Message(response.getMessage().toString()));

            if (!response.getToolExecutions().isEmpty()) {
                // Parallel execution needs the option on, more than one call, and no known tool
                // that is a user-interaction tool, a group tool or not parallel-safe; unknown
                // tools do not block it.
                boolean doParallel = llmConfig.isParallelToolCalls()
                        && response.getToolExecutions().size() > 1
                        && response.getToolExecutions().stream()
                                .filter(te -> tools.containsKey(te.getName()))
                                .noneMatch(te -> tools.get(te.getName()) instanceof UserInteractionTool
                                        || tools.get(te.getName()) instanceof GroupAgentTool
                                        || !tools.get(te.getName()).isParallelSafe());

                if (doParallel) {
                    String toolRunId = llmConfig.getRunId();
                    // Snapshot the execution context so it can be restored in each worker thread.
                    Map<String, Object> ctxSnapshot = AgentExecutionContext.getAll(toolRunId);
                    // For example 4 configured threads and 2 calls give a pool of 2.
                    int threads = Math.min(llmConfig.getParallelToolCallThreads(), response.getToolExecutions().size());
                    ExecutorService executor = Executors.newFixedThreadPool(threads, r -> {
                        Thread t = new Thread(r, "agent-tool-parallel");
                        t.setDaemon(true);
                        return t;
                    });
                    metadata.setMessages(messages);
                    List<ToolExecution> parallelTes = new java.util.ArrayList<>();
                    List<CompletableFuture<Message>> futures = new java.util.ArrayList<>();
                    // futures and parallelTes share indexes, so results are appended in the
                    // model's call order rather than completion order.
                    for (ToolExecution te : response.getToolExecutions()) {
                        if (!tools.containsKey(te.getName())) {
                            parallelTes.add(te);
                            futures.add(CompletableFuture.completedFuture(unknownToolResult(llm, te)));
                            continue;
                        }
                        AgentTool toolInstance = tools.get(te.getName());
                        te.setMetadata(metadata);
                        CompletableFuture<Message> future = CompletableFuture.supplyAsync(ThreadUserUtil.wrapSupplier(() -> {
                            AgentExecutionContext.putAll(toolRunId, ctxSnapshot);
                            try {
                                String toolResult = toolInstance.executeWithTrace(llm, llmConfig, te);
                                return Message.createFunctionResponseMessage(llm, te.getName(), te.getId(), toolResult);
                            } catch (Exception e) {
                                // A failing tool gives an "Error: ..." result instead of failing
                                // the whole batch.
                                return Message.createFunctionResponseMessage(llm, te.getName(), te.getId(), "Error: " + e.getMessage());
                            } finally {
                                // Clear this worker thread's run context
                                AgentExecutionContext.clearRun(toolRunId);
                            }
                        }), executor);
                        parallelTes.add(te);
                        futures.add(future);
                    }
                    try {
                        for (int i = 0; i < futures.size(); i++) {
                            ToolExecution te = parallelTes.get(i);
                            // Waits for each result in turn; results are only appended after the
                            // earlier ones are in.
                            Message result = futures.get(i).get();
                            AgentTool executed = tools.get(te.getName());
                            // Earlier results of a supersedable tool are superseded before the new
                            // result is added.
                            if (executed != null && executed.isSupersedable()) {
                                messages.supersedePriorResults(te.getName(), te.getArguments().toString(), te.getId());
                            }
                            messages.add(result);
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Parallel tool execution interrupted", e);
                    } catch (ExecutionException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                        throw new RuntimeException("Parallel tool execution failed", cause);
                    } finally {
                        executor.shutdown();
                    }
                    // Inject tool templates requested by any worker, in the calling thread after all futures complete.
                    injectPendingToolTemplates(llmConfig.getRunId(), tools, functions);
                } else {
                    // Sequential execution: one tool at a time.
                    // When a sub-tool group signal is received, the LLM is called after the loop
                    // with the sub-functions so it can pick one.
                    Functions pendingSubFunctions = null;
                    for (ToolExecution te : response.getToolExecutions()) {
                        if (!tools.containsKey(te.getName())) {
                            messages.add(unknownToolResult(llm, te));
                            continue;
                        }
                        AgentTool toolInstance = tools.get(te.getName());
                        metadata.setMessages(messages);
                        te.setMetadata(metadata);
                        try {
                            String result = toolInstance.executeWithTrace(llm, llmConfig, te);
                            // Templates are injected right after each tool, so they are in the
                            // function list for the next LLM round.
                            injectPendingToolTemplates(llmConfig.getRunId(), tools, functions);
                            Functions subFunctions = resolveSubFunctions(result, tools, functions);
                            // resolveSubFunctions returns the same object when there is no group
                            // signal, so an identity check detects the signal.
                            if (subFunctions != functions) {
                                // Group signal — add a placeholder tool response so the tool call
                                // is not left without a result, and remember the sub-functions.
                                Message ackMessage = Message.createFunctionResponseMessage(
                                        llm, te.getName(), te.getId(),
                                        "Sub-tools available. Choose and call the appropriate sub-tool.");
                                messages.add(ackMessage);
                                pendingSubFunctions = subFunctions;
                                // The remaining calls of this round still run; only the last
                                // signalled group's sub-functions are kept.
                                continue;
                            }
                            Message message = Message.createFunctionResponseMessage(llm, te.getName(), te.getId(), result);
                            if (toolInstance.isSupersedable()) {
                                messages.supersedePriorResults(te.getName(), te.getArguments().toString(), te.getId());
                            }
                            messages.add(message);
                        } catch (Exception e) {
                            // In sequential mode a tool failure aborts the task, unlike parallel
                            // mode where it becomes a result message.
                            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                        }
                    }
                    if (pendingSubFunctions != null) {
                        // Call the LLM with the sub-functions so it can call one of the sub-tools.
                        response = llm.getResponseWithTrace(llmConfig, messages, pendingSubFunctions);
                        accumulateTokens(llmConfig.getRunId(), response);
                        // Returning here skips the normal next round and the memory sync at this
                        // level; the recursive call performs them.
                        return handleToolCalls(response, tools, llm, metadata, llmConfig, messages, functions, depth + 1, maxDepth);
                    }
                }

                // After the round the conversation is trimmed and the model is called again with
                // the full function list.
                trimContextWindow(messages, llm, llmConfig);
                Consumer<String> toolRoundCb = llmConfig.getTokenStreamCallback();
                if (toolRoundCb != null) {
                    response = llm.getStreamingResponseWithTrace(llmConfig, messages, functions, toolRoundCb);
                } else {
                    response = llm.getResponseWithTrace(llmConfig, messages, functions);
                }
                accumulateTokens(llmConfig.getRunId(), response);
            }

            // Memory auto-sync runs at every recursion level that gets here, so a reply needing
            // several tool rounds stores memory at each level.
            if (metadata.getUseMemory() && metadata.getIsMemoryAutoSync()) {
                try {
                    ToolExecution memoryToolExecution = new ToolExecution("store", new JSONObject(), metadata);

                    // Deep copy to avoid modifying original messages
                    Messages preparedMessages = Messages.deepCopy(messages);
                    preparedMessages.add(new Message(Message.Role.ASSISTANT, response.getContent()));

                    metadata.setMessages(preparedMessages);

                    // The store tool is looked up by function name; if no tool provides it, the
                    // error is caught below and only logged.
                    tools.get(memoryToolExecution.getName()).executeWithTrace(llm, llmConfig, memoryToolExecution);
                } catch (Exception e) {
                    LogUtil.error(getClassName(), e, "Error executing memory tool");
                }
            }

            if (response != null && !response.getToolExecutions().isEmpty()) {
                // Recursion continues while depth is below the limit, e.g. with limit 10, depths 0
                // to 9 recurse and depth 10 answers with synthetic results.
                if (depth >= maxDepth) {
                    LogUtil.warn(getClassName(), "handleToolCalls: maxToolCallDepth (" + maxDepth + ") reached — sending synthetic tool results");
                    // The assistant message is appended here because this branch does not recurse
                    // into the step that normally adds it.
                    messages.add(new Message(response.getMessage().toString()));
                    String limitMsg = "Tool call skipped: maximum tool call depth (" + maxDepth + ") reached.";
                    for (ToolExecution te : response.getToolExecutions()) {
                        messages.add(Message.createFunctionResponseMessage(llm, te.getName(), te.getId(), limitMsg));
                    }
                    trimContextWindow(messages, llm, llmConfig);
                    Consumer<String> toolRoundCb = llmConfig.getTokenStreamCallback();
                    if (toolRoundCb != null) {
                        // An empty function list leaves the model no tools for this final call.
                        response = llm.getStreamingResponseWithTrace(llmConfig, messages, new Functions(), toolRoundCb);
                    } else {
                        response = llm.getResponseWithTrace(llmConfig, messages, new Functions());
                    }
                    accumulateTokens(llmConfig.getRunId(), response);
                } else {
                    response = handleToolCalls(response, tools, llm, metadata, llmConfig, messages, functions, depth + 1, maxDepth);
                }
            }
        }
        return response;
    }

    /**
     * Trims the message history to at most {@code maxMessages} entries.
     * Leading system messages and the first non-system message are always kept;
     * the oldest messages after them are removed.
     */
    protected void trimHistory(Messages messages, int maxMessages) {
        // Keeps leading system messages, the first non-system message and at least one message
        // after them, e.g. [sys, sys, user, a1, a2, a3] with a limit of 4 becomes [sys, sys, user,
        // a3].
        if (maxMessages <= 0 || messages.length() <= maxMessages) {
            return;
        }
        // Protect the leading system messages
        int protectedEnd = 0;
        for (int p = 0; p < messages.length(); p++) {
            if ("system".equals(messages.getJSONObject(p).optString("role"))) {
                protectedEnd = p + 1;
            } else {
                break;
            }
        }
        // Always protect the very first non-system message (the task user prompt)
        if (protectedEnd < messages.length()) {
            protectedEnd++;
        }
        // Remove oldest non-protected messages until we're under the limit
        while (messages.length() > maxMessages && messages.length() > protectedEnd + 1) {
            messages.remove(protectedEnd);
        }
    }

    /**
     * Reads {@code PENDING_TOOL_TEMPLATES} from the execution context and injects any
     * newly requested template tools immediately so the LLM can call them in the next round.
     */
    private void injectPendingToolTemplates(String runId, Map<String, AgentTool> slots, Functions functions) {
        // The list is removed before processing so each request is injected only once.
        JSONArray pending = (JSONArray) AgentExecutionContext.get(runId, "PENDING_TOOL_TEMPLATES");
        if (pending == null || pending.length() == 0) return;
        AgentExecutionContext.remove(runId, "PENDING_TOOL_TEMPLATES");
        try {
            PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            for (int i = 0; i < pending.length(); i++) {
                String templateName = pending.optString(i, "");
                if (templateName.isEmpty()) { continue; }

                org.json.JSONObject template = ToolTemplateUtil.getTemplateByName(templateName);
                if (template == null) {
                    LogUtil.warn(getClassName(), "Tool template not found: " + templateName);
                    continue;
                }
                try {
                    AgentToolAbstract newTool = ToolTemplateUtil.instantiateToolTemplate(template, pluginManager);
                    Functions newFuncs = newTool.getFunctions();
                    for (int j = 0; j < newFuncs.length(); j++) {
                        Function f = newFuncs.get(j);
                        String fname = f.getName();
                        // Function names already registered are skipped, so an earlier tool keeps
                        // its name.
                        if (!slots.containsKey(fname)) {
                            functions.add(f);
                            slots.put(fname, newTool);
                            LogUtil.debug(getClassName(), "Injected tool template function '" + fname + "' from template '" + templateName + "'");
                        }
                    }
                } catch (Exception e) {
                    // One failing template is logged and skipped; the others are still injected.
                    LogUtil.warn(getClassName(), "Could not inject tool template '" + templateName + "': " + e.getMessage());
                }
            }
        } catch (Exception e) {
            LogUtil.warn(getClassName(), "injectPendingToolTemplates failed: " + e.getMessage());
        }
    }

    /**
     * Detects the {@code __subfunctions__} signal returned by {@link org.prinevik.ai.agent.lib.GroupAgentTool}
     * and returns the sub-function list so the caller can call the LLM directly with it.
     * Returns {@code defaultFunctions} unchanged for any other result.
     */
    protected Functions resolveSubFunctions(String toolResult, Map<String, AgentTool> tools, Functions defaultFunctions) {
        // A cheap substring check comes before JSON parsing; a signal looks like
        // {"__subfunctions__":true,"groupName":"g"}, and every failure returns defaultFunctions,
        // which callers read as no signal.
        if (toolResult == null || !toolResult.contains("\"__subfunctions__\"")) return defaultFunctions;
        try {
            JSONObject signal = new JSONObject(toolResult);
            if (!signal.optBoolean("__subfunctions__", false)) return defaultFunctions;
            String groupName = signal.optString("groupName", "");
            if (groupName.isEmpty()) return defaultFunctions;
            AgentTool groupTool = tools.get(groupName);
            if (groupTool == null) return defaultFunctions;
            Functions subFunctions = groupTool.getSubFunctions(groupName);
            if (subFunctions == null || subFunctions.length() == 0) return defaultFunctions;
            return subFunctions; // return to caller for sequential processing
        } catch (Exception e) {
            LogUtil.warn(getClassName(), "resolveSubFunctions: could not parse signal — " + e.getMessage());
            return defaultFunctions;
        }
    }

    /**
     * No properties means enabled; a missing isEnabled reads as "true", an empty value disables
     * the element, and other values go through parseBoolean, e.g. "TRUE" enables while "yes"
     * disables.
     */
    protected static boolean isElementEnabled(JSONObject element) {
        org.json.JSONObject props = element.optJSONObject("properties");
        if (props == null) {
            return true;
        }
        String val = props.optString("isEnabled", "true");
        if (val.isEmpty()) {
            return false;
        }
        return Boolean.parseBoolean(val);
    }

    protected static boolean isTaskMetadataIncluded(JSONObject task) {
        org.json.JSONObject props = task.optJSONObject("properties");
        if (props == null) return false;
        // Labelling is opt-in; anything other than a true value leaves task results unlabelled.
        return Boolean.parseBoolean(props.optString("includeTaskMetadata", "false"));
    }

    protected Plugin requireElement(JSONObject element, WorkflowAssignment wfAssignment, Class clazz) {
        Plugin plugin = getElement(element, wfAssignment, clazz);
        if (plugin == null && element.has("className")) {
            // The error names the plugin type without "Abstract", e.g. AgentGuardAbstract gives
            // "AgentGuard class could not be loaded: ..."; elements without a className just yield
            // null.
            String type = clazz.getSimpleName().replace("Abstract", "");
            String message = type + " class could not be loaded: " + element.optString("className");
            LogUtil.error(getClassName(), null, message);
            throw new AgentException(message);
        }
        return plugin;
    }

    // Classes that must never load via the reflection fallback.
    private static final Set<String> DISABLED_ELEMENT_CLASSES = new HashSet<>(Arrays.asList(
        "org.prinevik.ai.agent.lib.InternalFormEditTool",
        "org.prinevik.ai.agent.lib.SmartEndpointAgentTool"
    ));

    /**
     * Last-resort element loader for bundled org.prinevik.ai.agent.* classes that are
     * not found in the plugin registry. Disabled classes are never loaded.
     *
     * Returns null instead of throwing on any loading error -- the caller surfaces
     * the appropriate AgentException with full context.
     */
    protected static Plugin instantiateBundledElement(String className, Class clazz) {
        // Only classes under org.prinevik.ai.agent. that are not in DISABLED_ELEMENT_CLASSES are
        // considered.
        if (className == null
                || !className.startsWith("org.prinevik.ai.agent.")
                || DISABLED_ELEMENT_CLASSES.contains(className)) {
            return null;
        }
        try {
            // Use this class's classloader rather than the thread-context classloader.
            ClassLoader cl = AgentBuilder.class.getClassLoader();
            Class<?> found = Class.forName(className, /* initialize= */ true, cl);
            // The class must match the requested element type and be a Plugin; otherwise null is
            // returned.
            if (!clazz.isAssignableFrom(found) || !Plugin.class.isAssignableFrom(found)) {
                return null;
            }
            // A public no-argument constructor is required; LinkageError is also caught so classes
            // with missing dependencies yield null.
            return (Plugin) found.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Resolves the element from the plugin registry, then the bundled fallback, and configures it
     * only when it is an instance of the requested type.
     */
    protected Plugin getElement(JSONObject element, WorkflowAssignment wfAssignment, Class clazz) {
        if (element.has("className")) {
            String requestedClassName = element.getString("className");
            PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            Plugin plugin = pluginManager.getPlugin(requestedClassName);
            if (plugin == null) {
                plugin = instantiateBundledElement(requestedClassName, clazz);
            }
            if (plugin != null && clazz.isInstance(plugin)) {
                if (plugin instanceof PropertyEditable) {
                    // PropertyEditable elements must carry a "properties" object, otherwise
                    // getJSONObject throws.
                    String properties = element.getJSONObject("properties").toString();
                    // literalProperties marks property values that must be kept as-is
                    // instead of being processed through AppPluginUtil.getDefaultProperties.
                    Object o = element.optBoolean("literalProperties", false)
                            ? new LiteralPropertyMap(PropertyUtil.getPropertiesValueFromJson(properties))
                            : AppPluginUtil.getDefaultProperties(plugin, properties, AppUtil.getCurrentAppDefinition(), wfAssignment);
                    // The workflow assignment is added to the plugin's property map only when
                    // present.
                    if (wfAssignment != null) {
                        ((Map<String, Object>) o).put("workflowAssignment", wfAssignment);
                    }
                    ((PropertyEditable) plugin).setProperties((Map<String, Object>) o);
                }
                return plugin;
            }
        }
        return null;
    }

    /**
     * Returns the property-options JSON that defines the agent settings.
     *
     * @return JSON-encoded property-options string
     */
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/setting.json", null, true, "agent/messages/agentPlugins");
    }

    /**
     * Process uploaded files and return processed properties and live streams
     */
    public Map<String, Object> processUploadedFiles(Map<String, Object> properties, AppDefinition appDef) {
        // Works on a copy, leaving the inputs unchanged and adding key_messages and key_processed
        // entries for each file that yields messages.
        Map<String, Object> processedProperties = new HashMap<>(properties);
        
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            File tempFile = null;
            
            try {
                File file = null;
                String fileName = null;
                
                // Handle different file types
                if (value instanceof String && isFile((String) value)) {
                    // Handle file reference
                    fileName = (String) value;
                    // String values are looked up as resources of the given app version, so a name
                    // like "report.pdf" must exist there.
                    file = AppResourceUtil.getFile(appDef.getAppId(), appDef.getVersion().toString(), fileName);
                    
                } else if (value instanceof MultipartFile) {
                    // Handle uploaded file
                    MultipartFile mpFile = (MultipartFile) value;
                    fileName = mpFile.getOriginalFilename();
                    
                    // An empty upload or one without a file name falls through with no file and
                    // nothing is added.
                    if (!mpFile.isEmpty() && fileName != null && !fileName.isEmpty()) {
                        String storedPath = FileManager.storeFile(mpFile, fileName);
                        tempFile = FileManager.getFileByPath(storedPath);
                        
                        if (tempFile != null && tempFile.exists()) {
                            Messages fileMessages = convertFileToMessages(tempFile, fileName, guessContentType(fileName));
                            if (!fileMessages.isEmpty()) {
                                processedProperties.put(key + "_messages", fileMessages);
                                // Add a flag to indicate messages are ready
                                processedProperties.put(key + "_processed", true);
                            }
                        }
                        // Stored uploads are already converted, so the shared conversion step
                        // below is skipped.
                        continue;
                    }
                    
                } else if (value instanceof File) {
                    file = (File) value;
                    fileName = file.getName();
                }
                
                // Process file if we have it
                if (file != null && file.exists()) {
                    // Get content type and convert to messages
                    Messages fileMessages = convertFileToMessages(file, fileName, guessContentType(fileName));
                    if (!fileMessages.isEmpty()) {
                        processedProperties.put(key + "_messages", fileMessages);
                        processedProperties.put(key + "_processed", true);
                    }  
                }
                
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "Error processing uploaded file for key: " + key);
            } finally {
                // Logged for every key, including non-file values and failures.
                LogUtil.debug(getClassName(), "Processed uploaded file for key: " + key);
            }     
                
        }
        
        return processedProperties;
    }

    /**
     * Convert file to LLM-acceptable messages
     * PDFs -> one image message per page
     * Images -> Messages with image attachments
     * Other files -> Messages with text content
     */
    protected Messages convertFileToMessages(File file, String fileName, String contentType) throws IOException {
        // PDF detection uses the file name first, regardless of the content type; unknown types,
        // where the content type is "", take the text branch.
        Messages messages = new Messages();
        
        if(fileName.toLowerCase().endsWith(".pdf")) {
            // Convert PDF to images
            Map<InputStream, String> imageStreams = convertPDFToImages(file);
            
            for (Map.Entry<InputStream, String> entry : imageStreams.entrySet()) {
                Message message = new Message(Message.Role.USER, "Uploaded file: " + fileName, Message.FileType.IMAGE, entry.getKey(), entry.getValue());
                messages.add(message);
            }
            
        } else if (contentType.startsWith("image/")) {
            // Handle image files: resize if needed before attaching
            BufferedImage original = ImageUtils.readWithoutCache(file);
            if (original != null) {
                // Images are resized with a limit of 2000 before encoding.
                BufferedImage processed = ImageUtils.resizeImageIfNeeded(original, 2000);
                // The encoder format comes from the subtype, e.g. "image/png" gives "png".
                String formatName = contentType.substring(contentType.indexOf('/') + 1);
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    ImageUtils.writeWithoutCache(processed, formatName, baos);
                    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                    Message message = new Message(Message.Role.USER, "Uploaded file: " + fileName, Message.FileType.IMAGE, bais, contentType);
                    messages.add(message);
                }
            }
            
        } else {
            // Read the file bytes into memory and attach them as a text file message
            try (FileInputStream fis = new FileInputStream(file);
                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // The whole file is read into memory before being attached.
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                Message message = new Message(Message.Role.USER, "Uploaded file: " + fileName, Message.FileType.TEXT, bais, contentType);
                messages.add(message);
            }
        }
        
        return messages;
    }

    /**
     * Convert PDF to LLM-acceptable images
     * Media Type: Images
     * Every page is rendered as a JPEG image
     */
    protected Map<InputStream, String> convertPDFToImages(File pdfFile) throws IOException {
        // Insertion order keeps pages in document order; each page's stream is a distinct key.
        Map<InputStream, String> imageStreams = new LinkedHashMap<>();
        try (FileInputStream fis = new FileInputStream(pdfFile);
            PDDocument document = PDDocument.load(fis, MemoryUsageSetting.setupMainMemoryOnly())) { 
            // disable cache to minimize memory usage, especially for large PDFs with many images
            ImageIO.setUseCache(false);
            PDFRenderer pdfRenderer = new PDFRenderer(document);
            // Every page is rendered at 300 DPI in RGB, then resized and encoded as JPEG, so
            // memory grows with the page count.
            for (int page = 0; page < document.getNumberOfPages(); page++) {            
                // Render each page to an image
                BufferedImage bim = pdfRenderer.renderImageWithDPI(page, 300, ImageType.RGB);

                // Resize image if larger than 2000 pixels, preserving aspect ratio
                BufferedImage resized = ImageUtils.resizeImageIfNeeded(bim, 2000);
                // Write to a ByteArrayOutputStream and wrap it in a ByteArrayInputStream
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageUtils.writeWithoutCache(resized, "jpeg", baos);                
                imageStreams.put(new ByteArrayInputStream(baos.toByteArray()), "image/jpeg");    

            }
        } // fis auto-closed here
        return imageStreams;            
    }

    /**
     * Check if a string is a file path or filename by validating extension
     * Uses file extension validation for performance
     */
    public boolean isFile(String fileName) {
        // Extension-based only, e.g. "report.pdf" is a file while "hello" or a blank string is
        // not; the file need not exist.
        if (fileName == null || fileName.trim().isEmpty()) {
            return false;
        }
        // Use extension validation instead of file system check for performance
        String contentType = guessContentType(fileName); // if got contentType, then it must has a valid extension
        return !contentType.isEmpty(); // if got contentType, then it's a file
    }

    /**
     * Guess content type from filename
     */
    protected String guessContentType(String filename) {
        // Returns "" for unknown extensions so callers can test with isEmpty instead of null
        // checks.
        String contentType = URLConnection.guessContentTypeFromName(filename);
        return contentType != null ? contentType : "";
    }
    
    /**
     * Add file messages from config to the provided messages collection
     */
    protected void addFileMessagesToContext(Map<String, Object> properties, 
                                          Messages messages, AgentLLM llm) {
        // Only entries whose key ends in "_messages" and hold Messages are used, as produced by
        // processUploadedFiles.
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            
            // Check if this is a processed file message
            if (key.endsWith("_messages") && value instanceof Messages) {
                Messages fileMessages = (Messages) value;
                Iterator it = fileMessages.iterator();
                
                // Add all file messages to the context
                while (it.hasNext()) {
                    Message message = (Message) it.next();
                    // Messages without a stream are skipped and not added to the context.
                    if (message.getFileInputSteam() != null) {
                        // close the stream even if processing throws (prevents resource leak)
                        try (InputStream is = message.getFileInputSteam()) {
                            String type = message.getString("type");

                            // Images are converted by the LLM plugin, everything else by
                            // processingTextFileMessage.
                            if (Message.FileType.IMAGE.toString().equals(type)) {
                                // Process as image file using content from Message
                                llm.processingImageFileMessage(message, is);
                            } else {
                                // Process as text/document file using content from Message
                                processingTextFileMessage(message, is);
                            }

                            // Clean up the temporary attributes used for processing
                            message.remove("type");
                            // Helper fields are removed before the message joins the conversation;
                            // a message that fails processing is logged and not added.
                            message.remove("fileContentType");
                            message.setFileInputStream(null);

                            // Add the fully processed message to the context
                            messages.add(message);

                        } catch (Exception e) {
                            LogUtil.error(getClassName(), e, "Error processing file message");
                        }
                    }
                }
            }
        }
    }

    /**
     * For any media type that is not Image or PDF
     * - Text content is appended to the message content in a code block
     * - Binary content is replaced by a note asking for an image/PDF file type
     */
    protected void processingTextFileMessage(Message message, InputStream is) throws IOException {
        // Reads the whole stream, then appends either a note for binary data or the text decoded
        // as UTF-8 inside a fenced code block.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            byte[] fileBytes = baos.toByteArray();
            StringBuilder content = new StringBuilder();
            content.append(message.getString("content"));
            if (isBinaryContent(fileBytes)) {
                content.append("\n\n[Binary file attached — select the Image, PDF, or Image + PDF file type to include this content]");
            } else {
                content.append("\n\n```\n").append(new String(fileBytes, "UTF-8")).append("\n```");
            }
            message.put("content", content.toString());
        }
    }

    /**
     * The signature checks need at least 4 bytes; shorter content is judged only by the null-byte
     * scan, e.g. "abc" is text.
     */
    private static boolean isBinaryContent(byte[] bytes) {
        // Check common binary/archive magic bytes first (covers XLS/DOCX/ZIP which are ZIP-based)
        if (bytes.length >= 4) {
            // PDF
            if (bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F') return true;
            // PNG
            if ((bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') return true;
            // JPEG
            if ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) return true;
            // ZIP / OOXML (XLSX, DOCX, PPTX, ODS, etc.)
            if (bytes[0] == 'P' && bytes[1] == 'K') return true;
            // GIF
            if (bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') return true;
        }
        // Fallback: scan the first 8000 bytes for null bytes (definitive binary indicator)
        int sampleLen = Math.min(bytes.length, 8000);
        for (int i = 0; i < sampleLen; i++) {
            if (bytes[i] == 0) return true;
        }
        return false;
    }
    
    /**
     * Helper method to convert image to base64 with appropriate data URL prefix
     */
    protected String convertImageToBase64WithPrefix(InputStream is, String fileContentType) throws IOException {
        // An unreadable image yields a data URL prefix with an empty payload.
        BufferedImage original = ImageUtils.readWithoutCache(is);
        if (original == null) {
            return "data:" + fileContentType + ";base64,";
        }
        BufferedImage processed = ImageUtils.resizeImageIfNeeded(original, 2000);
        // The encoder format is the subtype, e.g. "image/jpeg" gives "jpeg".
        String formatName = fileContentType.substring(fileContentType.indexOf('/') + 1);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageUtils.writeWithoutCache(processed, formatName, baos);
            String base64String = Base64.getEncoder().encodeToString(baos.toByteArray());
            return "data:" + fileContentType + ";base64," + base64String;
        }
    }

    /**
     * Helper method to convert image to pure base64 (no prefix)
     */
    protected String convertImageToBase64(InputStream is, String fileContentType) throws IOException {
        // Same as the prefixed form, but returns bare Base64, or "" for an unreadable image.
        BufferedImage original = ImageUtils.readWithoutCache(is);
        if (original == null) {
            return "";
        }
        BufferedImage processed = ImageUtils.resizeImageIfNeeded(original, 2000);
        String formatName = fileContentType.substring(fileContentType.indexOf('/') + 1);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageUtils.writeWithoutCache(processed, formatName, baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        }
    }
    
    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        // Authorisation is checked before anything else; on failure nothing more is done here.
        if (!AuthenticationUtils.isAuthorized(request, response)) {
            return;
        }

        String action = SecurityUtil.validateStringInput(request.getParameter("action"));

        // CSRF-protect the endpoints that perform state-changing / LLM-running work.
        boolean needsCsrf = "runAgent".equals(action) || "submitUserInput".equals(action) || "generatePrompt".equals(action);
        if (needsCsrf && !AuthenticationUtils.isCsrfTokenValid(request, response)) {
            return;
        }

        // Unknown actions fall through and write nothing.
        if ("config".equals(action)) {
            webServiceAgentInputConfig(request, response);
        } else if ("selector".equals(action)) {
            webServiceSelectorScript(request, response);
        } else if ("options".equals(action)) {
            webServiceSelectorOptions(request, response);
        } else if ("elements".equals(action)) {
            webServicePopulateElements(request, response);
        } else if ("runAgent".equals(action)) {
            webServiceRunAgentStreaming(request, response);
        } else if ("submitUserInput".equals(action)) {
            webServiceSubmitUserInput(request, response);
        } else if ("ajaxRendering".equals(action)) {
            webServiceAjaxRendering(request, response);
        } else if ("listColumnsOptions".equals(action)) {
            webServiceListColumnsOptions(request, response);
        } else if ("generatePrompt".equals(action)) {
            webServiceGeneratePrompt(request, response);
        } else if ("llmOptions".equals(action)) {
            webServiceLlmOptions(request, response);
        } else if ("llmConfig".equals(action)) {
            webServiceLlmConfig(request, response);
        } else if ("taskOptions".equals(action)) {
            webServiceTaskOptions(request, response);
        } else if ("skillOptions".equals(action)) {
            webServiceSkillOptions(request, response);
        }
    }

    /**
     * Writes the input property options of the saved agent named by the "value" parameter; a
     * missing definition produces an empty response.
     */
    protected void webServiceAgentInputConfig(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        BuilderDefinitionDao builderDefinitionDao = (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");
        String id = SecurityUtil.validateStringInput(request.getParameter("value"));
        BuilderDefinition builderDefinition = builderDefinitionDao.loadById(id, appDef);
        if (builderDefinition != null) {
            String json = builderDefinition.getJson();

            Map<String, Object> config = new HashMap<>();
            String optionsConfig = request.getParameter("optionsConfig");
            if (optionsConfig != null && !optionsConfig.isEmpty()) {
                try {
                    JSONObject optionsJson = new JSONObject(optionsConfig);
                    // The options config is used only when it has options_callback, options or
                    // options_ajax, which makes every input a select box.
                    if (optionsJson.has("options_callback") || optionsJson.has("options") || optionsJson.has("options_ajax")) {
                        config.put(AgentExecutionConstants.ConfigKey.VARIABLE_MAPPING_OPTIONS_CONFIG.val(), optionsJson);
                    }
                } catch (Exception e) {
                    LogUtil.error(AgentBuilder.class.getName(), e, "Error parsing optionsConfig: " + optionsConfig);
                }
            }
            config.put(AgentExecutionConstants.ConfigKey.OUTPUT.val(), AgentExecutionConstants.OutputMode.PROPERTY_OPTIONS.val());
            String propertyOptions = (String) getBuilderResult(json, config);
            response.getWriter().write(propertyOptions);
        }
    }

    protected void webServiceSelectorScript(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The selector script is marked cacheable for as long as the headers allow.
        response.addDateHeader("Expires", Long.MAX_VALUE);
        response.addHeader("Cache-Control", "private, max-age=9223372036854775807");
        response.getWriter().write(AppUtil.readPluginResource(getClassName(), "/resources/agent/agentSelector.js", null, false, null));
    }

    protected void webServiceSelectorOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        BuilderDefinitionDao builderDefinitionDao = (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");

        // Definitions are listed for the current app, sorted by name.
        Collection<BuilderDefinition> builderDefinitionList = builderDefinitionDao.getBuilderDefinitionList(this.getObjectName(), null, appDef, "name", false, null, null);

        JSONArray jsonArray = new JSONArray();
        Map blank = new HashMap();
        blank.put("value", "");
        blank.put("label", "");
        // A blank first option lets the selector start unselected.
        jsonArray.put(blank);

        for (BuilderDefinition def : builderDefinitionList) {
            String name = def.getName();
            // Description and logo come from a text scan of the stored JSON, not from parsing it.
            String description = getAttributeValue("description", def.getJson());
            String logo = getAttributeValue("logo", def.getJson());

            String html = "<block class=\"agent_option\">";
            if (!logo.isEmpty()) {
                logo = "background-image:url('" + logo + "');";
                html += "<block class=\"logo\"><block style=\"" + logo + "\"></block></block>";
            } else {
                html += "<block class=\"logo no_logo\"><i class=\"far fa-image fa-fw\"></i></block>";
            }
            html += "<block class=\"meta\">";
            // Name and description are HTML-escaped before being put into the label markup.
            html += "<span class=\"name\">" + StringUtil.escapeString(name, "html") + "</span>";
            html += "<span class=\"desc\">" + StringUtil.escapeString(description, "html") + "</span>";
            html += "</block>";
            html += "</block>";

            Map data = new HashMap();
            data.put("value", def.getId());
            data.put("label", html);
            jsonArray.put(data);
        }
        AppUtil.writeJson(response.getWriter(), jsonArray, null);
    }

    /**
     * Returns active skills matching the AGENT_BUILDER target as a select-box options array.
     * Each option: { "value": "SkillName", "label": "SkillName — description" }
     */
    protected void webServiceSkillOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            JSONArray result = new JSONArray();
            // Each skill becomes an option labelled "name — description", or just the name when it
            // has no description.
            JSONArray skills = SkillUtil.getSkillsForTarget("AGENT_BUILDER");
            for (int i = 0; i < skills.length(); i++) {
                JSONObject skill = skills.getJSONObject(i);
                String name = skill.optString("name", "");
                String desc = skill.optString("description", "");
                JSONObject option = new JSONObject();
                option.put("value", name);
                option.put("label", desc.isEmpty() ? name : name + " — " + desc);
                result.put(option);
            }
            response.setContentType("application/json");
            response.getWriter().write(result.toString());
        } catch (Exception ex) {
            LogUtil.error(getClassName(), ex, "Error fetching skill options");
            // On failure an empty array is written so the client still receives valid JSON.
            response.getWriter().write("[]");
        }
    }

    /**
     * Sends the palette for all six element types, the default agent properties and the tool
     * templates targeted at AGENT_BUILDER as one JSON object.
     */
    protected void webServicePopulateElements(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            JSONObject result = new JSONObject();
            populateElements(result, "llms", AgentLLM.class);
            populateElements(result, "prompts", AgentPrompt.class);
            populateElements(result, "tools", AgentTool.class);
            populateElements(result, "enhancers", AgentEnhancer.class);
            populateElements(result, "decisions", AgentDecision.class);
            populateElements(result, "guards", AgentGuard.class);
            result.put("agentDefaultProperties", new JSONObject(PropertyUtil.getDefaultPropertyValues(getPropertyOptions())));

            // Also inject tool templates targeted at AGENT_BUILDER
            JSONArray toolTemplatesArr = new JSONArray();
            PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            Map<String, Plugin> availableToolMap = new HashMap<>();
            // Tools are indexed by real class name so template classes can be matched after
            // removing proxy suffixes.
            for (Plugin p : pm.list()) {
                if (p instanceof AgentTool) {
                    availableToolMap.put(PluginProxyUtil.getRealClassName(p), p);
                }
            }
            JSONArray templates = ToolTemplateUtil.getToolTemplatesForTarget("AGENT_BUILDER");
            for (int i = 0; i < templates.length(); i++) {
                JSONObject t = templates.optJSONObject(i);
                if (t == null) continue;
                String toolClass = PluginProxyUtil.stripProxySuffix(t.optString("toolClass", ""));
                if (toolClass.isEmpty()) continue;
                Plugin plugin = availableToolMap.get(toolClass);
                // Templates whose tool class is missing or not a palette element are left out.
                if (!(plugin instanceof AgentBuilderPaletteElement)) continue;
                AgentBuilderPaletteElement e = (AgentBuilderPaletteElement) plugin;
                JSONObject o = new JSONObject();
                o.put("className", toolClass);
                o.put("icon", e.getIcon());
                // Label fallback order: template displayName, template name, then the plugin
                // label.
                o.put("label", t.optString("displayName", t.optString("name", e.getLabel())));
                String propertyOptions = e.getPropertyOptions();
                propertyOptions = injectCommonProperties(propertyOptions);
                o.put("propertyOptions", propertyOptions);
                o.put("builderJavaScriptTemplate", e.getBuilderJavaScriptTemplate());
                o.put("isAjaxRendering", plugin instanceof AgentBuilderElementAjaxRendering);
                o.put("isToolTemplate", true);
                o.put("templateName", t.optString("name", ""));
                JSONObject defaultProps = new JSONObject();
                if (propertyOptions != null && !propertyOptions.isEmpty()) {
                    // Option defaults come first and the template's saved properties override them
                    // key by key.
                    defaultProps = new JSONObject(PropertyUtil.getDefaultPropertyValues(propertyOptions));
                }
                JSONObject savedProps = t.optJSONObject("properties");
                if (savedProps != null) {
                    for (String key : savedProps.keySet()) {
                        defaultProps.put(key, savedProps.get(key));
                    }
                }
                o.put("defaultProperties", defaultProps.toString());
                toolTemplatesArr.put(o);
            }
            result.put("toolTemplates", toolTemplatesArr);

            // The JSON is written only at the end, so a failure leaves the response empty instead
            // of half-written.
            result.write(response.getWriter());
        } catch (Exception ex) {
            LogUtil.error(this.getClass().getName(), ex, "Get available report element plugin error!");
        }
    }

    /**
     * Returns available AgentLLM plugins as a select-box options array.
     * Each option: { "value": "className", "label": "LLM Label" }
     */
    protected void webServiceLlmOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            JSONArray result = new JSONArray();
            Map<String, String> blank = new HashMap<>();
            blank.put("value", "");
            blank.put("label", "");
            result.put(blank);
            // The blank option comes first, then each AgentLLM plugin by real class name and
            // label.
            for (Plugin plugin : getAvailableElements(AgentLLM.class)) {
                if (plugin instanceof AgentLLM) {
                    Map<String, String> entry = new HashMap<>();
                    entry.put("value", PluginProxyUtil.getRealClassName(plugin));
                    entry.put("label", ((AgentLLM) plugin).getLabel());
                    result.put(entry);
                }
            }
            AppUtil.writeJson(response.getWriter(), result, null);
        } catch (Exception ex) {
            LogUtil.error(getClassName(), ex, "Error fetching LLM options");
        }
    }

    /**
     * Returns the property-options JSON string for a selected LLM plugin.
     */
    protected void webServiceLlmConfig(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String className = SecurityUtil.validateStringInput(request.getParameter("value"));
            // A missing class name, a non-LLM class or any error produces "[]".
            if (className == null || className.isEmpty()) {
                response.getWriter().write("[]");
                return;
            }
            className = PluginProxyUtil.stripProxySuffix(className);
            PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            Plugin plugin = pm.getPlugin(className);
            if (plugin instanceof AgentLLM) {
                String propertyOptions = ((AgentLLM) plugin).getPropertyOptions();
                response.getWriter().write(propertyOptions != null ? propertyOptions : "[]");
            } else {
                response.getWriter().write("[]");
            }
        } catch (Exception ex) {
            LogUtil.error(getClassName(), ex, "Error fetching LLM config");
            response.getWriter().write("[]");
        }
    }

    /**
     * Formats and writes a single Server-Sent Event frame.
     *
     * <p>Line terminators in {@code data} are replaced with a literal {@code \n} so the
     * payload fits on a single {@code "data: "} line, followed by a blank line that
     * signals the end of the event to the client.</p>
     *
     * @param writer    The output writer for the current HTTP response.
     * @param eventName The SSE {@code event:} field (used by the client-side {@code addEventListener}).
     * @param data      The event payload.
     * @throws IOException if the writer has encountered an I/O error.
     */
    private void writeSSEEvent(PrintWriter writer, String eventName, String data) throws IOException {
        // Collapse every line terminator to a literal \n — SSE treats a newline as a field separator.
        String safeData = data
            .replace("\r\n", "\\n")
            .replace("\r",   "\\n")
            .replace("\n",   "\\n");
        // For example data "a\nb" becomes one line "data: a\\nb" followed by the blank line that
        // ends the event.
        writer.write("event: " + eventName + "\n");
        writer.write("data: " + safeData + "\n");
        writer.write("\n");
        writer.flush();
    }

    /**
     * SSE endpoint: executes an agent and streams trace events as Server-Sent Events.
     * This is called via POST from the JS agentPreview to enable progressive updates.
     */
    protected void webServiceRunAgentStreaming(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Expects a JSON body with "json", "inputs" and "runId"; a missing definition answers 400.
        JSONObject body = readJsonBody(request);
        String json = body.optString("json", null);
        String inputs = body.optString("inputs", "{}");
        String runId = body.optString("runId", null);

        if (json != null && !json.isEmpty()) {
            streamAgentRun(json, inputs, runId, response);
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing agent definition");
        }
    }

    /**
     * Reads the request body as a JSON object.
     */
    public static JSONObject readJsonBody(HttpServletRequest request) throws IOException {
        // Lines are joined without newline characters; an invalid body throws JSONException to the
        // caller.
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = request.getReader()) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return new JSONObject(sb.toString());
    }

    /**
     * Runs an agent and streams trace events via SSE.
     *
     * @param json the agent definition JSON
     * @param inputs the agent properties JSON string
     * @param runId unique execution identifier
     * @param response the HTTP response to stream into
     * @throws IOException if streaming fails
     */
    public void streamAgentRun(String json, String inputs, String runId,
            HttpServletResponse response) throws IOException {

        // Runs the agent in EXECUTION mode and relays its trace events via a listener registered
        // before the run, then sends a final result event and an "end" event.
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();

        // Flush :ok and SSE headers immediately so the client connection is confirmed before
        // the agent runs.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
        response.setHeader("X-Accel-Buffering", "no");
        PrintWriter writer = response.getWriter();
        writer.write(":ok\n\n");
        writer.flush();

        Map<String, Object> properties = PropertyUtil.getPropertiesValueFromJson(inputs);
        // Uploaded files are converted to messages before the run, under the key_messages entries
        // that runAgent picks up.
        properties = processUploadedFiles(properties, appDef);

        Map<String, Object> config = new HashMap<>();
        config.put("properties", properties);
        config.put(AgentExecutionConstants.ConfigKey.OUTPUT.val(), AgentExecutionConstants.OutputMode.EXECUTION.val());
        config.put(AgentExecutionConstants.ConfigKey.RUN_ID.val(), runId);
        // Preview runs are recorded with the BUILDER_PREVIEW trigger source.
        config.put(AgentExecutionConstants.ConfigKey.TRIGGER_SOURCE.val(), AgentExecutionConstants.TriggerSource.BUILDER_PREVIEW.name());

        // Enable token streaming if the agent setting is active
        try {
            JSONObject previewDef = new JSONObject(json);
            boolean tokenStreamingEnabled = previewDef.getJSONObject("properties")
                    .optString("enableTokenStreaming", AppPluginUtil.getMessage("agentBuilder.default.enableTokenStreaming", this.getClassName(), "agent/messages/agentPlugins"))
                    .equalsIgnoreCase("true");
            // EXECUTION mode does not set this flag itself, so it is stored in the run context
            // here before the run starts.
            if (tokenStreamingEnabled) {
                AgentExecutionContext.put(runId, "tokenStreamingEnabled", true);
            }
        } catch (Exception e) {
            // ignore — token streaming is opt-in
        }

        AtomicBoolean running = new AtomicBoolean(true);

        // Register streaming listener to receive trace events
        AgentEventListener listener = (payload) -> {
            synchronized (writer) {
                try {
                    writeSSEEvent(writer, "agent-trace-event", payload.toString());
                    writer.flush();
                    // Stop waiting once the top-level agent END event arrives.
                    if (payload.toString().contains("\"status\":\"END\"")) {
                        running.set(false);
                    }
                } catch (Exception e) {
                    // A write error is reported as an error frame and stops the wait.
                    JSONObject error = new JSONObject();
                    error.put("error", "Stream write error");
                    error.put("message", e.getMessage());
                    try { writeSSEEvent(writer, "agent-trace-event", error.toString()); }
                    catch (Exception ignored) {}
                    running.set(false);
                }
            }
        };
        UUID streamListenerId = AgentEventBus.register(runId, listener);

        // Run the agent
        Response r = null;
        try {
            r = (Response) getBuilderResult(json, config);
        } catch (AgentException ae) {
            // An AgentException's attached response is still sent to the client as the result.
            r = ae.getResponse();
        }

        try {
            // Wait until the agent fires its END event (running=false) or the wait times out
            long waitUntil = System.currentTimeMillis() + 30_000;
            while (running.get() && System.currentTimeMillis() < waitUntil) {
                try { Thread.sleep(100); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    running.set(false);
                }
            }

            // Send final result
            JSONObject finalResult = new JSONObject();
            if (r != null) {
                finalResult.put("content", r.getContent() != null ? r.getContent() : "");
                // The request payload is pretty-printed with an indent of 4; missing values become
                // "{}".
                finalResult.put("requestPayload", r.getRequestPayload() != null
                        ? new JSONObject(r.getRequestPayload()).toString(4) : "{}");
                finalResult.put("fullResponse", r.getFullJsonResponse() != null
                        ? r.getFullJsonResponse().trim() : "{}");
            } else {
                finalResult.put("content", "");
                finalResult.put("requestPayload", "{}");
                finalResult.put("fullResponse", "{}");
            }
            writeSSEEvent(writer, "agent-final-result", finalResult.toString());
            writeSSEEvent(writer, "end", "{}");
        } finally {
            // The listener is removed and the bus cleared before the writer is closed.
            AgentEventBus.unregister(runId, streamListenerId);
            AgentEventBus.clear(runId);
            writer.close();
        }
    }

    protected void webServiceAjaxRendering(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        String json = request.getParameter("json");
        // The element JSON comes from the request, and no workflow assignment is passed.
        AgentBuilderElementAjaxRendering plugin = (AgentBuilderElementAjaxRendering) getElement(new JSONObject(json), null, AgentBuilderElementAjaxRendering.class);
        if (plugin != null) {
            response.getWriter().print(plugin.getRenderHtml());
        } else {
            response.getWriter().print("<div></div>");
        }
    }

    /**
     * Called by the UserInteractionTool preview UI to deliver the user's input back to a
     * suspended execution thread. Completes the {@link AgentInputBus} latch for the given runId + callId.
     */
    protected void webServiceSubmitUserInput(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String runId = SecurityUtil.validateStringInput(request.getParameter("runId"));
        String callId = SecurityUtil.validateStringInput(request.getParameter("callId"));
        String inputResponse = request.getParameter("inputResponse"); // free-text input, not passed through SecurityUtil
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        if (runId == null || runId.isEmpty() || callId == null || callId.isEmpty()) {
            response.setStatus(400);
            response.getWriter().write("{\"error\":\"Missing runId or callId\"}");
            return;
        }
        // resolved reports whether a pending input wait matched runId and callId.
        boolean resolved = AgentInputBus.submitInput(runId, callId, inputResponse);
        response.setStatus(200);
        response.getWriter().write(new JSONObject().put("resolved", resolved).toString());
    }
    
    protected void webServiceListColumnsOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONArray jsonArray = new JSONArray();
        Map blank = new HashMap();
        blank.put("value", "");
        blank.put("label", "");
        jsonArray.put(blank);

        // Accept either "listDefId" (explicit dlist ID) or fall back to "value"
        Map<String, String> optionsMap = new LinkedHashMap<>();
        String prefixString = "";
        try {
            String listDefId = SecurityUtil.validateStringInput(request.getParameter("listDefId"));
            if (listDefId == null || listDefId.isEmpty()) {
                listDefId = SecurityUtil.validateStringInput(request.getParameter("value"));
            }
            String tableName = SecurityUtil.validateStringInput(request.getParameter("tableName"));
            // For example tableName "app_fd_orders" with prefix=true gives the prefix "orders.".
            boolean prefix = "true".equalsIgnoreCase(SecurityUtil.validateStringInput(request.getParameter("prefix")));

            if (prefix && tableName != null && !tableName.isEmpty()) {
                prefixString = tableName;
                if (prefixString.startsWith("app_fd_")) {
                    prefixString = prefixString.substring("app_fd_".length());
                }
                prefixString = prefixString + ".";
            }

            if (listDefId != null && !listDefId.isEmpty()) {
                DatalistDefinitionDao datalistDefinitionDao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
                DatalistDefinition datalistDefinition = datalistDefinitionDao.loadById(listDefId, AppUtil.getCurrentAppDefinition());
                if (datalistDefinition != null) {
                    DataListService dataListService = (DataListService) AppUtil.getApplicationContext().getBean("dataListService");
                    DataList dataList = dataListService.fromJson(datalistDefinition.getJson());
                    if (dataList != null && dataList.getColumns() != null) {
                        for (DataListColumn c : dataList.getColumns()) {
                            // Hidden columns are left out.
                            if (!c.isHidden()) {
                                String optionValue = prefixString + c.getName();
                                optionsMap.put(optionValue, optionValue);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Error retrieving datalist column options");
        }

        // Standard record columns are always offered, even when the datalist cannot be loaded.
        optionsMap.putIfAbsent(prefixString + "id", prefixString + "id");
        optionsMap.putIfAbsent(prefixString + "dateCreated", prefixString + "dateCreated");
        optionsMap.putIfAbsent(prefixString + "dateModified", prefixString + "dateModified");
        optionsMap.putIfAbsent(prefixString + "modifiedBy", prefixString + "modifiedBy");
        optionsMap.putIfAbsent(prefixString + "createdBy", prefixString + "createdBy");
        optionsMap.putIfAbsent(prefixString + "modifiedByName", prefixString + "modifiedByName");
        optionsMap.putIfAbsent(prefixString + "createdByName", prefixString + "createdByName");

        List<Map> options = new ArrayList<>();
        for (Map.Entry<String, String> entry : optionsMap.entrySet()) {
            Map option = new HashMap();
            option.put("value", entry.getKey());
            option.put("label", entry.getValue());
            options.add(option);
        }
        // Sorted by label ignoring case; the blank option stays first because it was added before
        // these.
        options.sort((a, b) -> {
            String l1 = a.get("label") != null ? a.get("label").toString() : "";
            String l2 = b.get("label") != null ? b.get("label").toString() : "";
            return l1.compareToIgnoreCase(l2);
        });

        for (Map option : options) {
            jsonArray.put(option);
        }

        AppUtil.writeJson(response.getWriter(), jsonArray, null);
    }

    /**
     * Returns the task IDs defined in the saved builder JSON for a given agent.
     * Expects request param: agentId (falls back to the builder ID in the Referer)
     * Returns: [{ "value": "task1", "label": "task1" }, ...]
     */
    protected void webServiceTaskOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONArray jsonArray = new JSONArray();
        Map<String, String> blank = new HashMap<>();
        blank.put("value", "");
        blank.put("label", "");
        jsonArray.put(blank);
        try {
            // Prefer explicit agentId param; fall back to extracting builder ID from Referer
            String agentId = SecurityUtil.validateStringInput(request.getParameter("agentId"));
            if (agentId == null || agentId.isEmpty()) {
                // Falls back to the last path segment of the Referer when no agentId is given.
                agentId = extractBuilderIdFromReferer(request);
            }
            if (agentId == null || agentId.isEmpty()) {
                AppUtil.writeJson(response.getWriter(), jsonArray, null);
                return;
            }
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            BuilderDefinitionDao builderDefinitionDao = (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");
            BuilderDefinition definition = builderDefinitionDao.loadById(agentId, appDef);
            if (definition == null || definition.getJson() == null || definition.getJson().isEmpty()) {
                AppUtil.writeJson(response.getWriter(), jsonArray, null);
                return;
            }
            JSONObject agentJson = new JSONObject(definition.getJson());
            JSONArray tasks = agentJson.optJSONArray("tasks");
            if (tasks != null) {
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject task = tasks.optJSONObject(i);
                    if (task == null) continue;
                    JSONObject props = task.optJSONObject("properties");
                    if (props == null) continue;
                    String taskId = props.optString("id", "");
                    // The label defaults to the task id; tasks without an id are skipped.
                    String taskLabel = props.optString("label", taskId);
                    if (!taskId.isEmpty()) {
                        Map<String, String> option = new HashMap<>();
                        option.put("value", taskId);
                        option.put("label", taskLabel);
                        jsonArray.put(option);
                    }
                }
            }
        } catch (JSONException e) {
            LogUtil.error(getClassName(), e, "Error retrieving task options");
        }
        AppUtil.writeJson(response.getWriter(), jsonArray, null);
    }

    /**
     * Extracts the builder definition ID from the browser Referer URL.
     * The ID is the last non-empty path segment.
     */
    private String extractBuilderIdFromReferer(HttpServletRequest request) {
        // For example a Referer path ending in "/builder/agent/AI-1/" gives "AI-1"; trailing
        // slashes are ignored.
        String referer = request.getHeader("Referer");
        if (referer == null || referer.isEmpty()) return null;
        try {
            String path = new URL(referer).getPath();
            // Return the last non-empty path segment
            String[] parts = path.split("/");
            for (int i = parts.length - 1; i >= 0; i--) {
                if (!parts[i].isEmpty()) return parts[i];
            }
        } catch (Exception e) {
            LogUtil.warn(getClassName(), "Could not parse Referer for builder ID: " + referer);
        }
        return null;
    }

    /**
     * Generates a prompt suggestion using the configured LLM and user-supplied intent.
     *
     * Expects POST params: llm (JSON string of selected LLM config), intent (free-text from user)
     * Returns: plain-text suggested prompt
     */
    protected void webServiceGeneratePrompt(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        try {
            String llmJson = request.getParameter("llm");
            String intent  = request.getParameter("intent"); // free-text user intent

            // Missing llm JSON or a blank intent returns a message instead of calling the model.
            if (llmJson == null || llmJson.isEmpty() || intent == null || intent.trim().isEmpty()) {
                response.getWriter().write("Missing required parameters.");
                return;
            }

            JSONObject llmObj = new JSONObject(llmJson);
            AgentLLM llm = (AgentLLM) getElement(llmObj, null, AgentLLM.class);
            if (llm == null) {
                response.getWriter().write("LLM service could not be initialised. Check your LLM configuration.");
                return;
            }

            // Build a throwaway runId for the LLM call's execution context.
            String runId = UuidGenerator.getInstance().getUuid();
            LLMConfig llmConfig = new LLMConfig();
            llmConfig.setRunId(runId);
            AgentExecutionContext.put(runId, "agentDebugMode", false);
            try {
                Messages messages = new Messages();
                messages.add(new Message(Message.Role.SYSTEM,
                        "You are an expert AI prompt engineer. Generate a clear, detailed prompt for an AI agent based on the user's intent. Return ONLY the prompt text — no explanations, no markdown code blocks, no prefixes such as \"Here's your prompt:\". Just the raw prompt that can be pasted directly into an AI agent instruction field."));
                messages.add(new Message(Message.Role.USER, "Generate a prompt for: " + intent));
                // No functions are offered, so the model can only answer in text.
                Response llmResponse = llm.getResponseWithTrace(llmConfig, messages, new Functions());
                String content = (llmResponse != null && llmResponse.getContent() != null) ? llmResponse.getContent() : "";
                response.getWriter().write(content);
            } finally {
                AgentExecutionContext.clearRun(runId);
            }

        } catch (Exception ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error generating prompt suggestion");
            response.getWriter().write("An error occurred while generating the prompt. Please try again.");
        }
    }

    protected void populateElements(JSONObject result, String key, Class clazz) {
        Collection<Plugin> plugins = getAvailableElements(clazz);
        JSONArray pluginArray = new JSONArray();
        for (Plugin plugin : plugins) {
            if (plugin instanceof AgentBuilderPaletteElement && clazz.isInstance(plugin)) {
                AgentBuilderPaletteElement e = (AgentBuilderPaletteElement) plugin;
                // Hidden palette elements are left out.
                if (e.isHidden()) {
                    continue;
                }
                JSONObject o = new JSONObject();
                o.put("className", e.getClassName());
                o.put("icon", e.getIcon());
                o.put("label", e.getLabel());
                String propertyOptions = e.getPropertyOptions();
                // LLM plugins do not get the common personalizedName and isEnabled properties;
                // every other element type does.
                if (!(plugin instanceof AgentLLMAbstract)) {
                    propertyOptions = injectCommonProperties(propertyOptions);
                }
                o.put("propertyOptions", propertyOptions);
                o.put("builderJavaScriptTemplate", e.getBuilderJavaScriptTemplate());
                o.put("isAjaxRendering", plugin instanceof AgentBuilderElementAjaxRendering);
                if (propertyOptions != null && !propertyOptions.isEmpty()) {
                    o.put("defaultProperties", PropertyUtil.getDefaultPropertyValues(propertyOptions));
                } else {
                    o.put("defaultProperties", "{}");
                }                
                pluginArray.put(o);
            }
        }
        result.put(key, pluginArray);
    }

    protected String injectCommonProperties(String propertyOptions) {
        // Null, empty and "[]" values are returned unchanged.
        if (propertyOptions == null || propertyOptions.isEmpty() || propertyOptions.equals("[]")) {
            return propertyOptions;
        }
        try {
            JSONArray pages = new JSONArray(propertyOptions);
            // Only inject into the first page (Property Page)
            if (pages.length() > 0) {
                JSONObject firstPage = pages.getJSONObject(0);
                if (firstPage.has("properties")) {
                    JSONArray properties = firstPage.getJSONArray("properties");
                    
                    boolean hasPersonalizedName = false;
                    boolean hasEnabled = false;
                    for (int i = 0; i < properties.length(); i++) {
                        String name = properties.getJSONObject(i).optString("name");
                        if ("personalizedName".equals(name)) {
                            hasPersonalizedName = true;
                        }
                        if ("isEnabled".equals(name)) {
                            hasEnabled = true;
                        }
                    }
                    
                    // Only missing properties are added, prepended in order personalizedName then
                    // isEnabled, ahead of the existing fields of the first page.
                    if (!hasPersonalizedName || !hasEnabled) {
                        JSONObject personalizedName = null;
                        if (!hasPersonalizedName) {
                            personalizedName = new JSONObject();
                            personalizedName.put("name", "personalizedName");
                            personalizedName.put("label", AppPluginUtil.getMessage("agentBuilder.personalizedName", this.getClassName(), "agent/messages/agentPlugins"));
                            personalizedName.put("description", AppPluginUtil.getMessage("agentBuilder.personalizedName.desc", this.getClassName(), "agent/messages/agentPlugins"));
                            personalizedName.put("type", "textfield");
                        }
                        
                        JSONObject enabledProp = null;
                        if (!hasEnabled) {
                            enabledProp = new JSONObject();
                            enabledProp.put("name", "isEnabled");
                            enabledProp.put("label", AppPluginUtil.getMessage("agentBuilder.enabled", this.getClassName(), "agent/messages/agentPlugins"));
                            enabledProp.put("description", AppPluginUtil.getMessage("agentBuilder.enabled.desc", this.getClassName(), "agent/messages/agentPlugins"));
                            enabledProp.put("type", "checkbox");
                            // isEnabled defaults to checked, matching isElementEnabled's "true"
                            // default.
                            enabledProp.put("value", "true");
                            JSONArray options = new JSONArray();
                            JSONObject option = new JSONObject();
                            option.put("value", "true");
                            option.put("label", "");
                            options.put(option);
                            enabledProp.put("options", options);
                        }
                        
                        JSONArray newProperties = new JSONArray();
                        if (personalizedName != null) {
                            newProperties.put(personalizedName);
                        }
                        if (enabledProp != null) {
                            newProperties.put(enabledProp);
                        }
                        
                        // Add existing properties
                        for (int i = 0; i < properties.length(); i++) {
                            newProperties.put(properties.get(i));
                        }
                        
                        firstPage.put("properties", newProperties);
                    }
                }
            }
            // The array is reserialised even when nothing was added.
            return pages.toString();
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Error injecting common properties into property options");
            return propertyOptions;
        }
    }

    public static Collection<Plugin> getAvailableElements(Class clazz) {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        Collection<Plugin> pluginList = (Collection<Plugin>) pluginManager.list(clazz);
        return pluginList;
    }
    
    protected String getAttributeValue(String attribute, String json) {
        // For example for {"description":"Hi"} it finds the key, skips past it and returns the
        // text between the next two quotes, "Hi"; the value then goes through hash-variable
        // processing, and a missing key gives "".
        int index = json.indexOf("\"" + attribute + "\"");
        if (index != -1) {
            index = index + attribute.length() + 2;
            int firstQuoteIndex = json.indexOf("\"", index);
            String value = json.substring(firstQuoteIndex + 1, json.indexOf("\"", firstQuoteIndex + 1));
            return AppUtil.processHashVariable(value, null, null, null);
        }
        return "";
    }

    /**
     * Extracts token counts from an LLM Response and adds them to the execution context running totals.
     * Supports OpenAI/DeepSeek usage keys and Gemini usageMetadata keys.
     */
    private static void accumulateTokens(String runId, org.prinevik.ai.agent.model.Response response) {
        // Responses without a full JSON body are ignored.
        if (runId == null || response == null || response.getFullJsonResponse() == null) return;
        try {
            org.json.JSONObject json = new org.json.JSONObject(response.getFullJsonResponse());
            int input = 0, output = 0, cacheCreation = 0, cacheRead = 0;

            // OpenAI / DeepSeek: {"usage": {"prompt_tokens": N, "completion_tokens": M, "prompt_tokens_details": {"cached_tokens": N}}}
            // Anthropic-style:  {"usage": {"input_tokens": N, "output_tokens": M, ...}}
            org.json.JSONObject usage = json.optJSONObject("usage");
            // A "usage" object is read first; the *_tokens names are tried when prompt/completion
            // counts are zero.
            if (usage != null) {
                input         = usage.optInt("prompt_tokens",     0);
                output        = usage.optInt("completion_tokens", 0);
                // Anthropic-style format uses input_tokens / output_tokens
                if (input  == 0) input  = usage.optInt("input_tokens",  0);
                if (output == 0) output = usage.optInt("output_tokens", 0);
                // Anthropic cache fields
                cacheCreation = usage.optInt("cache_creation_input_tokens", 0);
                cacheRead     = usage.optInt("cache_read_input_tokens",     0);
                // OpenAI-compatible fallback: cached_tokens inside prompt_tokens_details
                if (cacheRead == 0) {
                    org.json.JSONObject details = usage.optJSONObject("prompt_tokens_details");
                    if (details == null) details = usage.optJSONObject("input_tokens_details");
                    if (details != null) cacheRead = details.optInt("cached_tokens", 0);
                }
            } else {
                // Gemini: {"usageMetadata": {"promptTokenCount": N, "candidatesTokenCount": M, "cachedContentTokenCount": N}}
                org.json.JSONObject usageMeta = json.optJSONObject("usageMetadata");
                if (usageMeta != null) {
                    input     = usageMeta.optInt("promptTokenCount",         0);
                    output    = usageMeta.optInt("candidatesTokenCount",     0);
                    cacheRead = usageMeta.optInt("cachedContentTokenCount",  0);
                }
            }

            // Totals are updated only when some count is positive, e.g. a stored input total of
            // 100 plus a response with 40 gives 140.
            if (input > 0 || output > 0 || cacheCreation > 0 || cacheRead > 0) {
                Long curIn         = (Long) AgentExecutionContext.get(runId, "inputTokenCount");
                Long curOut        = (Long) AgentExecutionContext.get(runId, "outputTokenCount");
                Long curCacheWrite = (Long) AgentExecutionContext.get(runId, "cacheCreationInputTokens");
                Long curCacheRead  = (Long) AgentExecutionContext.get(runId, "cacheReadInputTokens");
                AgentExecutionContext.put(runId, "inputTokenCount",          (curIn         != null ? curIn         : 0L) + input);
                AgentExecutionContext.put(runId, "outputTokenCount",         (curOut        != null ? curOut        : 0L) + output);
                AgentExecutionContext.put(runId, "cacheCreationInputTokens", (curCacheWrite != null ? curCacheWrite : 0L) + cacheCreation);
                AgentExecutionContext.put(runId, "cacheReadInputTokens",     (curCacheRead  != null ? curCacheRead  : 0L) + cacheRead);
            }
        } catch (Exception ignored) {}
    }
    
    /**
     * Called when agent execution fails. Finds trace nodes whose latest event is RUNNING
     * and publishes a FAILED event for each of them.
     */
    private static void failStaleRunningTraceEvents(String runId, String errorMessage) {
        // Finds the latest event per node and republishes each RUNNING one as FAILED; errors are
        // logged and swallowed.
        try {
            List<AgentTraceEvent> traces = DbHelper.findTraceEventsByRunId(runId);
            boolean agentDebugMode = Boolean.TRUE.equals(AgentExecutionContext.get(runId, "agentDebugMode"));
            // quote() escapes the message, e.g. x gives {"error":"x"}; a null message becomes
            // "Process failed".
            String responseJson = "{\"error\":" + JSONObject.quote(errorMessage != null ? errorMessage : "Process failed") + "}";
            // toMap keeps the later event for each node id, so latest follows the order returned
            // by findTraceEventsByRunId.
            traces.stream()
                .collect(Collectors.toMap(AgentTraceEvent::getNodeId, t -> t, (older, newer) -> newer))
                .values().stream()
                .filter(trace -> trace.getStatus() == AgentTraceStatus.RUNNING)
                .forEach(trace -> {
                    // The copy keeps the node id, so the FAILED event closes the same node.
                    AgentTraceEvent failedEvent = new AgentTraceEvent(trace);
                    failedEvent.setStatus(AgentTraceStatus.FAILED);
                    failedEvent.setResponse(responseJson);
                    // publishTraceEvent handles both DB persistence AND AgentEventBus broadcast
                    publishTraceEvent(failedEvent, true, agentDebugMode);
                });
        } catch (Exception e) {
            LogUtil.error(AgentBuilder.class.getName(), e, "Error failing stale running trace events for runId: " + runId);
        }
    }

    /**
     * Publishes a trace event: broadcasts to subscribed listeners via
     * {@link AgentEventBus} and optionally saves to DB.
     *
     * @param event    the trace event to publish
     * @param persist  true = save to DB too
     * @param debug    true = log to console
     */
    public static void publishTraceEvent(AgentTraceEvent event, boolean persist, boolean debug) {
        try {
            // TokenDelta events are transient — broadcast in real-time only, never persisted
            if ("TokenDelta".equals(event.getType())) {
                if (event.getRunId() != null && !event.getRunId().isEmpty()) {
                    AgentEventBus.publish(event.getRunId(), event.toString());
                    String tokenDeltaParent = (String) AgentExecutionContext.get(event.getRunId(), "parentRunId");
                    if (tokenDeltaParent != null && !tokenDeltaParent.isEmpty()) {
                        AgentEventBus.publish(tokenDeltaParent, event.toString());
                    }
                }
                return;
            }

            // Increment node count in context for each RUNNING event
            if (event.getStatus() == AgentTraceStatus.RUNNING) {
                Long nodeCount = (Long) AgentExecutionContext.get(event.getRunId(), "nodeCount");
                if (nodeCount != null) {
                    AgentExecutionContext.put(event.getRunId(), "nodeCount", nodeCount + 1);
                }
            }

            // Truncate oversized payloads for the broadcast only — the originals are restored
            // before the event is persisted, so stored traces keep full content.
            String origRequest  = event.getRequest();
            String origResponse = event.getResponse();
            boolean cappedForBroadcast = false;
            // For example a 250,000-character response is broadcast as its first 200,000
            // characters plus a note with the original length.
            if (origRequest != null && origRequest.length() > MAX_BROADCAST_FIELD_CHARS) {
                event.setRequest(truncateForBroadcast(origRequest));
                cappedForBroadcast = true;
            }
            if (origResponse != null && origResponse.length() > MAX_BROADCAST_FIELD_CHARS) {
                event.setResponse(truncateForBroadcast(origResponse));
                cappedForBroadcast = true;
            }
            // The broadcast JSON is captured while the fields are truncated.
            String jsonEvent = event.toString();
            if (cappedForBroadcast) {
                // Restore originals so DB and in-memory state keep full content.
                event.setRequest(origRequest);
                event.setResponse(origResponse);
            }

            // The debug log shows the full request and response, since the originals have been
            // restored.
            if (debug) {
                LogUtil.info(AgentBuilder.class.getName(),
                        String.format("%s - %s is %s%nRequest=%s%nResponse=%s%n",
                                event.getType(), event.getLabel(), event.getStatus(), event.getRequest(), event.getResponse()));
            }
            // Events without a run id are neither broadcast nor persisted.
            if (event.getRunId() != null && !event.getRunId().isEmpty()) {
                // Broadcast to this agent's own listeners
                AgentEventBus.publish(event.getRunId(), jsonEvent);
                // Also relay to parent agent if this is a sub-agent, so the caller gets inner trace events
                String parentRunIdRelay = (String) AgentExecutionContext.get(event.getRunId(), "parentRunId");
                // Events are relayed one level up; a parent run relays its own events further.
                if (parentRunIdRelay != null && !parentRunIdRelay.isEmpty()) {
                    AgentEventBus.publish(parentRunIdRelay, jsonEvent);
                }
                if (persist) {
                    DbHelper.saveAgentTraceEvent(event);
                }
            }
        } catch (Exception e) {
            LogUtil.error(AgentBuilder.class.getName(), e, e.getMessage());
        }
    }

    // Maximum characters to broadcast per request/response field of a trace event.
    // DB persistence keeps the full content; only the broadcast is capped.
    private static final int MAX_BROADCAST_FIELD_CHARS = 200_000;

    private static String truncateForBroadcast(String value) {
        // Values within the limit are returned unchanged.
        if (value == null || value.length() <= MAX_BROADCAST_FIELD_CHARS) return value;
        return value.substring(0, MAX_BROADCAST_FIELD_CHARS)
            + "...[truncated, original length " + value.length() + " chars]";
    }

    // Utility class
    private static class TaskUtil {
        /**
         * Class names whose presence in a task's tools turns memory on.
         */
        private static final Set<String> MEMORY_TOOL_CLASSES = Set.of(Mem0MemoryTool.class.getCanonicalName());
        private static final Set<String> SYSTEM_TOOL_FUNCTIONS = Set.of(IMemoryBackend.Func.STORE.toString());

        /**
         * Only names in SYSTEM_TOOL_FUNCTIONS can be hidden; "store" is hidden only when memory
         * and auto-sync are both on.
         */
        private static boolean isSystemToolFunction(String functionName, AgentTaskMetadata metadata) {
            if (!SYSTEM_TOOL_FUNCTIONS.contains(functionName)) {
                return false;
            }
            if (IMemoryBackend.Func.STORE.toString().equals(functionName)) {
                return metadata.getUseMemory() && metadata.getIsMemoryAutoSync();
            }
            return true;
        }
        
        /**
         * True when any enabled tool of the task has a memory tool class name.
         */
        private static boolean hasMemoryTool(JSONObject task) {
            JSONArray tools = task.optJSONArray("tool");
            if (tools == null) {
                return false;
            }
            for (int j = 0; j < tools.length(); j++) {
                JSONObject toolObj = tools.optJSONObject(j);
                if (!AgentBuilder.isElementEnabled(toolObj)) {
                    continue;
                }
                String className = toolObj.optString("className", "");
                if (MEMORY_TOOL_CLASSES.contains(className)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * No tools means true; otherwise true only if an enabled memory tool has isAutoSyncMem
         * "true" or unset, e.g. a task with tools but no memory tool gives false.
         */
        private static boolean isMemoryAutoSync(JSONObject task) {
            JSONArray tools = task.optJSONArray("tool");
            if (tools == null || tools.isEmpty()) {
                return true; // Default behavior if no tools
            }
            
            return IntStream.range(0, tools.length())
                .mapToObj(tools::optJSONObject)
                .filter(tool -> tool != null && AgentBuilder.isElementEnabled(tool))
                .filter(tool -> MEMORY_TOOL_CLASSES.contains(tool.optString("className", "")))
                .map(tool -> tool.optJSONObject("properties"))
                .anyMatch(props -> "true".equalsIgnoreCase(props != null ? props.optString("isAutoSyncMem", "true") : "true"));
        }
    }
    
}
