/*
 * Lets an LLM agent build and edit the sidebar navigation of a userview held as JSON. getFunctions
 * describes each callable function and its parameters to the model, and executeFunction routes a
 * call by name to one private fn* method. Every fn* method takes the userview object from
 * requireUserview and changes it in place: add_category appends to its "categories" array, and the
 * add_*_menu methods append to a category's "menus" array. Changing calls then hand the same
 * object to persistUserview and build the reply with createSuccessResult;
 * list_navigation_structure only reads it. A category has to exist before a menu can be added to
 * it, and the edit functions need the ids that the listing reports.
 */
package org.prinevik.ai.agent.lib;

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
 * Agent tool for navigation composition work
 *
 * This tool extends {@link UiComposerToolBase} and is specialized for
 * working with Userview navigation. It provides functions to create, list
 * and edit navigation categories and menu types.
 */
public class NavigationComposerTool extends UiComposerToolBase {

    /**
     * The returned name is also the prefix of the message keys that getLabel and getDescription
     * look up, such as "NavigationComposerTool.label", so renaming it changes which bundle entries
     * load.
     */
    @Override
    public String getName() {
        return "NavigationComposerTool";
    }

    @Override
    public String getVersion() {
        // The version comes from the "agentBuilder.version" entry of the shared
        // "agent/messages/agentPlugins" bundle, resolved against AgentBuilder's class name. This
        // tool therefore reports the builder's version rather than keeping one of its own.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        // Uses the runtime class rather than a fixed string, so a subclass would have its own
        // class name passed to the label and description lookups.
        return this.getClass().getName();
    }

    @Override
    public String getIcon() {
        // Font Awesome icon markup returned as raw HTML; the sitemap glyph marks this as the
        // navigation tool.
        return "<i class=\"fas fa-sitemap\"></i>";
    }

