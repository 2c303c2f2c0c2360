/*
 * Builds a new app from two plugin properties, a workflow XML in "xml" and a forms-and-lists JSON
 * in "json", and also serves the admin-only web actions of an AI-assisted design front end.
 * createAppDefinition parses the XML into the processId, activityList and transitionList fields
 * and saves an app definition in appDef. It then runs generateFormsAndLists, generateAndDeployXpdl
 * and generateUI in that order. Each step records what it creates in the shared generated map,
 * keyed first by a type such as "Form", "List", "Route" or "Process Form" and then by name, and
 * later steps look their ids up there. prepareMappings turns split routes into decision-rule JSON
 * and manual activities into process enhancement and form mappings, which deployProcesses attaches
 * to the deployed package. webService loads one stored workflow document per user and session into
 * the workflowDocument field, dispatches on the _a parameter, and writes the document back after
 * the actions that return a changed one.
 */
package org.prinevik.ai;

import com.github.slugify.Slugify;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.prinevik.ai.dao.ProposedWorkflowDaoImpl;
import org.prinevik.ai.feature.AddFormDesign;
import org.prinevik.ai.feature.AiServiceQuickSwitch;
import org.prinevik.ai.feature.ConfigurationPage;
import org.prinevik.ai.feature.EditQuery;
import org.prinevik.ai.feature.GenerationPage;
import org.prinevik.ai.feature.Global;
import org.prinevik.ai.feature.Launcher;
import org.prinevik.ai.feature.QueryPreprocess;
import org.prinevik.ai.feature.ReplaceRemoveFormDesign;
import org.prinevik.ai.feature.RestartProgress;
import org.prinevik.ai.model.ProposedWorkflow;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.CreateAppOption;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.model.PackageActivityForm;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.service.CustomFormDataTableUtil;
import org.prinevik.apps.generator.model.GeneratorPlugin;
import org.prinevik.apps.generator.service.GeneratorUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves three roles: a create-app option through createAppDefinition, a web endpoint through
 * webService, and a configurable plugin whose name, label and property options come from the
 * methods below. Its generation state lives in instance fields that each createAppDefinition run
 * fills step by step.
 */
public class aiDesigner extends ExtDefaultPlugin implements CreateAppOption, PluginWebSupport {

    /**
     * Column names of the process data table that deployProcesses creates under the app id plus
     * "_pd"; for an app "leave" that is leave_pd with these fourteen columns.
     */
    public static final String[] PROCESS_DATA_COLUMN = {
        "statusKey", "status", "statusLabel", "statusInfo", "message", "messageType", "attachment", "attachmentType", "recordId", "processId", "processDefId", "activityId", "activityDefId", "activityName"
    };

    /**
     * Setting property names read through the setup manager. handleScript creates each one with an
     * empty default when it is missing, and xpdlToYaml and prinevikFormToForms decrypt the API
     * server setting to find the URL and key.
     */
    public static final String CURRENT_AI_SERVICE = "CURRENT_AI_SERVICE";
    public static final String MY_AI_SERVICES = "MY_AI_SERVICES";
    public static final String API_SERVER_CONFIG = "API_SERVER_CONFIG";
    public static final String MY_PII_MASKING_RULES_CONFIG = "MY_PII_MASKING_RULES_CONFIG";

    /**
     * Used by nameToId for every form, list and column id. The underscore separator and
     * transliteration turn a label such as "Leave Request" into leave_request.
     */
    public static final Slugify slug = Slugify.builder().underscoreSeparator(true).transliterator(true).build();

    /**
     * Fixed at false, so debug never logs anything.
     */
    private final Boolean isDebug = false;

    /**
     * Maps each form name from the forms JSON to its activity ids, with any "start" entry left
     * out. generateFormsAndLists fills it, and prepareMappings reads it through
     * getFormNameByActivity to find the form of each activity.
     */
    private final Map<String, Collection<String>> formActivityNamesMap = new HashMap<>();

    // ** Workflow Design **
    public JSONObject workflowDocument = null;
    /**
     * Set from the last WorkflowProcess element in createAppDefinition. The routing and approval
     * lookups below scan activityList and transitionList, and processId prefixes every route,
     * enhancement and form mapping key, so all three must be set before prepareMappings runs.
     * workflowDocument above is the session's design document, used only by webService and the
     * helpers it calls.
     */
    NodeList activityList = null;
    NodeList transitionList = null;
    String processId = null;
    String processName = null;
    /**
     * Name of the form whose activity_names held "start"; it becomes the run-process form. Set to
     * an empty string when the forms JSON is empty.
     */
    String runProcessFormName = null;

    // ** Form Design ***
    AddFormDesign addFormDesign = new AddFormDesign();
    /**
     * These helpers, with addFormDesign above, handle the web actions that webService routes to
     * them, and each supplies one block of front-end resources in handleScript.
     */
    ReplaceRemoveFormDesign replaceRemoveFormDesign = new ReplaceRemoveFormDesign();
    AiServiceQuickSwitch aiServiceQuickSwitch = new AiServiceQuickSwitch();
    RestartProgress restartProgress = new RestartProgress();
    QueryPreprocess queryPreprocess = new QueryPreprocess();
    ConfigurationPage configurationPage = new ConfigurationPage();
    EditQuery editQuery = new EditQuery();
    GenerationPage generationPage = new GenerationPage();
    Launcher launcher = new Launcher();
    Global global = new Global();

