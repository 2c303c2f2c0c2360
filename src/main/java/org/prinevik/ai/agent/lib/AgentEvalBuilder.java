/*
 * Adds an evaluation builder in which a user edits suites of test cases for an agent and runs
 * them. It also supplies the builder's metadata, a default suite JSON, and editor and preview
 * pages rendered from FreeMarker templates. A suite is a JSON object with a "properties" object
 * and a "cases" array: createNewJSON seeds it, the saveCase and deleteCase web actions rewrite its
 * cases in the stored builder definition, and run and getBuilderResult hand it to EvalRunner. The
 * resulting EvalRun records are read back through the getResult and listRuns actions, all
 * serialised by evalRunToJson. Every web service call first needs an admin or app-creator role,
 * and the state-changing actions also need a valid CSRF token. The app context comes from the
 * current app definition, or else from a published app looked up by the appId request parameter.
 */
package org.prinevik.ai.agent.lib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.eval.EvalRunner;
import org.prinevik.ai.agent.eval.dao.EvalRunDao;
import org.prinevik.ai.agent.eval.model.EvalRun;
import org.prinevik.ai.agent.utils.AuthenticationUtils;
import org.prinevik.ai.core.AppContext;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.model.CustomBuilderAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.FileManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * CustomBuilder plugin that adds an "Evaluation" tile in the Builder browser.
 */
public class AgentEvalBuilder extends CustomBuilderAbstract implements PluginWebSupport {

    @Override
    public String getName() {
        return "agentEvalBuilder";
    }