    @Override
    public String getLabel() {
        // Resolves "<name>.label" from the plugin message bundle, so the text shown depends on the
        // locale the bundle resolves to.
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        // Same lookup as getLabel but with the ".desc" suffix, reading from the same bundle.
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getInfoTemplate() {
        // Unlike the label and description, this info block is fixed English HTML and is not read
        // from the message bundle.
        StringBuilder tpl = new StringBuilder();
        tpl.append("<div>");
        tpl.append("<dl>");
        tpl.append("<dt>Name</dt><dd>NavigationComposerTool</dd>");
        tpl.append("<dt>Description</dt><dd>Creates userview navigation categories and all menu types</dd>");
        tpl.append("</dl>");
        tpl.append("</div>");
        return tpl.toString();
    }

/**
     * Returns the function definitions for all navigation composition functions.
     *
     * @return Functions list of available functions
     */
    @Override
    public Functions getFunctions() {
        // A new Functions list is built on every call. Each function name registered below must
        // match a case string in executeFunction's switch exactly, or the call falls through to
        // the "Unknown function" error.
        Functions functions = new Functions();

                // ---- Categories --------------------------------------------------

                Function addCategory = new Function(
                                "add_category",
                                        "Create a new top-level navigation category (sidebar section header) in the userview. "
                                        + "Must be called before any add_*_menu function — every menu must belong to a category. "
                                        + "A userview can have multiple categories.");
                // The label is stored unchanged as the category's "label" property; fnAddCategory
                // uses "New Category" when the model leaves it out.
                addCategory.addParameter("label", Function.ParameterType.STRING,
                        "Display name shown as the section header in the sidebar navigation, e.g. 'Human Resources' or 'Finance'. "
                        + "Plain text only — no HTML tags.");
                // When id is omitted, fnAddCategory passes an empty string to resolveId together
                // with the label. The id that results is the value that later categoryId arguments
                // must carry.
                addCategory.addParameter("id", Function.ParameterType.STRING,
                        "Unique snake_case identifier used to reference this category in subsequent add_*_menu calls via categoryId. "
                        + "Example: 'hr_section'. Auto-generated from label if omitted. "
                        + "Once assigned, do not change — other elements reference it by this exact string.", true);
                // The function descriptions and parameter texts are the only guidance the model
                // gets, so any default they state should stay in step with the optString defaults
                // in the matching fn* method.
                functions.add(addCategory);

                // fnAddCrudMenu builds its customId from the form id, for example formId
                // "employee_form" gives customId "manage_employee_form", and uses the same form
                // for both the add and edit views.
                Function addCrud = new Function(
                                "add_crud_menu",
                                        "Add a full CRUD (Create-Read-Update-Delete) menu to a category. "
                                        + "Creates a list view with add/edit/delete capabilities. "
                                        + "Use this when users need to manage (view, create, edit, delete) records from a form. "
                                        + "Requires both a form definition and a datalist definition.");
                // categoryId, formId and datalistId are each checked for emptiness in
                // fnAddCrudMenu before the category lookup, in that order.
                addCrud.addParameter("categoryId", Function.ParameterType.STRING,
                        "The id of an existing category — use the id value, not the label. Example: 'hr_section'. "
                        + "Get available category ids by calling add_category first.");
                addCrud.addParameter("label", Function.ParameterType.STRING,
                        "Display name shown in the sidebar, e.g. 'Manage Employees'. Plain text only.");
                addCrud.addParameter("formId", Function.ParameterType.STRING,
                        "The form definition id used for the add and edit views. Example: 'employee_form'. "
                        + "Must match an existing form id in this app.");
                addCrud.addParameter("datalistId", Function.ParameterType.STRING,
                        "The datalist definition id used for the list view. Example: 'employee_list'. "
                        + "Must match an existing datalist id in this app.");
                addCrud.addParameter("id", Function.ParameterType.STRING,
                        "Unique snake_case identifier for this menu entry. Auto-generated from label if omitted.", true);
                functions.add(addCrud);

                // Handled by fnAddDatalistMenu, which leaves customId empty and only requires
                // categoryId and datalistId.
                Function addDatalist = new Function(
                                "add_datalist_menu",
                                        "Add a read-only data list view menu to a category. "
                                        + "Use this when users only need to view/search records, without add/edit/delete actions. "
                                        + "For full CRUD capabilities, use add_crud_menu instead.");
                addDatalist.addParameter("categoryId", Function.ParameterType.STRING,
                        "The id of an existing category. Example: 'reports_section'.");
                addDatalist.addParameter("label", Function.ParameterType.STRING,
                        "Display name shown in the sidebar, e.g. 'All Requests'. Plain text only.");
                addDatalist.addParameter("datalistId", Function.ParameterType.STRING,
                        "The datalist definition id. Example: 'requests_list'. "
                        + "Must match an existing datalist id in this app.");
                addDatalist.addParameter("id", Function.ParameterType.STRING,
                        "Unique snake_case identifier. Auto-generated from label if omitted.", true);
                functions.add(addDatalist);

                // Handled by fnAddFormMenu, which copies every option below into the menu
                // properties and uses the default given in each description when the key is
                // absent.
                Function addForm = new Function(
                                "add_form_menu",
                                        "Add a standalone form submission menu to a category. "
                                        + "Use this when users need to fill in and submit a single form (e.g. a request form, survey). "
                                        + "Not for editing existing records — for edit workflows use add_crud_menu.");
                addForm.addParameter("categoryId", Function.ParameterType.STRING,
                        "The id of an existing category. Example: 'submissions_section'.");
                addForm.addParameter("label", Function.ParameterType.STRING,
                        "Display name shown in the sidebar, e.g. 'Submit Leave Request'. Plain text only.");
                addForm.addParameter("formId", Function.ParameterType.STRING,
                        "The form definition id. Example: 'leave_request_form'. "
                        + "Must match an existing form id in this app.");
                addForm.addParameter("id", Function.ParameterType.STRING,
                        "Unique snake_case identifier. Auto-generated from label if omitted.", true);
                // The defaults quoted in these parameter texts ('No', 'No', 'true', 'true', 'top')
                // are the same values that fnAddFormMenu passes to optString.
                addForm.addParameter("showInPopupDialog", Function.ParameterType.STRING,
                        "Open the form in a popup dialog. 'Yes' or 'No' (default 'No').", true);
                addForm.addParameter("readonly", Function.ParameterType.STRING,
                        "Show the form in read-only mode. 'Yes' or 'No' (default 'No').", true);
                addForm.addParameter("readonlyLabel", Function.ParameterType.STRING,
                        "Show field labels instead of inputs in read-only mode. 'true' or '' (default 'true').", true);
                addForm.addParameter("showEditButton", Function.ParameterType.STRING,
                        "Show an Edit button when form is in read-only mode. 'true' or '' (default 'true'). Only applies when readonly=Yes.", true);
                addForm.addParameter("editButtonLabel", Function.ParameterType.STRING,
                        "Custom label for the Edit button when readonly mode is active. Leave blank for default.", true);
                addForm.addParameter("actionAfterSaved", Function.ParameterType.STRING,
                        "Action after form is submitted. '' = redirect (default), 'reload' = reload the same page.", true);
                addForm.addParameter("redirectUrlAfterComplete", Function.ParameterType.STRING,
                        "URL or menu id to redirect to after successful submission. Only used when actionAfterSaved is '' (redirect). Example: 'my_submissions'.", true);
                addForm.addParameter("redirectTargetOnComplete", Function.ParameterType.STRING,
                        "Window target for redirect after submit. 'top', 'parent', or '' for same window (default '').", true);
                addForm.addParameter("messageShowAfterComplete", Function.ParameterType.STRING,
                        "Message to display after the form is submitted successfully. Supports HTML.", true);
                addForm.addParameter("actionOnCancel", Function.ParameterType.STRING,
                        "Action when user cancels. '' = redirect (default), 'closepopup' = close popup dialog.", true);
                addForm.addParameter("redirectUrlOnCancel", Function.ParameterType.STRING,
                        "URL or menu id to redirect to when user cancels. Only used when actionOnCancel is '' (redirect).", true);
                addForm.addParameter("redirectTargetOnCancel", Function.ParameterType.STRING,
                        "Window target for cancel redirect. 'top', 'parent', or 'window' (default 'top').", true);
                addForm.addParameter("submitButtonLabel", Function.ParameterType.STRING,
                        "Custom label for the submit button. Leave blank for default.", true);
                addForm.addParameter("cancelButtonLabel", Function.ParameterType.STRING,
                        "Custom label for the cancel button. Leave blank for default.", true);
                addForm.addParameter("loadDataWithKey", Function.ParameterType.STRING,
                        "Load existing record data using the userview key. 'Yes' or '' (default '').", true);
                functions.add(addForm);

                // Handled by fnAddInboxMenu. Because appFilter defaults to 'process' when omitted,
                // a call that leaves out both appFilter and processId is rejected.
                Function addInbox = new Function(
                                "add_inbox_menu",
                                        "Add a task inbox menu showing pending workflow tasks assigned to the current user. "
                                        + "Use this for process-driven task management where users need to view and complete assigned work items.");
                addInbox.addParameter("categoryId", Function.ParameterType.STRING,
                        "The id of an existing category. Example: 'tasks_section'.");
                addInbox.addParameter("label", Function.ParameterType.STRING,
                        "Display name shown in the sidebar, e.g. 'My Pending Tasks'. Plain text only.");
                addInbox.addParameter("datalistId", Function.ParameterType.STRING,
                        "The datalist definition id for displaying tasks. Example: 'task_inbox_list'.");
                // The four values are compared case-sensitively in fnAddInboxMenu, so 'AllApp'
                // fails validation.
                addInbox.addParameter("appFilter", Function.ParameterType.STRING,
                        "Which assignments to display. One of: 'all' (all assignments regardless of app), "
                        + "'allApp' (all assignments for this app), 'process' (assignments for a specific process — requires processId), "
                        + "'activity' (assignments for specific activities — requires processId and activityDefId). Defaults to 'process' if omitted.", true);
                addInbox.addParameter("processId", Function.ParameterType.STRING,
                        "The workflow process definition id. Required when appFilter is 'process' or 'activity'. "
                        + "Example: 'approval_process'. Must match a deployed process in this app.", true);
                addInbox.addParameter("activityDefId", Function.ParameterType.STRING,
                        "Comma-separated activity definition ids to filter by. Required when appFilter is 'activity'. "
                        + "Example: 'review,approve'.", true);
                addInbox.addParameter("id", Function.ParameterType.STRING,
                        "Unique snake_case identifier. Auto-generated from label if omitted.", true);
                functions.add(addInbox);

                // Handled by fnAddRunProcessMenu. The menu's completion redirect points at the
                // customId that a mySubmitted process list for the same processId gets, so adding
                // both makes the run menu land on that list.
                Function addRunProcess = new Function(
                                "add_run_process_menu",
                                        "Add a menu item that lets users initiate (start) a workflow process. "
                                        + "Use this to give users a single-click way to launch a business process, "
                                        + "e.g. submitting a purchase request that triggers an approval workflow.");
                addRunProcess.addParameter("categoryId", Function.ParameterType.STRING,
                        "The id of an existing category. Example: 'actions_section'.");
                addRunProcess.addParameter("label", Function.ParameterType.STRING,
                        "Display name shown in the sidebar, e.g. 'Submit Purchase Request'. Plain text only.");
                addRunProcess.addParameter("processId", Function.ParameterType.STRING,
                        "The workflow process definition id to trigger when the user clicks this menu. "
                        + "Example: 'purchase_approval_process'. Must match a deployed process.");
                addRunProcess.addParameter("id", Function.ParameterType.STRING,
                        "Unique snake_case identifier. Auto-generated from label if omitted.", true);
                functions.add(addRunProcess);

                // Handled by fnAddProcessListMenu. The type chooses both the customId pattern and
                // which groups of properties are written, so the parameters below are only stored
                // for the types their texts name.
                Function addProcessList = new Function(
                                "add_process_list_menu",
                                        "Add a process list menu to a category. "
                                        + "Supports five distinct views of process instances: "
                                        + "'mySubmitted' — records the current user submitted (default); "
                                        + "'myCompleted' — records where the user has completed an activity; "
                                        + "'myWithdrawn' — records the user has withdrawn; "
                                        + "'myParticipated' — records the user participated in; "
                                        + "'processActivity' — approval inbox for a specific activity (Approve/Reject). "
                                        + "Use 'mySubmitted' for 'My Requests' / 'My Submissions' views. "
                                        + "Use 'processActivity' for approval or review task views.");
                addProcessList.addParameter("categoryId", Function.ParameterType.STRING,
                        "The id of an existing category. Example: 'my_work_section'.");
                addProcessList.addParameter("label", Function.ParameterType.STRING,
                        "Display name shown in the sidebar, e.g. 'My Submitted Requests'. Plain text only.");
                addProcessList.addParameter("processId", Function.ParameterType.STRING,
                        "The workflow process definition id. Example: 'purchase_approval_process'.");
                addProcessList.addParameter("datalistId", Function.ParameterType.STRING,
                        "The datalist definition id for displaying process instances. Example: 'submitted_requests_list'.");
                // The value is trimmed before validation but matched case-sensitively, so '
                // mySubmitted ' passes and 'mysubmitted' is rejected.
                addProcessList.addParameter("type", Function.ParameterType.STRING,
                        "Type of process list. One of: 'mySubmitted' (default), 'myCompleted', 'myWithdrawn', 'myParticipated', "
                        + "'processActivity'. Use 'processActivity' for approval/rejection inbox menus.", true);
                addProcessList.addParameter("formId", Function.ParameterType.STRING,
                        "The form definition id used to display record details. Leave blank to use the default form bound to the process.", true);
                addProcessList.addParameter("activityDefId", Function.ParameterType.STRING,
                        "Activity definition id. Required when type is 'processActivity'. Example: 'approve_activity'.", true);
                addProcessList.addParameter("readonly", Function.ParameterType.STRING,
                        "Show the form in read-only mode. 'true' or '' (default 'true').", true);
                addProcessList.addParameter("enableReassignment", Function.ParameterType.STRING,
                        "Allow the submitter to reassign a running activity to another user. "
                        + "'true' or '' (default 'true'). Only applicable for type 'mySubmitted'.", true);
                addProcessList.addParameter("reassignmentActivityId", Function.ParameterType.STRING,
                        "Activity definition id that can be reassigned. Required when enableReassignment is 'true'. "
                        + "Example: 'review'.", true);
                addProcessList.addParameter("reassignButtonLabel", Function.ParameterType.STRING,
                        "Custom label for the reassign button. Leave blank for default.", true);
                addProcessList.addParameter("enableWithdrawal", Function.ParameterType.STRING,
                        "Allow the submitter to withdraw/cancel a running process. 'true' or '' (default 'true'). "
                        + "Only applicable for type 'mySubmitted'.", true);
                addProcessList.addParameter("withdrawButtonLabel", Function.ParameterType.STRING,
                        "Custom label for the withdraw button. Leave blank for default.", true);
                addProcessList.addParameter("withdrawConfirmation", Function.ParameterType.STRING,
                        "Confirmation message shown before withdrawal. Leave blank for default.", true);
                addProcessList.addParameter("resubmitMenuId", Function.ParameterType.STRING,
                        "Menu id to redirect to for resubmission. Only for type 'myWithdrawn'. Example: 'submit_request'.", true);
                addProcessList.addParameter("enableActionComment", Function.ParameterType.STRING,
                        "Enable action comments (e.g. approval remarks) on processActivity forms. 'true' or ''.", true);
                addProcessList.addParameter("enableComments", Function.ParameterType.STRING,
                        "Show the comments/audit trail section on the form view. 'true' or '' (default 'true').", true);
                // With 'disabled', fnAddProcessListMenu skips showActivityName, noOfComments and
                // statusColumnWidth but still writes the other comment keys.
                addProcessList.addParameter("commentThreadMode", Function.ParameterType.STRING,
                        "Comment thread display mode. One of: '' (display all, default), 'commentOnly', "
                        + "'statusOnly', 'disabled'.", true);
                addProcessList.addParameter("noOfComments", Function.ParameterType.STRING,
                        "Number of comments to show per page (default '5').", true);
                addProcessList.addParameter("enableProcessStatus", Function.ParameterType.STRING,
                        "Show the process status diagram/tracker on the form view. 'true' or '' (default 'true').", true);
                addProcessList.addParameter("showProcessName", Function.ParameterType.STRING,
                        "Show process name in the status tracker. 'true' or ''.", true);
                addProcessList.addParameter("showFutureActivities", Function.ParameterType.STRING,
                        "Show upcoming activities in the status tracker. 'true' or '' (default 'true').", true);
                addProcessList.addParameter("showSkippedActivities", Function.ParameterType.STRING,
                        "Show skipped activities in the status tracker. 'true' or ''.", true);
                addProcessList.addParameter("usernameFormat", Function.ParameterType.STRING,
                        "Display format for usernames in the status tracker. One of: "
                        + "'' (username), 'name' (full name, default), 'combine' (both).", true);
                addProcessList.addParameter("updateStatus", Function.ParameterType.STRING,
                        "Update a form field with the current process status. 'true' or '' (default 'true'). "
                        + "Only for 'mySubmitted'.", true);
                addProcessList.addParameter("workflowVariable", Function.ParameterType.STRING,
                        "Workflow variable name to read the status from (default 'status'). "
                        + "Required when updateStatus is 'true'.", true);
                addProcessList.addParameter("parentFieldId", Function.ParameterType.STRING,
                        "Form field id to write the status value into (default 'status'). "
                        + "Required when updateStatus is 'true'.", true);
                // The literal text '{appId}_pd' is stored as given; no substitution of the app id
                // happens in this class.
                addProcessList.addParameter("processTable", Function.ParameterType.STRING,
                        "Database table name storing process data. Default is '{appId}_pd'.", true);
                addProcessList.addParameter("id", Function.ParameterType.STRING,
                        "Unique snake_case identifier. Auto-generated from label if omitted.", true);
                functions.add(addProcessList);

                // Handled by fnAddCalendarMenu, which wraps the datalist in a DataListMenuBinder
                // object instead of storing datalistId at the top level like the other menus.
                Function addCalendar = new Function(
                                "add_calendar_menu",
                                        "Add a calendar view menu backed by a datalist. "
                                        + "Use this when records have date fields and users need a calendar/schedule view. "
                                        + "The datalist must have columns for event start date and end date.");
                addCalendar.addParameter("categoryId", Function.ParameterType.STRING,
                        "The id of an existing category. Example: 'schedule_section'.");
                addCalendar.addParameter("label", Function.ParameterType.STRING,
                        "Display name shown in the sidebar, e.g. 'Leave Calendar'. Plain text only.");
                addCalendar.addParameter("datalistId", Function.ParameterType.STRING,
                        "The datalist definition id. Must have date columns. Example: 'leave_schedule_list'.");
                addCalendar.addParameter("startDateField", Function.ParameterType.STRING,
                        "Column id from the datalist used as event start date. Must be a date column. "
                        + "Example: 'start_date' or 'from_date'.");
                addCalendar.addParameter("endDateField", Function.ParameterType.STRING,
                        "Column id from the datalist used as event end date. Must be a date column. "
                        + "Example: 'end_date' or 'to_date'.");
                addCalendar.addParameter("id", Function.ParameterType.STRING,
                        "Unique snake_case identifier. Auto-generated from label if omitted.", true);
                functions.add(addCalendar);

                // Handled by fnAddHtmlPageMenu, which rejects an empty content string;
                // edit_html_page updates the same "content" property later.
                Function addHtmlPage = new Function(
                                "add_html_page_menu",
                                        "Add a static HTML content page menu. "
                                        + "Use this for informational pages and help pages with simple prose. "
                                        + "The content is edited through the rich text editor, which strips custom HTML, "
                                        + "CSS and JS on the next edit: put real markup in add_html_block on the page instead. "
                                        + "Not for data-driven content — use add_datalist_menu or add_crud_menu for that.");
                addHtmlPage.addParameter("categoryId", Function.ParameterType.STRING,
                        "The id of an existing category.");
                addHtmlPage.addParameter("label", Function.ParameterType.STRING,
                        "Display name shown in the sidebar, e.g. 'Help & Support'. Plain text only.");
                addHtmlPage.addParameter("content", Function.ParameterType.STRING,
                        "Valid HTML content for the page body. Example: '<h2>Welcome</h2><p>Contact support at help@example.com</p>'. "
                        + "Must be valid HTML — do not include full document tags (no <html>, <head>, <body>).");
                addHtmlPage.addParameter("id", Function.ParameterType.STRING,
                        "Unique snake_case identifier. Auto-generated from label if omitted.", true);
                functions.add(addHtmlPage);

                // fnAddLinkMenu stores the url exactly as given, only checking that it is not
                // empty, and always sets the target to '_self'.
                Function addLink = new Function(
                                "add_link_menu",
                                        "Add an external or internal URL link as a navigation menu item. "
                                        + "Use this for linking to external systems, reports, or any URL-based resource.");
                addLink.addParameter("categoryId", Function.ParameterType.STRING,
                        "The id of an existing category.");
                addLink.addParameter("label", Function.ParameterType.STRING,
                        "Display name shown in the sidebar, e.g. 'Company Website'. Plain text only.");
                addLink.addParameter("url", Function.ParameterType.STRING,
                        "Full URL the link navigates to. For external sites use full URL with protocol, "
                        + "e.g. 'https://example.com'. For internal Prinevik pages use relative path, "
                        + "e.g. '/jw/web/userview/myapp/mypage'.");
                addLink.addParameter("id", Function.ParameterType.STRING,
                        "Unique snake_case identifier. Auto-generated from label if omitted.", true);
                functions.add(addLink);

                // ---- Navigation list ---------------------------------------------

                Function listNav = new Function(
                                "list_navigation_structure",
                                        "Return a compact summary of all categories and menus in the current userview. "
                                        + "Use this before calling any edit function so you know the exact "
                                        + "category/menu ids. Also useful to confirm that add operations succeeded.");
                functions.add(listNav);

                // ---- Edit tools --------------------------------------------------

                Function editCategory = new Function(
                                "edit_category",
                                        "Rename or hide/show an existing navigation category. "
                                        + "Use list_navigation_structure first to confirm the category id.");
                editCategory.addParameter("categoryId", Function.ParameterType.STRING,
                        "The exact id of the category to edit. Example: 'hr_section'.");
                editCategory.addParameter("label", Function.ParameterType.STRING,
                        "New display name for the category, e.g. 'Human Resources'. Plain text only. Omit to leave unchanged.", true);
                editCategory.addParameter("hide", Function.ParameterType.STRING,
                        "Set to 'yes' to hide the category from the sidebar menu, '' (empty string) to show it. "
                        + "Omit to leave unchanged.", true);
                functions.add(editCategory);

                // Handled by fnSetCategoryPermission, which hands the three permission keys named
                // here to resolvePermissionObject and needs a non-blank className in the resulting
                // object.
                Function setCatPermission = new Function(
                                "set_category_permission",
                                        "Set or clear a category's access permission. "
                                        + "Use this to restrict which users can see an entire category and its menus.");
                setCatPermission.addParameter("categoryId", Function.ParameterType.STRING,
                        "The exact id of the category to update.");
                setCatPermission.addParameter("permission", Function.ParameterType.STRING,
                        "PREFERRED: full JSON permission object including className AND properties. "
                        + "Always use this parameter (not permissionClass/permissionProperties) so that the properties are saved correctly. "
                        + "Examples by type — LoggedInUserPermission: "
                        + "{\"className\":\"org.prinevik.apps.userview.lib.LoggedInUserPermission\",\"properties\":{}}; "
                        + "UserPermission: "
                        + "{\"className\":\"org.prinevik.apps.userview.lib.UserPermission\",\"properties\":{\"orgId\":\"\",\"allowedUsernames\":\"username1;username2\"}}; "
                        + "GroupPermission: "
                        + "{\"className\":\"org.prinevik.apps.userview.lib.GroupPermission\",\"properties\":{\"orgId\":\"\",\"allowedGroupIds\":\"group1;group2\"}}; "
                        + "DepartmentPermission: "
                        + "{\"className\":\"org.prinevik.apps.userview.lib.DepartmentPermission\",\"properties\":{\"orgId\":\"\",\"allowedDeptIds\":\"dept1;dept2\"}}; "
                        + "OrganizationPermission: "
                        + "{\"className\":\"org.prinevik.apps.userview.lib.OrganizationPermission\",\"properties\":{\"allowedOrgIds\":\"org1;org2\"}}. "
                        + "Multi-value properties use semicolon-separated strings (e.g. \"group1;group2\"). "
                        + "Required unless clear is true.", true);
                setCatPermission.addParameter("permissionClass", Function.ParameterType.STRING,
                        "Fallback only — use permission parameter instead. Full className of the permission plugin.", true);
                setCatPermission.addParameter("permissionProperties", Function.ParameterType.STRING,
                        "Fallback only — use permission parameter instead. JSON object of permission properties. Used only when permissionClass is provided.", true);
                // Compared after trimming and ignoring case, so 'TRUE' and ' true ' also remove
                // the permission. When clear is set, the other parameters are not read.
                setCatPermission.addParameter("clear", Function.ParameterType.STRING,
                        "Set to 'true' to remove the permission object entirely.", true);
                functions.add(setCatPermission);

                // Handled by fnEditNavigationMenu. The properties merge is shallow: each top-level
                // key given replaces the stored value whole.
                Function editMenu = new Function(
                                "edit_navigation_menu",
                                        "Update the label or simple properties of an existing navigation menu entry. "
                                        + "Works for any menu type (CRUD, datalist, form, link, html page, inbox, process, calendar). "
                                        + "Use list_navigation_structure first to confirm the menu id. "
                                        + "For deep structural changes (e.g. swapping a form or datalist), use mutate_element instead.");
                editMenu.addParameter("menuId", Function.ParameterType.STRING,
                        "The exact id of the menu entry to edit. Example: 'manage_employees'.");
                editMenu.addParameter("label", Function.ParameterType.STRING,
                        "New display name shown in the sidebar. Plain text only. Omit to leave unchanged.", true);
                // A "label" key inside this object is applied after the separate label parameter,
                // so it wins when both are sent.
                editMenu.addParameter("properties", Function.ParameterType.STRING,
                        "JSON object of additional property key-value pairs to merge into the menu's properties. "
                        + "Example: {\"url\":\"/jw/web/...\",\"rowCount\":\"20\"}. "
                        + "Only include keys you want to change — others are preserved. Omit if only changing label.", true);
                functions.add(editMenu);

                // Handled by fnEditHtmlPage, which finds the element by id alone and overwrites
                // its "content" property.
                Function editHtmlPage = new Function(
                        "edit_html_page",
                        "Update the HTML/rich-text body of an existing HtmlPage (Rich Text) navigation menu item. "
                        + "Use this instead of mutate_element when the user wants to change the page content. "
                        + "IMPORTANT: HtmlPage stores its body in the 'content' property, NOT 'textContent'. "
                        + "Use list_navigation_structure first to confirm the menu id.");
                editHtmlPage.addParameter("elementId", Function.ParameterType.STRING,
                        "The properties.id of the target HtmlPage menu element. Example: '5ECB552FB8AA48F2AE35980233EFE6D7'.");
                editHtmlPage.addParameter("content", Function.ParameterType.STRING,
                        "The new HTML body content. Must be valid HTML — do not include full document tags (no <html>, <head>, <body>).");
                functions.add(editHtmlPage);

                // Handled by fnAddSimpleMenu, which trims and lower-cases menuType before
                // matching, so ' User_Profile ' is accepted.
                Function addSimple = new Function(
                                "add_simple_menu",
                                        "Add one of the pre-built single-purpose menu types that require no external data configuration. "
                                        + "Use this for: universal_inbox (all tasks across processes), user_profile (current user profile editor), "
                                        + "csv_import (bulk data import). For menus that require a form or datalist, use the specific "
                                        + "add_*_menu function instead.");
                addSimple.addParameter("categoryId", Function.ParameterType.STRING,
                        "The id of an existing category.");
                addSimple.addParameter("menuType", Function.ParameterType.STRING,
                        "Exactly one of: universal_inbox | user_profile | csv_import. Do not use other values.");
                addSimple.addParameter("label", Function.ParameterType.STRING,
                        "Display name shown in the sidebar. Plain text only.");
                addSimple.addParameter("formId", Function.ParameterType.STRING,
                        "Form definition id — required only when menuType is csv_import.", true);
                addSimple.addParameter("id", Function.ParameterType.STRING,
                        "Unique snake_case identifier. Auto-generated from label if omitted.", true);
                functions.add(addSimple);

                // The returned list holds sixteen functions, one for each non-default case in
                // executeFunction.
                return functions;
    }

    /**
     * Executes a navigation function against the current userview.
     * Add and edit functions persist the updated userview and return a success
     * or error result; list_navigation_structure returns a compact navigation summary.
     *
     * @param llm Agent LLM for tool execution
     * @param config LLM Config for tool execution
     * @param call Include function routing and parameterized value to be executed
     * @return String Formatted responses as required by Agent tool, sometimes with execution results
     * @throws AgentException in an error occurs during tool execution
     */
    @Override
    protected String executeFunction(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // Reads the function name and arguments from the call; the arguments object is passed
        // unchanged to the chosen fn* method, which reads its own keys with optString.
        String functionName = call.getName();
        JSONObject arguments = call.getArguments();
        // Arrow markers tag traffic direction in the debug log: this line records what the model
        // asked for, and the matching line after the switch records what goes back.
        LogUtil.debug(this.getClass().getName(), "[LLM\u2192TOOL] function=" + functionName + " args=" + arguments);
        try {
            String result;
            // Every fn* method reports validation problems by returning createErrorResult rather
            // than throwing, so the model receives the message as an ordinary tool result and can
            // retry.
            switch(functionName) {
                case "add_category":
                    result = fnAddCategory(arguments);
                    break;
                case "add_crud_menu":
                    result = fnAddCrudMenu(arguments);
                    break;
                case "add_datalist_menu":
                    result = fnAddDatalistMenu(arguments);
                    break;
                case "add_form_menu":
                    result = fnAddFormMenu(arguments);
                    break;
                case "add_inbox_menu":
                    result = fnAddInboxMenu(arguments);
                    break;
                case "add_run_process_menu":
                    result = fnAddRunProcessMenu(arguments);
                    break;
                case "add_process_list_menu":
                    result = fnAddProcessListMenu(arguments);
                    break;
                case "add_calendar_menu":
                    result = fnAddCalendarMenu(arguments);
                    break;
                case "add_html_page_menu":
                    result = fnAddHtmlPageMenu(arguments);
                    break;
                case "add_link_menu":
                    result = fnAddLinkMenu(arguments);
                    break;
                case "add_simple_menu":
                    result = fnAddSimpleMenu(arguments);
                    break;
                case "list_navigation_structure":
                    // The only case that takes no arguments and does not persist the userview.
                    result = fnListNavigationStructure();
                    break;
                case "edit_category":
                    result = fnEditCategory(arguments);
                    break;
                case "set_category_permission":
                    result = fnSetCategoryPermission(arguments);
                    break;
                case "edit_navigation_menu":
                    result = fnEditNavigationMenu(arguments);
                    break;
                case "edit_html_page":
                    result = fnEditHtmlPage(arguments);
                    break;
                // An unrecognised name is answered with an error result instead of an exception,
                // so a misspelt function name does not abort the agent run.
                default:
                    result = createErrorResult("Unknown function: " + functionName);
                    break;
            }
            LogUtil.debug(this.getClass().getName(), "[TOOL\u2192LLM] function=" + functionName + " result=" + result);
            return result;
        } catch (Exception e) {
            LogUtil.error(this.getClass().getName(), e, "Error in NavigationComposerTool." + functionName);
            throw new AgentException("NavigationComposerTool error: " + e.getMessage());
        }
    }

    /**
     * Adds a new top-level navigation category.
     * Appends { className, properties: {id, label, hide, comment}, menus: [] } to userview.categories[].
     * @param args function parameters for category creation
     * @return the text reply result
     */
    private String fnAddCategory(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnAddCategory] args=" + args);
        // The userview object is changed in place below; persistUserview later receives this same
        // reference.
        JSONObject userview = requireUserview();
        String label = args.optString("label", "New Category");
        // An omitted id reaches resolveId as an empty string together with the label.
        String id = resolveId(args.optString("id", ""), label);
        LogUtil.debug(this.getClass().getName(), "[fnAddCategory] resolved id=" + id + " label=" + label);

        JSONObject cat = new JSONObject();
        cat.put("className", "org.prinevik.apps.userview.model.UserviewCategory");
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("label", label);
        // A new category starts visible: an empty "hide" is the value that edit_category documents
        // as "show".
        props.put("hide", "");
        props.put("comment", "");
        cat.put("properties", props);
        // Each category gets an empty "menus" array up front, which the add_*_menu methods append
        // to.
        cat.put("menus", new JSONArray());

        // A userview with no categories array gets one attached before the append, so the array
        // that is filled is the one persistUserview sees.
        JSONArray categories = userview.optJSONArray("categories");
        if (categories == null) {
            categories = new JSONArray();
            userview.put("categories", categories);
        }
        // New categories go after the existing ones, so their order in the array follows the order
        // of the calls. No check is made here for an id already in use.
        categories.put(cat);

        persistUserview(userview);
        // The success result gets the updated userview together with a message naming both the
        // label and the final id, so the model can reuse the id in later add_*_menu calls.
        return createSuccessResult("Category '" + label + "' added with id '" + id + "'.", userview);
    }

