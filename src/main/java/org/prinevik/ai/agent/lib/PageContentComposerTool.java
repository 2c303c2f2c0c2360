/*
 * Exposes LLM-callable functions that insert visual components into a userview's JSON definition
 * and edit them afterwards. getFunctions declares each function's name, description and
 * parameters, and executeFunction routes a call by that name to one private fn* handler. Each add
 * handler reads its arguments with defaults, fetches the userview with requireUserview, checks
 * required values, and finds the target menu with findPageById. It then builds the component,
 * wraps it with wrapInColumnsRow, appends it with appendToPage, hands the userview to
 * persistUserview and returns createSuccessResult. Edit handlers instead find one element anywhere
 * in the userview with findById and rewrite its properties object in place before persisting.
 * Validation problems come back as createErrorResult strings, while any exception is logged and
 * rethrown as AgentException.
 */
package org.prinevik.ai.agent.lib;

import java.util.UUID;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PageContentComposerTool — agent-driven composer for adding visual components
 * (tiles, charts, headings, accordions, etc.) to userview pages and dashboards.
 */
public class PageContentComposerTool extends UiComposerToolBase {

    /**
     * Appended to the description of every pageId parameter declared in getFunctions, so changing
     * this text changes the guidance for all 34 functions that take a target menu. The id it asks
     * for is the value findPageById is later matched against, which is why it stresses the id
     * rather than the label.
     */
    private static final String ANY_MENU_NOTE = "Any userview menu is a valid target: Form, CRUD, List, Inbox, Dashboard and Rich Text menus each have their own page canvas, so do not refuse or suggest converting the menu just because it is not a dashboard or page menu. Use the id value, not the label.";

    @Override
    public String getName() {
        // Besides naming the tool, this literal is the prefix of the message keys built in
        // getLabel and getDescription, so renaming it also changes which bundle entries are looked
        // up.
        return "PageContentComposerTool";
    }

    @Override
    public String getVersion() {
        // The version is looked up under the fixed key "agentBuilder.version" with AgentBuilder's
        // class name rather than this class's, so every tool that shares that key reports the same
        // version from the same bundle.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        // Uses the runtime class, so a subclass reports its own name here and getLabel and
        // getDescription then resolve their messages against that subclass.
        return this.getClass().getName();
    }

    @Override
    public String getIcon() {
        // Returned as a raw HTML fragment using a Font Awesome class, so the caller must render it
        // as markup rather than as text.
        return "<i class=\"fas fa-layer-group\"></i>";
    }

    @Override
    public String getLabel() {
        // Resolves the key "PageContentComposerTool.label" from the "agent/messages/agentPlugins"
        // bundle, built from getName() plus a suffix.
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        // Same lookup as getLabel but with the ".desc" suffix.
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getInfoTemplate() {
        // Static HTML with the tool name written out literally rather than taken from getName(),
        // so a rename must be made here as well.
        return "<div><dl>"
                + "<dt>Name</dt><dd>PageContentComposerTool</dd>"
                + "<dt>Description</dt><dd>Adds visual components to userview pages and dashboards</dd>"
                + "</dl></div>";
    }

    @Override
    public Functions getFunctions() {
        // A new Functions instance is assembled on every call. Every Function name declared below
        // has a matching case label in executeFunction; a name added here without a case would
        // reach the default branch and get an "Unknown function" error.
        Functions functions = new Functions();

        // ── KPI / data visualization ───────────────────────────────────────
        Function addTile = new Function("add_information_tile",
                "Add a KPI metric card (InformationTileComponent) to a dashboard or page. "
                + "Displays a single aggregated number (count, sum, avg) from a form's data. "
                + "Use this for executive dashboards, KPI overviews, or summary cards.");
        // pageId is compared against userview menu ids by findPageById; on a miss the handler
        // returns an error listing the ids from listAllMenuIds so the model can retry with a valid
        // one.
        addTile.addParameter("pageId",          Function.ParameterType.STRING, "The id of the target userview menu to add the tile to. Example: 'procurement_dashboard'. " + ANY_MENU_NOTE);
        // The form id is not checked against the app here; fnAddInformationTile passes it straight
        // to buildHashVariable to form the tile's value expression.
        addTile.addParameter("formId",          Function.ParameterType.STRING, "Form definition id whose data is aggregated for the metric. Example: 'procurement_form'. Must match an existing form in this app.");
        addTile.addParameter("title",           Function.ParameterType.STRING, "Metric label displayed on the card, e.g. 'Total Requests' or 'Pending Approvals'. Plain text, 1-5 words recommended.");
        // The handler trims and lowercases this value before use, so " SUM " and "sum" behave the
        // same; when the key is absent it uses "total".
        addTile.addParameter("aggregationType", Function.ParameterType.STRING, "How to aggregate the data. Exactly one of: total (count all records, default) | size (count records matching a filter) | sum (sum a numeric field — requires fieldName) | avg (average a numeric field — requires fieldName). Default: total.", true);
        // The handler also accepts the key "field" as a fallback when fieldName is absent, and
        // uses an empty string when both are missing.
        addTile.addParameter("fieldName",       Function.ParameterType.STRING, "Form field id to aggregate. Required when aggregationType is sum or avg. Must be a numeric field. Example: 'amount' or 'total_cost'. Leave empty for total/size.", true);
        // When accentColor is absent the handler reads the key "color" instead, and only then
        // falls back to "#3b82f6".
        addTile.addParameter("accentColor",     Function.ParameterType.STRING, "6-digit hex color for the tile's accent bar and icon background, e.g. '#3b82f6' (blue), '#f59e0b' (amber), '#10b981' (green), '#ef4444' (red), '#8b5cf6' (purple). Always start with #. Default: '#3b82f6'.", true);
        // The default icon string in this description is the same literal the handler substitutes
        // when icon is absent.
        addTile.addParameter("icon",            Function.ParameterType.STRING, "FontAwesome 5 icon HTML string, e.g. \"<i class='fas fa-users'></i>\" or \"<i class='fas fa-dollar-sign'></i>\". Always use single quotes inside the HTML. Default: \"<i class='fas fa-chart-bar'></i>\".", true);
        functions.add(addTile);

        // Calls are handled by fnAddChart, which places the result in a col-md-6 wrapper, half of
        // the twelve-column grid, unlike the full-width col-md-12 rows used by most other
        // components.
        Function addChart = new Function("add_chart",
                "Add a data visualization chart (SqlChartMenu with AdvancedFormRowDataListBinder) to a dashboard or page. "
                + "Aggregates form data by a grouping field. Use bar charts for comparisons, line charts for trends over time, "
                + "pie charts for proportional breakdowns.");
        // Same lookup and error path as add_information_tile, including the list of available menu
        // ids on a miss.
        addChart.addParameter("pageId",             Function.ParameterType.STRING, "The id of the target userview menu. Example: 'analytics_dashboard'. " + ANY_MENU_NOTE);
        addChart.addParameter("formId",             Function.ParameterType.STRING, "Form definition id whose records are aggregated. Example: 'procurement_form'.");
        // The only chart field the handler rejects when empty besides pageId and formId; it also
        // serves as the default for aggregateField.
        addChart.addParameter("groupByField",       Function.ParameterType.STRING, "Form field id used to group data on the X-axis (bar/line) or as legend (pie). Example: 'department' or 'status'. Must be a field in the form.");
        addChart.addParameter("title",              Function.ParameterType.STRING, "Chart title displayed above the visualization, e.g. 'Requests by Department'. Plain text.");
        // Trimmed and lowercased by the handler and reported back in the success message; no other
        // value is checked here.
        addChart.addParameter("chartType",          Function.ParameterType.STRING, "Chart visualization type. Exactly one of: bar (grouped bars, default) | line (trend line) | pie (proportional slices). Default: bar.", true);
        // The handler substitutes groupByField both when this key is absent and when it is sent as
        // an empty string.
        addChart.addParameter("aggregateField",     Function.ParameterType.STRING, "Form field id to aggregate on the Y-axis. Example: 'amount'. If omitted, defaults to groupByField with COUNT aggregation.", true);
        // The handler uppercases and trims this value and appends a trailing underscore if it is
        // missing, so "afd_sum" becomes "AFD_SUM_" before it is joined with the field name.
        addChart.addParameter("aggregateFunction",  Function.ParameterType.STRING, "Aggregation applied to aggregateField. Exactly one of: AFD_COUNT_ (count records, default) | AFD_SUM_ (sum values) | AFD_AVG_ (average) | AFD_MIN_ (minimum) | AFD_MAX_ (maximum). Always include trailing underscore. Default: AFD_COUNT_.", true);
        functions.add(addChart);

        // ── Content components ─────────────────────────────────────────────
        Function addHeading = new Function("add_heading",
                "Add a heading text component to a page canvas. Use for section titles, page titles, or visual hierarchy. "
                + "Choose tag based on importance: h1 for page title, h2 for main section, h3-h4 for subsections.");
        // Headings, paragraphs, HTML blocks and buttons are all built through buildPageComponent
        // with a type string, then wrapped full-width in col-md-12.
        addHeading.addParameter("pageId",       Function.ParameterType.STRING, "The id of the target userview menu. " + ANY_MENU_NOTE);
        addHeading.addParameter("text",         Function.ParameterType.STRING, "Heading text content. Plain text only. Example: 'Employee Directory' or 'Q3 Performance Overview'.");
        // The handler trims and lowercases this value and uses "h2" only when the key is absent.
        addHeading.addParameter("headingLevel", Function.ParameterType.STRING, "HTML heading tag. Exactly one of: h1 | h2 | h3 | h4 | h5 | h6. h2 is default and appropriate for most section headings.", true);
        // When omitted, the handler generates "heading_" followed by the current time in
        // milliseconds.
        addHeading.addParameter("id",           Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addHeading);

        Function addParagraph = new Function("add_paragraph",
                "Add a paragraph of body text to a page canvas. Use for descriptions, instructions, or explanatory content. "
                + "For formatted content with HTML markup, use add_html_block instead.");
        addParagraph.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu. " + ANY_MENU_NOTE);
        // Unlike add_heading, the handler has no default text, so a missing or empty text returns
        // an error.
        addParagraph.addParameter("text",   Function.ParameterType.STRING, "Plain text content. Do not include HTML tags — for HTML use add_html_block. Example: 'Submit your requests here. Processing takes 2-3 business days.'");
        addParagraph.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addParagraph);

        Function addHtml = new Function("add_html_block",
                "Add a raw HTML content block to a page canvas. Use when you need formatted content, custom styling, embedded media, "
                + "or layout that plain text components cannot achieve. Must be valid HTML fragment (no <html>/<head>/<body> wrapper tags).");
        addHtml.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu. " + ANY_MENU_NOTE);
        // The html string is placed in the same text slot of buildPageComponent that plain
        // paragraphs use; its tags are not examined here.
        addHtml.addParameter("html",   Function.ParameterType.STRING, "Valid HTML fragment. Example: \"<div class='alert alert-info'><strong>Note:</strong> Office closed on Friday.</div>\". No script tags for security — use add_script_block for JavaScript.");
        addHtml.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addHtml);

