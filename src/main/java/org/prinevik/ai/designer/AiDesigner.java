/*
 * Creates app definitions from a generated process XML and a JSON description of forms and lists,
 * and serves the designer's web endpoint. When the platform creates an app, createAppDefinition
 * parses the "xml" property and saves a version-1 app definition. It then generates forms and
 * lists, deploys the XPDL and builds the UI, and deletes the app again if any step throws. For web
 * calls, webService runs init, loads the shared workflowDocument for database-dependent actions,
 * and dispatches on the "_a" parameter through handleAction. writeJsonResponse then writes the
 * returned string. The getAppData and generation handlers update workflowDocument, and its
 * "responseBodyData" entry becomes the reply.
 */
package org.prinevik.ai.designer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.prinevik.ai.designer.feature.AiServiceQuickSwitch;
import org.prinevik.ai.designer.feature.GenerationPage;
import org.prinevik.ai.designer.feature.LauncherPage;
import org.prinevik.ai.designer.utils.ApiHelper;
import org.prinevik.ai.designer.utils.ApplicationUtils;
import org.prinevik.ai.designer.utils.CentralConfigUtils;
import org.prinevik.ai.designer.utils.Constants;
import org.prinevik.ai.designer.utils.DbHelper;
import org.prinevik.ai.designer.utils.GenerationUtils.UiGenerationUtils;
import org.prinevik.ai.designer.utils.LazyProxy;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.ai.designer.utils.WorkflowUtils;
import org.prinevik.ai.designer.utils.XpdlHelper;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.model.AbstractVersionedObject;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.CreateAppOption;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.model.PackageActivityForm;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plays two roles: CreateAppOption supplies createAppDefinition for app creation, and
 * PluginWebSupport supplies webService for the designer's HTTP calls.
 */