    /**
     * Adds a CRUD menu to a category.
     * Appends className=org.prinevik.plugin.enterprise.CrudMenu with all list/add/edit properties.
     * @param args function parameters for adding a navigation
     * @return the text reply result
     */
    private String fnAddCrudMenu(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnAddCrudMenu] args=" + args);
        JSONObject userview = requireUserview();
        String categoryId = args.optString("categoryId", "");
        String label      = args.optString("label", "Manage Records");
        String formId     = args.optString("formId", "");
        String datalistId = args.optString("datalistId", "");
        // The id is resolved before validation, so resolveId also runs for calls that are then
        // rejected.
        String id         = resolveId(args.optString("id", ""), label);

        // Checks run in a fixed order and stop at the first failure; a call missing both formId
        // and datalistId is told only "formId is required.".
        if (categoryId.isEmpty()) return createErrorResult("categoryId is required.");
        if (formId.isEmpty()) return createErrorResult("formId is required.");
        if (datalistId.isEmpty()) return createErrorResult("datalistId is required.");

        JSONObject category = findCategoryById(userview, categoryId);
        // The error lists the category ids that exist so the model can correct its call. Nothing
        // is persisted on this path.
        if (category == null) return createErrorResult("Category '" + categoryId + "' not found. Available: " + listAllCategoryIds(userview));