        Function addButton = new Function("add_button",
                "Add a clickable button component to a page canvas. Use for call-to-action links, navigation shortcuts, or interactive page elements. "
                + "Renders as a Bootstrap-styled button.");
        addButton.addParameter("pageId",      Function.ParameterType.STRING, "The id of the target userview menu. " + ANY_MENU_NOTE);
        addButton.addParameter("label",       Function.ParameterType.STRING, "Button text displayed to the user, e.g. 'Submit Request' or 'View Report'. Plain text, keep concise.");
        // When omitted the handler passes an empty string as the href argument to
        // buildPageComponent.
        addButton.addParameter("href",        Function.ParameterType.STRING, "URL the button links to when clicked. For internal pages use relative path. For external sites use full URL with https://. Leave empty for buttons that trigger JavaScript.", true);
        // The handler only trims this value; it does not add the "btn " prefix that fnEditButton
        // adds when editing.
        addButton.addParameter("buttonStyle", Function.ParameterType.STRING, "Bootstrap button CSS class controlling appearance. Exactly one of: btn-primary (blue, default) | btn-secondary (grey) | btn-success (green) | btn-danger (red) | btn-warning (yellow) | btn-info (light blue) | btn-link (plain link style). Default: btn-primary.", true);
        addButton.addParameter("id",          Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addButton);

        Function addAccordion = new Function("add_accordion",
                "Add a collapsible accordion component with expandable panels to a page. Use for FAQs, step-by-step guides, "
                + "or grouping related content that users toggle open/closed. Each panel has a title and an empty content area.");
        addAccordion.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu. " + ANY_MENU_NOTE);
        // Parsed by resolveJsonArray; when it yields null or an empty array the handler inserts
        // one panel labelled "Section 1" with expanded "true".
        addAccordion.addParameter("panels", Function.ParameterType.STRING, "JSON array defining the accordion panels. Each object must have 'label' (panel title, plain text) and optionally 'expanded' ('true' to open by default, omit or '' to collapse). First panel is expanded by default. Example: [{\"label\":\"How to submit\",\"expanded\":\"true\"},{\"label\":\"Processing time\"},{\"label\":\"FAQs\"}]");
        addAccordion.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier for the accordion component. Auto-generated if omitted.", true);
        functions.add(addAccordion);