public class AiDesigner extends ExtDefaultPlugin implements CreateAppOption, PluginWebSupport {
    /**
     * Set by init, so getInstance returns null until init has run at least once.
     */
    private static AiDesigner INSTANCE = null;
    /**
     * Shared by every instance; a cached pool creates threads on demand, reuses idle ones and has
     * no upper bound on thread count.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Keeps this default until init reads the JDBC product name, and keeps its last value whenever
     * that lookup fails.
     */
    public static String DB_ENGINE = "MariaDb";
    /**
     * The supplier fetches the "setupDataSource" bean from the application context and is handed
     * to LazyProxy rather than being called while the class loads.
     */
    private static final DataSource ds =  LazyProxy.create(DataSource.class,
            () -> (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource"));

    /**
     * Per-user, per-session document that handlers read and replace; its "responseBodyData" entry
     * is what several actions send back. It is an instance field, so it carries over between
     * requests served by this plugin object.
     */
    public JSONObject workflowDocument = null;
    public ApiHelper apiHelper = new ApiHelper();

    /**
     * These feature objects supply page resources for handleScript; generationPage also serves the
     * preview actions and the AI generation driver.
     */
    AiServiceQuickSwitch aiServiceQuickSwitch = new AiServiceQuickSwitch();
    GenerationPage generationPage = new GenerationPage();
    LauncherPage launcher = new LauncherPage();

    /**
     * Records this object as the shared instance and refreshes DB_ENGINE from the connection
     * metadata; try-with-resources returns the connection even when reading metadata fails.
     */
    public void init() {
        INSTANCE = this;
        try (Connection conn = ds.getConnection()) {
            DatabaseMetaData metaData = conn.getMetaData();
            DB_ENGINE = metaData.getDatabaseProductName();
        } catch (SQLException e) {
            // Only logs, so DB_ENGINE keeps its previous value and the caller continues.
            LogUtil.error(getClassName(), e,
                    "Error getting database metadata, falling back to default");
        }
    }

    public static AiDesigner getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "AI Designer";
    }

    @Override
    public String getVersion() {
        return Activator.VERSION;
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage("AiDesigner.pluginDesc", getClassName(), "message/ai/AiDesigner");
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage("AiDesigner.pluginLabel", getClassName(), "message/ai/AiDesigner");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public Map<String, Object> getProperties() {
        // Falls back to an empty map while no properties have been set, so callers can iterate
        // without a null check.
        return properties != null ? properties : Collections.emptyMap();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/ai/AiDesigner.json", null, true, "message/ai/AiDesigner");
    }

    @Override
    public String getPluginIcon() {
        return "<i class=\"fas fa-robot\"></i>";
    }

    @Override
    public Boolean isAvailable() {
        return true;
    }

    @Override
    public Collection<String> createAppDefinition(String appId, String appName, HttpServletRequest request) {
        Collection<String> result = new ArrayList<>();

        AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");

        String processName = null;

        AppDefinition appDef = null;
        String runProcessFormName = null;
        // These three maps are handed to WorkflowUtils.generateFormsAndLists. The same objects
        // then go to XPDL deployment, UI generation and the AI_SEED_DATA property.
        Map<String, Map<String, String>> generated = new HashMap<>();
        Map<String, Collection<String>> formActivityNamesMap = new HashMap<>();
        Map<String, List<Map<String, Object>>> seedDataOut = new HashMap<>();
        // Activities, transitions and the process id stay null when the xml property is blank.
        NodeList activityList = null;
        NodeList transitionList = null;
        String processId = null;

        try {
            String xml = getPropertyString("xml");
            if (!StringUtils.isBlank(xml)) {
                //cleaning xml lines
                xml = xml.replaceAll("\r", "");
                xml = xml.replaceAll("\n", "");
                ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Reject DOCTYPE declarations to prevent external entity resolution
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(input);

                document.getDocumentElement().normalize();
                NodeList workflowProcessList = document.getElementsByTagName("WorkflowProcess");
                // Each element node overwrites the process fields, so with two WorkflowProcess
                // elements only the second one's Id, Name, activities and transitions are used.
                for (int i = 0; i < workflowProcessList.getLength(); i++) {
                    Node workflowProcessNode = workflowProcessList.item(i);

                    if (workflowProcessNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element workflowProcessElement = (Element) workflowProcessNode;
                        processId = workflowProcessElement.getAttribute("Id");
                        processName = workflowProcessElement.getAttribute("Name");
                        // getElementsByTagName searches all descendants, so activities or
                        // transitions nested deeper inside the process element are also collected.
                        activityList = workflowProcessElement.getElementsByTagName("Activity");
                        transitionList = workflowProcessElement.getElementsByTagName("Transition");
                    }
                }
            } else {
                LogUtil.info(getClassName(), "This app does not contain any process, proceeding with trying to add forms and lists");
            }
            String jsonFormsAndLists = getPropertyString("formJson");
            LogUtil.info(getClassName(), "Creating new AppDefinition with appId: " + appId + ", appName: " + appName);
            appDef = new AppDefinition();
            appDef.setAppId(appId);
            // The version is fixed at 1, and the loadVersion(appId, 1L) calls below re-read this
            // same record.
            appDef.setVersion(1L);
            appDef.setId(appId);
            appDef.setName(appName);
            appDef.setPublished(Boolean.FALSE);
            appDef.setDateCreated(new Date());
            appDef.setDateModified(new Date());

            // createdBy is only recorded for users in ROLE_APP_CREATOR. Calling it by reflection
            // lets a class without setCreatedBy(String) just log and continue. Other reflection
            // failures reach the outer catch and undo the creation.
            if (wum.isCurrentUserInRole("ROLE_APP_CREATOR")) {
                try {
                    Method setCreatedByMethod = appDef.getClass().getMethod("setCreatedBy", String.class);
                    setCreatedByMethod.invoke(appDef, WorkflowUtil.getCurrentUsername());
                } catch (NoSuchMethodException e) {
                    LogUtil.info(getClassName(), "setCreatedBy not available (pre-DX9), skipping");
                }
            }
            // Looks up saveOrUpdateAndReturn on the runtime DAO class. When it returns an
            // AppDefinition, that persisted object replaces appDef for all later generation steps.
            // Any other return value makes the code reload version 1 instead.
            try {
                LogUtil.info(getClassName(), "Attempting to use saveOrUpdateAndReturn method (DX9+)");
                Method saveOrUpdateAndReturnMethod = appDefinitionDao.getClass()
                        .getMethod("saveOrUpdateAndReturn", AbstractVersionedObject.class);
                Object managed = saveOrUpdateAndReturnMethod.invoke(appDefinitionDao, appDef);
                if (managed instanceof AppDefinition) {
                    appDef = (AppDefinition) managed;
                } else {
                    appDef = (AppDefinition) appDefinitionDao.loadVersion(appId, 1L);
                }
                LogUtil.info(getClassName(), "AppDefinition saved using saveOrUpdateAndReturn (DX9)");
            } catch (NoSuchMethodException e) {
                LogUtil.info(getClassName(), "saveOrUpdateAndReturn not available (pre-DX9), falling back to saveOrUpdate");
                appDefinitionDao.saveOrUpdate(appDef);
                appDef = (AppDefinition) appDefinitionDao.loadVersion(appId, 1L);
                LogUtil.info(getClassName(), "Successfully saved AppDefinition using saveOrUpdate fallback");
            } catch (IllegalAccessException | IllegalArgumentException | SecurityException | InvocationTargetException e) {
                LogUtil.error(getClassName(), e, "Error invoking saveOrUpdateAndReturn");
                appDefinitionDao.saveOrUpdate(appDef);
                appDef = (AppDefinition) appDefinitionDao.loadVersion(appId, 1L);
                LogUtil.info(getClassName(), "Recovered using saveOrUpdate after reflection error");
            }

            // An empty formJson skips both form generation and XPDL deployment, so a process
            // parsed from xml is not deployed in that case.
            if (!jsonFormsAndLists.isEmpty()) {
                LogUtil.info(getClassName(), "Generating forms and lists from JSON definition");
                // The returned run-process form name may be null, and null triggers the fallback
                // below.
                runProcessFormName = WorkflowUtils.generateFormsAndLists(this, jsonFormsAndLists, appDef, formActivityNamesMap, generated, seedDataOut);
                LogUtil.info(getClassName(), "Forms and lists generated, runProcessFormName: " + runProcessFormName);

                // The fallback only applies when a process XML exists. It takes the first key from
                // org.json's keySet, whose iteration order need not match the order of keys in the
                // text.
                if (runProcessFormName == null && !StringUtils.isBlank(xml)) {
                    // Fallback: default to first entity in formJson only when a real XPDL is present
                    try {
                        JSONObject tempJson = new JSONObject(jsonFormsAndLists);
                        if (!tempJson.keySet().isEmpty()) {
                            runProcessFormName = tempJson.keySet().iterator().next();
                            LogUtil.warn(getClassName(), "No form with 'start' activity_name found; defaulting runProcessFormName to first entity: " + runProcessFormName);
                        }
                    } catch (JSONException ignored) { }
                }

                if (!StringUtils.isBlank(xml)) {
                    LogUtil.info(getClassName(), "Generating and deploying XPDL for processId: " + processId);
                    // The returned map replaces generated, so UI generation sees whatever XPDL
                    // deployment added or changed.
                    generated = WorkflowUtils.generateAndDeployXpdl(xml, generated, appDef, runProcessFormName, formActivityNamesMap, activityList, transitionList, processId);
                    LogUtil.info(getClassName(), "XPDL generated and deployed successfully");
                }
            } else {
                LogUtil.info(getClassName(), "No forms and lists JSON provided, skipping generation");
                // The empty string, rather than null, is what UI generation would receive on this
                // path.
                runProcessFormName = "";
            }

            // Generate UI
            String dashboardParam = request.getParameter("genDashboard");
            String previewId = request.getParameter("previewId");
            // A missing or empty parameter becomes false. Boolean.parseBoolean is true only for
            // "true" in any letter case, so "TRUE" gives true and "yes" or "1" gives false.
            boolean isGenDashboard = Boolean.parseBoolean(dashboardParam == null || dashboardParam.isEmpty() ? "false" : dashboardParam);

            Collection<String> entities = new ArrayList<>();

            // The top-level keys of formJson become the entity names. A parse error prints the
            // stack trace and continues with an empty entity list instead of aborting.
            if (jsonFormsAndLists.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonFormsAndLists);
                    for (String key : jsonObject.keySet()) {
                        entities.add(key);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String dashboardJson = getPropertyString("dashboardJson");
                String userViewJson = UiGenerationUtils.generateUI(this, entities, generated, appDef, jsonFormsAndLists, runProcessFormName, isGenDashboard, previewId, dashboardJson);

                // Seed data and the generated userview JSON are kept as plugin properties under
                // these keys; this method never reads them back.
                setProperty("AI_SEED_DATA", seedDataOut);
                setProperty("AI_USERVIEW_JSON", userViewJson);
            }
        } catch (Exception e) {
            // Any failure deletes every version of appId, including the one saved above, so a
            // half-built app is not left behind.
            appDefinitionDao.deleteAllVersions(appId);
            result.add(AppPluginUtil.getMessage("AiDesigner.unrecognizedDefinition", getClassName(), "message/ai/AiDesigner"));
            LogUtil.error(AiDesigner.class.getName(), e, "");
        }
        return result;
    }
    /**
     * Only actions listed in Constants.databaseDependentStages reload the document by user_id and
     * session_id. Other actions see whatever the field held from an earlier request.
     */
    private void initializeWorkflowDocumentIfRequired(String action, HttpServletRequest request) {
        if (Constants.databaseDependentStages.contains(action)) {
            workflowDocument = DbHelper.findWorkflowCollection(request.getParameter("user_id"), request.getParameter("session_id"));
        }
    }

    /**
     * "script" is served for any HTTP method, while every other action requires POST. A rejected
     * method or unknown action throws, and webService turns that into a 500.
     */
    private String handleAction(String action, String method, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if ("script".equals(action)) {
            return handleScript(request, response);
        }
        if (!"POST".equalsIgnoreCase(method)) {
            throw new Exception("For this API endpoint only POST method is accepted.");
        }

        switch (action) {
            case "createApp":
                // Records the chosen app id and name in workflowDocument and answers with an empty
                // JSON object.
                ApplicationUtils.captureAppId(request.getParameter("appId"), request.getParameter("appName"), workflowDocument);
                return "{}";
            case "validateUniqueAppId":
                return ApplicationUtils.isUniqueAppId(request, response);
            case "previewXpdl":
                return generationPage.previewXpdl(request, response);
            case "previewForm":
                return generationPage.previewForm(request, response);
            case "previewDashboard":
                return generationPage.previewDashboard(request, response);
            case "saveCurrentAiService":
                // Configuration actions are forwarded by method name, parameter types and
                // arguments to CentralConfigUtils.invokeConfigurationPage, and each passes "{}" as
                // the last argument.
                return CentralConfigUtils.invokeConfigurationPage("saveCurrentAiService", new Class[]{HttpServletRequest.class}, new Object[]{request}, "{}");
            case "saveApiServerConfig":
                return CentralConfigUtils.invokeConfigurationPage("saveApiServerConfig", new Class[]{HttpServletRequest.class}, new Object[]{request}, "{}");
            case "retrieveNewAiServiceFormFields":
                return CentralConfigUtils.invokeConfigurationPage("retrieveNewAiServiceFormFields", new Class[]{}, new Object[]{}, "{}");
            case "createNewAiService":
                return CentralConfigUtils.invokeConfigurationPage("createNewAiService", new Class[]{HttpServletRequest.class}, new Object[]{request}, "{}");
            case "revokeMyAiService":
                return CentralConfigUtils.invokeConfigurationPage("revokeMyAiService", new Class[]{HttpServletRequest.class}, new Object[]{request}, "{}");
            case "editMyAiService":
                return CentralConfigUtils.invokeConfigurationPage("editMyAiService", new Class[]{HttpServletRequest.class}, new Object[]{request}, "{}");
            case "validateApiServerUrl":
                return CentralConfigUtils.invokeConfigurationPage("validateApiServerUrl", new Class[]{HttpServletRequest.class}, new Object[]{request}, "{}");
            case "validateApiServerKey":
                return CentralConfigUtils.invokeConfigurationPage("validateApiServerKey", new Class[]{HttpServletRequest.class}, new Object[]{request}, "{}");
            case "updateMyPiiMaskingRules":
                return CentralConfigUtils.invokeConfigurationPage("updateMyPiiMaskingRules", new Class[]{HttpServletRequest.class, HttpServletResponse.class}, new Object[]{request, response}, "{}");
            case "getAppIds":
                // IO and interruption failures are logged with the action context and rethrown, so
                // webService logs them again and sends a 500.
                try {
                    return ApplicationUtils.getAppIds(request, response);
                } catch (IOException | InterruptedException e) {
                    LogUtil.error(getClassName(), e, "Failed to get App IDs");
                    throw e;
                }
            case "getAppVersions":
                try {
                    return ApplicationUtils.getAppVersions(request, response);
                } catch (InterruptedException e) {
                    LogUtil.error(getClassName(), e, "Failed to get App Versions");
                    throw e;
                }
            case "getAppData":
                try {
                    // getAppData writes its result into workflowDocument, and the reply is that
                    // document's serialized "responseBodyData".
                    getAppData(request, response);
                    return workflowDocument.get("responseBodyData").toString();
                } catch (IOException | InterruptedException e) {
                    LogUtil.error(getClassName(), e, "Failed to get App Data");
                    throw e;
                }
            // All these stages share the generation driver. The document it returns replaces the
            // field, so later requests on this instance see the updated state.
            case "workflowDesign":
            case "add_forms_design":
            case "replace_form_design":
            case "remove_form_design":
            case "edit_dashboard":
            case "query_enhancer":
            case "pii_analyser":
            case "prinevikFormToForms":
            case "xpdlToYaml":
                try {
                    workflowDocument = generationPage.driver(request, response, workflowDocument);
                    return workflowDocument.get("responseBodyData").toString();
                } catch (IOException | InterruptedException e) {
                    LogUtil.error(getClassName(), e, "Failed to call AI Designer API for action: " + action);
                    throw e;
                }
            default:
                throw new Exception("Action for this endpoint is not recognized.");
        }
    }

    /**
     * The three preview actions are sent as HTML and all other results as JSON, in UTF-8. The
     * action is read again from "_a" rather than passed in.
     */
    private void writeJsonResponse(HttpServletRequest request, HttpServletResponse response, String responseData) throws IOException {
        String action = SecurityUtil.validateStringInput(request.getParameter("_a"));

        if (action.equals("previewXpdl") || action.equals("previewForm") || action.equals("previewDashboard")) {
            response.setContentType("text/html");
        } else {
            response.setContentType("application/json");
        }
        response.setCharacterEncoding("UTF-8");

        // try-with-resources closes the writer after flushing, which ends the response body.
        try (PrintWriter out = response.getWriter()) {
            out.print(responseData);
            out.flush();
        }
    }

    /**
     * Entry point for web service supplied by the interface PluginWebSupport.
     *
     * @param request  that is received.
     * @param response for writing purposes.
     * @throws ServletException thrown if there is an error servicing this web request.
     * @throws IOException      throw if there is an error reading request parameters or
     *                          writing response.
     */
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Runs on every request, so each call opens a connection to refresh DB_ENGINE and
        // re-registers this object as the shared instance.
        init(); // Initialize the plugin
        String action = SecurityUtil.validateStringInput(request.getParameter("_a"));
        String method = request.getMethod();

        // Must run before handleAction, because the handlers and getAppData read workflowDocument.
        initializeWorkflowDocumentIfRequired(action, request);

        try {
            String responseData = handleAction(action, method, request, response);
            writeJsonResponse(request, response, responseData);
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Exception occurred while processing action: " + action);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal error");
        }
    }