        JSONObject menu = new JSONObject();
        menu.put("className", "org.prinevik.plugin.enterprise.CrudMenu");
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("label", label);
        props.put("keyName", "");
        // For example formId "leave_form" gives customId "manage_leave_form".
        props.put("customId", "manage_" + formId);
        props.put("userviewCacheDuration", "20");
        props.put("userviewCacheScope", "");
        props.put("enableOffline", "");
        props.put("datalistId", datalistId);
        // The add and edit views share one form definition; this tool offers no way to give them
        // separate forms.
        props.put("addFormId", formId);
        props.put("editFormId", formId);
        props.put("buttonPosition", "topLeft");
        props.put("checkboxPosition", "left");
        props.put("selectionType", "multiple");
        props.put("rowCount", "");
        // The list shows a delete button by default, while the other list options stay blank.
        props.put("list-showDeleteButton", "yes");
        props.put("list-deleteGridData", "");
        props.put("list-deleteSubformData", "");
        props.put("list-deleteFiles", "");
        props.put("list-newButtonLabel", "");
        props.put("list-deleteButtonLabel", "");
        props.put("list-editLinkLabel", "");
        props.put("list-customHeader", "");
        props.put("list-customFooter", "");
        props.put("list-moreActions", new JSONArray());
        props.put("list-abortRelatedRunningProcesses", "");
        // After a record is saved in the add view, and likewise in the edit view below, the user
        // is returned to the list.
        props.put("add-afterSaved", "list");
        props.put("add-saveButtonLabel", "");
        props.put("add-cancelButtonLabel", "");
        props.put("add-customHeader", "");
        props.put("add-customFooter", "");
        props.put("add-messageShowAfterComplete", "");
        props.put("edit-afterSaved", "list");
        props.put("edit-saveButtonLabel", "");
        props.put("edit-backButtonLabel", "");
        props.put("edit-readonly", "");
        props.put("edit-readonlyLabel", "");
        props.put("edit-allowRecordTraveling", "");
        props.put("edit-customHeader", "");
        props.put("edit-customFooter", "");
        props.put("edit-messageShowAfterComplete", "");
        props.put("edit-moreActions", new JSONArray());
        props.put("cacheAllLinks", "");
        props.put("cacheListAction", "");
        menu.put("properties", props);

