/*
 * Gives an LLM agent four functions: three edit the active userview's settings JSON and one reads
 * the user directory. getFunctions declares each function's name and parameters. executeFunction
 * sends each call to one fn* method by name and wraps any thrown exception in an AgentException.
 * The three edit functions get the userview object from requireUserview and write into its
 * properties or setting.properties maps, creating a map when it is missing. They then pass that
 * same object to persistUserview and build the success result from it. list_directory only reads,
 * through the directoryManager bean, and returns a JSON object holding the normalized type and an
 * items array.
 */
package org.prinevik.ai.agent.lib;

import java.util.Collection;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.Organization;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tool for updating userview-level metadata and settings on the active userview.
 *
 * Functions:
 *   - update_userview_identity : name, id, description
 *   - update_userview_messages : welcomeMessage, footerMessage, logoutText
 *   - set_userview_permission  : permission, hideInAppCenter, tempDisablePermissionChecking
 *   - list_directory           : organizations, departments, groups, users
 */
public class SettingsComposerTool extends UiComposerToolBase {

    // ── Identity ───────────────────────────────────────────────────────────────

    @Override
    public String getName() {
        return "SettingsComposerTool";
    }

    @Override
    public String getVersion() {
        // The version text comes from the AgentBuilder message bundle, not from a key of this
        // tool.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-cog\"></i>";
    }

