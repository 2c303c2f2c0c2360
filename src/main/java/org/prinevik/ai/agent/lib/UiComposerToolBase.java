/*
 * Supplies the common machinery for agent tools that edit a userview held as a JSON tree:
 * per-thread holders, tree search and removal, path resolution, argument parsing, and builders
 * that emit component JSON with fixed default properties. execute hands the subclass's
 * executeFunction to ComposerPluginPolicy.guardToolCall, along with the ERROR_HOLDER setter and
 * the userview and result holders. Inside executeFunction a subclass can get the thread's tree
 * from requireUserview, find targets with findById, findPageById or resolveArrayPath, and insert
 * objects made by the build methods. It then ends with createSuccessResult or createErrorResult,
 * which store the userview or the message per thread. Tool calls on one thread that use
 * requireUserview therefore edit the same JSONObject until something replaces it.
 */
package org.prinevik.ai.agent.lib;

import java.util.UUID;

import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base class for all UI Composer agent tools.
 * Contains shared state, infrastructure methods, and builder helpers.
 */
public abstract class UiComposerToolBase extends AgentToolAbstract {

    // ── Thread-local state ──
    public static final ThreadLocal<JSONObject> CURRENT_USERVIEW = new ThreadLocal<>();
    /**
     * Holds the userview passed to the last createSuccessResult on this thread. execute also hands
     * this holder, together with CURRENT_USERVIEW, to guardToolCall.
     */
    public static final ThreadLocal<JSONObject> RESULT_HOLDER = new ThreadLocal<>();
    /**
     * Holds the message of the last createErrorResult on this thread, and a later error overwrites
     * it. Its setter is the error sink that execute gives to guardToolCall.
     */
    public static final ThreadLocal<String> ERROR_HOLDER = new ThreadLocal<>();
    public static final ThreadLocal<String> SELECTED_ELEMENT_ID = new ThreadLocal<>();
    public static final ThreadLocal<JSONObject> APP_CONTEXT = new ThreadLocal<>();
    public static final ThreadLocal<JSONObject> PALETTE_ELEMENTS = new ThreadLocal<>();

    // ── Userview className constants ──
    protected static final String CN_USERVIEW = "org.prinevik.apps.userview.model.Userview";
    protected static final String CN_CATEGORY = "org.prinevik.apps.userview.model.UserviewCategory";

    /**
     * Menu classNames, each written as the className of an object returned by a build method
     * below; for example, buildCrudComponent writes CN_CRUD.
     */
    protected static final String CN_CRUD = "org.prinevik.plugin.enterprise.CrudMenu";
    protected static final String CN_DATALIST_MENU = "org.prinevik.apps.userview.lib.DataListMenu";
    protected static final String CN_FORM_MENU = "org.prinevik.apps.userview.lib.FormMenu";
    /**
     * Written by buildListInboxComponent, which takes a datalist. buildInboxComponent writes
     * CN_INBOX_MENU instead, a different class.
     */
    protected static final String CN_INBOX = "org.prinevik.plugin.enterprise.DataListInboxMenu";
    protected static final String CN_RUN_PROCESS = "org.prinevik.apps.userview.lib.RunProcess";
    protected static final String CN_PROCESS_LIST = "org.prinevik.process.ProcessListMenu";
    protected static final String CN_CALENDAR = "org.prinevik.plugin.enterprise.CalendarMenu";
    protected static final String CN_DASHBOARD = "org.prinevik.plugin.enterprise.DashboardMenu";
    protected static final String CN_HTML_PAGE = "org.prinevik.apps.userview.lib.HtmlPage";
    protected static final String CN_LINK_MENU = "org.prinevik.apps.userview.lib.Link";

    protected static final String CN_UNIVERSAL_INBOX = "org.prinevik.plugin.enterprise.UniversalInboxMenu";
    protected static final String CN_USER_PROFILE = "org.prinevik.plugin.enterprise.UserProfileMenu";

    protected static final String CN_CSV_IMPORT = "org.prinevik.plugin.enterprise.CsvImportMenu";

    protected static final String CN_INBOX_MENU = "org.prinevik.apps.userview.lib.InboxMenu";
    protected static final String CN_JASPER_REPORTS = "org.prinevik.plugin.enterprise.JasperReportsMenu";

    // Admin menus
    protected static final String CN_API_KEY = "org.prinevik.api.lib.ApiKeyMenu";
    protected static final String CN_PERMISSION = "org.prinevik.plugin.enterprise.PermissionMenu";
    protected static final String CN_PROCESS_STATUS = "org.prinevik.plugin.enterprise.ProcessStatusMenu";
    protected static final String CN_REPORT = "org.prinevik.rbuilder.lib.ReportUserviewMenu";
    protected static final String CN_SLA_REPORT = "org.prinevik.plugin.enterprise.SlaReportMenu";
    protected static final String CN_TASK_DELEGATION = "org.prinevik.plugin.enterprise.TaskDelegationMenu";

    /**
     * Row container written by wrapInColumnsRow and buildColumnsRow. Its children are CN_COLUMN
     * objects.
     */
    protected static final String CN_COLUMNS = "org.prinevik.apps.userview.lib.component.ColumnsComponent";

    // ── Component className constants ──
    protected static final String CN_COLUMN = "org.prinevik.apps.userview.lib.component.ColumnComponent";
    protected static final String CN_TILE = "org.prinevik.plugin.enterprise.InformationTileComponent";
    /**
     * Written as the className of the chart object from buildChart, although it sits among the
     * component names.
     */
    protected static final String CN_CHART = "org.prinevik.plugin.enterprise.SqlChartMenu";
    protected static final String CN_HEADING = "org.prinevik.apps.userview.lib.component.HeadingComponent";
    protected static final String CN_PARAGRAPH = "org.prinevik.apps.userview.lib.component.ParagraphComponent";
    protected static final String CN_LABEL_COMP = "org.prinevik.apps.userview.lib.component.LabelComponent";
    protected static final String CN_BUTTON = "org.prinevik.apps.userview.lib.component.ButtonComponent";
    protected static final String CN_IMAGE = "org.prinevik.apps.userview.lib.component.ImageComponent";
    protected static final String CN_HTML_CODE = "org.prinevik.plugin.enterprise.HtmlCodeComponent";
    protected static final String CN_CONTAINER = "org.prinevik.apps.userview.lib.component.ContainerComponent";
    protected static final String CN_ACCORDION = "org.prinevik.apps.userview.lib.component.AccordionComponent";

    /**
     * className of each panel child made by buildAccordionComponent, one per panel definition.
     */
    protected static final String CN_ACCORDION_CHILD = "org.prinevik.apps.userview.lib.component.AccordionChildComponent";

    protected static final String CN_QUICK_NAV = "org.prinevik.plugin.enterprise.QuickNavigation";

    // Separator and script components
    protected static final String CN_HR = "org.prinevik.apps.userview.lib.component.HorizontalRuleComponent";
    protected static final String CN_SCRIPT = "org.prinevik.apps.userview.lib.component.ScriptComponent";


    // ── Binder className constants ──
    protected static final String CN_BINDER = "org.prinevik.plugin.enterprise.AdvancedFormRowDataListBinder";
    protected static final String CN_CAL_BINDER = "org.prinevik.apps.userview.lib.DataListMenuBinder";