    /**
     * Loads the app named by "_appId" and "_appVersion", collects its process XPDL and form
     * definitions, and sends them through workflowDocument to the AI designer API. It then stores
     * the API's forms and persists the document.
     */
    public void getAppData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        AppDefinition appDef = appService.getAppDefinition(request.getParameter("_appId"), request.getParameter("_appVersion"));
        WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");

        PackageDefinition packageDef = appDef.getPackageDefinition();
        String processXpdl = null;
        JSONArray activityArray = new JSONArray();

        if (packageDef != null) {
            // Package bytes are decoded as UTF-8. Null content leaves processXpdl null, while an
            // app without a package gets an empty string.
            byte[] content = workflowManager.getPackageContent(packageDef.getId(), packageDef.getVersion().toString());
            if (content != null) {
                processXpdl = new String(content, "UTF-8");
            }

            Map<String, PackageActivityForm> packageActivityFormMap = packageDef.getPackageActivityFormMap();

            // Builds pairs of activity id and form id; the activity id comes from
            // XpdlHelper.getActivityId applied to each mapping's activity definition id.
            for (Map.Entry<String, PackageActivityForm> entry : packageActivityFormMap.entrySet()) {

                PackageActivityForm form = entry.getValue();
                JSONObject activity = new JSONObject();

                activity.put("activity_id", XpdlHelper.getActivityId(form.getActivityDefId()));
                activity.put("form_id", form.getFormId());
                activityArray.put(activity);
            }

        } else {
            processXpdl = "";
        }