    /**
     * Returns the first key whose array holds a string equal to modelName, checking each key's
     * array in order, or null when no array holds it. Every value must be an array of strings, or
     * getJSONArray or getString throws. If a name sits under several keys, which key comes back
     * depends on the object's key order.
     */
    public static String findKeyByModelName(JSONObject awsModels, String modelName) {
        for (String key : awsModels.keySet()) {
            JSONArray modelsArray = awsModels.getJSONArray(key);
            for (int i = 0; i < modelsArray.length(); i++) {
                if (modelsArray.getString(i).equals(modelName)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the workflowDocument field with the stored document for this user and session,
     * converted to JSON, or with a fresh ProposedWorkflow for the same pair when none is stored.
     * webService calls it first on every request, so each action starts from the saved state.
     */
    public void findWorkflowCollection(String userId, String sessionId) {
        ProposedWorkflowDaoImpl proposedWorkflowDao = (ProposedWorkflowDaoImpl) AiAppContext.getInstance().getAppContext().getBean("proposedWorkflowDao");

        // Retrieve ProposedWorkflow based on userId and sessionId
        ProposedWorkflow workflowDocument = proposedWorkflowDao.get(userId, sessionId);

        // If workflowDocument is found, convert and store it; otherwise, create a new one
        if (workflowDocument != null) {
            this.workflowDocument = workflowDocument.toJson();
        } else {
            // If no workflow document is found, initialize a new one
            this.workflowDocument = (new ProposedWorkflow(userId, sessionId)).toJson();
        }
    }

    /**
     * Writes a workflow document back through the DAO. Three fields of the workflowDocument field
     * are first turned into strings, then a ProposedWorkflow is built from the given document and
     * saved. In webService the argument is that same field, so the string conversion also applies
     * to what is saved. A null argument throws IllegalStateException.
     */
    public void saveWorkflowCollection(JSONObject workflowDocument) {
        if (this.workflowDocument != null) {
            // Check and convert 'proposed_workflow_parsed' if it is not a string
            if (!(this.workflowDocument.get("proposed_workflow_parsed") instanceof String)) {
                // The parsed workflow and the two form designs may be held as JSON objects; they
                // are stored as their JSON text. A missing key makes get throw JSONException
                // before anything is saved.
                this.workflowDocument.put("proposed_workflow_parsed", this.workflowDocument.get("proposed_workflow_parsed").toString());
            }

            // Check and convert 'designed_form' if it is not a string
            if (!(this.workflowDocument.get("designed_form") instanceof String)) {
                this.workflowDocument.put("designed_form", this.workflowDocument.get("designed_form").toString());
            }

            // Check and convert 'designed_form_prinevik_format' if it is not a string
            if (!(this.workflowDocument.get("designed_form_prinevik_format") instanceof String)) {
                this.workflowDocument.put("designed_form_prinevik_format", this.workflowDocument.get("designed_form_prinevik_format").toString());
            }
        }

        // Retrieve the ProposedWorkflowDaoImpl bean
        ProposedWorkflowDaoImpl proposedWorkflowDao = (ProposedWorkflowDaoImpl) AiAppContext.getInstance().getAppContext().getBean("proposedWorkflowDao");

        // Proceed with processing the workflowDocument if it's not null
        if (workflowDocument != null) {
            // Create a new ProposedWorkflow object
            ProposedWorkflow workflowDocumentToProposedWorkflow = new ProposedWorkflow();
            // Every key read from here on must be present, since JSONObject.get throws
            // JSONException on a missing key and the save is then skipped.
            workflowDocumentToProposedWorkflow.setUserId(workflowDocument.get("user_id").toString());
            workflowDocumentToProposedWorkflow.setSessionId(workflowDocument.get("session_id").toString());
            workflowDocumentToProposedWorkflow.setLlmModelClass(workflowDocument.get("llm_model_class").toString());
            workflowDocumentToProposedWorkflow.setLlmModelName(workflowDocument.get("llm_model_name").toString());
            workflowDocumentToProposedWorkflow.setQuery(workflowDocument.get("query").toString());

            // Going through toString and back accepts the value whether it is held as a JSONArray
            // or as its text. toList turns nested objects into maps, so an element {"a":1} is
            // stored as the map text {a=1}, while plain strings stay unchanged.
            JSONArray proposedProcessJSONArray = new JSONArray(workflowDocument.get("proposed_process").toString());
            List<String> proposedProcessList = proposedProcessJSONArray.toList().stream()
                    .map(Object::toString)
                    .collect(Collectors.toList());
            workflowDocumentToProposedWorkflow.setProposedProcess(proposedProcessList);

            // Forms here and participants below go through the same array round trip as the
            // proposed process.
            JSONArray formsJSONArray = new JSONArray(workflowDocument.get("forms").toString());
            List<String> formsList = formsJSONArray.toList().stream()
                    .map(Object::toString)
                    .collect(Collectors.toList());
            workflowDocumentToProposedWorkflow.setForms(formsList);

            JSONArray participantsJSONArray = new JSONArray(workflowDocument.get("participants").toString());
            List<String> participantsList = participantsJSONArray.toList().stream()
                    .map(Object::toString)
                    .collect(Collectors.toList());
            workflowDocumentToProposedWorkflow.setParticipants(participantsList);

            // Convert JSONObject to String for proposed_workflow
            workflowDocumentToProposedWorkflow.setProposedWorkflow(workflowDocument.get("proposed_workflow").toString());

            workflowDocumentToProposedWorkflow.setProposedWorkflowParsed(workflowDocument.get("proposed_workflow_parsed").toString());
            workflowDocumentToProposedWorkflow.setDesignedForm(workflowDocument.get("designed_form").toString());

            // Transition problems use the same array round trip.
            JSONArray transitionProblemsJSONArray = new JSONArray(workflowDocument.get("transition_problems").toString());
            List<String> transitionProblemsList = transitionProblemsJSONArray.toList().stream()
                    .map(Object::toString)
                    .collect(Collectors.toList());
            workflowDocumentToProposedWorkflow.setTransitionProblems(transitionProblemsList);

            workflowDocumentToProposedWorkflow.setAnalysisStage(workflowDocument.get("analysis_stage").toString());
            workflowDocumentToProposedWorkflow.setProcessXpdl(workflowDocument.get("process_xpdl").toString());
            workflowDocumentToProposedWorkflow.setDesignedFormPrinevikFormat(workflowDocument.get("designed_form_prinevik_format").toString());
            // The creation time is set to now on every save rather than taken from the loaded
            // document.
            workflowDocumentToProposedWorkflow.setCreatedAt(new Date());

            // Save the workflow collection document
            proposedWorkflowDao.save(workflowDocumentToProposedWorkflow);
        } else {
            // Reached when the argument is null; nothing is saved.
            throw new IllegalStateException("No workflows found for the given userId and sessionId");
        }
    }

    @Override
    public String getName() {
        return "AI Designer";
    }

    @Override
    public String getVersion() {
        return "8.1-PREVIEW3";
    }

    @Override
    public String getDescription() {
        // Description and label are looked up by key in the message/ai/aiDesigner bundle.
        return AppPluginUtil.getMessage("aiDesigner.pluginDesc", getClassName(), "message/ai/aiDesigner");
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage("aiDesigner.pluginLabel", getClassName(), "message/ai/aiDesigner");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/ai/aiDesigner.json", null, true, "message/ai/aiDesigner");
    }

    @Override
    public String getPluginIcon() {
        return "<i class=\"fas fa-robot\"></i>";
    }

    @Override
    public Boolean isAvailable() {
        // Offered only on the enterprise edition and only when the AssignmentFormActions plugin is
        // installed; deployProcesses maps every process enhancement to that plugin.
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return AppUtil.isEnterprise() && pluginManager.getPlugin("org.prinevik.process.AssignmentFormActions") != null;
    }

    /**
     * Set by createAppDefinition and attached to every form, list, userview and package generated
     * afterwards, so the generate methods need it set first.
     */
    private AppDefinition appDef = null;

    /**
     * Returns a collection of error messages that stays empty on success. Any exception from
     * parsing, generation or deployment deletes every version of the app id and adds one message.
     */
    @Override
    public Collection<String> createAppDefinition(String appId, String appName, HttpServletRequest request) {
        Collection<String> result = new ArrayList<String>();

        AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");

        try {

            // The workflow XML; an empty or missing value builds an app of forms, lists and a
            // userview only.
            String xml = getPropertyString("xml");

            // A new map per run, so ids recorded by an earlier call on this instance are not
            // looked up again.
            generated = new HashMap<String, Map<String, String>>();

            // ** -- Workflow design start -- **//
            if (xml != null && !xml.trim().isEmpty()) {
                // Dropping line breaks lets the ".*(...).*" patterns in generateProcess span the
                // whole text, because "." does not match line terminators; with lines left in, the
                // text around the captured block would survive the replacement.
                xml = xml.replaceAll("\r", ""); // Removes carriage return characters
                xml = xml.replaceAll("\n", ""); // Removes newline characters

                ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)); // Convert the XML string to an input stream

                // Resolution of external general and parameter entities and entity expansion are
                // turned off before the supplied XML is parsed.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);

                DocumentBuilder builder = factory.newDocumentBuilder();

                // Parse the XML input stream into a Document object
                Document document = builder.parse(input);

                // Normalize the document to remove unnecessary whitespaces and formatting
                document.getDocumentElement().normalize();

                // Each WorkflowProcess element overwrites these fields, so with several processes
                // only the last one is generated, which is also the block generateProcess
                // extracts.
                NodeList workflowProcessList = document.getElementsByTagName("WorkflowProcess");
                for (int i = 0; i < workflowProcessList.getLength(); i++) {
                    Node workflowProcessNode = workflowProcessList.item(i);
                    if (workflowProcessNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element workflowProcessElement = (Element) workflowProcessNode;
                        processId = workflowProcessElement.getAttribute("Id");
                        processName = workflowProcessElement.getAttribute("Name");
                        // getElementsByTagName searches all descendants, so activities and
                        // transitions nested anywhere inside the process are included.
                        activityList = workflowProcessElement.getElementsByTagName("Activity");
                        transitionList = workflowProcessElement.getElementsByTagName("Transition");
                    }
                }
            } else {
                // Processing continues without a process; only forms, lists and the userview are
                // made.
                LogUtil.info(getClassName(), "This app does not contain any process, proceeding with trying to add forms and lists");
            }

            // ** -- Workflow Design End -- **// 
            String jsonFormsAndLists = getPropertyString("json");

            // Version 1, unpublished, with the app id also used as the definition id. It is saved
            // before any form or list, and they are attached to it through appDef.
            appDef = new AppDefinition();
            appDef.setAppId(appId);
            appDef.setVersion(1l);
            appDef.setId(appId);
            appDef.setName(appName);
            appDef.setPublished(false);
            appDef.setDateCreated(new Date());
            appDef.setDateModified(new Date());

            appDefinitionDao.saveOrUpdate(appDef);

            // Process generation runs only with forms present, because the run-process form and
            // the activity-to-form map both come from the forms JSON.
            if (jsonFormsAndLists.length() > 0) {
                generateFormsAndLists(jsonFormsAndLists);

                if (xml != null && !xml.trim().isEmpty()) {
                    generateAndDeployXpdl(xml);
                }
            } else {
                // With no forms there is no run-process form, and the userview step below is
                // skipped as well.
                runProcessFormName = "";
            }

            // The top-level keys of the forms JSON are the entity names used for the CRUD menus.
            // By this point the same text has already parsed once in generateFormsAndLists, which
            // throws on malformed input.
            Collection<String> entities = new ArrayList<>();

            if (jsonFormsAndLists.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonFormsAndLists);

                    // Get all keys
                    for (String key : jsonObject.keySet()) {
                        entities.add(key);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                generateUI(entities);
            }

        } catch (Exception e) {
            // error creating app
            appDefinitionDao.deleteAllVersions(appId);

            // The caller only gets the unrecognized-definition message; the exception itself is
            // only printed.
            result.add(AppPluginUtil.getMessage("aiDesigner.unrecognizedDefinition", getClassName(), "message/ai/aiDesigner"));

            e.printStackTrace();
        }

        return result;
    }

    /**
     * Per-run registry from a type to a map of name to generated id or JSON. The types used are
     * "Form", "List", "Process", "RunProcess", "Route", "Process Enhancement" and "Process Form".
     * It is null until createAppDefinition creates it, so every method that reads it depends on
     * that call.
     */
    private Map<String, Map<String, String>> generated = null;

    /**
     * Adds one entry, creating the inner map the first time a type is used. A second value for the
     * same type and key replaces the first.
     */
    public void addGenerated(String type, String key, String value) {
        Map<String, String> mapping = generated.get(type);
        if (mapping == null) {
            mapping = new HashMap<String, String>();
        }
        mapping.put(key, value);
        generated.put(type, mapping);
    }

    /**
     * Slug of a name through the shared slugifier, e.g. "First Name" becomes first_name.
     */
    public String nameToId(String name) {
        String id = slug.slugify(name);
        return id;
    }

    /**
     * Builds and saves the app's userview. Each generated process gets a process category built
     * from the run-process form and its list, then every remaining entity gets a CRUD category.
     * Both kinds of category come from JSON templates filled with label, formId and datalistId.
     */
    public void generateUI(Collection<String> entities) {

        // generate userview json
        String uid = GeneratorUtil.getFirstAvailableUserviewId(appDef);
        // Falls back to "v" when the generator offers no free userview id.
        if (uid == null || uid.isEmpty()) {
            uid = "v";
        }
        String name = appDef.getName();
        String desc = "";

        String json = GeneratorUtil.createNewUserviewJson(uid, name, desc);

        debug("Create UI Definition: " + name, null);

        try {
            JSONObject userviewObject = new JSONObject(json);
            // New categories are appended after any the template already holds.
            JSONArray categories = userviewObject.getJSONArray("categories");

            Set<String> skip = new HashSet<String>();

            // add process categories
            Map<String, String> processes = generated.get("Process");
            // The "Process" map is keyed by run-process form name, so that form gets a process
            // category in place of a CRUD one.
            if (processes != null && !processes.isEmpty()) {
                for (String entity : processes.keySet()) {
                    // HashMap allows a null key; such an entry is skipped.
                    if (entity == null) {
                        continue;
                    }
                    // Marks the form so the data-menu loop below does not also give it a CRUD
                    // category.
                    skip.add(entity);

                    // "RunProcess" maps the run-process form name to itself, so runProcess is that
                    // form name; for a form "Leave Request" the form id and list id below are
                    // looked up under "Leave Request".
                    String runProcess = (String) generated.get("RunProcess").get(entity);

                    Map<String, String> variables = new HashMap<String, String>();
                    variables.put("label", entity);
                    variables.put("formId", findFormId(runProcess));
                    variables.put("datalistId", findListId(runProcess));
                    variables.put("processId", (String) processes.get(entity));

                    // Fills the template with the variables; an empty result adds no category.
                    String cJson = GeneratorUtil.processResourceFile(this, "/resources/generator/ai/userview_process.json", null, "message/ai/aiDesigner", variables, "javascript");
                    if (!cJson.isEmpty()) {
                        debug(">>> Adding process menus : " + entity, cJson);
                        JSONObject categoryObject = new JSONObject(cJson);
                        categories.put(categoryObject);
                    }
                }
            }

            // add data menu
            for (String entity : entities) {
                // Entities not in skip get a plain CRUD category.
                if (!skip.contains(entity)) {
                    Map<String, String> variables = new HashMap<String, String>();
                    variables.put("label", entity);
                    variables.put("formId", findFormId(entity));
                    variables.put("datalistId", findListId(entity));

                    String cJson = GeneratorUtil.processResourceFile(this, "/resources/generator/ai/userview_crud.json", null, "message/ai/aiDesigner", variables, "javascript");
                    if (!cJson.isEmpty()) {
                        debug(">>> Adding CRUD menus : " + entity, cJson);
                        JSONObject categoryObject = new JSONObject(cJson);
                        categories.put(categoryObject);
                    }
                }
            }
            // Only replaced when every category was added; on an exception json keeps the bare
            // template from createNewUserviewJson, and that is what gets saved.
            json = userviewObject.toString();

        } catch (Exception e) {
            LogUtil.error(GeneratorUtil.class.getName(), e, "addCategoryJsonToUserviewJson error");
        }

        // The userview is saved in every case, linked to appDef under the id chosen above.
        UserviewDefinitionDao userviewDefinitionDao = (UserviewDefinitionDao) AppUtil.getApplicationContext().getBean("userviewDefinitionDao");

        UserviewDefinition userviewDef = new UserviewDefinition();
        userviewDef.setJson(json);
        userviewDef.setId(uid);
        userviewDef.setName(name);
        userviewDef.setAppDefinition(appDef);
        userviewDefinitionDao.add(userviewDef);

    }

    /**
     * Each top-level key is a form name mapped to an object with "form" (which must contain
     * properties.tableName), "list" (column names) and "activity_names". An activity named "start"
     * marks the run-process form and is not stored. If several forms carry "start", the last one
     * processed wins. A malformed entry stops the loop and its JSONException is passed on to the caller.
     */
    public void generateFormsAndLists(String jsonFormsAndLists) {

        try {
            // Each top-level entry becomes one form and one list, in key order.
            JSONObject jsonObject = new JSONObject(jsonFormsAndLists);

            // Get all keys
            for (String key : jsonObject.keySet()) {
                // Get the nested form object
                JSONObject formObject = jsonObject.getJSONObject(key);

                // Get the form key as a nested object
                JSONObject form = formObject.getJSONObject("form");

                // Get the properties object from the form
                JSONObject propertiesObject = form.getJSONObject("properties");

                // Get tableName from properties object
                String tableName = propertiesObject.getString("tableName");

                // Get the array on the list key as a JSON array
                JSONArray listArray = formObject.getJSONArray("list");

                // Create a new collection for the columns
                Collection<String> columns = new ArrayList<>();

                // Loop to add elements of listArray to columns
                for (int j = 0; j < listArray.length(); j++) {
                    // Column labels are kept as given here; generateList slugs them.
                    columns.add(listArray.getString(j));
                }

                // Get the activity names from the "activity_names" JSON array
                JSONArray activityNamesArray = formObject.getJSONArray("activity_names");

                // Prepare a temporary array to hold non-"start" activity names
                Collection<String> activityNames = new ArrayList<>();

                for (int k = 0; k < activityNamesArray.length(); k++) {
                    // A "start" entry only marks the run-process form and is kept out of the
                    // stored activity names.
                    if (activityNamesArray.getString(k).equals("start")) {
                        // If the activity is "start", set runProcessFormName
                        runProcessFormName = key;
                    } else {
                        // Add non-"start" activity names to the temporary list
                        activityNames.add(activityNamesArray.getString(k));
                    }
                }

                // Stores the activity ids for prepareMappings, which looks up each activity's form
                // by its Id attribute.
                formActivityNamesMap.put(key, activityNames);

                // The form is made before its list because generateList finds the form id through
                // the "Form" entry that generateForm records.
                generateForm(key, tableName, form.toString());
                generateList(key, columns);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Returns null for a form name generateFormsAndLists never stored.
     */
    public Collection<String> getActivityNames(String formName) {
        return formActivityNamesMap.get(formName);
    }

    /**
     * Linear search over all forms, returning null when no form lists the activity. If several
     * forms list it, which one comes back depends on HashMap order.
     */
    public String getFormNameByActivity(String activityName) {
        // Loop through the HashMap entries
        for (Map.Entry<String, Collection<String>> entry : formActivityNamesMap.entrySet()) {
            if (entry.getValue().contains(activityName)) {
                return entry.getKey(); // Return the form name (HashMap key)
            }
        }
        return null; // Return null if no form found for the given activity name
    }

    /**
     * The id combines name and table, e.g. name "Leave Request" with table "leave" gives
     * leave_request_leave. It is recorded under "Form" by the form's name so later lookups by name
     * find it.
     */
    public void generateForm(String name, String tableName, String json) {
        FormDefinitionDao dao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");

        String generatedId = nameToId(name + "_" + tableName);

        FormDefinition formDef = new FormDefinition();
        formDef.setAppDefinition(appDef);
        formDef.setId(generatedId);
        formDef.setName(name);
        formDef.setTableName(tableName);
        formDef.setJson(json);
        dao.add(formDef);

        // add to generated map
        addGenerated("Form", name, formDef.getId());
    }

    /**
     * Returns the recorded id for the form name, or the slug of the name when none was recorded;
     * for "Leave Request" generated with table "leave" that is leave_request_leave, otherwise
     * leave_request.
     */
    public String findFormId(String name) {
        String entityFormId = nameToId(name);
        Map<String, String> generatedForms = generated.get("Form");
        if (generatedForms != null && !generatedForms.isEmpty() && generatedForms.containsKey(name)) {
            entityFormId = generatedForms.get(name);
        }
        return entityFormId;
    }

    /**
     * Returns the recorded list id for the name, or an empty string when none was generated.
     */
    public String findListId(String name) {
        String entityId = "";
        Map<String, String> generatedLists = generated.get("List");
        if (generatedLists != null && !generatedLists.isEmpty() && generatedLists.containsKey(name)) {
            entityId = generatedLists.get(name);
        }
        return entityId;
    }

    /**
     * Creates a datalist through the enterprise datalist generator plugin, with the slug of the
     * name as list id and the form found by findFormId as its source. When that plugin is absent
     * nothing is made and no "List" entry is recorded.
     */
    public void generateList(String name, Collection<String> columns) {
        String id = nameToId(name);
        String entityFormId = findFormId(name);

        //create datalist
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        GeneratorPlugin listGenerator = (GeneratorPlugin) pluginManager.getPlugin("org.prinevik.plugin.enterprise.DatalistGenerator");
        if (listGenerator != null) {
            listGenerator.setAppDefinition(appDef);
            listGenerator.setFormId(entityFormId);
            listGenerator.setProperty("listId", id);
            listGenerator.setProperty("listName", name);

            // Columns are slugged and joined with semicolons, e.g. "First Name" and "Age" give
            // first_name;age.
            String columnsString = "";
            for (String c : columns) {
                if (!columnsString.isEmpty()) {
                    columnsString += ";";
                }
                columnsString += nameToId(c);
            }
            listGenerator.setProperty("columns", columnsString);
            String listId = listGenerator.generate().getItemId();
            // Only a returned item id is recorded, so findListId yields an empty string for a list
            // that produced none.
            if (listId != null) {
                // add to generated map
                addGenerated("List", name, listId);
            }
        }
    }

    /**
     * generateProcess builds the package XPDL and fills the route, enhancement and form maps;
     * deployProcesses then deploys it and applies those maps, so this order is required.
     */
    public void generateAndDeployXpdl(String xml) throws Exception {

        generateProcess(xml);
        deployProcesses();
    }

    /**
     * Does nothing when no XPDL was built. Otherwise it deploys the package for appDef's id and
     * version, adds every recorded route, enhancement and form mapping, and finally creates the
     * process data table.
     */
    public void deployProcesses() throws UnsupportedEncodingException, Exception {
        if (xpdl != null && !xpdl.isEmpty()) {

            debug("Deploy Processes: ", xpdl);

            AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
            PackageDefinition packageDef = appService.deployWorkflowPackage(appDef.getId(), appDef.getVersion().toString(), xpdl.getBytes(StandardCharsets.UTF_8), false);

            // assign decision rules
            Map<String, String> routes = generated.get("Route");
            // Keys are built as processId + "::" + activityId by the prepare methods, so the split
            // gives the process id and then the activity id.
            if (routes != null && !routes.isEmpty()) {
                for (String key : routes.keySet()) {
                    String[] temp = key.split("::");
                    debug(">>> Add route mapping for " + temp[0] + " - " + temp[1] + " to RulesDecisionPlugin. ", routes.get(key));
                    // Each route's decision-rule JSON becomes the properties of a
                    // RulesDecisionPlugin mapping on that activity.
                    GeneratorUtil.addToolMapping(appDef, packageDef, temp[0], temp[1], "org.prinevik.apps.app.lib.RulesDecisionPlugin", routes.get(key));
                }
            }

            // assign process enhancements
            Map<String, String> pe = generated.get("Process Enhancement");
            if (pe != null && !pe.isEmpty()) {
                for (String key : pe.keySet()) {
                    String[] temp = key.split("::");
                    debug(">>> Add process enhancement mapping for " + temp[0] + " - " + temp[1] + " to AssignmentFormActions. ", pe.get(key));
                    // Enhancement JSON from the approval or activity template is mapped to
                    // AssignmentFormActions on that activity.
                    GeneratorUtil.addToolMapping(appDef, packageDef, temp[0], temp[1], "org.prinevik.process.AssignmentFormActions", pe.get(key));
                }
            }

            // assign process form
            Map<String, String> pf = generated.get("Process Form");
            // Includes the "runProcess" entry added first in prepareMappings, so the start form is
            // mapped along with the activity forms.
            if (pf != null && !pf.isEmpty()) {
                for (String key : pf.keySet()) {
                    String[] temp = key.split("::");
                    debug(">>> Add form mapping for " + temp[0] + " - " + temp[1] + " to " + pf.get(key), null);
                    GeneratorUtil.addFormMapping(appDef, packageDef, temp[0], temp[1], pf.get(key));
                }
            }

            // create PD table
            debug(">>> Create table for process enhancement data : " + appDef.getAppId() + "_pd", null);
            // For an app id "leave" the table is leave_pd.
            CustomFormDataTableUtil.createTable(appDef, appDef.getAppId() + "_pd", PROCESS_DATA_COLUMN);
        }
    }

    /**
     * Package XPDL being built. It is loaded or created only while null, and createAppDefinition
     * does not clear it.
     */
    private String xpdl = null;

    /**
     * Fills the mapping maps, then merges the process and participants into the package XPDL and
     * records the process under the run-process form name.
     */
    public void generateProcess(String xml) {

        // Runs outside the try below, so a failure here reaches createAppDefinition, which deletes
        // the app; failures while building the XPDL are only logged.
        prepareMappings();

        // Keeps a single WorkflowProcess element. The greedy leading ".*" places the match at the
        // last opening tag, and the lazy body stops at the first closing tag after it, so with
        // several processes the last one is taken. When nothing matches, replaceAll returns the
        // text unchanged.
        String xmlWorkflowProcess = xml.replaceAll(".*(<WorkflowProcess[\\s\\S]*?</WorkflowProcess>).*", "$1");
        // The same pattern keeps the last Participants block; the Participant elements inside do
        // not match because the pattern needs the trailing s.
        String xmlParticipants = xml.replaceAll(".*(<Participants[\\s\\S]*?</Participants>).*", "$1");

        try {
            // An existing package's content is reused; when there is none, or it is empty, a new
            // package XPDL is created for the app.
            if (xpdl == null) {
                PackageDefinition packageDef = appDef.getPackageDefinition();
                if (packageDef != null) {
                    WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
                    byte[] content = workflowManager.getPackageContent(packageDef.getId(), packageDef.getVersion().toString());
                    xpdl = new String(content, StandardCharsets.UTF_8);
                }
                if (xpdl == null || xpdl.isEmpty()) {
                    xpdl = GeneratorUtil.createProcessPackageXpdl(appDef);
                }
            }

            xpdl = GeneratorUtil.addParticipantsAndProcessXmlToXpdl(xmlParticipants, xmlWorkflowProcess, xpdl);

            // Keyed by run-process form name, which generateUI uses as the label of the process
            // category.
            addGenerated("Process", runProcessFormName, processId);

        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "");
        }

    }

    /**
     * Registers the run-process form mapping, then walks every Activity. Routes with a Split
     * restriction get decision rules. Manual activities, meaning an Implementation with No and no
     * Tool, get process enhancement and form mappings. processId, activityList and transitionList
     * must already be set from the parsed XML, and formActivityNamesMap must be filled by
     * generateFormsAndLists. An exception stops the walk and is passed on to the caller.
     */
    public void prepareMappings() {

        // The start form is mapped under the activity id "runProcess", which getActivityId turns
        // back into "start" when an app is exported.
        prepareProcessFormMapping(processId, "runProcess", runProcessFormName);
        // Maps the run-process form name to itself so generateUI can find its form and list.
        addGenerated("RunProcess", runProcessFormName, runProcessFormName);

        try {
            // loop all activities and add route, process enhancement and form mappings

            for (int j = 0; j < activityList.getLength(); j++) {
                Node activityNode = activityList.item(j);

                if (activityNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element activityElement = (Element) activityNode;
                    String activityId = activityElement.getAttribute("Id");
                    String activityName = activityElement.getAttribute("Name");
                    // The activity_names lists are matched against the Id attribute, not the Name;
                    // the result is null when no form claims the activity.
                    String connectedForm = getFormNameByActivity(activityId);

                    // An activity with any Route descendant is handled as a gateway and never gets
                    // a form or enhancement mapping.
                    boolean hasRoute = activityElement.getElementsByTagName("Route").getLength() > 0;

                    if (hasRoute) {
                        // Get the TransitionRestrictions element

                        NodeList transitionRestrictionsList = activityElement.getElementsByTagName("TransitionRestrictions");
                        String transitionRestrictionsType = getTransitionRestrictionsType(transitionRestrictionsList);

                        // Only split gateways get decision rules; joins and routes without
                        // restrictions get nothing.
                        if ("Split".equals(transitionRestrictionsType)) {
                            // Only the first TransitionRestrictions element is read.
                            Element transitionRestrictionElement = (Element) transitionRestrictionsList.item(0);

                            // Get all the TransitionRef elements within the TransitionRestrictions
                            NodeList transitionRefList = transitionRestrictionElement.getElementsByTagName("TransitionRef");

                            // Prepare list for Elements to be passed into prepareRouteMapping
                            List<Element> transitionElementList = new ArrayList<>();

                            // Iterate through the list of TransitionRef elements
                            if (transitionRefList.getLength() > 1) {
                                // Refs are collected only when there are at least two; with one or
                                // none the list stays empty.
                                for (int k = 0; k < transitionRefList.getLength(); k++) {
                                    Node transitionRefNode = transitionRefList.item(k);

                                    if (transitionRefNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element transitionRefElement = (Element) transitionRefNode;
                                        String transitionRefElementId = transitionRefElement.getAttribute("Id");
                                        // Add Transition Element to List
                                        transitionElementList.add(findTransitionElement(transitionRefElementId));
                                    }
                                }

                            }
                            // Called for every split, even when the list is empty.
                            prepareRouteMapping(activityId, transitionElementList);
                        }

                    } else {
                        // Check if either Tool or No exists
                        NodeList implementationList = activityElement.getElementsByTagName("Implementation");
                        Element implementationElement = (Element) implementationList.item(0);
                        // Activities without an Implementation are skipped.
                        if (implementationElement == null) {
                            continue;
                        }
                        NodeList toolList = implementationElement.getElementsByTagName("Tool");
                        NodeList noList = implementationElement.getElementsByTagName("No");
                        // A manual activity has a No element and no Tool; tool activities get no
                        // enhancement or form mapping.
                        if (toolList.getLength() <= 0 && noList.getLength() > 0) {
                            // Find out if it is an approval activity and pass accordingly to prepareProcessEnhancementMapping as isApproval
                            boolean isActivityApproval = isActivityApproval(activityId);
                            // Approval activities get the approval template with decision values;
                            // all others get the plain activity template.
                            if (isActivityApproval) {
                                prepareProcessEnhancementMapping(activityElement, true, connectedForm);
                            } else {
                                prepareProcessEnhancementMapping(activityElement, false, connectedForm);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Wraps any failure, including checked exceptions, so it ends the walk and reaches the
            // caller.
            throw new RuntimeException(e);
        }
    }

    // An activity is an approval when the activity it leads to splits into transitions whose names all refer to status
    public boolean isActivityApproval(String activityId) {
        // Default False
        boolean isActivityApproval = false;

        try {

            // If the activity has several outgoing transitions, the last one in document order
            // decides the next activity.
            String leadingActivityId = null;
            Element leadingActivityElement = null;
            Element transitionElement = null;
            // Find the id of the activity that the given activity transitions to
            for (int i = 0; i < transitionList.getLength(); i++) {
                Node transitionNode = transitionList.item(i);

                if (transitionNode.getNodeType() == Node.ELEMENT_NODE) {
                    transitionElement = (Element) transitionNode;
                    if (activityId.equals(transitionElement.getAttribute("From"))) {
                        leadingActivityId = transitionElement.getAttribute("To");
                    }
                }
            }
            // Find leadingActivity by finding out the Id in Activity element and assign it to leadingActivityElement
            for (int j = 0; j < activityList.getLength(); j++) {
                Node activityNode = activityList.item(j);

                if (activityNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element activityElement = (Element) activityNode;

                    // With no outgoing transition leadingActivityId stays null and this throws;
                    // the catch below turns that, and any other failure, into false.
                    if (leadingActivityId.equals(activityElement.getAttribute("Id"))) {
                        leadingActivityElement = activityElement;
                    }

                }
            }
            // The next activity must carry TransitionRestrictions with at least two refs,
            // otherwise the result stays false.
            NodeList transitionRestrictionsList = leadingActivityElement.getElementsByTagName("TransitionRestrictions");
            Element transitionRestrictionElement = (Element) transitionRestrictionsList.item(0);

            // Get all the TransitionRef elements within the TransitionRestrictions
            NodeList transitionRefList = transitionRestrictionElement.getElementsByTagName("TransitionRef");

            // Prepare list for the transition Elements
            List<Element> transitionElementList = new ArrayList<>();

            // Iterate through the list of TransitionRef elements
            if (transitionRefList.getLength() > 1) {
                for (int i = 0; i < transitionRefList.getLength(); i++) {
                    Node transitionRefNode = transitionRefList.item(i);

                    if (transitionRefNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element transitionRefElement = (Element) transitionRefNode;
                        String transitionRefElementId = transitionRefElement.getAttribute("Id");
                        // Add Transition Element to List
                        transitionElementList.add(findTransitionElement(transitionRefElementId));
                    }
                }

            }

            // Every transition name must contain "status", case-sensitive; the first that does not
            // makes the result false. For "status == Approved" and "status == Rejected" it is
            // true; with "amount > 100" as one branch it is false.
            for (int i = 0; i < transitionElementList.size(); i++) {
                String transitionName = transitionElementList.get(i).getAttribute("Name");

                if (transitionName.contains("status")) {
                    isActivityApproval = true;
                } else {
                    isActivityApproval = false;
                    break;
                }

            }

        } catch (Exception e) {
        }

        // Also false when the list is empty, since the loop never runs.
        return isActivityApproval;

    }

    /**
     * Same lookup as the start of isActivityApproval: the To of the last transition leaving the
     * activity, then the activity with that Id. It throws when the activity has no outgoing
     * transition and returns null when the target Id matches no activity.
     */
    public Element findLeadingActivity(String activityId) {

        String leadingActivityId = null;
        Element leadingActivityElement = null;
        Element transitionElement = null;
        // Find the id of the activity that the given activity transitions to
        for (int i = 0; i < transitionList.getLength(); i++) {
            Node transitionNode = transitionList.item(i);

            if (transitionNode.getNodeType() == Node.ELEMENT_NODE) {
                transitionElement = (Element) transitionNode;
                if (activityId.equals(transitionElement.getAttribute("From"))) {
                    leadingActivityId = transitionElement.getAttribute("To");
                }
            }
        }
        // Find leadingActivity by finding out the Id in Activity element and assign it to leadingActivityElement
        for (int j = 0; j < activityList.getLength(); j++) {
            Node activityNode = activityList.item(j);

            if (activityNode.getNodeType() == Node.ELEMENT_NODE) {
                Element activityElement = (Element) activityNode;

                if (leadingActivityId.equals(activityElement.getAttribute("Id"))) {
                    leadingActivityElement = activityElement;
                }

            }
        }
        return leadingActivityElement;
    }

    /**
     * Returns the Transition with this Id. When none matches it returns the last element visited,
     * and null only when the list is empty.
     */
    public Element findTransitionElement(String transitionId) {
        Element transitionElement = null;
        for (int i = 0; i < transitionList.getLength(); i++) {
            Node transitionNode = transitionList.item(i);
            if (transitionNode.getNodeType() == Node.ELEMENT_NODE) {
                transitionElement = (Element) transitionNode;
                if (transitionId.equals(transitionElement.getAttribute("Id"))) {
                    return transitionElement;
                }
            }
        }
        return transitionElement;
    }

    /**
     * Reads only the first TransitionRestrictions element. Join wins over Split when both are
     * present; no restrictions gives "None", and restrictions with neither element give null.
     */
    public String getTransitionRestrictionsType(NodeList transitionRestrictionList) {
        String transitionRestrictionsType = null;
        if (transitionRestrictionList.getLength() > 0) {
            Element transitionRestrictionElement = (Element) transitionRestrictionList.item(0);
            Node joinNode = transitionRestrictionElement.getElementsByTagName("Join").item(0);
            Node splitNode = transitionRestrictionElement.getElementsByTagName("Split").item(0);

            if (joinNode != null) {
                transitionRestrictionsType = "Join";
            } else if (splitNode != null) {
                transitionRestrictionsType = "Split";
            }
        } else {
            transitionRestrictionsType = "None";
        }

        return transitionRestrictionsType;

    }

    /**
     * Turns each transition name into a rule that fires that transition, and uses the last
     * transition as the else branch. Names are comparisons such as "amount > 1000", possibly
     * joined with && or ||. Example: T1 "amount &gt; 1000" and T2 "otherwise" give one rule
     * (variable amount, operation >, value 1000, action T1) and an else of T2, since a name
     * without an operator adds no rule.
     */
    public void prepareRouteMapping(String activityId, List<Element> transitions) {
        // build the decision rules from the transition names
        String json = null;
        String ifrules = "";
        String lastTransitionId = null;

        for (int i = 0; i < transitions.size(); i++) {

            String transitionId = transitions.get(i).getAttribute("Id");
            String transitionName = transitions.get(i).getAttribute("Name");

            //Pre-processing Start
            if (transitionName.contains("&lt;")) {
                // XML-escaped operators are decoded first, so "&amp;&amp;" becomes "&&" and
                // "&lt;=" becomes "<=" before the checks below.
                transitionName = transitionName.replace("&lt;", "<");
            }
            if (transitionName.contains("&gt;")) {
                transitionName = transitionName.replace("&gt;", ">");
            }
            if (transitionName.contains("&amp;")) {
                transitionName = transitionName.replace("&amp;", "&");
            }
            //Pre-processing END
            //Multiple conditions  && 
            if (transitionName.contains("&&")) {
                // Initialize variables
                String variable = null;
                String operation = null;
                String value = null;
                String revert = "false";

                // Split the input string by "&&"
                String[] parts = transitionName.split("&&");
                // Parts are trimmed so the operator split below yields clean variable and value
                // text.
                for(int j = 0; j < parts.length; j++) {
                    parts[j] = parts[j].trim();
                }
                
                String conditions = "[";
                int counter = 0;
                
                for (String part: parts) {
                    // Two-character operators come first in the alternation, so "a <= 5" matches
                    // "<=" and not "<".
                    Pattern pattern = Pattern.compile("(<=|>=|==|!=|<|>)");
                    Matcher matcher = pattern.matcher(part);

                    // Find operation
                    if (matcher.find()) {
                        operation = matcher.group();
                        // Splits at every occurrence of the operator; the value is the text
                        // between the first and second, e.g. "x == y" gives x and y.
                        String[] partsD = part.split(Pattern.quote(operation));
                        variable = partsD[0].trim();
                        value = partsD[1].trim();
                        revert = "false";
                        // The rule format expresses inequality as a reverted "==", so "status !=
                        // Done" becomes == Done with revert true.
                        if ("!=".equals(operation)) {
                            operation = "==";
                            revert = "true";
                        }
                    }
                    counter++;
                    // No comma after the last condition, keeping the array valid.
                    if (counter == parts.length) {
                        conditions = conditions + "{\"variable\": \"" + variable + "\", \"revert\": " + revert + ",\"operation\": \"" + operation + "\", \"value\": \"" + value + "\"}";
                    } else {
                        conditions = conditions + "{\"variable\": \"" + variable + "\", \"revert\": " + revert + ",\"operation\": \"" + operation + "\", \"value\": \"" + value + "\"},";
                    }
                }
                conditions = conditions + "]";
                // An && name gives an "and" rule. A comma follows unless this is the last
                // transition, which is also remembered for the else branch.
                ifrules = ifrules + "{\"andOr\":\"and\",\"revert\":false,\"conditions\":" + conditions + ",\"actions\":[{\"name\":\"" + transitionId + "\",\"type\":\"transition\",\"value\":\"\"}]}";
                if (transitions.size() - i == 1) {
                    lastTransitionId = transitionId;
                } else {
                    ifrules += ",";
                }
                //Multiple conditions  ||
            } else if (transitionName.contains("||")) {
                // Initialize variables
                String variable = null;
                String operation = null;
                String value = null;
                String revert = "false";

                // Split the input string by "||"
                String[] parts = transitionName.split("\\s*\\|\\|\\s*");
                for(int j = 0; j < parts.length; j++) {
                    parts[j] = parts[j].trim();
                }
                
                String conditions = "[";
                int counter = 0;
                
                for (String part: parts) {
                    Pattern pattern = Pattern.compile("(<=|>=|==|!=|<|>)");
                    Matcher matcher = pattern.matcher(part);

                    // Find operation
                    if (matcher.find()) {
                        operation = matcher.group();
                        String[] partsD = part.split(Pattern.quote(operation));
                        variable = partsD[0].trim();
                        value = partsD[1].trim();
                        revert = "false";
                        if ("!=".equals(operation)) {
                            operation = "==";
                            revert = "true";
                        }
                    }
                    counter++;
                    if (counter == parts.length) {
                        conditions = conditions + "{\"variable\": \"" + variable + "\", \"revert\": " + revert + ",\"operation\": \"" + operation + "\", \"value\": \"" + value + "\"}";
                    } else {
                        conditions = conditions + "{\"variable\": \"" + variable + "\", \"revert\": " + revert + ",\"operation\": \"" + operation + "\", \"value\": \"" + value + "\"},";
                    }
                }
                conditions = conditions + "]";
                // Same as the && case, but the rule's andOr is "or".
                ifrules = ifrules + "{\"andOr\":\"or\",\"revert\":false,\"conditions\":" + conditions + ",\"actions\":[{\"name\":\"" + transitionId + "\",\"type\":\"transition\",\"value\":\"\"}]}";
                if (transitions.size() - i == 1) {
                    lastTransitionId = transitionId;
                } else {
                    ifrules += ",";
                }
                // Single Condition
            } else {
                // Initialize variables
                String variable = null;
                String operation = null;
                String value = null;
                String revert = "false";

                // A single comparison adds one rule with one condition; a name without any
                // operator adds no rule and leaves lastTransitionId unset.
                Pattern pattern = Pattern.compile("(<=|>=|==|!=|<|>)");
                Matcher matcher = pattern.matcher(transitionName);

                // Find operation
                if (matcher.find()) {
                    operation = matcher.group();
                    String[] parts = transitionName.split(Pattern.quote(operation));
                    variable = parts[0].trim();
                    value = parts[1].trim();
                    if ("!=".equals(operation)) {
                        operation = "==";
                        revert = "true";
                    }

                    ifrules = ifrules + "{\"andOr\":\"and\",\"revert\":false,\"conditions\":[{\"variable\":\"" + variable + "\",\"revert\":" + revert + ",\"operation\":\"" + operation + "\",\"value\":\"" + value + "\"}],\"actions\":[{\"name\":\"" + transitionId + "\",\"type\":\"transition\",\"value\":\"\"}]}";
                    if (transitions.size() - i == 1) {
                        lastTransitionId = transitionId;
                    } else {
                        ifrules += ",";
                    }
                }
            }
        }

        // A last transition without a comparison adds no rule and serves as the else branch.
        if (lastTransitionId == null && !transitions.isEmpty()) {
            // When the last transition added no rule, it becomes the else target and the trailing
            // comma left by the previous rule is removed. When it did add a rule, it is both the
            // last if rule and the else target.
            lastTransitionId = transitions.get(transitions.size() - 1).getAttribute("Id");
            if (ifrules.endsWith(",")) {
                ifrules = ifrules.substring(0, ifrules.length() - 1);
            }
        }

        // For the T1/T2 example: {"rules": { "ifrules": [rule for T1], "else": [{"type":
        // "transition", "name": "T2", "value": ""}]}}.
        json = "{\"rules\": { \"ifrules\": [" + ifrules + "], \"else\": [{\"type\": \"transition\", \"name\": \"" + lastTransitionId + "\", \"value\": \"\"}]}}";

        // Stored per activity for deployProcesses to attach as a decision plugin mapping.
        addGenerated("Route", processId + "::" + activityId, json);

    }

    /**
     * Builds the enhancement JSON for a manual activity from one of two templates, records it
     * under processId::activityId, and records the activity's form mapping.
     */
    public void prepareProcessEnhancementMapping(Element activityElement, boolean isApproval, String connectedForm) {

        // Passed as the first template value; only a non-approval activity whose id is
        // "clarification" clears it.
        String readonly = "true";
        String json = "";
        String activityId = activityElement.getAttribute("Id");

        // Reads the decision values from the branches of the next activity. isApproval is true
        // only after isActivityApproval saw at least two refs there, so indexes 0 and 1 below
        // exist. approval.json receives, in order, readonly, the clarification flag and transition
        // id, the reassignment flag and transition id, then the approved value twice and the
        // rejected value twice.
        if (isApproval) {
            // Condition values
            String approved = "";
            String rejected = "";
            String enabledClarify = "";
            String clarification = "";
            String enabledReassignment = "";
            String reassignment = "";

            Element leadingActivityElement = findLeadingActivity(activityId);
            NodeList transitionRestrictionsList = leadingActivityElement.getElementsByTagName("TransitionRestrictions");
            Element transitionRestrictionElement = (Element) transitionRestrictionsList.item(0);

            // Get all the TransitionRef elements within the TransitionRestrictions
            NodeList transitionRefList = transitionRestrictionElement.getElementsByTagName("TransitionRef");

            // Prepare list for the transition Elements
            List<Element> transitionElementList = new ArrayList<>();

            // Iterate through the list of TransitionRef elements
            if (transitionRefList.getLength() > 1) {
                for (int i = 0; i < transitionRefList.getLength(); i++) {
                    Node transitionRefNode = transitionRefList.item(i);

                    if (transitionRefNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element transitionRefElement = (Element) transitionRefNode;
                        String transitionRefElementId = transitionRefElement.getAttribute("Id");
                        // Add Transition Element to List
                        transitionElementList.add(findTransitionElement(transitionRefElementId));
                    }
                }

            }

            // First item approved
            String transitionName = transitionElementList.get(0).getAttribute("Name");

            Pattern pattern = Pattern.compile("(<=|>=|==|!=|<|>)");
            Matcher matcher = pattern.matcher(transitionName);

            // Find operation
            if (matcher.find()) {
                // The value is the text after the operator, e.g. "status == Approved" gives
                // Approved.
                String operation = matcher.group();
                String[] parts = transitionName.split(Pattern.quote(operation));
                String value = parts[1].trim();
                approved = value;
            }

            // Find Rejected
            transitionName = transitionElementList.get(1).getAttribute("Name");

            // The second branch supplies the rejected value in the same way.
            pattern = Pattern.compile("(<=|>=|==|!=|<|>)");
            matcher = pattern.matcher(transitionName);

            // Find rejected
            if (matcher.find()) {
                String operation = matcher.group();
                String[] parts = transitionName.split(Pattern.quote(operation));
                String value = parts[1].trim();
                rejected = value;
            }

            // For loop to find clarification and reassignment, if any
            for (int i = 0; i < transitionElementList.size(); i++) {
                transitionName = transitionElementList.get(i).getAttribute("Name");

                pattern = Pattern.compile("(<=|>=|==|!=|<|>)");
                matcher = pattern.matcher(transitionName);

                if (matcher.find()) {
                    String operation = matcher.group();
                    String[] parts = transitionName.split(Pattern.quote(operation));
                    String value = parts[1].trim();

                    // A branch whose value is exactly "Clarification" or "Reassignment" enables
                    // that option and passes its transition id; if several match, the last one
                    // wins. Unmatched options stay empty strings.
                    if ("Clarification".equals(value)) {
                        enabledClarify = "true";
                        clarification = transitionElementList.get(i).getAttribute("Id");
                    } else if ("Reassignment".equals(value)) {
                        enabledReassignment = "true";
                        reassignment = transitionElementList.get(i).getAttribute("Id");
                    }
                }
            }

            // Approval stage, so readonly = true 
            json = AppUtil.readPluginResource(aiDesigner.this.getClass().getName(), "/resources/generator/ai/approval.json", new String[]{readonly, enabledClarify, clarification, enabledReassignment, reassignment, approved, approved, rejected, rejected}, true, null);

        } else {
            // The match ignores case, so an id "Clarification" also gets an empty readonly value.
            if (activityId.equalsIgnoreCase("clarification")) {
                readonly = "";
            }

            json = AppUtil.readPluginResource(aiDesigner.this.getClass().getName(), "/resources/generator/ai/activity.json", new String[]{readonly}, true, null);
        }

        addGenerated("Process Enhancement", processId + "::" + activityId, json);
        // Also records which form this activity uses, through findFormId on the connected form
        // name.
        prepareProcessFormMapping(processId, activityId, connectedForm);
    }

    public void prepareProcessFormMapping(String processId, String id, String form) {
        // When no form was recorded for the name, the slug of the name is used as the form id.
        String formId = findFormId(form);
        addGenerated("Process Form", processId + "::" + id, formId);
    }

// *** for WS ***
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only admins may use any action; others get 401 and nothing else runs.
        boolean isAdmin = WorkflowUtil.isCurrentUserInRole("ROLE_ADMIN");
        if (!isAdmin) {
            response.sendError(401);
            return;
        }

        // Loads the session's document before every action, including those that do not use it.
        findWorkflowCollection(request.getParameter("user_id"), request.getParameter("session_id"));

        // Validate and sanitize user input
        String action = org.prinevik.commons.util.SecurityUtil.validateStringInput(request.getParameter("_a"));

        // Most actions require POST; script, previewXpdl and previewForm accept any method, and an
        // unmatched action writes nothing.
        if ("script".equals(action)) {
            handleScript(request, response);
        } else if ("saveCurrentAiService".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            configurationPage.saveCurrentAiService(request, response);
        } else if ("saveApiServerConfig".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            configurationPage.saveApiServerConfig(request, response);
        } else if ("previewXpdl".equals(action)) {
            generationPage.previewXpdl(request, response);
        } else if ("previewForm".equals(action)) {
            generationPage.previewForm(request, response);
        } else if ("retrieveNewAiServiceFormFields".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            configurationPage.retrieveNewAiServiceFormFields(request, response);
        } else if ("createNewAiService".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            configurationPage.createNewAiService(request, response);
        } else if ("revokeMyAiService".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            configurationPage.revokeMyAiService(request, response);
        } else if ("workflowDesign".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            try {
                // On failure a 500 is sent only if the helper has not already committed the
                // response.
                workflowDocument = generationPage.workflowDesign(request, response, workflowDocument);
                saveWorkflowCollection(workflowDocument);
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "workflowDesign error");
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        } else if ("addFormDesign".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            // Form design actions return the changed document, which replaces the field and is
            // saved at once.
            workflowDocument = addFormDesign.addFormDesign(request, response, workflowDocument);
            saveWorkflowCollection(workflowDocument);
        } else if ("replaceFormDesign".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            workflowDocument = replaceRemoveFormDesign.replaceFormDesign(request, response, workflowDocument);
            saveWorkflowCollection(workflowDocument);
        } else if ("removeFormDesign".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            workflowDocument = replaceRemoveFormDesign.removeFormDesign(request, response, workflowDocument);
            saveWorkflowCollection(workflowDocument);
        } else if ("query_enhancer".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            // The query enhancer receives the document, but nothing is saved afterwards.
            queryPreprocess.queryEnhancer(request, response, workflowDocument);
        } else if ("pii_analyser".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            queryPreprocess.piiAnalyser(request, response);
        } else if ("editMyAiService".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            configurationPage.editMyAiService(request, response);
        } else if ("validateApiServerUrl".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            configurationPage.validateApiServerUrl(request, response);
        } else if ("validateApiServerKey".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            configurationPage.validateApiServerKey(request, response);
        } else if ("updateMyPiiMaskingRules".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            configurationPage.updateMyPiiMaskingRules(request, response);
        } else if ("getAppIds".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            try {
                getAppIds(request, response);
            } catch (IOException | InterruptedException e) {}
        } else if ("getAppVersions".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            try {
                getAppVersions(request, response);
            } catch (IOException | InterruptedException e) {}
        } else if ("getAppData".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            try {
                getAppData(request, response);
            } catch (IOException | InterruptedException e) {}
        } else if ("prinevikFormToForms".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            try {
                // The returned document replaces the field and is saved.
                workflowDocument = prinevikFormToForms(request, response, workflowDocument);
                saveWorkflowCollection(workflowDocument);
            } catch (IOException | InterruptedException e) {}
        } else if ("xpdlToYaml".equals(action) && "POST".equalsIgnoreCase(request.getMethod())) {
            try {
                workflowDocument = xpdlToYaml(request, response, workflowDocument);
                saveWorkflowCollection(workflowDocument);
            } catch (IOException | InterruptedException e) {}
        }

    }

    /**
     * Posts the XPDL text and the current document to the configured API server's xpdl_to_yaml
     * endpoint and relays the raw response body to the client. It returns the server's
     * workflow_document, or an empty object when the response has none.
     */
    public JSONObject xpdlToYaml(HttpServletRequest request, HttpServletResponse response, JSONObject workflowDocument) throws IOException, InterruptedException {
        // Retrieve configuration for URL and Key
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        String settingValue = setupManager.getSettingValue(MY_AI_SERVICES);
        JSONObject settingValueDecrypted = new JSONObject(StringUtil.decryptContent(settingValue));
        JSONObject properties = settingValueDecrypted.getJSONObject("properties");

        // The API server setting is stored encrypted; once decrypted, its properties must hold
        // apiServerUrl and apiServerKey, or getString throws JSONException.
        settingValue = setupManager.getSettingValue(API_SERVER_CONFIG);
        settingValueDecrypted = new JSONObject(StringUtil.decryptContent(settingValue));
        properties = settingValueDecrypted.getJSONObject("properties");

        String apiServerUrl = properties.getString("apiServerUrl");
        String apiServerKey = properties.getString("apiServerKey");

        // Create HTTP client
        HttpClient client = HttpClient.newBuilder().build();

        // Create JSON request body
        JSONObject requestBodyJson = new JSONObject();
        // Request parameters are passed through as given; a missing parameter gives null, which
        // JSONObject.put leaves out of the body.
        requestBodyJson.put("user_id", request.getParameter("user_id"));
        requestBodyJson.put("session_id", request.getParameter("session_id"));
        requestBodyJson.put("xpdl_string", request.getParameter("xpdl_string"));

        // Prepare workflow document
        workflowDocument.put("llm_model_class", "OpenAI");
        workflowDocument.put("llm_model_name", "gpt-4o");
        workflowDocument.put("query", "");
        // The model class, model name and an empty query are written into the caller's document
        // itself before it is sent.
        requestBodyJson.put("workflow_document", workflowDocument);

        // The endpoint is apiServerUrl followed by /api/v1/xpdl_to_yaml, and the stored key is
        // sent as the Authorization header.
        String requestBody = requestBodyJson.toString();

        // Create HTTP request
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .uri(URI.create(apiServerUrl + "/api/v1/" + "xpdl_to_yaml"))
                .header("accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", apiServerKey)
                .build();

        // Send the request and get the response
        HttpResponse<String> httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());

        // Process the response
        JSONObject httpResponseBody = new JSONObject(httpResponse.body());
        // The body must be JSON with a "data" object, or a JSONException is thrown before anything
        // is written to the client.
        JSONObject httpResponseBodyData = httpResponseBody.getJSONObject("data");
        JSONObject newWorkflowDocument = httpResponseBodyData.optJSONObject("workflow_document");
        if (newWorkflowDocument == null) {
            newWorkflowDocument = new JSONObject();
        }

        // Prepare response to the client
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // The client receives the server's body unchanged, not the extracted document.
        try (PrintWriter out = response.getWriter()) {
            out.print(httpResponse.body());
            out.flush();
        }

        return newWorkflowDocument;

    }

    /**
     * Same flow as xpdlToYaml but posts the form JSON text to the prinevik_form_to_forms endpoint.
     */
    public JSONObject prinevikFormToForms(HttpServletRequest request, HttpServletResponse response, JSONObject workflowDocument) throws IOException, InterruptedException {
        // Retrieve configuration for URL and Key
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        String settingValue = setupManager.getSettingValue(MY_AI_SERVICES);
        JSONObject settingValueDecrypted = new JSONObject(StringUtil.decryptContent(settingValue));
        JSONObject properties = settingValueDecrypted.getJSONObject("properties");

        settingValue = setupManager.getSettingValue(API_SERVER_CONFIG);
        settingValueDecrypted = new JSONObject(StringUtil.decryptContent(settingValue));
        properties = settingValueDecrypted.getJSONObject("properties");

        String apiServerUrl = properties.getString("apiServerUrl");
        String apiServerKey = properties.getString("apiServerKey");

        // Create HTTP client
        HttpClient client = HttpClient.newBuilder().build();

        // Create JSON request body
        JSONObject requestBodyJson = new JSONObject();
        requestBodyJson.put("user_id", request.getParameter("user_id"));
        requestBodyJson.put("session_id", request.getParameter("session_id"));
        // The form JSON text goes under json_string; the rest of the body matches xpdlToYaml.
        requestBodyJson.put("json_string", request.getParameter("json_string"));

        // Prepare workflow document
        workflowDocument.put("llm_model_class", "OpenAI");
        workflowDocument.put("llm_model_name", "gpt-4o");
        workflowDocument.put("query", "");
        requestBodyJson.put("workflow_document", workflowDocument);

        // Sent to apiServerUrl followed by /api/v1/ and the form-to-forms endpoint name, with the
        // same headers as xpdlToYaml.
        String requestBody = requestBodyJson.toString();

        // Create HTTP request
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .uri(URI.create(apiServerUrl + "/api/v1/" + "prinevik_form_to_forms"))
                .header("accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", apiServerKey)
                .build();

        // Send the request and get the response
        HttpResponse<String> httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());

        // Process the response
        JSONObject httpResponseBody = new JSONObject(httpResponse.body());
        JSONObject httpResponseBodyData = httpResponseBody.getJSONObject("data");
        JSONObject newWorkflowDocument = httpResponseBodyData.optJSONObject("workflow_document");
        if (newWorkflowDocument == null) {
            newWorkflowDocument = new JSONObject();
        }

        // Prepare response to the client
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.print(httpResponse.body());
            out.flush();
        }

        return newWorkflowDocument;

    }

    /**
     * Maps the id "runProcess", used for the start form mapping, back to "start", the marker
     * generateFormsAndLists looks for; other ids pass through unchanged.
     */
    public static String getActivityId(String activityId) {
        if (activityId.equals("runProcess")) {
            activityId = "start";
        }
        return activityId;
    }

    /**
     * Exports an existing app in the shape createAppDefinition consumes: "xpdl" holds the package
     * XPDL and "json" maps each form id to its form JSON, activity ids and an empty list. Activity
     * ids come from the package's activity-form mappings, with the start form shown as "start".
     */
    public void getAppData(HttpServletRequest request, HttpServletResponse response) throws IOException, InterruptedException {
        // Retrieve AppDefinition
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        AppDefinition appDef = appService.getAppDefinition(request.getParameter("_appId"), request.getParameter("_appVersion"));
        // get xpdl for process workflow if available

        WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        PackageDefinition packageDef = appDef.getPackageDefinition();
        String processXpdl = null;

        JSONArray activityArray = new JSONArray();

        // Apps without a package export an empty xpdl and no activity mappings.
        if (packageDef != null) {

            byte[] content = workflowManager.getPackageContent(packageDef.getId(), packageDef.getVersion().toString());
            if (content != null) {
                // When content is null processXpdl stays null, and JSONObject.put with a null
                // value leaves "xpdl" out of the response.
                processXpdl = new String(content, "UTF-8");
            }

            // get package activity form mapping
            Map<String, PackageActivityForm> packageActivityFormMap = packageDef.getPackageActivityFormMap();
            // Map keys are ignored; each mapping yields one entry of activity id and form id.
            for (Map.Entry<String, PackageActivityForm> entry : packageActivityFormMap.entrySet()) {
                PackageActivityForm form = entry.getValue();
                JSONObject activity = new JSONObject();

                activity.put("activity_id", getActivityId(form.getActivityDefId()));
                activity.put("form_id", form.getFormId());

                activityArray.put(activity);
            }

        } else {
            processXpdl = "";
        }

        // Collect form JSON objects
        Collection<FormDefinition> formDefList = appDef.getFormDefinitionList();
        JSONObject formJson = new JSONObject();
        if (formDefList != null) {

            for (FormDefinition formDef : formDefList) {

                JSONObject innerFormJson = new JSONObject();
                innerFormJson.put("form", new JSONObject(formDef.getJson()));
                // Activities mapped to this form, including "start" for the run-process form.
                innerFormJson.put("activity_names", (activityArray.isEmpty()) ? new JSONArray() : getActivityIdsByFormId(activityArray, formDef.getId()));
                innerFormJson.put("list", new ArrayList<>());

                // Keyed by form id, so the form id takes the place of the form name when the
                // export is fed back in.
                formJson.put(formDef.getId(), innerFormJson);
            }

        } else {
            formJson = new JSONObject();
        }

        // Prepare final JSON response
        JSONObject appData = new JSONObject();
        appData.put("xpdl", processXpdl);
        appData.put("json", formJson);

        // Set response to client
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.print(appData.toString());
            out.flush();
        }
    }

    /**
     * Upper-cases the first word character after each word boundary. "_" is a word character, so
     * "leave request_form" becomes "Leave Request_form".
     */
    public static String toTitleCase(String str) {
        Pattern p = Pattern.compile("\\b\\w");
        Matcher m = p.matcher(str);

        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, m.group().toUpperCase());
        }
        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * Collects the activity_id of every entry whose form_id equals formId, in array order; each
     * entry must hold both keys as strings.
     */
    public static List<String> getActivityIdsByFormId(JSONArray jsonArray, String formId) {
        List<String> activityNames = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject activity = jsonArray.getJSONObject(i);
            String form_id = activity.getString("form_id");
            if (form_id.equals(formId)) {
                activityNames.add(activity.getString("activity_id"));
            }
        }
        return activityNames;
    }

    public void getAppIds(HttpServletRequest request, HttpServletResponse response) throws IOException, InterruptedException {
        // Retrieve AppDefinitions
        AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
        // Latest version of every app, with no filters, written as a JSON array of app ids.
        Collection<AppDefinition> appDefinitionList = appDefinitionDao.findLatestVersions(null, null, null, null, null, null, null);

        List<String> idList = new ArrayList<>();
        for (AppDefinition appDefinition : appDefinitionList) {
            idList.add(appDefinition.getId());
        }

        JSONArray jsonArray = new JSONArray(idList);

        // Prepare response to the client
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.print(jsonArray.toString());
            out.flush();
        }
    }

    public void getAppVersions(HttpServletRequest request, HttpServletResponse response) throws IOException, InterruptedException {
        // Retrieve AppDefinitionList
        AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
        // All versions of the app named by _appId, written as a JSON array of numbers.
        Collection<AppDefinition> appDefList = appDefinitionDao.findVersions(request.getParameter("_appId"), null, null, null, null);

        List<Long> versionList = new ArrayList<>();
        for (AppDefinition appDefinition : appDefList) {
            versionList.add(appDefinition.getVersion());
        }

        JSONArray jsonArray = new JSONArray(versionList);

        // Prepare response to the client
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.print(jsonArray.toString());
            out.flush();
        }
    }