        Function addQN = new Function("add_quick_navigation",
                "Add a QuickNavigation widget — a visual grid of icon shortcut cards or a hero card — to a page. "
                + "Use for home pages or dashboards where users need visual shortcuts to key sections. "
                + "Each item links to a specific userview menu.");
        addQN.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu. " + ANY_MENU_NOTE);
        // When resolveJsonArray yields null the handler builds the widget with an empty array, so
        // the grid is created with no items.
        addQN.addParameter("items",  Function.ParameterType.STRING, "JSON array of navigation shortcut items. Each object: {\"title\":\"Reports\",\"icon\":\"<i class='fas fa-chart-bar'></i>\",\"color\":\"#3b82f6\",\"userviewId\":\"my_app_uv\",\"menuId\":\"reports_menu\"}. Fields: title (required, text label), icon (optional, FontAwesome HTML), color (optional, 6-digit hex), userviewId (optional, target userview id), menuId (optional, target menu id).");
        // Trimmed and lowercased by the handler; "grid" is used only when the key is absent.
        addQN.addParameter("layout", Function.ParameterType.STRING, "Widget layout mode. Exactly one of: grid (multiple icon tiles in a responsive grid, default) | single (one large hero card). Default: grid.", true);
        addQN.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addQN);

        // The handler only requires pageId, so a CRUD widget can be inserted with neither binding;
        // the success message adds an "unconfigured" note only when both datalistId and formId are
        // empty.
        Function addCrud = new Function("add_crud",
                "Add a CRUD (Create-Read-Update-Delete) component to a page canvas. "
                + "Use this when the user wants a CRUD widget placed directly on a dashboard/page layout "
                + "(as opposed to a sidebar navigation menu). If datalistId and formId are omitted, inserts "
                + "an unconfigured placeholder widget that must be bound to a form and data list manually via the property panel. "
                + "Call get_app_context first to get valid formId and datalistId values.");
        // Like the other components below, a generated id for this widget is a random UUID with
        // its dashes removed and uppercased, 32 hex characters, rather than a timestamp.
        addCrud.addParameter("pageId",     Function.ParameterType.STRING, "The id of the target userview menu to add the CRUD component to. " + ANY_MENU_NOTE);
        addCrud.addParameter("label",      Function.ParameterType.STRING, "Display label for the CRUD component, e.g. 'Manage Employees'. Plain text. Default: 'CRUD'.", true);
        addCrud.addParameter("datalistId", Function.ParameterType.STRING, "The datalist definition id used for the list view. Example: 'employee_list'. Must match an existing datalist id in this app. Leave empty to insert an unconfigured widget.", true);
        addCrud.addParameter("formId",     Function.ParameterType.STRING, "The form definition id used for the add and edit views. Example: 'employee_form'. Must match an existing form id in this app. Leave empty to insert an unconfigured widget.", true);
        addCrud.addParameter("id",         Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addCrud);

        // Only a label can be set; the handler always reports the calendar as unconfigured and
        // asks for a datalist to be bound in the property panel.
        Function addCalendar = new Function("add_calendar",
                "Add an unconfigured Calendar component to a page canvas. This inserts a placeholder CalendarMenu widget "
                + "with no datalist bound yet. Use this when the user wants a calendar widget placed directly on a "
                + "dashboard/page layout (as opposed to a sidebar navigation menu).");
        addCalendar.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the calendar component to. " + ANY_MENU_NOTE);
        addCalendar.addParameter("label",  Function.ParameterType.STRING, "Display label for the calendar component, e.g. 'Event Calendar'. Plain text. Default: 'Calendar'.", true);
        addCalendar.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addCalendar);

        // Takes no label; the container is built from its id alone and the success message notes
        // that it is empty.
        Function addContainer = new Function("add_container",
                "Add an empty Container component to a page canvas. This inserts a blank container element "
                + "with no child content yet. Use this when the user wants a grouping/wrapper element to later hold other components.");
        addContainer.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the container to. " + ANY_MENU_NOTE);
        addContainer.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addContainer);

        // The handler's success message always asks for portlet plugins to be bound via the
        // property panel.
        Function addDashboard = new Function("add_dashboard",
                "Add an unconfigured Dashboard component to a page canvas. This inserts a placeholder DashboardMenu "
                + "widget with no portlet plugins bound yet. Use this when the user wants a dashboard widget placed "
                + "directly on a page layout (as opposed to a standalone dashboard page).");
        addDashboard.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the dashboard component to. " + ANY_MENU_NOTE);
        addDashboard.addParameter("label",  Function.ParameterType.STRING, "Display label for the dashboard component, e.g. 'Team Dashboard'. Plain text. Default: 'Dashboard'.", true);
        addDashboard.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addDashboard);

        // formId is optional here; the "unconfigured" note is appended to the success message only
        // when it is empty.
        Function addForm = new Function("add_form",
                "Add a Form component to a page canvas. This inserts a FormMenu widget. Use this when the user wants "
                + "a form widget placed directly on a dashboard/page layout (as opposed to a sidebar navigation menu). "
                + "If formId is omitted, inserts an unconfigured placeholder that must be bound to a form manually via "
                + "the property panel. Call get_app_context first to get a valid formId value.");
        addForm.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the form component to. " + ANY_MENU_NOTE);
        addForm.addParameter("label",  Function.ParameterType.STRING, "Display label for the form component, e.g. 'Contact Us'. Plain text. Default: 'Form'.", true);
        addForm.addParameter("formId", Function.ParameterType.STRING, "Form definition id to bind to this component. Example: 'contact_form'. Must match an existing form id in this app. Leave empty to insert an unconfigured widget.", true);
        addForm.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addForm);

        // Takes no label or URL; the handler's message says a placeholder icon is used and the
        // real image URL must be set later.
        Function addImage = new Function("add_image",
                "Add an Image component to a page canvas, defaulting to the builder's placeholder icon image. "
                + "Use this when the user wants an image placeholder on a dashboard/page layout.");
        addImage.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the image component to. " + ANY_MENU_NOTE);
        addImage.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addImage);

        // Always reported as unconfigured, needing a form and data list bound afterwards.
        Function addImport = new Function("add_import",
                "Add an unconfigured CSV Import component to a page canvas. This inserts a placeholder "
                + "CsvImportMenu widget with no form/data list bound yet. Use this when the user wants a "
                + "CSV import widget placed directly on a dashboard/page layout.");
        addImport.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the import component to. " + ANY_MENU_NOTE);
        addImport.addParameter("label",  Function.ParameterType.STRING, "Display label for the import component, e.g. 'Import Records'. Plain text. Default: 'Import'.", true);
        addImport.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addImport);

        // The handler's message asks for a process or activity to be bound, distinguishing it from
        // add_list_inbox which requires a datalist.
        Function addInbox = new Function("add_inbox",
                "Add an unconfigured Inbox component to a page canvas. This inserts a placeholder InboxMenu "
                + "widget with no process/activity bound yet. Use this when the user wants a process inbox "
                + "widget placed directly on a dashboard/page layout. For the datalist-backed variant, use add_list_inbox instead.");
        addInbox.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the inbox component to. " + ANY_MENU_NOTE);
        addInbox.addParameter("label",  Function.ParameterType.STRING, "Display label for the inbox component, e.g. 'My Tasks'. Plain text. Default: 'Inbox'.", true);
        addInbox.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addInbox);

        // Every content parameter is optional; the handler substitutes the defaults named in these
        // descriptions, and the tile is wrapped in col-md-3 like the KPI tile.
        Function addStaticTile = new Function("add_static_tile",
                "Add a static Information Tile to a page canvas with a hardcoded title, value, icon, and color — "
                + "no form data binding. Use this for a purely decorative/static display card. For a KPI tile "
                + "whose value is computed from form/data list records, use add_information_tile instead.");
        addStaticTile.addParameter("pageId",  Function.ParameterType.STRING, "The id of the target userview menu to add the tile to. " + ANY_MENU_NOTE);
        // The default "TOTAL VISITORS" is the literal the handler uses when title is absent.
        addStaticTile.addParameter("title",   Function.ParameterType.STRING, "Tile heading text, e.g. 'TOTAL VISITS'. Plain text. Default: 'TOTAL VISITORS'.", true);
        // The default value shown here is the same literal the handler uses when value is absent.
        addStaticTile.addParameter("value",   Function.ParameterType.STRING, "Static display value, e.g. '3,291,922'. Plain text. Default: '3,291,922'.", true);
        addStaticTile.addParameter("icon",    Function.ParameterType.STRING, "FontAwesome icon HTML, e.g. \"<i class='fas fa-globe'></i>\". Default: globe icon.", true);
        // When omitted, the handler uses "#348fe2".
        addStaticTile.addParameter("color",   Function.ParameterType.STRING, "6-digit hex background color, e.g. '#348fe2'. Omit for default blue.", true);
        addStaticTile.addParameter("id",      Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addStaticTile);

        // Always reported as unconfigured, needing a report file bound afterwards.
        Function addJasper = new Function("add_jasper_reports",
                "Add an unconfigured JasperReports component to a page canvas. This inserts a placeholder "
                + "JasperReportsMenu widget with no report file bound yet. Use this when the user wants "
                + "a Jasper report widget placed directly on a dashboard/page layout.");
        addJasper.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the JasperReports component to. " + ANY_MENU_NOTE);
        addJasper.addParameter("label",  Function.ParameterType.STRING, "Display label for the JasperReports component, e.g. 'Sales Report'. Plain text. Default: 'Jasper Report'.", true);
        addJasper.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addJasper);

        // text is optional and defaults to "Label", so unlike add_paragraph this function never
        // rejects missing text.
        Function addLabel = new Function("add_label",
                "Add a Label component to a page canvas. Use this for a small inline "
                + "text label, distinct from a full paragraph or heading.");
        addLabel.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the label to. " + ANY_MENU_NOTE);
        addLabel.addParameter("text",   Function.ParameterType.STRING, "Label text content. Plain text. Default: 'Label'.", true);
        addLabel.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addLabel);

        // The handler passes label, url and target straight to buildLinkComponent without checking
        // their form.
        Function addLink = new Function("add_link",
                "Add a Link component to a page canvas. Use this when the user "
                + "wants a hyperlink widget placed directly on a dashboard/page layout.");
        addLink.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the link component to. " + ANY_MENU_NOTE);
        addLink.addParameter("label",  Function.ParameterType.STRING, "Display label for the link, e.g. 'Visit Site'. Plain text. Default: 'Link'.", true);
        // When omitted the handler passes an empty string as the URL.
        addLink.addParameter("url",    Function.ParameterType.STRING, "Full URL the link navigates to. For external sites use full URL with protocol, e.g. 'https://example.com'. For internal Prinevik pages use relative path, e.g. '/jw/web/userview/myapp/mypage'. Omit to leave unconfigured.", true);
        // The handler passes this string through unchanged and uses "_self" only when the key is
        // absent.
        addLink.addParameter("target", Function.ParameterType.STRING, "Link target: '_self' to open in the same tab, 'blank' to open in a new tab. Default: '_self'.", true);
        addLink.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addLink);

        // Unlike add_crud, datalistId has no trailing true here and the handler rejects an empty
        // value.
        Function addList = new Function("add_list",
                "Add a List component bound to an existing datalist to a page canvas. This inserts a "
                + "DataListMenu widget directly on a dashboard/page layout (as opposed to a sidebar "
                + "navigation menu, which uses add_datalist_menu).");
        addList.addParameter("pageId",     Function.ParameterType.STRING, "The id of the target userview menu to add the list component to. " + ANY_MENU_NOTE);
        // Required: fnAddList returns an error when it is empty, before looking up the page.
        addList.addParameter("datalistId", Function.ParameterType.STRING, "The datalist definition id. Example: 'requests_list'. Must match an existing datalist id in this app.");
        addList.addParameter("label",      Function.ParameterType.STRING, "Display label for the list component, e.g. 'Employee Records'. Plain text. Default: 'List'.", true);
        addList.addParameter("id",         Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addList);

        // Requires a datalist like add_list; the process binding is left for the property panel.
        Function addListInbox = new Function("add_list_inbox",
                "Add a List Inbox component (DataListInboxMenu) to a page canvas, bound to a datalist. "
                + "No process/activity is bound yet — that is configured afterward via the property panel. "
                + "Use this when the user wants a datalist-backed process inbox widget placed directly on "
                + "a page layout. For the simple process-inbox variant, use add_inbox instead.");
        addListInbox.addParameter("pageId",     Function.ParameterType.STRING, "The id of the target userview menu to add the list inbox component to. " + ANY_MENU_NOTE);
        // Rejected by the handler when empty.
        addListInbox.addParameter("datalistId", Function.ParameterType.STRING, "The datalist definition id to bind the inbox to. Example: 'requests_list'. Must match an existing datalist id in this app.");
        addListInbox.addParameter("label",      Function.ParameterType.STRING, "Display label for the list inbox component, e.g. 'Pending Approvals'. Plain text. Default: 'List Inbox'.", true);
        addListInbox.addParameter("id",         Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addListInbox);

        Function addApiKey = new Function("add_manage_api_key",
                "Add an unconfigured Manage API Key component to a page canvas. This inserts a placeholder "
                + "ApiKeyMenu widget for managing app API keys. Use this when the user wants an API key "
                + "management widget placed directly on a dashboard/page layout.");
        // The success message for this component reports the page but not the label.
        addApiKey.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the API key component to. " + ANY_MENU_NOTE);
        addApiKey.addParameter("label",  Function.ParameterType.STRING, "Display label for the component, e.g. 'API Keys'. Plain text. Default: 'Manage API Key '.", true);
        addApiKey.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addApiKey);

        Function addPermission = new Function("add_manage_permission",
                "Add an unconfigured Manage Permission component to a page canvas. This inserts a "
                + "placeholder PermissionMenu widget for managing app permissions. Use this when the "
                + "user wants a permission management widget placed directly on a dashboard/page layout.");
        // As with the API key component, the success message leaves out the label.
        addPermission.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the permission component to. " + ANY_MENU_NOTE);
        addPermission.addParameter("label",  Function.ParameterType.STRING, "Display label for the component, e.g. 'Roles & Permissions'. Plain text. Default: 'Manage Permission'.", true);
        addPermission.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addPermission);

        // The #requestParam.id# binding mentioned here is set inside buildProcessStatusComponent;
        // the handler passes only id and label.
        Function addProcessStatus = new Function("add_process_status",
                "Add an unconfigured Process Status component to a page canvas. This inserts a placeholder "
                + "ProcessStatusMenu widget bound to #requestParam.id# by default. Use this when the user wants "
                + "a process status/tracking widget placed directly on a dashboard/page layout.");
        addProcessStatus.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the process status component to. " + ANY_MENU_NOTE);
        addProcessStatus.addParameter("label",  Function.ParameterType.STRING, "Display label for the component, e.g. 'Request Status'. Plain text. Default: 'Process Status'.", true);
        addProcessStatus.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addProcessStatus);

        Function addReport = new Function("add_report",
                "Add an unconfigured Report component to a page canvas. This inserts a placeholder "
                + "ReportUserviewMenu widget with no report bound yet. Use this when the user wants a "
                + "report widget placed directly on a dashboard/page layout.");
        // Reported as unconfigured in the success message, needing a report bound afterwards.
        addReport.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the report component to. " + ANY_MENU_NOTE);
        addReport.addParameter("label",  Function.ParameterType.STRING, "Display label for the component, e.g. 'Monthly Report'. Plain text. Default: 'Report'.", true);
        addReport.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addReport);

        Function addRichText = new Function("add_rich_text",
                "Add an unconfigured Rich Text component to a page canvas. This inserts a placeholder "
                + "HtmlPage widget with no content yet. Use this when the user wants a rich text editor "
                + "widget placed directly on a dashboard/page layout.");
        // The success message notes the component is empty and its content must be edited in the
        // property panel.
        addRichText.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the rich text component to. " + ANY_MENU_NOTE);
        addRichText.addParameter("label",  Function.ParameterType.STRING, "Display label for the component, e.g. 'About Us'. Plain text. Default: 'Rich Text'.", true);
        addRichText.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addRichText);

        // The only placeholder-style component with an extra required value: processId is checked
        // and echoed in the success message.
        Function addRunProcess = new Function("add_run_process",
                "Add a Run Process component to a page canvas, bound to a workflow process. Use this "
                + "when the user wants a widget that triggers a workflow process placed directly on a page layout.");
        addRunProcess.addParameter("pageId",     Function.ParameterType.STRING, "The id of the target userview menu to add the run process component to. " + ANY_MENU_NOTE);
        addRunProcess.addParameter("label",      Function.ParameterType.STRING, "Display label for the component, e.g. 'Start Request'. Plain text. Default: 'Run Process'.", true);
        // Rejected by the handler when empty; it is passed to buildRunProcessComponent without
        // checking that the process exists.
        addRunProcess.addParameter("processId",  Function.ParameterType.STRING, "The workflow process definition id to trigger when the user clicks this component. Example: 'purchase_approval_process'. Must match a deployed process.");
        addRunProcess.addParameter("id",         Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addRunProcess);

        Function addSlaReport = new Function("add_sla_report",
                "Add an unconfigured SLA Report component to a page canvas. This inserts a placeholder "
                + "SlaReportMenu widget with no SLA data bound yet. Use this when the user wants an SLA "
                + "report widget placed directly on a dashboard/page layout.");
        // The label defaults to "SLA Report" when absent.
        addSlaReport.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the SLA report component to. " + ANY_MENU_NOTE);
        addSlaReport.addParameter("label",  Function.ParameterType.STRING, "Display label for the component, e.g. 'SLA Compliance'. Plain text. Default: 'SLA Report'.", true);
        addSlaReport.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addSlaReport);

        // Takes no label; the handler builds it with buildScriptComponentPlaceholder from the id
        // alone.
        Function addScript = new Function("add_script",
                "Add an empty Script component to a page canvas. This inserts a placeholder ScriptComponent "
                + "with no script content yet. Use this when the user wants a custom JavaScript block placed "
                + "directly on a dashboard/page layout.");
        addScript.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the script component to. " + ANY_MENU_NOTE);
        addScript.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addScript);

        // Label defaults to "Task Delegation" when absent.
        Function addTaskDelegation = new Function("add_task_delegation",
                "Add an unconfigured Task Delegation component to a page canvas. This inserts a placeholder "
                + "TaskDelegationMenu widget for reassigning workflow tasks. Use this when the user wants a "
                + "task delegation widget placed directly on a dashboard/page layout.");
        addTaskDelegation.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the task delegation component to. " + ANY_MENU_NOTE);
        addTaskDelegation.addParameter("label",  Function.ParameterType.STRING, "Display label for the component, e.g. 'Reassign Tasks'. Plain text. Default: 'Task Delegation'.", true);
        addTaskDelegation.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addTaskDelegation);

        // Label defaults to "Universal Inbox" when absent.
        Function addUniversalInbox = new Function("add_universal_inbox",
                "Add an unconfigured Universal Inbox component to a page canvas. This inserts a placeholder "
                + "UniversalInboxMenu widget aggregating tasks across apps. Use this when the user wants a "
                + "universal/cross-app inbox widget placed directly on a page layout.");
        addUniversalInbox.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the universal inbox component to. " + ANY_MENU_NOTE);
        addUniversalInbox.addParameter("label",  Function.ParameterType.STRING, "Display label for the component, e.g. 'All Tasks'. Plain text. Default: 'Universal Inbox'.", true);
        addUniversalInbox.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addUniversalInbox);

        // Label defaults to "User Profile" when absent.
        Function addUserProfile = new Function("add_user_profile",
                "Add an unconfigured User Profile component to a page canvas. This inserts a placeholder "
                + "UserProfileMenu widget with no profile fields configured yet. Use this when the user "
                + "wants a self-service profile editing widget placed directly on a page layout.");
        addUserProfile.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu to add the user profile component to. " + ANY_MENU_NOTE);
        addUserProfile.addParameter("label",  Function.ParameterType.STRING, "Display label for the component, e.g. 'My Profile'. Plain text. Default: 'User Profile'.", true);
        addUserProfile.addParameter("id",     Function.ParameterType.STRING, "Unique snake_case identifier. Auto-generated if omitted.", true);
        functions.add(addUserProfile);

        // ── List / read ───────────────────────────────────────────────────
        Function listElements = new Function("list_page_elements",
                "Return a compact summary of all visual components on a specific dashboard or page. " +
                "Use this before calling any edit function to confirm element ids and types. " +
                "Also useful to check what has already been added to a page.");
        // Looked up with findPageById like the add functions; the miss message lists the available
        // menu ids.
        listElements.addParameter("pageId", Function.ParameterType.STRING, "The id of the target userview menu. Example: 'procurement_dashboard'. " + ANY_MENU_NOTE);
        functions.add(listElements);

        // ── Edit tools ────────────────────────────────────────────────────
        Function editTile = new Function("edit_information_tile",
                "Update an existing KPI information tile's display properties. Use list_page_elements first " +
                "to confirm the element id. Call get_app_context first if you need to construct a correct " +
                "hash variable (value) from available form fields.");
        // The lookup is by id alone, so the new properties are written onto whichever element
        // carries this id, whatever its className.
        editTile.addParameter("elementId",  Function.ParameterType.STRING, "The exact id of the information tile element. Example: 'tile_total_requests'.");
        editTile.addParameter("title",      Function.ParameterType.STRING, "New metric label, e.g. 'Total Approvals'. Plain text. Omit to leave unchanged.", true);
        // The handler writes this string verbatim into the value property, replacing the
        // expression that buildHashVariable produced when the tile was added.
        editTile.addParameter("value",      Function.ParameterType.STRING, "New hash variable for the metric value. Format: #datalist.total.<datalistId># or #datalist.col.sum.<datalistId>.<columnId>?decimal(2)#. It takes a DATALIST id, not a form id. Call get_app_context to get valid datalist ids before constructing this. Omit to leave unchanged.", true);
        editTile.addParameter("icon",       Function.ParameterType.STRING, "New FontAwesome 5 icon HTML, e.g. \"<i class='fas fa-users'></i>\". Omit to leave unchanged.", true);
        editTile.addParameter("color",      Function.ParameterType.STRING, "New 6-digit hex accent color, e.g. '#ef4444'. Omit to leave unchanged.", true);
        functions.add(editTile);

        // The handler sets both the title and label properties from title, and reshapes the axis
        // mapping when chartType changes between pie and the axis-based types.
        Function editChartDisplay = new Function("edit_chart_display",
                "Update a chart's title or visualization type. Use this for renaming a chart " +
                "or switching between bar/line/pie. For changing data source or aggregation, " +
                "use edit_chart_datasource. For deep customization (series, optionCustomization), " +
                "use get_element_json then mutate_element.");
        editChartDisplay.addParameter("elementId",  Function.ParameterType.STRING, "The exact id of the chart element. Example: 'chart_requests_by_dept'.");
        editChartDisplay.addParameter("title",      Function.ParameterType.STRING, "New chart title, e.g. 'Requests by Region'. Plain text. Omit to leave unchanged.", true);
        // "pie" switches the mapping to legend/value form; any other non-empty value takes the
        // x/ys branch in the handler.
        editChartDisplay.addParameter("chartType",  Function.ParameterType.STRING, "New chart type. Exactly one of: bar | line | pie. Omit to leave unchanged.", true);
        functions.add(editChartDisplay);

        // The handler rebuilds the binder from scratch, so filters, joins, having clauses and
        // function columns on the existing binder are replaced with empty arrays.
        Function editChartDatasource = new Function("edit_chart_datasource",
                "Replace a chart's entire data source configuration: form, grouping field, and aggregation. " +
                "Use this when you need to point the chart at a different form or group by a different field. " +
                "Rewrites the binder and axis mappings. Call get_app_context first to get valid form ids and field names.");
        // Looked up with findById across the whole userview.
        editChartDatasource.addParameter("elementId",          Function.ParameterType.STRING, "The exact id of the chart element.");
        editChartDatasource.addParameter("formId",             Function.ParameterType.STRING, "Form definition id to aggregate. Example: 'procurement_form'.");
        editChartDatasource.addParameter("groupByField",       Function.ParameterType.STRING, "Form field id to group data by (X-axis or pie legend). Example: 'department'.");
        // The implementation substitutes groupByField when this key is absent from the
        // arguments or sent as an empty string.
        editChartDatasource.addParameter("aggregateField",     Function.ParameterType.STRING, "Form field id to aggregate. Defaults to groupByField if omitted.", true);
        // Normalised exactly as in add_chart: uppercased, trimmed and given a trailing underscore
        // when missing.
        editChartDatasource.addParameter("aggregateFunction",  Function.ParameterType.STRING, "Aggregation function. One of: AFD_COUNT_ | AFD_SUM_ | AFD_AVG_ | AFD_MIN_ | AFD_MAX_. Include trailing underscore. Default: AFD_COUNT_.", true);
        functions.add(editChartDatasource);

        Function editHeading = new Function("edit_heading",
                "Change the text or heading level of an existing heading component.");
        // Heading edits write text to textContent and headingLevel to tagName.
        editHeading.addParameter("elementId",    Function.ParameterType.STRING, "The exact id of the heading element.");
        editHeading.addParameter("text",         Function.ParameterType.STRING, "New heading text. Plain text only. Omit to leave unchanged.", true);
        editHeading.addParameter("headingLevel", Function.ParameterType.STRING, "New heading tag. One of: h1 | h2 | h3 | h4 | h5 | h6. Omit to leave unchanged.", true);
        functions.add(editHeading);

        Function editParagraph = new Function("edit_paragraph",
                "Replace the text content of an existing paragraph component.");
        editParagraph.addParameter("elementId", Function.ParameterType.STRING, "The exact id of the paragraph element.");
        // Required: an empty text returns an error rather than leaving the paragraph unchanged.
        editParagraph.addParameter("text",      Function.ParameterType.STRING, "New paragraph text. Plain text only.");
        functions.add(editParagraph);

        Function editHtml = new Function("edit_html_block",
                "Replace the HTML content of an existing HTML block component.");
        editHtml.addParameter("elementId", Function.ParameterType.STRING, "The exact id of the HTML block element.");
        // Required; stored in textContent, the same property edit_paragraph writes.
        editHtml.addParameter("html",      Function.ParameterType.STRING, "New HTML fragment. No <html>/<head>/<body> wrapper tags.");
        functions.add(editHtml);

        Function editButton = new Function("edit_button",
                "Update label, link, or style of an existing button component.");
        // Label, href and style map to textContent, attr-href and css-display-type on the
        // element's properties.
        editButton.addParameter("elementId",   Function.ParameterType.STRING, "The exact id of the button element.");
        editButton.addParameter("label",       Function.ParameterType.STRING, "New button text. Plain text. Omit to leave unchanged.", true);
        // The handler applies href whenever the key is present, even when empty, so sending ""
        // clears the link; only an absent key leaves it unchanged.
        editButton.addParameter("href",        Function.ParameterType.STRING, "New URL the button links to. Omit to leave unchanged.", true);
        // The handler prefixes "btn " when the value does not already start with it, so
        // "btn-danger" is stored as "btn btn-danger".
        editButton.addParameter("buttonStyle", Function.ParameterType.STRING, "New Bootstrap button class. One of: btn-primary | btn-secondary | btn-success | btn-danger | btn-warning | btn-info | btn-link. Omit to leave unchanged.", true);
        functions.add(editButton);

        // The handler keeps existing child panels by position and only relabels them, so their
        // content survives; children beyond the new panel count are dropped.
        Function editAccordion = new Function("edit_accordion_panels",
                "Replace the panel definitions of an existing accordion component. Replaces all panel titles "
                + "and expanded states. Note: this does NOT replace panel content — to edit content inside a "
                + "panel, use mutate_element on the panel's child elements.");
        editAccordion.addParameter("elementId", Function.ParameterType.STRING, "The exact id of the accordion element.");
        // Rejected by the handler when missing or empty; an entry without "expanded" gets "true"
        // if it is first and "" otherwise.
        editAccordion.addParameter("panels",    Function.ParameterType.STRING, "JSON array of panel definitions. Each: {\"label\":\"Panel title\",\"expanded\":\"true\" or \"\"}. Example: [{\"label\":\"Overview\",\"expanded\":\"true\"},{\"label\":\"Details\"}]");
        functions.add(editAccordion);

        Function editQN = new Function("edit_quick_navigation_items",
                "Replace the shortcut items and/or layout of an existing QuickNavigation widget.");
        editQN.addParameter("elementId", Function.ParameterType.STRING, "The exact id of the QuickNavigation element.");
        // Each item is rebuilt with a fixed set of keys and missing ones become empty strings; an
        // empty array is accepted and clears all items.
        editQN.addParameter("items",     Function.ParameterType.STRING, "JSON array of navigation items. Each: {\"title\":\"...\",\"icon\":\"...\",\"color\":\"...\",\"userviewId\":\"...\",\"menuId\":\"...\"}. Replaces all existing items.");
        // Trimmed and lowercased; an empty or absent value leaves the current layout in place.
        editQN.addParameter("layout",    Function.ParameterType.STRING, "New layout mode. One of: grid | single. Omit to leave unchanged.", true);
        functions.add(editQN);

        return functions;
    }

    @Override
    protected String executeFunction(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // The function name from the model selects the handler below; the arguments object is
        // passed to it unchanged.
        String functionName = call.getName();
        JSONObject arguments = call.getArguments();
        // Logs the raw arguments at debug level so a failing call can be traced to what the model
        // sent.
        LogUtil.debug(getClass().getName(), "[LLM→TOOL] function=" + functionName + " args=" + arguments);

        try {
            String result;
            // Handlers return a JSON string either from createSuccessResult or createErrorResult,
            // so validation problems reach the model as ordinary results, not exceptions.
            switch (functionName) {
                case "add_information_tile":        result = fnAddInformationTile(arguments); break;
                case "add_chart":                   result = fnAddChart(arguments); break;
                case "add_heading":                 result = fnAddHeading(arguments); break;
                case "add_paragraph":               result = fnAddParagraph(arguments); break;
                case "add_html_block":              result = fnAddHtmlBlock(arguments); break;
                case "add_button":                  result = fnAddButton(arguments); break;
                case "add_accordion":               result = fnAddAccordion(arguments); break;
                case "add_crud":                    result = fnAddCrud(arguments); break;
                case "add_calendar":                result = fnAddCalendar(arguments); break;
                case "add_container":               result = fnAddContainer(arguments); break;
                case "add_dashboard":               result = fnAddDashboard(arguments); break;
                case "add_form":                    result = fnAddForm(arguments); break;
                case "add_image":                   result = fnAddImage(arguments); break;
                case "add_import":                  result = fnAddImport(arguments); break;
                case "add_inbox":                   result = fnAddInbox(arguments); break;
                case "add_static_tile":             result = fnAddStaticTile(arguments); break;
                case "add_jasper_reports":          result = fnAddJasperReports(arguments); break;
                case "add_label":                   result = fnAddLabel(arguments); break;
                case "add_link":                    result = fnAddLink(arguments); break;
                case "add_list":                    result = fnAddList(arguments); break;
                case "add_list_inbox":              result = fnAddListInbox(arguments); break;
                case "add_manage_api_key":          result = fnAddManageApiKey(arguments); break;
                case "add_manage_permission":       result = fnAddManagePermission(arguments); break;
                case "add_process_status":          result = fnAddProcessStatus(arguments); break;
                case "add_report":                  result = fnAddReport(arguments); break;
                case "add_rich_text":               result = fnAddRichText(arguments); break;
                case "add_run_process":             result = fnAddRunProcess(arguments); break;
                case "add_sla_report":              result = fnAddSlaReport(arguments); break;
                case "add_script":                  result = fnAddScript(arguments); break;
                case "add_task_delegation":         result = fnAddTaskDelegation(arguments); break;
                case "add_universal_inbox":         result = fnAddUniversalInbox(arguments); break;
                case "add_user_profile":            result = fnAddUserProfile(arguments); break;
                case "add_quick_navigation":        result = fnAddQuickNavigation(arguments); break;
                case "list_page_elements":          result = fnListPageElements(arguments); break;
                case "edit_information_tile":       result = fnEditInformationTile(arguments); break;
                case "edit_chart_display":          result = fnEditChartDisplay(arguments); break;
                case "edit_chart_datasource":       result = fnEditChartDatasource(arguments); break;
                case "edit_heading":                result = fnEditHeading(arguments); break;
                case "edit_paragraph":              result = fnEditParagraph(arguments); break;
                case "edit_html_block":             result = fnEditHtmlBlock(arguments); break;
                case "edit_button":                 result = fnEditButton(arguments); break;
                case "edit_accordion_panels":       result = fnEditAccordionPanels(arguments); break;
                case "edit_quick_navigation_items": result = fnEditQuickNavigationItems(arguments); break;
                // Names not declared in getFunctions come back as an error result rather than an
                // exception, so the agent can recover in its next step.
                default:                            result = createErrorResult("Unknown function: " + functionName); break;
            }
            LogUtil.debug(getClass().getName(), "[TOOL→LLM] function=" + functionName + " result=" + result);
            return result;
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error in PageContentComposerTool." + functionName);
            throw new AgentException("PageContentComposerTool error: " + e.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Function implementations
    // ─────────────────────────────────────────────────────────────────────────

    private String fnAddInformationTile(JSONObject args) {
        // Logged at entry because this handler derives several values from fallback keys, and the
        // raw arguments show which keys were actually sent.
        LogUtil.debug(getClass().getName(), "[fnAddInformationTile] args=" + args);
        // requireUserview runs before the arguments are checked, so it is reached even for a call
        // that then fails validation; the same object is mutated and later passed to
        // persistUserview.
        JSONObject userview = requireUserview();
        String pageId     = args.optString("pageId",     "");
        String formId     = args.optString("formId",     "");
        // Defaults to "Count" when the key is absent, so the empty check on title below only fires
        // for an explicitly empty string.
        String title      = args.optString("title",      "Count");
        // Normalised so that " SUM " and "sum" produce the same expression from buildHashVariable;
        // an absent key means "total".
        String aggrType   = args.optString("aggregationType", "total").trim().toLowerCase();
        // The inner optString is evaluated first as the default: fieldName wins, then the legacy
        // key "field", then an empty string.
        String fieldName  = args.optString("fieldName",  args.optString("field", ""));
        // Same two-level fallback as fieldName: accentColor, then color, then the blue default.
        String color      = args.optString("accentColor", args.optString("color", "#3b82f6"));
        String icon       = args.optString("icon",       "<i class='fas fa-chart-bar'></i>");

        // Checks run in order pageId, formId, title, and the first failure is returned, so only
        // one missing value is reported per call.
        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        if (formId.isEmpty()) return createErrorResult("formId is required.");
        if (title.isEmpty())  return createErrorResult("title is required.");

        // Locate target page
        JSONObject page = findPageById(userview, pageId);
        // On a miss the error embeds the ids from listAllMenuIds so the model can correct pageId
        // without a further lookup call.
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Build hash variable
        String hashValue = buildHashVariable(aggrType, formId, fieldName);

        // Build tile
        String tileId = "tile_" + sanitizeId(title);
        // findById searches the whole userview, not just the target page, so a tile with the same
        // title on any other page also forces the suffix.
        if (findById(userview, tileId) != null) tileId += "_" + System.currentTimeMillis();
        // The tile id is "tile_" plus sanitizeId(title), with a timestamp suffix only when that id
        // is already taken, and add_information_tile offers no id argument to override it.
        JSONObject tile = new JSONObject();
        // The tile is built inline rather than through a buildX helper; the className selects the
        // information tile plugin that renders it.
        tile.put("className", "org.prinevik.plugin.enterprise.InformationTileComponent");
        JSONObject tileProps = new JSONObject();
        tileProps.put("id",       tileId);
        tileProps.put("title",    title);
        // Holds the expression from buildHashVariable rather than a computed number, so the figure
        // is produced when the page is rendered; edit_information_tile overwrites this property
        // verbatim.
        tileProps.put("value",    hashValue);
        tileProps.put("icon",     icon);
        tileProps.put("color",    color);
        // The tile's own colClass matches the col-md-3 wrapper created below, a quarter of the
        // twelve-column grid.
        tileProps.put("colClass", "col-md-3");
        tileProps.put("height",   "auto");
        // buildTileTemplate supplies the markup the tile renders with; its output is stored on
        // every new tile.
        tileProps.put("template", buildTileTemplate());
        tile.put("properties", tileProps);

        // Wrap in columns/column structure
        JSONObject row = wrapInColumnsRow(tile, "col-md-3");
        // The row is appended to the page object found inside the userview, so the change is
        // already part of the userview passed to persistUserview on the next line; swapping the
        // two calls would hand over the userview without the new row.
        appendToPage(page, row);
        persistUserview(userview);

        // The result carries the updated userview so the caller receives the new state together
        // with the message.
        return createSuccessResult("Information tile '" + title + "' added to page '" + pageId + "'.", userview);
    }

    private String fnAddChart(JSONObject args) {
        LogUtil.debug(getClass().getName(), "[fnAddChart] args=" + args);
        // As in the tile handler, the userview is fetched before any argument is validated.
        JSONObject userview = requireUserview();
        String pageId         = args.optString("pageId",         "");
        String formId         = args.optString("formId",         "");
        String groupBy        = args.optString("groupByField",   "");
        String title          = args.optString("title",          "Chart");
        String chartType      = args.optString("chartType",      "bar").trim().toLowerCase();
        // groupBy is read first because it is the default here, so an absent aggregateField yields
        // a count over the grouping field.
        String aggField       = args.optString("aggregateField", groupBy);
        // Uppercased so "afd_sum" and "AFD_SUM" are treated alike before the underscore check
        // below.
        String aggFunc        = args.optString("aggregateFunction", "AFD_COUNT_").trim().toUpperCase();

        if (pageId.isEmpty())  return createErrorResult("pageId is required.");
        if (formId.isEmpty())  return createErrorResult("formId is required.");
        if (groupBy.isEmpty()) return createErrorResult("groupByField is required.");
        // Ensures the separator between function and field: "AFD_SUM" becomes "AFD_SUM_", while
        // "AFD_SUM_" is left as is, so the key below reads "AFD_SUM_amount" for field "amount".
        if (!aggFunc.endsWith("_")) aggFunc += "_";
        // Covers the case the optString default cannot: the key present but sent as an empty
        // string.
        if (aggField.isEmpty()) aggField = groupBy;

        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Binder aggregation key = function (with trailing underscore) + field (e.g., "AFD_SUM_total")
        String aggKey = aggFunc + aggField;

        // Same id scheme as information tiles: derived from the title, with a millisecond suffix
        // only when findById already finds that id anywhere in the userview.
        String chartId = "chart_" + sanitizeId(title);
        if (findById(userview, chartId) != null) chartId += "_" + System.currentTimeMillis();
        // buildChart receives both the joined key (for example "AFD_COUNT_status") and its parts,
        // since the binder and the axis mapping use different forms.
        JSONObject chart = buildChart(chartId, title, chartType, formId, groupBy, aggKey, aggField, aggFunc);

        // Charts use col-md-6, half the twelve-column grid, instead of the full-width col-md-12
        // used for text components.
        JSONObject row = wrapInColumnsRow(chart, "col-md-6");
        appendToPage(page, row);
        persistUserview(userview);

        // Reports the normalised chartType, so the model sees the lowercased value that was
        // stored.
        return createSuccessResult("Chart '" + title + "' (" + chartType + ") added to page '" + pageId + "'.", userview);
    }

    private String fnAddHeading(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        // Defaults to "Heading" when absent, so only an explicit empty string reaches the text
        // error.
        String text   = args.optString("text",   "Heading");
        // Trimmed and lowercased so "H3 " is stored as "h3"; "h2" applies only when the key is
        // absent.
        String level  = args.optString("headingLevel", "h2").trim().toLowerCase();
        // The timestamp candidate is computed on every call, even when an id is supplied; for
        // headings it is "heading_" plus milliseconds rather than a UUID.
        String id     = resolveId(args.optString("id", ""), "heading_" + System.currentTimeMillis());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        if (text.isEmpty())   return createErrorResult("text is required.");

        JSONObject page = findPageById(userview, pageId);
        // Unlike the tile, chart and placeholder handlers, this miss message does not list the
        // available menu ids.
        if (page == null) return createErrorResult("Page '" + pageId + "' not found.");

        // buildPageComponent takes type, id, text, href, an unused slot, tag level and button
        // style by position; headings fill the level slot and leave the others empty.
        JSONObject comp = buildPageComponent("heading", id, text, "", "", level, "");
        JSONObject row  = wrapInColumnsRow(comp, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Heading '" + text + "' added to page '" + pageId + "'.", userview);
    }

    private String fnAddParagraph(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        // No default text, so a paragraph call without text is rejected below, unlike add_heading.
        String text   = args.optString("text",   "");
        String id     = resolveId(args.optString("id", ""), "para_" + System.currentTimeMillis());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        if (text.isEmpty())   return createErrorResult("text is required.");

        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found.");

        // Same builder as headings with only type, id and text filled.
        JSONObject comp = buildPageComponent("paragraph", id, text, "", "", "", "");
        JSONObject row  = wrapInColumnsRow(comp, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Paragraph added to page '" + pageId + "'.", userview);
    }

    private String fnAddHtmlBlock(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String html   = args.optString("html",   "");
        String id     = resolveId(args.optString("id", ""), "html_" + System.currentTimeMillis());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        if (html.isEmpty())   return createErrorResult("html is required.");

        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found.");

        // The HTML is passed in the text slot, the same slot paragraphs use, which is why
        // edit_html_block later writes to textContent.
        JSONObject comp = buildPageComponent("html", id, html, "", "", "", "");
        JSONObject row  = wrapInColumnsRow(comp, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("HTML block added to page '" + pageId + "'.", userview);
    }

    private String fnAddButton(JSONObject args) {
        JSONObject userview   = requireUserview();
        String pageId         = args.optString("pageId",     "");
        // Defaults to "Button", so the label check only rejects an explicit empty string.
        String label          = args.optString("label",      "Button");
        String href           = args.optString("href",       "");
        // Only trimmed here; the "btn " prefix that fnEditButton adds is not applied on creation,
        // so the builder receives values such as "btn-primary" as given.
        String buttonStyle    = args.optString("buttonStyle", "btn-primary").trim();
        String id             = resolveId(args.optString("id", ""), "btn_" + System.currentTimeMillis());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        if (label.isEmpty())  return createErrorResult("label is required.");

        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found.");

        // Buttons fill the href and style slots of buildPageComponent and leave the level slot
        // empty.
        JSONObject comp = buildPageComponent("button", id, label, href, "", "", buttonStyle);
        JSONObject row  = wrapInColumnsRow(comp, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Button '" + label + "' added to page '" + pageId + "'.", userview);
    }

    private String fnAddAccordion(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        // Accordions use an "accordion_" plus milliseconds candidate id like the other text
        // components, not a UUID.
        String id     = resolveId(args.optString("id", ""), "accordion_" + System.currentTimeMillis());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");

        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found.");

        // resolveJsonArray resolves the panels argument; a null or empty result is replaced by the
        // default below rather than rejected, unlike edit_accordion_panels.
        JSONArray panels = resolveJsonArray(args, "panels");
        if (panels == null || panels.length() == 0) {
            // Default: one empty panel
            panels = new JSONArray();
            // The one default panel is expanded so the accordion shows an open section when first
            // rendered.
            panels.put(new JSONObject().put("label", "Section 1").put("expanded", "true"));
        }

        // buildAccordionComponent receives the panel definitions; the handler does not validate
        // their labels or expanded values itself.
        JSONObject accordion = buildAccordionComponent(id, panels);
        JSONObject row       = wrapInColumnsRow(accordion, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        // The count comes from panels.length(), so it reports 1 for the default case.
        return createSuccessResult("Accordion with " + panels.length() + " panel(s) added to page '" + pageId + "'.", userview);
    }

    private String fnAddCrud(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId     = args.optString("pageId",     "");
        String label      = args.optString("label",      "CRUD");
        String datalistId = args.optString("datalistId", "");
        String formId     = args.optString("formId",     "");
        // The generated candidate is a random UUID with dashes removed and uppercased, giving a
        // 32-character hex id; the placeholder-style components below use the same scheme.
        String id         = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");

        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Empty datalistId and formId are passed through, letting buildCrudComponent produce an
        // unbound placeholder instead of failing.
        JSONObject crud = buildCrudComponent(id, label, datalistId, formId);
        JSONObject row  = wrapInColumnsRow(crud, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        String message = "CRUD component '" + label + "' added to page '" + pageId + "'.";
        // The note is added only when both ids are empty; a call with just one of them gets the
        // plain success message.
        if (datalistId.isEmpty() && formId.isEmpty()) {
            message += " It is unconfigured — bind a form and data list via the property panel.";
        }
        return createSuccessResult(message, userview);
    }

    private String fnAddCalendar(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "Calendar");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Only id and label reach the builder, so there is no way to bind a datalist through this
        // function.
        JSONObject calendar = buildCalendarComponent(id, label);
        JSONObject row = wrapInColumnsRow(calendar, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        // The unconfigured note is unconditional because nothing can be bound at creation time.
        return createSuccessResult("Calendar component '" + label + "' added to page '" + pageId
                + "'. It is unconfigured — bind a datalist via the property panel.", userview);
    }

    private String fnAddContainer(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Built from the id alone; the empty container is then wrapped in its own full-width row
        // like the other components.
        JSONObject container = buildContainerComponent(id);
        JSONObject row = wrapInColumnsRow(container, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Container added to page '" + pageId + "'. It is empty — add components into it afterward.", userview);
    }

    private String fnAddDashboard(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "Dashboard");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Only id and label are passed, so the dashboard always starts without portlets.
        JSONObject dashboard = buildDashboardComponent(id, label);
        JSONObject row = wrapInColumnsRow(dashboard, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Dashboard component '" + label + "' added to page '" + pageId
                + "'. It is unconfigured — bind portlet plugins via the property panel.", userview);
    }

    private String fnAddForm(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "Form");
        String formId = args.optString("formId", "");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // formId may be empty and is passed through, producing an unbound form placeholder.
        JSONObject form = buildFormComponent(id, label, formId);
        JSONObject row = wrapInColumnsRow(form, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        String message = "Form component '" + label + "' added to page '" + pageId + "'.";
        // Mirrors the CRUD handler: the unconfigured note depends solely on whether formId was
        // supplied.
        if (formId.isEmpty()) {
            message += " It is unconfigured — bind a form via the property panel.";
        }
        return createSuccessResult(message, userview);
    }

    private String fnAddImage(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Built from the id alone; the image source is chosen inside buildImageComponent.
        JSONObject image = buildImageComponent(id);
        JSONObject row = wrapInColumnsRow(image, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Image component added to page '" + pageId
                + "'. It uses a placeholder icon — set the actual image URL via the property panel.", userview);
    }

    private String fnAddImport(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "Import");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // The local name avoids the reserved word import; only id and label reach the builder.
        JSONObject imp = buildImportComponent(id, label);
        JSONObject row = wrapInColumnsRow(imp, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Import component '" + label + "' added to page '" + pageId
                + "'. It is unconfigured — bind a form and data list via the property panel.", userview);
    }

    private String fnAddInbox(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "Inbox");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Only id and label reach buildInboxComponent, so the process binding is always left for
        // the property panel.
        JSONObject inbox = buildInboxComponent(id, label);
        JSONObject row = wrapInColumnsRow(inbox, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Inbox component '" + label + "' added to page '" + pageId
                + "'. It is unconfigured — bind a process/activity via the property panel.", userview);
    }

    private String fnAddStaticTile(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        // Every static tile field has a default, so pageId is the only value this handler can
        // reject.
        String title  = args.optString("title",  "TOTAL VISITORS");
        String value  = args.optString("value",  "3,291,922");
        // The default icon uses escaped double quotes, while the KPI tile default uses single
        // quotes; both are stored as given.
        String icon   = args.optString("icon",   "<i class=\"fas fa-globe\"></i>");
        String color  = args.optString("color",  "#348fe2");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        JSONObject tile = buildStaticTileComponent(id, title, value, icon, color);
        // Wrapped in col-md-3, the same quarter-width column as the KPI information tile.
        JSONObject row = wrapInColumnsRow(tile, "col-md-3");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Static tile '" + title + "' added to page '" + pageId + "'.", userview);
    }

    private String fnAddJasperReports(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "Jasper Report");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Only id and label are passed; the report file is bound later, as the success message
        // states.
        JSONObject jasper = buildJasperReportsComponent(id, label);
        JSONObject row = wrapInColumnsRow(jasper, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("JasperReports component '" + label + "' added to page '" + pageId
                + "'. It is unconfigured — bind a report file via the property panel.", userview);
    }

    private String fnAddLabel(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        // Defaults to "Label", so an absent text still produces a component and there is no text
        // check.
        String text   = args.optString("text",   "Label");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // The local variable named label holds the built component, not a label string.
        JSONObject label = buildLabelComponent(id, text);
        JSONObject row = wrapInColumnsRow(label, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Label '" + text + "' added to page '" + pageId + "'.", userview);
    }

    private String fnAddLink(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "Link");
        String url    = args.optString("url",    "");
        // Passed through as given; "_self" is used only when the key is absent.
        String target = args.optString("target", "_self");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // url may be empty and is passed through, leaving the link without a destination.
        JSONObject link = buildLinkComponent(id, label, url, target);
        JSONObject row = wrapInColumnsRow(link, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Link '" + label + "' added to page '" + pageId + "'.", userview);
    }

    private String fnAddList(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId     = args.optString("pageId", "");
        String label      = args.optString("label",  "List");
        String datalistId = args.optString("datalistId", "");
        String id         = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        // Unlike add_crud, an empty datalistId is rejected, and this check runs before the page
        // lookup.
        if (datalistId.isEmpty()) return createErrorResult("datalistId is required.");

        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // The datalist id is passed without checking that such a datalist exists in the app.
        JSONObject list = buildListComponent(id, label, datalistId);
        JSONObject row = wrapInColumnsRow(list, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("List component '" + label + "' added to page '" + pageId + "'.", userview);
    }

    private String fnAddListInbox(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId     = args.optString("pageId",     "");
        String label      = args.optString("label",      "List Inbox");
        String datalistId = args.optString("datalistId", "");
        String id         = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty())     return createErrorResult("pageId is required.");
        // Same requirement as add_list: an empty datalistId returns an error before the page
        // lookup.
        if (datalistId.isEmpty()) return createErrorResult("datalistId is required.");

        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Only the datalist is bound; the process and activity are left for the property panel.
        JSONObject listInbox = buildListInboxComponent(id, label, datalistId);
        JSONObject row = wrapInColumnsRow(listInbox, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("List Inbox component '" + label + "' added to page '" + pageId + "'.", userview);
    }

    private String fnAddManageApiKey(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        // This default is the same literal, with its trailing space, as the one quoted in the
        // parameter description.
        String label  = args.optString("label",  "Manage API Key ");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        JSONObject apiKey = buildApiKeyComponent(id, label);
        JSONObject row = wrapInColumnsRow(apiKey, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        // The message names the component type but not its label.
        return createSuccessResult("Manage API Key component added to page '" + pageId + "'.", userview);
    }

    private String fnAddManagePermission(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "Manage Permission");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Only id and label reach the builder; the permissions themselves are configured
        // afterwards.
        JSONObject permission = buildPermissionComponent(id, label);
        JSONObject row = wrapInColumnsRow(permission, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        // As with the API key handler, the success message omits the label.
        return createSuccessResult("Manage Permission component added to page '" + pageId + "'.", userview);
    }

    private String fnAddProcessStatus(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "Process Status");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // The default request-parameter binding is whatever buildProcessStatusComponent sets; this
        // handler passes only id and label.
        JSONObject status = buildProcessStatusComponent(id, label);
        JSONObject row = wrapInColumnsRow(status, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Process Status component '" + label + "' added to page '" + pageId + "'.", userview);
    }

    private String fnAddReport(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "Report");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Only id and label are passed; the report is bound later via the property panel.
        JSONObject report = buildReportComponent(id, label);
        JSONObject row = wrapInColumnsRow(report, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Report component '" + label + "' added to page '" + pageId
                + "'. It is unconfigured — bind a report via the property panel.", userview);
    }

    private String fnAddRichText(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "Rich Text");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Built empty; the success message tells the model the content must be edited afterwards.
        JSONObject richText = buildRichTextComponent(id, label);
        JSONObject row = wrapInColumnsRow(richText, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Rich Text component '" + label + "' added to page '" + pageId
                + "'. It is empty — edit the content via the property panel.", userview);
    }

    private String fnAddRunProcess(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId    = args.optString("pageId",    "");
        String label     = args.optString("label",     "Run Process");
        String processId = args.optString("processId", "");
        String id        = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty())    return createErrorResult("pageId is required.");
        // processId is the only value besides pageId that this handler rejects, and it is checked
        // before the page lookup.
        if (processId.isEmpty()) return createErrorResult("processId is required.");

        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // The process id is bound at creation, so unlike most placeholders this component is
        // usable without further binding.
        JSONObject runProcess = buildRunProcessComponent(id, label, processId);
        JSONObject row = wrapInColumnsRow(runProcess, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Run Process component '" + label + "' added to page '" + pageId + "', bound to process '" + processId + "'.", userview);
    }

    private String fnAddSlaReport(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "SLA Report");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Only id and label are passed; SLA data is bound afterwards.
        JSONObject slaReport = buildSlaReportComponent(id, label);
        JSONObject row = wrapInColumnsRow(slaReport, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("SLA Report component '" + label + "' added to page '" + pageId + "'.", userview);
    }

    private String fnAddScript(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Built from the id alone via the placeholder builder, so the script starts with no
        // content.
        JSONObject script = buildScriptComponentPlaceholder(id);
        JSONObject row = wrapInColumnsRow(script, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Script component added to page '" + pageId + "'. It is empty — add script content via the property panel.", userview);
    }

    private String fnAddTaskDelegation(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "Task Delegation");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Only id and label reach the builder.
        JSONObject taskDelegation = buildTaskDelegationComponent(id, label);
        JSONObject row = wrapInColumnsRow(taskDelegation, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Task Delegation component '" + label + "' added to page '" + pageId + "'.", userview);
    }

    private String fnAddUniversalInbox(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "Universal Inbox");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Only id and label reach the builder.
        JSONObject universalInbox = buildUniversalInboxComponent(id, label);
        JSONObject row = wrapInColumnsRow(universalInbox, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("Universal Inbox component '" + label + "' added to page '" + pageId + "'.", userview);
    }

    private String fnAddUserProfile(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        String label  = args.optString("label",  "User Profile");
        String id     = resolveId(args.optString("id", ""), UUID.randomUUID().toString().replace("-", "").toUpperCase());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        // Only id and label reach the builder; profile fields are configured afterwards.
        JSONObject userProfile = buildUserProfileComponent(id, label);
        JSONObject row = wrapInColumnsRow(userProfile, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        return createSuccessResult("User Profile component '" + label + "' added to page '" + pageId + "'.", userview);
    }

    /**
     * Read-only: the userview is fetched and searched but never passed to persistUserview.
     */
    private String fnListPageElements(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        if (pageId.isEmpty()) return createErrorResult("pageId is required.");

        JSONObject page = findPageById(userview, pageId);
        if (page == null) return createErrorResult("Page '" + pageId + "' not found. Available: " + listAllMenuIds(userview));

        // buildPageElementsSummary walks the found page and returns the compact list the model
        // uses to pick element ids for the edit functions.
        JSONArray elements = buildPageElementsSummary(page);
        // The result is assembled by hand rather than with createSuccessResult, so it carries the
        // page's elements but not the whole userview.
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("pageId", pageId);
        result.put("elements", elements);
        // SELECTED_ELEMENT_ID.get() is read twice; a null becomes an empty string so the field is
        // always present in the JSON.
        result.put("selectedElementId", SELECTED_ELEMENT_ID.get() != null ? SELECTED_ELEMENT_ID.get() : "");
        return result.toString();
    }

    /**
     * No page is needed: the element is located anywhere in the userview by its id.
     */
    private String fnEditInformationTile(JSONObject args) {
        JSONObject userview = requireUserview();
        String elementId = args.optString("elementId", "");
        if (elementId.isEmpty()) return createErrorResult("elementId is required.");

        // findById matches by id only, so the properties below are written onto whatever element
        // carries elementId, whether or not it is an information tile.
        JSONObject element = findById(userview, elementId);
        if (element == null) return createErrorResult("Element '" + elementId + "' not found.");

        JSONObject props = element.optJSONObject("properties");
        // Creates and attaches an empty properties object when the element has none, so the puts
        // below always land on the element itself.
        if (props == null) { props = new JSONObject(); element.put("properties", props); }

        // Each property is replaced only when its key is present and non-empty, so an omitted or
        // empty argument leaves the existing value in place.
        if (args.has("title") && !args.optString("title").isEmpty())  props.put("title",    args.optString("title"));
        if (args.has("value") && !args.optString("value").isEmpty())  props.put("value",    args.optString("value"));
        if (args.has("icon")  && !args.optString("icon").isEmpty())   props.put("icon",     args.optString("icon"));
        if (args.has("color") && !args.optString("color").isEmpty())  props.put("color",    args.optString("color"));

        // Persisted even when no property changed, for example when only elementId was sent.
        persistUserview(userview);
        return createSuccessResult("Information tile '" + elementId + "' updated.", userview);
    }

    private String fnEditChartDisplay(JSONObject args) {
        JSONObject userview = requireUserview();
        String elementId = args.optString("elementId", "");
        if (elementId.isEmpty()) return createErrorResult("elementId is required.");

        JSONObject element = findById(userview, elementId);
        if (element == null) return createErrorResult("Element '" + elementId + "' not found.");

        JSONObject props = element.optJSONObject("properties");
        if (props == null) { props = new JSONObject(); element.put("properties", props); }

        String title = args.optString("title", "");
        // The title is written to both title and label, so the chart heading and its component
        // label stay the same.
        if (!title.isEmpty()) { props.put("title", title); props.put("label", title); }

        // An empty or absent chartType skips the whole mapping block and leaves the data mapping
        // untouched.
        String chartType = args.optString("chartType", "").trim().toLowerCase();
        if (!chartType.isEmpty()) {
            // chartType is stored before the mapping is reshaped; values other than "pie" all take
            // the axis branch below.
            props.put("chartType", chartType);
            // Need to swap mapping structure if pie vs bar/line
            if ("pie".equals(chartType)) {
                // Pie charts map the grouping field as a legend; it is taken from mapping_x when
                // the chart had axes, or from mapping_legend when it was already a pie, so
                // converting a pie to pie leaves it unchanged.
                String groupBy = props.optString("mapping_x", props.optString("mapping_legend", ""));
                // When the chart has no mapping_ys it keeps its existing mapping_value; otherwise
                // the value is taken from the first y entry below.
                String aggKey  = props.has("mapping_ys") ? "" : props.optString("mapping_value", "");
                // Try to capture current y
                JSONArray mappingYs = props.optJSONArray("mapping_ys");
                // Only the first series survives: for mapping_ys
                // [{"y":"AFD_COUNT_status"},{"y":"AFD_SUM_amount"}] the pie's mapping_value
                // becomes "AFD_COUNT_status" and the second series is lost.
                if (mappingYs != null && mappingYs.length() > 0) {
                    aggKey = mappingYs.optJSONObject(0) != null ? mappingYs.optJSONObject(0).optString("y", "") : "";
                }
                // The axis keys are removed so the stored properties hold only the legend/value
                // form used by pie charts.
                props.remove("mapping_x");
                props.remove("mapping_ys");
                props.put("mapping_legend", groupBy);
                props.put("mapping_value",  aggKey);
            } else {
                // The reverse conversion runs only when a pie mapping exists; a bar chart switched
                // to line keeps its mapping_x and mapping_ys as they are.
                String legend = props.optString("mapping_legend", "");
                String value  = props.optString("mapping_value",  "");
                if (!legend.isEmpty()) {
                    props.remove("mapping_legend");
                    props.remove("mapping_value");
                    props.put("mapping_x", legend);
                    JSONArray mappingYs = new JSONArray();
                    JSONObject y = new JSONObject();
                    // When the pie had no value key, the legend field doubles as the y mapping,
                    // matching add_chart's default of aggregating the grouping field.
                    y.put("y", value.isEmpty() ? legend : value);
                    y.put("legend", "");
                    y.put("customization", "");
                    mappingYs.put(y);
                    // The rebuilt series holds a single entry with empty legend and customization,
                    // so any earlier series settings are not restored.
                    props.put("mapping_ys", mappingYs);
                }
            }
        }

        persistUserview(userview);
        return createSuccessResult("Chart '" + elementId + "' display updated.", userview);
    }

    private String fnEditChartDatasource(JSONObject args) {
        JSONObject userview = requireUserview();
        String elementId = args.optString("elementId", "");
        // The element id is checked first, then formId and groupByField, all before the element
        // lookup, so a missing element is reported only once the arguments are complete.
        if (elementId.isEmpty()) return createErrorResult("elementId is required.");

        String formId    = args.optString("formId",         "");
        String groupBy   = args.optString("groupByField",   "");
        if (formId.isEmpty())  return createErrorResult("formId is required.");
        if (groupBy.isEmpty()) return createErrorResult("groupByField is required.");

        // groupBy is used when the aggregateField key is absent or empty. The function is normalised
        // as in fnAddChart, e.g. "afd_avg" becomes "AFD_AVG_".
        String aggField = args.optString("aggregateField",     groupBy);
        String aggFunc  = args.optString("aggregateFunction",  "AFD_COUNT_").trim().toUpperCase();
        if (!aggFunc.endsWith("_")) aggFunc += "_";
        if (aggField.isEmpty()) aggField = groupBy;

        // The lookup happens after the arguments are normalised, so a bad aggregateFunction value
        // never prevents the element from being found.
        JSONObject element = findById(userview, elementId);
        if (element == null) return createErrorResult("Element '" + elementId + "' not found.");

        JSONObject props = element.optJSONObject("properties");
        if (props == null) { props = new JSONObject(); element.put("properties", props); }

        // The chart type is read from the stored properties, not from the arguments, so this call
        // keeps the existing visualisation and rebuilds the mapping that matches it; a chart with
        // no chartType is treated as "bar".
        String chartType = props.optString("chartType", "bar");
        // Joined the same way as in add_chart, for example "AFD_SUM_" plus "amount" gives
        // "AFD_SUM_amount", and used for the y mapping, the pie value and the sort column alike.
        String aggKey    = aggFunc + aggField;

        // Rebuild binder
        JSONObject binder = new JSONObject();
        // The binder is created anew rather than modified, so any settings of the previous binder
        // are discarded.
        binder.put("className", "org.prinevik.plugin.enterprise.AdvancedFormRowDataListBinder");
        JSONObject binderProps = new JSONObject();
        binderProps.put("formDefId", formId);
        binderProps.put("groupBy", groupBy);
        // The binder holds exactly one aggregate entry, with field and function kept separate,
        // while the mappings use the joined key.
        JSONArray aggFields = new JSONArray();
        JSONObject aggEntry = new JSONObject();
        aggEntry.put("field",    aggField);
        aggEntry.put("function", aggFunc);
        aggFields.put(aggEntry);
        binderProps.put("aggregateField",   aggFields);
        // Function columns, joins, having clauses and filters are reset to empty arrays and the
        // extra condition to an empty string.
        binderProps.put("functionColumns",  new JSONArray());
        binderProps.put("joins",            new JSONArray());
        binderProps.put("having",           new JSONArray());
        binderProps.put("filters",          new JSONArray());
        binderProps.put("extraCondition",   "");
        binder.put("properties", binderProps);
        props.put("binder", binder);
        // Sorting is set to the aggregated column, so results are ordered by the computed value,
        // for example "AFD_COUNT_status".
        props.put("sortingOrderByColumn", aggKey);

        // Rebuild mapping based on chartType
        if ("pie".equals(chartType)) {
            // For pie charts the grouping field becomes the legend and the joined key the value,
            // and the axis keys are removed so only the pie form remains.
            props.put("mapping_legend", groupBy);
            props.put("mapping_value",  aggKey);
            props.remove("mapping_x");
            props.remove("mapping_ys");
        } else {
            // For every other chart type the grouping field becomes the x axis with a single y
            // series on the joined key.
            props.put("mapping_x", groupBy);
            JSONArray mappingYs = new JSONArray();
            JSONObject yEntry = new JSONObject();
            yEntry.put("y", aggKey);
            yEntry.put("legend", "");
            yEntry.put("customization", "");
            mappingYs.put(yEntry);
            props.put("mapping_ys", mappingYs);
            // The category axis label is derived from the grouping field with formatLabel and is
            // set only in the axis branch, since pie charts have no category axis.
            props.put("categoryAxisLabel", formatLabel(groupBy));
            // The pie keys are dropped so a chart that was previously a pie does not keep a stale
            // legend/value mapping alongside the new axes.
            props.remove("mapping_legend");
            props.remove("mapping_value");
        }

        persistUserview(userview);
        // The success message echoes the form and grouping field so the model can confirm what was
        // written.
        return createSuccessResult("Chart '" + elementId + "' datasource updated to form '" + formId + "' grouped by '" + groupBy + "'.", userview);
    }

    private String fnEditHeading(JSONObject args) {
        JSONObject userview = requireUserview();
        String elementId = args.optString("elementId", "");
        if (elementId.isEmpty()) return createErrorResult("elementId is required.");

        JSONObject element = findById(userview, elementId);
        if (element == null) return createErrorResult("Element '" + elementId + "' not found.");

        JSONObject props = element.optJSONObject("properties");
        if (props == null) { props = new JSONObject(); element.put("properties", props); }

        // Heading text is stored under textContent and the level under tagName; each is applied
        // only when present and non-empty.
        if (args.has("text")         && !args.optString("text").isEmpty())         props.put("textContent", args.optString("text"));
        // The level is trimmed and lowercased the same way as in fnAddHeading, so "H1" is stored
        // as "h1".
        if (args.has("headingLevel") && !args.optString("headingLevel").isEmpty()) props.put("tagName",     args.optString("headingLevel").trim().toLowerCase());

        persistUserview(userview);
        return createSuccessResult("Heading '" + elementId + "' updated.", userview);
    }

    private String fnEditParagraph(JSONObject args) {
        JSONObject userview = requireUserview();
        String elementId = args.optString("elementId", "");
        String text      = args.optString("text",      "");
        if (elementId.isEmpty()) return createErrorResult("elementId is required.");
        // Both values are required; there is no leave-unchanged mode for paragraph text.
        if (text.isEmpty())      return createErrorResult("text is required.");

        JSONObject element = findById(userview, elementId);
        if (element == null) return createErrorResult("Element '" + elementId + "' not found.");

        JSONObject props = element.optJSONObject("properties");
        if (props == null) { props = new JSONObject(); element.put("properties", props); }
        // Overwrites textContent, the same property edit_heading uses for heading text.
        props.put("textContent", text);

        persistUserview(userview);
        return createSuccessResult("Paragraph '" + elementId + "' updated.", userview);
    }

    private String fnEditHtmlBlock(JSONObject args) {
        JSONObject userview = requireUserview();
        String elementId = args.optString("elementId", "");
        String html      = args.optString("html",      "");
        if (elementId.isEmpty()) return createErrorResult("elementId is required.");
        // An empty html returns an error, so this function cannot be used to blank a block.
        if (html.isEmpty())      return createErrorResult("html is required.");

        JSONObject element = findById(userview, elementId);
        if (element == null) return createErrorResult("Element '" + elementId + "' not found.");

        JSONObject props = element.optJSONObject("properties");
        if (props == null) { props = new JSONObject(); element.put("properties", props); }
        // HTML content lives in textContent, as on paragraphs, because add_html_block passed it
        // through the same text slot.
        props.put("textContent", html);

        persistUserview(userview);
        return createSuccessResult("HTML block '" + elementId + "' updated.", userview);
    }

    private String fnEditButton(JSONObject args) {
        JSONObject userview = requireUserview();
        String elementId = args.optString("elementId", "");
        if (elementId.isEmpty()) return createErrorResult("elementId is required.");

        JSONObject element = findById(userview, elementId);
        if (element == null) return createErrorResult("Element '" + elementId + "' not found.");

        JSONObject props = element.optJSONObject("properties");
        if (props == null) { props = new JSONObject(); element.put("properties", props); }

        // An empty label is ignored so the button never loses its text by accident.
        if (args.has("label") && !args.optString("label").isEmpty())  props.put("textContent",  args.optString("label"));
        // Checked with has() only, so an empty string is stored and removes the existing link.
        if (args.has("href"))                                          props.put("attr-href",     args.optString("href"));
        if (args.has("buttonStyle") && !args.optString("buttonStyle").isEmpty()) {
            String style = args.optString("buttonStyle").trim();
            // Adds the base class when missing: "btn-success" is stored as "btn btn-success",
            // while "btn btn-info" is kept as sent.
            if (!style.startsWith("btn ")) style = "btn " + style;
            props.put("css-display-type", style);
        }

        persistUserview(userview);
        return createSuccessResult("Button '" + elementId + "' updated.", userview);
    }

    private String fnEditAccordionPanels(JSONObject args) {
        JSONObject userview = requireUserview();
        String elementId = args.optString("elementId", "");
        if (elementId.isEmpty()) return createErrorResult("elementId is required.");

        // Unlike add_accordion, a missing or empty panels array is an error here rather than a
        // reason to insert a default panel.
        JSONArray panels = resolveJsonArray(args, "panels");
        if (panels == null || panels.length() == 0) return createErrorResult("panels array is required and must not be empty.");

        JSONObject element = findById(userview, elementId);
        if (element == null) return createErrorResult("Element '" + elementId + "' not found.");

        JSONObject props = element.optJSONObject("properties");
        if (props == null) { props = new JSONObject(); element.put("properties", props); }

        // Update accordion metadata
        JSONArray panelDefs = new JSONArray();
        // Existing children are read before any change so their content can be carried over to the
        // panel at the same position.
        JSONArray existingElements = element.optJSONArray("elements");
        JSONArray newElements = new JSONArray();

        // Panels are matched to existing children by index i, including entries skipped as null,
        // so the first definition always pairs with the first existing child.
        for (int i = 0; i < panels.length(); i++) {
            JSONObject item = panels.optJSONObject(i);
            if (item == null) continue;
            // A panel without a label is named from its position, for example "Section 3" for
            // index 2.
            String panelLabel    = item.optString("label",    "Section " + (i + 1));
            // Only a missing "expanded" key gets the positional default; an explicit "" keeps the
            // panel collapsed even when it is first.
            String panelExpanded = item.optString("expanded", i == 0 ? "true" : "");
            // A new random panel id is generated on every edit, so panel ids change each time this
            // function runs, even for unchanged panels.
            String panelId       = UUID.randomUUID().toString().replace("-", "").toUpperCase();

            // panelDef goes into the accordion property and carries the same id, label and
            // expanded state as the child element, keeping the two in step.
            JSONObject panelDef = new JSONObject();
            panelDef.put("id",          panelId);
            panelDef.put("label",       panelLabel);
            panelDef.put("customId",    "");
            panelDef.put("expanded",    panelExpanded);
            panelDef.put("iconIncluded", false);
            panelDefs.put(panelDef);

            // Rebuild or preserve child element for this panel
            JSONObject existingChild = existingElements != null && i < existingElements.length()
                    ? existingElements.optJSONObject(i) : null;

            // Reusing the existing child keeps its nested elements, so panel content survives
            // relabelling and reordering by index.
            if (existingChild != null) {
                // preserve existing child but update its panel id to match
                JSONObject childProps = existingChild.optJSONObject("properties");
                if (childProps == null) { childProps = new JSONObject(); existingChild.put("properties", childProps); }
                // The child's id is overwritten with the new panelId so it matches the definition
                // written to the accordion property.
                childProps.put("id",       panelId);
                childProps.put("label",    panelLabel);
                childProps.put("expanded", panelExpanded);
                childProps.put("customId", "");
                newElements.put(existingChild);
            } else {
                // create a new empty child placeholder
                JSONObject childProps = new JSONObject();
                childProps.put("id",       panelId);
                childProps.put("label",    panelLabel);
                childProps.put("expanded", panelExpanded);
                childProps.put("customId", "");
                JSONObject child = new JSONObject();
                child.put("className",  "org.prinevik.apps.userview.lib.component.AccordionChildComponent");
                child.put("properties", childProps);
                child.put("elements",   new JSONArray());
                newElements.put(child);
            }
        }

        // Both the definitions and the children are replaced together; existing children beyond
        // the new panel count are not copied into newElements and are removed with their content.
        props.put("accordion", panelDefs);
        element.put("elements", newElements);

        persistUserview(userview);
        // The reported count is panels.length(), which includes any null entries that were
        // skipped.
        return createSuccessResult("Accordion '" + elementId + "' updated with " + panels.length() + " panel(s).", userview);
    }

    private String fnEditQuickNavigationItems(JSONObject args) {
        JSONObject userview = requireUserview();
        String elementId = args.optString("elementId", "");
        if (elementId.isEmpty()) return createErrorResult("elementId is required.");
        JSONArray items = resolveJsonArray(args, "items");
        // Only a null result is rejected; an empty array passes and clears every item from the
        // widget.
        if (items == null) return createErrorResult("items array is required.");

        JSONObject element = findById(userview, elementId);
        if (element == null) return createErrorResult("Element '" + elementId + "' not found.");
        JSONObject props = element.optJSONObject("properties");
        if (props == null) { props = new JSONObject(); element.put("properties", props); }

        // The item list is rebuilt rather than merged, so previous items are discarded.
        JSONArray gridItems = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // Each item is copied onto a fixed set of eight keys with empty-string defaults, so
            // unknown keys are dropped and missing ones are stored as "".
            JSONObject gi = new JSONObject();
            gi.put("title",           item.optString("title",           ""));
            gi.put("icon",            item.optString("icon",            ""));
            gi.put("color",           item.optString("color",           ""));
            gi.put("userviewId",      item.optString("userviewId",      ""));
            gi.put("menuId",          item.optString("menuId",          ""));
            // subtitle, description and backgroundColor are copied when the model supplies them,
            // although the declared schema for items lists only the first five keys.
            gi.put("subtitle",        item.optString("subtitle",        ""));
            gi.put("description",     item.optString("description",     ""));
            gi.put("backgroundColor", item.optString("backgroundColor", ""));
            gridItems.put(gi);
        }
        // The rebuilt items are stored under gridItem, replacing the previous list in full.
        props.put("gridItem", gridItems);
        // Trimmed and lowercased; an empty value leaves the stored layout in place.
        String layout = args.optString("layout", "").trim().toLowerCase();
        if (!layout.isEmpty()) props.put("layout", layout);

        persistUserview(userview);
        // The reported count is items.length(), which includes any null entries that were skipped.
        return createSuccessResult("QuickNavigation '" + elementId + "' updated with " + items.length() + " item(s).", userview);
    }

    private String fnAddQuickNavigation(JSONObject args) {
        JSONObject userview = requireUserview();
        String pageId = args.optString("pageId", "");
        // The layout is normalised and passed to buildQuickNavigation; "grid" is used only when
        // the key is absent.
        String layout = args.optString("layout", "grid").trim().toLowerCase();
        // The candidate id is "quicknav_" plus milliseconds, computed on every call like the other
        // timestamp-based ids.
        String id     = resolveId(args.optString("id", ""), "quicknav_" + System.currentTimeMillis());

        if (pageId.isEmpty()) return createErrorResult("pageId is required.");
        JSONObject page = findPageById(userview, pageId);
        // As with headings and paragraphs, the miss message does not list the available menu ids.
        if (page == null) return createErrorResult("Page '" + pageId + "' not found.");

        JSONArray items = resolveJsonArray(args, "items");
        // A missing or unparseable items argument yields an empty widget instead of an error.
        if (items == null) items = new JSONArray();

        // Items are passed to buildQuickNavigation as given; the per-item normalisation done by
        // the edit handler is not applied here.
        JSONObject qn  = buildQuickNavigation(id, layout, items);
        JSONObject row = wrapInColumnsRow(qn, "col-md-12");
        appendToPage(page, row);
        persistUserview(userview);

        // Reports the normalised layout and the item count, which is 0 when items were missing.
        return createSuccessResult("QuickNavigation (" + layout + ") with " + items.length() + " item(s) added to page '" + pageId + "'.", userview);
    }
}