    @Override
    public String getLabel() {
        // Message keys are built from getName(), so the label key is "SettingsComposerTool.label"
        // and the description key ends in ".desc"; renaming the tool changes both lookups.
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getInfoTemplate() {
        return "<div><dl><dt>Name</dt><dd>SettingsComposerTool</dd><dt>Description</dt><dd>Updates userview identity, URL slug, and user-facing messages</dd></dl></div>";
    }

    // ── Functions ──────────────────────────────────────────────────────────────

    @Override
    public Functions getFunctions() {
        // The functions are added in the order they are listed to the model; each block builds one
        // Function and adds it before the next block starts.
        Functions functions = new Functions();

        {
            Function f = new Function(
                    "update_userview_identity",
                    "Update the userview's name/title and URL slug (id). " +
                    "Use this when renaming the entire application or changing the URL path. " +
                    "Always set both name and id together to keep them in sync.");
            // Every parameter here passes true as the last argument, yet fnUpdateUserviewIdentity
            // accepts any one of the three and rejects only the case where all three are missing
            // or empty.
            f.addParameter("name",        Function.ParameterType.STRING,
                    "Display name of the userview shown in the browser title and header, e.g. 'HR Management Portal'. " +
                    "Plain text. Updates: userview.properties.name AND userview.setting.properties.userviewName.", true);
            f.addParameter("id",          Function.ParameterType.STRING,
                    "URL-safe slug used in the userview URL path, e.g. 'hr_portal'. " +
                    "Use only lowercase letters, numbers, and underscores. " +
                    "Updates: userview.properties.id AND userview.setting.properties.userviewId.", true);
            f.addParameter("description", Function.ParameterType.STRING,
                    "Short description of this userview's purpose, e.g. 'Human Resources management portal for employees and managers'. " +
                    "Updates: userview.setting.properties.userviewDescription.", true);
            functions.add(f);
        }

        {
            Function f = new Function(
                    "update_userview_messages",
                    "Update the welcome greeting, footer text, and logout button label displayed in the userview. " +
                    "Use this to personalise the user experience with custom messages. " +
                    "Supports Prinevik hash variables for dynamic content.");
            // The text is stored exactly as given; this tool does not expand the #...# hash
            // variables, so they are kept literally in userview.properties.welcomeMessage.
            f.addParameter("welcomeMessage", Function.ParameterType.STRING,
                    "Greeting text shown in the header area. " +
                    "Supports Prinevik hash variables for dynamic content, e.g. 'Welcome back, #currentUser.firstName#!' or " +
                    "'Good morning, #currentUser.firstName# — Today is #date.EEE, d MMM yyyy#'. " +
                    "Updates: userview.properties.welcomeMessage.", true);
            f.addParameter("footerMessage",  Function.ParameterType.STRING,
                    "Text displayed in the bottom footer bar, e.g. 'Powered by Acme Corp | \\u00a9 2025'. " +
                    "Plain text or simple HTML. Updates: userview.properties.footerMessage.", true);
            f.addParameter("logoutText",     Function.ParameterType.STRING,
                    "Label on the logout button, e.g. 'Sign Out' or 'Log Off'. " +
                    "Plain text, keep short. Default is 'Logout'. Updates: userview.properties.logoutText.", true);
            functions.add(f);
        }
        {
            Function f = new Function(
                    "set_userview_permission",
                    "Set or clear the userview access permission at the userview settings level. " +
                    "Use this to control who can access the entire userview. " +
                    "Permission object format: {\"className\":\"<PermissionClass>\",\"properties\":{...}}.");
            // The parameter is declared as STRING; fnSetUserviewPermission reads it back through
            // resolvePermissionObject, together with the permissionClass and permissionProperties
            // fallbacks declared below.
            f.addParameter("permission", Function.ParameterType.STRING,
                    "PREFERRED: full JSON permission object including className AND properties. " +
                    "Always use this parameter (not permissionClass/permissionProperties) so that the properties are saved correctly. " +
                    "Examples by type — " +
                    "LoggedInUserPermission: {\"className\":\"org.prinevik.apps.userview.lib.LoggedInUserPermission\",\"properties\":{}}; " +
                    "AdminUserviewPermission: {\"className\":\"org.prinevik.plugin.enterprise.AdminUserviewPermission\",\"properties\":{}}; " +
                    "AnonymousUserviewPermission: {\"className\":\"org.prinevik.plugin.enterprise.AnonymousUserviewPermission\",\"properties\":{}}; " +
                    "UserPermission: {\"className\":\"org.prinevik.apps.userview.lib.UserPermission\",\"properties\":{\"orgId\":\"\",\"allowedUsernames\":\"username1;username2\"}}; " +
                    "GroupPermission: {\"className\":\"org.prinevik.apps.userview.lib.GroupPermission\",\"properties\":{\"orgId\":\"\",\"allowedGroupIds\":\"group1;group2\"}}; " +
                    "DepartmentPermission: {\"className\":\"org.prinevik.apps.userview.lib.DepartmentPermission\",\"properties\":{\"orgId\":\"\",\"allowedDeptIds\":\"dept1;dept2\"}}; " +
                    "OrganizationPermission: {\"className\":\"org.prinevik.apps.userview.lib.OrganizationPermission\",\"properties\":{\"allowedOrgIds\":\"org1;org2\"}}. " +
                    "Multi-value properties use semicolon-separated strings (e.g. \"group1;group2\"). " +
                    "Required unless clear is true.", true);
            f.addParameter("permissionClass", Function.ParameterType.STRING,
                    "Fallback only — use permission parameter instead. " +
                    "Full className of the permission plugin.", true);
            f.addParameter("permissionProperties", Function.ParameterType.STRING,
                    "Fallback only — use permission parameter instead. " +
                    "JSON object of permission properties. Used only when permissionClass is provided.", true);
            f.addParameter("hideInAppCenter", Function.ParameterType.STRING,
                    "Set to 'true' to hide this userview in App Center, 'false' to show. " +
                    "Updates: userview.setting.properties.hideThisUserviewInAppCenter.", true);
            f.addParameter("tempDisablePermissionChecking", Function.ParameterType.STRING,
                    "Set to 'true' to temporarily disable permission checking (advanced), " +
                    "'false' to enable. Updates: userview.setting.properties.tempDisablePermissionChecking.", true);
            f.addParameter("clear",  Function.ParameterType.STRING,
                    "Set to 'true' to remove the permission object entirely.", true);
            functions.add(f);
        }

        {
            Function f = new Function(
                    "list_directory",
                    "Look up organizations, departments, groups, or users from Prinevik's directory. " +
                    "Call this BEFORE setting a DepartmentPermission, GroupPermission, UserPermission, or " +
                    "OrganizationPermission to discover the correct IDs/usernames to put in the permission properties.");
            // "type" is the only parameter here added without the trailing flag; fnListDirectory
            // trims and lower-cases it before matching.
            f.addParameter("type", Function.ParameterType.STRING,
                    "What to list. One of: organizations | departments | groups | users. " +
                    "For departments/groups/users, also provide orgId to filter by organization.");
            // An empty or blank orgId becomes null in fnListDirectory before it is passed to the
            // directory queries; the organizations listing ignores it.
            f.addParameter("orgId", Function.ParameterType.STRING,
                    "Organization ID to filter departments, groups, or users. " +
                    "Leave empty to list across all organizations. " +
                    "Obtain org IDs first by calling with type=organizations.", true);
            functions.add(f);
        }

        return functions;
    }

    // ── Execute ────────────────────────────────────────────────────────────────

    @Override
    protected String executeFunction(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // The function name picks the branch, and the arguments object is handed unchanged to the
        // chosen fn* method.
        String functionName = call.getName();
        JSONObject arguments = call.getArguments();

        LogUtil.debug(getClass().getName(), "[LLM→TOOL] function=" + functionName + " args=" + arguments);

        try {
            String result;
            switch (functionName) {
                case "update_userview_identity":
                    result = fnUpdateUserviewIdentity(arguments); break;
                case "update_userview_messages":
                    result = fnUpdateUserviewMessages(arguments); break;
                case "set_userview_permission":
                    result = fnSetUserviewPermission(arguments); break;
                case "list_directory":
                    result = fnListDirectory(arguments); break;
                default:
                    // An unknown name gives an error result string instead of an exception, so the
                    // model can recover from it within the same run.
                    result = createErrorResult("Unknown function: " + functionName); break;
            }
            LogUtil.debug(getClass().getName(), "[TOOL→LLM] function=" + functionName + " result=" + result);
            return result;
        } catch (Exception e) {
            // The stack trace is only logged here; the AgentException that reaches the caller
            // carries just the message text.
            LogUtil.error(getClass().getName(), e, "Error in SettingsComposerTool." + functionName);
            throw new AgentException("SettingsComposerTool error: " + e.getMessage());
        }
    }

    // ── Function implementations ───────────────────────────────────────────────

    private String fnUpdateUserviewIdentity(JSONObject args) {
        // Sets the display name and URL slug, each in two places, plus the description. Only
        // non-empty values are written, so giving only an id changes properties.id and
        // setting.properties.userviewId and leaves the name as it was.
        LogUtil.debug(getClass().getName(), "[fnUpdateUserviewIdentity] args=" + args);
        JSONObject userview = requireUserview();

        // optString with a "" default makes a missing key and an empty value behave the same: both
        // are skipped.
        String name        = args.optString("name",        "");
        String id          = args.optString("id",          "");
        String description = args.optString("description", "");

        // This check runs after requireUserview, so an empty call still fetches the userview but
        // never persists it.
        if (name.isEmpty() && id.isEmpty() && description.isEmpty()) {
            return createErrorResult("At least one of name, id, or description is required.");
        }

        // userview.properties.name and .id
        JSONObject uvProps = userview.optJSONObject("properties");
        // A missing properties map is created and attached before any put, so the writes below
        // always land inside the userview object that is later persisted.
        if (uvProps == null) { uvProps = new JSONObject(); userview.put("properties", uvProps); }
        // The name is mirrored: for example, name "HR Portal" goes to properties.name here and to
        // setting.properties.userviewName below. The description is written only to setting.
        if (!name.isEmpty()) uvProps.put("name", name);
        if (!id.isEmpty())   uvProps.put("id",   id);

        // setting.properties.userviewName, userviewId, userviewDescription
        JSONObject setting = userview.optJSONObject("setting");
        if (setting == null) { setting = new JSONObject(); userview.put("setting", setting); }
        JSONObject sProps = setting.optJSONObject("properties");
        if (sProps == null) { sProps = new JSONObject(); setting.put("properties", sProps); }
        if (!name.isEmpty())        sProps.put("userviewName",        name);
        if (!id.isEmpty())          sProps.put("userviewId",          id);
        if (!description.isEmpty()) sProps.put("userviewDescription", description);

        // Persisting once, after every field is set, saves the top-level values and the setting
        // values together.
        persistUserview(userview);
        return createSuccessResult("Userview identity updated.", userview);
    }

    private String fnUpdateUserviewMessages(JSONObject args) {
        // Writes the welcome, footer and logout texts into userview.properties, following the same
        // "skip when empty" rule as the identity update.
        LogUtil.debug(getClass().getName(), "[fnUpdateUserviewMessages] args=" + args);
        JSONObject userview = requireUserview();

        String welcomeMessage = args.optString("welcomeMessage", "");
        String footerMessage  = args.optString("footerMessage",  "");
        String logoutText     = args.optString("logoutText",     "");

        if (welcomeMessage.isEmpty() && footerMessage.isEmpty() && logoutText.isEmpty()) {
            return createErrorResult("At least one of welcomeMessage, footerMessage, or logoutText is required.");
        }

        JSONObject uvProps = userview.optJSONObject("properties");
        if (uvProps == null) { uvProps = new JSONObject(); userview.put("properties", uvProps); }

        // Because an empty value means "leave unchanged", this function cannot clear an existing
        // message.
        if (!welcomeMessage.isEmpty()) uvProps.put("welcomeMessage", welcomeMessage);
        if (!footerMessage.isEmpty())  uvProps.put("footerMessage",  footerMessage);
        if (!logoutText.isEmpty())     uvProps.put("logoutText",      logoutText);

        persistUserview(userview);
        return createSuccessResult("Userview messages updated.", userview);
    }

    private String fnListDirectory(JSONObject args) {
        // Reads the directory and never touches the userview. Any failure inside the try, such as
        // a missing bean, comes back as an error result instead of reaching the catch in
        // executeFunction.
        LogUtil.debug(getClass().getName(), "[fnListDirectory] args=" + args);

        // Trimming and lower-casing let " Groups " match "groups"; the response echoes this
        // normalized type.
        String type  = args.optString("type",  "").trim().toLowerCase();
        String orgId = args.optString("orgId", "").trim();
        // A blank orgId becomes null so that no organization filter is passed to the directory
        // manager.
        if (orgId.isEmpty()) orgId = null;

        try {
            ExtDirectoryManager dm = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
            JSONArray result = new JSONArray();

            switch (type) {
                case "organizations": {
                    // Organizations are listed with a null filter and sorted by name; orgId plays
                    // no part in this branch.
                    Collection<Organization> list = dm.getOrganizationsByFilter(null, "name", false, null, null);
                    for (Organization o : list) {
                        JSONObject item = new JSONObject();
                        item.put("id",   o.getId());
                        item.put("name", o.getName());
                        result.put(item);
                    }
                    break;
                }
                case "departments": {
                    Collection<Department> list = dm.getDepartmentsByOrganizationId(null, orgId, "name", false, null, null);
                    for (Department d : list) {
                        JSONObject item = new JSONObject();
                        item.put("id",   d.getId());
                        // The name is prefixed with the tree structure and a space when that is
                        // non-null: tree "01.02" with name "Sales" gives "01.02 Sales", and a null
                        // tree gives just "Sales".
                        item.put("name", (d.getTreeStructure() != null ? d.getTreeStructure() + " " : "") + d.getName());
                        result.put(item);
                    }
                    break;
                }
                case "groups": {
                    Collection<Group> list = dm.getGroupsByOrganizationId(null, orgId, "name", false, null, null);
                    for (Group g : list) {
                        JSONObject item = new JSONObject();
                        item.put("id",   g.getId());
                        item.put("name", g.getName());
                        result.put(item);
                    }
                    break;
                }
                case "users": {
                    Collection<User> list = dm.getUsers(null, orgId, null, null, null, null, null, "firstName", false, null, null);
                    for (User u : list) {
                        JSONObject item = new JSONObject();
                        // Users are keyed by username, not by id, because UserPermission's
                        // allowedUsernames expects usernames.
                        item.put("username", u.getUsername());
                        // Each null name part becomes "" and the result is trimmed: first "Ana"
                        // with a null last name gives "Ana", and two null parts give "".
                        item.put("name",     ((u.getFirstName() != null ? u.getFirstName() : "") + " " + (u.getLastName() != null ? u.getLastName() : "")).trim());
                        result.put(item);
                    }
                    break;
                }
                default:
                    // This early return happens inside the try, so no directory query runs for an
                    // unrecognized type.
                    return createErrorResult("type must be one of: organizations | departments | groups | users");
            }

            JSONObject response = new JSONObject();
            response.put("type", type);
            response.put("items", result);
            // The raw JSON is returned here, not passed through createSuccessResult, so its shape
            // differs from the results of the edit functions.
            return response.toString();

        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "fnListDirectory error");
            return createErrorResult("Failed to list directory: " + e.getMessage());
        }
    }