    // ══════════════════════════════════════════════════════════════
    //  AGENT TOOL CONTRACT
    // ══════════════════════════════════════════════════════════════

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // Runs the subclass body through the policy guard. The error setter and both thread-local
        // holders are passed along, so the guard can reach this thread's error, userview and
        // result state. What the guard does with them is decided inside ComposerPluginPolicy.
        return ComposerPluginPolicy.guardToolCall(
                () -> executeFunction(llm, config, call),
                ERROR_HOLDER::set,
                CURRENT_USERVIEW,
                RESULT_HOLDER);
    }

    /**
     * Implemented by each tool with its actual work. execute reaches it only through the policy
     * guard, so it sees any thread-local state left by earlier calls on the same thread.
     */
    protected abstract String executeFunction(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException;

    /**
     * Plugin-safety guard for a single element, permission block or menu entry.
     *
     * Behavior:
     * - If componentOrPermission is null, returns null.
     * - If ComposerPluginPolicy refuses its className, returns
     * createErrorResult with the policy reason.
     * - Otherwise returns null.
     */
    protected String checkPlugin(JSONObject componentOrPermission) {
        // A missing className is passed to the policy as an empty string, so the element is still
        // checked rather than skipped. A null reply from checkPluginClass means the class is
        // allowed.
        String response = componentOrPermission != null
                ? ComposerPluginPolicy.checkPluginClass(componentOrPermission.optString("className", ""))
                : null;
        // A refusal goes through createErrorResult, so besides building the error JSON it also
        // stores the reason in ERROR_HOLDER. A non-null return is ready to be returned as the tool
        // result.
        return response != null ? createErrorResult(response) : null;
    }
    // ══════════════════════════════════════════════════════════════
    //  INFRASTRUCTURE
    // ══════════════════════════════════════════════════════════════

    /**
     * Returns the userview from ThreadLocal, parsing it from the currentUserview
     * property or creating a fresh skeleton if neither is available.
     * Tools are chainable: one execution stores the userview in the ThreadLocal,
     * the next one modifies the same object.
     */
    protected JSONObject requireUserview() {
        // Fast path: ThreadLocal already has the userview (chain)
        JSONObject fromThreadLocal = CURRENT_USERVIEW.get();
        // A userview left by an earlier call on this thread wins over the currentUserview
        // property, so edits made by one tool are seen by the next.
        if (fromThreadLocal != null) {
            // An object without className, or with at most one key, is treated as unfilled and
            // topped up in place, and keys already present are kept. For example, {} becomes
            // {className, setting:{}, categories:[]}, and {categories:[...]} keeps its categories
            // and gains className and setting. An object with className plus any other key is
            // returned untouched.
            if (!fromThreadLocal.has("className") || fromThreadLocal.length() <= 1) {
                fromThreadLocal.put("className", CN_USERVIEW);
                if (!fromThreadLocal.has("setting"))
                    fromThreadLocal.put("setting", new JSONObject());
                if (!fromThreadLocal.has("categories"))
                    fromThreadLocal.put("categories", new JSONArray());
            }
            return fromThreadLocal;
        }

        // Parse from module property (full userviewJson provided by caller)
        String raw = (String) getProperty("currentUserview");
        // The property value is cast to String and read only when this thread holds no userview
        // yet. Null or empty text skips straight to the skeleton.
        if (raw != null && !raw.isEmpty()) {
            try {
                JSONObject uv = new JSONObject(raw);
                // Storing the parsed object makes later calls on this thread take the fast path
                // and share this instance.
                CURRENT_USERVIEW.set(uv);
                return uv;
            } catch (JSONException e) {
                // On malformed JSON the error is logged and the method falls through to a fresh
                // skeleton, so the caller gets an empty userview instead of an exception.
                LogUtil.error(getClass().getName(), e, "Failed to parse currentUserview");
            }
        }

        // Fallback: create a fresh skeleton from scratch
        JSONObject skeleton = new JSONObject();
        // The skeleton carries the same three keys that the fast path tops up: className, an empty
        // setting object and an empty categories array.
        skeleton.put("className", CN_USERVIEW);
        skeleton.put("setting", new JSONObject());
        skeleton.put("categories", new JSONArray());
        // Storing the skeleton makes the next call return this same object rather than build
        // another.
        CURRENT_USERVIEW.set(skeleton);
        return skeleton;
    }

    /**
     * Updates the ThreadLocal userview reference.
     */
    protected void persistUserview(JSONObject userview) {
        // Needed only when a tool swaps in a different JSONObject. Edits made on the object from
        // requireUserview are already visible through the holder.
        CURRENT_USERVIEW.set(userview);
    }

    /**
     * Records the userview in RESULT_HOLDER and returns {status:"ok", message}. The success shape
     * uses a status key, while createErrorResult uses success:false and error, so anything reading
     * tool output has to look for both.
     */
    protected String createSuccessResult(String message, JSONObject userview) {
        RESULT_HOLDER.set(userview);
        JSONObject result = new JSONObject();
        result.put("status", "ok");
        result.put("message", message);
        return result.toString();
    }

    /**
     * Logs at debug level, stores the message in ERROR_HOLDER (replacing any earlier one on this
     * thread) and returns {success:false, error:message}.
     */
    protected String createErrorResult(String message) {
        LogUtil.debug(getClass().getName(), "[error] " + message);
        ERROR_HOLDER.set(message);
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("error", message);
        return result.toString();
    }

    /**
     * Recursively search the userview tree for an element with properties.id ==
     * id.
     * Searches: categories, menus, elements, accordion children and referencePage.
     */
    protected JSONObject findById(JSONObject node, String id) {
        // Depth-first, pre-order search. The node itself is checked first, so the root can match;
        // then each child array in the listed order; then referencePage. The first match is
        // returned.
        if (node == null || id == null) return null;

        // Check if this node matches
        JSONObject props = node.optJSONObject("properties");
        if (props != null && id.equals(props.optString("id"))) {
            return node;
        }

        // Search in known child arrays
        for (String key : new String[]{"categories", "menus", "elements", "accordionChilds"}) {
            // accordionChilds is searched as well as elements. Panels built by
            // buildAccordionComponent sit under elements, so they are found either way.
            JSONArray arr = node.optJSONArray(key);
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    // Entries that are not objects come back from optJSONObject as null and stop
                    // at the null guard above, returning null.
                    JSONObject found = findById(arr.optJSONObject(i), id);
                    if (found != null) return found;
                }
            }
        }

        // Search in referencePage elements
        JSONObject refPage = node.optJSONObject("referencePage");
        // A page's components live under referencePage.elements, so a component id can be found
        // when starting from the root or from a category.
        if (refPage != null) {
            JSONObject found = findById(refPage, id);
            if (found != null) return found;
        }

        return null;
    }

    /**
     * Removes an element by id from the userview tree (recursive).
     */
    protected boolean removeById(JSONObject node, String id) {
        // Removes only a descendant of node, never node itself, so calling it with the userview's
        // own id returns false. Only the first match in pre-order is removed, and later duplicates
        // stay.
        if (node == null || id == null) return false;

        // Search and REMOVE in known child arrays
        for (String key : new String[]{"categories", "menus", "elements", "accordionChilds"}) {
            JSONArray arr = node.optJSONArray(key);
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject child = arr.optJSONObject(i);
                    if (child == null) continue;
                    JSONObject childProps = child.optJSONObject("properties");
                    if (childProps != null && id.equals(childProps.optString("id"))) {
                        // Returning right after the removal means the shifted indexes of the
                        // remaining entries are never read by this loop.
                        arr.remove(i);
                        return true;
                    }
                    // Descending into a child before moving to its next sibling gives the same
                    // visiting order as findById, so both methods agree on which of two duplicate
                    // ids comes first.
                    if (removeById(child, id)) return true;
                }
            }
        }

        // Search in referencePage
        JSONObject refPage = node.optJSONObject("referencePage");
        // Checked after the child arrays, in the same order findById uses.
        if (refPage != null && removeById(refPage, id)) return true;

        return false;
    }

    /**
     * Looks only at top-level categories, not at anything nested. categoryId must be non-null
     * because equals is called on it, and categories lacking properties are skipped.
     */
    protected JSONObject findCategoryById(JSONObject userview, String categoryId) {
        JSONArray categories = userview.optJSONArray("categories");
        if (categories == null) return null;
        for (int i = 0; i < categories.length(); i++) {
            JSONObject cat = categories.optJSONObject(i);
            if (cat == null) continue;
            JSONObject props = cat.optJSONObject("properties");
            if (props != null && categoryId.equals(props.optString("id"))) {
                return cat;
            }
        }
        return null;
    }

    /** Walks categories → menus to locate a page by id. */
    protected JSONObject findPageById(JSONObject userview, String pageId) {
        // Only menus directly under a category count as pages, so an id inside a referencePage
        // will not match here, unlike findById. pageId must be non-null, and the first match in
        // category order wins.
        JSONArray categories = userview.optJSONArray("categories");
        if (categories == null) return null;
        for (int i = 0; i < categories.length(); i++) {
            JSONObject cat = categories.optJSONObject(i);
            if (cat == null) continue;
            JSONArray menus = cat.optJSONArray("menus");
            if (menus == null) continue;
            for (int j = 0; j < menus.length(); j++) {
                JSONObject menu = menus.optJSONObject(j);
                if (menu == null) continue;
                JSONObject props = menu.optJSONObject("properties");
                if (props != null && pageId.equals(props.optString("id"))) {
                    return menu;
                }
            }
        }
        return null;
    }

    /** Diagnostic: returns a JSON-array-like string of all menu ids + classNames in the userview. */
    protected String listAllMenuIds(JSONObject userview) {
        // Builds text for messages, not parseable JSON; an empty userview gives "[]".
        StringBuilder sb = new StringBuilder("[");
        JSONArray categories = userview.optJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject cat = categories.optJSONObject(i);
                if (cat == null) continue;
                JSONArray menus = cat.optJSONArray("menus");
                if (menus == null) continue;
                for (int j = 0; j < menus.length(); j++) {
                    JSONObject menu = menus.optJSONObject(j);
                    if (menu == null) continue;
                    JSONObject props = menu.optJSONObject("properties");
                    if (props == null) continue;
                    // "[" is already in the buffer, so a length above 1 means an entry was written
                    // and a separator is due. Ids are not quoted, so the text only resembles an
                    // array, e.g. [home(org.prinevik.apps.userview.lib.FormMenu), list(?)]. Menus
                    // without properties are left out.
                    if (sb.length() > 1) sb.append(", ");
                    sb.append(props.optString("id", "?"))
                      .append("(").append(menu.optString("className", "?")).append(")");
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /** Diagnostic: returns a JSON-array-like string of all category ids. */
    protected String listAllCategoryIds(JSONObject userview) {
        // Same layout as listAllMenuIds but without classNames. Categories without properties are
        // left out, and those without an id show "?", giving for example [main, ?, admin].
        StringBuilder sb = new StringBuilder("[");
        JSONArray categories = userview.optJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject cat = categories.optJSONObject(i);
                if (cat == null) continue;
                JSONObject props = cat.optJSONObject("properties");
                if (props != null) {
                    if (sb.length() > 1) sb.append(", ");
                    sb.append(props.optString("id", "?"));
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Appends a component to a page's referencePage.elements array.
     */
    protected void appendToPage(JSONObject page, JSONObject component) {
        // The referencePage is created on first use, so a menu built without one can still receive
        // components.
        JSONObject refPage = page.optJSONObject("referencePage");
        if (refPage == null) {
            JSONObject pageProps = page.optJSONObject("properties");
            // A page without properties or id gives an empty pageId, which makes the referencePage
            // id below use a random suffix.
            String pageId = (pageProps != null) ? pageProps.optString("id", "") : "";
            refPage = new JSONObject();
            refPage.put("className", "org.prinevik.apps.userview.model.UserviewPage");
            JSONObject refPageProps = new JSONObject();
            // The page id links the two objects: a page with id "home" gets a referencePage with
            // id "up-home". Without a page id a random UUID is used, so each creation gives a
            // different id.
            refPageProps.put("id", "up-" + (pageId.isEmpty() ? UUID.randomUUID().toString() : pageId));
            refPage.put("properties", refPageProps);
            JSONArray freshElements = new JSONArray();
            JSONObject menuComponentPlaceholder = new JSONObject();
            menuComponentPlaceholder.put("className", "menu-component");
            // A fresh referencePage starts with one element whose className is "menu-component",
            // so components appended later come after it.
            freshElements.put(menuComponentPlaceholder);
            refPage.put("elements", freshElements);
            page.put("referencePage", refPage);
        }

        JSONArray elements = refPage.optJSONArray("elements");
        // An existing referencePage that lacks elements gets an empty array, without the
        // "menu-component" entry added above.
        if (elements == null) {
            elements = new JSONArray();
            refPage.put("elements", elements);
        }
        // Appends at the end with no duplicate-id check, so appending the same id twice gives two
        // entries.
        elements.put(component);
    }

    /**
     * Wraps a component in ColumnsComponent > ColumnComponent.
     */
    protected JSONObject wrapInColumnsRow(JSONObject component, String colClass) {
        // The row id is a fresh random UUID on every call.
        String rowId = UUID.randomUUID().toString();

        // Build ColumnComponent
        JSONObject column = new JSONObject();
        // The single ColumnComponent gets empty properties and the component as its only element,
        // the same shape buildColumnWrapper produces.
        column.put("className", CN_COLUMN);
        column.put("properties", new JSONObject());
        JSONArray colElements = new JSONArray();
        colElements.put(component);
        column.put("elements", colElements);

        // Build ColumnsComponent
        JSONObject row = new JSONObject();
        row.put("className", CN_COLUMNS);
        JSONObject rowProps = new JSONObject();
        rowProps.put("id", rowId);
        rowProps.put("customId", "");
        // Gutter, mobile stacking and the empty event list are the same defaults that
        // buildColumnsRow writes.
        rowProps.put("gutter", "5px");
        rowProps.put("css-mobile-stack-columns", "true");
        rowProps.put("attr-data-events-listening", new JSONArray());
        // Columns metadata — one definition per column
        JSONArray colDefs = new JSONArray();
        JSONObject colDef = new JSONObject();
        colDef.put("style-max-width", "");
        colDefs.put(colDef);
        rowProps.put("columns", colDefs);
        row.put("properties", rowProps);
        JSONArray elements = new JSONArray();
        elements.put(column);
        row.put("elements", elements);

        return row;
    }

    /**
     * Builds a bare ColumnsComponent wrapper (no children yet).
     * Child columns are added later via addChildColumnToRow.
     */
    protected JSONObject buildColumnsRow() {
        // Same properties as wrapInColumnsRow, but elements starts empty while columns already
        // holds one definition. addChildColumnToRow relies on that by adding no definition for the
        // first child.
        String rowId = UUID.randomUUID().toString();
        // Build ColumnsComponent with empty elements
        JSONObject row = new JSONObject();
        row.put("className", CN_COLUMNS);
        JSONObject rowProps = new JSONObject();
        rowProps.put("id", rowId);
        rowProps.put("customId", "");
        rowProps.put("gutter", "5px");
        rowProps.put("css-mobile-stack-columns", "true");
        rowProps.put("attr-data-events-listening", new JSONArray());
        // One column definition up front for the first child
        JSONArray colDefs = new JSONArray();
        JSONObject colDef = new JSONObject();
        colDef.put("style-max-width", "");
        colDefs.put(colDef);
        rowProps.put("columns", colDefs);
        row.put("properties", rowProps);
        row.put("elements", new JSONArray());
        return row;
    }

    /**
     * Adds a child ColumnComponent to an existing ColumnsComponent row.
     * Appends to the row's elements array and adds a matching column definition.
     */
    protected void addChildColumnToRow(JSONObject row, JSONObject component) {
        // The component is wrapped in its own ColumnComponent before insertion, so the row's
        // elements are always columns, not bare components.
        JSONObject col = buildColumnWrapper(component);
        // Add to row's elements
        JSONArray elements = row.optJSONArray("elements");
        // A row missing elements gets a new array, so the method still works on a row not made by
        // buildColumnsRow.
        if (elements == null) {
            elements = new JSONArray();
            row.put("elements", elements);
        }
        // Add column definition to properties.columns
        JSONObject rowProps = row.optJSONObject("properties");
        // Definitions stay in step with children for a row from buildColumnsRow. Start with 1
        // definition and 0 elements. Adding A sees 0 elements, adds no definition, and leaves 1
        // element. Adding B sees 1 element, adds a definition, and leaves 2 and 2. A row without
        // properties gets its column but no definition.
        if (rowProps != null) {
            JSONArray colDefs = rowProps.optJSONArray("columns");
            if (colDefs == null) {
                colDefs = new JSONArray();
                rowProps.put("columns", colDefs);
            }
            // Only add column def if this is NOT the first child
            if (elements.length() > 0) {
                JSONObject colDef = new JSONObject();
                colDef.put("style-max-width", "");
                colDefs.put(colDef);
            }
        }
        // Appended last, so the length test above still sees the count from before this child.
        elements.put(col);
    }

    /** Builds a ColumnComponent wrapper containing the given component. */
    protected JSONObject buildColumnWrapper(JSONObject component) {
        // Empty properties and one element; wrapInColumnsRow builds its column inline in this same
        // shape.
        JSONObject col = new JSONObject();
        col.put("className", CN_COLUMN);
        col.put("properties", new JSONObject());
        JSONArray colEls = new JSONArray();
        colEls.put(component);
        col.put("elements", colEls);
        return col;
    }

    /**
     * Builds a Prinevik datalist hash variable for inline display.
     * These are resolved by Prinevik at runtime, not hardcoded values.
     */
    protected String buildHashVariable(String aggrType, String formId, String field) {
        // Switching on a String requires aggrType to be non-null. For example, ("sum", "orders",
        // "amount") gives "#datalist.col.sum.orders.amount?decimal(2)#". "size" ignores field, and
        // every other value, such as "count", falls to the total form "#datalist.total.orders#".
        switch (aggrType) {
            case "sum":
                return "#datalist.col.sum." + formId + "." + field + "?decimal(2)#";
            case "avg":
                return "#datalist.col.avg." + formId + "." + field + "?decimal(2)#";
            case "size":
                return "#datalist.size." + formId + "#";
            default:
                return "#datalist.total." + formId + "#";
        }
    }

    /**
     * Returns the default tile template for KPI/information tiles.
     * Card design with icon circle, title, and large value.
     */
    protected String buildTileTemplate() {
        // Takes no arguments and returns the same markup on every call. {{color}} appears twice,
        // in the top strip and the icon circle, and {{title}}, {{icon}} and {{value}} once each,
        // left for the tile to fill. The hover lift is done with inline onmouseover and onmouseout
        // handlers.
        return "<div class='card h-100 shadow-sm' style='width:100%; height:100%; min-height:220px; "
                + "border-radius:15px; background:#fff; border:none; transition:all 0.3s ease; overflow:hidden; "
                + "position:relative;' "
                + "onmouseover='this.style.transform=\"translateY(-4px)\"; this.style.boxShadow=\"0 8px 16px rgba(0,0,0,0.1)\";' "
                + "onmouseout='this.style.transform=\"translateY(0)\"; this.style.boxShadow=\"0 2px 4px rgba(0,0,0,0.1)\";'>"
                + "<div style='position:absolute; top:0; left:0; right:0; height:4px; background:{{color}};'></div>"
                + "<div style='padding:24px; height:100%; display:flex; flex-direction:column; justify-content:space-between;'>"
                + "<div style='display:flex; align-items:flex-start; justify-content:space-between; margin-bottom:20px;'>"
                + "<div style='flex:1;'>"
                + "<h3 style='font-size:16px; font-weight:700; color:#1f2937; margin:0 0 8px 0; line-height:1.4;'>{{title}}</h3>"
                + "</div>"
                + "<div style='width:56px; height:56px; border-radius:50%; background:{{color}}; "
                + "display:flex; align-items:center; justify-content:center; flex-shrink:0; margin-left:12px; "
                + "box-shadow:0 4px 6px rgba(0,0,0,0.1);'>"
                + "<span style='font-size:26px; color:#fff;'>{{icon}}</span>"
                + "</div>"
                + "</div>"
                + "<div style='margin-top:auto;'>"
                + "<div style='font-size:32px; font-weight:700; color:#111827; margin:0; line-height:1.2;'>{{value}}</div>"
                + "</div>"
                + "</div>"
                + "</div>";
    }

    /**
     * Returns the default chart configuration as a JSONObject.
     */
    protected JSONObject buildChart(String chartId, String title, String chartType,
            String formId, String groupBy, String aggKey, String aggField, String aggFunc) {
        // Parameters fall into two groups. formId, groupBy, aggField and aggFunc configure the
        // binder that queries the data, while groupBy and aggKey are the column names the chart
        // maps and sorts by. Nothing here derives aggKey from aggField, so the caller supplies
        // both.
        JSONObject chart = new JSONObject();
        chart.put("className", CN_CHART);
        JSONObject props = new JSONObject();

        // Base properties
        props.put("id", chartId);
        props.put("title", title);
        props.put("label", title);
        props.put("chartType", chartType);
        props.put("library", "echart");
        props.put("chartWidth", "100%");
        props.put("chartHeight", "80%");
        props.put("datasource", "binder");
        props.put("showLegend", "true");
        // Sorting is always ascending on aggKey, the value column.
        props.put("sortingOrderByColumn", aggKey);
        props.put("sortingOrder", "ASC");

        // Extra config properties, left empty
        props.put("stack", "");
        // These optional settings are written with empty values, so every chart carries the full
        // key set.
        props.put("horizontal", "");
        props.put("theme", "");
        props.put("showValueLabel", "");
        props.put("xAxisBoundaryGap", "");
        props.put("xAxisDisplayAS", "");
        props.put("yaxisPrefix", "");
        props.put("customHeader", "");
        props.put("customFooter", "");
        props.put("customId", "");
        props.put("keyName", "");
        props.put("series_customization", new JSONArray());

        // Style (card with border, rounded corners and blur)
        props.put("style-custom", "box-sizing:border-box;position:relative;display:flex;flex-direction:column;min-width:0;word-wrap:break-word;border:1px solid rgba(0,0,0,.125);border-radius:15px;transform:none;width:100%;min-border-radius:15px;backdrop-filter:blur(10px);transition:transform 0.18s cubic-bezier(0.4,0.2,0.2,1);cursor:pointer;");

        // Option Customization
        props.put("optionCustomization",
                "{ backgroundColor: 'transparent', " +
                        "grid: { containLabel: true, left: '3%', right: '4%', bottom: '3%', top: '10%' }, " +
                        "tooltip: { trigger: 'axis', axisPointer: { type: 'shadow' } }, " +
                        "xAxis: { axisLine: { lineStyle: { color: '#444' } }, axisLabel: { interval: 0, rotate: 45, hideOverlap: true, overflow: 'truncate', width: 80, color: '#999' } }, "
                        +
                        "yAxis: { splitLine: { lineStyle: { color: '#eee' } }, axisLabel: { color: '#999' } }, " +
                        "series: [{ itemStyle: { borderRadius: [6,6,0,0] } }] }");

        // Mapping fields depend on chart type
        if ("pie".equals(chartType) || "donut".equals(chartType)) {
            // Reached only for an exact, case-sensitive "pie" or "donut"; "Pie" takes the axis
            // branch. These types map a legend column and a value column instead of axes.
            props.put("seriesCustomization", "");
            props.put("mapping_legend", groupBy);
            props.put("mapping_value", aggKey);
        } else {
            // Every other chartType, including unrecognised ones, uses x/y mapping with a single y
            // series keyed by aggKey and an empty legend.
            props.put("mapping_x", groupBy);
            JSONArray mappingYs = new JSONArray();
            JSONObject yEntry = new JSONObject();
            yEntry.put("y", aggKey);
            yEntry.put("legend", "");
            yEntry.put("customization", "");
            mappingYs.put(yEntry);
            props.put("mapping_ys", mappingYs);
            // formatLabel turns groupBy into a title, so "number_of_students" becomes "Number Of
            // Students". The value axis is labelled "Count" whatever aggFunc is.
            props.put("categoryAxisLabel", formatLabel(groupBy));
            props.put("valueAxisLabel", "Count");
        }

        // Binder
        JSONObject binder = new JSONObject();
        // The binder holds one aggregate entry, {field: aggField, function: aggFunc}, grouped by
        // groupBy over formDefId. Joins, having, filters and function columns start as empty
        // arrays.
        binder.put("className", CN_BINDER);
        JSONObject binderProps = new JSONObject();
        binderProps.put("formDefId", formId);
        binderProps.put("groupBy", groupBy);
        JSONArray aggFields = new JSONArray();
        JSONObject aggEntry = new JSONObject();
        aggEntry.put("field", aggField);
        aggEntry.put("function", aggFunc);
        aggFields.put(aggEntry);
        binderProps.put("aggregateField", aggFields);
        binderProps.put("functionColumns", new JSONArray());
        binderProps.put("joins", new JSONArray());
        binderProps.put("having", new JSONArray());
        binderProps.put("filters", new JSONArray());
        binderProps.put("extraCondition", "");
        binderProps.put("cacheRowCount", "");
        binderProps.put("customSelectionValue", "");
        binder.put("properties", binderProps);
        props.put("binder", binder);

        chart.put("properties", props);
        return chart;
    }

    // ══════════════════════════════════════════════════════════════
    //  COMPONENT BUILDERS (for complex/nested components)
    // ══════════════════════════════════════════════════════════════

    /**
     * Builds an AccordionComponent:
     * {className: "...", properties: {id, customId, attr-data-events-listening,
     * accordion: [...]}, elements: [...]}. `items` is a JSONArray of
     * {label, expanded?} entries.
     *
     * Each panel gets a 32-hex-char uppercase id, duplicated on the matching
     * AccordionChildComponent. Children start with empty element arrays.
     */
    protected JSONObject buildAccordionComponent(String id, JSONArray items) {
        // items must be non-null. Each non-null item yields two objects with one shared id: a
        // panel definition in properties.accordion and an AccordionChildComponent in elements, so
        // the two lists keep the same order and length.
        JSONObject accordion = new JSONObject();
        accordion.put("className", CN_ACCORDION);
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("customId", "");
        props.put("attr-data-events-listening", new JSONArray());

        JSONArray panelDefs = new JSONArray();
        JSONArray childElements = new JSONArray();

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // A null item is skipped but i still advances, so default labels follow array
            // positions: with items [A, null, {}] the third panel is labelled "Section 3".
            if (item == null) continue;

            String panelLabel = item.optString("label", "Section " + (i + 1));
            // Only position 0 defaults to expanded "true", and the others default to "". An
            // explicit expanded value is kept as given, and if item 0 is null no panel is expanded
            // by default.
            String panelExpanded = item.optString("expanded", i == 0 ? "true" : "");
            // Dashes are stripped from a random UUID and the result is upper-cased, giving 32 hex
            // characters.
            String panelId = UUID.randomUUID().toString().replace("-", "").toUpperCase();

            // Accordion panel definition
            JSONObject panelDef = new JSONObject();
            panelDef.put("id", panelId);
            panelDef.put("label", panelLabel);
            panelDef.put("customId", "");
            panelDef.put("expanded", panelExpanded);
            panelDef.put("iconIncluded", false);
            panelDefs.put(panelDef);

            // Accordion child component — same id as the panel definition
            JSONObject childProps = new JSONObject();
            // The child reuses panelId, so each definition and its child carry identical id, label
            // and expanded values.
            childProps.put("id", panelId);
            childProps.put("label", panelLabel);
            childProps.put("expanded", panelExpanded);
            childProps.put("customId", "");

            JSONObject child = new JSONObject();
            child.put("className", CN_ACCORDION_CHILD);
            child.put("properties", childProps);
            child.put("elements", new JSONArray());
            childElements.put(child);
        }

        // Definitions go under properties.accordion and children under elements, the array that
        // findById and flattenElementSummary both follow.
        props.put("accordion", panelDefs);
        accordion.put("properties", props);
        accordion.put("elements", childElements);

        return accordion;
    }

    /**
     * Builds a CrudMenu component with datalist and form preset.
     * CRUD binds to a single datalist.
     */
    protected JSONObject buildCrudComponent(String id, String label, String datalistId, String formId) {

        // label must be non-null because isEmpty is called on it, and an empty label becomes
        // "CRUD". datalistId and formId may be null or empty, in which case their keys are left
        // out.
        JSONObject crud = new JSONObject();
        crud.put("className", CN_CRUD);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "CRUD" : label);
        props.put("checkboxPosition", "left");
        props.put("selectionType", "multiple");
        props.put("buttonPosition", "bothLeft");
        props.put("rowCount", "false");
        props.put("edit-readonlyLabel", "true");
        props.put("edit-afterSavedReloadTarget", "true");
        props.put("edit-afterSaved", "list");
        props.put("list-editLinkTarget", "");
        props.put("list-newLinkTarget", "");
        props.put("add-afterSaved", "list");
        props.put("add-afterSavedReloadTarget", "true");
        props.put("id", id);
        if (datalistId != null && !datalistId.isEmpty())
            props.put("datalistId", datalistId);
        if (formId != null && !formId.isEmpty()) {
            // The same form id is written for both adding and editing records.
            props.put("addFormId", formId);
            props.put("editFormId", formId);
        }
        crud.put("properties", props);
        return crud;
    }

    /**
     * Builds a ContainerComponent. Single shape — no variants.
     */
    protected JSONObject buildContainerComponent(String id) {
        // Only id and an empty elements array; the array gives later insertions a place to go.
        JSONObject container = new JSONObject();
        container.put("className", CN_CONTAINER);
        JSONObject props = new JSONObject();
        props.put("id", id);
        container.put("properties", props);
        container.put("elements", new JSONArray());
        return container;
    }

    /**
     * Builds a DashboardMenu component in plugins mode with no portlets.
     */
    protected JSONObject buildDashboardComponent(String id, String label) {
        // label must be non-null, and an empty one becomes "Dashboard". No portlets are written,
        // only mode, default portlet height, label and id.
        JSONObject dashboard = new JSONObject();
        dashboard.put("className", CN_DASHBOARD);
        JSONObject props = new JSONObject();
        props.put("mode", "plugins");
        props.put("defaultPortletHeight", "250");
        props.put("label", label.isEmpty() ? "Dashboard" : label);
        props.put("id", id);
        dashboard.put("properties", props);
        return dashboard;
    }

    /**
     * Builds a FormMenu component — an embedded form renderer inside a userview
     * page.
     */
    protected JSONObject buildFormComponent(String id, String label, String formId) {
        // label must be non-null, and an empty label becomes "Form". The remaining keys are fixed
        // defaults such as no popup, not readonly and fieldPassoverMethod "append".
        JSONObject form = new JSONObject();
        form.put("className", CN_FORM_MENU);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "Form" : label);
        // formId is written only when non-empty, so a form menu can be created before a form is
        // chosen.
        if (formId != null && !formId.isEmpty())
            props.put("formId", formId);
        props.put("showInPopupDialog", "No");
        props.put("readonly", "No");
        props.put("readonlyLabel", "true");
        props.put("fieldPassoverMethod", "append");
        props.put("afterSavedReloadTarget", "true");
        props.put("actionOnCancel", "");
        props.put("redirectTargetOnCancel", "top");
        props.put("actionAfterSaved", "");
        props.put("redirectTargetOnComplete", "");
        props.put("id", id);
        form.put("properties", props);
        return form;
    }

    /**
     * Builds an ImageComponent with a default placeholder icon, 128x128.
     */
    protected JSONObject buildImageComponent(String id) {
        // Uses a fixed placeholder icon path at 128 by 128. buildPageComponent's "image" case
        // instead takes a caller URL at full width.
        JSONObject image = new JSONObject();
        image.put("className", CN_IMAGE);
        JSONObject props = new JSONObject();
        props.put("attr-src", "/jw/builder/icons/image.svg");
        props.put("attr-width", "128");
        props.put("attr-height", "128");
        props.put("id", id);
        image.put("properties", props);
        return image;
    }

    /**
     * Builds a CsvImportMenu component
     */
    protected JSONObject buildImportComponent(String id, String label) {
        // label must be non-null, and an empty one becomes "Import". disabledDelete and checkUTF8
        // are both the string "false".
        JSONObject imp = new JSONObject();
        imp.put("className", CN_CSV_IMPORT);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "Import" : label);
        props.put("disabledDelete", "false");
        props.put("checkUTF8", "false");
        props.put("id", id);
        imp.put("properties", props);
        return imp;
    }

    /**
     * Builds an InboxMenu component
     */
    protected JSONObject buildInboxComponent(String id, String label) {
        // Uses CN_INBOX_MENU, not the CN_INBOX that buildListInboxComponent writes. It takes no
        // datalist, sets appFilter to "all", and an empty label becomes "Inbox".
        JSONObject inbox = new JSONObject();
        inbox.put("className", CN_INBOX_MENU);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "Inbox" : label);
        props.put("rowCount", "false");
        props.put("showPopup", "false");
        props.put("buttonPosition", "bothLeft");
        props.put("appFilter", "all");
        props.put("id", id);
        inbox.put("properties", props);
        return inbox;
    }

    /**
     * Builds a static InformationTileComponent with hardcoded value
     */
    protected JSONObject buildStaticTileComponent(String id, String title, String value, String icon, String color) {
        // title, value, icon and color must be non-null. Each empty one is replaced with the same
        // default the template shows after its ||, so the stored properties and the template
        // fallback agree.
        JSONObject tile = new JSONObject();
        tile.put("className", CN_TILE);
        JSONObject props = new JSONObject();
        // Placeholders use the {{name||fallback}} form, and the leading HTML comment carries a
        // sample width. Layout comes from class names here rather than the inline styles of
        // buildTileTemplate.
        props.put("template", "<!--{sampleWidth: '250px'}-->\n" +
                "<div class=\"card flex-row row align-items-center align-items-stretch border-0 ms-0 me-0\" style=\"background-color:{{color||#348fe2}}; color:#fff;\">\n"
                +
                "    <div class=\"stats-icon col-4 py-3 d-flex align-items-center justify-content-center rounded-start\" style=\"background:rgba(0,0,0,.4); font-size: 48px; color: #fff;\">\n"
                +
                "        {{icon||<i class=\"fas fa-globe\"></i>}}\n" +
                "    </div>\n" +
                "    <div class=\"stats-info py-3 col-8\">\n" +
                "        <p style=\"font-size: 24px; font-weight: 600; margin-bottom: 10px;\">{{value||3,291,922}}</p>\n"
                +
                "        <h4 style=\"font-size: 12px;margin: 5px 0;\">{{title||TOTAL VISITORS}}</h4>\n" +
                "    </div>\n" +
                "</div>");
        props.put("title", title.isEmpty() ? "TOTAL VISITS" : title);
        props.put("value", value.isEmpty() ? "3,291,922" : value);
        props.put("icon", icon.isEmpty() ? "<i class=\"fas fa-globe\"></i>" : icon);
        props.put("color", color.isEmpty() ? "#348fe2" : color);
        props.put("id", id);
        tile.put("properties", props);
        return tile;
    }

    /**
     * Builds a JasperReportsMenu component
     */
    protected JSONObject buildJasperReportsComponent(String id, String label) {
        // label must be non-null, and an empty one becomes "Jasper Report". output is fixed to
        // "html".
        JSONObject jasper = new JSONObject();
        jasper.put("className", CN_JASPER_REPORTS);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "Jasper Report" : label);
        props.put("output", "html");
        props.put("id", id);
        jasper.put("properties", props);
        return jasper;
    }

    /**
     * Builds a LabelComponent with text content
     */
    protected JSONObject buildLabelComponent(String id, String text) {
        // text must be non-null, and empty text becomes "Label". The result has the same keys as
        // buildPageComponent's "label" case.
        JSONObject label = new JSONObject();
        label.put("className", CN_LABEL_COMP);
        JSONObject props = new JSONObject();
        props.put("textContent", text.isEmpty() ? "Label" : text);
        props.put("id", id);
        label.put("properties", props);
        return label;
    }

    /**
     * Builds a LinkMenu component
     */
    protected JSONObject buildLinkComponent(String id, String label, String url, String target) {
        // label and target must be non-null. An empty label becomes "Link" and an empty target
        // becomes "_self".
        JSONObject link = new JSONObject();
        link.put("className", CN_LINK_MENU);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "Link" : label);
        // url is stored as given, with no default or check.
        props.put("url", url);
        props.put("target", target.isEmpty() ? "_self" : target);
        props.put("id", id);
        link.put("properties", props);
        return link;
    }

    /**
     * Builds a ListMenu (DataListMenu) component
     */
    protected JSONObject buildListComponent(String id, String label, String datalistId) {
        // label must be non-null, and an empty one becomes "List". datalistId is stored as given,
        // with no empty check, unlike buildCrudComponent.
        JSONObject list = new JSONObject();
        list.put("className", CN_DATALIST_MENU);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "List" : label);
        props.put("datalistId", datalistId);
        props.put("checkboxPosition", "left");
        props.put("selectionType", "multiple");
        props.put("buttonPosition", "bothLeft");
        props.put("rowCount", "false");
        props.put("id", id);
        list.put("properties", props);
        return list;
    }

    /**
     * Builds a ListInboxMenu (DataListInboxMenu) component
     */
    protected JSONObject buildListInboxComponent(String id, String label, String datalistId) {
        // Uses CN_INBOX together with a datalist, unlike buildInboxComponent. label must be
        // non-null, and an empty one becomes "List Inbox".
        JSONObject listInbox = new JSONObject();
        listInbox.put("className", CN_INBOX);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "List Inbox" : label);
        props.put("datalistId", datalistId);
        props.put("showPopup", "false");
        props.put("appFilter", "all");
        props.put("rowCount", "false");
        props.put("showDetail", "false");
        props.put("id", id);
        listInbox.put("properties", props);
        return listInbox;
    }

    /**
     * API key admin menu. label must be non-null, and an empty one gets a built-in default. The
     * table settings follow buildListComponent except for buttonPosition and the absent rowCount.
     */
    protected JSONObject buildApiKeyComponent(String id, String label) {
        JSONObject apiKey = new JSONObject();
        apiKey.put("className", CN_API_KEY);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "Manage API Key " : label);
        props.put("checkboxPosition", "left");
        props.put("selectionType", "multiple");
        props.put("buttonPosition", "bottomLeft");
        props.put("id", id);
        apiKey.put("properties", props);
        return apiKey;
    }

    /**
     * Permission admin menu with only label and id; an empty label becomes "Manage Permission".
     */
    protected JSONObject buildPermissionComponent(String id, String label) {
        JSONObject permission = new JSONObject();
        permission.put("className", CN_PERMISSION);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "Manage Permission" : label);
        props.put("id", id);
        permission.put("properties", props);
        return permission;
    }

    /**
     * recordId is the hash variable "#requestParam.id#" rather than a fixed id, so the record is
     * resolved at runtime. An empty label becomes "Process Status".
     */
    protected JSONObject buildProcessStatusComponent(String id, String label) {
        JSONObject status = new JSONObject();
        status.put("className", CN_PROCESS_STATUS);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "Process Status" : label);
        props.put("layout", "path");
        props.put("recordId", "#requestParam.id#");
        props.put("usernameFormat", "name");
        props.put("viewPermission", "requester");
        props.put("id", id);
        status.put("properties", props);
        return status;
    }

    /**
     * Report menu with label and id only; an empty label becomes "Report".
     */
    protected JSONObject buildReportComponent(String id, String label) {
        JSONObject report = new JSONObject();
        report.put("className", CN_REPORT);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "Report" : label);
        props.put("id", id);
        report.put("properties", props);
        return report;
    }

    /**
     * Builds an HtmlMenu (HtmlPage) component
     */
    protected JSONObject buildRichTextComponent(String id, String label) {
        // Uses CN_HTML_PAGE with no content set, only a label (default "Rich Text") and id.
        JSONObject richText = new JSONObject();
        richText.put("className", CN_HTML_PAGE);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "Rich Text" : label);
        props.put("id", id);
        richText.put("properties", props);
        return richText;
    }

    /**
     * Builds a RunProcessMenu (RunProcess) component
     */
    protected JSONObject buildRunProcessComponent(String id, String label, String processId) {
        // label must be non-null, and an empty one becomes "Run Process". The other keys repeat
        // buildFormComponent's no-popup, append and reload defaults.
        JSONObject runProcess = new JSONObject();
        runProcess.put("className", CN_RUN_PROCESS);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "Run Process" : label);
        // processId is written as processDefId unchecked, and runProcessDirectly is "Yes".
        props.put("processDefId", processId);
        props.put("runProcessDirectly", "Yes");
        props.put("showInPopupDialog", "No");
        props.put("fieldPassoverMethod", "append");
        props.put("afterSavedReloadTarget", "true");
        props.put("redirectTarget", "");
        props.put("actionAfterSaved", "");
        props.put("id", id);
        runProcess.put("properties", props);
        return runProcess;
    }

    /**
     * SLA report menu with label (default "SLA Report") and id only.
     */
    protected JSONObject buildSlaReportComponent(String id, String label) {
        JSONObject slaReport = new JSONObject();
        slaReport.put("className", CN_SLA_REPORT);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "SLA Report" : label);
        props.put("id", id);
        slaReport.put("properties", props);
        return slaReport;
    }

    /**
     * Takes only an id. className is CN_SCRIPT, the same class used by the "script" case of
     * buildPageComponent, but no script key is written.
     */
    protected JSONObject buildScriptComponentPlaceholder(String id) {
        JSONObject script = new JSONObject();
        script.put("className", CN_SCRIPT);
        JSONObject props = new JSONObject();
        props.put("id", id);
        // Creates the structure only; no script content is set here
        script.put("properties", props);
        return script;
    }

    /**
     * Builds a TaskDelegationMenu component
     */
    protected JSONObject buildTaskDelegationComponent(String id, String label) {
        // An empty label becomes "Task Delegation". mode, reassign_mode and the "all" app and
        // process limits are fixed, and the table settings match buildListComponent apart from
        // rowCount.
        JSONObject taskDelegation = new JSONObject();
        taskDelegation.put("className", CN_TASK_DELEGATION);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "Task Delegation" : label);
        props.put("mode", "user");
        props.put("checkboxPosition", "left");
        props.put("selectionType", "multiple");
        props.put("buttonPosition", "bothLeft");
        props.put("reassign_mode", "department");
        props.put("allowed_app", "all");
        props.put("allowed_process", "all");
        props.put("id", id);
        taskDelegation.put("properties", props);
        return taskDelegation;
    }

    /**
     * Builds a UniversalInboxMenu component
     */
    protected JSONObject buildUniversalInboxComponent(String id, String label) {
        // An empty label becomes "Universal Inbox". Popup and row count are off, and buttons use
        // "bothLeft".
        JSONObject universalInbox = new JSONObject();
        universalInbox.put("className", CN_UNIVERSAL_INBOX);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "Universal Inbox" : label);
        props.put("showPopup", "false");
        props.put("rowCount", "false");
        props.put("buttonPosition", "bothLeft");
        props.put("id", id);
        universalInbox.put("properties", props);
        return universalInbox;
    }

    /**
     * Opens in a popup dialog. Each f_ property is an empty string, so every profile field key is
     * present with no value.
     */
    protected JSONObject buildUserProfileComponent(String id, String label) {
        JSONObject userProfile = new JSONObject();
        userProfile.put("className", CN_USER_PROFILE);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "User Profile" : label);
        props.put("showInPopupDialog", "Yes");
        props.put("f_username", "");
        props.put("f_firstName", "");
        props.put("f_lastName", "");
        props.put("f_email", "");
        props.put("f_password", "");
        props.put("f_locale", "");
        props.put("f_timeZone", "");
        props.put("id", id);
        userProfile.put("properties", props);
        return userProfile;
    }

    /**
     * Builds a CalendarMenu component
     */
    protected JSONObject buildCalendarComponent(String id, String label) {
        // An empty label becomes "Calendar". Dates use the pattern yyyy-MM-dd, the time format is
        // blank, and date ranges are handled automatically.
        JSONObject calendar = new JSONObject();
        calendar.put("className", CN_CALENDAR);
        JSONObject props = new JSONObject();
        props.put("label", label.isEmpty() ? "Calendar" : label);
        props.put("dateFormat", "yyyy-MM-dd");
        props.put("timeFormat", "");
        props.put("autoHandleDateRange", "true");
        // Each event hook starts with //, so the whole value is a JavaScript comment and the hook
        // runs no code until edited.
        props.put("eventAfterAllRender", "//console.log(view);");
        props.put("eventClick", "//console.log(event); console.log(jsEvent); console.log(view);");
        props.put("eventAfterRender", "//console.log(event); console.log(element); console.log(view);");
        props.put("eventRender", "//console.log(event); console.log(element); console.log(view);");
        props.put("id", id);
        calendar.put("properties", props);
        return calendar;
    }

    /**
     * Builds a QuickNavigation component
     */
    protected JSONObject buildQuickNavigation(String id, String layout, JSONArray items) {
        // layout and items must be non-null, and an empty layout becomes "grid". linkType is fixed
        // to "userview", with two columns on tablets and one on mobile.
        JSONObject qn = new JSONObject();
        qn.put("className", CN_QUICK_NAV);
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("linkType", "userview");
        props.put("layout", layout.isEmpty() ? "grid" : layout);
        props.put("tabletCols", "2");
        props.put("mobileCols", "1");
        // Build grid item entries from input items
        JSONArray gridItems = new JSONArray();
        // Each non-null item is copied into a new object with exactly eight keys, missing ones set
        // to "", and other keys on the item are dropped. For example, {title:"Sales",
        // menuId:"sales", extra:1} gives title and menuId, six empty strings, and no extra.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            JSONObject gi = new JSONObject();
            gi.put("title", item.optString("title", ""));
            gi.put("icon", item.optString("icon", ""));
            gi.put("color", item.optString("color", ""));
            gi.put("userviewId", item.optString("userviewId", ""));
            gi.put("menuId", item.optString("menuId", ""));
            gi.put("subtitle", item.optString("subtitle", ""));
            gi.put("description", item.optString("description", ""));
            gi.put("backgroundColor", item.optString("backgroundColor", ""));
            gridItems.put(gi);
        }
        props.put("gridItem", gridItems);
        qn.put("properties", props);
        return qn;
    }

    /**
     * Builds a component of the specified type for direct pass-through
     * with attr-/css- prefixed property keys.
     * type must be: heading, label, paragraph, button, image, html, hr, script,
     * container; any other type returns null.
     */
    protected JSONObject buildPageComponent(String type, String id, String content,
            String href, String imageUrl, String tagName, String buttonStyle) {
        // type must be non-null for the switch. content and tagName must be non-null in the cases
        // that call isEmpty on them, and so must href in the "button" case.
        JSONObject comp = new JSONObject();
        JSONObject props = new JSONObject();
        props.put("id", id);

        switch (type) {
            case "heading":
                comp.put("className", CN_HEADING);
                props.put("textContent", content.isEmpty() ? "Heading" : content);
                props.put("tagName", tagName.isEmpty() ? "h2" : tagName);
                break;
            case "paragraph":
                comp.put("className", CN_PARAGRAPH);
                props.put("textContent", content.isEmpty() ? "Paragraph text." : content);
                break;
            case "label":
                comp.put("className", CN_LABEL_COMP);
                props.put("textContent", content.isEmpty() ? "Label" : content);
                break;
            case "button":
                comp.put("className", CN_BUTTON);
                props.put("textContent", content.isEmpty() ? "Button" : content);
                props.put("attr-href", href);
                // The target is "_self" only when href is set: href "/page" gives "_self", and an
                // empty href gives an empty target.
                props.put("attr-target", href.isEmpty() ? "" : "_self");
                props.put("attr-onclick", "");
                // buttonStyle is appended after "btn ", so "btn-primary" yields "btn btn-primary".
                props.put("css-display-type", "btn " + buttonStyle);
                break;
            case "image":
                comp.put("className", CN_IMAGE);
                props.put("attr-src", imageUrl);
                props.put("attr-alt", content.isEmpty() ? "" : content);
                props.put("attr-width", "100%");
                props.put("attr-height", "auto");
                break;
            case "html":
                comp.put("className", CN_HTML_CODE);
                props.put("textContent", content);
                break;
            case "hr":
                // A horizontal rule carries nothing but its id.
                comp.put("className", CN_HR);
                break;
            case "script":
                comp.put("className", CN_SCRIPT);
                props.put("script", content);
                break;
            case "container":
                comp.put("className", CN_CONTAINER);
                // A container repeats id as customId and gets an empty elements array, whereas
                // buildContainerComponent writes only id.
                props.put("customId", id);
                comp.put("elements", new JSONArray());
                break;
            default:
                // Returning here skips attaching properties, so an unknown type, matched exactly
                // and case-sensitively, yields null, which the caller has to handle.
                return null;
        }

        comp.put("properties", props);
        return comp;
    }

    // ══════════════════════════════════════════════════════════════
    //  STRUCTURAL HELPERS
    // ══════════════════════════════════════════════════════════════

    /**
     * Builds a concise summary of userview navigation structure.
     * Returns categories with their menu (page) summaries only.
     */
    protected JSONArray buildNavigationSummary(JSONObject userview) {
        // Returns one entry per non-null category, {id, label, menus:[{id, label, type}]}. For
        // example, a category "main" holding a FormMenu with id "home" gives menus [{id:"home",
        // label:..., type:"FormMenu"}]. Page contents under referencePage are not included.
        JSONArray result = new JSONArray();
        JSONArray categories = userview.optJSONArray("categories");
        if (categories == null)
            return result;

        for (int i = 0; i < categories.length(); i++) {
            JSONObject cat = categories.optJSONObject(i);
            if (cat == null)
                continue;

            JSONObject catProps = cat.optJSONObject("properties");
            JSONObject catSummary = new JSONObject();
            // A category without properties still appears, with id and label "?", so entries match
            // the non-null categories one for one.
            catSummary.put("id", catProps != null ? catProps.optString("id", "?") : "?");
            catSummary.put("label", catProps != null ? catProps.optString("label", "?") : "?");

            JSONArray menuSummaries = new JSONArray();
            JSONArray menus = cat.optJSONArray("menus");
            if (menus != null) {
                for (int j = 0; j < menus.length(); j++) {
                    JSONObject menu = menus.optJSONObject(j);
                    if (menu == null)
                        continue;

                    JSONObject mProps = menu.optJSONObject("properties");
                    JSONObject ms = new JSONObject();
                    ms.put("id", mProps != null ? mProps.optString("id", "?") : "?");
                    ms.put("label", mProps != null ? mProps.optString("label", "?") : "?");
                    // Short type: last segment of className
                    String cls = menu.optString("className", "");
                    // Keeps the part after the last dot, so org.prinevik.apps.userview.lib.FormMenu
                    // gives "FormMenu"; a name without dots is kept whole. Missing properties show
                    // "?" for id and label.
                    ms.put("type", cls.contains(".") ? cls.substring(cls.lastIndexOf('.') + 1) : cls);
                    menuSummaries.put(ms);
                }
            }
            catSummary.put("menus", menuSummaries);
            result.put(catSummary);
        }
        return result;
    }

    /**
     * Builds a flat list of page elements (components) from a page's
     * referencePage.elements array. Flattens container children.
     */
    protected JSONArray buildPageElementsSummary(JSONObject page) {
        // page must be non-null. A page without referencePage or elements gives an empty array
        // rather than null.
        JSONArray result = new JSONArray();

        JSONObject refPage = page.optJSONObject("referencePage");
        if (refPage == null)
            return result;

        JSONArray elements = refPage.optJSONArray("elements");
        if (elements == null)
            return result;

        // Starts at depth 0. The "menu-component" entry inserted by appendToPage has no
        // properties, so it never appears in the result.
        flattenElementSummary(elements, result, 0);
        return result;
    }

    /** Flattens elements and container children into a flat summary list. */
    private void flattenElementSummary(JSONArray elements, JSONArray out, int depth) {
        // Pre-order walk: each element is listed before its descendants. Elements without an id
        // are not listed, but their children are still visited, so components inside an id-less
        // column still appear.
        for (int i = 0; i < elements.length(); i++) {
            JSONObject el = elements.optJSONObject(i);
            if (el == null)
                continue;

            // Short type from className
            String cls = el.optString("className", "");
            String shortType = cls.contains(".") ? cls.substring(cls.lastIndexOf('.') + 1) : cls;

            // Extract id from properties
            JSONObject props = el.optJSONObject("properties");
            // Missing properties and a missing id both give "", which leaves the element out of
            // the list.
            String id = props != null ? props.optString("id", "") : "";

            // Add this element to the summary
            if (!id.isEmpty()) {
                JSONObject summary = new JSONObject();
                summary.put("id", id);
                summary.put("type", shortType);
                // The label falls back from label to title to textContent. A present but empty
                // label still wins, because optString returns the stored value when the key
                // exists.
                String label = props.optString("label",
                        props.optString("title",
                                props.optString("textContent", "")));
                // Long labels are cut to 57 characters plus "...", 60 in total; a 75-character
                // textContent becomes its first 57 characters and the ellipsis.
                if (label.length() > 60)
                    label = label.substring(0, 57) + "...";
                summary.put("label", label);
                out.put(summary);
            }

            // Recurse into child elements and accordion children
            for (String childKey : new String[]{"elements", "accordionChilds"}) {
                // Empty child arrays are skipped. Both elements and accordionChilds are followed,
                // so accordion children are listed whichever key holds them.
                JSONArray children = el.optJSONArray(childKey);
                if (children != null && children.length() > 0) {
                    flattenElementSummary(children, out, depth + 1);
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  PATH, ID AND ARGUMENT HELPERS
    // ══════════════════════════════════════════════════════════════

    /**
     * Resolves an array path into a JSONArray, navigating the
     * userview tree and creating missing arrays as needed.
     * Supports [id=...] targeting for deep paths.
     */
    protected JSONArray resolveArrayPath(JSONObject root, String path) {
        // Walks a slash-separated path of keys. In
        // "categories[id=main]/menus[id=home]/referencePage/elements", the first two segments pick
        // the element with that id from each array, referencePage is created if missing, and the
        // last segment returns elements. Missing plain keys are created, but bracketed arrays and
        // ids must exist. Failures throw IllegalArgumentException.
        String[] segments = path.split("/");
        Object current = root;

        // Navigate all segments except the last, which IS the array
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean isLast = (i == segments.length - 1);

            // Throws when the previous segment resolved to something other than an object, such as
            // a string, or an array named without [id=...].
            if (!(current instanceof JSONObject)) {
                throw new IllegalArgumentException("Expected JSONObject at segment '" + segment + "'");
            }
            JSONObject node = (JSONObject) current;

            // Parse bracket notation: arrayKey[id=targetId]
            int bracketPos = segment.indexOf("[id=");
            if (bracketPos >= 0) {
                String arrayKey = segment.substring(0, bracketPos);
                // The id is taken between "[id=" and the final character, which is assumed to be
                // "]": "menus[id=home]" gives arrayKey "menus" and targetId "home".
                String targetId = segment.substring(bracketPos + 4, segment.length() - 1);
                JSONArray arr = node.optJSONArray(arrayKey);
                if (arr == null) {
                    throw new IllegalArgumentException("Array '" + arrayKey + "' not found");
                }
                // As the last segment, the bracket picks no element: the whole array is returned
                // and targetId is ignored.
                if (isLast) {
                    return arr; // this is the array
                }
                // Find element with matching id
                JSONObject found = null;
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject el = arr.optJSONObject(j);
                    if (el != null) {
                        JSONObject props = el.optJSONObject("properties");
                        if (props != null && targetId.equals(props.optString("id"))) {
                            found = el;
                            break;
                        }
                    }
                }
                // Only the first element with the id is followed. If none matches, the walk stops
                // with an error and nothing is created.
                if (found == null) {
                    throw new IllegalArgumentException(
                            "No element with id='" + targetId + "' in '" + arrayKey + "'");
                }
                current = found;
            } else {
                // A plain last segment returns the array under that key, creating and attaching an
                // empty one when absent, so the caller can append to it straight away.
                if (isLast) {
                    // This is the array to return
                    JSONArray arr = node.optJSONArray(segment);
                    if (arr == null) {
                        arr = new JSONArray();
                        node.put(segment, arr);
                    }
                    return arr;
                }
                // Navigate deeper
                Object child = node.opt(segment);
                // A missing intermediate key gets an empty object. Only referencePage also gets
                // the "menu-component" entry, as in appendToPage, but here without a className or
                // properties.
                if (child == null) {
                    JSONObject newObj = new JSONObject();
                    if ("referencePage".equals(segment)) {
                        // Create referencePage with a menu-component placeholder element
                        JSONArray freshElements = new JSONArray();
                        JSONObject menuComponentPlaceholder = new JSONObject();
                        menuComponentPlaceholder.put("className", "menu-component");
                        freshElements.put(menuComponentPlaceholder);
                        newObj.put("elements", freshElements);
                    }
                    node.put(segment, newObj);
                    current = newObj;
                } else {
                    current = child;
                }
            }
        }
        // Reached only when the path yields no segments, as with "/", whose split leaves an empty
        // array; any other path returns or throws inside the loop.
        throw new IllegalArgumentException("Path did not resolve to an array: " + path);
    }

    /**
     * If id is provided, use it. Otherwise generate a sanitized id from label.
     */
    protected String resolveId(String provided, String label) {
        // A non-empty provided id is used unchanged. A null or empty one falls back to
        // sanitizeId(label), which then needs a non-null label.
        if (provided != null && !provided.isEmpty())
            return provided;
        return sanitizeId(label);
    }

    /**
     * Generates a sanitized ID from a label.
     */
    protected String sanitizeId(String label) {
        // label must be non-null. It is lower-cased, stripped of everything but a-z, 0-9 and
        // whitespace, trimmed, and its whitespace runs are joined with underscores, so "My Page
        // #1" gives "my_page_1". Letters outside a-z are dropped, so "Café" gives "caf".
        String base = label.toLowerCase()
                .replaceAll("[^a-z0-9\\s]", "") // remove special chars
                .trim()
                .replaceAll("\\s+", "_"); // spaces to underscores
        // When nothing survives, as with "!!!", the id is "element_" plus the first 8 characters
        // of a random UUID, so repeated calls give different ids.
        return base.isEmpty()
                ? "element_" + UUID.randomUUID().toString().substring(0, 8)
                : base;
    }

    /**
     * fieldName must be non-null. It splits on runs of underscores or whitespace, upper-cases the
     * first letter of each part and lower-cases the rest, so "firstName" gives "Firstname". Empty
     * parts from leading separators are skipped, so "__total" gives "Total".
     */
    protected String formatLabel(String fieldName) {
        // Convert "grade" -> "Grade", "number_of_students" -> "Number Of Students"
        String[] parts = fieldName.split("[_\\s]+");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                if (sb.length() > 0)
                    sb.append(" ");
                // Each part is non-empty at this point, so charAt(0) and substring(1) are within
                // range.
                sb.append(Character.toUpperCase(part.charAt(0)));
                sb.append(part.substring(1).toLowerCase());
            }
        }
        return sb.toString();
    }

    /**
     * Returns a payload object from args[key].
     * Accepts dictionary-shaped objects and JSON-object strings for tolerance.
     */
    protected JSONObject resolvePayloadFromKey(JSONObject args, String key) {
        // An object stored under the key is returned first, before any string handling.
        JSONObject obj = args.optJSONObject(key);
        if (obj != null) return obj;
        // Otherwise the value's text form is tried, and an absent key gives "".
        String raw = args.optString(key, "").trim();
        if (!raw.isEmpty() && raw.startsWith("{")) {
            // Only text starting with "{" is parsed. Malformed JSON returns null, the same as a
            // missing key, so the two cases look alike to the caller.
            try { return new JSONObject(raw); } catch (JSONException e) { return null; }
        }
        return null;
    }

    /**
     * Shorthand for the "payload" key, with the same object-or-string handling.
     */
    protected JSONObject resolvePayloadObject(JSONObject args) {
        return resolvePayloadFromKey(args, "payload");
    }

    /**
     * Resolves a JSON array from args that may come in as:
     * - A native JSONArray
     * - A JSON string like "[\"a\",\"b\"]"
     */
    protected JSONArray resolveJsonArray(JSONObject args, String key) {
        // Same pattern for arrays: a native array first, then text starting with "[" parsed.
        // Anything else, or a parse failure, gives null.
        JSONArray arr = args.optJSONArray(key);
        if (arr != null)
            return arr;
        String raw = args.optString(key, "").trim();
        if (!raw.isEmpty() && raw.startsWith("[")) {
            try {
                return new JSONArray(raw);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A full object under permissionKey wins, and the class and props keys are used only to
     * assemble one when it is absent. With neither a permission object nor a className the result
     * is null, even if props were given.
     */
    protected JSONObject resolvePermissionObject(JSONObject args, String permissionKey, String classKey,
            String propsKey) {
        JSONObject permission = resolvePayloadFromKey(args, permissionKey);
        String className = args.optString(classKey, "").trim();
        JSONObject props = resolvePayloadFromKey(args, propsKey);

        if (permission == null && !className.isEmpty()) {
            permission = new JSONObject();
            permission.put("className", className);
            if (props == null)
                props = new JSONObject();
            permission.put("properties", props);
        }

        // Makes sure properties exists on an object that came in whole, so the normalisation below
        // always has an object to walk.
        if (permission != null && !permission.has("properties")) {
            permission.put("properties", new JSONObject());
        }

        // Normalize array values in permission properties to semicolon-separated strings
        // e.g. ["group1","group2"] becomes "group1;group2"
        if (permission != null) {
            JSONObject permProps = permission.optJSONObject("properties");
            if (permProps != null) {
                // Array values are joined with ";" in place, and non-array values are left as they
                // are. Array entries that are not strings use their text form, so an object entry
                // appears as its JSON text.
                for (String key : permProps.keySet()) {
                    Object val = permProps.get(key);
                    if (val instanceof JSONArray) {
                        JSONArray arr = (JSONArray) val;
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < arr.length(); i++) {
                            if (sb.length() > 0) sb.append(";");
                            sb.append(arr.optString(i));
                        }
                        permProps.put(key, sb.toString());
                    }
                }
            }
        }

        return permission;
    }

    /**
     * Maps any input to "true" or "": Boolean true, or text that trims to "true" or "yes" in any
     * case, or exactly "1". " Yes " and Integer 1 give "true", while "no", "0", 1.0 (text "1.0")
     * and null give "".
     */
    protected String normalizeHiddenValue(Object raw) {
        if (raw == null) return "";
        if (raw instanceof Boolean) {
            return ((Boolean) raw) ? "true" : "";
        }
        String s = raw.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1")) {
            return "true";
        }
        return "";
    }

    /**
     * Returns an empty JSON array, so the tool exposes no configurable properties.
     */
    @Override
    public String getPropertyOptions() {
        return "[]";
    }

    /**
     * Reports the tool as hidden.
     */
    @Override
    public Boolean isHidden() {
        return true;
    }

    /**
     * Declared not parallel-safe. The helpers read and write per-thread holders such as
     * CURRENT_USERVIEW, and successive tools edit the same userview object.
     */
    @Override
    public boolean isParallelSafe() {
        return false;
    }

}