    @Override
    public String getVersion() {
        // Resolves the version message against AgentBuilder's class name rather than this class,
        // so both builders report the version text from the same message key and bundle.
        return AppPluginUtil.getMessage("agentBuilder.version",
                AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage("agentEvalBuilder.desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage("agentEvalBuilder.label", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "fas fa-vial";
    }

    @Override
    public String getColor() {
        return "#2E7D32";
    }

    @Override
    public String getObjectName() {
        return "evalSuite";
    }

    @Override
    public String getObjectLabel() {
        return AppPluginUtil.getMessage("agentEvalBuilder.suite", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getIdPrefix() {
        return "EVAL-";
    }

    @Override
    public String getBuilderConfig() {
        // Loads the builder configuration JSON from a plugin resource and returns it unchanged,
        // with no placeholder substitution, unlike getPropertyOptions.
        return AppUtil.readPluginResource(
                getClassName(),
                "/agent/properties/eval/eval_builder_config.json",
                null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getResourceBundlePath() {
        return "agent/messages/agentBuilder";
    }

    @Override
    public String getPropertyOptions() {
        // The settings resource contains a placeholder token that is swapped for a JSON array of
        // agent choices, so the property form can offer the current app's agents. If the resource
        // can't be read, null is returned and no agent list is built.
        String raw = AppUtil.readPluginResource(
                getClassName(),
                "/agent/properties/eval/setting.json",
                null, true, "agent/messages/agentPlugins");
        if (raw == null) return null;
        return raw.replace("__AGENT_OPTIONS_PLACEHOLDER__", buildAgentOptionsJson());
    }

    /**
     * Builds the option array for the agent selector. A blank value/label entry always comes
     * first, so a new suite has no agent preselected. It is followed by one entry per agent
     * builder definition of the current app.
     */
    private String buildAgentOptionsJson() {
        JSONArray arr = new JSONArray();
        JSONObject empty = new JSONObject();
        empty.put("value", "");
        empty.put("label", "");
        arr.put(empty);
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        // Without a current app definition, no lookup happens and the array holds only the blank
        // entry.
        if (appDef != null) {
            BuilderDefinitionDao bdDao = (BuilderDefinitionDao)
                    AppUtil.getApplicationContext().getBean("builderDefinitionDao");
            Collection<BuilderDefinition> agentDefs = bdDao.getBuilderDefinitionList(
                    "agent", null, appDef, "name", false, null, null);
            for (BuilderDefinition def : agentDefs) {
                JSONObject opt = new JSONObject();
                opt.put("value", def.getId());
                // The label falls back to the id when the name is null or empty. Example: a
                // definition named Helper with id A1 yields value "A1" and label "Helper (A1)",
                // and an unnamed one with id A2 yields "A2 (A2)".
                String label = (def.getName() != null && !def.getName().isEmpty())
                        ? def.getName() : def.getId();
                opt.put("label", label + " (" + def.getId() + ")");
                arr.put(opt);
            }
        }
        return arr.toString();
    }

    @Override
    public String createNewJSON(String id, String name, String description, BuilderDefinition copyDef) {
        // When copying, the source suite's JSON is reused and only id, name and description inside
        // properties are overwritten, so its cases, agent and scorer settings carry over. If the
        // source has no properties object, its JSON is returned as is. If the JSON can't be
        // parsed, the exception is swallowed and the default suite below is built instead.
        if (copyDef != null) {
            try {
                JSONObject obj = new JSONObject(copyDef.getJson());
                if (!obj.isNull("properties")) {
                    JSONObject p = obj.getJSONObject("properties");
                    p.put("id", id);
                    p.put("name", name);
                    p.put("description", description);
                }
                return obj.toString();
            } catch (Exception e) { /* fall through to default */ }
        }
        // Default suite: no agent selected, exact_match scoring with an empty scorer config, a
        // pass threshold of 0.7 and no cases.
        JSONObject root = new JSONObject();
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("name", name);
        props.put("description", description);
        props.put("agentId", "");
        props.put("agentName", "");
        props.put("scorerType", "exact_match");
        props.put("scorerConfig", new JSONObject());
        props.put("passThreshold", 0.7);
        root.put("properties", props);
        root.put("cases", new JSONArray());
        return root.toString();
    }

    @Override
    public String getBuilderHTML(BuilderDefinition builderDef, String json,
                                 HttpServletRequest request, HttpServletResponse response) {
        // A missing definition, or one without JSON or id, falls back to an empty JSON object and
        // an empty id, so the template always receives string values.
        String suiteJson = (builderDef != null && builderDef.getJson() != null)
                ? builderDef.getJson() : "{}";
        String suiteId = (builderDef != null && builderDef.getId() != null)
                ? builderDef.getId() : "";

        PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        Map<String, Object> data = new HashMap<>();
        data.put("suiteJson", suiteJson);
        data.put("suiteId", suiteId);
        // The request is dereferenced here and below for the context path and CSRF token, so this
        // method needs a non-null request.
        data.put("contextPath", request.getContextPath());
        data.put("csrfName", SecurityUtil.getCsrfTokenName());
        data.put("csrfValue", SecurityUtil.getCsrfTokenValue(request));
        // Only two scorer type names are handed to the template here. Labels and hints for scorers
        // arrive separately through scorerMeta in the i18n JSON built below.
        data.put("scorerTypes", new String[]{
                "exact_match", "llm_judge"});

        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        data.put("appId", appDef != null ? appDef.getAppId() : "");

        BuilderDefinitionDao bdDao = (BuilderDefinitionDao)
                AppUtil.getApplicationContext().getBean("builderDefinitionDao");
        // Same agent lookup as buildAgentOptionsJson, but shaped as id/name maps for the template
        // instead of a JSON option array.
        Collection<BuilderDefinition> agentDefs = bdDao.getBuilderDefinitionList(
                "agent", null, appDef, "name", false, null, null);
        List<Map<String, String>> agentList = new ArrayList<>();
        for (BuilderDefinition def : agentDefs) {
            Map<String, String> entry = new HashMap<>();
            entry.put("id", def.getId());
            // Unlike the property options, only a null name falls back to the id; an empty name is
            // kept as is.
            entry.put("name", def.getName() != null ? def.getName() : def.getId());
            agentList.add(entry);
        }
        data.put("agentList", agentList);

        // Translations are passed as one prebuilt JSON string rather than as separate template
        // variables.
        data.put("evalBuilderI18nJson", buildEvalBuilderI18nJson(pm));

        return pm.getPluginFreeMarkerTemplate(data, getClassName(),
                "/resources/agent/feature/AgentEvalBuilder/eval_builder.ftl",
                "agent/messages/agentBuilder");
    }

    /**
     * Resolves each message key by wrapping it in @@ markers for processPluginTranslation against
     * the agentBuilder bundle. The results are stored under the short client-side names on the
     * left. LinkedHashMap keeps insertion order, so the map is iterated in the order listed.
     */
    private String buildEvalBuilderI18nJson(PluginManager pm) {
        final String className = getClassName();
        final String messagePath = "agent/messages/agentBuilder";
        Map<String, String> flatKeys = new LinkedHashMap<>();
        flatKeys.put("caseUntitled", "agentbuilder.eval.builder.case.untitled");
        flatKeys.put("caseDuplicate", "agentbuilder.eval.builder.case.duplicate");
        flatKeys.put("caseDelete", "agentbuilder.eval.builder.case.delete");
        flatKeys.put("inputFieldsLabel", "agentbuilder.eval.builder.inputFields.label");
        flatKeys.put("viewAsJson", "agentbuilder.eval.builder.viewAsJson");
        flatKeys.put("editAsFields", "agentbuilder.eval.builder.editAsFields");
        flatKeys.put("addFieldButton", "agentbuilder.eval.builder.addField.button");
        flatKeys.put("expectedPlaceholder", "agentbuilder.eval.builder.expected.placeholder");
        flatKeys.put("expectedChipPlaceholder", "agentbuilder.eval.builder.expectedChip.placeholder");
        flatKeys.put("fieldToggleFileInput", "agentbuilder.eval.builder.field.toggleFileInput");
        flatKeys.put("fieldRemove", "agentbuilder.eval.builder.field.remove");
        flatKeys.put("fieldKeyPlaceholder", "agentbuilder.eval.builder.field.key.placeholder");
        flatKeys.put("fieldValuePlaceholder", "agentbuilder.eval.builder.field.value.placeholder");
        flatKeys.put("chipRemove", "agentbuilder.eval.builder.chip.remove");
        flatKeys.put("fileChooseFile", "agentbuilder.eval.builder.file.chooseFile");
        flatKeys.put("fileNoFileChosen", "agentbuilder.eval.builder.file.noFileChosen");
        flatKeys.put("fileUploading", "agentbuilder.eval.builder.file.uploading");
        flatKeys.put("fileUploadFailedPrefix", "agentbuilder.eval.builder.file.uploadFailedPrefix");
        flatKeys.put("fileUploadError", "agentbuilder.eval.builder.file.uploadError");
        flatKeys.put("importErrorMissingColumns", "agentbuilder.eval.builder.import.error.missingColumns");
        flatKeys.put("importErrorJsonNotArray", "agentbuilder.eval.builder.import.error.jsonNotArray");
        flatKeys.put("importErrorInvalidJsonPrefix", "agentbuilder.eval.builder.import.error.invalidJsonPrefix");
        flatKeys.put("importErrorCsvTooShort", "agentbuilder.eval.builder.import.error.csvTooShort");
        flatKeys.put("importErrorSpreadsheetTooShort", "agentbuilder.eval.builder.import.error.spreadsheetTooShort");
        flatKeys.put("importErrorExcelParseFailedPrefix", "agentbuilder.eval.builder.import.error.excelParseFailedPrefix");
        flatKeys.put("importErrorExcelLibLoadFailed", "agentbuilder.eval.builder.import.error.excelLibLoadFailed");
        flatKeys.put("importErrorUnsupportedFileType", "agentbuilder.eval.builder.import.error.unsupportedFileType");
        flatKeys.put("importDefaultCaseNamePrefix", "agentbuilder.eval.builder.import.defaultCaseNamePrefix");
        flatKeys.put("importSuccessSuffix", "agentbuilder.eval.builder.import.successSuffix");

        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : flatKeys.entrySet()) {
            json.put(entry.getKey(), pm.processPluginTranslation(
                    "@@" + entry.getValue() + "@@", className, messagePath));
        }

        // Each row is scorer type, label key, hint key. They produce a nested object such as
        // scorerMeta.exact_match.label and scorerMeta.exact_match.hint, which covers three scorer
        // types including contains.
        String[][] scorers = new String[][]{
                {"exact_match", "agentbuilder.eval.builder.scorer.exactMatch.label",
                        "agentbuilder.eval.builder.scorer.exactMatch.hint"},
                {"contains", "agentbuilder.eval.builder.scorer.contains.label",
                        "agentbuilder.eval.builder.scorer.contains.hint"},
                {"llm_judge", "agentbuilder.eval.builder.scorer.llmJudge.label",
                        "agentbuilder.eval.builder.scorer.llmJudge.hint"}
        };
        JSONObject scorerMeta = new JSONObject();
        for (String[] scorer : scorers) {
            JSONObject entry = new JSONObject();
            entry.put("label", pm.processPluginTranslation(
                    "@@" + scorer[1] + "@@", className, messagePath));
            entry.put("hint", pm.processPluginTranslation(
                    "@@" + scorer[2] + "@@", className, messagePath));
            scorerMeta.put(scorer[0], entry);
        }
        json.put("scorerMeta", scorerMeta);

        return json.toString();
    }

    /**
     * Same translation scheme as buildEvalBuilderI18nJson, for the preview page's badges, progress
     * and error texts and run summary labels. A flat two-column array is enough because there is
     * no nested metadata.
     */
    private String buildEvalPreviewI18nJson(PluginManager pm) {
        String[][] keys = new String[][]{
                {"badgeRunning", "agentbuilder.eval.preview.badge.running"},
                {"badgePass", "agentbuilder.eval.preview.badge.pass"},
                {"badgeFail", "agentbuilder.eval.preview.badge.fail"},
                {"badgePending", "agentbuilder.eval.preview.badge.pending"},
                {"running", "agentbuilder.eval.preview.running"},
                {"runCompleted", "agentbuilder.eval.preview.runCompleted"},
                {"error", "agentbuilder.eval.preview.error"},
                {"requestFailed", "agentbuilder.eval.preview.requestFailed"},
                {"casesPassed", "agentbuilder.eval.run.casesPassed"},
                {"overallScore", "agentbuilder.eval.run.overallScore"},
                {"status", "agentbuilder.eval.run.status"}
        };
        JSONObject json = new JSONObject();
        for (String[] k : keys) {
            json.put(k[0], pm.processPluginTranslation(
                    "@@" + k[1] + "@@", getClassName(), "agent/messages/agentBuilder"));
        }
        return json.toString();
    }

    /**
     * Renders the preview from the JSON passed in, not from the stored definition, so the preview
     * reflects edits that are not yet saved. The suite id is read from properties.id and is empty
     * when missing.
     */
    @Override
    public void builderPreview(String json, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Null or empty input becomes "{}" so that parsing succeeds and the suite id defaults
            // to empty. The raw string, not the parsed object, is what the template receives.
            String liveJson = (json != null && !json.isEmpty()) ? json : "{}";
            JSONObject definition = new JSONObject(liveJson);
            JSONObject props = definition.optJSONObject("properties");
            if (props == null) props = new JSONObject();
            String suiteId = props.optString("id", "");
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            Map<String, Object> data = new HashMap<>();
            data.put("suiteJson", liveJson);
            data.put("suiteId", suiteId);
            data.put("appId", appDef != null ? appDef.getAppId() : "");
            data.put("contextPath", request.getContextPath());
            data.put("csrfName", SecurityUtil.getCsrfTokenName());
            data.put("csrfValue", SecurityUtil.getCsrfTokenValue(request));
            data.put("evalPreviewI18nJson", buildEvalPreviewI18nJson(pm));
            // The content type with charset is set before getWriter is called, because the servlet
            // API applies the character encoding only if it is set before the writer is obtained.
            response.setContentType("text/html; charset=utf-8");
            String html = pm.getPluginFreeMarkerTemplate(data, getClassName(),
                    "/resources/agent/feature/AgentEvalBuilder/eval_preview.ftl",
                    "agent/messages/agentBuilder");
            // If the template renders null, a short placeholder paragraph is written instead, so
            // the preview is never blank for that reason.
            response.getWriter().write(html != null ? html : "<p>No preview available.</p>");
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "builderPreview failed");
        }
    }

    @Override
    public Object getBuilderResult(String json, Map<String, Object> config) {
        // Runs the whole suite through EvalRunner and returns the new run's id. It returns null
        // for null or empty JSON and for any exception. The config map is not read.
        if (json == null || json.isEmpty()) return null;
        try {
            JSONObject definition = new JSONObject(json);
            JSONObject props = definition.optJSONObject("properties");
            // A definition without properties still runs, with an empty suite id passed to the
            // runner.
            String suiteId = props != null ? props.optString("id", "") : "";

            EvalRunner runner = new EvalRunner();
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            EvalRun run = runner.run(suiteId, json, appDef);
            return run.getId();
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "getBuilderResult failed");
            return null;
        }
    }

    @Override
    public String getBuilderJS(String contextPath, String buildNumber) {
        // No extra script is injected through this hook; the editor page is produced entirely by
        // getBuilderHTML's template.
        return "";
    }

    @Override
    public String getBuilderCSS(String contextPath, String buildNumber) {
        // Likewise no extra stylesheet is injected through this hook.
        return "";
    }

    /**
     * Prefers the app definition bound to the current context. Only when that is null does it load
     * the published definition for the appId parameter. A missing appId, or one with no published
     * version, yields null.
     */
    private AppDefinition resolveAppDef(HttpServletRequest request) {
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        if (appDef == null) {
            String appId = SecurityUtil.validateStringInput(request.getParameter("appId"));
            if (appId != null && !appId.isEmpty()) {
                AppDefinitionDao appDefDao = (AppDefinitionDao)
                        AppUtil.getApplicationContext().getBean("appDefinitionDao");
                appDef = appDefDao.getPublishedAppDefinition(appId);
            }
        }
        return appDef;
    }

    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // The role check comes before the action is even read, so unauthorised callers get 403 for
        // every action, read-only ones included.
        if (!isAuthorized()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String action = SecurityUtil.validateStringInput(request.getParameter("action"));

        // State-changing actions require a valid CSRF token
        if (("run".equals(action)
                || "saveCase".equals(action)
                || "deleteCase".equals(action)
                || "uploadFile".equals(action))
                && !AuthenticationUtils.isCsrfTokenValid(request, response)) {
            // On a failed CSRF check, the method returns without setting the JSON content type or
            // writing a body of its own.
            return;
        }
        // Every branch below writes a JSON body. An unrecognised or missing action gets an error
        // object rather than an HTTP error status.
        response.setContentType("application/json; charset=utf-8");

        if ("run".equals(action)) {
            webServiceRun(request, response);
        } else if ("getResult".equals(action)) {
            webServiceGetResult(request, response);
        } else if ("listRuns".equals(action)) {
            webServiceListRuns(request, response);
        } else if ("saveCase".equals(action)) {
            webServiceSaveCase(request, response);
        } else if ("deleteCase".equals(action)) {
            webServiceDeleteCase(request, response);
        } else if ("uploadFile".equals(action)) {
            webServiceUploadFile(request, response);
        } else {
            response.getWriter().write("{\"error\":\"Unknown action\"}");
        }
    }

    /**
     * Starts an evaluation run for a suite. Suite JSON posted by the client takes precedence, so
     * edits not yet saved can be evaluated. The stored definition is loaded only when no JSON is
     * posted. The reply carries only the run summary; per-case results come later through
     * getResult.
     */
    private void webServiceRun(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        String suiteId = SecurityUtil.validateStringInput(
                request.getParameter("suiteId"));

        if (suiteId == null || suiteId.isEmpty()) {
            response.getWriter().write("{\"error\":\"suiteId is required\"}");
            return;
        }

        // The run needs an app definition. Without one, the message distinguishes an unpublished
        // app from a request with no app context at all.
        AppDefinition appDef = resolveAppDef(request);
        if (appDef == null) {
            // The appId is read again only to choose the message. Example: appId=crm with no
            // current app and no published crm version gives "App 'crm' is not published...",
            // while no appId gives "Could not determine app context".
            String appId = SecurityUtil.validateStringInput(request.getParameter("appId"));
            JSONObject err = new JSONObject();
            err.put("error", (appId != null && !appId.isEmpty())
                    ? "App '" + appId + "' is not published. Publish the app before running an evaluation."
                    : "Could not determine app context");
            response.getWriter().write(err.toString());
            return;
        }

        String suiteJson = request.getParameter("suiteJson");
        if (suiteJson == null || suiteJson.isEmpty()) {
            BuilderDefinitionDao dao = (BuilderDefinitionDao)
                    AppUtil.getApplicationContext().getBean("builderDefinitionDao");
            BuilderDefinition bd = dao.loadById(suiteId, appDef);
            if (bd == null) {
                response.getWriter().write("{\"error\":\"Suite not found: " + suiteId + "\"}");
                return;
            }
            suiteJson = bd.getJson();
        }

        try {
            EvalRunner runner = new EvalRunner();
            // Any exception from the runner is logged together with the suite id and turned into
            // an error object.
            EvalRun run = runner.run(suiteId, suiteJson, appDef);

            JSONObject result = new JSONObject();
            result.put("runId", run.getId());
            result.put("status", run.getStatus());
            result.put("totalCases", run.getTotalCases());
            result.put("passedCases", run.getPassedCases());
            result.put("overallScore", run.getOverallScore());
            response.getWriter().write(result.toString());

        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "webServiceRun failed for suiteId=" + suiteId);
            response.getWriter().write("{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    /**
     * Returns one run's full JSON, including per-case results when stored. The run DAO is fetched
     * from AppContext, not from AppUtil's application context as the builder DAO is elsewhere.
     */
    private void webServiceGetResult(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        String runId = SecurityUtil.validateStringInput(request.getParameter("runId"));
        if (runId == null || runId.isEmpty()) {
            response.getWriter().write("{\"error\":\"runId is required\"}");
            return;
        }

        EvalRunDao dao = (EvalRunDao) AppContext.getInstance().getAppContext().getBean("evalRunDao");
        EvalRun run = dao.findById(runId);
        if (run == null) {
            response.getWriter().write("{\"error\":\"Run not found: " + runId + "\"}");
            return;
        }

        response.getWriter().write(evalRunToJson(run).toString());
    }

    private void webServiceListRuns(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        String suiteId = SecurityUtil.validateStringInput(request.getParameter("suiteId"));
        // A missing suite id returns an empty array, the same shape as a successful reply, rather
        // than an error object.
        if (suiteId == null || suiteId.isEmpty()) {
            response.getWriter().write("[]");
            return;
        }

        EvalRunDao dao = (EvalRunDao) AppContext.getInstance().getAppContext().getBean("evalRunDao");
        List<EvalRun> runs = dao.findBySuiteId(suiteId);

        JSONArray arr = new JSONArray();
        // Each run is serialised in full by evalRunToJson, so a listing carries every run's
        // results too.
        for (EvalRun run : runs) {
            arr.put(evalRunToJson(run));
        }
        response.getWriter().write(arr.toString());
    }

    /**
     * Inserts or replaces one case in the stored suite and persists the whole definition. Unlike
     * run, this edits the stored definition, never client-held suite JSON. Only null parameters
     * are rejected here; an empty suite id goes on to the lookup.
     */
    private void webServiceSaveCase(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        String suiteId = SecurityUtil.validateStringInput(request.getParameter("suiteId"));
        String caseJson = request.getParameter("caseJson");

        if (suiteId == null || caseJson == null) {
            response.getWriter().write("{\"error\":\"suiteId and caseJson are required\"}");
            return;
        }

        try {
            AppDefinition appDef = resolveAppDef(request);
            if (appDef == null) {
                response.getWriter().write("{\"error\":\"Could not determine app context\"}");
                return;
            }
            BuilderDefinitionDao bdDao = (BuilderDefinitionDao)
                    AppUtil.getApplicationContext().getBean("builderDefinitionDao");
            BuilderDefinition bd = bdDao.loadById(suiteId, appDef);
            if (bd == null) {
                response.getWriter().write("{\"error\":\"Suite not found\"}");
                return;
            }

            JSONObject definition = new JSONObject(bd.getJson());
            JSONArray cases = definition.optJSONArray("cases");
            // A suite without a cases array gets a new one attached to the definition before the
            // case is added, so the later toString includes it.
            if (cases == null) {
                cases = new JSONArray();
                definition.put("cases", cases);
            }

            JSONObject newCase = new JSONObject(caseJson);
            // A case with no id, or an empty one, gets a fresh UUID. That id is returned as caseId
            // so the client learns it.
            if (!newCase.has("id") || newCase.getString("id").isEmpty()) {
                newCase.put("id", UuidGenerator.getInstance().getUuid());
            }

            // Replace an existing case with the same id, otherwise append
            boolean found = false;
            // Ids are compared through optString, so a stored case without an id reads as empty
            // and can never match, since the new case always has a non-empty id here. Example:
            // with cases [a, b], saving b replaces index 1 in place, while saving c appends it,
            // giving three cases. Only the first match is replaced.
            for (int i = 0; i < cases.length(); i++) {
                if (cases.getJSONObject(i).optString("id").equals(newCase.optString("id"))) {
                    cases.put(i, newCase);
                    found = true;
                    break;
                }
            }
            if (!found) {
                cases.put(newCase);
            }

            // The entire suite JSON is rewritten and saved. The ok reply is written only after
            // update returns without throwing.
            bd.setJson(definition.toString());
            bdDao.update(bd);

            response.getWriter().write("{\"status\":\"ok\",\"caseId\":\""
                    + newCase.getString("id") + "\"}");

        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "webServiceSaveCase failed");
            JSONObject err = new JSONObject();
            // String.valueOf turns a null message into the text "null", because putting a null
            // value in org.json removes the key and would leave an empty object.
            err.put("error", String.valueOf(e.getMessage()));
            response.getWriter().write(err.toString());
        }
    }

    /**
     * Removes a case by rebuilding the cases array without every entry whose id equals caseId, so
     * duplicates with that id all go. An unknown caseId still saves and returns ok with the same
     * cases. A suite with no cases array ends up with an empty one.
     */
    private void webServiceDeleteCase(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        String suiteId = SecurityUtil.validateStringInput(request.getParameter("suiteId"));
        String caseId = SecurityUtil.validateStringInput(request.getParameter("caseId"));

        if (suiteId == null || caseId == null) {
            response.getWriter().write("{\"error\":\"suiteId and caseId are required\"}");
            return;
        }

        try {
            AppDefinition appDef = resolveAppDef(request);
            if (appDef == null) {
                response.getWriter().write("{\"error\":\"Could not determine app context\"}");
                return;
            }
            BuilderDefinitionDao bdDao = (BuilderDefinitionDao)
                    AppUtil.getApplicationContext().getBean("builderDefinitionDao");
            BuilderDefinition bd = bdDao.loadById(suiteId, appDef);
            if (bd == null) {
                response.getWriter().write("{\"error\":\"Suite not found\"}");
                return;
            }

            JSONObject definition = new JSONObject(bd.getJson());
            JSONArray cases = definition.optJSONArray("cases");
            JSONArray updated = new JSONArray();
            if (cases != null) {
                for (int i = 0; i < cases.length(); i++) {
                    JSONObject c = cases.getJSONObject(i);
                    if (!caseId.equals(c.optString("id"))) {
                        updated.put(c);
                    }
                }
            }
            definition.put("cases", updated);
            bd.setJson(definition.toString());
            bdDao.update(bd);

            response.getWriter().write("{\"status\":\"ok\"}");

        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "webServiceDeleteCase failed");
            // The exception message is placed into the JSON text by concatenation, unlike the
            // JSONObject-built error in webServiceSaveCase.
            response.getWriter().write("{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    /**
     * Stores a single multipart part named "file" through FileManager.storeFile. It replies with
     * the path FileManager returns and the name used for storage.
     */
    private void webServiceUploadFile(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            // Parsing depends on the request already being wrapped as a multipart request; a plain
            // request is answered with an error object.
            if (!(request instanceof MultipartHttpServletRequest)) {
                response.getWriter().write("{\"error\":\"Not a multipart request\"}");
                return;
            }

            MultipartHttpServletRequest mRequest = (MultipartHttpServletRequest) request;
            MultipartFile mpFile = mRequest.getFile("file");
            if (mpFile == null || mpFile.isEmpty()) {
                response.getWriter().write("{\"error\":\"No file uploaded\"}");
                return;
            }

            String fileName = mpFile.getOriginalFilename();
            if (fileName == null || fileName.isEmpty()) {
                // With no original name, a UUID-based name is generated so storage always gets a
                // non-empty name.
                fileName = "upload_" + UuidGenerator.getInstance().getUuid();
            }
            // Keep only safe characters in the stored file name
            fileName = fileName.replaceAll("[^a-zA-Z0-9._\\-]", "_");

            String storedPath = FileManager.storeFile(mpFile, fileName);

            JSONObject result = new JSONObject();
            result.put("path", storedPath);
            result.put("name", fileName);
            response.getWriter().write(result.toString());
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "webServiceUploadFile failed");
            response.getWriter().write("{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    /**
     * Grants access when the current user holds either ROLE_ADMIN or ROLE_APP_CREATOR. webService
     * calls it before dispatching any action.
     */
    private boolean isAuthorized() {
        WorkflowUserManager wum = (WorkflowUserManager)
                AppUtil.getApplicationContext().getBean("workflowUserManager");
        return wum.isCurrentUserInRole("ROLE_ADMIN")
                || wum.isCurrentUserInRole("ROLE_APP_CREATOR");
    }

    /**
     * Serialises a run for the getResult and listRuns replies. Null timestamps become empty
     * strings and others their toString text. Stored results are parsed into a JSON array, with an
     * empty array if they aren't valid JSON. With no stored results, the results key is absent
     * altogether.
     */
    private JSONObject evalRunToJson(EvalRun run) {
        JSONObject obj = new JSONObject();
        obj.put("id", run.getId());
        obj.put("suiteId", run.getSuiteId());
        obj.put("agentId", run.getAgentId());
        obj.put("agentName", run.getAgentName());
        obj.put("appId", run.getAppId());
        obj.put("status", run.getStatus());
        obj.put("scorerType", run.getScorerType());
        obj.put("totalCases", run.getTotalCases());
        obj.put("passedCases", run.getPassedCases());
        obj.put("overallScore", run.getOverallScore());
        obj.put("username", run.getUsername());
        obj.put("createdAt", run.getCreatedAt() != null ? run.getCreatedAt().toString() : "");
        obj.put("completedAt", run.getCompletedAt() != null ? run.getCompletedAt().toString() : "");
        if (run.getResultsJson() != null && !run.getResultsJson().isEmpty()) {
            try {
                obj.put("results", new JSONArray(run.getResultsJson()));
            } catch (Exception ignored) {
                obj.put("results", new JSONArray());
            }
        }
        return obj;
    }
}
