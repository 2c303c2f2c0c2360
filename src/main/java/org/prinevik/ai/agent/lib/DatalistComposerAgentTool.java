package org.prinevik.ai.agent.lib;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Function.ParameterType;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.prinevik.ai.agent.model.StoreToFormSchemaEnricher;
import org.prinevik.apps.form.lib.DatePicker;
import org.prinevik.commons.util.StringUtil;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.plugin.base.PluginManager;
import java.util.Comparator;
/**
 * Agent tool for composing datalists: exposes the functions that create a datalist,
 * add columns, filters, formatters, joins and actions, and edit its elements.
 */

public class DatalistComposerAgentTool extends AgentToolAbstract {

    // ─────────────────────────────────────────────────────────────────
    //  Thread-local state
    // ─────────────────────────────────────────────────────────────────
    public static final ThreadLocal<JSONObject> APP_CONTEXT = new ThreadLocal<JSONObject>();
    /**
     * Static and shared by every instance, so each thread sees only its own value. A value stays
     * set until removed, and pooled threads keep it into their next task.
     */
    public static final ThreadLocal<JSONObject> PALETTE_ELEMENTS = new ThreadLocal<JSONObject>();
    /**
     * Per-thread like APP_CONTEXT; a value set for one request is not visible to calls made on
     * other threads.
     */
    public static final ThreadLocal<JSONObject> CURRENT_DATALIST = new ThreadLocal<JSONObject>();
    /**
     * Per-thread like the holders above. Because isParallelSafe() returns false, calls to this
     * tool are not run in parallel, so they do not overlap on one thread's holders.
     */
    public static final ThreadLocal<JSONObject> RESULT_HOLDER = new ThreadLocal<JSONObject>();

    // ─────────────────────────────────────────────────────────────────
    //  Constants
    // ─────────────────────────────────────────────────────────────────

    private static final String DEFAULT_DATE_STORAGE_FORMAT = "yyyy-MM-dd";
    /**
     * Pattern letters are case-sensitive: "HH" is the 24-hour clock and "mm" is minutes, while
     * "MM" in the date format is the month.
     */
    private static final String DEFAULT_TIME_STORAGE_FORMAT = "HH:mm:ss";

    // Plugin class names
    private static final String DATE_FORMATTER_CLASS = "org.prinevik.plugin.enterprise.DateFormatter";
    /**
     * These plugins are named by string, not by class literal, so they need not be on the compile
     * classpath. A rename of the plugin class is not caught by the compiler. Package-private, so
     * other classes in this package can read these.
     */
    static final String FULL_TEXT_SEARCH_CLASS = "org.prinevik.FullTextSearch";
    static final String TEXT_FILTER_CLASS = "org.prinevik.apps.datalist.lib.TextFieldDataListFilterType";
    static final String HYPERLINK_ACTION_CLASS = "org.prinevik.apps.datalist.lib.HyperlinkDataListAction";
    static final String FORM_BINDER_CLASS = "org.prinevik.apps.datalist.lib.FormRowDataListBinder";
    static final String ADVANCED_FORM_BINDER_CLASS = "org.prinevik.plugin.enterprise.AdvancedFormRowDataListBinder";

    // BeanShell script that renders a value as an HTML-escaped mailto link
    static final String EMAIL_LINK_SCRIPT = "if (value == null || value.toString().trim().isEmpty()) { return \"\"; }\nString address = value.toString().trim();\nString safe = org.prinevik.commons.util.StringUtil.escapeString(address, org.prinevik.commons.util.StringUtil.TYPE_HTML, null);\nreturn \"<a href=\\\"mailto:\" + safe + \"\\\">\" + safe + \"</a>\";";

    // ─────────────────────────────────────────────────────────────────
    //  Plugin metadata
    // ─────────────────────────────────────────────────────────────────

    @Override
    public String getName() { return "DatalistComposerAgentTool"; }

    /**
     * The version is looked up under AgentBuilder's class name, not this tool's, so every tool
     * using that bundle reports the same version string.
     */
    @Override
    public String getVersion() { return AppPluginUtil.getMessage("agentBuilder.version",
            AgentBuilder.class.getName(), "agent/messages/agentPlugins"); }

    /**
     * Returns the runtime class, so a subclass looks up its own label and description keys in
     * getLabel() and getDescription().
     */
    @Override
    public String getClassName() { return this.getClass().getName(); }

    /**
     * The key is built from getName(), e.g. "DatalistComposerAgentTool.label"; changing getName()
     * changes every message key built the same way in this class.
     */
    @Override
    public String getLabel() { return AppPluginUtil.getMessage(getName() + ".label",
            getClassName(), "agent/messages/agentPlugins"); }

    /**
     * Same key scheme as the label, e.g. "DatalistComposerAgentTool.desc".
     */
    public String getDescription() { return AppPluginUtil.getMessage(getName() + ".desc",
            getClassName(), "agent/messages/agentPlugins"); }

    /**
     * An empty JSON array: the tool exposes no configurable properties.
     */
    @Override
    public String getPropertyOptions() { return "[]"; }

    @Override
    public String getIcon() { return "<i class=\"fas fa-table\"></i>"; }

    /** Hidden tool. */
    @Override
    public Boolean isHidden() { return true; }

    /** Sequential only: calls to this tool are not run in parallel. */
    @Override
    public boolean isParallelSafe() { return false; }

    // ─────────────────────────────────────────────────────────────────
    //  Functions
    // ─────────────────────────────────────────────────────────────────

