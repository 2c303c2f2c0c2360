/*
 * Provides a datalist row action that either runs an AI agent once and shows the result, or opens
 * a chat popup with it, and serves the web service calls those pages make. getHref builds a
 * service URL carrying the agent id and a nonce bound to the plugin class, app id, app version and
 * agent id. getHrefParam and getHrefColumn tell the datalist which row columns to append as agent
 * variables. webService rejects anonymous users and invalid nonces, then dispatches on the action
 * parameter. run and chat render HTML into the popup page, runAgent streams an agent run, and
 * submitUserInput hands a reply to AgentInputBus.
 */
package org.prinevik.ai.agent.lib;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.core.AgentInputBus;
import org.prinevik.ai.agent.model.AgentExecutionConstants;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.model.CustomBuilder;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.CustomBuilderUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListActionDefault;
import org.prinevik.apps.datalist.model.DataListActionResult;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONObject;

public class AgentDatalistAction extends DataListActionDefault implements PluginWebSupport {

    /**
     * When the agentMode property equals this value the link opens the chat page; any other value,
     * including none, uses the one-shot run URL.
     */
    private static final String AGENT_MODE_CHAT = "chat";

    @Override
    public String getName() {
        return "AgentDatalistAction";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        JSONObject optionsConfig = new JSONObject();
        optionsConfig.put("options_callback", "DatalistBuilder.getColumnOptions");
        // The options config is URL-encoded and substituted as the first argument into the
        // property JSON resource. If encoding fails, the argument stays empty.
        String optionsConfigParam = "";
        try {
            optionsConfigParam = URLEncoder.encode(optionsConfig.toString(), "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return AppUtil.readPluginResource(
                getClassName(), 
                "/agent/properties/" + getName() + ".json", 
                new String[]{optionsConfigParam}, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-robot\"></i>";
    }

    @Override
    public String getLinkLabel() {
        String label = getPropertyString("label");
        // A null or empty label property falls back to the default link text.
        return (label != null && !label.isEmpty()) ? label : "Run AI Agent";
    }

    @Override
    public String getHref() {
        String agentMode = getPropertyString("agentMode");
        if (AGENT_MODE_CHAT.equals(agentMode)) {
            return buildChatUrl();
        }
        return buildRunUrl();
    }

    @Override
    public String getTarget() {
        // For the iframe target the configured frame name is returned instead of the literal
        // "iframe".
        if ("iframe".equals(getPropertyString("target"))) {
            return getPropertyString("iframename");
        }
        return getPropertyString("target");
    }

    @Override
    public String getHrefParam() {
        // Semicolon-separated variable names. They line up position by position with
        // getHrefColumn, because both walk the same properties map in one pass each.
        return buildAgentVarNames();
    }

    @Override
    public String getHrefColumn() {
        return buildAgentVarColumns();
    }

    @Override
    public String getConfirmation() {
        return getPropertyString("confirmation");
    }

    @Override
    public Boolean supportList() {
        return false;
    }

    @Override
    public DataListActionResult executeAction(DataList dataList, String[] rowKeys) {
        // Returns no result; the agent runs only when the link calls webService.
        return null;
    }

    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // JSON is the default content type; run and chat later switch to text/html in
        // forwardToPopup.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        String agentId = request.getParameter("agentId");
        if (agentId == null || agentId.isEmpty()) {
            response.sendError(400, "agentId is required");
            return;
        }
        // Checked before any dispatch, so every action, including submitUserInput, needs a
        // non-anonymous user and a nonce valid for this agent id.
        if (!isAuthorized(agentId, request.getParameter("_nonce"))) {
            response.sendError(401);
            return;
        }
        String action = request.getParameter("action");
        if ("run".equals(action)) {
            handleRunAction(agentId, request, response);
        } else if ("chat".equals(action)) {
            handleChatAction(agentId, request, response);
        } else if ("runAgent".equals(action)) {
            handleChatRunAgent(agentId, request, response);
        } else if ("submitUserInput".equals(action)) {
            handleChatSubmitUserInput(request, response);
        } else {
            response.sendError(400, "Unknown action: " + action);
        }
    }

    private boolean isAuthorized(String agentId, String nonce) {
        // Anonymous users are refused before the nonce is checked.
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        if (wum.isCurrentUserAnonymous()) {
            return false;
        }
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        if (appDef == null) {
            return false;
        }
        return SecurityUtil.verifyNonce(nonce, getNonceAttributes(appDef, agentId));
    }

    private String[] getNonceAttributes(AppDefinition appDef, String agentId) {
        // The nonce is tied to this class, app id, app version and agent id. A URL issued for one
        // agent or app version fails verification for another, and changing this array would
        // invalidate URLs already rendered.
        return new String[]{getClassName(), appDef.getAppId(), appDef.getVersion().toString(), agentId};
    }

    private String generateNonce(String agentId) {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        if (appDef == null) {
            // Without a current app there is nothing to bind the nonce to, so an empty nonce is
            // placed in the URL.
            return "";
        }
        return SecurityUtil.generateNonce(getNonceAttributes(appDef, agentId), 1);
    }

    private void handleRunAction(String agentId, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Row parameters are copied into a mutable map so the trigger source can be added
        // alongside them as agent inputs.
        Map<String, Object> inputMap = new HashMap<>(collectRowParams(request));
        inputMap.put(AgentExecutionConstants.ConfigKey.TRIGGER_SOURCE.val(),
                AgentExecutionConstants.TriggerSource.DATALIST_ACTION.name());
        String content;
        try {
            Response agentResponse = AgentBuilder.runAgent(agentId, inputMap, null);
            // A null response shows empty content. On an exception, its message is shown in the
            // popup instead.
            content = (agentResponse != null) ? agentResponse.getContent() : "";
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Error running AI agent via webService");
            content = e.getMessage();
        }
        CustomBuilder builder = CustomBuilderUtil.getBuilder("agent");
        String html;
        // Without the agent builder the content is sent unwrapped, with no template.
        if (builder != null) {
            Map<String, Object> model = new HashMap<>();
            model.put("content", content);
            html = CustomBuilderUtil.generateHtml(builder, "agent/templates/datalistActionResult.ftl", model, request);
        } else {
            html = content;
        }
        forwardToPopup(html, request, response);
    }

    /**
     * Drops the service's own control parameters so only row values reach the agent; appversion,
     * appid and pluginname are matched regardless of case. Values are HTML-unescaped. Example:
     * action=run&agentId=a&_nonce=n&name=Bob&amp;Co gives {name: "Bob&Co"}.
     */
    private Map<String, String> collectRowParams(HttpServletRequest request) {
        Map<String, String> params = new HashMap<>();
        Enumeration<String> paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String name = paramNames.nextElement();
            if ("action".equals(name) || "agentId".equals(name) || "_nonce".equals(name) || "streamLLMMessages".equals(name) || "streamTaskDescription".equals(name) || "streamToolDescription".equals(name)
                    || "__a_".equals(name) || "__u_".equals(name) || "appversion".equalsIgnoreCase(name)
                    || "appid".equalsIgnoreCase(name) || "pluginname".equalsIgnoreCase(name)
                    || "_".equals(name)) {
                continue;
            }
            params.put(name, StringUtil.unescapeString(request.getParameter(name), "html"));
        }
        return params;
    }