    private String fnSetUserviewPermission(JSONObject args) {
        // Either removes setting.properties.permission or replaces it with a resolved permission
        // object. After that it applies the two optional flags and persists, all in one call.
        LogUtil.debug(getClass().getName(), "[fnSetUserviewPermission] args=" + args);
        JSONObject userview = requireUserview();

        // Ensure settings container
        JSONObject setting = userview.optJSONObject("setting");
        // The setting containers are created before the clear branch, so even a clear on a
        // userview without settings leaves empty setting and properties maps that are then
        // persisted.
        if (setting == null) { setting = new JSONObject(); userview.put("setting", setting); }
        JSONObject sProps = setting.optJSONObject("properties");
        if (sProps == null) { sProps = new JSONObject(); setting.put("properties", sProps); }

        String clear = args.optString("clear", "").trim();
        // Only "true", in any letter case, clears; values such as "yes" or "1" fall through to the
        // set branch.
        boolean clearPermission = "true".equalsIgnoreCase(clear);

        if (clearPermission) {
            // Clearing skips permission resolution, but the hideInAppCenter and
            // tempDisablePermissionChecking updates below are still applied.
            sProps.remove("permission");
        } else {
            JSONObject permission = resolvePermissionObject(args, "permission", "permissionClass", "permissionProperties");
            // A null permission or a blank className returns an error before anything is changed
            // or persisted.
            if (permission == null || permission.optString("className", "").trim().isEmpty()) {
                return createErrorResult("permission or permissionClass is required.");
            }

            // Guard: return the refusal if the plugin check fails
            String refused = checkPlugin(permission);
            // A non-null string from checkPlugin is returned as the tool result, and the userview
            // is left unsaved.
            if (refused != null) return refused;

            sProps.put("permission", permission);
        }

        // Optional: hideInAppCenter
        if (args.has("hideInAppCenter")) {
            // The key is applied whenever it is present, and its string is stored as given, so
            // "TRUE" stays "TRUE" and an empty value writes "".
            sProps.put("hideThisUserviewInAppCenter", args.optString("hideInAppCenter", ""));
        }

        // Optional: tempDisablePermissionChecking
        if (args.has("tempDisablePermissionChecking")) {
            sProps.put("tempDisablePermissionChecking", args.optString("tempDisablePermissionChecking", ""));
        }

        // Persisting only happens after the permission and both flags have been applied, so one
        // save covers all of them.
        persistUserview(userview);
        return createSuccessResult("Userview permission updated.", userview);
    }

}