    /**
     * Writes the front-end script. Each of the four settings is loaded, or created with an empty
     * default and saved when missing, then /script.js is rendered with the feature resources and
     * the four setting values.
     */
    public void handleScript(HttpServletRequest request, HttpServletResponse response) throws IOException {

        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");

        // CURRENT_AI_SERVICE
        String currentAiServiceString = null;
        Setting setting = setupManager.getSettingByProperty(CURRENT_AI_SERVICE);
        if (setting != null) {
            // Stored values go through propertiesJsonLoadProcessing; a newly created default is
            // passed on as its literal text.
            currentAiServiceString = PropertyUtil.propertiesJsonLoadProcessing(setting.getValue());
        } else {
            setting = new Setting();
            setting.setProperty(CURRENT_AI_SERVICE);
            currentAiServiceString = "{\"className\": \"\", \"properties\": {\"aiService\": \"\"}}";
            JSONObject currentAiServiceObject = new JSONObject(currentAiServiceString);
            setting.setValue(currentAiServiceObject.toString());
            setupManager.saveSetting(setting);
        }

        // MY_AI_SERVICES
        String myAiServicesString = null;
        setting = setupManager.getSettingByProperty(MY_AI_SERVICES);
        if (setting != null) {
            myAiServicesString = PropertyUtil.propertiesJsonLoadProcessing(setting.getValue());
        } else {
            setting = new Setting();
            setting.setProperty(MY_AI_SERVICES);
            myAiServicesString = "{\"className\": \"\", \"properties\": {\"myAiServices\": []}}";
            JSONObject myAiServicesObject = new JSONObject(myAiServicesString);
            setting.setValue(myAiServicesObject.toString());
            setupManager.saveSetting(setting);
        }

        // API_SERVER_CONFIG
        String apiServerConfigString = null;
        setting = setupManager.getSettingByProperty(API_SERVER_CONFIG);
        if (setting != null) {
            apiServerConfigString = PropertyUtil.propertiesJsonLoadProcessing(setting.getValue());
        } else {
            setting = new Setting();
            setting.setProperty(API_SERVER_CONFIG);
            apiServerConfigString = "{\"className\": \"\", \"properties\": {\"apiServerUrl\": \"\", \"apiServerKey\": \"\"}}";
            JSONObject apiServerConfigObject = new JSONObject(apiServerConfigString);
            setting.setValue(apiServerConfigObject.toString());
            setupManager.saveSetting(setting);
        }

        // MY_PII_MASKING_RULES_CONFIG
        String myPiiMaskingRulesConfigString = null;
        setting = setupManager.getSettingByProperty(MY_PII_MASKING_RULES_CONFIG);
        if (setting != null) {
            myPiiMaskingRulesConfigString = PropertyUtil.propertiesJsonLoadProcessing(setting.getValue());
        } else {
            setting = new Setting();
            setting.setProperty(MY_PII_MASKING_RULES_CONFIG);
            myPiiMaskingRulesConfigString = "{\"className\": \"\", \"properties\": {\"myPiiMaskingRules\": []}}";
            JSONObject myPiiMaskingRulesConfigObject = new JSONObject(myPiiMaskingRulesConfigString);
            setting.setValue(myPiiMaskingRulesConfigObject.toString());
            setupManager.saveSetting(setting);
        }

        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

        JSONObject resources = new JSONObject();
        // One resource block per feature helper, keyed by helper name.
        resources.put("Global", global.getResources(pluginManager, aiDesigner.this.getClass().getName()));
        resources.put("Launcher", launcher.getResources(pluginManager, aiDesigner.this.getClass().getName()));
        resources.put("AddFormDesign", addFormDesign.getResources(pluginManager, aiDesigner.this.getClass().getName()));
        resources.put("ReplaceRemoveFormDesign", replaceRemoveFormDesign.getResources(pluginManager, aiDesigner.this.getClass().getName()));
        resources.put("AiServiceQuickSwitch", aiServiceQuickSwitch.getResources(pluginManager, aiDesigner.this.getClass().getName()));
        resources.put("RestartProgress", restartProgress.getResources(pluginManager, aiDesigner.this.getClass().getName()));
        resources.put("QueryPreprocess", queryPreprocess.getResources(pluginManager, aiDesigner.this.getClass().getName()));
        resources.put("ConfigurationPage", configurationPage.getResources(pluginManager, aiDesigner.this.getClass().getName()));
        resources.put("EditQuery", editQuery.getResources(pluginManager, aiDesigner.this.getClass().getName()));
        resources.put("GenerationPage", generationPage.getResources(pluginManager, aiDesigner.this.getClass().getName()));

        // The five values fill the template's placeholders in this order, so the order must match
        // script.js.
        String script = AppUtil.readPluginResource(
                getClassName(), 
                "/script.js", 
                new Object[]{resources.toString(), currentAiServiceString, myAiServicesString, apiServerConfigString, myPiiMaskingRulesConfigString}, 
                false, 
                "message/ai/aiDesigner"
        );

        // Written without setting a content type.
        response.getWriter().write(script);
    }

    /**
     * Logs the message and, when json is non-empty, the json between separator lines; with isDebug
     * false it does nothing.
     */
    protected void debug(String message, String json) {
        if (isDebug) {
            LogUtil.info(getClassName(), message);
            if (json != null && !json.isEmpty()) {
                LogUtil.info(getClassName(), "-------------------------------------------------");
                LogUtil.info(getClassName(), json);
                LogUtil.info(getClassName(), "-------------------------------------------------");
            }
        }
    }

}