    private String buildAgentVarNames() {
        return buildAgentVarList(true);
    }

    private String buildAgentVarColumns() {
        return buildAgentVarList(false);
    }

    /**
     * Each agent property maps a variable name (the key) to a column id (the value). A blank value
     * sends the whole row as a JSON template instead of one column. Example: {customer:"name",
     * row:""} gives names "customer;row" and columns "name;{...}".
     */
    private String buildAgentVarList(boolean useKey) {
        Map<?, ?> properties = getAgentProperties();
        if (properties == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : properties.entrySet()) {
            String columnId = (entry.getValue() != null) ? entry.getValue().toString().trim() : "";
            // The separator goes before every entry but the first, so both lists always have one
            // part per property, even when a part is empty.
            if (sb.length() > 0) {
                sb.append(";");
            }
            if (!columnId.isEmpty()) {
                sb.append(useKey ? entry.getKey().toString() : columnId);
            } else {
                sb.append(useKey ? entry.getKey().toString() : buildRowJsonTemplate());
            }
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private Map<?, ?> getAgentProperties() {
        // The agent property is expected to be a map holding className and properties. Anything
        // else yields no variables.
        Object agentProperty = getProperty("agent");
        if (!(agentProperty instanceof Map)) {
            return null;
        }
        Object propertiesObj = ((Map<?, ?>) agentProperty).get("properties");
        if (!(propertiesObj instanceof Map)) {
            return null;
        }
        return (Map<?, ?>) propertiesObj;
    }

    /**
     * Builds a JSON object mapping each column name to a "{name}" placeholder; for columns id and
     * name it gives {"id":"{id}","name":"{name}"}. It falls back to "{}" when there is no datalist
     * or no columns.
     */
    String buildRowJsonTemplate() {
        DataList dataList = getDatalist();
        if (dataList == null) {
            return "{}";
        }
        DataListColumn[] columns = dataList.getColumns();
        if (columns == null || columns.length == 0) {
            return "{}";
        }
        JSONObject template = new JSONObject();
        for (DataListColumn col : columns) {
            template.put(col.getName(), "{" + col.getName() + "}");
        }
        return template.toString();
    }

    private String buildRunUrl() {
        return buildBaseServiceUrl() + "?action=run&agentId=" + getAgentId() + buildNonceParam();
    }

    private String buildChatUrl() {
        // The stream flags go out as the raw property strings. handleChatAction treats only the
        // exact value "true" as on.
        return buildBaseServiceUrl() + "?action=chat&agentId=" + getAgentId() + buildNonceParam() + "&streamLLMMessages=" + getPropertyString("streamLLMMessages") + "&streamTaskDescription=" + getPropertyString("streamTaskDescription") + "&streamToolDescription=" + getPropertyString("streamToolDescription");
    }

    private String buildNonceParam() {
        // The nonce is generated when the link is rendered, for the currently configured agent id.
        return "&_nonce=" + urlEncode(generateNonce(getAgentId()));
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private String buildBaseServiceUrl() {
        // Produces context path + /web/json/app/{appId}/{version}/plugin/{class}/service. The app
        // segment is dropped when no app is current.
        return AppUtil.getRequestContextPath()
                + "/web/json/app" + buildAppPath() + "/plugin/" + getClassName() + "/service";
    }

    @SuppressWarnings("unchecked")
    private String getAgentId() {
        // The agent id comes from the className entry of the agent property; it is empty when the
        // property is not configured.
        Object agentProperty = getProperty("agent");
        if (agentProperty instanceof Map) {
            Object cn = ((Map<String, Object>) agentProperty).get("className");
            if (cn != null) {
                return cn.toString();
            }
        }
        return "";
    }

    /**
     * Renders the chat page: 404 when there is no current app or no stored agent, 500 when the
     * agent builder is missing.
     */
    private void handleChatAction(String agentId, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        if (appDef == null) {
            response.sendError(404, "App definition not found");
            return;
        }
        BuilderDefinition def = loadAgentDefinition(agentId, appDef);
        if (def == null) {
            response.sendError(404, "Agent not found: " + agentId);
            return;
        }
        CustomBuilder builder = CustomBuilderUtil.getBuilder("agent");
        if (builder == null) {
            response.sendError(500, "AgentBuilder plugin not available");
            return;
        }

        // The row values are embedded in the page as a JSON string of initial inputs.
        JSONObject inputs = new JSONObject(collectRowParams(request));

        Map<String, Object> model = new HashMap<>();
        model.put("inputs", inputs.toString());
        model.put("appId", appDef.getAppId());
        model.put("appVersion", appDef.getVersion().toString());
        // The incoming nonce is reused in the page's service URL, so its later runAgent and
        // submitUserInput calls pass isAuthorized for the same agent id.
        model.put("serviceUrl", buildBaseServiceUrl() + "?agentId=" + urlEncode(agentId)
                + "&_nonce=" + urlEncode(request.getParameter("_nonce")));
        model.put("csrfTokenName", SecurityUtil.getCsrfTokenName());
        model.put("csrfTokenValue", SecurityUtil.getCsrfTokenValue(request));
        model.put("streamLLMMessages", "true".equals(request.getParameter("streamLLMMessages")));
        model.put("streamTaskDescription", "true".equals(request.getParameter("streamTaskDescription")));
        model.put("streamToolDescription", "true".equals(request.getParameter("streamToolDescription")));

        String html = CustomBuilderUtil.generateHtml(builder, "agent/templates/datalistActionChat.ftl", model, request);
        forwardToPopup(html, request, response);
    }

    private void handleChatRunAgent(String agentId, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        // A missing app and an unknown agent both give the same 404.
        BuilderDefinition def = (appDef != null) ? loadAgentDefinition(agentId, appDef) : null;
        if (def == null) {
            response.sendError(404, "Agent not found: " + agentId);
            return;
        }
        CustomBuilder builder = CustomBuilderUtil.getBuilder("agent");
        // The registered builder must be an AgentBuilder instance, because streamAgentRun is
        // defined on that class.
        if (!(builder instanceof AgentBuilder)) {
            response.sendError(500, "AgentBuilder plugin not available");
            return;
        }
        // The JSON body supplies the inputs as a string (default "{}") and an optional runId. The
        // agent definition JSON comes from the stored builder definition.
        JSONObject body = AgentBuilder.readJsonBody(request);
        ((AgentBuilder) builder).streamAgentRun(def.getJson(),
                body.optString("inputs", "{}"), body.optString("runId", null), response);
    }

    private void handleChatSubmitUserInput(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Both ids must be non-empty after validation, otherwise a 400 with a JSON error is
        // written. On success the boolean from AgentInputBus.submitInput is returned as
        // {"resolved": ...}.
        String runId = SecurityUtil.validateStringInput(request.getParameter("runId"));
        String callId = SecurityUtil.validateStringInput(request.getParameter("callId"));
        String inputResponse = request.getParameter("inputResponse");
        if (runId != null && !runId.isEmpty() && callId != null && !callId.isEmpty()) {
            boolean resolved = AgentInputBus.submitInput(runId, callId, inputResponse);
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().write(new JSONObject().put("resolved", resolved).toString());
        } else {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write("{\"error\":\"Missing runId or callId\"}");
        }
    }

    /**
     * Looks the definition up by id within the given app definition, through the DAO bean from the
     * application context.
     */
    private BuilderDefinition loadAgentDefinition(String agentId, AppDefinition appDef) {
        BuilderDefinitionDao builderDefinitionDao = (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");
        return builderDefinitionDao.loadById(agentId, appDef);
    }

    /**
     * Switches to HTML and forwards to the popup JSP, passing the rendered markup in the request
     * attribute "content".
     */
    private void forwardToPopup(String html, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html");
        request.setAttribute("content", html);
        request.getRequestDispatcher("/WEB-INF/jsp/userview/popupTemplate.jsp").forward(request, response);
    }

    private String buildAppPath() {
        try {
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            if (appDef == null) {
                return "";
            }
            // The version is appended in its string form, matching the version used in the nonce
            // attributes.
            return "/" + appDef.getAppId() + "/" + appDef.getVersion();
        } catch (Exception e) {
            return "";
        }
    }

    public String getDeveloperMode() {
        return "advanced";
    }

}
