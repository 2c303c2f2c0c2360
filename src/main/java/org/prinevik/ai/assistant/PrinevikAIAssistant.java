/*
 * Provides an AI assistant menu that renders one of three FreeMarker pages and serves the JSON web
 * service those pages call back into. At render time the template reaches public getters on this
 * instance, among them a service URL carrying a nonce bound to the app and menu, and an encrypted
 * copy of the menu properties. webService checks that nonce, decrypts the properties into a
 * definition and dispatches by mode through ROUTES to handlers backed by ProcessService and
 * AgentService. Editor requests from the menu builder take a separate path that serves agent
 * lists, variable lists or the welcome template chooser script. ROUTES also limits which modes the
 * property editor offers.
 */
package org.prinevik.ai.assistant;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.assistant.dto.ChatRequest;
import org.prinevik.ai.assistant.model.ActionConsumer;
import org.prinevik.ai.assistant.model.Router;
import org.prinevik.ai.assistant.service.AgentService;
import org.prinevik.ai.assistant.service.ChatService;
import org.prinevik.ai.assistant.service.ProcessService;
import org.prinevik.ai.assistant.utils.ErrorHandler;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinevikAIAssistant extends UserviewMenu implements PluginWebSupport {

    /**
     * Maps a mode parameter to its handler. It is built in the constructor because the entries are
     * method references bound to this instance, and it keeps insertion order and is read-only
     * afterwards. Both webService dispatch and the mode filter in getPropertyOptions read it, so a
     * mode added here is accepted by the service and kept among the editor's options when the
     * properties resource lists it.
     */
    final Map<String, Router> ROUTES;
    final Map<String, ActionConsumer> ACTIONS;

    public PrinevikAIAssistant() {
        Map<String, Router> r = new LinkedHashMap<>();
        r.put("processMode", (Router) this::handleProcessMode);
        r.put("agentMode", (Router) this::handleAgentMode);
        ROUTES = Collections.unmodifiableMap(r);
        ACTIONS = Map.of(
            "currentSessionChats",           (ActionConsumer) this::handleCurrentSessionChatsAction,
            "allSessions",                   (ActionConsumer) this::handleAllSessionsAction,
            "suggestions",                   (ActionConsumer) this::handleSuggestionsAction
        );
    }


    @Override
    public String getRenderPage() {
        // Both values are passed to the template unchanged; mode also selects the template file
        // below.
        String mode                    = (String) properties.get("mode");
        String streamValue             = (String) properties.get("stream");
        // Stored as a property before rendering so the template can read it through the element
        // entry of the model.
        setProperty("currentUserFullName", WorkflowUtil.getCurrentUserFullName());

        // Used twice below: once to resolve every translation and once to render the chosen
        // template.
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

        // The template receives this instance as "element", so the public getters further down
        // (service URL, config string, file limits, welcome HTML) are called from the template
        // while it renders.
        Map<String, Object> freeMarkerModel = Map.of(
            "request",             getRequestParameters(),
            "element",             this,
            "stream",              streamValue,
            "mode",                mode,
            "assistantI18nJson", buildAssistantI18nJson(pluginManager)
        );

        // The chat template is the fallback: only "processMode" and "agentMode" pick another file,
        // and any other or missing mode renders chat mode.
        String templateFile = "resources/assistant/feature/ChatMode/chatMode.ftl";
        if ("processMode".equals(mode)) {
            templateFile = "resources/assistant/feature/ProcessMode/processMode.ftl";
        } else if ("agentMode".equals(mode)) {
            templateFile = "resources/assistant/feature/AgentMode/agentMode.ftl";
        }

        return pluginManager.getPluginFreeMarkerTemplate(
            freeMarkerModel,
            getClassName(),
            templateFile,
            "assistant/messages/PrinevikAIAssistant"
        );
    }

    /**
     * Each row pairs a key in the JSON handed to the page with a message key suffix. The first
     * column must be unique, since a later put under the same name replaces the earlier value. The
     * second column may repeat, as processingError and errorGeneric both resolve to
     * common.error.processing.
     */
    private static final String[][] ASSISTANT_I18N_KEYS = {
        { "welcomeH1",            "chatMode.welcomeMessage.h1" },
        { "welcomeH3",            "chatMode.welcomeMessage.h3" },
        { "promptCard1",          "chatMode.promptCard.1" },
        { "promptCard2",          "chatMode.promptCard.2" },
        { "promptCard3",          "chatMode.promptCard.3" },
        { "newChat",              "chatMode.sidebar.newChat" },
        { "untitledConversation", "chatMode.untitledConversation" },
        { "senderName",           "chatMode.senderName" },
        { "renamePrompt",         "chatMode.renamePrompt" },
        { "deleteConfirm",        "chatMode.deleteConfirm" },
        { "responseError",        "chatMode.error.response" },
        { "showLess",             "chatMode.showLess" },
        { "processingError",      "common.error.processing" },
        { "streamingError",       "agentMode.error.streaming" },
        { "loadUiError",          "agentMode.error.loadUi" },
        { "answerPlaceholder",    "agentMode.answerPlaceholder" },
        { "sendResponseError",    "agentMode.error.sendResponse" },
        { "close",                "agentMode.close" },
        { "loadContentError",     "agentMode.error.loadContent" },
        { "thinking",             "common.thinking" },
        { "errorGeneric",         "common.error.processing" },
        { "errorNetwork",         "agentMode.error.network" },
        { "errorExpired",         "agentMode.error.expired" },
        { "errorEmpty",           "agentMode.error.empty" },
        { "errorInterrupted",     "agentMode.error.interrupted" },
        { "stopped",              "agentMode.stopped" },
        { "stopping",             "agentMode.stopping" },
        { "stop",                 "agentMode.button.stop" },
        { "retry",                "agentMode.button.retry" },
        { "regenerate",           "agentMode.button.regenerate" },
        { "copy",                 "agentMode.button.copy" },
        { "copied",               "agentMode.copied" },
        { "loading",              "agentMode.loading" },
        { "send",                 "agentMode.button.send" },
        { "sending",              "agentMode.sending" },
        { "sendError",            "agentMode.error.sendResponse" },
        { "loadUiFailed",         "agentMode.error.loadUi" },
        { "loadContentFailed",    "agentMode.error.loadContent" },
        { "view",                 "agentMode.view" },
        { "unsupportedDisplay",   "agentMode.unsupportedDisplay" },
        { "inputPlaceholder",     "input.placeholderDefault" },
        { "inputsTitle",          "agentMode.inputs.title" },
        { "attach",               "agentMode.button.attach" },
        { "removeFile",           "agentMode.removeFile" },
        { "panel",                "agentMode.panel" },
        { "expiresIn",            "agentMode.expiresIn" },
        { "expired",              "agentMode.expired" },
        { "runEnded",             "agentMode.runEnded" },
        { "answered",             "agentMode.answered" },
        { "subAgent",             "agentMode.subAgent" },
        { "stepFailed",           "agentMode.stepFailed" },
        { "fileTooLarge",         "agentMode.fileTooLarge" },
        { "fileTypeBlocked",      "agentMode.fileTypeBlocked" },
        { "tooManyFiles",         "agentMode.tooManyFiles" },
        { "noFiles",              "agentMode.noFiles" },
        { "promptTooLong",        "agentMode.promptTooLong" },
        { "fileFor",              "agentMode.fileFor" },
        { "unsafeUrl",            "agentMode.unsafeUrl" },
        { "conversationLoadFailed","agentMode.conversationLoadFailed" },
        { "conversationLabel",    "agentMode.conversationLabel" },
        { "agentRequest",         "agentMode.agentRequest" },
        { "emptyValue",           "agentMode.emptyValue" },
        { "enhancer",             "agentMode.enhancer" },
        { "video",                "agentMode.video" },
        { "file",                 "agentMode.file" },
        { "conv_sidebarTitle",    "agentMode.conversationList.sidebarTitle" },
        { "conv_newConversation", "agentMode.conversationList.newConversation" },
        { "conv_toggle",          "agentMode.conversationList.toggle" },
        { "conv_loading",         "agentMode.conversationList.loading" },
        { "conv_loadError",       "agentMode.conversationList.loadError" },
        { "conv_retry",           "agentMode.button.retry" },
        { "conv_empty",           "agentMode.conversationList.empty" },
        { "conv_untitled",        "agentMode.conversationList.untitled" },
        { "conv_groupToday",      "agentMode.conversationList.groupToday" },
        { "conv_groupYesterday",  "agentMode.conversationList.groupYesterday" },
        { "conv_groupPrevious7",  "agentMode.conversationList.groupPrevious7" },
        { "conv_groupOlder",      "agentMode.conversationList.groupOlder" },
        { "conv_rename",          "agentMode.conversationList.rename" },
        { "conv_renameInput",     "agentMode.conversationList.renameInput" },
        { "conv_remove",          "agentMode.conversationList.remove" },
        { "conv_confirmDelete",   "agentMode.conversationList.confirmDelete" },
        { "conv_confirm",         "agentMode.conversationList.confirm" },
        { "conv_cancel",          "agentMode.conversationList.cancel" },
        { "conv_busy",            "agentMode.conversationList.busy" },
        { "conv_opening",         "agentMode.conversationList.opening" },
        { "conv_openError",       "agentMode.conversationList.openError" },
        { "conv_renameError",     "agentMode.conversationList.renameError" },
        { "conv_deleteError",     "agentMode.conversationList.deleteError" },
        { "conv_renamed",         "agentMode.conversationList.renamed" },
        { "conv_deleted",         "agentMode.conversationList.deleted" },
        { "conv_opened",          "agentMode.conversationList.opened" },
        { "agentContent",         "agentMode.agentContent" }
    };

    private String buildAssistantI18nJson(PluginManager pluginManager) {
        JSONObject json = new JSONObject();
        for (String[] k : ASSISTANT_I18N_KEYS) {
            // Builds a full translation key from the suffix, so the row {"close",
            // "agentMode.close"} becomes
            // @@org.prinevik.marketplace.prinevik_assistant.agentMode.close@@ and is resolved
            // against the assistant message bundle.
            json.put(k[0], pluginManager.processPluginTranslation(
                "@@org.prinevik.marketplace.prinevik_assistant." + k[1] + "@@",
                getClassName(), "assistant/messages/PrinevikAIAssistant"));
        }
        // Serialized as one JSON string, which the template receives as assistantI18nJson.
        return json.toString();
    }

    @Override
    public String getName() {
        return "Prinevik AI Assistant";
    }

    @Override
    public String getVersion() {
        // The version is read from the agent builder's message bundle, not from this plugin's
        // bundle.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getCategory() {
        return "Marketplace";
    }

    @Override
    public String getLabel() {
        return "Prinevik AI Assistant";
    }

    @Override
    public String getDescription() {
        return "Prinevik AI Assistant";
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-chart-bar\"></i>";
    }

    @Override
    public String getPropertyOptions() {
        // The current app id and version are passed as format arguments when the property
        // definition resource is read; a current app definition must exist, since its id is read
        // directly.
        AppDefinition appDef    = AppUtil.getCurrentAppDefinition();
        String appId            = appDef.getId();
        String appVersion       = appDef.getVersion().toString();
        Object[] arguments      = new Object[]{ appId, appVersion };

        String json = AppUtil.readPluginResource(
            getClassName(),
            "/assistant/properties/PrinevikAIAssistant.json",
            arguments,
            false,
            "assistant/messages/PrinevikAIAssistant"
        );

        try {
            // Walks every section's properties looking for the field named "mode"; sections
            // without a properties array are skipped.
            JSONArray sections = new JSONArray(json);
            for (int s = 0; s < sections.length(); s++) {
                JSONArray props = sections.getJSONObject(s).optJSONArray("properties");
                if (props == null) {
                    continue;
                }
                for (int p = 0; p < props.length(); p++) {
                    JSONObject field = props.getJSONObject(p);
                    if (!"mode".equals(field.optString("name"))) {
                        continue;
                    }
                    JSONArray options = field.optJSONArray("options");
                    if (options == null) {
                        // A mode field without options is left as is; break ends only this
                        // section's scan, so later sections are still searched.
                        break;
                    }
                    // Offer only the modes that have a route
                    JSONArray filtered = new JSONArray();
                    for (int o = 0; o < options.length(); o++) {
                        JSONObject opt = options.getJSONObject(o);
                        if (ROUTES.containsKey(opt.optString("value"))) {
                            filtered.put(opt);
                        }
                    }
                    // Replaces the options in place with the filtered copy, e.g. options valued
                    // processMode, agentMode and one value absent from ROUTES keep just the first
                    // two.
                    field.put("options", filtered);
                    break;
                }
            }
            return sections.toString();
        } catch (Exception e) {
            // Any parse or structure error returns the resource text unfiltered instead of failing
            // the property editor.
            return json;
        }
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getHelpLink() {
        return "https://docs.example/jw/";
    }

    @Override
    public String getDecoratedMenu() {
        return null;
    }

    @Override
    public boolean isHomePageSupported() {
        return true;
    }


    /**
     * Accepted only together with _paramName "menu"; with any other _a value that parameter name
     * is refused with 403 by the nonce check in webService.
     */
    private static final Set<String> EDITOR_ACTIONS =
        Set.of("options", "config", "fileConfig", "welcomeTemplates");

    @Override
    public void webService(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        try {
            String mode = SecurityUtil.validateStringInput(req.getParameter("mode"));
            AppDefinition appDef    = AppUtil.getCurrentAppDefinition();
            String nonce            = req.getParameter("_nonce");
            String paramName        = req.getParameter("_paramName");
            String editorAction     = SecurityUtil.validateStringInput(req.getParameter("_a"));

            // Editor requests are served here, before the nonce check below and without it.
            if ("menu".equalsIgnoreCase(paramName) && editorAction != null && EDITOR_ACTIONS.contains(editorAction)) {
                handleEditorAction(req, res, editorAction, mode);
                return;
            }

            // Short-circuit order matters: a null app definition is rejected before
            // appDef.getAppId is reached. The nonce must have been generated over the same four
            // values in the same order as in getServiceUrl: class name, app id, app version and
            // menu id.
            if (appDef == null || paramName == null || "menu".equalsIgnoreCase(paramName)
                    || !SecurityUtil.verifyNonce(nonce, new String[]{getClassName(), appDef.getAppId(), appDef.getVersion().toString(), paramName})) {
                ErrorHandler.sendError(res, 403, "Invalid request", getClassName());
                return;
            }

            // The config parameter carries the encrypted properties JSON produced by
            // getConfigString.
            String config = SecurityUtil.decrypt(req.getParameter("config"));
            // ROUTES.get(null) just returns null, so the lookup can come before the null check
            // without throwing; a missing, empty or unrouted mode gets 400.
            Router router = ROUTES.get(mode);
            if (mode == null || mode.isEmpty() || router == null) {
                ErrorHandler.sendError(res, 400, "Invalid mode", getClassName());
                return;
            }
            // Copies a fixed list of request parameters into a HashMap, which accepts null values,
            // so an absent parameter appears as a null entry instead of failing.
            Map<String, String> params = Stream.of("mode", "_a", "sessionId", "prompt", "chatHistoryString",
                    "runId", "callId", "inputResponse")
                    .collect(HashMap::new, (m, k) -> m.put(k, req.getParameter(k)), HashMap::putAll);
            JSONObject definition = new JSONObject();
            // A missing or empty config yields an empty definition, which requireConfig rejects
            // for the actions that need it; malformed JSON throws and is reported by the catch
            // below.
            if (config != null && !config.isEmpty()) {
                definition = new JSONObject(config);
            }
            router.handle(req, res, definition, params);
        } catch (Exception e) {
            // Exceptions from decryption, parsing or any handler end here and are written to the
            // response by ErrorHandler.
            ErrorHandler.handleException(res, e, getClassName());
        }
    }

    private void handleEditorAction(HttpServletRequest req, HttpServletResponse res,
                                     String action, String mode) throws IOException, ServletException {
        // The welcome template chooser is served for any mode; each of the other editor actions is
        // served only for agentMode.
        if ("welcomeTemplates".equals(action)) {
            serveWelcomeTemplateEditor(res);
        }
        else if ("agentMode".equals(mode) && "config".equals(action)){
            // "config" lists agent variables of text field type and "fileConfig" those of file
            // type.
            new AgentService().webServiceAgentVariableList(req, res, "textfield");
        }
        else if ("agentMode".equals(mode) && "fileConfig".equals(action)){
            new AgentService().webServiceAgentVariableList(req, res, "file");
        }
        else if ("agentMode".equals(mode) && "options".equals(action)){
            new AgentService().webServiceAgentList(req, res);
        } else {
            ErrorHandler.sendError(res, 400, "Invalid request", getClassName());
        }
    }

    private void handleChatMode(HttpServletRequest req, HttpServletResponse res, JSONObject def,
                                Map<String, String> params) throws Exception {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        ChatService service  = new ChatService();
        String domain        = def.getString("domain");
        String key           = def.getString("apiServerKey");
        boolean is_stream    = def.getString("stream").equalsIgnoreCase("true");
        if (params.get("_a") != null && !params.get("_a").isEmpty()) {
            ActionConsumer actionConsumer = ACTIONS.get(params.get("_a"));
            if (actionConsumer != null) {
                actionConsumer.accept(res, def, params);
            } else {
                ErrorHandler.sendError(res, 400, "Invalid action: " + params.get("action"), getClassName());
            }
            return;
        }
        if (is_stream){
            service.postChatStream(res, domain, key,
                new ChatRequest(params.get("prompt"), WorkflowUtil.getCurrentUsername(), params.get("sessionId"), false, true), appDef);
        }
        else{
            service.postChat(res, domain, key,
            new ChatRequest(params.get("prompt"), WorkflowUtil.getCurrentUsername(), params.get("sessionId"), false, false), appDef);
        }
    }

    private void handleProcessMode(HttpServletRequest req, HttpServletResponse res, JSONObject def,
                                   Map<String, String> params) throws IOException, JSONException {
        // The prompt and the prior chat history string go straight to ProcessService together with
        // the decrypted definition.
        new ProcessService().executeProcess(res, def, params.get("prompt"), params.get("chatHistoryString"));
    }

    private void handleAgentMode(HttpServletRequest req, HttpServletResponse res, JSONObject def,
                                   Map<String, String> params) throws IOException, JSONException, ServletException {
        // With an _a action, the pair of action and HTTP method picks the operation, and a known
        // action sent with the wrong method gets 400. Without an action, only POST starts a run
        // and every other method gets 405.
        String action = SecurityUtil.validateStringInput(params.get("_a"));
        boolean post  = "POST".equalsIgnoreCase(req.getMethod());
        AgentService service      = new AgentService();

        if (action != null && !action.isEmpty()) {
            // input and abort work from the request alone, unlike the read, rename and delete
            // actions below, which are wrapped in requireConfig because they need the menu
            // definition.
            if ("input".equals(action) && post) {
                service.submitUserInput(req, res);
            } else if ("abort".equals(action) && post) {
                service.abort(req, res);
            } else if ("inputs".equals(action) && !post) {
                requireConfig(res, def, () -> service.writeInputs(res, def));
            } else if ("conversations".equals(action) && !post) {
                requireConfig(res, def, () -> service.writeConversations(req, res, def));
            } else if ("messages".equals(action) && !post) {
                requireConfig(res, def, () -> service.writeMessages(req, res, def, req.getParameter("conversationId")));
            } else if ("rename".equals(action) && post) {
                requireConfig(res, def, () -> service.renameConversation(req, res, def,
                        req.getParameter("conversationId"), req.getParameter("title")));
            } else if ("delete".equals(action) && post) {
                requireConfig(res, def, () -> service.deleteConversation(req, res, def, req.getParameter("conversationId")));
            } else {
                ErrorHandler.sendError(res, 400, "Invalid action", getClassName());
            }
            return;
        }

        if (post) {
            // The prompt comes from the collected params, while conversation id and title are read
            // straight from the request.
            service.run(req, res, def, params.get("prompt"));
        } else {
            ErrorHandler.sendError(res, 405, "Invalid request", getClassName());
        }
    }

    // Runs the action only when a menu configuration was supplied
    private void requireConfig(HttpServletResponse res, JSONObject def, IoAction action) throws IOException {
        // An empty definition means no config parameter arrived or it held no properties, so the
        // action never runs and 400 is returned.
        if (def.length() == 0) {
            ErrorHandler.sendError(res, 400, "Invalid request", getClassName());
            return;
        }
        action.run();
    }

    /**
     * Works like Runnable but may throw IOException, so AgentService calls can be passed as
     * lambdas and their IOException reaches webService's handler.
     */
    private interface IoAction {
        void run() throws IOException;
    }

    public void handleSuggestionsAction(HttpServletResponse res, JSONObject def,
                                       Map<String, String> params) {
        new ChatService().getSuggestions(res, def, params.get("prompt"));
    }

    private void handleCurrentSessionChatsAction(HttpServletResponse res, JSONObject def, Map<String, String> params) {
        new ChatService().getChatSessionMessages(res, params.get("sessionId"));
    }

    private void handleAllSessionsAction(HttpServletResponse res, JSONObject def, Map<String, String> params){
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        String username = WorkflowUtil.getCurrentUsername();
        new ChatService().getAllChatSessions(res, username, appDef);   
    }

    public String getAgentTraceStreamUrl() {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        // Same service path as getServiceUrl, built from the current request's context path and
        // the current app id and version, but without the nonce or menu parameters.
        return WorkflowUtil.getHttpServletRequest().getContextPath()
                + "/web/json/app/" + appDef.getAppId() + "/" + appDef.getVersion()
                + "/plugin/" + getClassName() + "/service";
    }

    public String getFileAccept() {
        // Joins the allowed extensions into an accept attribute value, e.g. pdf and png give
        // ".pdf,.png", and no allowed types give an empty string. The property is wrapped in a
        // one-key JSONObject because AgentService's static parser takes a definition-shaped
        // object.
        StringBuilder sb = new StringBuilder();
        for (String ext : AgentService.allowedFileTypes(
                new JSONObject().put("fileAllowedTypes", getPropertyString("fileAllowedTypes")))) {
            sb.append(sb.length() > 0 ? "," : "").append(".").append(ext);
        }
        return sb.toString();
    }

    public int getFileMaxSizeMb() {
        // Wrapped the same way as in getFileAccept, so the raw property is parsed by
        // AgentService's static helper, which takes a definition-shaped object.
        return AgentService.fileMaxMb(new JSONObject()
                .put("fileMaxSizeMb", getPropertyString("fileMaxSizeMb")));
    }

    public int getPromptMaxChars() {
        // The prompt length limit is read through AgentService from a one-key object in the same
        // way.
        return AgentService.promptMaxChars(new JSONObject()
                .put("promptMaxChars", getPropertyString("promptMaxChars")));
    }

    public String getServiceUrl() {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        // The class name written into the path equals getClassName for this class.
        String url = WorkflowUtil.getHttpServletRequest().getContextPath() + "/web/json/app/" + appDef.getAppId() + "/" + appDef.getVersion() + "/plugin/org.prinevik.ai.assistant.PrinevikAIAssistant/service";
        // The menuId request parameter becomes the _paramName that webService checks, and the
        // nonce is generated over the same four values that verifyNonce later receives.
        String paramName = (String) getRequestParameters().get("menuId");
        String nonce = SecurityUtil.generateNonce(new String[]{getClassName(), appDef.getAppId(), appDef.getVersion().toString(), paramName}, 1);
        // Also kept as the "nonce" property, so the template can read it.
        setProperty("nonce", nonce);
        try {
            // Both values are URL-encoded before being appended as query parameters.
            url += "?_nonce=" + URLEncoder.encode(nonce, "UTF-8") + "&_paramName=" + URLEncoder.encode(paramName, "UTF-8");
        } catch (Exception ex) {
        }
        return url;
    }

    public String getConfigString() {
        String config = "";
        try {
            JSONObject properties = FormUtil.generatePropertyJsonObject(getProperties());
            config = properties.toString();
        } catch (JSONException ex) {
            LogUtil.error(getClassName(), ex, ex.getMessage());
        }
        // The encrypted properties JSON is sent back by the page as the config parameter that
        // webService decrypts into the definition. On a JSON error the empty string is encrypted
        // instead, which later yields an empty definition.
        return SecurityUtil.encrypt(config);
    }

    public String getWelcomeTemplateHtml() {
        String template = getPropertyString("welcomeSectionTemplate");

        // A missing or blank template renders nothing.
        if (template == null || template.trim().isEmpty()) {
            return "";
        }

        // Short placeholder names map to property names, and a name not listed is read as a
        // property of the same name, so {{title}} and {{welcomeTitle}} yield the same value.
        Map<String, String> varToProperty = new HashMap<>();
        varToProperty.put("title", "welcomeTitle");
        varToProperty.put("subtitle", "welcomeSubtitle");
        varToProperty.put("avatarIcon", "welcomeAvatarIcon");
        varToProperty.put("bgColor", "welcomeBgColor");
        varToProperty.put("accentColor", "welcomeAccentColor");
        varToProperty.put("prompt1", "welcomePrompt1");
        varToProperty.put("prompt1Icon", "welcomePrompt1Icon");
        varToProperty.put("prompt2", "welcomePrompt2");
        varToProperty.put("prompt2Icon", "welcomePrompt2Icon");
        varToProperty.put("prompt3", "welcomePrompt3");
        varToProperty.put("prompt3Icon", "welcomePrompt3Icon");
        varToProperty.put("badgeLabel", "welcomeBadgeLabel");
        varToProperty.put("feature1Icon", "welcomeFeature1Icon");
        varToProperty.put("feature1Title", "welcomeFeature1Title");
        varToProperty.put("feature1Desc", "welcomeFeature1Desc");
        varToProperty.put("feature2Icon", "welcomeFeature2Icon");
        varToProperty.put("feature2Title", "welcomeFeature2Title");
        varToProperty.put("feature2Desc", "welcomeFeature2Desc");
        varToProperty.put("feature3Icon", "welcomeFeature3Icon");
        varToProperty.put("feature3Title", "welcomeFeature3Title");
        varToProperty.put("feature3Desc", "welcomeFeature3Desc");
        varToProperty.put("footerNote", "welcomeFooterNote");

        // Placeholders look like {{name}} or {{name||default}}
        Pattern pattern = Pattern.compile("\\{\\{(.+?)\\}\\}");
        Matcher matcher = pattern.matcher(template);
        StringBuffer sb = new StringBuffer();
        // Example: "<h1>{{title||Hello}}</h1>" with welcomeTitle empty renders "<h1>Hello</h1>".
        // The non-greedy match makes "{{a}}{{b}}" two placeholders, and "{{}}" matches nothing.
        while (matcher.find()) {
            String key = matcher.group(1);
            String defaultValue = "";
            if (key.contains("||")) {
                // Splits at the first "||", so "{{x||a||b}}" reads property x with the default
                // "a||b".
                defaultValue = key.substring(key.indexOf("||") + 2);
                key = key.substring(0, key.indexOf("||"));
            }
            String propName = varToProperty.getOrDefault(key, key);
            String value = getPropertyString(propName);
            if (value == null || value.isEmpty()) {
                value = defaultValue;
            }
            // quoteReplacement keeps a value containing $ or \ from being read as a group
            // reference.
            matcher.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(value));
        }
        // Copies the text after the last placeholder, or the whole template when none matched.
        matcher.appendTail(sb);
        return sb.toString();
    }


    private void serveWelcomeTemplateEditor(HttpServletResponse res) throws IOException {
        // Asks for revalidation on every request, so the script reflects the current templates
        // resource.
        res.setHeader("Cache-Control", "private, no-cache, must-revalidate");

        String temp = AppUtil.readPluginResource(getClassName(),
            "/assistant/templates/welcomeSectionTemplates.html", null, false,
            "assistant/messages/PrinevikAIAssistant");
        // Templates in the resource are separated by a blank line with LF or CRLF endings, and
        // each block becomes one template.
        String[] templates = temp.split("\\r?\\n\\r?\\n");

        for (int i = 0; i < templates.length; i++) {
            // Each template becomes a JSON string literal, so the joined list can stand as array
            // elements inside the script.
            templates[i] = "\"" + StringUtil.escapeString(templates[i], "json", null) + "\"";
        }

        // The quoted templates, joined by ", ", are the only format argument passed while the
        // editor script is read from the other plugin's resources.
        String editor = AppUtil.readPluginResource("org.prinevik.plugin.enterprise.InformationTileComponent",
                "/resources/js/templateEditor.js", new Object[]{String.join(", ", templates)}, false, null);

        // The content type is set before both branches, so the fallback error line is also served
        // as script.
        res.setContentType("application/javascript");
        if (editor == null || editor.trim().isEmpty()) {
            LogUtil.warn(getClassName(), "templateEditor.js could not be read from "
                    + "org.prinevik.plugin.enterprise.InformationTileComponent; the welcome template "
                    + "chooser is unavailable.");
            res.getWriter().write(
                    "console.error('Prinevik AI Assistant: the welcome template chooser could not be "
                    + "loaded because the InformationTileComponent plugin resource is unavailable "
                    + "on this installation.');");
            return;
        }

        // The loop bound is rewritten first, then the fixed tag buttons are replaced.
        res.getWriter().write(useConfiguredTemplateTags(boundTemplateChooserLoop(editor)));
    }

    /**
     * Matches a run of one or more consecutive lines. Each line appends one fixed tag button whose
     * data-tag holds letters and hyphens, and the match includes leading spaces or tabs and the
     * line break.
     */
    private static final Pattern HARDCODED_TAG_BUTTONS = Pattern.compile(
        "(?:[ \\t]*\\$\\(tags\\)\\.append\\('<button type=\"button\" style=\"margin:2px;\" class="
        + "\"btn btn-outline-primary\" data-tag=\"[A-Za-z-]+\">[^<]*</button> '\\);[ \\t]*\\r?\\n)+");

    // Replaces the editor's fixed tag buttons with a loop over the configured tags
    static String useConfiguredTemplateTags(String editor) {
        Matcher m = HARDCODED_TAG_BUTTONS.matcher(editor);
        // A script without such a run is returned unchanged, so it keeps its own tag buttons.
        if (!m.find()) {
            return editor;
        }
        // tagEsc HTML-escapes &, <, > and " in each configured tag's value and label before they
        // go into the button markup.
        String loop =
            "        var tagEsc = function(s) { return String(s == null ? '' : s)"
            + ".replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/\"/g, '&quot;'); };\n"
            + "        for (var ti in thisObj.properties.tags) {\n"
            + "            $(tags).append('<button type=\"button\" style=\"margin:2px;\" class="
            + "\"btn btn-outline-primary\" data-tag=\"' + tagEsc(thisObj.properties.tags[ti].value) + "
            + "'\">' + tagEsc(thisObj.properties.tags[ti].label) + '</button> ');\n"
            + "        }\n";
        // quoteReplacement is needed because the loop text contains $(tags), which replaceFirst
        // would otherwise read as a group reference; only the first run is replaced.
        return m.replaceFirst(Matcher.quoteReplacement(loop));
    }

    // Limits the chooser loop to the available templates and re-selects the container before use
    static String boundTemplateChooserLoop(String editor) {
        // These are literal text replacements, so a script whose text differs is left unchanged.
        // The first caps the chooser loop at the template count, e.g. with 3 templates it stops at
        // r = 3 instead of 20.
        editor = editor.replace("for (; r < 20; r++) {", "for (; r < Math.min(20, thisObj.templates.length); r++) {");
        // Re-selects t_container from the current object just before its loading marker is
        // removed.
        editor = editor.replace(
            "t_container.find(\".dt-loading\").remove();",
            "t_container = $(object).find(\".templates\");\n            t_container.find(\".dt-loading\").remove();");
        return editor;
    }
}