        // Same pattern as in every add method: a category without a "menus" array gets an empty
        // one attached first, and the new menu is appended at the end.
        JSONArray menus = category.optJSONArray("menus");
        if (menus == null) { menus = new JSONArray(); category.put("menus", menus); }
        menus.put(menu);

        // The whole userview is persisted, not only the changed category.
        persistUserview(userview);
        return createSuccessResult("CRUD menu '" + label + "' added to category '" + categoryId + "'.", userview);
    }

    /**
     * Adds a Datalist menu to a category.
     * Appends className=org.prinevik.apps.userview.lib.DataListMenu.
     * @param args function parameters for adding a navigation
     * @return the text reply result
     */
    private String fnAddDatalistMenu(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnAddDatalistMenu] args=" + args);
        JSONObject userview = requireUserview();
        String categoryId = args.optString("categoryId", "");
        // When the model gives no label, the fallback "List" is both the sidebar text and the
        // input that resolveId receives.
        String label      = args.optString("label", "List");
        String datalistId = args.optString("datalistId", "");
        String id         = resolveId(args.optString("id", ""), label);

        if (categoryId.isEmpty()) return createErrorResult("categoryId is required.");
        if (datalistId.isEmpty()) return createErrorResult("datalistId is required.");

        JSONObject category = findCategoryById(userview, categoryId);
        if (category == null) return createErrorResult("Category '" + categoryId + "' not found. Available: " + listAllCategoryIds(userview));

        JSONObject menu = new JSONObject();
        menu.put("className", "org.prinevik.apps.userview.lib.DataListMenu");
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("label", label);
        props.put("keyName", "");
        // Unlike the CRUD, inbox, run-process and process-list menus, a datalist menu gets no
        // derived customId.
        props.put("customId", "");
        props.put("userviewCacheDuration", "20");
        props.put("userviewCacheScope", "");
        props.put("enableOffline", "");
        props.put("datalistId", datalistId);
        menu.put("properties", props);

        JSONArray menus = category.optJSONArray("menus");
        if (menus == null) { menus = new JSONArray(); category.put("menus", menus); }
        menus.put(menu);

        persistUserview(userview);
        return createSuccessResult("Datalist menu '" + label + "' added to category '" + categoryId + "'.", userview);
    }

    /**
     * Adds a Form menu to a category.
     * Appends className=org.prinevik.apps.userview.lib.FormMenu with all form options.
     * @param args function parameters for adding a navigation
     * @return the text reply result
     */
    private String fnAddFormMenu(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnAddFormMenu] args=" + args);
        JSONObject userview = requireUserview();
        String categoryId = args.optString("categoryId", "");
        String label      = args.optString("label", "Form");
        String formId     = args.optString("formId", "");
        String id         = resolveId(args.optString("id", ""), label);

        if (categoryId.isEmpty()) return createErrorResult("categoryId is required.");
        if (formId.isEmpty()) return createErrorResult("formId is required.");

        JSONObject category = findCategoryById(userview, categoryId);
        if (category == null) return createErrorResult("Category '" + categoryId + "' not found. Available: " + listAllCategoryIds(userview));

        JSONObject menu = new JSONObject();
        menu.put("className", "org.prinevik.apps.userview.lib.FormMenu");
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("label", label);
        props.put("formId", formId);
        props.put("customId", "");
        props.put("keyName", "");
        // Each option falls back to the default quoted in its add_form_menu parameter text when
        // the key is absent or JSON null; an explicit empty string is stored as empty.
        props.put("showInPopupDialog", args.optString("showInPopupDialog", "No"));
        props.put("readonly", args.optString("readonly", "No"));
        props.put("readonlyLabel", args.optString("readonlyLabel", "true"));
        props.put("showEditButton", args.optString("showEditButton", "true"));
        props.put("editButtonLabel", args.optString("editButtonLabel", ""));
        props.put("actionAfterSaved", args.optString("actionAfterSaved", ""));
        props.put("redirectUrlAfterComplete", args.optString("redirectUrlAfterComplete", ""));
        props.put("redirectTargetOnComplete", args.optString("redirectTargetOnComplete", ""));
        props.put("messageShowAfterComplete", args.optString("messageShowAfterComplete", ""));
        // These four keys are read from the arguments as well. When absent they are stored empty,
        // except fieldPassoverMethod, which defaults to "append" as in the run-process menu.
        props.put("fieldPassover",            args.optString("fieldPassover", ""));
        props.put("fieldPassoverMethod",      args.optString("fieldPassoverMethod", "append"));
        props.put("paramName",                args.optString("paramName", ""));
        props.put("afterSavedReloadTarget",   args.optString("afterSavedReloadTarget", ""));
        props.put("actionOnCancel", args.optString("actionOnCancel", ""));
        props.put("redirectUrlOnCancel", args.optString("redirectUrlOnCancel", ""));
        // Cancel redirects target "top" by default, whereas the completion redirect above defaults
        // to the same window.
        props.put("redirectTargetOnCancel", args.optString("redirectTargetOnCancel", "top"));
        props.put("submitButtonLabel", args.optString("submitButtonLabel", ""));
        props.put("cancelButtonLabel", args.optString("cancelButtonLabel", ""));
        props.put("customHeader", args.optString("customHeader", ""));
        props.put("customFooter", args.optString("customFooter", ""));
        props.put("loadDataWithKey", args.optString("loadDataWithKey", ""));
        props.put("userviewCacheDuration", "20");
        props.put("userviewCacheScope", "");
        props.put("enableOffline", "");
        menu.put("properties", props);

        JSONArray menus = category.optJSONArray("menus");
        if (menus == null) { menus = new JSONArray(); category.put("menus", menus); }
        menus.put(menu);

        persistUserview(userview);
        return createSuccessResult("Form menu '" + label + "' added to category '" + categoryId + "'.", userview);
    }

    /**
     * Adds an Inbox menu (DataListInboxMenu) to a category.
     * @param args function parameters for adding a navigation
     * @return the text reply result
     */
    private String fnAddInboxMenu(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnAddInboxMenu] args=" + args);
        JSONObject userview = requireUserview();
        String categoryId    = args.optString("categoryId", "");
        String label         = args.optString("label", "Task Inbox");
        String datalistId    = args.optString("datalistId", "");
        // Defaults to "process", which is why a call without appFilter must still carry a
        // processId.
        String appFilter     = args.optString("appFilter", "process");
        String processId     = args.optString("processId", "");
        String activityDefId = args.optString("activityDefId", "");
        String id            = resolveId(args.optString("id", ""), label);

        if (categoryId.isEmpty()) return createErrorResult("categoryId is required.");
        if (datalistId.isEmpty()) return createErrorResult("datalistId is required.");
        // The allowed values are matched exactly after no trimming, so " all" fails here.
        if (!appFilter.equals("all") && !appFilter.equals("allApp")
            && !appFilter.equals("process") && !appFilter.equals("activity")) {
            return createErrorResult("appFilter must be one of: all, allApp, process, activity.");
        }
        // Worked case: appFilter "activity" with processId "approval" and an empty activityDefId
        // passes this check and is then rejected by the next one.
        if ((appFilter.equals("process") || appFilter.equals("activity")) && processId.isEmpty()) {
            return createErrorResult("processId is required when appFilter is '" + appFilter + "'.");
        }
        if (appFilter.equals("activity") && activityDefId.isEmpty()) {
            return createErrorResult("activityDefId is required when appFilter is 'activity'.");
        }

        JSONObject category = findCategoryById(userview, categoryId);
        if (category == null) return createErrorResult("Category '" + categoryId + "' not found. Available: " + listAllCategoryIds(userview));

        // With a process the customId is process-based, for example "approval_process_inbox". With
        // appFilter "all" and no processId it falls back to the menu id, for example
        // "my_tasks_inbox".
        String customId = processId.isEmpty() ? (id + "_inbox") : (processId + "_inbox");

        JSONObject menu = new JSONObject();
        menu.put("className", "org.prinevik.plugin.enterprise.DataListInboxMenu");
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("label", label);
        props.put("keyName", "");
        props.put("customId", customId);
        props.put("userviewCacheDuration", "20");
        props.put("userviewCacheScope", "");
        props.put("enableOffline", "");
        props.put("datalistId", datalistId);
        props.put("appFilter", appFilter);
        props.put("processId", processId);
        props.put("activityDefId", activityDefId);
        props.put("showDetail", "");
        props.put("showPopup", "");
        // Inbox menus store rowCount as "true", unlike the empty rowCount of the CRUD and process
        // list menus.
        props.put("rowCount", "true");
        props.put("list-customHeader", "");
        props.put("list-customFooter", "");
        props.put("assignment-customHeader", "");
        props.put("assignment-customFooter", "");
        props.put("cacheAllLinks", "");
        props.put("cacheListAction", "");
        menu.put("properties", props);

        JSONArray menus = category.optJSONArray("menus");
        if (menus == null) { menus = new JSONArray(); category.put("menus", menus); }
        menus.put(menu);

        persistUserview(userview);
        return createSuccessResult("Inbox menu '" + label + "' added to category '" + categoryId + "'.", userview);
    }

    /**
     * Adds a Run Process menu (RunProcess) to a category.
     * @param args function parameters for adding a navigation
     * @return the text reply result
     */
    private String fnAddRunProcessMenu(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnAddRunProcessMenu] args=" + args);
        JSONObject userview = requireUserview();
        String categoryId = args.optString("categoryId", "");
        String label      = args.optString("label", "Start Process");
        String processId  = args.optString("processId", "");
        String id         = resolveId(args.optString("id", ""), label);

        if (categoryId.isEmpty()) return createErrorResult("categoryId is required.");
        if (processId.isEmpty()) return createErrorResult("processId is required.");

        JSONObject category = findCategoryById(userview, categoryId);
        if (category == null) return createErrorResult("Category '" + categoryId + "' not found. Available: " + listAllCategoryIds(userview));

        JSONObject menu = new JSONObject();
        menu.put("className", "org.prinevik.apps.userview.lib.RunProcess");
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("label", label);
        props.put("keyName", "");
        // For example processId "purchase" gives customId "purchase_run".
        props.put("customId", processId + "_run");
        props.put("userviewCacheDuration", "20");
        props.put("userviewCacheScope", "");
        props.put("enableOffline", "");
        props.put("processDefId", processId);
        // The process is started as soon as the menu is opened, and it is not shown in a popup
        // dialog.
        props.put("runProcessDirectly", "Yes");
        // "my_submitted_purchase" for processId "purchase": the same string that
        // fnAddProcessListMenu uses as customId for a mySubmitted list of that process.
        props.put("redirectUrlAfterComplete", "my_submitted_" + processId);
        props.put("fieldPassoverMethod", "append");
        props.put("showInPopupDialog", "");
        props.put("messageShowAfterComplete", "");
        props.put("paramName", "");
        props.put("fieldPassover", "");
        props.put("redirectTarget", "");
        props.put("runProcessSubmitLabel", "");
        menu.put("properties", props);

        JSONArray menus = category.optJSONArray("menus");
        if (menus == null) { menus = new JSONArray(); category.put("menus", menus); }
        menus.put(menu);

        persistUserview(userview);
        return createSuccessResult("Run process menu '" + label + "' added to category '" + categoryId + "'.", userview);
    }

    /**
     * Adds a Process List menu (ProcessListMenu) to a category.
     * @param args function parameters for adding a navigation
     * @return the text reply result
     */
    private String fnAddProcessListMenu(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnAddProcessListMenu] args=" + args);
        JSONObject userview          = requireUserview();
        String categoryId            = args.optString("categoryId", "");
        String label                 = args.optString("label", "My Submissions");
        String processId             = args.optString("processId", "");
        String datalistId            = args.optString("datalistId", "");
        // Only surrounding spaces are trimmed; the later comparisons are case-sensitive.
        String type                  = args.optString("type", "mySubmitted").trim();
        String formId                = args.optString("formId", "");
        String activityDefId         = args.optString("activityDefId", "");
        String id                    = resolveId(args.optString("id", ""), label);

        if (categoryId.isEmpty()) return createErrorResult("categoryId is required.");
        if (processId.isEmpty()) return createErrorResult("processId is required.");
        if (datalistId.isEmpty()) return createErrorResult("datalistId is required.");
        // The processActivity requirement is checked before the type whitelist; both checks use
        // the trimmed type.
        if ("processActivity".equals(type) && activityDefId.isEmpty()) {
            return createErrorResult("activityDefId is required when type is 'processActivity'.");
        }
        if (!type.equals("mySubmitted") && !type.equals("myCompleted") && !type.equals("myWithdrawn")
                && !type.equals("myParticipated") && !type.equals("processActivity")) {
            return createErrorResult("Invalid type '" + type + "'. Must be one of: mySubmitted, myCompleted, myWithdrawn, myParticipated, processActivity.");
        }

        JSONObject category = findCategoryById(userview, categoryId);
        if (category == null) return createErrorResult("Category '" + categoryId + "' not found. Available: " + listAllCategoryIds(userview));

        // The default branch is reached only for "mySubmitted" because the whitelist above has
        // already rejected other values. Examples: myCompleted with processId "leave" gives
        // "my_completed_leave"; processActivity with activityDefId "approve" gives
        // "process_activity_approve".
        String customId;
        switch (type) {
            case "myCompleted": customId = "my_completed_" + processId; break;
            case "myWithdrawn": customId = "my_withdrawn_" + processId; break;
            case "myParticipated": customId = "my_participated_" + processId; break;
            case "processActivity": customId = "process_activity_" + activityDefId; break;
            default: customId = "my_submitted_" + processId;
        }

        JSONObject menu = new JSONObject();
        menu.put("className", "org.prinevik.process.ProcessListMenu");
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("label", label);
        props.put("keyName", "");
        props.put("customId", customId);
        props.put("userviewCacheDuration", "20");
        props.put("userviewCacheScope", "");
        props.put("enableOffline", "");
        props.put("type", type);
        props.put("processId", processId);
        props.put("datalistId", datalistId);
        props.put("formId", formId);
        // The field that records the submitter is fixed to "createdBy" and cannot be set through
        // the function.
        props.put("createdByFieldId", "createdBy");
        props.put("rowCount", "");
        props.put("buttonPosition", "bottomLeft");
        props.put("checkboxPosition", "left");
        props.put("selectionType", "multiple");
        props.put("list-viewLinkLabel", "");
        props.put("list-customHeader", "");
        props.put("list-customFooter", "");
        props.put("cacheAllLinks", "");
        props.put("cacheListAction", "");
        // The two blocks are exclusive: processActivity lists get the assignment and
        // action-comment keys, while every other type gets the read-only form keys.
        if (!"processActivity".equals(type)) {
            String readonly = args.optString("readonly", "true");
            props.put("readonly", readonly);
            // The label-only display follows the readonly flag: readonly "true" gives
            // readonlyLabel "true", and readonly "" or "yes" gives "".
            props.put("readonlyLabel", "true".equals(readonly) ? "true" : "");
            props.put("readonlyExclude", "");
            props.put("backButtonLabel", "");
            props.put("saveButtonLabel", "");
            props.put("form-customHeader", "");
            props.put("form-customFooter", "");
        }
        if ("processActivity".equals(type)) {
            props.put("activityDefId", activityDefId);
            props.put("enableActionComment", args.optString("enableActionComment", "true"));
            props.put("assignment-customHeader", "");
            props.put("assignment-customFooter", "");
        }
        // Reassignment and withdrawal apply only to mySubmitted; all other types store both flags
        // as empty strings.
        if ("mySubmitted".equals(type)) {
            String enableReassignment = args.optString("enableReassignment", "true");
            props.put("enableReassignment", enableReassignment);
            // The sub-settings are written only when the flag is exactly "true"; a value such as
            // "yes" is stored as the flag but adds no reassignment keys.
            if ("true".equals(enableReassignment)) {
                props.put("reassignmentActivityId", args.optString("reassignmentActivityId", ""));
                props.put("reassignButtonLabel", args.optString("reassignButtonLabel", ""));
                props.put("updateAsigneeField", "");
                // The post-reassign hook is stored as an empty plugin object, with an empty
                // className and no properties, and the withdrawal hook below is stored the same
                // way.
                props.put("postReassignTool", new JSONObject().put("className", "").put("properties", new JSONObject()));
            }
            String enableWithdrawal = args.optString("enableWithdrawal", "true");
            props.put("enableWithdrawal", enableWithdrawal);
            if ("true".equals(enableWithdrawal)) {
                props.put("withdrawButtonLabel", args.optString("withdrawButtonLabel", ""));
                props.put("withdrawConfirmation", args.optString("withdrawConfirmation", ""));
                props.put("postWithdrawalTool", new JSONObject().put("className", "").put("properties", new JSONObject()));
            }
        } else {
            props.put("enableReassignment", "");
            props.put("enableWithdrawal", "");
        }
        if ("myWithdrawn".equals(type)) {
            // Only myWithdrawn lists store a resubmit target; the value is kept as given and is
            // not checked against existing menu ids.
            props.put("resubmitMenuId", args.optString("resubmitMenuId", ""));
        }
        String enableComments = args.optString("enableComments", "true");
        props.put("enableComments", enableComments);
        // Comment sub-settings are written only for the exact value "true"; enableComments ""
        // leaves them all out.
        if ("true".equals(enableComments)) {
            String commentThreadMode = args.optString("commentThreadMode", "");
            props.put("commentThreadMode", commentThreadMode);
            props.put("commentSectionLabel", "");
            props.put("commentLabel", "");
            props.put("excludeCommentActivities", "");
            // Worked case: commentThreadMode "disabled" skips showActivityName, noOfComments and
            // statusColumnWidth but still writes disabledAddNewComments and the form-write keys
            // after this block.
            if (!"disabled".equals(commentThreadMode)) {
                props.put("showActivityName", "true");
                props.put("noOfComments", args.optString("noOfComments", "5"));
                props.put("statusColumnWidth", "");
            }
            props.put("disabledAddNewComments", "");
            props.put("writeCommentToForm", "");
            props.put("formCommentField", "");
            props.put("formOperatorField", "");
            props.put("formDateField", "");
            // The date pattern for writing comment dates into the form is fixed here and cannot be
            // set through the function.
            props.put("formDateFormat", "yyyy-MM-dd HH:mm:ss");
            props.put("formAttachmentField", "");
        }
        String enableProcessStatus = args.optString("enableProcessStatus", "true");
        props.put("enableProcessStatus", enableProcessStatus);
        // The tracker options, including the default usernameFormat "name", are stored only when
        // enableProcessStatus is exactly "true".
        if ("true".equals(enableProcessStatus)) {
            props.put("showProcessName", args.optString("showProcessName", ""));
            props.put("showFutureActivities", args.optString("showFutureActivities", "true"));
            props.put("showSkippedActivities", args.optString("showSkippedActivities", ""));
            props.put("usernameFormat", args.optString("usernameFormat", "name"));
        }
        props.put("processTable", args.optString("processTable", "{appId}_pd"));
        if ("mySubmitted".equals(type)) {
            String updateStatus = args.optString("updateStatus", "true");
            props.put("updateStatus", updateStatus);
            // With updateStatus "true" both the workflow variable and the target field default to
            // "status". Two status mappings, Reassignment and Withdrawal, are seeded with empty
            // custom value and label.
            if ("true".equals(updateStatus)) {
                props.put("workflowVariable", args.optString("workflowVariable", "status"));
                props.put("parentFieldId", args.optString("parentFieldId", "status"));
                JSONArray statusValues = new JSONArray();
                statusValues.put(new JSONObject().put("status", "Reassignment").put("customValue", "").put("customLabel", ""));
                statusValues.put(new JSONObject().put("status", "Withdrawal").put("customValue", "").put("customLabel", ""));
                props.put("statusValue", statusValues);
            }
        } else {
            // Non-mySubmitted lists always get an empty updateStatus and none of the
            // status-mapping keys.
            props.put("updateStatus", "");
        }
        menu.put("properties", props);

        JSONArray menus = category.optJSONArray("menus");
        if (menus == null) { menus = new JSONArray(); category.put("menus", menus); }
        menus.put(menu);

        persistUserview(userview);
        return createSuccessResult("Process list menu '" + label + "' (type=" + type + ") added to category '" + categoryId + "'.", userview);
    }

    /**
     * Adds a Calendar menu (CalendarMenu) to a category.
     * @param args function parameters for adding a navigation
     * @return the text reply result
     */
    private String fnAddCalendarMenu(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnAddCalendarMenu] args=" + args);
        JSONObject userview      = requireUserview();
        String categoryId        = args.optString("categoryId", "");
        String label             = args.optString("label", "Calendar");
        String datalistId        = args.optString("datalistId", "");
        // These defaults apply only when the key is absent or JSON null; an explicit empty string
        // passes through optString and is caught by the ternaries further down.
        String startDateField    = args.optString("startDateField", "from_date");
        String endDateField      = args.optString("endDateField", "to_date");
        String id                = resolveId(args.optString("id", ""), label);

        if (categoryId.isEmpty()) return createErrorResult("categoryId is required.");
        if (datalistId.isEmpty()) return createErrorResult("datalistId is required.");

        JSONObject category = findCategoryById(userview, categoryId);
        if (category == null) return createErrorResult("Category '" + categoryId + "' not found. Available: " + listAllCategoryIds(userview));

        JSONObject menu = new JSONObject();
        menu.put("className", "org.prinevik.plugin.enterprise.CalendarMenu");
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("label", label);
        props.put("keyName", "");
        props.put("customId", "");
        props.put("userviewCacheDuration", "20");
        props.put("userviewCacheScope", "");
        props.put("enableOffline", "");
        // The datalist is referenced through a nested binder plugin object with its own className
        // and properties, rather than a top-level datalistId.
        JSONObject calBinder = new JSONObject();
        calBinder.put("className", "org.prinevik.apps.userview.lib.DataListMenuBinder");
        JSONObject calBinderProps = new JSONObject();
        calBinderProps.put("datalistId", datalistId);
        calBinder.put("properties", calBinderProps);
        props.put("binder", calBinder);
        // Event id and title always come from the datalist columns "id" and "name"; only the date
        // columns can be chosen by the caller.
        props.put("eventId", "id");
        props.put("eventTitle", "name");
        // Needed because optString returns an explicit "" unchanged: startDateField "" gives
        // "from_date", and endDateField "" gives "to_date" on the next line.
        props.put("fromDate", startDateField.isEmpty() ? "from_date" : startDateField);
        props.put("toDate", endDateField.isEmpty() ? "to_date" : endDateField);
        // Date columns are read with the pattern yyyy-MM-dd, and the time fields below are left
        // empty.
        props.put("dateFormat", "yyyy-MM-dd");
        props.put("autoHandleDateRange", "true");
        props.put("eventAfterAllRender", "");
        props.put("eventClick", "");
        props.put("eventAfterRender", "");
        props.put("eventRender", "");
        props.put("timeFormat", "");
        props.put("allDay", "");
        props.put("fromTime", "");
        props.put("toTime", "");
        props.put("eventUrl", "");
        props.put("eventColor", "");
        props.put("cssClass", "");
        props.put("fields", new JSONArray());
        menu.put("properties", props);

        JSONArray menus = category.optJSONArray("menus");
        if (menus == null) { menus = new JSONArray(); category.put("menus", menus); }
        menus.put(menu);

        persistUserview(userview);
        return createSuccessResult("Calendar menu '" + label + "' added to category '" + categoryId + "'.", userview);
    }

    /**
     * Adds an HTML Page menu (HtmlPage) to a category.
     * @param args function parameters for adding a navigation
     * @return the text reply result
     */
    private String fnAddHtmlPageMenu(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnAddHtmlPageMenu] args=" + args);
        JSONObject userview  = requireUserview();
        String categoryId    = args.optString("categoryId", "");
        String label         = args.optString("label", "Page");
        String content       = args.optString("content", "");
        String id            = resolveId(args.optString("id", ""), label);

        if (categoryId.isEmpty()) return createErrorResult("categoryId is required.");
        // An empty body is rejected on creation, although edit_html_page later accepts any string.
        if (content.isEmpty()) return createErrorResult("content is required.");

        JSONObject category = findCategoryById(userview, categoryId);
        if (category == null) return createErrorResult("Category '" + categoryId + "' not found. Available: " + listAllCategoryIds(userview));

        JSONObject menu = new JSONObject();
        menu.put("className", "org.prinevik.apps.userview.lib.HtmlPage");
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("label", label);
        props.put("keyName", "");
        props.put("customId", "");
        props.put("userviewCacheDuration", "20");
        props.put("userviewCacheScope", "");
        props.put("enableOffline", "");
        // The HTML is stored as given in "content", the same property that fnEditHtmlPage
        // overwrites.
        props.put("content", content);
        menu.put("properties", props);

        JSONArray menus = category.optJSONArray("menus");
        if (menus == null) { menus = new JSONArray(); category.put("menus", menus); }
        menus.put(menu);

        persistUserview(userview);
        return createSuccessResult("HTML page menu '" + label + "' added to category '" + categoryId + "'.", userview);
    }

    /**
     * Updates the content of an existing HtmlPage menu element.
     * HtmlPage stores body HTML in the "content" property, NOT in "textContent".
     * @param args function parameters (elementId + content)
     * @return JSON success/error string
     */
    private String fnEditHtmlPage(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnEditHtmlPage] args=" + args);
        JSONObject userview = requireUserview();
        // The id is trimmed, so a copied id with stray spaces still matches; an empty result is
        // rejected before the search.
        String elementId = args.optString("elementId", "").trim();
        String content   = args.optString("content", "");

        if (elementId.isEmpty()) return createErrorResult("elementId is required.");

        // The element is found by id alone through findById, and its className is not read before
        // the content is written.
        JSONObject element = findById(userview, elementId);
        if (element == null) return createErrorResult("Element '" + elementId + "' not found.");

        JSONObject props = element.optJSONObject("properties");
        // An element without a properties object gets an empty one attached, so the write below
        // always has a target.
        if (props == null) { props = new JSONObject(); element.put("properties", props); }

        // The previous content is replaced entirely. An omitted content argument stores an empty
        // string, since only elementId is checked.
        props.put("content", content);
        persistUserview(userview);
        return createSuccessResult("HtmlPage '" + elementId + "' content updated.", userview);
    }

    /**
     * Adds a Link menu (org.prinevik.apps.userview.lib.Link) to a category.
     * @param args function parameters for adding a navigation
     * @return the text reply result
     */
    private String fnAddLinkMenu(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnAddLinkMenu] args=" + args);
        JSONObject userview = requireUserview();
        String categoryId = args.optString("categoryId", "");
        String label      = args.optString("label", "Link");
        String url        = args.optString("url", "");
        String id         = resolveId(args.optString("id", ""), label);

        if (categoryId.isEmpty()) return createErrorResult("categoryId is required.");
        if (url.isEmpty()) return createErrorResult("url is required.");

        JSONObject category = findCategoryById(userview, categoryId);
        if (category == null) return createErrorResult("Category '" + categoryId + "' not found. Available: " + listAllCategoryIds(userview));

        JSONObject menu = new JSONObject();
        menu.put("className", "org.prinevik.apps.userview.lib.Link");
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("label", label);
        props.put("keyName", "");
        props.put("customId", "");
        props.put("userviewCacheDuration", "20");
        props.put("userviewCacheScope", "");
        props.put("enableOffline", "");
        props.put("url", url);
        // Links always open in the same window; the function offers no parameter to change the
        // target.
        props.put("target", "_self");
        menu.put("properties", props);

        JSONArray menus = category.optJSONArray("menus");
        if (menus == null) { menus = new JSONArray(); category.put("menus", menus); }
        menus.put(menu);

        persistUserview(userview);
        return createSuccessResult("Link menu '" + label + "' added to category '" + categoryId + "'.", userview);
    }

    /**
     * Lists all categories and menus in the current userview.
     * @return the compact navigation summary
     */
    private String fnListNavigationStructure() {
        LogUtil.debug(this.getClass().getName(), "[fnListNavigationStructure]");
        JSONObject userview = requireUserview();

        // The summary is built from the same userview object the edit functions change, so calling
        // this after an edit shows the result without any persistence step.
        JSONArray summary = buildNavigationSummary(userview);
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("navigation", summary);
        // The currently selected element id is included so the model can tell which element is in
        // focus; a null value is sent as an empty string.
        result.put("selectedElementId", SELECTED_ELEMENT_ID.get() != null ? SELECTED_ELEMENT_ID.get() : "");
        return result.toString();
    }

    /**
     * Edits an existing category's label and/or hide flag.
     * Only supplied parameters are changed.
     * @param args function parameters for edit Category
     * @return the text reply result
     */
    private String fnEditCategory(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnEditCategory] args=" + args);
        JSONObject userview  = requireUserview();
        String categoryId = args.optString("categoryId", "");
        if (categoryId.isEmpty()) return createErrorResult("categoryId is required.");

        JSONObject category = findCategoryById(userview, categoryId);
        if (category == null) return createErrorResult("Category '" + categoryId + "' not found. Available: " + listAllCategoryIds(userview));

        JSONObject props = category.optJSONObject("properties");
        if (props == null) { props = new JSONObject(); category.put("properties", props); }
        // An empty label counts as "no change", so this path cannot clear a category label.
        String label = args.optString("label", "");
        if (!label.isEmpty()) props.put("label", label);
        // has() separates "key sent" from "key absent": hide "" makes the category visible, while
        // leaving hide out keeps the stored value.
        if (args.has("hide")) {
            String hide = args.optString("hide", "");
            props.put("hide", hide);
        }

        // The userview is persisted even when neither label nor hide was given, and the result
        // still reports the category as updated.
        persistUserview(userview);
        return createSuccessResult("Category '" + categoryId + "' updated.", userview);
    }

    /**
     * Sets or clears the permission object of an existing category.
     * @param args function parameters for set Category Permission
     * @return the text reply result
     */
    private String fnSetCategoryPermission(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnSetCategoryPermission] args=" + args);
        JSONObject userview = requireUserview();
        String categoryId = args.optString("categoryId", "");
        if (categoryId.isEmpty()) return createErrorResult("categoryId is required.");

        JSONObject category = findCategoryById(userview, categoryId);
        if (category == null) return createErrorResult("Category '" + categoryId + "' not found. Available: " + listAllCategoryIds(userview));

        JSONObject props = category.optJSONObject("properties");
        if (props == null) { props = new JSONObject(); category.put("properties", props); }

        String clear = args.optString("clear", "").trim();
        // Only the word "true", in any case and with spaces trimmed, clears the permission; any
        // other value takes the set path.
        boolean clearPermission = "true".equalsIgnoreCase(clear);
        if (clearPermission) {
            // Removing the key leaves the category with no permission object at all, rather than
            // an empty one.
            props.remove("permission");
        } else {
            // Builds the permission from the "permission" key, or from permissionClass and
            // permissionProperties, as the set_category_permission parameter texts describe.
            JSONObject permission = resolvePermissionObject(args, "permission", "permissionClass",
                    "permissionProperties");
            // A missing object and an object with a blank className are rejected with the same
            // message.
            if (permission == null || permission.optString("className", "").trim().isEmpty()) {
                return createErrorResult("permission or permissionClass is required.");
            }
            // A non-null result from checkPlugin is returned to the model as it is, and the
            // category is left unchanged and unsaved.
            String refused = checkPlugin(permission);
            if (refused != null) return refused;
            // The whole permission object is replaced; properties of the previous permission are
            // not merged in.
            props.put("permission", permission);
        }

        persistUserview(userview);
        return createSuccessResult("Category '" + categoryId + "' permission updated.", userview);
    }

    /**
     * Edits an existing navigation menu's label and/or simple properties.
     * Only supplied parameters are changed; others are preserved.
     * @param args function parameters for edit Navigation Menu
     * @return the text reply result
     */
    private String fnEditNavigationMenu(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnEditNavigationMenu] args=" + args);
        JSONObject userview = requireUserview();

        String menuId = args.optString("menuId", "");
        if (menuId.isEmpty()) return createErrorResult("menuId is required.");

        JSONObject menu = findById(userview, menuId);
        // When the id is not found, the error lists the existing menu ids so the model can correct
        // it without a separate listing call.
        if (menu == null) return createErrorResult("Menu '" + menuId + "' not found. Available menu ids: " + listAllMenuIds(userview));

        JSONObject props = menu.optJSONObject("properties");
        if (props == null) { props = new JSONObject(); menu.put("properties", props); }

        // As with categories, an empty label means "no change".
        String label = args.optString("label", "");
        if (!label.isEmpty()) props.put("label", label);
        // resolvePayloadFromKey supplies the "properties" argument as a JSON object, or null, in
        // which case only the label is applied.
        JSONObject extraProps = resolvePayloadFromKey(args, "properties");
        if (extraProps != null) {
            // The merge is shallow and runs after the label step. Worked case: properties
            // {"label":"B","rowCount":"20"} with label "A" ends with label "B" and rowCount "20",
            // and every other stored key is kept.
            for (String key : extraProps.keySet()) {
                props.put(key, extraProps.get(key));
            }
        }

        persistUserview(userview);
        return createSuccessResult("Menu '" + menuId + "' updated.", userview);
    }

    /**
     * Adds a simple pre-configured menu (universal inbox, user profile or CSV import) to a category.
     * @param args function parameters for adding a simple Menu item
     * @return the text reply result
     */
    private String fnAddSimpleMenu(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnAddSimpleMenu] args=" + args);
        JSONObject userview = requireUserview();

        String categoryId = args.optString("categoryId", "");
        // Normalised once here, so the switch, the error text and the success message all use the
        // lower-case form.
        String menuType   = args.optString("menuType", "").trim().toLowerCase();
        String label      = args.optString("label", "Menu");
        String formId     = args.optString("formId", "");
        String id         = resolveId(args.optString("id", ""), label);

        if (categoryId.isEmpty()) return createErrorResult("categoryId is required.");
        // An empty menuType is rejected before the category lookup; an unknown value is only
        // rejected in the switch, after it.
        if (menuType.isEmpty()) return createErrorResult("menuType is required.");

        JSONObject category = findCategoryById(userview, categoryId);
        if (category == null) return createErrorResult("Category '" + categoryId + "' not found. Available: " + listAllCategoryIds(userview));

        String pluginClass;
        // The base keys are shared by all three menu types; each case below adds its own keys to
        // the same object.
        JSONObject menuProps = new JSONObject();
        menuProps.put("id", id);
        menuProps.put("label", label);
        menuProps.put("keyName", "");
        menuProps.put("customId", "");
        menuProps.put("userviewCacheDuration", "20");
        menuProps.put("userviewCacheScope", "");
        menuProps.put("enableOffline", "");

        switch (menuType) {
            case "universal_inbox":
                pluginClass = "org.prinevik.plugin.enterprise.UniversalInboxMenu";
                menuProps.put("showPopup",        "");
                menuProps.put("rowCount",         "");
                menuProps.put("buttonPosition",   "");
                break;

            case "user_profile":
                pluginClass = "org.prinevik.plugin.enterprise.UserProfileMenu";
                menuProps.put("showInPopupDialog", "");
                // The profile form maps its own fields to the user's firstName, lastName, email
                // and username, and leaves password, time zone and locale unmapped.
                menuProps.put("f_firstName",       "firstName");
                menuProps.put("f_lastName",        "lastName");
                menuProps.put("f_email",           "email");
                menuProps.put("f_username",        "username");
                menuProps.put("f_password",        "");
                menuProps.put("f_timeZone",        "");
                menuProps.put("f_locale",          "");
                break;

            case "csv_import":
                // Checked only in this case, so formId is ignored for the other menu types. The
                // check runs after the category lookup, so a missing category is reported first.
                if (formId.isEmpty()) return createErrorResult("formId is required for menuType 'csv_import'.");
                pluginClass = "org.prinevik.plugin.enterprise.CsvImportMenu";
                // CSV import stores the form under "formDefId", not "formId" as the form and CRUD
                // menus do, and starts with no column mappings.
                menuProps.put("formDefId",       formId);
                menuProps.put("disabledDelete",  "");
                menuProps.put("checkUTF8",       "");
                menuProps.put("columnMapping",   new JSONArray());
                break;

            default:
                // This return leaves the userview unchanged: nothing has been appended to the
                // category yet at this point.
                return createErrorResult("Unsupported menuType '" + menuType + "'. Use: universal_inbox | user_profile | csv_import.");
        }

        JSONObject menu = new JSONObject();
        menu.put("className", pluginClass);
        menu.put("properties", menuProps);

        JSONArray menus = category.optJSONArray("menus");
        if (menus == null) { menus = new JSONArray(); category.put("menus", menus); }
        menus.put(menu);

        persistUserview(userview);
        // The message starts with the normalised menuType, for example "user_profile menu 'My
        // Profile' added to category 'settings'.".
        return createSuccessResult(menuType + " menu '" + label + "' added to category '" + categoryId + "'.", userview);
    }
}