        Collection<FormDefinition> formDefList = appDef.getFormDefinitionList();

        JSONObject formJson = new JSONObject();

        if (formDefList != null) {
            // Each form id maps to its parsed form JSON, its activity_names and an empty list. For
            // example, mappings {a1→f1} and {a2→f1} give form f1 the activity_names ["a1","a2"].
            for (FormDefinition formDef : formDefList) {
                JSONObject innerFormJson = new JSONObject();                
                innerFormJson.put("form", new JSONObject(formDef.getJson()));
                JSONArray activityNames = new JSONArray();
                for (int i = 0; i < activityArray.length(); i++) {
                    if (formDef.getId().equals(activityArray.getJSONObject(i).getString("form_id"))) {
                        activityNames.put(activityArray.getJSONObject(i).getString("activity_id"));
                    }
                }
                innerFormJson.put("activity_names", activityNames);
                // org.json wraps a Collection value as a JSONArray, so "list" serializes as [].
                innerFormJson.put("list", new ArrayList<>());
                formJson.put(formDef.getId(), innerFormJson);
            }
        } else {
            formJson = new JSONObject();
        }
        // Both keys must be set before the API call, because callAiDesignerApi receives the whole
        // workflowDocument.
        workflowDocument.put("designed_form_prinevik_format", formJson);
        workflowDocument.put("process_xpdl", processXpdl);