    @Override
    public Functions getFunctions() {
        // A new Functions set is built on every call, and each description is read from the
        // message bundle again each time.
        Functions f = new Functions();

        // 0. Initialise — create and persist a bare datalist skeleton
        Function initDatalist = new Function("init_datalist",
                "Create and persist a new empty datalist skeleton to the database. "
                + "Call this FIRST when the user asks to create a new datalist that does not yet exist. "
                + "Returns the datalistId so subsequent tools can build on it.");
        // init_datalist and the discovery functions below use literal English text rather than
        // bundle keys, so their wording is changed here, not in the messages file.
        initDatalist.addParameter("name", ParameterType.STRING,
                "Human-readable datalist name (required).");
        initDatalist.addParameter("formId", ParameterType.STRING,
                "ID of the form to use as the data source (required).");
        initDatalist.addParameter("description", ParameterType.STRING,
                "Optional description.");
        // What gets registered is the value returned by orchestratorOnly(), not the bare Function.
        f.add(initDatalist.orchestratorOnly());

        // 1. Create enhanced datalist (skeleton + columns)
        Function createDatalist = new Function("create_enhanced_datalist",
                AppPluginUtil.getMessage(getName() + ".create.desc", getClassName(), "agent/messages/agentPlugins"));
        // The ".formId.desc" key is shared by create, add columns, filters, formatters and joins,
        // so editing that message changes the text for all five.
        createDatalist.addParameter("formId", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formId.desc", getClassName(), "agent/messages/agentPlugins"));
        createDatalist.addParameter("datalistName", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".datalistName.desc", getClassName(), "agent/messages/agentPlugins"));
        createDatalist.addParameter("description", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".description.desc", getClassName(), "agent/messages/agentPlugins"));
        createDatalist.addParameter("keyColumns", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".keyColumns.desc", getClassName(), "agent/messages/agentPlugins"));
        // Only here does columnTypes take the extra false argument; add_smart_columns declares the
        // same key without it, so the two declarations are not interchangeable.
        createDatalist.addParameter("columnTypes", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".columnTypes.desc", getClassName(), "agent/messages/agentPlugins"), false);
        f.add(createDatalist);

        // 2. Add smart columns
        Function addColumns = new Function("add_smart_columns",
                AppPluginUtil.getMessage(getName() + ".addColumns.desc", getClassName(), "agent/messages/agentPlugins"));
        // Uses the same bundle keys as create_enhanced_datalist for formId, keyColumns and
        // columnTypes, so their descriptions match.
        addColumns.addParameter("formId", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formId.desc", getClassName(), "agent/messages/agentPlugins"));
        addColumns.addParameter("keyColumns", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".keyColumns.desc", getClassName(), "agent/messages/agentPlugins"));
        addColumns.addParameter("columnTypes", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".columnTypes.desc", getClassName(), "agent/messages/agentPlugins"));
        addColumns.addParameter("excludeFields", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".excludeFields.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(addColumns);

        // 3. Configure filters
        Function configureFilters = new Function("configure_datalist_filters",
                AppPluginUtil.getMessage(getName() + ".filters.desc", getClassName(), "agent/messages/agentPlugins"));
        configureFilters.addParameter("formId", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formId.desc", getClassName(), "agent/messages/agentPlugins"));
        // Of the build functions, only filters take an explicit datalistId; the others pass no
        // datalist id.
        configureFilters.addParameter("datalistId", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".datalistId.desc", getClassName(), "agent/messages/agentPlugins"));
        configureFilters.addParameter("filterConfig", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".filterConfig.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(configureFilters);

        // 4. Add column formatters
        Function addFormatters = new Function("add_column_formatters",
                AppPluginUtil.getMessage(getName() + ".formatters.desc", getClassName(), "agent/messages/agentPlugins"));
        addFormatters.addParameter("formId", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formId.desc", getClassName(), "agent/messages/agentPlugins"));
        addFormatters.addParameter("formatterConfig", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formatterConfig.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(addFormatters);

        // 4b. Granular formatter tools (one per type)
        Function fmtDate = new Function("add_formatter_date",
                AppPluginUtil.getMessage(getName() + ".formatterDate.desc", getClassName(), "agent/messages/agentPlugins"));
        // Every granular formatter shares the ".formatter.columnName.desc" text for its column
        // parameter.
        fmtDate.addParameter("columnName", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formatter.columnName.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtDate.addParameter("dataFormat", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".dateFormat.dataFormat.desc", getClassName(), "agent/messages/agentPlugins"), false);
        fmtDate.addParameter("displayFormat", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".dateFormat.displayFormat.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(fmtDate);

        Function fmtFileLink = new Function("add_formatter_file_link",
                AppPluginUtil.getMessage(getName() + ".formatterFileLink.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtFileLink.addParameter("columnName", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formatter.columnName.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtFileLink.addParameter("formDefId", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".fileLinkFormDefId.desc", getClassName(), "agent/messages/agentPlugins"));
        // The parameter type is STRING, so the two allowed values arrive as the text "true" or
        // "false", not as a boolean.
        fmtFileLink.addParameter("attachment", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".fileLinkAttachment.desc", getClassName(), "agent/messages/agentPlugins"), new String[]{"true","false"}, false, true);
        f.add(fmtFileLink);

        Function fmtEmailLink = new Function("add_formatter_email_link",
                AppPluginUtil.getMessage(getName() + ".formatterEmailLink.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtEmailLink.addParameter("columnName", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formatter.columnName.desc", getClassName(), "agent/messages/agentPlugins"));
        // Takes only columnName; no display options are exposed for the email link.
        f.add(fmtEmailLink);

        Function fmtFont = new Function("add_formatter_font",
                AppPluginUtil.getMessage(getName() + ".formatterFont.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtFont.addParameter("columnName", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formatter.columnName.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtFont.addParameter("size", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".fontFormatter.size.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtFont.addParameter("color", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".fontFormatter.color.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(fmtFont);

        Function fmtImage = new Function("add_formatter_image",
                AppPluginUtil.getMessage(getName() + ".formatterImage.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtImage.addParameter("columnName", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formatter.columnName.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtImage.addParameter("height", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".imageHeight.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtImage.addParameter("width", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".imageWidth.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(fmtImage);

        Function fmtCondition = new Function("add_formatter_condition",
                AppPluginUtil.getMessage(getName() + ".formatterCondition.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtCondition.addParameter("columnName", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formatter.columnName.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtCondition.addParameter("conditions", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".conditionFormatter.conditions.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(fmtCondition);

        // ─ Option / lookup formatters ──────────────────────────────────────────
        // Static options, plus one tool per options binder type, each taking the
        // binder's properties.

        Function fmtStatic = new Function("add_formatter_options_static",
                AppPluginUtil.getMessage(getName() + ".formatterOptionsStatic.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtStatic.addParameter("columnName", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formatter.columnName.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtStatic.addParameter("options", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".staticOptions.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(fmtStatic);

        Function fmtBinderJdbc = new Function("add_formatter_options_binder_jdbc",
                AppPluginUtil.getMessage(getName() + ".formatterOptionsBinder.jdbc.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtBinderJdbc.addParameter("columnName", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formatter.columnName.desc", getClassName(), "agent/messages/agentPlugins"), null, false, true);
        fmtBinderJdbc.addParameter("binderProperties", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".binderProperties.jdbc.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(fmtBinderJdbc);

        Function fmtBinderDatabaseWizard = new Function("add_formatter_options_binder_database_wizard",
                AppPluginUtil.getMessage(getName() + ".formatterOptionsBinder.databaseWizard.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtBinderDatabaseWizard.addParameter("columnName", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formatter.columnName.desc", getClassName(), "agent/messages/agentPlugins"), null, false, true);
        fmtBinderDatabaseWizard.addParameter("binderProperties", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".binderProperties.databaseWizard.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(fmtBinderDatabaseWizard);

        Function fmtBinderForm = new Function("add_formatter_options_binder_form",
                AppPluginUtil.getMessage(getName() + ".formatterOptionsBinder.form.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtBinderForm.addParameter("columnName", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formatter.columnName.desc", getClassName(), "agent/messages/agentPlugins"), null, false, true);
        fmtBinderForm.addParameter("binderProperties", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".binderProperties.form.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(fmtBinderForm);

        // One tool covers four enterprise binders (department/grade/group/organization),
        // differing only by binderClassName + their binder properties.
        String[] orgHierarchyBinderClassNames = {
            "org.prinevik.plugin.enterprise.DepartmentOptionsBinder",
            "org.prinevik.plugin.enterprise.GradeOptionsBinder",
            "org.prinevik.plugin.enterprise.GroupOptionsBinder",
            "org.prinevik.plugin.enterprise.OrganizationOptionsBinder"
        };
        // A new options binder of this kind is added by extending orgHierarchyBinderClassNames;
        // the function itself stays unchanged.
        Function fmtBinderOrgHierarchy = new Function("add_formatter_options_binder_org_hierarchy",
                AppPluginUtil.getMessage(getName() + ".formatterOptionsBinder.orgHierarchy.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtBinderOrgHierarchy.addParameter("columnName", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formatter.columnName.desc", getClassName(), "agent/messages/agentPlugins"), null, false, true);
        // binderClassName is limited to the four names in orgHierarchyBinderClassNames, passed as
        // the allowed values with the same flags as the attachment parameter.
        fmtBinderOrgHierarchy.addParameter("binderClassName", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".binderClassName.orgHierarchy.desc", getClassName(), "agent/messages/agentPlugins"), orgHierarchyBinderClassNames, false, true);
        // The properties text is shared across all four binders, so it has to describe properties
        // valid for whichever class is chosen.
        fmtBinderOrgHierarchy.addParameter("binderProperties", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".binderProperties.orgHierarchy.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(fmtBinderOrgHierarchy);

        Function fmtBinderUser = new Function("add_formatter_options_binder_user",
                AppPluginUtil.getMessage(getName() + ".formatterOptionsBinder.user.desc", getClassName(), "agent/messages/agentPlugins"));
        fmtBinderUser.addParameter("columnName", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formatter.columnName.desc", getClassName(), "agent/messages/agentPlugins"), null, false, true);
        fmtBinderUser.addParameter("binderProperties", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".binderProperties.user.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(fmtBinderUser);

        // 5. Configure table joins
        Function configureJoins = new Function("configure_table_joins",
                AppPluginUtil.getMessage(getName() + ".joins.desc", getClassName(), "agent/messages/agentPlugins"));
        configureJoins.addParameter("formId", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".formId.desc", getClassName(), "agent/messages/agentPlugins"));
        configureJoins.addParameter("joinConfig", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".joinConfig.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(configureJoins);

        // 6. Add datalist actions
        Function addActions = new Function("add_datalist_actions",
                AppPluginUtil.getMessage(getName() + ".actions.desc", getClassName(), "agent/messages/agentPlugins"));
        addActions.addParameter("actionConfig", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".actionConfig.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(addActions);

        // 7. Configure column visibility
        Function configureVisibility = new Function("configure_column_visibility",
                AppPluginUtil.getMessage(getName() + ".visibility.desc", getClassName(), "agent/messages/agentPlugins"));
        configureVisibility.addParameter("visibilityRules", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".visibilityRules.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(configureVisibility);

        // 8. Configure datalist template
        Function configureTemplate = new Function("configure_datalist_template",
                AppPluginUtil.getMessage(getName() + ".template.desc", getClassName(), "agent/messages/agentPlugins"));
        configureTemplate.addParameter("templateType", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".templateType.desc", getClassName(), "agent/messages/agentPlugins"));
        configureTemplate.addParameter("templateConfig", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".templateConfig.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(configureTemplate);

        // ── MUTATION ─────────────────────────────────────────────────────
        // A single operation/target/payload entry point for editing the datalist.
        Function mutateDatalist = new Function("mutate_datalist",
                AppPluginUtil.getMessage(getName() + ".mutate.desc", getClassName(), "agent/messages/agentPlugins"));
        // One function covers all edits; the meaning of the call is set by the combination of
        // operation, target and payload.
        mutateDatalist.addParameter("operation", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".mutate.operation.desc", getClassName(), "agent/messages/agentPlugins"));
        mutateDatalist.addParameter("target", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".mutate.target.desc", getClassName(), "agent/messages/agentPlugins"));
        mutateDatalist.addParameter("payload", ParameterType.STRING,
                AppPluginUtil.getMessage(getName() + ".mutate.payload.desc", getClassName(), "agent/messages/agentPlugins"));
        f.add(mutateDatalist);

        // ── RESOLUTION ───────────────────────────────────────────────────
        // Lists the app's forms and datalists so names can be resolved to ids.
        Function getCtx = new Function("get_datalist_context",
                "Return all forms and datalists in the app. Call before using a formId, when the user references by name, or to find available column names. "
                + "forms[] has {id, name, tableName, columnNames[]}; datalists[] has {id, name}. Never guess IDs.");
        // Declares no parameters; the description tells the model to call it before using any
        // formId and never to guess IDs.
        f.add(getCtx);

        // ── SCHEMA DISCOVERY ─────────────────────────────────────────────
        // Two-tier:
        //
        // 1. get_palette_tools  — compact index of the formatter and filter plugins.
        Function getPalette = new Function("get_palette_tools",
                "Compact index of all datalist formatter and filter plugins. "
                + "Skip for known types (BeanShellFormatter, OptionsValueFormatter, "
                + "TextFieldDataListFilterType, DateDataListFilterType, SelectBoxDataListFilterType). "
                + "Returns simpleName, label, className. "
                + "Call get_element_definition(simpleName) for full property details.");
        // Declares no parameters. The description lists types the model may use without a lookup;
        // keep that list in step with the formatters and filters the other functions already
        // handle.
        f.add(getPalette);

        // 2. get_element_definition  — fetch property definition for a batch of
        //    plugin types in one call. Pass comma-separated simpleNames.
        Function getElDef = new Function("get_element_definition",
                "Full property definition for one or more datalist formatter or filter plugins by simple class name. "
                + "Batch all names in one call. "
                + "Returns definitions[] with propertyOptions; 'name' is the JSON key, 'value' is the default. "
                + "Example: 'beanshellformatter,datedatalistfiltertype'.");
        // The description asks for one batched call with comma-separated names, e.g.
        // 'beanshellformatter,optionsvalueformatter', rather than one call per plugin.
        getElDef.addParameter("simpleNames", ParameterType.STRING,
                "Comma-separated simple class names (case-insensitive). "
                + "Call get_palette_tools() first. Example: 'beanshellformatter,optionsvalueformatter'.");
        f.add(getElDef);

        Function patchEl = new Function("patch_element",
                "Fallback: merge arbitrary properties into any datalist element. "
                + "Use when a skill specifies properties not covered by other tools, or when the user asks "
                + "for a property change not handled elsewhere.");
        // The text states that unknown top-level datalist keys are refused and that this is never
        // used to add a column; columns go through the column functions.
        patchEl.addParameter("elementType", ParameterType.STRING,
                "'column', 'filter', 'action', 'row_action', or 'datalist' "
                + "(top-level properties the List Builder defines; unknown keys are refused). "
                + "Never use it to add a column.");
        // A field name alone is ambiguous when two columns read the same field, so the column id
        // is asked for in that case. For 'datalist' the value is left empty.
        patchEl.addParameter("elementId", ParameterType.STRING,
                "For columns: field name (e.g. 'product_name'), or column id when two columns read the same field. For filters/actions: their id. Empty for 'datalist' type.");
        // Properties are merged into the element, not replaced: keys not listed keep their current
        // values.
        patchEl.addParameter("properties", ParameterType.STRING,
                "JSON key-value pairs to merge. "
                + "Example: {\"sortable\":\"true\",\"label\":\"Product\"}");
        f.add(patchEl);

        // The registration order above is the order in which the functions are held in the set.
        return f;
    }



    @Override
    public String getInfoTemplate() {
        String namelabel = AppPluginUtil.getMessage("beanshelltool.name", getClassName(), "agent/messages/agentPlugins");
        String desclabel = AppPluginUtil.getMessage("beanshelltool.description", getClassName(), "agent/messages/agentPlugins");
        String descValue = AppPluginUtil.getMessage(getName() + ".tool.desc", getClassName(), "agent/messages/agentPlugins");

        return "<div>" +
            "<dl><dt>" + namelabel + "</dt><dd>DatalistComposerAgentTool</dd>" +
            "<dt>" + desclabel + "</dt><dd>" + descValue + "</dd></dl>" +
            "</div>";
    }

    /**
     * The composer's current datalist lives in the {@code currentDatalist}
     * inter-agent property. The dispatcher snapshots it before each tool call
     * and restores it on refusal.
     */
    @Override
    public String execute(AgentLLM llm, LLMConfig llmConfig, ToolExecution functionCall) throws AgentException {
        // Captured before the tool runs, because init_datalist and the other handlers overwrite
        // currentDatalist. The refusal callback needs the value from before this call to put it
        // back.
        Object storedDatalist = getProperty("currentDatalist");
        return ComposerPluginPolicy.guardToolCall(
                () -> executeFunction(functionCall),
                refusal -> setProperty("currentDatalist", storedDatalist),
                CURRENT_DATALIST, RESULT_HOLDER);
    }

    private String executeFunction(ToolExecution functionCall) throws AgentException {
        String functionName = functionCall.getName();
        JSONObject arguments = functionCall.getArguments();
        LogUtil.debug(getClass().getName(), "[DL-DEBUG] \u25b6 TOOL CALLED: " + functionName + " | args=" + arguments);
        try {
            String result;
            switch (functionName) {
                case "init_datalist":
                    result = fnInitDatalist(arguments);
                    break;
                case "create_enhanced_datalist":
                    result = createEnhancedDatalist(arguments);
                    break;
                case "add_smart_columns":
                    result = addSmartColumns(arguments);
                    break;
                case "configure_datalist_filters":
                    result = configureDatalistFilters(arguments);
                    break;
                case "add_column_formatters":
                    result = addColumnFormatters(arguments);
                    break;
                case "add_formatter_date":
                    result = addFormatterDate(arguments);
                    break;
                case "add_formatter_file_link":
                    result = addFormatterFileLink(arguments);
                    break;
                case "add_formatter_email_link":
                    result = addFormatterEmailLink(arguments);
                    break;
                case "add_formatter_font":
                    result = addFormatterFont(arguments);
                    break;
                case "add_formatter_image":
                    result = addFormatterImage(arguments);
                    break;
                case "add_formatter_condition":
                    result = addFormatterCondition(arguments);
                    break;
                case "add_formatter_options_static":
                    result = addFormatterOptionsStatic(arguments);
                    break;
                case "add_formatter_options_binder_beanshell":
                    result = ComposerPluginPolicy.checkPluginClass("org.prinevik.apps.form.lib.BeanShellFormBinder");
                    break;
                case "add_formatter_options_binder_jdbc":
                    result = addFormatterJdbcBinder(arguments);
                    break;
                case "add_formatter_options_binder_database_wizard":
                    result = addFormatterDatabaseWizardBinder(arguments);
                    break;
                case "add_formatter_options_binder_form":
                    result = addFormatterFormBinder(arguments);
                    break;
                case "add_formatter_options_binder_org_hierarchy":
                    result = addFormatterOrgHierarchyBinder(arguments);
                    break;
                case "add_formatter_options_binder_user":
                    result = addFormatterUserBinder(arguments);
                    break;
                case "configure_table_joins":
                    result = configureTableJoins(arguments);
                    break;
                case "add_datalist_actions":
                    result = addDatalistActions(arguments);
                    break;
                case "configure_column_visibility":
                    result = configureColumnVisibility(arguments);
                    break;
                case "configure_datalist_template":
                    result = configureDatalistTemplate(arguments);
                    break;
                case "mutate_datalist":
                    result = mutateDatalist(arguments);
                    break;
                case "patch_element":
                    result = fnPatchElement(arguments);
                    break;
                case "get_datalist_context":
                    result = execGetDatalistContext();
                    break;
                case "get_palette_tools":
                    result = execGetPaletteTools();
                    break;
                case "get_element_definition":
                    result = execGetElementDefinition(arguments);
                    break;
                default:
                    // An unknown name returns a result item instead of throwing, so the model gets
                    // a readable reply.
                    result = createResultItem("Unknown function: " + functionName);
                    break;
            }
            // RESULT_HOLDER is per thread and may be unset, so it is null-checked before its id is
            // read.
            LogUtil.debug(getClass().getName(), "[DL-DEBUG] \u25c0 TOOL RESULT: " + functionName +
                " | ack=" + result +
                " | RESULT_HOLDER=" + (RESULT_HOLDER.get() != null ? "SET (id=" + RESULT_HOLDER.get().optString("id","?") + ")" : "NULL"));
            return result;
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error executing datalist composer tool");
            throw new AgentException("Error executing datalist composer tool: " + e.getMessage());
        }
    }

    /**
     * Phase 1: creates a minimal datalist SKELETON (name + description + formId binding) and pins
     * it in CURRENT_DATALIST so that every subsequent composer call has a valid datalistId to work
     * with. Columns are intentionally NOT added here — {@code add_smart_columns} does that after.
     */
    private String fnInitDatalist(JSONObject args) throws AgentException {
        String name = args.optString("name", "New Datalist");
        String formId = args.optString("formId", "");
        String description = args.optString("description", "");

        String appId = getPropertyString("appId");
        String appVersion = getPropertyString("appVersion");

        try {
            AppDefinitionDao appDefDao = (AppDefinitionDao) AppUtil.getApplicationContext()
                    .getBean("appDefinitionDao");
            AppDefinition appDef = appDefDao.loadVersion(appId,
                    Long.parseLong(appVersion != null && !appVersion.isEmpty() ? appVersion : "1"));
            if (appDef == null) {
                throw new AgentException("App not found: appId=" + appId);
            }

            DatalistDefinitionDao datalistDao = (DatalistDefinitionDao) AppUtil.getApplicationContext()
                    .getBean("datalistDefinitionDao");

            // Lower-cases the name, turns each non-alphanumeric character into "_", collapses runs
            // of "_" and trims them from both ends. Example: "Customer Orders!" becomes
            // "customer_orders__", then "customer_orders_", then "customer_orders".
            String baseId = name.toLowerCase().replaceAll("[^a-z0-9]", "_").replaceAll("_+", "_").replaceAll("^_|_$", "");
            // A name with no ASCII letters or digits (e.g. "!!!") reduces to an empty string, so
            // the fixed base "datalist" is used instead.
            if (baseId.isEmpty()) baseId = "datalist";
            String datalistId = baseId;
            int suffix = 2;
            // Probes the app until an unused id turns up. If "orders" is taken it tries
            // "orders_2", then "orders_3", and so on. Suffix 1 is never produced.
            while (datalistDao.loadById(datalistId, appDef) != null) {
                datalistId = baseId + "_" + suffix++;
            }

            // Build a minimal skeleton: bound to the form, but with an EMPTY columns array —
            // add_smart_columns fills in the columns after this call.
            JSONObject dlJson = new JSONObject();
            dlJson.put("id", datalistId);
            dlJson.put("name", name);
            dlJson.put("description", description);
            // The same defaults are written by create_enhanced_datalist, so both entry points
            // start from identical list settings.
            dlJson.put("pageSize", 0);
            dlJson.put("showPageSizeSelector", "true");
            dlJson.put("pageSizeSelectorOptions", "10,20,30,40,50,100");
            dlJson.put("buttonPosition", "bothLeft");
            dlJson.put("checkboxPosition", "left");
            dlJson.put("orderBy", "");
            dlJson.put("order", "");
            dlJson.put("useSession", "false");

            // Binder bound to the target form
            JSONObject binder = new JSONObject();
            // The skeleton uses the plain form binder. create_enhanced_datalist writes the
            // advanced binder over it when it reuses this id.
            binder.put("className", "org.prinevik.apps.datalist.lib.FormRowDataListBinder");
            JSONObject binderProps = new JSONObject();
            binderProps.put("formDefId", formId);
            binder.put("properties", binderProps);
            dlJson.put("binder", binder);

            // Filters, actions and row actions also start empty, so later tools can append to
            // arrays that always exist.
            dlJson.put("columns", new JSONArray()); // empty — filled by add_smart_columns
            dlJson.put("filters", new JSONArray());
            dlJson.put("actions", new JSONArray());
            dlJson.put("rowActions", new JSONArray());

            JSONObject template = new JSONObject();
            template.put("className", "");
            template.put("properties", new JSONObject());
            dlJson.put("template", template);

            DatalistDefinition dlDef = new DatalistDefinition();
            dlDef.setId(datalistId);
            dlDef.setName(name);
            dlDef.setJson(dlJson.toString());
            dlDef.setAppDefinition(appDef);
            // The definition row is added before the property and thread-local are set. If add()
            // throws, the previous current datalist stays in place.
            datalistDao.add(dlDef);

            // Both copies hold the same JSON: the property as a string and the thread-local as the
            // live object.
            setProperty("currentDatalist", dlJson.toString());
            CURRENT_DATALIST.set(dlJson);

            LogUtil.info(getClass().getName(), "init_datalist: created id=" + datalistId + " in app=" + appId);

            JSONObject resp = new JSONObject();
            resp.put("status", "ok");
            resp.put("datalistId", datalistId);
            resp.put("message", "Datalist '" + name + "' created with id: " + datalistId
                + " bound to form: " + formId + ". Now add columns using add_smart_columns.");
            return resp.toString();

        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "init_datalist failed");
            throw new AgentException("init_datalist failed: " + e.getMessage());
        }
    }

    private String createEnhancedDatalist(JSONObject args) throws AgentException {
        String formId = args.optString("formId");
        String datalistName = args.optString("datalistName");
        String description = args.optString("description", "");
        JSONArray keyColumns = parseArrayArg(args, "keyColumns");
        JSONObject columnTypeHints = parseColumnTypeHints(args);

        if (formId == null || formId.isEmpty()) {
            return createErrorResult("formId is required");
        }
        if (datalistName == null || datalistName.isEmpty()) {
            return createErrorResult("datalistName is required");
        }

        try {
            // Analyze form fields
            List<String> columns = analyzeFormFields(formId, keyColumns);
            if (columns.isEmpty()) {
                // Tell the model exactly which requested columns were rejected.
                return createErrorResult(invalidColumnsMessage(formId, lastDroppedColumns()));
            }

            // Create datalist structure
            JSONObject datalist = new JSONObject();

            // Reuse the ID of the current datalist (e.g. the skeleton created by fnInitDatalist).
            // Fall back to generating a fresh ID only if no current datalist exists.
            JSONObject existingDatalist = retrieveDatalist();
            String existingId = existingDatalist != null ? existingDatalist.optString("id", "") : "";
            // Reusing the current id lets this call overwrite the skeleton from init_datalist
            // instead of creating a second datalist. Columns, filters and row actions are rebuilt
            // wholesale, not merged.
            String datalistId = existingId.isEmpty() ? generateDatalistId(datalistName) : existingId;
            datalist.put("id", datalistId);
            datalist.put("name", datalistName);
            datalist.put("description", description);
            datalist.put("pageSize", 0);
            datalist.put("showPageSizeSelector", "true");
            datalist.put("pageSizeSelectorOptions", "10,20,30,40,50,100");
            datalist.put("buttonPosition", "bothLeft");
            datalist.put("checkboxPosition", "left");

            // Create columns
            JSONArray columnArray = new JSONArray();
            for (int i = 0; i < columns.size(); i++) {
                String columnName = columns.get(i);
                JSONObject column = createSmartColumn(columnName, i);
                applySmartFormatter(column, columnName, formId, columnTypeHints);
                columnArray.put(column);
            }
            datalist.put("columns", columnArray);

            // Create binder
            JSONObject binder = new JSONObject();
            binder.put("className", "org.prinevik.plugin.enterprise.AdvancedFormRowDataListBinder");
            JSONObject binderProps = new JSONObject();
            binderProps.put("formDefId", formId);
            binderProps.put("customSelectionValue", "");
            binderProps.put("extraCondition", "");
            binderProps.put("groupBy", "");
            binderProps.put("cacheRowCount", "");
            binderProps.put("aggregateField", new JSONArray());
            binderProps.put("functionColumns", new JSONArray());
            // Always set joins/filters, defaulting to empty arrays
            JSONArray joins = args.optJSONArray("joins");
            // joins and binderFilters are passed through as given. A non-array value reads as
            // absent and becomes an empty array.
            binderProps.put("joins", joins != null ? joins : new JSONArray());
            JSONArray binderFilters = args.optJSONArray("binderFilters");
            binderProps.put("filters", binderFilters != null ? binderFilters : new JSONArray());
            binder.put("properties", binderProps);
            datalist.put("binder", binder);

            // Create filters
            JSONArray filters = createDefaultFilters(columns, datalistId);
            datalist.put("filters", filters);

            // No datalist-level actions; default per-row actions.
            datalist.put("actions", new JSONArray());
            datalist.put("rowActions", createDefaultRowActions());

            // Create template
            JSONObject template = new JSONObject();
            template.put("className", "");
            template.put("properties", new JSONObject());
            datalist.put("template", template);

            datalist.put("orderBy", "");
            datalist.put("order", "");
            datalist.put("useSession", "false");

            persistDatalist(datalist);

            // Also write a lightweight skeleton to DB if no definition with this ID exists yet,
            // so the datalist appears in the app's datalist list.
            try {
                String appId      = getPropertyString("appId");
                String appVersion = getPropertyString("appVersion");
                if (!appId.isEmpty()) {
                    AppDefinitionDao appDefDao = (AppDefinitionDao) org.prinevik.apps.app.service.AppUtil
                            .getApplicationContext().getBean("appDefinitionDao");
                    org.prinevik.apps.app.model.AppDefinition appDef = appDefDao.loadVersion(appId,
                            Long.parseLong(appVersion != null && !appVersion.isEmpty() ? appVersion : "1"));
                    if (appDef != null) {
                        DatalistDefinitionDao datalistDao = (DatalistDefinitionDao) org.prinevik.apps.app.service.AppUtil
                                .getApplicationContext().getBean("datalistDefinitionDao");
                        // Only writes a row when none exists for this id. After init_datalist the
                        // row already exists, so nothing is written here.
                        if (datalistDao.loadById(datalistId, appDef) == null) {
                            JSONObject skeleton = new JSONObject();
                            skeleton.put("id", datalistId);
                            skeleton.put("name", datalistName);
                            JSONObject skBinder = new JSONObject();
                            skBinder.put("className", "org.prinevik.apps.datalist.lib.FormRowDataListBinder");
                            JSONObject skProps = new JSONObject();
                            skProps.put("formDefId", formId);
                            skBinder.put("properties", skProps);
                            skeleton.put("binder", skBinder);
                            skeleton.put("columns", new JSONArray());
                            skeleton.put("filters", new JSONArray());
                            skeleton.put("actions", new JSONArray());
                            skeleton.put("rowActions", new JSONArray());
                            JSONObject skTemplate = new JSONObject();
                            skTemplate.put("className", "");
                            skTemplate.put("properties", new JSONObject());
                            skeleton.put("template", skTemplate);

                            DatalistDefinition dlDef = new DatalistDefinition();
                            dlDef.setId(datalistId);
                            dlDef.setName(datalistName);
                            dlDef.setJson(skeleton.toString());
                            dlDef.setAppDefinition(appDef);
                            datalistDao.add(dlDef);
                        }
                    }
                }
            } catch (Exception skeletonEx) {
                LogUtil.warn(getClass().getName(),
                    "create_enhanced_datalist: could not save skeleton to DB: " + skeletonEx.getMessage());
            }

            // Surface any requested column that was dropped while the real ones were
            // added — otherwise the datalist comes back with fewer columns than asked
            // for and the model has no signal that anything was missed.
            List<String> dropped = lastDroppedColumns();
            if (!dropped.isEmpty()) {
                LogUtil.warn(getClass().getName(), "Datalist '" + datalistId + "' created with "
                    + columnArray.length() + " of " + (keyColumns == null ? 0 : keyColumns.length())
                    + " requested column(s). Not applied: " + String.join(", ", dropped));
            }

            // Return columns with formatters so the model can see exactly what was configured
            return createColumnResult("Enhanced datalist created successfully", columnArray, dropped);

        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error creating enhanced datalist");
            throw new AgentException("Error creating enhanced datalist: " + e.getMessage());
        }
    }

    /**
     * Phase 3: appends columns to an existing datalist.
     *
     * {@code keyColumns} is required and names the form fields wanted; fields listed in
     * {@code excludeFields} are skipped. Columns already present are never added twice,
     * so repeating this tool is safe.
     */
    private String addSmartColumns(JSONObject args) throws AgentException {
        String formId = args.optString("formId");

        JSONArray keyColumns = parseArrayArg(args, "keyColumns");
        JSONArray excludeFields = parseArrayArg(args, "excludeFields");
        JSONObject columnTypeHints = parseColumnTypeHints(args);

        JSONObject currentDatalist = retrieveDatalist(); // retrieve from inter-agent DB property

        if (formId == null || formId.isEmpty()) {
            return createErrorResult("formId is required");
        }
        if (currentDatalist == null) {
            return createErrorResult("No active datalist found. Call create_enhanced_datalist first.");
        }
        if (keyColumns == null || keyColumns.isEmpty()) {
            return createErrorResult("keyColumns is required: name the form fields to add as columns.");
        }

        try {
            // Columns already on the list are kept, duplicates are never added.
            Set<String> existingNames = new HashSet<>();
            JSONArray existingColumns = currentDatalist.optJSONArray("columns");
            int nextIndex = 0;
            if (existingColumns != null) {
                for (int i = 0; i < existingColumns.length(); i++) {
                    existingNames.add(existingColumns.getJSONObject(i).optString("name"));
                    // After the loop nextIndex equals the existing column count. With 3 columns it
                    // is 3, so new columns get indexes 3, 4 and so on.
                    nextIndex = i + 1;
                }
            } else {
                existingColumns = new JSONArray();
            }

            List<String> excludeList = new ArrayList<>();
            if (excludeFields != null) {
                for (int i = 0; i < excludeFields.length(); i++) excludeList.add(excludeFields.getString(i));
            }

            List<String> recommendedColumns = analyzeFormFields(formId, keyColumns);
            if (recommendedColumns.isEmpty()) {
                return createErrorResult(invalidColumnsMessage(formId, lastDroppedColumns()));
            }

            int columnIndex = nextIndex;
            List<String> added = new ArrayList<>();
            for (String column : recommendedColumns) {
                // Exclusions and existing columns are matched by field name, exactly and
                // case-sensitively.
                if (!excludeList.contains(column) && !existingNames.contains(column)) {
                    JSONObject newColumn = createSmartColumn(column, columnIndex++);
                    // Replaces the id from createSmartColumn. It is computed before the put, so
                    // each new column sees the ones added just before it.
                    newColumn.put("id", nextColumnId(existingColumns));
                    applySmartFormatter(newColumn, column, formId, columnTypeHints);
                    existingColumns.put(newColumn);
                    added.add(column);
                }
            }
            // An unchanged index means nothing was appended. The datalist is then not persisted
            // and an error is returned.
            if (columnIndex == nextIndex) {
                return createErrorResult("No new columns to add \u2014 all fields already exist or were excluded.");
            }

            currentDatalist.put("columns", existingColumns);
            persistDatalist(currentDatalist);

            List<String> droppedHere = lastDroppedColumns();
            if (!droppedHere.isEmpty()) {
                LogUtil.warn(getClass().getName(), "add_smart_columns applied "
                    + (columnIndex - nextIndex) + " column(s); not applied: " + String.join(", ", droppedHere));
            }

            // Returns the full column array, old and new, so the model sees the whole list and not
            // only the additions.
            return createColumnResult(added.size() + " column(s) added: " + String.join(", ", added)
                    + ". The list now has " + existingColumns.length() + " columns.", existingColumns, droppedHere);

        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error adding smart columns");
            throw new AgentException("Error adding smart columns: " + e.getMessage());
        }
    }

    private String configureDatalistFilters(JSONObject args) throws AgentException {
        String formId = args.optString("formId");
        JSONObject currentDatalist = retrieveDatalist(); // retrieve from inter-agent DB property

        if (currentDatalist == null) {
            return createErrorResult("No active datalist found. Call create_enhanced_datalist first.");
        }
        String datalistId = currentDatalist.optString("id", "");

        // If the agent didn't pass keyColumns explicitly, derive the list from the existing columns.
        JSONArray keyColumns = args.optJSONArray("keyColumns");
        JSONArray existingColumns = currentDatalist.optJSONArray("columns");
        // Falls back to the current column names only when keyColumns is absent. If the datalist
        // has no columns array either, keyColumns stays null.
        if (keyColumns == null && existingColumns != null) {
            keyColumns = new JSONArray();
            for (int i = 0; i < existingColumns.length(); i++) {
                keyColumns.put(existingColumns.getJSONObject(i).optString("name"));
            }
        }

        // filterConfig can arrive as a JSON object or a JSON string
        JSONObject filterConfig = args.optJSONObject("filterConfig");
        if (filterConfig == null) {
            String raw = args.optString("filterConfig", "").trim();
            if (!raw.isEmpty()) {
                // A malformed string is treated as if no filterConfig was sent. Both default
                // filters are added, no custom filters, and the merge mode applies.
                try { filterConfig = new JSONObject(raw); } catch (Exception ignore) { /* leave null → defaults */ }
            }
        }

        try {
            List<String> columns = analyzeFormFields(formId, keyColumns);
            JSONArray filters = new JSONArray();

            // With no config both defaults are on. With a config each flag defaults to true, so
            // only an explicit false turns a filter off.
            boolean addFullText = filterConfig == null || filterConfig.optBoolean("fullTextSearch", true);
            boolean addDateRange = filterConfig == null || filterConfig.optBoolean("dateRange", true);

            if (addFullText) filters.put(createFullTextSearchFilter(formId, datalistId, columns));
            if (addDateRange) filters.put(createDateRangeFilter(datalistId));

            if (filterConfig != null) {
                JSONArray customFilters = filterConfig.optJSONArray("customFilters");
                if (customFilters != null) {
                    // Options are drawn from the binder's form, else from the requested form.
                    String optionsFormId = binderFormId(currentDatalist);
                    // The binder's form takes precedence over the formId argument for option
                    // lookups.
                    if (optionsFormId.isEmpty()) optionsFormId = formId;
                    for (int i = 0; i < customFilters.length(); i++) {
                        try {
                            filters.put(createCustomFilter(customFilters.getJSONObject(i), datalistId, optionsFormId));
                        } catch (IllegalArgumentException e) {
                            // One invalid custom filter aborts the whole call. The filters array
                            // has not been written back yet, so the stored datalist is unchanged.
                            return createErrorResult(e.getMessage());
                        }
                    }
                }
            }

            // Existing filters are kept and same-named ones replaced, unless
            // replaceExisting=true asks for the new set alone.
            boolean replaceExisting = filterConfig != null
                    && filterConfig.optBoolean("replaceExisting", false);
            // Merging is the default. replaceExisting=true drops every filter not built in this
            // call.
            currentDatalist.put("filters",
                    replaceExisting ? filters : mergeFilters(currentDatalist.optJSONArray("filters"), filters));

            persistDatalist(currentDatalist);

            return createSuccessResult("Filters configured successfully", currentDatalist);

        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error configuring filters");
            throw new AgentException("Error configuring filters: " + e.getMessage());
        }
    }

    /* ── Filter helpers ── */

    /**
     * Merges freshly built {@code rebuilt} filters onto the {@code existing} ones.
     * A filter is identified by its name, or by its id when it has no name.
     * A rebuilt filter with the same key replaces the old one in place;
     * rebuilt filters that match nothing are appended; existing filters that do
     * not match anything rebuilt are KEPT.
     */
    static JSONArray mergeFilters(JSONArray existing, JSONArray rebuilt) {
        // With nothing to merge, the rebuilt array itself is returned, not a copy.
        if (existing == null || existing.length() == 0) return rebuilt;

        // Insertion order is kept so unmatched rebuilt filters are appended in the order they were
        // built. If two rebuilt filters share a key, the later one wins.
        Map<String, JSONObject> byName = new LinkedHashMap<>();
        for (int i = 0; i < rebuilt.length(); i++) {
            JSONObject f = rebuilt.optJSONObject(i);
            if (f != null) byName.put(filterKey(f), f);
        }

        JSONArray merged = new JSONArray();
        for (int i = 0; i < existing.length(); i++) {
            JSONObject f = existing.optJSONObject(i);
            // Entries that are not JSON objects are dropped from the merged result.
            if (f == null) continue;
            // Removing the match makes each rebuilt filter replace at most one existing filter and
            // keeps it from being appended again below. Example: existing [a, b], rebuilt [b', c]
            // gives [a, b', c].
            JSONObject replacement = byName.remove(filterKey(f));
            merged.put(replacement != null ? replacement : f);
        }
        // Anything rebuilt that the existing array did not already hold.
        for (JSONObject f : byName.values()) merged.put(f);
        return merged;
    }

    private static String filterKey(JSONObject filter) {
        String name = filter.optString("name", "").trim();
        // The name is trimmed before comparing. Filters with neither a name nor an id all share
        // the empty key.
        return name.isEmpty() ? filter.optString("id", "") : name;
    }



    private String addColumnFormatters(JSONObject args) throws AgentException {
        String formId = args.optString("formId");
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        
        JSONObject formatterConfig = args.optJSONObject("formatterConfig");
        if (formatterConfig == null) {
            String raw = args.optString("formatterConfig", "").trim();
            // A formatterConfig string that is not valid JSON is ignored. The columns are then
            // left unchanged, yet the datalist is still persisted and success is returned.
            if (!raw.isEmpty()) { try { formatterConfig = new JSONObject(raw); } catch (Exception ignore) {} }
        }
        try {
            JSONArray columns = currentDatalist.optJSONArray("columns");
            if (columns != null && formatterConfig != null) {
                for (int i = 0; i < columns.length(); i++) {
                    JSONObject column = columns.getJSONObject(i);
                    String colName = column.optString("name", ""), colLabel = column.optString("label", "");
                    
                    // The checks run in sequence on the same column, so later ones overwrite
                    // "format". A column matching both "date" and "file" ends up with the document
                    // link, and a matching custom formatter overrides both.
                    if (formatterConfig.optBoolean("formatDates", false) 
                        && (colName.toLowerCase().contains("date") || colLabel.toLowerCase().contains("date"))) {
                        // An empty data format with "MMM dd, yyyy" (no time letters) resolves the
                        // source format to "yyyy-MM-dd".
                        applyDateFormatter(column, "", "MMM dd, yyyy");
                    }
                    if (formatterConfig.optBoolean("formatDocuments", false) 
                        && colName.toLowerCase().contains("file")) {
                        column.put("format", createDocumentLinkFormatter());
                        column.put("renderHtml", "true");
                    }
                    JSONArray customFormatters = formatterConfig.optJSONArray("customFormatters");
                    if (customFormatters != null) {
                        for (int j = 0; j < customFormatters.length(); j++) {
                            JSONObject cf = customFormatters.getJSONObject(j);
                            // Matching is exact and case-sensitive. If several entries name the
                            // same column, the last one wins.
                            if (colName.equals(cf.optString("columnName"))) {
                                column.put("format", createCustomFormatter(cf));
                                column.put("renderHtml", "true");
                            }
                        }
                    }
                }
                currentDatalist.put("columns", columns);
            }
            persistDatalist(currentDatalist);
            return createSuccessResult("Auto formatters applied successfully", currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error configuring auto formatters");
            throw new AgentException("Error configuring auto formatters: " + e.getMessage());
        }
    }

    /**
     * Applies a DateFormatter (org.prinevik.plugin.enterprise.DateFormatter) to a column
     * to display stored date values in a human-readable format.
     */
    private String addFormatterDate(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) return createErrorResult("columnName is required.");
        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) return createErrorResult("Column not found: " + columnName);
            String displayFormat = args.optString("displayFormat", "").trim();
            // A blank or missing displayFormat falls back to "dd/MM/yyyy".
            if (displayFormat.isEmpty()) displayFormat = "dd/MM/yyyy";
            applyDateFormatter(column, args.optString("dataFormat", ""), displayFormat);
            persistDatalist(currentDatalist);
            return createSuccessResult("DateFormatter applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying DateFormatter");
            throw new AgentException("Error applying DateFormatter: " + e.getMessage());
        }
    }

    /** Stored-value date format and whether the value is saved in UTC. */
    static final class StoredDateFormat {
        final String pattern;
        final boolean utc;
        StoredDateFormat(String pattern, boolean utc) {
            this.pattern = pattern;
            this.utc = utc;
        }
    }

    /**
     * Aligns date formatters with how the bound form stores each column: the formatter's
     * data format and UTC flag are set to the stored format of the matching form field.
     * Only touches columns that already carry a DateFormatter; anything that cannot be
     * resolved is left exactly as the caller configured it.
     */
    private void alignDateFormattersWithStorage(JSONObject datalist) {
        JSONArray columns = datalist.optJSONArray("columns");
        if (columns == null) return;
        // The separate flag caches a null result too, so a datalist with no formDefId is looked up
        // once, not once per column. If the lookup throws, the flag stays false and the next date
        // column retries it.
        Map<String, JSONObject> elementsById = null;
        boolean elementsLoaded = false;
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.optJSONObject(i);
            JSONObject format = column != null ? column.optJSONObject("format") : null;
            JSONObject props = format != null ? format.optJSONObject("properties") : null;
            // A null props also covers a null format, so format.optString is reached only when
            // format is non-null.
            if (props == null || !"org.prinevik.plugin.enterprise.DateFormatter".equals(format.optString("className", ""))) {
                continue;
            }
            String columnName = column.optString("name", "");
            try {
                StoredDateFormat stored;
                // Audit columns never come from a form field, so they cannot be matched against
                // the form elements and are never flagged as UTC.
                if ("dateCreated".equals(columnName) || "dateModified".equals(columnName)) {
                    // Audit columns are stored in the app date format
                    stored = new StoredDateFormat(AppUtil.getAppDateFormat(), false);
                } else {
                    if (!elementsLoaded) {
                        elementsById = loadBinderFormElements(datalist);
                        elementsLoaded = true;
                    }
                    // A column whose name matches no element id, or matches an element that is not
                    // a DatePicker, yields null and keeps its existing settings.
                    stored = elementsById != null ? storedDateFormat(elementsById.get(columnName)) : null;
                }
                if (stored != null) {
                    // Pin the source format and the UTC flag the DateFormatter reads
                    props.put("dataFormat", stored.pattern);
                    // An empty string, not "false", marks a non-UTC value, matching the default
                    // written by applyDateFormatter.
                    props.put("dateStoreInUTC", stored.utc ? "true" : "");
                }
            } catch (Exception e) {
                // A failure only affects this column; the loop carries on, and the column's
                // properties stay as they were.
                LogUtil.warn(getClass().getName(), "Could not detect the stored date format of column '" + columnName + "': " + e.getMessage());
            }
        }
    }

    /** Reads the bound form definition and indexes its elements by element id. */
    private Map<String, JSONObject> loadBinderFormElements(JSONObject datalist) {
        JSONObject binder = datalist.optJSONObject("binder");
        JSONObject binderProps = binder != null ? binder.optJSONObject("properties") : null;
        String formId = binderProps != null ? binderProps.optString("formDefId", "") : "";
        // With no formDefId, null is returned, and every non-audit column is then left untouched.
        if (formId.isEmpty()) return null;
        return new StoreToFormSchemaEnricher().loadFormElementsById(formId);
    }

    /** Resolves a DatePicker's stored date format from its form-designer properties. */
    static StoredDateFormat storedDateFormat(JSONObject element) {
        // Only DatePicker elements have a stored date format here; anything else returns null so
        // the caller leaves the column alone.
        if (element == null || !DatePicker.class.getName().equals(element.optString("className", ""))) {
            return null;
        }
        JSONObject fieldProps = element.optJSONObject("properties");
        // Missing properties are treated as all defaults, which leads to a date-only result
        // derived from an empty designer format.
        if (fieldProps == null) fieldProps = new JSONObject();
        String type = fieldProps.optString("datePickerType", "");
        // The time portion uses the 12-hour pattern unless the datepicker
        // is explicitly configured for 24-hour time.
        String time = "true".equalsIgnoreCase(fieldProps.optString("format24hr", "")) ? "HH:mm" : "hh:mm a";
        // UTC date-time is checked first, and it ignores both dataFormat and format24hr.
        if ("utcdateTime".equalsIgnoreCase(type)) {
            // UTC date-time values are stored in this fixed format
            return new StoredDateFormat("yyyy-MM-dd HH:mm", true);
        }
        if ("timeOnly".equalsIgnoreCase(type)) {
            return new StoredDateFormat(time, false);
        }
        // An explicit dataFormat takes precedence over the designer "format" property.
        String date = fieldProps.optString("dataFormat", "").trim();
        if (date.isEmpty()) {
            // No explicit dataFormat: derive it from the designer "format" property
            DatePicker picker = new DatePicker();
            picker.setProperty("format", fieldProps.optString("format", ""));
            date = picker.getJavaDateFormat(picker.getFormat());
        }
        if ("dateTime".equalsIgnoreCase(type)) {
            // Example: date "dd/MM/yyyy" on a 12-hour picker gives "dd/MM/yyyy hh:mm a".
            return new StoredDateFormat(date + " " + time, false);
        }
        return new StoredDateFormat(date, false);
    }

    /**
     * This replaces any formatter already on the column and always clears the UTC flag. The data
     * format goes through resolveDataFormat, so an empty one becomes "yyyy-MM-dd", plus "
     * HH:mm:ss" when the display format has a time.
     */
    private static void applyDateFormatter(JSONObject column, String dataFormat, String displayFormat) {
        JSONObject props = new JSONObject();
        props.put("dataFormat", resolveDataFormat(dataFormat, displayFormat));
        props.put("displayFormat", displayFormat);
        props.put("dateStoreInUTC", "");
        JSONObject formatter = new JSONObject();
        formatter.put("className", "org.prinevik.plugin.enterprise.DateFormatter");
        formatter.put("properties", props);
        column.put("format", formatter);
        column.put("renderHtml", "true");
    }

    /**
     * Normalises the source (data) format for DateFormatter. The given pattern is kept only
     * when it carries a recognisable date token, otherwise it falls back to "yyyy-MM-dd".
     *
     * When the display format carries a time and the source does not, a time part is
     * appended to the source pattern.
     */
    static String resolveDataFormat(String dataFormat, String displayFormat) {
        String resolved = dataFormat != null ? dataFormat.trim() : "";
        // A time-only source such as "HH:mm" has no date letter, so it is replaced wholesale by
        // "yyyy-MM-dd". The time check below then looks at that replacement, not at the caller's
        // pattern.
        if (resolved.isEmpty() || !hasDateTokens(resolved)) {
            resolved = "yyyy-MM-dd";
        }
        // Worked example: ("", "dd/MM/yyyy HH:mm") gives "yyyy-MM-dd HH:mm:ss", while
        // ("dd/MM/yyyy", "MMM dd, yyyy") stays "dd/MM/yyyy" because the display format carries no
        // time letter.
        if (hasTimeTokens(displayFormat) && !hasTimeTokens(resolved)) {
            resolved = resolved + " HH:mm:ss";
        }
        return resolved;
    }

    /** True when the pattern carries a recognised date/week token letter. */
    private static boolean hasDateTokens(String pattern) {
        // Lowercase 'm' (minutes) is deliberately absent, so "HH:mm" counts as having no date
        // token. 'M' and 'L' are month letters and 'D' is day-of-year.
        return containsAnyPatternLetter(pattern, "yYMLdD");
    }

    /** True when the pattern carries a recognised time token letter. */
    private static boolean hasTimeTokens(String pattern) {
        // Includes 'a' (am/pm marker), so an unquoted "a" alone makes a pattern count as timed.
        return containsAnyPatternLetter(pattern, "hHkKmsSa");
    }

    /** Detects pattern letters outside single-quoted literal text (a quoted "at" is not a token). */
    private static boolean containsAnyPatternLetter(String pattern, String letters) {
        if (pattern == null) return false;
        boolean inQuote = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // Each quote toggles literal mode, so a doubled '' toggles twice and leaves the state
            // unchanged. An unterminated quote hides every letter after it. For "dd 'at' HH", the
            // 'a' and 't' are ignored.
            if (c == '\'') {
                inQuote = !inQuote;
            } else if (!inQuote && letters.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders a form file-upload column as a link to the form's file download URL
     * /web/client/app/&lt;appId&gt;/&lt;version&gt;/form/download/&lt;formDefId&gt;/&lt;recordId&gt;/&lt;fileName&gt;.
     * The link downloads the file unless attachment is "false", in which case it opens
     * in a new tab.
     */
    private String addFormatterFileLink(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) return createErrorResult("columnName is required.");
        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) return createErrorResult("Column not found: " + columnName);
            column.put("format", createBeanShellFormatter(ComposerPluginPolicy.trustGeneratedScript(fileLinkScript(
                    args.optString("formDefId", ""), args.optString("attachment", "true")))));
            column.put("renderHtml", "true");
            persistDatalist(currentDatalist);
            return createSuccessResult("File link formatter applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying file link formatter");
            throw new AgentException("Error applying file link formatter: " + e.getMessage());
        }
    }

    /**
     * Renders a column as a clickable mailto: link whose link text is the address.
     * The address is escaped with StringUtil.escapeString for both the href and the text
     * (the formatter sets renderHtml=true).
     */
    private String addFormatterEmailLink(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) return createErrorResult("columnName is required.");
        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) return createErrorResult("Column not found: " + columnName);
            // Escape the address for the attribute and the text
            String script = "if (value == null || value.toString().trim().isEmpty()) { return \"\"; }\n"
                    + "String address = value.toString().trim();\n"
                    + "String safe = org.prinevik.commons.util.StringUtil.escapeString(address, org.prinevik.commons.util.StringUtil.TYPE_HTML, null);\n"
                    + "return \"<a href=\\\"mailto:\" + safe + \"\\\">\" + safe + \"</a>\";";
            column.put("format", createBeanShellFormatter(ComposerPluginPolicy.trustGeneratedScript(script)));
            column.put("renderHtml", "true");
            persistDatalist(currentDatalist);
            return createSuccessResult("Email link formatter applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying email link formatter");
            throw new AgentException("Error applying email link formatter: " + e.getMessage());
        }
    }

    /** Wraps a bean-shell expression in the standard custom-formatter JSON shape. */
    static JSONObject createBeanShellFormatter(String script) {
        JSONObject props = new JSONObject();
        props.put("script", script);
        JSONObject formatter = new JSONObject();
        formatter.put("className", "org.prinevik.plugin.enterprise.BeanShellFormatter");
        formatter.put("properties", props);
        return formatter;
    }

    /**
     * Builds the bean-shell expression that renders the stored file name as a link to
     * the form's file download URL (see addFormatterFileLink).
     */
    static String fileLinkScript(String formDefId, String attachment) {
        // Any value other than "false" (case-insensitive), including an empty string, produces a
        // download link.
        boolean download = !"false".equalsIgnoreCase(attachment);
        return "if (value == null || value.toString().trim().isEmpty()) { return \"\"; }\n"
                + "String fileName = value.toString().trim();\n"
                + "String rowId = (row != null && row.get(\"id\") != null) ? row.get(\"id\").toString() : \"\";\n"
                + "if (rowId.isEmpty()) { return fileName; }\n"
                + "String encoded = java.net.URLEncoder.encode(fileName, \"UTF8\").replaceAll(\"\\\\+\", \"%20\");\n"
                + "appDef = org.prinevik.apps.app.service.AppUtil.getCurrentAppDefinition();\n"
                + "if (appDef == null) { return fileName; }\n"
                + "String url = org.prinevik.apps.app.service.AppUtil.getRequestContextPath()\n"
                + "        + \"/web/client/app/\" + appDef.getAppId() + \"/\" + appDef.getVersion()\n"
                + "        + \"/form/download/\" + \"" + escapeForScript(formDefId.replaceAll("[^A-Za-z0-9_\\-]", ""))
                + "\" + \"/\" + rowId + \"/\" + encoded + \".\";\n"
                + "String safe = org.prinevik.commons.util.StringUtil.escapeString(fileName, org.prinevik.commons.util.StringUtil.TYPE_HTML, null);\n"
                + "return \"<a href=\\\"\" + url + \"\\\"" + (download ? " download" : " target=\\\"_blank\\\"") + ">\" + safe + \"</a>\";";
    }

    /** Escapes a value for safe embedding inside a double-quoted bean-shell string literal. */
    private static String escapeForScript(String value) {
        if (value == null) return "";
        // Backslashes must be doubled first; otherwise the backslashes added for quotes would be
        // doubled again.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String addFormatterFont(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) return createErrorResult("columnName is required.");
        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) return createErrorResult("Column not found: " + columnName);
            JSONObject props = new JSONObject();
            props.put("formatting", "");
            props.put("size", args.optString("size", ""));
            props.put("color", args.optString("color", ""));
            props.put("formDefId", "");
            props.put("field", "");
            JSONObject formatter = new JSONObject();
            formatter.put("className", "org.prinevik.apps.datalist.lib.DefaultFormatter");
            formatter.put("properties", props);
            column.put("format", formatter);
            // Writing an empty string replaces any "true" left on this column by an earlier
            // formatter.
            column.put("renderHtml", "");
            persistDatalist(currentDatalist);
            return createSuccessResult("Font formatter applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying font formatter");
            throw new AgentException("Error applying font formatter: " + e.getMessage());
        }
    }

    private String addFormatterImage(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) return createErrorResult("columnName is required.");
        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) return createErrorResult("Column not found: " + columnName);
            JSONObject props = new JSONObject();
            props.put("imageSrc", "");
            props.put("imagefullsize", "");
            // Height and width default to "60px" when not supplied.
            props.put("height", args.optString("height", "60px"));
            props.put("width", args.optString("width", "60px"));
            props.put("defaultImage", "");
            JSONObject formatter = new JSONObject();
            formatter.put("className", "org.prinevik.apps.datalist.lib.ImageFormatter");
            formatter.put("properties", props);
            column.put("format", formatter);
            // An empty string replaces any renderHtml "true" set earlier on this column.
            column.put("renderHtml", "");
            persistDatalist(currentDatalist);
            return createSuccessResult("ImageFormatter (column value) applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying ImageFormatter");
            throw new AgentException("Error applying ImageFormatter: " + e.getMessage());
        }
    }

    /**
     * Applies a ConditionFormatter (org.prinevik.plugin.enterprise.ConditionFormatter) to a
     * column, rendering a badge whose text and colours depend on the value.
     *
     * Conditions may be given in full (rule/format) or as a compact value/label/colour
     * shorthand; normaliseConditions derives an equality rule and a styled span from the latter.
     */
    private String addFormatterCondition(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) return createErrorResult("columnName is required.");
        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) return createErrorResult("Column not found: " + columnName);

            JSONArray rawConditions = parseArrayArg(args, "conditions");
            JSONArray conditions = normaliseConditions(rawConditions, columnName);

            JSONObject props = new JSONObject();
            props.put("conditions", conditions);
            JSONObject formatter = new JSONObject();
            formatter.put("className", "org.prinevik.plugin.enterprise.ConditionFormatter");
            formatter.put("properties", props);
            column.put("format", formatter);
            // Column top-level renderHtml so the returned badge is drawn as HTML, not escaped.
            column.put("renderHtml", "true");
            persistDatalist(currentDatalist);
            return createSuccessResult("ConditionFormatter applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying ConditionFormatter");
            throw new AgentException("Error applying ConditionFormatter: " + e.getMessage());
        }
    }

    /**
     * Turns a compact list of conditions into the ConditionFormatter's normalised
     * <pre>[{rule: "{column} == 'value'", format: "&lt;span...&gt;label&lt;/span&gt;"}]</pre>
     * shape. Entries may come in two flavours:
     * <ul>
     *   <li>a full rule: <code>{"rule": "{status} == 'paid'", "format": "&lt;span ...&gt;...&lt;/span&gt;"}</code>
     *       — the rule is used as-is; a <em>bare string</em> format is wrapped in a JS string
     *       literal, while a format that already looks like a JS expression passes through
     *       unquoted;</li>
     *   <li>or a simple value/label/colour shorthand:
     *       <code>{"value":"Available","label":"Available","backgroundColor":"green"}</code>.
     *       The rule defaults to an equality on the column's value and the format to
     *       a coloured span built from the given colours.</li>
     * </ul>
     * Entries without a usable rule or display text are skipped. A few colour key spellings
     * ("backgroundColor", "bgColor", "background", "fontColor", "color", "textColor") are accepted.
     */
    static JSONArray normaliseConditions(JSONArray rawConditions, String columnName) {
        JSONArray conditions = new JSONArray();
        // Null input yields an empty array, so the formatter is saved with no conditions.
        if (rawConditions == null) return conditions;
        for (int ci = 0; ci < rawConditions.length(); ci++) {
            JSONObject c = rawConditions.optJSONObject(ci);
            if (c == null) continue;

            String rule = c.optString("rule", "").trim();
            if (rule.isEmpty()) {
                // Shorthand: derive a JS equality on the column's stored value.
                String value = c.optString("value", "").trim();
                if (value.isEmpty()) continue; // nothing to match — skip
                // Example: column "status" with value "Paid" gives "{status} == 'Paid'". The value
                // is JS-quoted but not HTML-escaped, since it is compared, not displayed.
                rule = "{" + columnName + "} == " + jsString(value);
            }

            String format = c.optString("format", "").trim();
            if (format.isEmpty()) {
                // The thing to display: a display "label" (shorthand) or, failing that, the value itself.
                String label = c.optString("label", "").trim();
                // An entry with a full rule but no format, label or value has no display text and
                // is skipped.
                if (label.isEmpty()) label = c.optString("value", "").trim();
                if (label.isEmpty()) continue; // no display text — skip
                // The label and the colours are HTML-escaped before going into the span, so a
                // quote in a colour cannot end the style attribute early.
                label = escapeHtml(label);
                // Optional colours in any of the spellings the model may use.
                String bg = escapeHtml(firstNonEmpty(c, "backgroundColor", "bgColor", "background"));
                String fg = escapeHtml(firstNonEmpty(c, "fontColor", "color", "textColor"));
                if (bg.isEmpty() && fg.isEmpty()) {
                    // No colours given — render the label as a plain JS string for the badge.
                    format = jsString(label);
                } else {
                    StringBuilder style = new StringBuilder();
                    if (!bg.isEmpty()) style.append("background-color:").append(bg).append(';');
                    if (!fg.isEmpty()) style.append("color:").append(fg).append(';');
                    style.append("padding:2px 8px;border-radius:3px;display:inline-block;");
                    // Example: label "Paid" with bg "green" gives '<span
                    // style="background-color:green;padding:2px
                    // 8px;border-radius:3px;display:inline-block;">Paid</span>'.
                    format = jsString("<span style=\"" + style + "\">" + label + "</span>");
                }
            } else if (!isJsExpression(format)) {
                // A literal (CSS class, plain text, HTML) must be a JS string for the formatter.
                format = jsString(format);
            }

            JSONObject norm = new JSONObject();
            norm.put("rule", rule);
            norm.put("format", format);
            conditions.put(norm);
        }
        return conditions;
    }

    /** HTML-encodes plain text for use as element content or a quoted attribute value. */
    private static String escapeHtml(String text) {
        if (text == null || text.isEmpty()) return "";
        return StringUtil.escapeString(text, StringUtil.TYPE_HTML, null);
    }

    /** Wraps text as a single-quoted JavaScript string literal, escaping backslashes and quotes. */
    private static String jsString(String text) {
        // Backslashes are escaped before quotes for the same reason. For example, "it's" becomes
        // 'it\'s'. Double quotes are left alone, so the double-quoted HTML attributes built below
        // survive inside the single-quoted literal.
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Heuristic: a format already starting with a quote or containing a JS marker
     * ({, + or =) is treated as an expression and passed through unquoted; anything else is a
     * plain literal (CSS class, plain text, HTML) that must be wrapped as a JS string.
     */
    private static boolean isJsExpression(String text) {
        // Examples: "paid" is wrapped as 'paid', while "'Paid'" and "{a} + 'b'" pass through. Any
        // HTML carrying an attribute contains '=', so it also passes through as is.
        if (text.startsWith("'") || text.startsWith("\"")) return true;
        return text.contains("{") || text.contains("+") || text.contains("=");
    }

    /** Returns the first non-blank string among the candidate keys, or "" when all are blank. */
    private static String firstNonEmpty(JSONObject obj, String... keys) {
        for (String key : keys) {
            String v = obj.optString(key, "").trim();
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    private String addFormatterOptionsStatic(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) return createErrorResult("columnName is required.");
        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) return createErrorResult("Column not found: " + columnName);
            JSONArray options = parseArrayArg(args, "options");
            // An empty options binder stub is set alongside the static options.
            JSONObject emptyBinder = new JSONObject();
            emptyBinder.put("className", "");
            emptyBinder.put("properties", new JSONObject());
            JSONObject props = new JSONObject();
            props.put("optionsBinder", emptyBinder);
            props.put("options",
                    options != null ? options : new JSONArray());
            JSONObject formatter = new JSONObject();
            formatter.put("className", "org.prinevik.plugin.enterprise.OptionsValueFormatter");
            formatter.put("properties", props);
            column.put("format", formatter);
            // An empty string replaces any renderHtml "true" set earlier on this column.
            column.put("renderHtml", "");
            persistDatalist(currentDatalist);
            return createSuccessResult("Static options formatter applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying static options formatter");
            throw new AgentException("Error applying static options formatter: " + e.getMessage());
        }
    }
    private JSONObject parseBinderProperties(JSONObject args) {
        JSONObject binderProps = args.optJSONObject("binderProperties");
        if (binderProps == null) {
            String raw = args.optString("binderProperties", "").trim();
            if (!raw.isEmpty()) { try { binderProps = new JSONObject(raw); } catch (Exception ignore) {} }
        }
        // Missing or unparseable input yields an empty object, never null.
        return binderProps != null ? binderProps : new JSONObject();
    }



    /** Sets an OptionsValueFormatter backed by the given options binder on the named column. */
    private String applyOptionsBinderFormatter(JSONObject args, String binderClassName, JSONObject binderProps)
            throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) {
            return createErrorResult("No active datalist found.");
        }
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) {
            return createErrorResult("columnName is required.");
        }

        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) {
                return createErrorResult("Column not found: " + columnName);
            }

            JSONObject optionsBinder = new JSONObject();
            optionsBinder.put("className", binderClassName);
            optionsBinder.put("properties", binderProps);

            JSONObject props = new JSONObject();
            props.put("optionsBinder", optionsBinder);
            // An empty static options list leaves the binder as the source of option values.
            props.put("options", new JSONArray());

            JSONObject formatter = new JSONObject();
            formatter.put("className", "org.prinevik.plugin.enterprise.OptionsValueFormatter");
            formatter.put("properties", props);

            // Any existing formatter on the column is replaced outright, not merged.
            column.put("format", formatter);
            // renderHtml is reset to an empty string whenever this formatter is applied.
            column.put("renderHtml", "");
            persistDatalist(currentDatalist);

            return createSuccessResult("Options binder formatter applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying options binder formatter");
            throw new AgentException("Error applying options binder formatter: " + e.getMessage());
        }
    }

    private String addFormatterJdbcBinder(JSONObject args) throws AgentException {
        return applyOptionsBinderFormatter(args, "org.prinevik.plugin.enterprise.JdbcOptionsBinder",
                parseBinderProperties(args));
    }

    private String addFormatterDatabaseWizardBinder(JSONObject args) throws AgentException {
        return applyOptionsBinderFormatter(args, "org.prinevik.plugin.enterprise.DatabaseWizardOptionsBinder",
                parseBinderProperties(args));
    }

    private String addFormatterFormBinder(JSONObject args) throws AgentException {
        return applyOptionsBinderFormatter(args, "org.prinevik.apps.form.lib.FormOptionsBinder",
                parseBinderProperties(args));
    }

    /** Format column with an org hierarchy options binder; the binder class comes from the arguments */
    private String addFormatterOrgHierarchyBinder(JSONObject args) throws AgentException {
        // No default class: an absent binderClassName is written as an empty className in the
        // formatter.
        String binderClassName = args.optString("binderClassName", "");
        return applyOptionsBinderFormatter(args, binderClassName, parseBinderProperties(args));
    }

    /** Format column with UserOptionsBinder */
    private String addFormatterUserBinder(JSONObject args) throws AgentException {
        return applyOptionsBinderFormatter(args, "org.prinevik.plugin.enterprise.UserOptionsBinder",
                parseBinderProperties(args));
    }

    // =========================================================================
    // configure_table_joins: set the binder's "joins" property for cross-table queries
    // =========================================================================
    private String configureTableJoins(JSONObject args) throws AgentException {
        String formId = args.optString("formId");
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) {
            return createErrorResult("No active datalist found.");
        }

        // joinConfig may arrive as an array or as JSON text. Text that does not parse counts as no
        // joins.
        JSONArray joinConfig = parseArrayArg(args, "joinConfig");
        if (joinConfig == null) {
            String raw = args.optString("joinConfig", "").trim();
            if (!raw.isEmpty()) {
                try {
                    joinConfig = new JSONArray(raw);
                } catch (Exception ignored) {
                    /* invalid JSON -> none */ }
            }
        }

        try {
            // The join table must be an existing form's table. All targets are validated
            // before mutating/persisting so a bad join is never half-applied.
            Set<String> formTables = formTableNames();
            // Join keys are resolved against the binder's own form first. The formId argument is
            // used only when the binder names no form.
            String mainFormId = binderFormId(currentDatalist);
            if (mainFormId.isEmpty()) {
                mainFormId = formId; // binder has no form yet -> fall back to the given form
            }

            Set<String> joinedTables = new HashSet<>();
            JSONArray joins = new JSONArray();
            if (joinConfig != null) {
                for (int i = 0; i < joinConfig.length(); i++) {
                    JSONObject join = joinConfig.optJSONObject(i);
                    if (join == null) {
                        continue;
                    }
                    JSONObject tableJoin = createTableJoin(join);
                    // Normalise prefixed table names, but reject tables that are not forms.
                    String requested = tableJoin.optString("tableName", "").trim();
                    // Names are compared against form tables only after the physical-table prefix
                    // is stripped, and the stripped name is what gets saved.
                    String table = stripPhysicalTablePrefix(requested);
                    // When formTableNames() returns nothing, only the empty-name check applies, so
                    // any non-empty table name is accepted.
                    if (table.isEmpty() || (!formTables.isEmpty() && !formTables.contains(table))) {
                        return createErrorResult("Cannot join '" + requested + "': it is not the table of any form in "
                                + "this app" + (formTables.isEmpty() ? "" : " (form tables: " + String.join(", ", formTables) + ")")
                                + ". No join was configured.");
                    }
                    tableJoin.put("tableName", table);
                    // joinedTables holds only the tables of earlier joins in this call. A table is
                    // added after its keys pass, so a join can refer to tables joined before it
                    // but not after it.
                    String problem = normaliseJoinKeys(tableJoin, table, mainFormId, joinedTables);
                    if (problem != null) {
                        return createErrorResult(problem + " No join was configured.");
                    }
                    joinedTables.add(table);
                    joins.put(tableJoin);
                }
            }

            JSONObject binder = currentDatalist.optJSONObject("binder");
            String binderClass = (binder != null) ? binder.optString("className", "") : "";

            // Joins are applied by AdvancedFormRowDataListBinder. A FormRowDataListBinder is
            // switched to it only when joins are given.
            boolean switched = false;
            // Four outcomes: no binder means one is always created, even with zero joins, and
            // switched stays false. A FormRowDataListBinder is converted only when at least one
            // join is given. An Advanced binder is kept. Any other binder passes through only when
            // joins is empty, and then receives an empty "joins" property.
            if (binderClass.isEmpty() || (joins.length() > 0
                    && "org.prinevik.apps.datalist.lib.FormRowDataListBinder".equals(binderClass))) {
                // No binder yet, or a form binder that needs the switch for its joins.
                switched = !binderClass.isEmpty();
                binder = toAdvancedFormBinder(binder, formId);
            } else if (joins.length() > 0
                    && !"org.prinevik.plugin.enterprise.AdvancedFormRowDataListBinder".equals(binderClass)) {
                // any other binder cannot run joins and must not be silently replaced.
                return createErrorResult("This list reads its rows through " + binderClass
                        + ", which cannot join tables; joins need a form binder. No join was configured.");
            }

            // binder is non-null here. An empty binderClass was replaced above, and a non-empty
            // one could only come from an existing binder object.
            JSONObject binderProps = binder.optJSONObject("properties");
            if (binderProps == null) {
                binderProps = new JSONObject();
            }
            // The whole "joins" array is replaced, not appended to. A missing or unparsable
            // joinConfig therefore leaves an empty array and clears any earlier joins.
            binderProps.put("joins", joins);
            binder.put("properties", binderProps);

            currentDatalist.put("binder", binder);
            persistDatalist(currentDatalist);

            return createSuccessResult(switched
                    ? "Table joins configured. The list's binder was switched from "
                      + "FormRowDataListBinder to AdvancedFormRowDataListBinder, the binder that applies joins."
                    : "Table joins configured successfully", currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error configuring table joins");
            throw new AgentException("Error configuring table joins: " + e.getMessage());
        }
    }

    // =========================================================================
    // add_datalist_actions: append row actions and datalist actions
    // =========================================================================
    private String addDatalistActions(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) {
            return createErrorResult("No active datalist found.");
        }

        JSONObject actionConfig = args.optJSONObject("actionConfig");
        if (actionConfig == null) {
            // A bare JSON array is taken as the rowActions list; anything that cannot be
            // read as an object is refused below instead of reporting success.
            JSONArray rowActionList = parseArrayArg(args, "actionConfig");
            String raw = args.optString("actionConfig", "").trim();
            if (rowActionList != null && raw.startsWith("[")) {
                actionConfig = new JSONObject().put("rowActions", rowActionList);
            } else if (!raw.isEmpty()) {
                try {
                    actionConfig = new JSONObject(raw);
                } catch (Exception ignored) {
                    /* invalid JSON -> null, refused below */ }
            }
        }
        if (actionConfig == null) {
            return createErrorResult("actionConfig must be a JSON object: "
                    + "{\"rowActions\":[...],\"datalistActions\":[...]}. No action was added.");
        }

        try {
            JSONArray actions = currentDatalist.optJSONArray("actions");
            if (actions == null) {
                actions = new JSONArray();
            }
            JSONArray rowActions = currentDatalist.optJSONArray("rowActions");
            if (rowActions == null) {
                rowActions = new JSONArray();
            }

            if (actionConfig != null) {
                // Build every new action before touching the lists: one unsupported type
                // refuses the whole call with nothing added.
                List<JSONObject> newRowActions = new ArrayList<>();
                List<JSONObject> newActions = new ArrayList<>();
                try {
                    JSONArray rowActionConfig = actionConfig.optJSONArray("rowActions");
                    if (rowActionConfig != null) {
                        for (int i = 0; i < rowActionConfig.length(); i++) {
                            // getJSONObject throws for a non-object entry. That is not an
                            // IllegalArgumentException, so it reaches the outer catch and surfaces
                            // as an AgentException rather than an error result.
                            newRowActions.add(createRowAction(rowActionConfig.getJSONObject(i)));
                        }
                    }
                    JSONArray datalistActionConfig = actionConfig.optJSONArray("datalistActions");
                    if (datalistActionConfig != null) {
                        for (int i = 0; i < datalistActionConfig.length(); i++) {
                            newActions.add(createDatalistAction(datalistActionConfig.getJSONObject(i)));
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // the specific reason is returned to the caller instead of being swallowed.
                    return createErrorResult(e.getMessage());
                }
                // An id that collides with an existing action is made unique; the existing
                // action keeps its id.
                for (JSONObject a : newRowActions) {
                    // rowActions grows as each new action is appended. Two new actions asking for
                    // the same id therefore also end up with distinct ids.
                    a.put("id", uniqueActionId(rowActions, a.optString("id")));
                    rowActions.put(a);
                }
                for (JSONObject a : newActions) {
                    a.put("id", uniqueActionId(actions, a.optString("id")));
                    actions.put(a);
                }
            }

            // Both keys are written back even if they were absent, so the saved datalist always
            // has "actions" and "rowActions".
            currentDatalist.put("actions", actions);
            currentDatalist.put("rowActions", rowActions);
            persistDatalist(currentDatalist);

            return createSuccessResult("Actions added successfully", currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error adding actions");
            throw new AgentException("Error adding actions: " + e.getMessage());
        }
    }

    // =========================================================================
    // configure_column_visibility: hide or show columns by name
    // =========================================================================
    private String configureColumnVisibility(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) {
            return createErrorResult("No active datalist found.");
        }

        JSONArray visibilityRules = parseArrayArg(args, "visibilityRules");
        if (visibilityRules == null) {
            String raw = args.optString("visibilityRules", "").trim();
            if (!raw.isEmpty()) {
                try {
                    visibilityRules = new JSONArray(raw);
                } catch (Exception ignored) {
                    /* invalid JSON -> none */ }
            }
        }

        try {
            JSONArray columns = currentDatalist.optJSONArray("columns");
            if (columns != null && visibilityRules != null) {
                for (int i = 0; i < visibilityRules.length(); i++) {
                    JSONObject rule = visibilityRules.optJSONObject(i);
                    if (rule == null) {
                        continue;
                    }
                    String targetColumn = rule.optString("columnName");
                    // Any action other than "hide", including a misspelled one, makes the column
                    // visible.
                    String action = rule.optString("action", "hide");
                    for (int j = 0; j < columns.length(); j++) {
                        // getJSONObject throws for a non-object column entry, which becomes an
                        // AgentException.
                        JSONObject col = columns.getJSONObject(j);
                        // All columns with this name are updated. A rule naming no existing column
                        // is skipped without an error.
                        if (col.optString("name").equals(targetColumn)) {
                            // hidden is stored as the strings "true"/"false", not as JSON
                            // booleans.
                            col.put("hidden", "hide".equals(action) ? "true" : "false");
                        }
                    }
                }
                currentDatalist.put("columns", columns);
            }

            // Persisted and reported as success even when no rule matched or no rules were given.
            persistDatalist(currentDatalist);
            return createSuccessResult("Column visibility configured successfully", currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error configuring visibility");
            throw new AgentException("Error configuring visibility: " + e.getMessage());
        }
    }

    // =========================================================================
    // configure_datalist_template: set the datalist template plugin and its layout
    // properties
    // =========================================================================
    private String configureDatalistTemplate(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) {
            return createErrorResult("No active datalist found.");
        }

        String templateType = args.optString("templateType", "table");
        JSONObject templateConfig = args.optJSONObject("templateConfig");
        // templateConfig may arrive as an object or as JSON text. Unparsable text leaves it null,
        // and every property then takes its default.
        if (templateConfig == null) {
            String raw = args.optString("templateConfig", "").trim();
            if (!raw.isEmpty()) {
                try {
                    templateConfig = new JSONObject(raw);
                } catch (Exception ignored) {
                    /* invalid JSON -> omitted */ }
            }
        }

        try {
            // A fresh template object replaces the old one, so properties from a previously
            // configured template are dropped.
            JSONObject template = new JSONObject();
            JSONObject properties = new JSONObject();

            // The table types clear the template className (the classic grid); every other
            // type names a template plugin together with its layout properties.
            switch (templateType.toLowerCase()) {
                case "table":
                case "table_classic":
                case "classic":
                case "default":
                    template.put("className", "");
                    break;
                case "card_simple":
                case "card simple":
                case "simple_card":
                case "cards":
                    template.put("className", "org.prinevik.apps.datalist.lib.SimpleCardTemplate");
                    // Keys missing from templateConfig are stored as empty strings, never omitted.
                    properties.put("image", templateConfig != null ? templateConfig.optString("image", "") : "");
                    properties.put("inlineLabel", templateConfig != null ? templateConfig.optString("inlineLabel", "") : "");
                    properties.put("footerMsg", templateConfig != null ? templateConfig.optString("footerMsg", "") : "");
                    properties.put("cardAction", templateConfig != null ? templateConfig.optString("cardAction", "") : "");
                    // Defaults on a 12-column grid: col-12 gives one card per row on mobile,
                    // col-md-6 gives 12/6 = 2 on tablet, and col-lg-3 gives 12/3 = 4 on desktop.
                    properties.put("columns_mobile", templateConfig != null ? templateConfig.optString("columns_mobile", "col-12") : "col-12");
                    properties.put("columns_tablet", templateConfig != null ? templateConfig.optString("columns_tablet", "col-md-6") : "col-md-6");
                    properties.put("columns_desktop", templateConfig != null ? templateConfig.optString("columns_desktop", "col-lg-3") : "col-lg-3");
                    break;
                case "card_icon":
                case "card icon":
                case "icon_card":
                case "app_icon":
                    template.put("className", "org.prinevik.apps.datalist.lib.AppIconTemplate");
                    properties.put("columns_mobile", templateConfig != null ? templateConfig.optString("columns_mobile", "col-12") : "col-12");
                    properties.put("columns_tablet", templateConfig != null ? templateConfig.optString("columns_tablet", "col-md-6") : "col-md-6");
                    properties.put("columns_desktop", templateConfig != null ? templateConfig.optString("columns_desktop", "col-lg-3") : "col-lg-3");
                    properties.put("splitListByColumn", templateConfig != null ? templateConfig.optString("splitListByColumn", "") : "");
                    properties.put("enableSuperApp", templateConfig != null ? templateConfig.optString("enableSuperApp", "") : "");
                    break;
                case "list_column":
                case "list column":
                case "column_data":
                case "column data":
                    template.put("className", "org.prinevik.plugin.enterprise.ColumnDataListTemplate");
                    properties.put("actionsStyle", templateConfig != null ? templateConfig.optString("actionsStyle", "") : "");
                    break;
                case "list_simple":
                case "list simple":
                case "simple_list":
                case "simple list":
                    template.put("className", "org.prinevik.plugin.enterprise.SimpleListTemplate");
                    properties.put("actionsStyle", templateConfig != null ? templateConfig.optString("actionsStyle", "") : "");
                    break;
                default:
                    // an unknown templateType is refused rather than silently becoming the
                    // classic table.
                    return createErrorResult("Unknown templateType '" + templateType
                            + "'. Supported values: table_classic (or: table, classic, default), card_simple (or: cards), "
                            + "card_icon (or: app_icon), list_column (or: column_data), list_simple (or: simple_list).");
            }

            template.put("properties", properties);
            currentDatalist.put("template", template);

            persistDatalist(currentDatalist);
            return createSuccessResult("Template configured successfully", currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error configuring template");
            throw new AgentException("Error configuring template: " + e.getMessage());
        }
    }

    // =========================================================================
    // mutate_datalist: dispatch one edit operation on the active datalist to its
    // handler
    // =========================================================================
    private String mutateDatalist(JSONObject args) throws AgentException {
        // The operation is trimmed and lowercased, but target is only trimmed, so names and ids
        // are matched case-sensitively.
        String operation = args.optString("operation", "").trim().toLowerCase();
        String target = args.optString("target", "").trim();
        Object payloadRaw = resolvePayload(args);

        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) {
            // Checked after the arguments are read, so an unknown operation with no active
            // datalist reports the missing datalist.
            return createErrorResult("No active datalist found. Call create_enhanced_datalist first.");
        }

        try {
            switch (operation) {
                case "remove_column":
                    return mutRemoveColumn(currentDatalist, target);
                case "rename_column":
                    return mutRenameColumn(currentDatalist, target, toObject(payloadRaw));
                case "update_column":
                    return mutUpdateColumn(currentDatalist, target, toObject(payloadRaw));
                case "duplicate_column":
                    return mutDuplicateColumn(currentDatalist, target, toObject(payloadRaw));
                case "reorder_columns":
                    return mutReorderColumns(currentDatalist, toObject(payloadRaw));
                case "clear_column_formatter":
                    return mutClearColumnFormatter(currentDatalist, target);
                case "set_column_action":
                    return mutSetColumnAction(currentDatalist, target, toObject(payloadRaw));
                case "remove_filter":
                    return mutRemoveFilter(currentDatalist, target);
                case "update_filter":
                    return mutUpdateFilter(currentDatalist, target, toObject(payloadRaw));
                case "remove_row_action":
                    return mutRemoveAction(currentDatalist, target, "rowActions");
                case "remove_action":
                    return mutRemoveAction(currentDatalist, target, "actions");
                case "update_row_action":
                    return mutUpdateAction(currentDatalist, target, "rowActions", toObject(payloadRaw));
                case "update_action":
                    return mutUpdateAction(currentDatalist, target, "actions", toObject(payloadRaw));
                case "update_binder_property":
                    return mutUpdateBinderProperty(currentDatalist, target, toObject(payloadRaw));
                case "update_datalist":
                    return mutUpdateDatalist(currentDatalist, toObject(payloadRaw));
                default:
                    return createErrorResult("Unknown operation: '" + operation
                            + "'. Supported operations: remove_column, rename_column, update_column, duplicate_column, reorder_columns, clear_column_formatter, set_column_action, remove_filter, update_filter, remove_row_action, remove_action, update_row_action, update_action, update_binder_property, update_datalist");
            }
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error in mutate_datalist");
            throw new AgentException("mutate_datalist failed: " + e.getMessage());
        }
    }

    // =========================================================================
    // patch_element: merge properties into one column, filter, action or the datalist
    // =========================================================================
    private String fnPatchElement(JSONObject args) {
        String elementType = args.optString("elementType", "").trim().toLowerCase();
        String elementId = args.optString("elementId", "").trim();
        // A nested object argument is read back as its JSON text by optString, so both object and
        // string forms parse below. The "{}" default is refused by the empty check.
        String propsStr = args.optString("properties", "{}").trim();
        if (elementType.isEmpty()) {
            return createErrorResult("elementType is required.");
        }

        JSONObject payload;
        try {
            payload = new JSONObject(propsStr);
        } catch (Exception e) {
            return createErrorResult("properties must be valid JSON: " + e.getMessage());
        }
        if (payload.length() == 0) {
            return createErrorResult("properties must contain at least one key-value pair.");
        }

        JSONObject dl = retrieveDatalist();
        if (dl == null) {
            return createErrorResult("No active datalist found. Call create_enhanced_datalist first.");
        }

        switch (elementType) {
            case "column": {
                JSONObject col = findColumn(dl, elementId);
                if (col == null) {
                    return createErrorResult("Column '" + elementId + "' not found.");
                }
                String problem = checkColumnPayload(dl, col, payload);
                if (problem != null) {
                    return createErrorResult(problem);
                }
                mergeInto(col, payload);
                break;
            }
            case "filter": {
                JSONArray filters = dl.optJSONArray("filters");
                if (filters == null) {
                    return createErrorResult("No filters on this datalist.");
                }
                JSONObject found = null;
                for (int i = 0; i < filters.length(); i++) {
                    JSONObject f = filters.optJSONObject(i);
                    // Filters match on id or name, and the first match wins. Actions below match
                    // on id only.
                    if (f != null && (elementId.equals(f.optString("id")) || elementId.equals(f.optString("name")))) {
                        found = f;
                        break;
                    }
                }
                if (found == null) {
                    return createErrorResult("Filter '" + elementId + "' not found.");
                }
                mergeInto(found, payload);
                break;
            }
            case "action":
            case "row_action": {
                String arrayKey = "row_action".equals(elementType) ? "rowActions" : "actions";
                JSONArray actions = dl.optJSONArray(arrayKey);
                if (actions == null) {
                    return createErrorResult("No " + arrayKey + " on this datalist.");
                }
                JSONObject found = null;
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject a = actions.optJSONObject(i);
                    if (a != null && elementId.equals(a.optString("id"))) {
                        found = a;
                        break;
                    }
                }
                if (found == null) {
                    return createErrorResult("Action '" + elementId + "' not found in " + arrayKey + ".");
                }
                mergeInto(found, payload);
                break;
            }
            case "datalist": {
                // Structural parts of the datalist are changed through their own tools.
                List<String> guarded = Arrays.asList("columns", "filters", "binder", "actions",
                        "rowActions", "template");
                for (String key : guarded) {
                    if (payload.has(key)) {
                        return createErrorResult("Cannot overwrite '" + key
                                + "' via patch_element. Use dedicated tools for structural changes.");
                    }
                }
                String problem = checkDatalistKeys(dl, payload);
                if (problem != null) {
                    return createErrorResult(problem);
                }
                mergeInto(dl, payload);
                break;
            }
            default:
                return createErrorResult("Unknown elementType '" + elementType
                        + "'. Use: column, filter, action, row_action, datalist.");
        }

        // Reached only after a case has merged successfully. Every refusal above returns before
        // any change, so nothing is persisted on error.
        persistDatalist(dl);
        return createSuccessResult("Element '" + elementId + "' (" + elementType + ") patched.", dl);
    }

    // ── mutate_datalist operation handlers ─────────────────────────────────────

    private String mutRemoveColumn(JSONObject dl, String colName) {
        if (colName.isEmpty())
            return createErrorResult("target (column name) is required for remove_column");
        JSONArray columns = dl.optJSONArray("columns");
        if (columns == null)
            return createErrorResult("Datalist has no columns");
        // First pass decides the match key for the whole removal. Example: with target "status",
        // if any column is named "status", a different column whose id is "status" is kept.
        boolean byName = false;
        for (int i = 0; i < columns.length() && !byName; i++) {
            JSONObject col = columns.optJSONObject(i);
            byName = col != null && colName.equals(col.optString("name"));
        }
        JSONArray updated = new JSONArray();
        boolean found = false;
        // Every matching column is removed, not just the first. Null entries are dropped from the
        // rebuilt array as well.
        for (int i = 0; i < columns.length(); i++) {
            JSONObject col = columns.optJSONObject(i);
            if (col == null) continue;
            // Match on "name" when some column carries that name, otherwise on "id".
            if (colName.equals(col.optString(byName ? "name" : "id"))) {
                found = true;
                continue;
            }
            updated.put(col);
        }
        if (!found)
            return createErrorResult("Column '" + colName + "' not found");
        dl.put("columns", updated);
        persistDatalist(dl);
        return createSuccessResult("Column '" + colName + "' removed", dl);
    }

    private String mutRenameColumn(JSONObject dl, String colName, JSONObject payload) {
        if (colName.isEmpty())
            return createErrorResult("target (column name) is required for rename_column");
        // Only the display label changes. Name and id stay as they are, so filters and actions
        // that refer to the column still resolve.
        if (payload != null && payload.has("label")) {
            JSONObject col = findColumn(dl, colName);
            if (col == null)
                return createErrorResult("Column '" + colName + "' not found");
            col.put("label", payload.getString("label"));
            persistDatalist(dl);
            return createSuccessResult("Column '" + colName + "' renamed to '" + payload.getString("label") + "'", dl);
        }
        return createErrorResult("payload must contain {\"label\":\"New Label\"}");
    }



    // ── mutate operations ─────────────────────────────────────────────────────

    /** UPDATE COLUMN — merge payload properties into an existing column. */
    private String mutUpdateColumn(JSONObject dl, String colName, JSONObject payload) {
        if (colName.isEmpty()) return createErrorResult("target (column name) is required for update_column");
        if (payload == null || payload.length() == 0)
            return createErrorResult("payload must contain at least one property to update");
        // The payload is checked before the merge, so a bad name or id never reaches the column.
        JSONObject col = findColumn(dl, colName);
        if (col == null) return createErrorResult("Column '" + colName + "' not found");
        String problem = checkColumnPayload(dl, col, payload);
        if (problem != null) return createErrorResult(problem);
        mergeInto(col, payload);
        persistDatalist(dl);
        return createSuccessResult("Column '" + colName + "' updated", dl);
    }

    /**
     * DUPLICATE COLUMN — copy an existing column so one field can be shown twice.
     * The copy is stored under a unique {@code id} so the two are addressed differently.
     *
     * target  = id or name of the source column to copy
     * payload = overrides merged into the copy (typically {"label":"Proof","id":"currency_2"})
     */
    private String mutDuplicateColumn(JSONObject dl, String colName, JSONObject payload) {
        if (colName.isEmpty()) return createErrorResult(
                "target (column name or id) is required for duplicate_column");
        JSONObject source = findColumn(dl, colName);
        if (source == null) return createErrorResult("Column '" + colName + "' not found");

        // The string round-trip makes a deep copy, so merging changes into the copy cannot alter
        // the source column or its nested format and action objects.
        JSONObject copy = new JSONObject(source.toString());
        JSONObject changes = payload != null ? new JSONObject(payload.toString()) : new JSONObject();

        // Guarantee a distinct id so the duplicate is addressed separately.
        if (changes.optString("id", "").trim().isEmpty()) {
            // Without this, the copy would keep the source's id and the two columns could not be
            // told apart. With three columns whose ids are column_0 to column_2, this yields
            // column_3.
            changes.put("id", nextColumnId(dl.optJSONArray("columns")));
        }
        if (changes.optString("label", "").trim().isEmpty()) {
            changes.put("label", source.optString("label") + " (Copy)");
        }
        // The copy is not yet in the columns array, so the uniqueness check compares it against
        // every existing column, including the source. A payload id equal to the source's id is
        // therefore rejected.
        String problem = checkColumnPayload(dl, copy, changes);
        if (problem != null) return createErrorResult(problem);
        mergeInto(copy, changes);

        // Insert the copy immediately after the source column.
        JSONArray columns = dl.getJSONArray("columns");
        JSONArray updated = new JSONArray();
        for (int i = 0; i < columns.length(); i++) {
            updated.put(columns.get(i));
            // The match is by reference, so the copy is placed right after the exact object
            // findColumn returned. This also holds when two columns have equal content.
            if (columns.opt(i) == source) updated.put(copy);
        }
        dl.put("columns", updated);
        persistDatalist(dl);
        return createSuccessResult("Column '" + colName + "' duplicated as column id '"
                + copy.optString("id") + "' labelled '" + copy.optString("label")
                + "'; the copy reads the same field '" + copy.optString("name") + "'", dl);
    }

    /**
     * Check a column payload before it is merged into a column.
     *
     * <ul>
     *   <li>{@code name} must be a real field on this datalist's form or a joined
     *       column name. The name is the field the column reads, so a name that
     *       does not exist renders a blank column.</li>
     *   <li>{@code id} must be non-empty and unique among the columns.</li>
     * </ul>
     *
     * @return an error message naming the available fields, or {@code null} if the payload is sound
     */
    private String checkColumnPayload(JSONObject dl, JSONObject col, JSONObject payload) {
        if (payload.has("name")) {
            String name = payload.optString("name", "").trim();
            // An unchanged name is not revalidated, so other properties can still be edited on a
            // column whose name is not a known field.
            if (!name.equals(col.optString("name"))) {
                String formId = binderFormId(dl);
                Set<String> fields = new LinkedHashSet<>(getValidFormFieldIds(formId));
                // An unknown form gives no field list, so a non-empty name passes unchecked. An
                // empty name still falls through and is rejected unless a joined column has an
                // empty name.
                if (!name.isEmpty() && fields.isEmpty()) {
                    // No known fields for the form — cannot verify, so let the write through.
                } else {
                    // Joined names are added only after the emptiness test, so that test reflects
                    // form fields alone.
                    fields.addAll(joinedColumnNames(dl));
                    if (!fields.contains(name)) {
                        return "'" + name + "' is not a field of form '" + formId + "'. "
                                + "A column's name is the field it reads, so the column would be blank. "
                                + "To change the header use label; to show a field in a second column use "
                                + "duplicate_column. Fields: " + String.join(", ", fields);
                    }
                }
            }
        }
        if (payload.has("id")) {
            String id = payload.optString("id", "").trim();
            if (id.isEmpty()) return "A column id cannot be empty.";
            JSONArray columns = dl.optJSONArray("columns");
            for (int i = 0; columns != null && i < columns.length(); i++) {
                JSONObject other = columns.optJSONObject(i);
                // Skipping the column being edited lets an update resubmit the column's own
                // current id.
                if (other == null || other == col) continue;
                if (id.equals(other.optString("id"))) {
                    return "Column id '" + id + "' is already used by another column.";
                }
            }
        }
        return null;
    }

    /** First free id of the form column_N, starting at the column count. */
    private static String nextColumnId(JSONArray columns) {
        java.util.Set<String> used = new java.util.HashSet<>();
        for (int i = 0; columns != null && i < columns.length(); i++) {
            JSONObject col = columns.optJSONObject(i);
            if (col != null) used.add(col.optString("id"));
        }
        // The search starts at the column count, not at zero, and steps up past taken ids. For
        // columns with ids column_0 and column_1 it returns column_2. If column_2 is already
        // taken, it returns column_3.
        int n = columns != null ? columns.length() : 0;
        while (used.contains("column_" + n)) n++;
        return "column_" + n;
    }

    /** REORDER COLUMNS — rearrange columns per payload.order array (names, ids or labels). */
    private String mutReorderColumns(JSONObject dl, JSONObject payload) {
        if (payload == null || !payload.has("order"))
            return createErrorResult("payload must contain {\"order\":[\"col1\",\"col2\",…]}");
        JSONArray orderArr = payload.optJSONArray("order");
        if (orderArr == null) return createErrorResult("payload.order must be a JSON array");

        JSONArray columns = dl.optJSONArray("columns");
        if (columns == null) return createErrorResult("Datalist has no columns");

        // Build a list of existing column objects.
        List<JSONObject> remaining = new ArrayList<>();
        for (int i = 0; i < columns.length(); i++) {
            JSONObject col = columns.optJSONObject(i);
            if (col != null) remaining.add(col);
        }

        JSONArray reordered = new JSONArray();
        // Add columns in the order specified, matching by name, then id, then label.
        for (int i = 0; i < orderArr.length(); i++) {
            // Blank tokens are skipped, and tokens that match no remaining column are ignored
            // without an error.
            String token = orderArr.optString(i, "").trim();
            if (token.isEmpty()) continue;
            JSONObject col = null;
            // Name is tried first, then id, then label. The first key with any match wins, so a
            // token equal to one column's name and another column's label picks the name match.
            for (String key : new String[]{"name", "id", "label"}) {
                for (JSONObject c : remaining) {
                    String v = c.optString(key, "").trim();
                    // Only labels are compared ignoring case. Names and ids must match exactly.
                    if ("label".equals(key) ? v.equalsIgnoreCase(token) : v.equals(token)) {
                        col = c; break;
                    }
                }
                if (col != null) break;
            }
            if (col != null) {
                reordered.put(col);
                // A matched column leaves the pool, so a repeated token cannot place the same
                // column twice.
                remaining.remove(col);
            }
        }
        // Append any columns not mentioned in the order array.
        for (JSONObject c : remaining) reordered.put(c);

        // Renumber IDs so they reflect the new position.
        for (int i = 0; i < reordered.length(); i++) {
            // Every id is rewritten by position, which replaces custom ids such as one chosen in
            // duplicate_column. Ids stay unique because each index is used once. Entries that are
            // not objects were dropped above, so this lookup never returns null.
            reordered.optJSONObject(i).put("id", "column_" + i);
        }

        dl.put("columns", reordered);
        persistDatalist(dl);
        return createSuccessResult("Columns reordered", dl);
    }

    /**
     * CLEAR COLUMN FORMATTER — remove the formatter (format) from a grid column
     * and clear its renderHtml so the datalist shows the raw value instead of
     * the formatter's HTML. Column is found by {@code name} or, as a fallback,
     * by {@code label}.
     *
     * payload = {} (no properties needed)
     */
    private String mutClearColumnFormatter(JSONObject dl, String colName) {
        if (colName.isEmpty()) return createErrorResult("target (column name) is required for clear_column_formatter");
        JSONObject col = findColumn(dl, colName);
        // The label fallback applies only to this operation. The other column operations match
        // through findColumn alone.
        if (col == null) col = findColumnByLabel(dl, colName);
        if (col == null) return createErrorResult("Column '" + colName + "' not found (checked both field name and label)");
        // Set format to an empty formatter (empty className + empty properties) and clear renderHtml.
        JSONObject emptyFormat = new JSONObject();
        emptyFormat.put("className", "");
        emptyFormat.put("properties", new JSONObject());
        col.put("format", emptyFormat);
        col.put("renderHtml", "");
        persistDatalist(dl);
        return createSuccessResult("Formatter cleared on column '" + col.optString("name") + "'", dl);
    }

    /** SET COLUMN ACTION — replace (or add) the action on a named column. */
    private String mutSetColumnAction(JSONObject dl, String colName, JSONObject payload) {
        if (colName.isEmpty()) return createErrorResult("target (column name) is required for set_column_action");
        JSONObject col = findColumn(dl, colName);
        if (col == null) return createErrorResult("Column '" + colName + "' not found");
        // The payload replaces the whole action rather than merging into it. A null payload stores
        // an empty action object.
        col.put("action", payload != null ? payload : new JSONObject());
        persistDatalist(dl);
        return createSuccessResult("Action set on column '" + colName + "'", dl);
    }

    /** REMOVE FILTER — delete a filter by id or name. */
    private String mutRemoveFilter(JSONObject dl, String filterIdOrName) {
        if (filterIdOrName.isEmpty()) return createErrorResult("target (filter id or name) is required for remove_filter");
        JSONArray filters = dl.optJSONArray("filters");
        if (filters == null) return createErrorResult("Datalist has no filters");
        JSONArray updated = new JSONArray();
        boolean found = false;
        for (int i = 0; i < filters.length(); i++) {
            JSONObject f = filters.optJSONObject(i);
            if (f == null) continue;
            // Every filter whose id or name matches is removed, not just the first one. Entries
            // that are not objects are also dropped from the rebuilt array.
            if (filterIdOrName.equals(f.optString("id")) || filterIdOrName.equals(f.optString("name"))) {
                found = true;
            } else {
                updated.put(f);
            }
        }
        if (!found) return createErrorResult("Filter '" + filterIdOrName + "' not found");
        dl.put("filters", updated);
        persistDatalist(dl);
        return createSuccessResult("Filter '" + filterIdOrName + "' removed", dl);
    }

    /**
     * UPDATE FILTER — merge payload properties into an existing filter.
     *
     * The payload can be:
     *   - Top-level filter-object properties ({@code label}, {@code field},
     *     {@code type}, etc.) — merged directly into the filter object.
     *   - A {@code typeProperties} object — merged into {@code type.properties}
     *     after its date format keys are normalised.
     */
    private String mutUpdateFilter(JSONObject dl, String filterIdOrName, JSONObject payload) {
        if (filterIdOrName.isEmpty()) return createErrorResult("target (filter id or name) is required for update_filter");
        if (payload == null) return createErrorResult("payload is required for update_filter");
        JSONArray filters = dl.optJSONArray("filters");
        if (filters == null) return createErrorResult("Datalist has no filters");
        for (int i = 0; i < filters.length(); i++) {
            JSONObject f = filters.optJSONObject(i);
            if (f == null) continue;
            // Only the first filter matching by id or name is updated.
            if (!filterIdOrName.equals(f.optString("id")) && !filterIdOrName.equals(f.optString("name"))) continue;

            // Extract typeProperties so they are not put at the top level by the general merge below.
            JSONObject typeProps = payload.optJSONObject("typeProperties");

            // Merge all other top-level keys directly on the filter object.
            JSONObject topLevel = new JSONObject();
            for (String k : payload.keySet()) {
                if (!"typeProperties".equals(k)) topLevel.put(k, payload.get(k));
            }
            // Top-level keys are merged before typeProperties. If the payload replaces "type", the
            // typeProperties then go into the new type object.
            mergeInto(f, topLevel);

            // Merge typeProperties into type.properties (auto-created if needed).
            if (typeProps != null) {
                JSONObject typeObj = f.optJSONObject("type");
                if (typeObj == null) { typeObj = new JSONObject(); f.put("type", typeObj); }
                JSONObject innerProps = typeObj.optJSONObject("properties");
                if (innerProps == null) { innerProps = new JSONObject(); typeObj.put("properties", innerProps); }
                typeProps = normaliseDateFormats(typeProps);
                mergeInto(innerProps, typeProps);
            }

            // The filter was edited in place inside this same array. Putting the array back keeps
            // the datalist's reference to it unchanged.
            dl.put("filters", filters);
            persistDatalist(dl);
            return createSuccessResult("Filter '" + filterIdOrName + "' updated", dl);
        }
        return createErrorResult("Filter '" + filterIdOrName + "' not found");
    }

    /**
     * Normalise date format keys in a filter's typeProperties. Two format keys
     * use different notations:
     *
     *   format     → jQuery UI datepicker notation (mm=month, dd=day, yy=year)
     *   formatJava → Java SimpleDateFormat notation (MM=month, dd=day, yyyy=year)
     *
     * Notable difference: jQuery "mm" = month; Java "MM" = month; Java "mm" = MINUTE.
     *
     * Swaps the two values when each is in the other's notation, and converts a
     * value that is written in the wrong notation for its key.
     */
    private JSONObject normaliseDateFormats(JSONObject props) {
        String formatJava = props.optString("formatJava", null);
        String formatJQuery = props.optString("format", null);
        // Notation is judged only by the year token: "yyyy" means Java, and "yy" without "yyyy"
        // means jQuery. A format with neither is left untouched.
        if (formatJava != null && formatJQuery != null) {
            // Both provided — check if they are swapped.
            // A jQuery format uses yy (2-digit year); a Java format uses yyyy.
            boolean javaLooksLikeJQuery = formatJava.contains("yy") && !formatJava.contains("yyyy");
            boolean jQueryLooksLikeJava = formatJQuery.contains("yyyy");
            // When both values are in each other's notation they are exchanged as they are, with
            // no '/'-to-'-' rewrite. For example, formatJava "dd/mm/yy" and format "dd/MM/yyyy"
            // become formatJava "dd/MM/yyyy" and format "dd/mm/yy".
            if (javaLooksLikeJQuery && jQueryLooksLikeJava) {
                // They are swapped — correct it silently.
                props.put("formatJava", formatJQuery);
                props.put("format", formatJava);
            } else if (javaLooksLikeJQuery) {
                // formatJava is in jQuery notation: convert it to Java.
                props.put("formatJava", jqueryToJavaDateFormat(formatJava));
            } else if (jQueryLooksLikeJava) {
                // format is in Java notation: convert it to jQuery.
                props.put("format", javaToJqueryDateFormat(formatJQuery));
            }
        } else if (formatJava != null) {
            // Only formatJava given.
            if (formatJava.contains("yy") && !formatJava.contains("yyyy")) {
                // Given in jQuery notation: convert to Java.
                props.put("formatJava", jqueryToJavaDateFormat(formatJava));
            }
        } else if (formatJQuery != null) {
            // Only format given.
            if (formatJQuery.contains("yyyy")) {
                // Given in Java notation: convert to jQuery.
                props.put("format", javaToJqueryDateFormat(formatJQuery));
            }
        }
        return props;
    }

    /** Convert jQuery datepicker format (yy) to Java SimpleDateFormat (yyyy). */
    private String jqueryToJavaDateFormat(String jq) {
        // This also turns '/' into '-', so "dd/mm/yy" becomes "dd-MM-yyyy". The input never
        // contains "yyyy" here, so the "yy" replacement cannot produce "yyyyyyyy".
        return jq.replace('/', '-')
                 .replace("yy", "yyyy")
                 .replace("mm", "MM")   // jQuery mm=month → Java MM=month
                 .replace("dd", "dd");  // day is the same in both
    }

    /** Convert Java SimpleDateFormat (yyyy) to jQuery datepicker format (yy). */
    private String javaToJqueryDateFormat(String javaFormat) {
        // This also turns '/' into '-', so "dd/MM/yyyy" becomes "dd-mm-yy".
        return javaFormat.replace('/', '-')
                 .replace("yyyy", "yy")
                 .replace("MM", "mm")   // Java MM=month → jQuery mm=month
                 .replace("dd", "dd");  // day is the same in both
    }

    /** REMOVE ROW ACTION or REMOVE DATALIST ACTION — delete an action by id. */
    private String mutRemoveAction(JSONObject dl, String actionId, String arrayKey) {
        if (actionId.isEmpty()) return createErrorResult("target (action id) is required for " + arrayKey + " removal");
        JSONArray actions = dl.optJSONArray(arrayKey);
        if (actions == null) return createErrorResult("Datalist has no " + arrayKey);
        JSONArray updated = new JSONArray();
        boolean found = false;
        for (int i = 0; i < actions.length(); i++) {
            JSONObject a = actions.optJSONObject(i);
            if (a == null) continue;
            // Every action with this id is removed, and entries that are not objects are dropped
            // from the rebuilt array.
            if (actionId.equals(a.optString("id"))) { found = true; }
            else updated.put(a);
        }
        if (!found) return createErrorResult("Action '" + actionId + "' not found in " + arrayKey);
        dl.put(arrayKey, updated);
        persistDatalist(dl);
        return createSuccessResult("Action '" + actionId + "' removed from " + arrayKey, dl);
    }

    /** UPDATE ACTION — merge payload into an existing action in {@code arrayKey} found by id. */
    private String mutUpdateAction(JSONObject dl, String actionId, String arrayKey, JSONObject payload) {
        if (actionId.isEmpty()) return createErrorResult("target (action id) is required for update_action");
        if (payload == null) return createErrorResult("payload is required for update_action");
        JSONArray actions = dl.optJSONArray(arrayKey);
        if (actions == null) return createErrorResult("Datalist has no " + arrayKey);
        for (int i = 0; i < actions.length(); i++) {
            JSONObject a = actions.optJSONObject(i);
            if (a == null || !actionId.equals(a.optString("id"))) continue;
            // Merge "properties" deeply; merge other keys shallowly.
            if (payload.has("properties")) {
                JSONObject existingProps = a.optJSONObject("properties");
                if (existingProps == null) existingProps = new JSONObject();
                // Properties are merged into the existing ones, so keys the payload omits are
                // kept. Other top-level keys are overwritten outright.
                mergeInto(existingProps, payload.optJSONObject("properties"));
                a.put("properties", existingProps);
                for (String k : payload.keySet()) {
                    if (!"properties".equals(k)) a.put(k, payload.get(k));
                }
            } else {
                mergeInto(a, payload);
            }
            dl.put(arrayKey, actions);
            persistDatalist(dl);
            return createSuccessResult("Action '" + actionId + "' updated", dl);
        }
        return createErrorResult("Action '" + actionId + "' not found in " + arrayKey);
    }

    /** UPDATE BINDER PROPERTY — set a single property inside the binder.properties JSONObject. */
    private String mutUpdateBinderProperty(JSONObject dl, String propKey, JSONObject payload) {
        if (propKey.isEmpty()) return createErrorResult("target (binder property key) is required");
        JSONObject binder = dl.optJSONObject("binder");
        if (binder == null) return createErrorResult("Datalist has no binder configured");
        JSONObject binderProps = binder.optJSONObject("properties");
        if (binderProps == null) { binderProps = new JSONObject(); binder.put("properties", binderProps); }
        // If the payload has "value", only that value is stored. Otherwise the whole payload
        // object becomes the property value, so {"value":"x"} stores "x" and {"a":1} stores
        // {"a":1}.
        Object value = payload != null && payload.has("value") ? payload.get("value") : payload;
        if (value == null) return createErrorResult("payload must contain {\"value\":\"...\"}");
        binderProps.put(propKey, value);
        // binder is the same object already held by dl, so this put leaves it unchanged.
        dl.put("binder", binder);
        persistDatalist(dl);
        return createSuccessResult("Binder property '" + propKey + "' updated", dl);
    }

    /** UPDATE DATALIST — merge payload properties into the datalist root. */
    private String mutUpdateDatalist(JSONObject dl, JSONObject payload) {
        if (payload == null || payload.length() == 0)
            return createErrorResult("payload must contain at least one datalist property to update");
        // Prevent overwriting nested structures — those have their own operations.
        List<String> guarded = Arrays.asList("columns", "filters", "binder",
                "actions", "rowActions", "template");
        // Merging these keys would replace whole nested arrays or objects, so the request is
        // refused before anything is normalised.
        for (String k : guarded) {
            if (payload.has(k)) {
                return createErrorResult("Cannot overwrite '" + k
                        + "' via update_datalist. Use the dedicated operation for that key instead.");
            }
        }
        // Normalise datalist properties before writing:
        // "orderBy" must be a column or form field.
        // "order" accepts "asc"/"desc" and is stored as "2"/"1".
        JSONObject normalised = new JSONObject();
        for (String k : payload.keySet()) normalised.put(k, payload.get(k));
        // An empty orderBy is not validated and is written as it is.
        if (normalised.has("orderBy")) {
            String orderByVal = normalised.optString("orderBy", "").trim();
            if (!orderByVal.isEmpty() && !isValidSortField(dl, orderByVal)) {
                return createErrorResult("orderBy '" + orderByVal + "' does not match any column or form field "
                        + "on this datalist. Valid columns: " + columnNames(dl));
            }
        }
        if (normalised.has("order")) {
            String orderVal = normalised.optString("order", "").trim().toLowerCase();
            // Only "asc" and "desc", ignoring case, are translated. Any other value, including an
            // already numeric "1" or "2", is stored unchanged.
            if ("desc".equals(orderVal)) normalised.put("order", "1");
            else if ("asc".equals(orderVal)) normalised.put("order", "2");
        }

        if (normalised.has("showPageSizeSelector")) {
            // "showPageSizeSelector" is stored as its inverse, hidePageSize:
            // "false" hides the selector, any other value shows it.
            String show = normalised.optString("showPageSizeSelector", "").trim().toLowerCase();
            normalised.remove("showPageSizeSelector");
            // The key is inverted, so only "false" hides the selector. "true", an empty string or
            // any other value stores hidePageSize "false".
            normalised.put("hidePageSize", "false".equals(show) ? "true" : "false");
        }

        // The check runs on the normalised keys. showPageSizeSelector has already been replaced by
        // hidePageSize, so it never reaches the check.
        String problem = checkDatalistKeys(dl, normalised);
        if (problem != null) return createErrorResult(problem);

        mergeInto(dl, normalised);
        persistDatalist(dl);
        return createSuccessResult("Datalist properties updated", dl);
    }

    /**
     * Datalist-level properties accepted by update_datalist. mergeInto accepts
     * anything, so without this list a mis-typed key would be stored and ignored.
     */
    private static final Set<String> DATALIST_PROPERTY_KEYS = new HashSet<>(Arrays.asList(
            "id", "name", "description",
            "pageSize", "pageSizeSelectorOptions",
            "hidePageSize", "showPageSizeSelector",
            "order", "orderBy",
            "useSession", "showDataWhenFilterSet", "considerFilterWhenGetTotal",
            "responsive", "responsiveMode", "rowActionsMode", "rowActionsDropdownLabel", "disableResponsive",
            "draggabletable", "showhidecolumns",
            "mobileCardLayout", "cardCollapsible", "cardCollapseByDefault",
            "buttonPosition", "checkboxPosition"));

    /**
     * Reject top-level datalist properties that are neither known nor already
     * present on the datalist, rather than writing them to be ignored.
     *
     * @return the error to return to the model, or {@code null} if every key is known
     */
    private static String checkDatalistKeys(JSONObject dl, JSONObject payload) {
        List<String> unknown = new ArrayList<>();
        for (String k : payload.keySet()) {
            // A key already present on the datalist is accepted even if it is not in the known
            // list, so existing custom properties can still be updated.
            if (!DATALIST_PROPERTY_KEYS.contains(k) && !dl.has(k)) unknown.add(k);
        }
        if (unknown.isEmpty()) return null;
        return "Unknown datalist propert" + (unknown.size() == 1 ? "y" : "ies") + ": "
                + String.join(", ", unknown) + ". Nothing was changed. "
                + "To add a column use add_smart_columns; "
                + "to show a field in a second column use mutate_datalist duplicate_column.";
    }

    // ── Misc helpers ──────────────────────────────────────────────────────────

    /**
     * Return true if {@code fieldName} matches any column name or known form-field
     * ID in the datalist. Used to validate the {@code orderBy} property.
     */
    private boolean isValidSortField(JSONObject dl, String fieldName) {
        // Check columns.
        JSONArray columns = dl.optJSONArray("columns");
        if (columns != null) {
            for (int i = 0; i < columns.length(); i++) {
                // Only column names count here. Column ids and labels are not accepted as a sort
                // field.
                if (fieldName.equals(columns.optJSONObject(i) != null
                        ? columns.getJSONObject(i).optString("name") : "")) return true;
            }
        }
        // Check form fields of the binder's form.
        JSONObject binder = dl.optJSONObject("binder");
        // The form id is read straight from binder.properties.formDefId. Without a binder or
        // formDefId, only column names can validate orderBy.
        String formId = binder != null && binder.optJSONObject("properties") != null
                ? binder.getJSONObject("properties").optString("formDefId", "") : "";
        if (!formId.isEmpty()) {
            Set<String> validIds = getValidFormFieldIds(formId);
            if (validIds.contains(fieldName)) return true;
        }
        return false;
    }

    /** Return a comma-separated list of column names for use in error messages. */
    private String columnNames(JSONObject dl) {
        JSONArray columns = dl.optJSONArray("columns");
        // An empty or missing column list reads "(none)" so the error message never ends in a
        // blank.
        if (columns == null || columns.length() == 0) return "(none)";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.length(); i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(columns.getJSONObject(i).optString("name"));
        }
        return sb.toString();
    }



    /**
     * Returns the valid field IDs of a form. Sources, tried in order:
     *
     * <ol>
     *   <li><b>Precomputed field list</b> — the precomputedFormId / precomputedFieldIds properties.</li>
     *   <li><b>APP_CONTEXT</b> — the column names listed for the form.</li>
     *   <li><b>Form Builder JSON</b> — the formJson property.</li>
     *   <li><b>DB table columns</b> — the form table's column names.</li>
     * </ol>
     * Returns an empty set when no source is available.
     */
    private Set<String> getValidFormFieldIds(String formId) {
        // Any exception in a strategy ends the whole lookup with an empty set, and callers read
        // empty as "cannot validate", not as "no valid fields".
        try {
            // ── Strategy 1: pre-computed field list ───────────────────────────
            String preFormId    = getPropertyString("precomputedFormId");
            String preFieldIds  = getPropertyString("precomputedFieldIds");

            // Used only when the precomputed list targets this exact form; a list for another form
            // falls through to the next strategy.
            if (!preFieldIds.isEmpty() && formId.equals(preFormId)) {
                Set<String> ids = new LinkedHashSet<>();
                for (String f : preFieldIds.split(",")) {
                    String t = f.trim();
                    if (!t.isEmpty()) ids.add(t);
                }
                // System columns are added so they pass validation even when the precomputed list
                // omits them.
                ids.add("id"); ids.add("createdBy"); ids.add("createdByName");
                ids.add("dateCreated"); ids.add("dateModified");
                LogUtil.debug(getClass().getName(),
                    "getValidFormFieldIds: using precomputed fields — " + ids.size() +
                    " fields for formId=" + formId);
                return ids;
            }

            // ── Strategy 2: APP_CONTEXT ───────────────────────────────────────
            Set<String> ctxFields = getFieldIdsFromAppContext(formId);
            if (!ctxFields.isEmpty()) {
                LogUtil.debug(getClass().getName(),
                    "getValidFormFieldIds: using APP_CONTEXT — " + ctxFields.size() +
                    " fields for formId=" + formId);
                return ctxFields;
            }

            // ── Strategy 3: formJson property — Form Builder JSON ────────────
            Set<String> propFields = getFieldIdsFromFormJsonProperty(formId);
            if (!propFields.isEmpty()) {
                LogUtil.debug(getClass().getName(),
                    "getValidFormFieldIds: using formJson property — " + propFields.size() + " fields for formId=" + formId);
                return propFields;
            }

            // ── Strategy 4: DB schema query ──────────────────────────────────
            String appId      = getPropertyString("appId");
            String appVersion = getPropertyString("appVersion");

            if (appId == null || appId.isEmpty() || appVersion == null || appVersion.isEmpty()) {
                LogUtil.warn(getClass().getName(),
                    "Cannot validate form fields: appId or appVersion not provided");
                return Collections.emptySet();
            }

            AppDefinitionDao appDefDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            // A non-numeric appVersion throws NumberFormatException here, which is caught below
            // and yields an empty set.
            AppDefinition    appDef    = appDefDao.loadVersion(appId, Long.parseLong(appVersion));
            if (appDef == null) {
                LogUtil.warn(getClass().getName(), "Cannot validate form fields: AppDefinition not found for appId=" + appId);
                return Collections.emptySet();
            }

            FormDefinitionDao formDefDao  = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
            FormDefinition    formDef     = formDefDao.loadById(formId, appDef);
            if (formDef == null) {
                LogUtil.warn(getClass().getName(), "Cannot validate form fields: FormDefinition not found for formId=" + formId);
                return Collections.emptySet();
            }

            // Strip the c_ DB prefix so callers compare plain field IDs.
            FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
            Collection<String> dbCols = formDataDao.getFormDefinitionColumnNames(formDef.getTableName());

            Set<String> fieldIds = new HashSet<>();
            if (dbCols != null && !dbCols.isEmpty()) {
                for (String col : dbCols) {
                    // Handle both prefixed (c_field) and non-prefixed (field) column names
                    String fieldId = col.startsWith("c_") ? col.substring(2) : col;
                    fieldIds.add(fieldId);
                }
            }
            fieldIds.add("id");
            fieldIds.add("createdBy");
            fieldIds.add("createdByName");
            fieldIds.add("dateCreated");
            fieldIds.add("dateModified");
            // The five system IDs are always present, and unprefixed DB columns such as "id" or
            // "dateCreated" collapse into them. So a size above 5 means at least one user column
            // exists, e.g. c_title becomes "title" and the size is 6.
            if (fieldIds.size() > 5) {
                return fieldIds;
            }
            // Only the five system fields are known: without a user column list
            // validation is skipped rather than rejecting every field ID.
            LogUtil.warn(getClass().getName(),
                "Form " + formId + " has no user columns in DB — validation skipped");
            return Collections.emptySet();
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(), "Could not load form field IDs for validation: " + e.getMessage());
        }
        return Collections.emptySet();
    }

    /**
     * Reads field IDs for {@code formId} from {@link #APP_CONTEXT}.
     * Returns an empty set if APP_CONTEXT is not set or the form is not found.
     */
    private Set<String> getFieldIdsFromAppContext(String formId) {
        try {
            // The context is read only from the current thread, so it must be set on the thread
            // that runs the tool.
            JSONObject ctx = APP_CONTEXT.get();
            if (ctx == null) return Collections.emptySet();
            JSONArray forms = ctx.optJSONArray("forms");
            if (forms == null) return Collections.emptySet();
            for (int i = 0; i < forms.length(); i++) {
                JSONObject form = forms.optJSONObject(i);
                if (form != null && formId.equals(form.optString("id"))) {
                    JSONArray cols = form.optJSONArray("columnNames");
                    // An empty column list returns empty so the formJson and DB strategies still
                    // get a chance.
                    if (cols == null || cols.isEmpty()) return Collections.emptySet();
                    Set<String> ids = new HashSet<>();
                    for (int j = 0; j < cols.length(); j++) {
                        // Names are taken verbatim, with no c_ stripping. A non-string entry
                        // throws, and the catch returns an empty set.
                        ids.add(cols.getString(j));
                    }
                    ids.add("id"); ids.add("createdBy"); ids.add("createdByName");
                    ids.add("dateCreated"); ids.add("dateModified");
                    return ids;
                }
            }
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(), "getFieldIdsFromAppContext failed: " + e.getMessage());
        }
        return Collections.emptySet();
    }

    /**
     * Parses the {@code formJson} property set on this tool instance as a Form
     * Builder definition and extracts all field IDs from the element tree.
     * Returns an empty set if no formJson is present or if the formId in the
     * JSON does not match the requested formId.
     */
    private Set<String> getFieldIdsFromFormJsonProperty(String formId) {
        try {
            String raw = getPropertyString("formJson");
            if (raw == null || raw.isEmpty()) return Collections.emptySet();

            JSONObject formJson = new JSONObject(raw);
            // The form id is read from the top level first, then from properties.id.
            String fid = formJson.optString("id", "");
            if (fid.isEmpty()) {
                JSONObject props = formJson.optJSONObject("properties");
                if (props != null) fid = props.optString("id", "");
            }
            if (!formId.equals(fid)) {
                // The formJson is for a different form — skip
                return Collections.emptySet();
            }

            Set<String> fieldIds = new LinkedHashSet<String>();
            walkFormElements(formJson, fieldIds);
            // System fields are added only when the walk found real fields, so an empty result
            // still tells the caller this source gave nothing.
            if (!fieldIds.isEmpty()) {
                fieldIds.add("id");
                fieldIds.add("createdBy");
                fieldIds.add("createdByName");
                fieldIds.add("dateCreated");
                fieldIds.add("dateModified");
                LogUtil.debug(getClass().getName(),
                    "getFieldIdsFromFormJsonProperty: found " + fieldIds.size()
                    + " fields for formId=" + formId + " | " + fieldIds);
            } else {
                LogUtil.warn(getClass().getName(),
                    "getFieldIdsFromFormJsonProperty: no fields extracted from formJson for formId=" + formId);
            }
            return fieldIds;
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(), "getFieldIdsFromFormJsonProperty failed: " + e.getMessage());
            return Collections.emptySet();
        }
    }

    /** Container element classes (Form, Section, Column, Panel) whose ids are not form fields. */
    private static final Set<String> FORM_CONTAINER_CLASSES = new HashSet<String>(
        Arrays.asList(
            "org.prinevik.apps.form.model.Form",
            "org.prinevik.apps.form.model.Section",
            "org.prinevik.apps.form.model.Column",
            "org.prinevik.apps.form.lib.Panel"
        )
    );

    /** Recursively walks a Prinevik element tree and adds every non-container
     *  element's {@code id} property to {@code fieldIds}.
     */
    private void walkFormElements(JSONObject element, Set<String> fieldIds) {
        String className = element.optString("className", "");
        JSONObject props = element.optJSONObject("properties");

        // Collect the field ID if this is a real form field (not a container)
        if (!className.isEmpty() && !FORM_CONTAINER_CLASSES.contains(className) && props != null) {
            String fieldId = props.optString("id", "");
            if (!fieldId.isEmpty()) fieldIds.add(fieldId);
        }

        // Recurse into children, stored either in "elements" or in
        // "properties.elements"; the top-level list wins when present.
        JSONArray children = element.optJSONArray("elements");
        // When both lists exist, properties.elements is ignored.
        if (children == null && props != null) {
            children = props.optJSONArray("elements");
        }
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.optJSONObject(i);
                if (child != null) walkFormElements(child, fieldIds);
            }
        }
    }

    /**
     * Columns rejected by the last {@link #analyzeFormFields} call on this
     * thread (read back by {@link #lastDroppedColumns()}).
     */
    private static final ThreadLocal<List<String>> DROPPED_COLUMNS = ThreadLocal.withInitial(ArrayList::new);

    private List<String> analyzeFormFields(String formId, JSONArray keyColumns) {
        List<String> fields = new LinkedList<String>();
        // The per-thread list is reused and cleared on every call, so it only ever reflects the
        // most recent call on this thread.
        List<String> dropped = DROPPED_COLUMNS.get();
        dropped.clear();

        if (keyColumns != null && !keyColumns.isEmpty()) {
            // Start from the form's real fields.
            Set<String> validIds = new HashSet<String>(getValidFormFieldIds(formId));
            // Decided before join columns are added, so columns from a binder join alone never
            // switch validation on; only a known form schema does.
            boolean canValidate = !validIds.isEmpty();

            // Columns that come from a binder join are accepted as well.
            validIds.addAll(joinedColumnNames(retrieveDatalist()));

            if (!canValidate) {
                // The form schema is not reachable: use the requested columns
                // unvalidated instead of falling back to the defaults.
                LogUtil.warn(getClass().getName(),
                    "Cannot validate form fields for '" + formId + "' — no schema available. "
                    + "Using the " + keyColumns.length()
                    + " requested column(s) unvalidated rather than falling back to defaults.");
                for (int i = 0; i < keyColumns.length(); i++) {
                    String col = keyColumns.optString(i, "").trim();
                    if (!col.isEmpty()) fields.add(col);
                }
            } else {
                // Drop any column the form does not contain; the survivors are
                // used verbatim.
                for (int i = 0; i < keyColumns.length(); i++) {
                    String col = keyColumns.optString(i, "").trim();
                    if (col.isEmpty()) continue;
                    if (!validIds.contains(col)) {
                        LogUtil.warn(getClass().getName(),
                            "Column '" + col + "' not found in form '" + formId + "' — skipped.");
                        dropped.add(col);
                        continue;
                    }
                    fields.add(col);
                }
            }
        }

        // DEFAULT only when the caller supplied no columns at all — not when they
        // supplied only invalid ones.
        if (fields.isEmpty() && dropped.isEmpty()) {
            fields.add("id");
            fields.add("dateCreated");
        }

        // De-duplicate while preserving order.
        return new ArrayList<String>(new LinkedHashSet<String>(fields));
    }

    /** Columns that were requested but rejected by the last {@link #analyzeFormFields} call. */
    private List<String> lastDroppedColumns() {
        // Returns a copy so the caller's list survives the next analyzeFormFields call, which
        // clears the shared one.
        return new ArrayList<String>(DROPPED_COLUMNS.get());
    }

    /** Builds the error text returned to the model when the requested columns are invalid. */
    private String invalidColumnsMessage(String formId, List<String> invalid) {
        // The field list comes from a fresh lookup and covers only the form's own fields, not
        // joined columns. Its order follows the set that lookup returns.
        return "No column was added: " + String.join(", ", invalid)
            + " " + (invalid.size() == 1 ? "is not a field" : "are not fields")
            + " of form '" + formId + "'. Its fields are: "
            + String.join(", ", getValidFormFieldIds(formId))
            + ". Tell the user which requested columns do not exist rather than substituting others.";
    }

    /**
     * Reads the {@code columnTypes} argument as a JSON map of {@code fieldId →
     * type} hints. Accepts either a JSON object or a JSON-encoded string.
     * Returns {@code null} when absent or unparseable.
     */
    static JSONObject parseColumnTypeHints(JSONObject args) {
        JSONObject columnTypes = args.optJSONObject("columnTypes");
        if (columnTypes == null) {
            String raw = args.optString("columnTypes", "").trim();
            if (!raw.isEmpty()) {
                // Malformed JSON is ignored and null is returned, so the name heuristics decide
                // instead.
                try { columnTypes = new JSONObject(raw); } catch (Exception ignored) {}
            }
        }
        return columnTypes;
    }

    /**
     * Applies a date or options formatter to a column. An explicit
     * {@code columnTypes} hint ("date" or "select") takes precedence; without a
     * hint the column name heuristics decide.
     */
    static void applySmartFormatter(JSONObject column, String columnName, String formId,
            JSONObject columnTypeHints) {
        // Hints are looked up by exact column name. An unrecognised non-empty hint such as "text"
        // turns off both heuristics, so no formatter is applied.
        String typeHint = columnTypeHints != null ? columnTypeHints.optString(columnName, "") : "";
        if ("date".equalsIgnoreCase(typeHint) || (typeHint.isEmpty() && isDateField(columnName))) {
            applyDateFormatter(column, "", "MMM dd, yyyy");
        } else if ("select".equalsIgnoreCase(typeHint)
                || (typeHint.isEmpty() && isSelectBoxField(formId, columnName))) {
            addOptionsFormatter(column, formId, columnName);
        }
    }

    /**
     * Builds a column node with a generated label and empty action and format.
     *
     * @param columnName dataListColumn {@code name} value
     * @param index 0-based position (for generating column id)
     */
    private JSONObject createSmartColumn(String columnName, int index) {
        JSONObject column = new JSONObject();
        column.put("name", columnName);
        // Example: index 2 gives "column_2".
        column.put("id", "column_" + index);
        column.put("label", formatLabel(columnName));
        column.put("datalist_type", "column");
        column.put("sortable", "false");
        column.put("filterable", "true");
        column.put("hidden", "false");
        column.put("renderHtml", "");
        column.put("include_export", "");
        column.put("width", "");
        column.put("style", "");
        column.put("alignment", "");
        column.put("headerAlignment", "");

        // Empty action
        JSONObject emptyAction = new JSONObject();
        emptyAction.put("className", "");
        emptyAction.put("properties", new JSONObject());
        column.put("action", emptyAction);

        // Empty format
        JSONObject emptyFormat = new JSONObject();
        emptyFormat.put("className", "");
        emptyFormat.put("properties", new JSONObject());
        column.put("format", emptyFormat);

        return column;
    }

    /* ====================================================================
     * JSON hygiene helpers
     * ==================================================================== */

    /**
     * Tolerant accessor for array arguments. Accepts a JSON array, a
     * JSON-encoded array string, or a comma-separated list.
     */
    private JSONArray parseArrayArg(JSONObject args, String key) {
        JSONArray arr = args.optJSONArray(key);
        if (arr != null) {
            return arr;
        }
        String raw = args.optString(key, "").trim();
        if (raw.isEmpty()) {
            return null;
        }
        try {
            // A string starting with "[" must be valid JSON. If it fails to parse, null is
            // returned and it is not split on commas.
            if (raw.startsWith("[")) {
                return new JSONArray(raw);
            }
            // Plain comma-separated list, e.g. "a, b, c"
            JSONArray result = new JSONArray();
            // Example: "a, b,,c" gives ["a","b","c"]; blank parts are dropped.
            for (String part : raw.split(",")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    result.put(trimmed);
                }
            }
            return result;
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(),
                    "Could not parse array arg '" + key + "': " + raw);
            return null;
        }
    }

    /**
     * Adds the OptionsValueFormatter with a FormOptionsBinder whose emptyLabel
     * is derived from the field name, e.g. "-- Select Status --".
     */
    private static void addOptionsFormatter(JSONObject column, String formId, String fieldName) {
        JSONObject format = new JSONObject();
        format.put("className", "org.prinevik.plugin.enterprise.OptionsValueFormatter");

        JSONObject properties = new JSONObject();

        JSONObject optionsBinder = new JSONObject();
        optionsBinder.put("className", "org.prinevik.apps.form.lib.FormOptionsBinder");
        JSONObject binderProps = new JSONObject();
        binderProps.put("formDefId", formId);
        binderProps.put("labelColumn", getLabelColumnForField(fieldName));
        binderProps.put("idColumn", "id");
        binderProps.put("addEmptyOption", "true");
        // Example: "status_id" gives "-- Select Status Id --".
        binderProps.put("emptyLabel", "-- Select " + formatLabel(fieldName) + " --");
        optionsBinder.put("properties", binderProps);
        properties.put("optionsBinder", optionsBinder);

        properties.put("options", new JSONArray());
        format.put("properties", properties);

        column.put("format", format);
    }

    /* ====================================================================
     * Shared skeleton builders
     * ==================================================================== */

    /**
     * Creates the default filter array for datalist.
     * Includes: search filter (always) + Creation Date Range (if dateCreated column exists)
     */
    private JSONArray createDefaultFilters(List<String> columns, String datalistId) {
        JSONArray filters = new JSONArray();

        // Always add the search filter
        filters.put(createFullTextSearchFilter("", datalistId, columns));

        // Add Creation Date Range filter if dateCreated column exists
        if (columns.contains("dateCreated")) {
            filters.put(createDateRangeFilter(datalistId));
        }

        return filters;
    }

    /**
     * Creates a search filter for the datalist over the given columns: the Full
     * Text Search plugin when installed, otherwise a text field filter.
     */
    private JSONObject createFullTextSearchFilter(String formId, String datalistId, List<String> columns) {

        JSONObject filter = new JSONObject();
        filter.put("hidden", "");
        filter.put("name", "id");
        filter.put("id", "filter_0");
        filter.put("label", "Search");

        JSONObject type = new JSONObject();
        JSONObject properties = new JSONObject();

        // The two filter types take the same semicolon list under different property names:
        // "columns" for full text search and "searchFields" for the text field filter.
        if (isPluginInstalled("org.prinevik.FullTextSearch")) {
            type.put("className", "org.prinevik.FullTextSearch");
            properties.put("useCustomQuery", "");
            properties.put("searchCondition", "OR");
            properties.put("columns", buildSearchColumns(columns));
        } else {
            type.put("className", "org.prinevik.apps.datalist.lib.TextFieldDataListFilterType");
            properties.put("defaultValue", "");
            properties.put("searchFields", buildSearchColumns(columns));
        }
        type.put("properties", properties);
        filter.put("type", type);

        filter.put("datalist_type", "filter");
        // Generate filterParamName using hash of datalist ID
        String numericId = getDatalistNumericId(datalistId);
        // Example: a numeric ID n gives "d-n-fn_id", matching the filter name "id".
        filter.put("filterParamName", "d-" + numericId + "-fn_id");

        return filter;
    }

    /**
     * Builds semicolon-separated search columns from key columns.
     * Skips columns whose names contain "date" or "created".
     */
    private String buildSearchColumns(List<String> columns) {
        StringBuilder sb = new StringBuilder();
        for (String col : columns) {
            // Skip date-like columns
            if (col.toLowerCase().contains("date") || col.toLowerCase().contains("created")) {
                continue;
            }
            if (sb.length() > 0) sb.append(";");
            sb.append(col);
        }
        // If all columns were filtered out, default to 'id'
        if (sb.length() == 0) sb.append("id");
        return sb.toString();
    }

    /**
     * Checks if a plugin is installed via the PluginManager.
     */
    boolean isPluginInstalled(String className) {
        try {
            PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            return pluginManager.getPlugin(className) != null;
        } catch (Exception e) {
            // Any lookup failure counts as not installed, which selects the text field filter.
            LogUtil.debug(getClass().getName(), "Plugin lookup failed for " + className + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Generates a consistent numeric ID from the datalist ID's hashCode.
     */
    private String getDatalistNumericId(String datalistId) {
        // String.hashCode is deterministic, so the same datalist ID always yields the same
        // filterParamName across rebuilds.
        return String.valueOf(Math.abs(datalistId.hashCode()) % 10000000);
    }

    /**
     * Creates a date range filter for creation date using DateDataListFilterType.
     */
    private JSONObject createDateRangeFilter(String datalistId) {
        JSONObject filter = new JSONObject();
        filter.put("hidden", "");
        filter.put("name", "dateCreated");
        filter.put("id", "filter_creation");
        filter.put("label", "Created Date");

        JSONObject type = new JSONObject();
        type.put("className", "org.prinevik.plugin.enterprise.DateDataListFilterType");
        JSONObject properties = new JSONObject();
        properties.put("dateStoreInUTC", "");
        properties.put("formatJava", "yyyy-MM-dd");
        properties.put("yearRange", "c-10:c+10");
        properties.put("defaultValue", "");
        properties.put("format", "mm/dd/yy");
        properties.put("enableTime", "");
        type.put("properties", properties);
        filter.put("type", type);

        filter.put("datalist_type", "filter");
        String numericId = getDatalistNumericId(datalistId);
        filter.put("filterParamName", "d-" + numericId + "-fn_dateCreated");

        return filter;
    }

    /**
     * Creates the default edit row action.
     */
    private JSONArray createDefaultRowActions() {
        JSONArray actions = new JSONArray();

        // Edit action
        JSONObject editAction = new JSONObject();
        editAction.put("className", "org.prinevik.apps.datalist.lib.HyperlinkDataListAction");
        editAction.put("id", "rowAction_edit");

        JSONObject editProps = new JSONObject();
        editProps.put("hrefColumn", "id");
        editProps.put("hrefParam", "id");
        editProps.put("rules", new JSONArray());
        editProps.put("label", "<i class=\"fas fa-pen-to-square\"></i>  ");  // icon followed by two spaces
        editProps.put("href", "new_case?embed=true");
        editProps.put("confirmation", "");
        editProps.put("link-css-display-type", "btn btn-sm btn-primary");
        editProps.put("datalist_type", "row_action");
        editProps.put("iconIncluded", true);
        editProps.put("target", "popup");
        editProps.put("header_label", "");

        editAction.put("properties", editProps);
        actions.put(editAction);

        return actions;
    }

    /* ====================================================================
     * Label helpers
     * ==================================================================== */

    /**
     * Converts a snake_case column name to a human-readable label.
     * Example: "file_number" -> "File Number"
     */
    static String formatLabel(String fieldName) {
        // The rest of each part is lowercased and empty parts are skipped. Example: "dateCreated"
        // gives "Datecreated", and "a__b" gives "A B".
        String[] parts = fieldName.split("_");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                if (result.length() > 0) result.append(" ");
                result.append(Character.toUpperCase(part.charAt(0)));
                result.append(part.substring(1).toLowerCase());
            }
        }
        return result.toString();
    }

    /**
     * Generates a URL-safe datalist ID from the name.
     * Example: "Case Tracking List" -> "case_tracking_list"
     */
    private String generateDatalistId(String name) {
        // Every non-alphanumeric character becomes its own underscore without collapsing. Example:
        // "Orders (Open)" gives "orders__open_".
        return name.toLowerCase()
                   .replaceAll("[^a-z0-9]", "_")
                   .replaceAll(" ", "_");
    }

    /* ====================================================================
     * Field-type detection
     * ==================================================================== */

    /**
     * Detects if a field is a select box using a naming heuristic
     * (status, type, category, priority).
     */
    private static boolean isSelectBoxField(String formId, String fieldName) {
        // Case-insensitive substring match, so names like "ticketType" or "order_status" count as
        // select boxes.
        return fieldName.toLowerCase().contains("status")
               || fieldName.toLowerCase().contains("type")
               || fieldName.toLowerCase().contains("category")
               || fieldName.toLowerCase().contains("priority");
    }

    /**
     * Checks if a field is a date field based on naming patterns.
     */
    private static boolean isDateField(String fieldName) {
        String lower = fieldName.toLowerCase();
        // Substring rules: "created_at" and "approved_on" count as dates, and "dob" only on an
        // exact match.
        return lower.contains("date")
               || lower.equals("dob")
               || lower.contains("_at")
               || lower.contains("_on");
    }

    /**
     * Determines the labelColumn for an options binder: the matching "_name"
     * column for status_id, priority_id and category_id, otherwise the field itself.
     */
    private static String getLabelColumnForField(String fieldName) {
        String lower = fieldName.toLowerCase();

        // Only these exact names map to a "_name" column; "order_status_id" falls through and
        // labels with itself.
        switch (lower) {
            case "status_id":
            case "priority_id":
            case "category_id":
                return fieldName.replace("_id", "_name"); // e.g., status_id → status_name
        }

        return fieldName;
    }

    /* ====================================================================
     * Joins
     * ==================================================================== */

    /**
     * Turns a form binder into an {@code AdvancedFormRowDataListBinder}.
     *
     * <p>An existing {@code properties} block is copied and kept; only missing
     * keys are filled in, and {@code formDefId} is set from {@code formId}
     * when empty.
     */
    static JSONObject toAdvancedFormBinder(JSONObject binder, String formId) {
        JSONObject existing = binder != null ? binder.optJSONObject("properties") : null;
        // The existing block is re-parsed from its string form, so later puts never modify the
        // caller's binder.
        JSONObject props = existing != null ? new JSONObject(existing.toString()) : new JSONObject();

        // A non-empty formDefId already in the binder wins over formId, and a null formId leaves
        // it unset.
        if (props.optString("formDefId", "").isEmpty() && formId != null) {
            props.put("formDefId", formId);
        }
        // Missing string properties default to "", missing list properties to [].
        for (String key : new String[]{"customSelectionValue", "extraCondition", "groupBy", "cacheRowCount"}) {
            // has() keeps any existing value, whatever its type; only absent keys get defaults.
            if (!props.has(key)) props.put(key, "");
        }
        for (String key : new String[]{"aggregateField", "functionColumns", "filters", "joins"}) {
            if (!props.has(key)) props.put(key, new JSONArray());
        }

        JSONObject upgraded = new JSONObject();
        upgraded.put("className", "org.prinevik.plugin.enterprise.AdvancedFormRowDataListBinder");
        upgraded.put("properties", props);
        return upgraded;
    }

    /**
     * Table names of the app's forms, pulled from {@link #APP_CONTEXT}.
     */
    private static Set<String> formTableNames() {
        // Insertion order follows the forms array, and duplicate table names appear once.
        Set<String> tables = new LinkedHashSet<String>();
        JSONObject ctx = APP_CONTEXT.get();
        JSONArray forms = ctx != null ? ctx.optJSONArray("forms") : null;
        if (forms == null) return tables;
        for (int i = 0; i < forms.length(); i++) {
            JSONObject form = forms.optJSONObject(i);
            String table = form != null ? form.optString("tableName", "").trim() : "";
            if (!table.isEmpty()) tables.add(table);
        }
        return tables;
    }

    /**
     * Copies a join configuration, leaving out null values and blank strings.
     */
    private JSONObject createTableJoin(JSONObject joinConfig) {
        JSONObject join = new JSONObject();
        if (joinConfig == null) {
            return join;
        }
        for (String key : joinConfig.keySet()) {
            Object value = joinConfig.opt(key);
            // JSONObject.NULL is checked separately because optJSON returns it for explicit JSON
            // nulls.
            if (value == null || JSONObject.NULL.equals(value)) {
                continue;
            }
            // Whitespace-only strings are dropped too, while non-string values such as numbers or
            // arrays are kept.
            if (value instanceof String && ((String) value).trim().isEmpty()) {
                continue;
            }
            join.put(key, value);
        }
        return join;
    }



    /** The joined columns available for a datalist whose binder is the
     *  Advanced form row binder and which has joins, as {@code <joinTable>.<field>}.
     *  Fields come from the binder's own joins plus the schema. Empty for any other datalist. */
    private static Set<String> joinedColumnNames(JSONObject dl) {
        Set<String> names = new LinkedHashSet<>();
        JSONObject binder = dl != null ? dl.optJSONObject("binder") : null;
        // Any binder other than the Advanced form row binder yields an empty set. A null join, or
        // one without tableName, looks up "" and adds nothing.
        if (binder == null
                || !"org.prinevik.plugin.enterprise.AdvancedFormRowDataListBinder".equals(binder.optString("className"))) {
            return names;
        }
        JSONObject props = binder.optJSONObject("properties");
        JSONArray joins = props != null ? props.optJSONArray("joins") : null;
        for (int i = 0; joins != null && i < joins.length(); i++) {
            JSONObject join = joins.optJSONObject(i);
            String table = join != null ? join.optString("tableName", "") : "";
            for (String field : formFieldsOfTable(table)) {
                names.add(table + "." + field);
            }
        }
        return names;
    }

    /**
     * Field ids of the forms saved to a table, from the app schema, plus the standard columns of such a
     * form. Empty when the schema can't be read or no form uses the table.
     */
    private static Set<String> formFieldsOfTable(String tableName) {
        Set<String> fields = new LinkedHashSet<>();
        JSONObject ctx = APP_CONTEXT.get();
        JSONArray forms = ctx != null ? ctx.optJSONArray("forms") : null;
        // A null or empty table name yields an empty set. If several forms use the table, their
        // fields are merged, and the set drops duplicates.
        for (int f = 0; forms != null && tableName != null && !tableName.isEmpty() && f < forms.length(); f++) {
            JSONObject form = forms.optJSONObject(f);
            if (form == null || !tableName.equals(form.optString("tableName"))) {
                continue;
            }
            JSONArray names = form.optJSONArray("columnNames");
            for (int c = 0; names != null && c < names.length(); c++) {
                fields.add(names.optString(c));
            }
            // The standard columns are added only for a matching form. An unknown table therefore
            // still gives an empty set, which callers read as "schema unknown".
            fields.addAll(Arrays.asList("id", "dateCreated", "dateModified", "createdBy", "createdByName"));
        }
        return fields;
    }

    /** Table a form is saved to, from the app schema, so a join's {@code joinFieldId} can be resolved
     *  against the form's own fields; empty when the schema can't be read. */
    private static String tableOfForm(String formId) {
        JSONObject ctx = APP_CONTEXT.get();
        JSONArray forms = ctx != null ? ctx.optJSONArray("forms") : null;
        // The first form with a matching id decides. A null formId never matches and gives "".
        for (int f = 0; forms != null && f < forms.length(); f++) {
            JSONObject form = forms.optJSONObject(f);
            if (form != null && formId != null && formId.equals(form.optString("id"))) {
                return form.optString("tableName", "");
            }
        }
        return "";
    }

    /** Drops a leading {@code app_fd_} (any case) from a referenced table name. */
    private static String stripPhysicalTablePrefix(String name) {
        String trimmed = name == null ? "" : name.trim();
        // Only the prefix is matched case-insensitively, and the rest keeps its case, e.g.
        // "APP_FD_Supplier" becomes "Supplier".
        return trimmed.toLowerCase().startsWith("app_fd_") ? trimmed.substring("app_fd_".length()) : trimmed;
    }

    /**
     * Validates and normalises one join of the Advanced form row binder. {@code fieldId} becomes
     * {@code <table>.<field>} of the joined table; {@code joinFieldId} must be a plain field of the main
     * form or a {@code <table>.<field>} of a table joined before this one. Fields are checked against the
     * schema where it is known. Returns an error message, or {@code null} when the join is valid.
     */
    private String normaliseJoinKeys(JSONObject join, String table, String mainFormId, Set<String> joinedTables) {
        // fieldId is the joined table's own key column, written <table>.<field> (e.g. supplier.id).
        // A bare field is read as <table>.<field> too; a missing one defaults to <table>.id.
        String fieldId = join.optString("fieldId", "").trim();
        // Examples with table supplier: "" gives "supplier.id", "code" gives "supplier.code", and
        // "APP_FD_supplier.code" gives "supplier.code".
        if (fieldId.isEmpty()) {
            fieldId = table + ".id";
        } else if (!fieldId.contains(".")) {
            fieldId = table + "." + fieldId;
        } else {
            // Strip a leading app_fd_ so the table name is matched against the schema.
            fieldId = stripPhysicalTablePrefix(fieldId);
        }
        // fieldId always contains a dot here. Only the first dot splits it, so any later dots stay
        // in keyField.
        String keyTable = fieldId.substring(0, fieldId.indexOf('.'));
        String keyField = fieldId.substring(fieldId.indexOf('.') + 1);
        if (!keyTable.equals(table)) {
            return "fieldId '" + fieldId + "' must be a field of the joined table '" + table + "', written "
                    + table + ".<field>.";
        }
        Set<String> joinedFields = formFieldsOfTable(table);
        // An empty set means the schema does not know the table, so the field check is skipped
        // rather than failing.
        if (!joinedFields.isEmpty() && !joinedFields.contains(keyField)) {
            return "'" + keyField + "' is not a field of form table '" + table + "'. Its fields: "
                    + String.join(", ", joinedFields) + ".";
        }
        // The join is changed in place, and fieldId is written before joinFieldId is checked. A
        // join refused further down may therefore already carry its normalised fieldId.
        join.put("fieldId", fieldId);
        // joinFieldId is the key on the main form. Two shapes are accepted:
        //  • a plain field id of the main form;
        //  • <table>.<field> of a table joined before this one.
        String joinFieldId = join.optString("joinFieldId", "").trim();
        if (joinFieldId.isEmpty()) {
            return "Each join needs joinFieldId: the field of form '" + mainFormId + "' that holds the key of the "
                    + table + " record.";
        }
        // Normalise a physical table token (app_fd_…) to the table name. A reference to the main form's own
        // table (when that table is not also joined) is really a plain field of the main form.
        if (joinFieldId.contains(".")) {
            joinFieldId = stripPhysicalTablePrefix(joinFieldId);
            String mainTable = tableOfForm(mainFormId);
            // A main-table prefix is dropped only when that table is not also joined. With main
            // table orders, "app_fd_orders.supplier" becomes the plain field "supplier". If orders
            // is itself joined, the value stays "orders.supplier" and refers to that joined copy.
            if (!mainTable.isEmpty() && !joinedTables.contains(mainTable) && joinFieldId.startsWith(mainTable + ".")) {
                joinFieldId = joinFieldId.substring(mainTable.length() + 1);
            }
        }
        if (joinFieldId.contains(".")) {
            String fromTable = joinFieldId.substring(0, joinFieldId.indexOf('.'));
            Set<String> fromFields = formFieldsOfTable(fromTable);
            // The table must already be in joinedTables, whether or not the schema is known, so
            // callers pass only the tables of earlier joins. The field part is checked only when
            // the schema lists that table's fields.
            if (!joinedTables.contains(fromTable) || (!fromFields.isEmpty()
                    && !fromFields.contains(joinFieldId.substring(joinFieldId.indexOf('.') + 1)))) {
                return "joinFieldId '" + joinFieldId + "' must be a field of form '" + mainFormId
                        + "' (a plain field id) or of a table joined before this one (<table>.<field>).";
            }
        } else {
            // As with the joined table, an empty field set means the main form is unknown and the
            // check is skipped.
            Set<String> mainFields = getValidFormFieldIds(mainFormId);
            if (!mainFields.isEmpty() && !mainFields.contains(joinFieldId)) {
                return "'" + joinFieldId + "' is not a field of form '" + mainFormId + "'. Its fields: "
                        + String.join(", ", mainFields) + ".";
            }
        }
        // A null return means the join is valid and both keys in it are normalised.
        join.put("joinFieldId", joinFieldId);
        return null;
    }

    /**
     * Creates a per-row datalist link action (row_action) with its full property set; see
     * {@link #createLinkAction}.
     */
    static JSONObject createRowAction(JSONObject actionConfig) {
        return createLinkAction(actionConfig, true);
    }

    /** Creates a datalist toolbar link action with its full property set; see {@link #createLinkAction}. */
    static JSONObject createDatalistAction(JSONObject actionConfig) {
        return createLinkAction(actionConfig, false);
    }

    /**
     * Shared builder for a link action (row or toolbar), emitting the complete property set.
     * Any value already present in the nested properties or the config is reused.
     */
    static JSONObject createLinkAction(JSONObject actionConfig, boolean rowAction) {
        JSONObject nested = actionConfig.optJSONObject("properties");
        // The nested properties are copied through a string round trip, so the caller's object is
        // never changed, including when the exception below is thrown.
        JSONObject props = nested != null ? new JSONObject(nested.toString()) : new JSONObject();
        String className = actionConfig.optString("className", "").trim();
        if (className.isEmpty()) {
            className = "org.prinevik.apps.datalist.lib.HyperlinkDataListAction";
        }
        String label = firstNonEmpty(props, "label");
        if (label.isEmpty()) label = firstNonEmpty(actionConfig, "label");
        if (label.isEmpty()) label = "Action";
        // href may arrive at the top level or nested, under a few common shapes.
        String href = firstNonEmpty(props, "href", "url", "link");
        if (href.isEmpty()) href = firstNonEmpty(actionConfig, "href", "url", "link");
        props.remove("url");
        props.remove("link");
        // A Hyperlink action with no link (or just the "#" placeholder) leads nowhere, so it is refused.
        // This is enforced for the Hyperlink action only.
        if ("org.prinevik.apps.datalist.lib.HyperlinkDataListAction".equals(className)
                && (href.isEmpty() || "#".equals(href))) {
            throw new IllegalArgumentException("The '" + label + "' " + (rowAction ? "row" : "toolbar")
                    + " action needs a real link in href (for example the URL of the userview menu or form it "
                    + "should open). An empty or \"#\" link does nothing. No action was added.");
        }
        if (!href.isEmpty()) {
            props.put("href", href);
        }
        // Link style, defaulting by action kind.
        String css = firstNonEmpty(props, "link-css-display-type");
        if (css.isEmpty()) css = firstNonEmpty(actionConfig, "link-css-display-type", "cssClass");
        if (css.isEmpty()) css = rowAction ? "btn btn-sm btn-primary" : "btn btn-secondary";
        // Fill every property, with defaults where none was given.
        props.put("label", label);
        props.put("target", propOrConfig(props, actionConfig, "target", rowAction ? "_blank" : "_self"));
        props.put("link-css-display-type", css);
        props.put("confirmation", propOrConfig(props, actionConfig, "confirmation", ""));
        props.put("datalist_type", rowAction ? "row_action" : "action");
        if (rowAction) {
            props.put("hrefColumn", propOrConfig(props, actionConfig, "hrefColumn", "id"));
            props.put("hrefParam", propOrConfig(props, actionConfig, "hrefParam", "id"));
            // has() is used so that an explicit false in the nested properties is kept.
            if (!props.has("iconIncluded")) props.put("iconIncluded", actionConfig.optBoolean("iconIncluded", false));
            props.put("header_label", propOrConfig(props, actionConfig, "header_label", ""));
            if (!props.has("rules")) props.put("rules", new JSONArray());
        } else {
            // A toolbar action has no row, so hrefColumn/hrefParam are emitted only when supplied.
            for (String key : new String[] {"hrefColumn", "hrefParam"}) {
                String v = propOrConfig(props, actionConfig, key, "");
                if (!v.isEmpty()) {
                    props.put(key, v);
                }
            }
        }
        // Keep the given action id, else a default by action kind.
        String id = firstNonEmpty(actionConfig, "id");
        JSONObject action = new JSONObject();
        action.put("className", className);
        // The default ids are fixed, so adding several actions needs uniqueActionId to keep ids
        // distinct.
        action.put("id", id.isEmpty() ? (rowAction ? "rowAction_custom" : "action_custom") : id);
        action.put("properties", props);
        return action;
    }

    /** Prop value from {@code props}, falling back to the action config, else {@code fallback}. */
    private static String propOrConfig(JSONObject props, JSONObject config, String key, String fallback) {
        String value = firstNonEmpty(props, key);
        if (value.isEmpty()) value = firstNonEmpty(config, key);
        return value.isEmpty() ? fallback : value;
    }

    /** A datalist action id, unique among {@code actions} (suffixed with _2, _3... if already used). */
    private static String uniqueActionId(JSONArray actions, String id) {
        Set<String> used = new HashSet<>();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject a = actions.optJSONObject(i);
            if (a != null) {
                used.add(a.optString("id"));
            }
        }
        String candidate = id;
        // The suffix is always added to the original id. With "a" and "a_2" already used, the
        // result is "a_3".
        for (int n = 2; used.contains(candidate); n++) {
            candidate = id + "_" + n;
        }
        return candidate;
    }

    /**
     * Creates a visibility rule for conditional column display.
     * Format: {"columnName": "status", "condition": "=", "value": "active", "action": "hide"}
     */
    private JSONObject createVisibilityRule(JSONObject rule) {
        // Missing keys become "", and action defaults to hide.
        JSONObject visibilityRule = new JSONObject();

        // Column Name - which column to check
        visibilityRule.put("columnName", rule.optString("columnName"));

        // Condition - comparison operator
        visibilityRule.put("condition", rule.optString("condition"));

        // Value - value to compare against
        visibilityRule.put("value", rule.optString("value"));

        // Action - what to do when condition is true (defaults to hide)
        visibilityRule.put("action", rule.optString("action", "hide"));

        return visibilityRule;
    }

    // ===================================================================
    // Formatter Creation
    // ===================================================================

    /**
     * Creates a document download link formatter.
     * Generates HTML anchor tag with download attribute.
     */
    private JSONObject createDocumentLinkFormatter() {
        JSONObject formatter = new JSONObject();
        formatter.put("className", "org.prinevik.plugin.enterprise.BeanShellFormatter");

        JSONObject props = new JSONObject();
        // A null or blank value renders as an empty cell rather than a link with no target.
        props.put("script", ComposerPluginPolicy.trustGeneratedScript("// Format document as download link\n"
                + "String raw = (value == null) ? \"\" : String.valueOf(value).trim();\n"
                + "if (raw.isEmpty()) return \"\";\n"
                + "String safe = org.prinevik.commons.util.StringUtil.escapeString(raw, org.prinevik.commons.util.StringUtil.TYPE_HTML, null);\n"
                + "return \"<a href=\\\"\" + safe + \"\\\" download><i class='fas fa-download'></i> Download</a>\";"));
        formatter.put("properties", props);

        return formatter;
    }

    /**
     * Creates a custom formatter from configuration.
     */
    private JSONObject createCustomFormatter(JSONObject formatterConfig) {
        JSONObject formatter = new JSONObject();
        // Without a class name the BeanShell formatter is used, and a missing script becomes "".
        formatter.put("className", formatterConfig.optString("className", "org.prinevik.plugin.enterprise.BeanShellFormatter"));

        JSONObject props = new JSONObject();
        props.put("script", formatterConfig.optString("script", ""));
        formatter.put("properties", props);

        return formatter;
    }

    /**
     * Creates a custom filter from configuration.
     */
    private JSONObject createCustomFilter(JSONObject filterConfig) {
        // With empty datalistId and optionsFormId, the parameter name is derived from the filter
        // name. No form can be loaded, so a dropdown filter is accepted only when it brings its
        // own options or binder.
        return createCustomFilter(filterConfig, "", "");
    }

    /**
     * Maps a short filter type token to the filter-type plugin class.
     * Accepts the concise forms ("select", "text", "date", "fulltext") and their aliases;
     * anything else maps to the text field filter.
     */
    static String resolveFilterClassName(String type) {
        // Matching ignores case and surrounding spaces. Null and unknown tokens silently become a
        // text filter.
        switch (type == null ? "" : type.trim().toLowerCase()) {
            case "select":
            case "selectbox":
            case "dropdown":
                return "org.prinevik.plugin.enterprise.SelectBoxDataListFilterType";
            case "date":
            case "daterange":
                return "org.prinevik.plugin.enterprise.DateDataListFilterType";
            case "fulltext":
            case "full_text":
            case "search":
                return "org.prinevik.FullTextSearch";
            case "text":
            case "textfield":
            default:
                return "org.prinevik.apps.datalist.lib.TextFieldDataListFilterType";
        }
    }

    /**
     * Normalises a filter's {@code options} into the {value,label} array a SelectBoxDataListFilterType
     * consumes. Accepts a JSON array of {value,label} objects or plain values, or a semicolon-separated
     * list ("value1;value2"); each plain entry may be {@code value|label} or {@code value:label}. A missing
     * label defaults to a humanised value.
     */
    static JSONArray parseFilterOptions(Object raw) {
        JSONArray out = new JSONArray();
        // JSON null counts as no options.
        if (raw == null || raw == JSONObject.NULL) {
            return out;
        }
        if (raw instanceof JSONArray) {
            JSONArray in = (JSONArray) raw;
            for (int i = 0; i < in.length(); i++) {
                Object entry = in.opt(i);
                if (entry instanceof JSONObject) {
                    JSONObject row = (JSONObject) entry;
                    String value = row.optString("value", "").trim();
                    // An object entry without a value is dropped. Plain entries such as strings or
                    // numbers go through the same value|label parsing as the list form.
                    if (value.isEmpty()) continue;
                    String label = row.optString("label", "").trim();
                    JSONObject option = new JSONObject();
                    option.put("value", value);
                    option.put("label", label.isEmpty() ? formatLabel(value) : label);
                    out.put(option);
                } else if (entry != null) {
                    addFilterOption(out, String.valueOf(entry));
                }
            }
            return out;
        }
        // A "value1;value2" list.
        for (String token : String.valueOf(raw).split(";")) {
            addFilterOption(out, token);
        }
        return out;
    }

    /** Adds one {@code value} or {@code value:label} / {@code value|label} entry. */
    private static void addFilterOption(JSONArray out, String token) {
        String entry = token == null ? "" : token.trim();
        if (entry.isEmpty()) return;
        String value = entry;
        String label = "";
        int sep = entry.indexOf('|');
        // '|' takes precedence over ':', and only the first separator splits. So "time|10:30"
        // gives value time with label "10:30", and "a:b:c" gives value a with label "b:c". A token
        // that starts with a separator is kept whole as the value.
        if (sep < 0) sep = entry.indexOf(':');
        if (sep > 0) {
            value = entry.substring(0, sep).trim();
            label = entry.substring(sep + 1).trim();
        }
        if (value.isEmpty()) return;
        JSONObject option = new JSONObject();
        option.put("value", value);
        option.put("label", label.isEmpty() ? formatLabel(value) : label);
        out.put(option);
    }

    /**
     * Builds a full filter from configuration. A dropdown filter must end up with an option source
     * (given options, or options copied from the field on {@code optionsFormId}), otherwise it is refused.
     */
    private JSONObject createCustomFilter(JSONObject filterConfig, String datalistId, String optionsFormId) {
        String fieldId = filterConfig.optString("fieldId", "");
        if (fieldId.isEmpty()) fieldId = filterConfig.optString("field", "");
        // An explicit empty name also falls back to the field id.
        String name = filterConfig.optString("name", fieldId);
        if (name.isEmpty()) name = fieldId;

        String id = filterConfig.optString("id", "");
        // With neither id nor field, the filter id stays "".
        if (id.isEmpty() && !fieldId.isEmpty()) {
            id = "filter_" + fieldId;
        }

        // Maps the short type token ("select"/"text"/"date"/"fulltext") to the filter-type class
        // when no explicit className is given.
        String className = filterConfig.optString("className", "");
        if (className.isEmpty()) {
            className = resolveFilterClassName(filterConfig.optString("type", ""));
        }

        JSONObject properties = filterConfig.optJSONObject("properties");

        // Without the full-text search plugin, fall back to a plain text filter over the columns
        // the search was meant to cover.
        if ("org.prinevik.FullTextSearch".equals(className) && !isPluginInstalled("org.prinevik.FullTextSearch")) {
            className = "org.prinevik.apps.datalist.lib.TextFieldDataListFilterType";
            JSONObject textProps = new JSONObject();
            textProps.put("defaultValue", "");
            String searchColumns = properties != null ? properties.optString("columns", "") : "";
            if (!searchColumns.isEmpty()) {
                textProps.put("searchFields", searchColumns);
            }
            properties = textProps;
        }

        // Fills properties with the stock defaults for the filter type when none are supplied.
        if (properties == null) {
            properties = new JSONObject();
            if (className.contains("DateDataListFilterType")) {
                properties.put("dateStoreInUTC", "");
                properties.put("formatJava", "yyyy-MM-dd");
                properties.put("format", "mm/dd/yy");
                properties.put("yearRange", "c-10:c+10");
                properties.put("defaultValue", "");
                properties.put("enableTime", "");
            } else if (className.contains("SelectBoxDataListFilterType")) {
                properties.put("addEmptyOption", "true");
                properties.put("emptyLabel", "");
                properties.put("options", new JSONArray());
                JSONObject emptyBinder = new JSONObject();
                emptyBinder.put("className", "");
                emptyBinder.put("properties", new JSONObject());
                properties.put("optionsBinder", emptyBinder);
            }
        }

        // Options passed with the config replace the existing ones when any of them parse.
        if (className.contains("SelectBoxDataListFilterType") && filterConfig.has("options")) {
            JSONArray parsedOptions = parseFilterOptions(filterConfig.opt("options"));
            // An options value that parses to nothing leaves the existing options in place.
            if (parsedOptions.length() > 0) {
                properties.put("options", parsedOptions);
            }
        }

        // A dropdown filter with neither options nor an options binder would be empty. Copy the options
        // or binder of the same-named field on the options form ({@code optionsFormId}); nothing to copy -> refuse.
        if (className.contains("SelectBoxDataListFilterType") && !hasOptionSource(properties)) {
            JSONObject field = findFormField(loadFormJson(optionsFormId), name);
            if (field == null || !copyOptionSource(field, properties)) {
                throw new IllegalArgumentException("The '" + name + "' dropdown filter has no options, and "
                        + (field == null
                            ? "form '" + optionsFormId + "' has no field '" + name + "'"
                            : "field '" + name + "' on form '" + optionsFormId + "' has none")
                        + " to copy. Pass the choices as options (e.g. \"value1;value2\") or use a text filter. "
                        + "No filter was changed.");
            }
        }
        // This guarantees an options key even when only a binder supplies the choices.
        if (className.contains("SelectBoxDataListFilterType") && !properties.has("options")) {
            properties.put("options", new JSONArray());
        }

        // Default parameter name in the "d-<id>-fn_<name>" form.
        String paramName = filterConfig.optString("paramName", filterConfig.optString("filterParamName", ""));
        // The parameter takes the form d-<numeric id>-fn_<name>, where the numeric id comes from
        // the datalist id, or from the filter name when no datalist id is given.
        if (paramName.isEmpty() && !name.isEmpty()) {
            String numericId = getDatalistNumericId(datalistId.isEmpty() ? name : datalistId);
            paramName = "d-" + numericId + "-fn_" + name;
        }

        JSONObject filter = new JSONObject();
        filter.put("hidden", "");
        filter.put("name", name);
        filter.put("id", id);
        // The generated label is used only when the config has no label key.
        filter.put("label", filterConfig.optString("label", formatLabel(name)));

        JSONObject typeObj = new JSONObject();
        typeObj.put("className", className);
        typeObj.put("properties", properties);
        filter.put("type", typeObj);

        filter.put("datalist_type", "filter");

        filter.put("filterParamName", paramName);

        return filter;
    }

    /** Whether a select filter has a usable option source: a non-empty {@code options} array or an
     *  {@code optionsBinder} with a class name. */
    static boolean hasOptionSource(JSONObject properties) {
        // A binder whose class name is only blank counts as no source.
        JSONArray options = properties.optJSONArray("options");
        JSONObject binder = properties.optJSONObject("optionsBinder");
        return (options != null && options.length() > 0)
            || (binder != null && !binder.optString("className", "").trim().isEmpty());
    }

    /**
     * Copies an options source from a form field onto a filter's properties: a non-empty
     * {@code options} array and an options binder with a class name are each copied when present.
     * Returns true if a source was copied.
     */
    static boolean copyOptionSource(JSONObject fieldProperties, JSONObject filterProperties) {
        boolean copied = false;
        JSONArray options = fieldProperties.optJSONArray("options");
        if (options != null && options.length() > 0) {
            // Options and binder are copied by value, so the filter never shares objects with the
            // form definition.
            filterProperties.put("options", new JSONArray(options.toString()));
            copied = true;
        }
        JSONObject binder = fieldProperties.optJSONObject("optionsBinder");
        if (binder != null && !binder.optString("className", "").trim().isEmpty()) {
            filterProperties.put("optionsBinder", new JSONObject(binder.toString()));
            copied = true;
        }
        return copied;
    }

    /**
     * The {@code properties} object of the form field whose {@code id} equals {@code fieldId},
     * or null. Searches recursively through the {@code elements} array, or the one nested under
     * {@code properties} when the element has none.
     */
    static JSONObject findFormField(JSONObject element, String fieldId) {
        // A missing element or empty fieldId gives null, so a failed form load leads to "no field"
        // for the caller.
        if (element == null || fieldId == null || fieldId.isEmpty()) {
            return null;
        }
        JSONObject props = element.optJSONObject("properties");
        // Skip containers so only real fields are returned.
        String className = element.optString("className", "");
        // A container whose id matches is not returned, but its children are still searched.
        if (props != null && !FORM_CONTAINER_CLASSES.contains(className)
                && fieldId.equals(props.optString("id"))) {
            return props;
        }
        // Prefer the element array if present, else the one nested under properties.
        JSONArray children = element.optJSONArray("elements");
        if (children == null && props != null) {
            children = props.optJSONArray("elements");
        }
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject found = findFormField(children.optJSONObject(i), fieldId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Loads a form's parsed JSON by id, or {@code null}. Tries the {@code formJson} property first,
     * then the form definition of the app given by {@code appId}/{@code appVersion} (version 1 when
     * unset). Any failure is logged and gives {@code null}.
     */
    JSONObject loadFormJson(String formId) {
        if (formId == null || formId.isEmpty()) {
            return null;
        }
        try {
            // The formJson property is used only when its id matches. The top-level id is read
            // first, and properties.id is used only when there is none.
            String raw = getPropertyString("formJson");
            if (raw != null && !raw.isEmpty()) {
                JSONObject formJson = new JSONObject(raw);
                JSONObject props = formJson.optJSONObject("properties");
                String id = formJson.optString("id", props != null ? props.optString("id", "") : "");
                if (formId.equals(id)) {
                    return formJson;
                }
            }
            String appId = getPropertyString("appId");
            String appVersion = getPropertyString("appVersion");
            if (appId == null || appId.isEmpty()) {
                return null;
            }
            AppDefinitionDao appDefDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            AppDefinition appDef = appDefDao.loadVersion(appId,
                    Long.parseLong(appVersion != null && !appVersion.isEmpty() ? appVersion : "1"));
            if (appDef == null) {
                return null;
            }
            FormDefinitionDao formDefDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
            FormDefinition formDef = formDefDao.loadById(formId, appDef);
            return (formDef == null || formDef.getJson() == null) ? null : new JSONObject(formDef.getJson());
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(), "Could not load form '" + formId + "': " + e.getMessage());
            return null;
        }
    }

    private static String binderFormId(JSONObject dl) {
        // This gives "" when the binder or its properties are missing. dl itself must not be null.
        JSONObject binder = dl.optJSONObject("binder");
        JSONObject props = binder != null ? binder.optJSONObject("properties") : null;
        return props != null ? props.optString("formDefId", "") : "";
    }

    // ===================================================================
    // Utility Methods
    // ===================================================================

    private JSONObject findColumn(JSONObject dl, String colName) {
        JSONArray columns = dl.optJSONArray("columns");
        if (columns == null) {
            return null;
        }
        // Names are compared across all columns before any id is tried, so a column named X wins
        // over an earlier column whose id is X.
        for (int i = 0; i < columns.length(); i++) {
            JSONObject col = columns.optJSONObject(i);
            if (col != null && colName.equals(col.optString("name"))) {
                return col;
            }
        }
        // No column by that name: fall back to matching the column id.
        for (int i = 0; i < columns.length(); i++) {
            JSONObject col = columns.optJSONObject(i);
            if (col != null && colName.equals(col.optString("id"))) {
                return col;
            }
        }
        return null;
    }

    /**
     * Finds a column in a datalist by its human-readable label (case-insensitive).
     */
    private JSONObject findColumnByLabel(JSONObject dl, String label) {
        JSONArray columns = dl.optJSONArray("columns");
        if (columns == null) {
            return null;
        }

        // Both sides are trimmed and lower-cased, so " Status " matches "status".
        String labelLower = label.toLowerCase().trim();
        for (int i = 0; i < columns.length(); i++) {
            JSONObject col = columns.optJSONObject(i);
            if (col != null) {
                String colLabel = col.optString("label", "").toLowerCase().trim();
                if (labelLower.equals(colLabel)) {
                    return col;
                }
            }
        }
        return null;
    }

    private void mergeInto(JSONObject dst, JSONObject src) {
        if (src == null) {
            return;
        }
        // The merge is shallow: values from src replace those in dst, and nested objects are
        // shared, not copied.
        for (String key : src.keySet()) {
            dst.put(key, src.get(key));
        }
    }


    /** Resolve the "payload" property to either a JSONObject or JSONArray. */
    private Object resolvePayload(JSONObject args) {
        // Payload may arrive as a real JSON object/array or as a JSON string
        JSONObject obj = args.optJSONObject("payload");
        if (obj != null) return obj;
        // A real object is checked first, then a real array. A string payload is parsed only after
        // both of those checks fail.
        JSONArray arr = args.optJSONArray("payload");
        if (arr != null) return arr;
        String raw = args.optString("payload", "").trim();
        if (raw.isEmpty()) return null;
        try {
            // Only strings that start with "[" or "{" are parsed. Any other text, and any parse
            // failure, yields null without an error.
            if (raw.startsWith("[")) return new JSONArray(raw);
            if (raw.startsWith("{")) return new JSONObject(raw);
        } catch (Exception ignored) { }
        return null;
    }

    /** Return payload as JSONObject, or null if it's not an object. */
    private JSONObject toObject(Object payload) {
        // A JSONArray payload also yields null here, so callers that need an object treat an array
        // like a missing payload.
        if (payload instanceof JSONObject) return (JSONObject) payload;
        return null;
    }

    private String createSuccessResult(String message, Object json) {
        // Return a compact ack only; the json argument is not echoed back.
        LogUtil.debug(getClass().getName(),
                "[DL-DEBUG] createSuccessResult: returning lightweight ACK (json suppressed) | msg=" + message);
        JSONObject wrapper = new JSONObject();
        wrapper.put("status", "ok");
        wrapper.put("message", message);
        return wrapper.toString();
    }

    private String createColumnResult(String message, JSONArray appliedColumns, List<String> droppedColumns) {
        JSONObject wrapper = new JSONObject();
        wrapper.put("status", "ok");
        // Report exactly which columns were added and which were dropped.
        wrapper.put("message", message);
        JSONArray applied = new JSONArray();
        for (int i = 0; i < appliedColumns.length(); i++) {
            JSONObject col = appliedColumns.optJSONObject(i);
            // Null entries are skipped, and an entry without a name is listed as "".
            if (col != null) applied.put(col.optString("name", ""));
        }
        wrapper.put("appliedColumns", applied);
        // The dropped list and the warning are added only when at least one column was dropped.
        if (droppedColumns != null && !droppedColumns.isEmpty()) {
            wrapper.put("droppedColumns", new JSONArray(droppedColumns));
            wrapper.put("warning", "These requested columns are not fields of the form and "
                    + "were NOT added: " + String.join(", ", droppedColumns) + ". Do not add "
                    + "formatters for them, and tell the user they do not exist. "
                    + "get_datalist_context() lists the form's real field ids.");
        }
        // No full datalist in the return — just a lightweight confirmation.
        return wrapper.toString();
    }

    /**
     * Errors use the "success"/"error" keys, while successes use "status":"ok".
     */
    private String createErrorResult(String message) {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("error", message);
        return result.toString();
    }

    private String createResultItem(String message) {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("message", message);
        return result.toString();
    }

    // ════════════════════════════════════════════════════════════════════
    //  CONTEXT / PALETTE / DEFINITIONS
    // ════════════════════════════════════════════════════════════════════

    private String execGetDatalistContext() {
        JSONObject ctx = APP_CONTEXT.get();
        // A seeded but empty context object counts as unseeded and falls through to the fallbacks.
        if (ctx != null && ctx.length() > 0) return ctx.toString();
        // Fallback: build minimal Forms + Datalists context from precomputed config fields
        String preFormId   = getPropertyString("precomputedFormId");
        String preFieldIds = getPropertyString("precomputedFieldIds");
        // The fallback is used only when both the form id and the field ids are set. For example,
        // "a, b,,c" gives the columns ["a","b","c"], and the form name repeats the id.
        if (!preFormId.isEmpty() && !preFieldIds.isEmpty()) {
            JSONArray cols = new JSONArray();
            for (String f : preFieldIds.split(",")) {
                String t = f.trim();
                if (!t.isEmpty()) cols.put(t);
            }
            JSONObject formEntry = new JSONObject();
            formEntry.put("id", preFormId);
            formEntry.put("name", preFormId);
            formEntry.put("columnNames", cols);
            JSONObject built = new JSONObject();
            built.put("forms", new JSONArray().put(formEntry));
            built.put("datalists", new JSONArray());
            return built.toString();
        }
        JSONObject empty = new JSONObject();
        empty.put("note", "App context not seeded — no form/datalist data available.");
        empty.put("forms", new JSONArray());
        empty.put("datalists", new JSONArray());
        return empty.toString();
    }

    private String execGetPaletteTools() {
        JSONObject palette = PALETTE_ELEMENTS.get();
        // This fixed list is returned as it stands, without the script-plugin check used for live
        // palette data.
        if (palette == null || palette.length() == 0) {
            JSONObject result = new JSONObject();
            result.put("note", "No palette data available. These well-known classNames are always valid:");
            result.put("formatters", new JSONArray()
                    .put(dlEntry("optionsvalueformatter", "Options Value Formatter",
                            "org.prinevik.plugin.enterprise.OptionsValueFormatter"))
                    .put(dlEntry("dateformatter", "Date Formatter",
                            "org.prinevik.plugin.enterprise.DateFormatter")));
            result.put("filters", new JSONArray()
                    .put(dlEntry("textfielddatalistfiltertype", "Text Field Filter",
                            "org.prinevik.apps.datalist.lib.TextFieldDataListFilterType"))
                    .put(dlEntry("datedatalistfiltertype", "Date Range Filter",
                            "org.prinevik.plugin.enterprise.DateDataListFilterType"))
                    .put(dlEntry("selectboxdatalistfiltertype", "Select Box Filter",
                            "org.prinevik.plugin.enterprise.SelectBoxDataListFilterType")));
            return result.toString();
        }

        List<JSONObject> entries = new ArrayList<JSONObject>();
        for (String className : palette.keySet()) {
            // Script plugins are never offered.
            if (ComposerPluginPolicy.isScriptPlugin(className)) continue;
            JSONObject comp = palette.optJSONObject(className);
            String label = comp != null ? comp.optString("label", className) : className;
            // The simpleName is the lowercased last segment of the class name. For example,
            // "org.prinevik.plugin.enterprise.DateFormatter" becomes "dateformatter".
            entries.add(dlEntry(extractDlSimpleName(className).toLowerCase(), label, className));
        }
        entries.sort(new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("simpleName").compareTo(b.optString("simpleName"));
            }
        });
        JSONArray arr = new JSONArray();
        for (JSONObject e : entries) arr.put(e);

        JSONObject result = new JSONObject();
        result.put("plugins", arr);
        result.put("hint", "Call get_element_definition(simpleName) to get the full property list for any entry.");
        return result.toString();
    }

    private String execGetElementDefinition(JSONObject args) {
        // "simpleNames" wins when both keys are present. The value is a comma-separated list.
        String raw = args.optString("simpleNames", args.optString("simpleName", "")).trim();
        if (raw.isEmpty()) {
            return createErrorResult("simpleNames is required. Call get_palette_tools() to see available names.");
        }

        JSONObject palette = PALETTE_ELEMENTS.get();
        if (palette == null || palette.length() == 0) {
            return createErrorResult("No palette data available for this session.");
        }

        // Build lookup map — short alias → FQCN
        Map<String, String> simpleToClass = new LinkedHashMap<String, String>();
        for (String className : palette.keySet()) {
            // Spaces are also removed from the key. If two classes share a simple name, the later
            // one replaces the earlier one in the map.
            simpleToClass.put(extractDlSimpleName(className).toLowerCase().replace(" ", ""), className);
        }

        String[] tokens = raw.split(",");
        JSONArray definitions = new JSONArray();
        for (String t : tokens) {
            // Dots and spaces are stripped and case is folded. For example, "Date Formatter"
            // matches "dateformatter". Empty tokens are skipped, and the results keep the input
            // order.
            String input = t.trim().toLowerCase().replace(".", "").replace(" ", "");
            if (!input.isEmpty()) definitions.put(resolveDlDefinition(input, palette, simpleToClass));
        }
        JSONObject result = new JSONObject();
        result.put("definitions", definitions);
        return result.toString();
    }

    private JSONObject resolveDlDefinition(String input, JSONObject palette, Map<String, String> simpleToClass) {
        // Two tiers:
        //   Tier 1: exact alias match (short keys: optionsvalueformatter, textfielddatalistfiltertype, etc.)
        //   Tier 2: not-found error with partialMatches and availableSimpleNames
        if (simpleToClass.containsKey(input)) {
            // Only a key that matches exactly resolves. Any partial hit goes to the error branch.
            String className = simpleToClass.get(input);
            JSONObject comp = palette.optJSONObject(className);
            JSONObject entry = new JSONObject();
            entry.put("success", true);
            entry.put("className", className);
            entry.put("simpleName", input);
            entry.put("label", comp != null ? comp.optString("label", className) : className);
            if (comp != null) {
                JSONArray propOpts = comp.optJSONArray("propertyOptions");
                if (propOpts != null) entry.put("propertyOptions", propOpts);
                JSONObject defaults = comp.optJSONObject("properties");
                if (defaults != null) entry.put("defaultProperties", defaults);
            }
            return entry;
        }

        // Not found — partial matches + full available list
        List<String> partialMatches = new ArrayList<String>();
        for (String sn : simpleToClass.keySet()) {
            // This is a substring match on the normalized key. availableSimpleNames is always
            // included, sorted, even when nothing partially matched.
            if (sn.startsWith(input) || sn.contains(input)) partialMatches.add(sn);
        }
        List<String> available = new ArrayList<String>(simpleToClass.keySet());
        Collections.sort(available);
        JSONObject error = new JSONObject();
        error.put("success", false);
        error.put("requestedSimpleName", input);
        error.put("error", "No plugin found matching '" + input + "'.");
        if (!partialMatches.isEmpty()) error.put("partialMatches", new JSONArray(partialMatches));
        error.put("availableSimpleNames", new JSONArray(available));
        return error;
    }

    private static String extractDlSimpleName(String className) {
        int lastDot = className.lastIndexOf('.');
        // A name with no dot is returned whole.
        return lastDot >= 0 ? className.substring(lastDot + 1) : className;
    }

    private static JSONObject dlEntry(String simpleName, String label, String className) {
        JSONObject obj = new JSONObject();
        obj.put("simpleName", simpleName);
        obj.put("label", label);
        obj.put("className", className);
        return obj;
    }

    // ════════════════════════════════════════════════════════════════════
    //  PERSISTENCE
    // ════════════════════════════════════════════════════════════════════

    private void saveResult(JSONObject datalist) {
        // Keep date formatters aligned with the storage format.
        alignDateFormattersWithStorage(datalist);
        // Alignment runs before either holder is set, so both holders receive the aligned
        // datalist.
        CURRENT_DATALIST.set(datalist);
        // Also store in RESULT_HOLDER
        RESULT_HOLDER.set(datalist);
        LogUtil.debug(getClass().getName(),
                "[DL-DEBUG] RESULT_HOLDER set: id=" + datalist.optString("id", "?")
                + " | columns=" + (datalist.optJSONArray("columns") != null ? datalist.optJSONArray("columns").length() : 0)
                + " | filters=" + (datalist.optJSONArray("filters") != null ? datalist.optJSONArray("filters").length() : 0));
    }

    private void persistDatalist(JSONObject datalist) {
        try {
            // If setProperty throws, saveResult is skipped and the thread-local keeps its earlier
            // datalist. The error is only logged.
            setProperty("currentDatalist", datalist.toString());
            saveResult(datalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Failed to persist datalist");
        }
    }

    private JSONObject retrieveDatalist() {
        // Primary: thread-local
        JSONObject fromLocal = CURRENT_DATALIST.get();
        // The thread-local copy always wins over the property store when present.
        if (fromLocal != null) {
            LogUtil.debug(getClass().getName(),
                    "[DL-DEBUG] retrieveDatalist: source=THREAD_LOCAL id=" + fromLocal.optString("id", "?"));
            return fromLocal;
        }
        // Fallback: property store
        try {
            String raw = getPropertyString("currentDatalist");
            if (raw != null && !raw.isEmpty()) {
                JSONObject fromProp = new JSONObject(raw);
                // A stored datalist without an id is ignored and treated as absent. Malformed JSON
                // is logged and also yields null.
                if (!fromProp.optString("id", "").isEmpty()) {
                    LogUtil.debug(getClass().getName(),
                            "[DL-DEBUG] retrieveDatalist: source=PROPERTY_STORE id=" + fromProp.optString("id", "?"));
                    return fromProp;
                }
            }
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Failed to retrieve datalist");
        }
        LogUtil.debug(getClass().getName(), "[DL-DEBUG] retrieveDatalist: source=NONE (null)");
        return null;
    }
}
