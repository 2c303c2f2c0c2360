package org.prinevik.ai.agent.lib;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Function.ParameterType;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.json.JSONObject;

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

}