        JSONObject formDesign = ApiHelper.callAiDesignerApi(request, response, workflowDocument);
        // The API response's "forms" value is stored as a string, not as a JSON object.
        workflowDocument.put("designed_form", formDesign.get("forms").toString());


        // The reply holds the stored XPDL and form JSON, not the AI result, and handleAction
        // returns this object's text for getAppData.
        JSONObject responseBodyData = new JSONObject();
        responseBodyData.put("xpdl", processXpdl);
        responseBodyData.put("formJson", formJson);
        workflowDocument.put("responseBodyData", responseBodyData);

        // Saving lets later requests with the same user_id and session_id reload this state.
        DbHelper.saveWorkflowCollection(workflowDocument);
    }

    /**
     * Loads four configuration strings, gathers resources for each UI page, and fills them into
     * /script.js.
     */
    public String handleScript(HttpServletRequest request, HttpServletResponse response) throws IOException{

        String myAiServicesString = CentralConfigUtils.loadMyAiServices();
        String currentAiServiceString = CentralConfigUtils.loadCurrentAiService();
        String apiServerConfigString = CentralConfigUtils.loadApiServerConfig();
        String myPiiMaskingRulesConfigString = CentralConfigUtils.loadPiiMaskingRules();

        // load resources
        PluginManager pluginManager = (PluginManager)AppUtil.getApplicationContext().getBean("pluginManager");

        JSONObject resources = new JSONObject();
        // Resources are keyed by page name. Most come from generationPage, the launcher and
        // quick-switch pages from their own objects, and the configuration page from
        // CentralConfigUtils.
        resources.put("Global", generationPage.getResources(pluginManager, "Global"));
        resources.put("LauncherPage", launcher.getResources(pluginManager, "LauncherPage"));
        resources.put("AddFormDesign", generationPage.getResources(pluginManager, "AddFormDesign"));
        resources.put("EditDashboard", generationPage.getResources(pluginManager, "EditDashboard"));
        resources.put("ReplaceRemoveFormDesign", generationPage.getResources(pluginManager, "ReplaceRemoveFormDesign"));
        resources.put("AiServiceQuickSwitch", aiServiceQuickSwitch.getResources(pluginManager, "AiServiceQuickSwitch"));
        resources.put("RestartProgress", generationPage.getResources(pluginManager, "RestartProgress"));
        resources.put("QueryPreprocess", generationPage.getResources(pluginManager, "QueryPreprocess"));
        resources.put("ConfigurationPage", CentralConfigUtils.exportResources());
        resources.put("EditQuery", generationPage.getResources(pluginManager, "EditQuery"));
        resources.put("GenerationPage", generationPage.getResources(pluginManager, "GenerationPage"));

        // The values are passed by position, so the array order (resources, current service, my
        // services, API server config, PII masking rules) decides which value each slot of the
        // resource receives.
        String script = AppUtil.readPluginResource(getClassName(), "/script.js", new Object[]{
            resources.toString(),
            currentAiServiceString,
            myAiServicesString,
            apiServerConfigString,
            myPiiMaskingRulesConfigString
        }, false, "message/ai/AiDesigner");
        return script;
    }

}
