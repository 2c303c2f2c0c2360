/*
 * Exposes a set of LLM-callable functions that edit a theme-builder JSON document kept per thread.
 * getFunctions declares each function name and its parameter wording, and execute sends each call
 * by name to a handler. The update_* handlers read the theme from CURRENT_THEME, seed base
 * defaults, and map friendly parameters onto theme.properties keys. For header and nav colors the
 * key prefix comes from the horizontal_menu mode. Component edits create missing component blocks
 * from PALETTE_ELEMENTS, the static schema or a bare block. Mutating handlers store the changed
 * theme through saveResult, and every handler returns a JSON string. The caller must fill the
 * ThreadLocals on the thread that runs execute.
 */
package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.service.ThemeComponentSchema;
import org.prinevik.ai.agent.utils.ColorContrastUtil;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent tool for composing and modifying Prinevik theme builder JSON.
 *
 * <p>Provides grouped functions for header, navigation, content, typography and sidebar mode, plus
 * component-level property editing. The mapping to theme.properties keys (including variant prefixes
 * like dx8-light-, dx8-dark-) is handled internally.
 *
 * <p>The theme being edited is read from the CURRENT_THEME ThreadLocal; every successful change is
 * also stored in RESULT_HOLDER.
 */
public class ThemeComposerAgentTool extends AgentToolAbstract {

    /**
     * The theme that handlers read and mutate in place. Handlers that go through requireTheme
     * throw IllegalStateException when it is unset, and execute wraps that as AgentException.
     * applyComponentChanges instead returns an error result. Because the value is per thread, it
     * must be set on the same thread that calls execute.
     */
    public static final ThreadLocal<JSONObject> CURRENT_THEME = new ThreadLocal<>();
    /**
     * Set by saveResult after each successful mutating handler, to the same object as
     * CURRENT_THEME. Read-only handlers (get_theme_components, get_component_definition,
     * check_color_contrast) and error returns never set it.
     */
    public static final ThreadLocal<JSONObject> RESULT_HOLDER = new ThreadLocal<>();
    /**
     * Maps a component className to its palette entry, which may hold label, prefix, properties
     * and propertyOptions. It is used to list components, return definitions and seed new
     * component blocks. When it is null or empty, listing falls back to
     * ThemeComponentSchema.knownClassNames, and get_component_definition returns an error.
     */
    public static final ThreadLocal<JSONObject> PALETTE_ELEMENTS = new ThreadLocal<>();

    // ---- Shared parameter-schema wording ----
    private static final String COLOR_NOTE = "6-digit hex color string starting with #, or rgba(). "
            + "Example: '#1e40af'. Never use CSS color names like 'blue' — always use hex or rgba.";
    /**
     * COLOR_NOTE and DIM_NOTE are only wording inside parameter descriptions. Apart from
     * primaryColor, no handler checks colors or dimensions, so a value that ignores this wording
     * is stored exactly as given.
     */
    private static final String DIM_NOTE = "CSS value with unit. Example: '14px', '8px'.";

    /**
     * Shared guard for every primaryColor entry point. A non-empty value must be exactly '#' followed
     * by 6 hex digits; an empty value is allowed and means the color is left unchanged.
     *
     * @return an error message, or null if the value is acceptable
     */
    static String primaryColorError(String value) {
        // String.matches must match the whole string. '#1E40af' passes; '#fff', 'rgba(0,0,0,1)'
        // and ' #1e40af' with a leading space all fail. The value is not trimmed first. A null or
        // empty value skips the check entirely.
        if (value != null && !value.isEmpty() && !value.matches("#[0-9a-fA-F]{6}")) {
            return "primaryColor must be exactly '#' followed by 6 hex digits (e.g. '#1e40af'); got '" + value
                    + "'. rgba(), 3-digit hex and colour names make every page of the app fail.";
        }
        // Null means acceptable, and this includes an empty value. Callers then treat empty as
        // "leave primaryColor unchanged".
        return null;
    }

    // ========================================================================
    // Plugin metadata
    // ========================================================================

    @Override
    public String getName() {
        return "ThemeComposerAgentTool";
    }

    @Override
    public String getVersion() {
        // The version is not fixed in this class. It is looked up from the agent plugin message
        // bundle under the agentBuilder.version key.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return "Theme Composer";
    }

    public String getDescription() {
        return "Creates and modifies Prinevik theme builder JSON.";
    }

    @Override
    public String getPropertyOptions() {
        // An empty JSON array, so this tool offers no configurable plugin properties.
        return "[]";
    }

    @Override
    public Boolean isHidden() {
        return true;
    }

    /**
     * Handlers mutate the one theme object held in CURRENT_THEME in place, so calls against it
     * must not interleave.
     */
    @Override public boolean isParallelSafe() { return false; }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-palette\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        return "<div><dl><dt>Name</dt><dd>ThemeComposerAgentTool</dd>"
                + "<dt>Description</dt><dd>Creates and modifies Prinevik theme builder JSON.</dd></dl></div>";
    }

    // ========================================================================
    // Function registration
    // ========================================================================

    @Override
    public Functions getFunctions() {
        // A new Functions list is built on each call. Each function name here must match a case
        // label in execute exactly; a mismatched name reaches the default branch and produces an
        // "Unknown function" error.
        Functions functions = new Functions();

        // --- Header ---
        Function fHeader = new Function("update_header_theme",
                "Update header bar colors and height. Colors auto-resolve to the correct variant prefix for the current mode.");
        // Any header parameter may be left empty. fnUpdateHeaderTheme rejects the call only when
        // all three are empty. The two colors go to mode-prefixed keys and the height goes to the
        // unprefixed global-headerHeight.
        fHeader.addParameter("headerBackground", Function.ParameterType.STRING,
                "Header bar background color. " + COLOR_NOTE, true);
        fHeader.addParameter("headerFontColor", Function.ParameterType.STRING,
                "Header text and icon color. " + COLOR_NOTE, true);
        fHeader.addParameter("headerHeight", Function.ParameterType.STRING, "Header height. " + DIM_NOTE + " Maps to: global-headerHeight.", true);
        functions.add(fHeader);

        // --- Navigation / Sidebar ---
        Function fNav = new Function("update_nav_theme",
                "Update sidebar/navigation colors. Provide ALL color params together for a cohesive look. "
                + "Colors auto-resolve to the correct prefix for the current mode.");
        // For each nav parameter, the parameter name itself becomes the key suffix. For example,
        // navBackground in dark-sidebar mode is stored as dx8-dark-sidebar-navBackground, so
        // renaming a parameter here changes the stored key.
        fNav.addParameter("navBackground", Function.ParameterType.STRING,
                "Sidebar navigation background color. " + COLOR_NOTE, true);
        fNav.addParameter("navLinkColor", Function.ParameterType.STRING,
                "Navigation link text color. " + COLOR_NOTE, true);
        fNav.addParameter("navLinkIcon", Function.ParameterType.STRING,
                "Navigation link icon color. " + COLOR_NOTE, true);
        fNav.addParameter("navLinkBackground", Function.ParameterType.STRING,
                "Navigation link row background color. " + COLOR_NOTE, true);
        fNav.addParameter("navActiveLinkBackground", Function.ParameterType.STRING,
                "Active menu item background. " + COLOR_NOTE, true);
        fNav.addParameter("navActiveLinkColor", Function.ParameterType.STRING,
                "Active menu item text color. " + COLOR_NOTE, true);
        fNav.addParameter("navActiveIconColor", Function.ParameterType.STRING,
                "Active menu item icon color. " + COLOR_NOTE, true);
        fNav.addParameter("navBadge", Function.ParameterType.STRING,
                "Badge background color. " + COLOR_NOTE, true);
        fNav.addParameter("navBadgeText", Function.ParameterType.STRING,
                "Badge text color. " + COLOR_NOTE, true);
        fNav.addParameter("navScrollbarThumb", Function.ParameterType.STRING,
                "Sidebar scrollbar thumb color. " + COLOR_NOTE, true);
        // The two submenu parameters use the shorter second prefix from resolvePrefixes, for
        // example dx8-dark-subMenuBgColor, rather than the sidebar prefix.
        fNav.addParameter("subMenuBgColor", Function.ParameterType.STRING, 
                "Submenu background color. " + COLOR_NOTE, true);
        fNav.addParameter("subMenuColor", Function.ParameterType.STRING, 
                "Submenu text color. " + COLOR_NOTE, true);
        functions.add(fNav);

        // --- Content Area ---
        Function fContent = new Function("update_content_theme",
                "Update main content area colors: primary brand color, page background, content background, borders, footer.");
        // This wording matches the check in primaryColorError. Both update_content_theme and
        // patch_theme_properties enforce it before anything is written.
        fContent.addParameter("primaryColor", Function.ParameterType.STRING,
                "Primary brand/accent color for buttons, links, highlights. Must be exactly '#' + 6 hex digits (e.g. '#1e40af'): rgba(), 3-digit hex and color names make every page of the app fail.", true);
        fContent.addParameter("pageBackground", Function.ParameterType.STRING, 
                "Outer page/canvas background. " + COLOR_NOTE + " Maps to: dx8background.", true);
        fContent.addParameter("contentBackground", Function.ParameterType.STRING, 
                "Content area background. " + COLOR_NOTE + " Maps to: dx8contentbackground.", true);
        fContent.addParameter("borderColor", Function.ParameterType.STRING, 
                "Global border color. " + COLOR_NOTE + " Maps to: dx8borderColor.", true);
        fContent.addParameter("footerColor", Function.ParameterType.STRING, 
                "Footer text color. " + COLOR_NOTE + " Maps to: dx8footerColor.", true);
        fContent.addParameter("footerBackground", Function.ParameterType.STRING, 
                "Footer background color. " + COLOR_NOTE + " Maps to: dx8footerBackground.", true);
        functions.add(fContent);

        // --- Typography ---
        Function fTypo = new Function("update_typography",
                "Update global typography, spacing, and layout dimensions.");
        // Each typography parameter maps one-to-one onto a global-* key, the same in every sidebar
        // mode. The values are trimmed but otherwise stored without checking.
        fTypo.addParameter("fontSize", Function.ParameterType.STRING, "Base font size. " + DIM_NOTE + " Maps to: global-fontSize.", true);
        fTypo.addParameter("borderRadius", Function.ParameterType.STRING, "Default border radius. " + DIM_NOTE + " Maps to: global-borderRadius.", true);
        fTypo.addParameter("borderRadiusLG", Function.ParameterType.STRING, "Large border radius. " + DIM_NOTE + " Maps to: global-borderRadiusLG.", true);
        fTypo.addParameter("lineHeight", Function.ParameterType.STRING, "Base line height. Example: '1.5714285714285714'. Maps to: global-lineHeight.", true);
        fTypo.addParameter("iconSize", Function.ParameterType.STRING, "Icon size. " + DIM_NOTE + " Maps to: global-iconSize.", true);
        fTypo.addParameter("sidebarWidth", Function.ParameterType.STRING, "Sidebar width. " + DIM_NOTE + " Maps to: global-sidebarWidth.", true);
        fTypo.addParameter("contentWidth", Function.ParameterType.STRING, "Content max width. " + DIM_NOTE + " Maps to: global-contentWidth.", true);
        fTypo.addParameter("controlHeight", Function.ParameterType.STRING, "Control element height. " + DIM_NOTE + " Maps to: global-controlHeight.", true);
        fTypo.addParameter("padding", Function.ParameterType.STRING, "Global padding. " + DIM_NOTE + " Maps to: global-padding.", true);
        functions.add(fTypo);

        // --- Sidebar Mode & Features ---
        Function fMode = new Function("update_sidebar_mode",
                "Switch sidebar layout mode and feature flags. "
                + "After changing mode, also call update_nav_theme and update_header_theme.");
        // The handler does not check the mode against this list. Any non-empty string is stored,
        // and resolvePrefixes treats any value not listed here the same as 'no'.
        fMode.addParameter("mode", Function.ParameterType.STRING,
                "Navigation layout mode. One of: dark-sidebar | light-sidebar | dark-minimized | light-minimized | "
                + "dark-inline | light-inline | dark-header | light-header | no. "
                + "Maps to: horizontal_menu.");
        // Flags are stored as the given strings when non-empty; they are not parsed as booleans.
        // For example, 'yes' is stored unchanged.
        fMode.addParameter("hideSidebarUserMenu", Function.ParameterType.STRING, "Hide sidebar user menu. 'true' or 'false'.", true);
        fMode.addParameter("enableResponsiveSwitch", Function.ParameterType.STRING, "Enable responsive layout toggle. 'true' or 'false'.", true);
        fMode.addParameter("disablePush", Function.ParameterType.STRING, "Disable push notifications. 'true' or 'false'.", true);
        fMode.addParameter("disablePwa", Function.ParameterType.STRING, "Disable PWA. 'true' or 'false'.", true);
        fMode.addParameter("disableHelpGuide", Function.ParameterType.STRING, "Disable help guide. 'true' or 'false'.", true);
        functions.add(fMode);

        // --- Component-level properties (fallback for anything not covered above) ---
        Function fComp = new Function("apply_component_changes",
                "Apply property changes to a theme component (Card, Table, Button, Form, Input, etc.). "
                + "Missing component blocks are auto-created with palette defaults.");
        fComp.addParameter("className", Function.ParameterType.STRING,
                "Fully-qualified component class name (e.g. 'org.prinevik.theme.lib.CardComponent').", true);
        // The handler accepts changes either as a JSON string or as an already-parsed JSON object
        // (see resolveObjectArg).
        fComp.addParameter("changes", Function.ParameterType.STRING,
                "JSON string of property key-value pairs to update. "
                + "Example: \"{\\\"headerBg\\\":\\\"#FF0000\\\", \\\"borderRadiusLG\\\":\\\"12px\\\"}\".", true);
        functions.add(fComp);

        // Takes no parameters; the handler reads PALETTE_ELEMENTS only.
        Function fList = new Function("get_theme_components",
                "Compact index of all theme component plugins. Returns className, label, and property key names."
                + " Use when unsure of a component's className or before a full theme pass. "
                + "Skip 'BuilderTheme' entries — covered by update_* functions. "
                + "Call get_component_definition(className) for full details.");
        functions.add(fList);

        Function fCompDef = new Function("get_component_definition",
                "Full property definition for one or more theme components by className. Batch multiple classNames in one call."
                + " Returns definitions[] with propertyOptions; 'name' is the key for apply_component_changes, 'value' is the default."
                + " Example: 'org.prinevik.theme.lib.CardComponent,org.prinevik.theme.lib.ButtonComponent'.");
        // The handler also accepts a singular 'className' argument when 'classNames' is absent.
        fCompDef.addParameter("classNames", Function.ParameterType.STRING,
                "Comma-separated fully-qualified component class names. Call get_theme_components() first.");
        functions.add(fCompDef);

        // --- Fallback: raw property access ---
        Function fPatch = new Function("patch_theme_properties",
                "Fallback: set arbitrary key-value pairs directly in theme.properties. "
                + "Use when a skill specifies a raw property key, when the user mentions a theme property "
                + "not handled by update_* functions, or for any custom CSS variable.");
        // The handler merges top-level keys only. A key that is already present is replaced as a
        // whole value, not deep-merged.
        fPatch.addParameter("properties", Function.ParameterType.STRING,
                "JSON key-value pairs to merge into theme.properties. "
                + "Example: {\"dx8customCssVar\": \"#ff0000\", \"global-someNewProp\": \"value\"}");
        functions.add(fPatch);

        // The ratio is computed by ColorContrastUtil. The 4.5 and 3.0 thresholds applied in
        // fnCheckColorContrast are the WCAG AA limits for normal and large text.
        Function fContrast = new Function("check_color_contrast",
                "Compute the WCAG contrast ratio between two hex colors (e.g. a text color and its background). "
                + "Call this BEFORE finalizing colors whenever the user asks to maximize/ensure contrast or meet "
                + "WCAG AA — do not just pick colors and assume they are readable. Returns the ratio and whether "
                + "it passes AA for normal text (4.5:1) and large text (3:1). If it fails, adjust the foreground "
                + "toward black/white (or the nearest in-palette shade) and call again until it passes, then state "
                + "the final ratio in your response to the user.");
        fContrast.addParameter("foreground", Function.ParameterType.STRING,
                "Foreground/text hex color, e.g. '#1f2937'.");
        fContrast.addParameter("background", Function.ParameterType.STRING,
                "Background hex color, e.g. '#ffffff'.");
        functions.add(fContrast);

        return functions;
    }

    // ========================================================================
    // Execution dispatcher
    // ========================================================================

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        String func = call.getName();
        JSONObject args = call.getArguments();

        // Logs the raw arguments at debug level before dispatch, paired with the result log after
        // the switch.
        LogUtil.debug(this.getClass().getName(), "[LLM→TOOL] function=" + func + " args=" + args);

        try {
            String result;
            // A null name makes the String switch throw NullPointerException. That happens inside
            // the try, so it is wrapped like any other failure.
            switch (func) {
                // Semantic layout methods
                case "update_header_theme":     result = fnUpdateHeaderTheme(args); break;
                case "update_nav_theme":        result = fnUpdateNavTheme(args); break;
                case "update_content_theme":    result = fnUpdateContentTheme(args); break;
                case "update_typography":       result = fnUpdateTypography(args); break;
                case "update_sidebar_mode":     result = fnUpdateSidebarMode(args); break;

                // Component-level (fallback)
                case "apply_component_changes": result = applyComponentChanges(args); break;
                case "get_theme_components":    result = fnGetThemeComponents(); break;
                case "get_component_definition": result = fnGetComponentDefinitions(args); break;

                // Fallback
                case "patch_theme_properties":  result = fnPatchThemeProperties(args); break;
                case "check_color_contrast":    result = fnCheckColorContrast(args); break;

                default:
                    // An unknown name returns an error result instead of throwing, so the model
                    // sees the message and can correct the name.
                    result = createErrorResult("Unknown function: " + func);
                    break;
            }
            LogUtil.debug(this.getClass().getName(), "[TOOL→LLM] function=" + func + " result=" + result);
            return result;
        } catch (Exception e) {
            // Every exception, including requireTheme's IllegalStateException and JSON errors, is
            // logged with its stack trace. It is then rethrown as an AgentException that carries
            // only the message text.
            LogUtil.error(this.getClass().getName(), e, "Error in ThemeComposerAgentTool." + func);
            throw new AgentException("ThemeComposerAgentTool error: " + e.getMessage());
        }
    }

    // ========================================================================
    // Semantic layout methods
    // ========================================================================

    /**
     * Updates header bar colors and height, resolving the correct variant prefix.
     */
    private String fnUpdateHeaderTheme(JSONObject args) {
        // Throws when no theme is set. The exception reaches the catch in execute, so the model
        // gets no error result.
        JSONObject theme = requireTheme();
        JSONObject themeProps = getThemeProperties(theme);
        if (themeProps == null) return createErrorResult("Theme is missing 'theme.properties'.");

        // Defaults are seeded before the arguments are checked. A call rejected for having no
        // parameters has therefore already added the missing base keys to the shared theme object.
        initBaseTheme(themeProps);
        String headerBg = args.optString("headerBackground", "");
        String headerFontColor = args.optString("headerFontColor", "");
        String headerHeight = args.optString("headerHeight", "");
        if (headerBg.isEmpty() && headerFontColor.isEmpty() && headerHeight.isEmpty()) {
            return createErrorResult("At least one parameter is required.");
        }

        // Resolve prefix based on current horizontal_menu mode
        String[] prefixes = resolvePrefixes(themeProps);
        // Colors are written only when the mode resolves to a prefix. For example, with
        // horizontal_menu 'light-header', headerBackground is written to
        // dx8-light-header-headerColor and headerFontColor to dx8-light-header-headerFontColor.
        if (prefixes != null && (!headerBg.isEmpty() || !headerFontColor.isEmpty())) {
            String sidebarPrefix = prefixes[0];
            mergeIfNotEmpty(themeProps, sidebarPrefix + "-headerColor", headerBg);
            mergeIfNotEmpty(themeProps, sidebarPrefix + "-headerFontColor", headerFontColor);
        }

        // The height is unprefixed, so it applies whatever the mode.
        mergeIfNotEmpty(themeProps, "global-headerHeight", headerHeight);

        // saveResult is only reached after at least one of the three values was non-empty.
        saveResult(theme);
        return createSuccessResult("Header theme updated.", theme);
    }

    /**
     * Updates sidebar/navigation colors using auto-resolved prefix.
     */
    private String fnUpdateNavTheme(JSONObject args) {
        JSONObject theme = requireTheme();
        JSONObject themeProps = getThemeProperties(theme);
        if (themeProps == null) return createErrorResult("Theme is missing 'theme.properties'.");

        initBaseTheme(themeProps);
        String[] prefixes = resolvePrefixes(themeProps);
        // Unlike the header handler, this rejects the whole call when the mode is 'no' or
        // unrecognised.
        if (prefixes == null) return createErrorResult("Cannot set nav colors when horizontal_menu is 'no'. Call update_sidebar_mode first.");

        String sidebarPrefix = prefixes[0];
        // Worked example for 'dark-inline': nav keys are written as dx8-dark-header-*, and submenu
        // keys as dx8-dark-subMenuBgColor and dx8-dark-subMenuColor.
        String subMenuPrefix = prefixes[1]; // less-specific prefix for submenu keys

        // Merge each non-empty parameter into sidebarPrefix-{key}
        Map<String, String> navParams = new LinkedHashMap<>();
        // Each map key is both the argument name that is read and the suffix of the key that is
        // written.
        navParams.put("navBackground", args.optString("navBackground", ""));
        navParams.put("navLinkColor", args.optString("navLinkColor", ""));
        navParams.put("navLinkIcon", args.optString("navLinkIcon", ""));
        navParams.put("navLinkBackground", args.optString("navLinkBackground", ""));
        navParams.put("navActiveLinkBackground", args.optString("navActiveLinkBackground", ""));
        navParams.put("navActiveLinkColor", args.optString("navActiveLinkColor", ""));
        navParams.put("navActiveIconColor", args.optString("navActiveIconColor", ""));
        navParams.put("navBadge", args.optString("navBadge", ""));
        navParams.put("navBadgeText", args.optString("navBadgeText", ""));
        navParams.put("navScrollbarThumb", args.optString("navScrollbarThumb", ""));

        // Counts only the values actually written, including the two submenu values below. The
        // count appears in the success message.
        int changed = 0;
        for (Map.Entry<String, String> entry : navParams.entrySet()) {
            // Values are trimmed, so an all-whitespace value counts as empty and is skipped.
            // Header and content values pass through mergeIfNotEmpty untrimmed.
            String value = entry.getValue().trim();
            if (!value.isEmpty()) {
                themeProps.put(sidebarPrefix + "-" + entry.getKey(), value);
                changed++;
            }
        }
        
        // Handle submenu params - write to subMenuPrefix-subMenuBgColor/subMenuColor
        String subMenuBg = args.optString("subMenuBgColor", "").trim();
        String subMenuColor = args.optString("subMenuColor", "").trim();
        if (!subMenuBg.isEmpty()) {
            themeProps.put(subMenuPrefix + "-subMenuBgColor", subMenuBg);
            changed++;
        }
        if (!subMenuColor.isEmpty()) {
            themeProps.put(subMenuPrefix + "-subMenuColor", subMenuColor);
            changed++;
        }

        // This check comes after the write loop. Because only non-empty values are written, a zero
        // count means no key was changed, apart from the defaults seeded earlier.
        if (changed == 0) return createErrorResult("At least one nav color parameter is required.");

        saveResult(theme);
        return createSuccessResult("Navigation theme updated (" + changed + " properties).", theme);
    }

    /**
     * Updates main content area colors at global level (no prefix).
     */
    private String fnUpdateContentTheme(JSONObject args) {
        // The primaryColor format is checked before the theme is fetched. A bad value is therefore
        // rejected even when no theme is set, and nothing is seeded.
        String primaryColorError = primaryColorError(args.optString("primaryColor", ""));
        if (primaryColorError != null) return createErrorResult(primaryColorError);

        JSONObject theme = requireTheme();
        JSONObject themeProps = getThemeProperties(theme);
        if (themeProps == null) return createErrorResult("Theme is missing 'theme.properties'.");

        initBaseTheme(themeProps);

        String primaryColor = args.optString("primaryColor", "");
        String pageBackground = args.optString("pageBackground", "");
        String contentBg = args.optString("contentBackground", "");
        String borderColor = args.optString("borderColor", "");
        String footerColor = args.optString("footerColor", "");
        String footerBg = args.optString("footerBackground", "");

        // All six values are empty-checked untrimmed, so a value of "  " counts as a change and is
        // stored.
        if (primaryColor.isEmpty() && pageBackground.isEmpty() && contentBg.isEmpty()
                && borderColor.isEmpty() && footerColor.isEmpty() && footerBg.isEmpty()) {
            return createErrorResult("At least one content theme parameter is required.");
        }

        // primaryColor at top level (no prefix)
        mergeIfNotEmpty(themeProps, "primaryColor", primaryColor);

        // These dx8* keys carry no mode prefix, so they apply in every sidebar mode. Unlike
        // primaryColor, these colors are not format-checked.
        mergeIfNotEmpty(themeProps, "dx8background", pageBackground);
        mergeIfNotEmpty(themeProps, "dx8contentbackground", contentBg);
        mergeIfNotEmpty(themeProps, "dx8borderColor", borderColor);
        mergeIfNotEmpty(themeProps, "dx8footerColor", footerColor);
        mergeIfNotEmpty(themeProps, "dx8footerBackground", footerBg);

        // Reached only when at least one of the six values is non-empty and primaryColor passed
        // its check.
        saveResult(theme);
        return createSuccessResult("Content theme updated.", theme);
    }

    /**
     * Updates global typography, spacing, and layout keys.
     */
    private String fnUpdateTypography(JSONObject args) {
        JSONObject theme = requireTheme();
        JSONObject themeProps = getThemeProperties(theme);
        if (themeProps == null) return createErrorResult("Theme is missing 'theme.properties'.");

        initBaseTheme(themeProps);

        // Maps each stored key to its argument value. The loop writes the trimmed, non-empty
        // values and counts them.
        Map<String, String> mappings = new LinkedHashMap<>();
        mappings.put("global-fontSize", args.optString("fontSize", ""));
        mappings.put("global-borderRadius", args.optString("borderRadius", ""));
        mappings.put("global-borderRadiusLG", args.optString("borderRadiusLG", ""));
        mappings.put("global-lineHeight", args.optString("lineHeight", ""));
        mappings.put("global-iconSize", args.optString("iconSize", ""));
        mappings.put("global-sidebarWidth", args.optString("sidebarWidth", ""));
        mappings.put("global-contentWidth", args.optString("contentWidth", ""));
        mappings.put("global-controlHeight", args.optString("controlHeight", ""));
        mappings.put("global-padding", args.optString("padding", ""));

        int changed = 0;
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            String value = entry.getValue().trim();
            if (!value.isEmpty()) {
                themeProps.put(entry.getKey(), value);
                changed++;
            }
        }

        // Zero means every argument was missing or blank after trimming. The base defaults have
        // already been seeded by then.
        if (changed == 0) return createErrorResult("At least one typography parameter is required.");

        saveResult(theme);
        return createSuccessResult("Typography updated (" + changed + " properties).", theme);
    }

    /**
     * Sets the sidebar layout mode and feature flags.
     */
    private String fnUpdateSidebarMode(JSONObject args) {
        JSONObject theme = requireTheme();
        JSONObject themeProps = getThemeProperties(theme);
        if (themeProps == null) return createErrorResult("Theme is missing 'theme.properties'.");

        initBaseTheme(themeProps);

        // The mode is trimmed before the empty check and before it is stored.
        String mode = args.optString("mode", "").trim();
        if (mode.isEmpty()) return createErrorResult("mode is required.");

        // The mode overwrites any previous value. Keys written under the old mode's prefix remain
        // in theme.properties. New colors need fresh update_nav_theme and update_header_theme
        // calls, which then resolve against this mode.
        themeProps.put("horizontal_menu", mode);

        // Flag values are not trimmed; any non-empty string, including whitespace, is stored.
        mergeIfNotEmpty(themeProps, "hideSidebarUserMenu", args.optString("hideSidebarUserMenu", ""));
        mergeIfNotEmpty(themeProps, "enableResponsiveSwitch", args.optString("enableResponsiveSwitch", ""));
        mergeIfNotEmpty(themeProps, "disablePush", args.optString("disablePush", ""));
        mergeIfNotEmpty(themeProps, "disablePwa", args.optString("disablePwa", ""));
        mergeIfNotEmpty(themeProps, "disableHelpGuide", args.optString("disableHelpGuide", ""));

        saveResult(theme);
        return createSuccessResult("Sidebar mode set to '" + mode + "'.", theme);
    }

    // ========================================================================
    // Component-level tool methods (fallback)
    // ========================================================================

    /**
     * Apply arbitrary property changes to a specific theme component by className.
     * Initializes the component block with palette defaults if missing.
     */
    private String applyComponentChanges(JSONObject args) {
        String className = args.optString("className", "").trim();
        if (className.isEmpty()) return createErrorResult("'className' is required.");

        // Null covers both a missing argument and an unparsable string, so one message serves both
        // cases.
        JSONObject changes = resolveObjectArg(args, "changes");
        if (changes == null) return createErrorResult("'changes' must be a valid JSON string.");

        // Reads the ThreadLocal directly rather than through requireTheme. A missing theme
        // therefore yields an error result the model can read, instead of an AgentException.
        JSONObject theme = CURRENT_THEME.get();
        if (theme == null) return createErrorResult("No active theme in context.");

        JSONObject themeProperties = getThemeProperties(theme);
        if (themeProperties == null) return createErrorResult("Theme is missing 'theme.properties'.");

        // When this succeeds for a className that was absent, the new block is already stored in
        // the theme before any change is applied.
        JSONObject componentBlock = initComponent(themeProperties, className);
        if (componentBlock == null) {
            // List the components from the theme, the palette and the known schema
            List<String> available = new ArrayList<>();
            for (String key : themeProperties.keySet()) {
                if (themeProperties.optJSONObject(key) != null) available.add(key);
            }
            JSONObject palette = PALETTE_ELEMENTS.get();
            if (palette != null) {
                for (String key : palette.keySet()) {
                    // Only this exact BuilderTheme key is excluded here. fnGetThemeComponents, by
                    // contrast, skips every key containing "BuilderTheme".
                    if (!available.contains(key) && !key.equals("org.prinevik.plugin.enterprise.BuilderTheme"))
                        available.add(key);
                }
            }
            for (String key : ThemeComponentSchema.knownClassNames()) {
                if (!available.contains(key)) available.add(key);
            }
            Collections.sort(available);
            return createErrorResult("Component '" + className + "' not found. Available: " + available);
        }

        // A block from any source may lack a properties object, so one is created before writing.
        JSONObject compProps = componentBlock.optJSONObject("properties");
        if (compProps == null) {
            compProps = new JSONObject();
            componentBlock.put("properties", compProps);
        }
        int applied = 0;
        // Values are copied as given, of any JSON type, and replace existing entries. Keys are not
        // checked against the schema or the palette.
        for (String key : changes.keySet()) {
            compProps.put(key, changes.get(key));
            applied++;
        }

        // Zero happens only for an empty changes object. By then initComponent may already have
        // created the block in the theme, but saveResult is not called.
        if (applied == 0) return createErrorResult("No changes provided.");

        // Runs after the changes are applied, so it sees the merged customLogin value.
        String note = enforceCustomLoginPrerequisite(className, compProps, changes);

        saveResult(theme);
        return createSuccessResult("Component " + className + " updated (" + applied + " properties)." + note, theme);
    }

    /**
     * Enables customLogin on LoginPageComponent when its properties are changed without the caller
     * setting customLogin, since the login page template is only available once it is on.
     *
     * @return a note to append to the result message, or an empty string if nothing was changed
     */
    private String enforceCustomLoginPrerequisite(String className, JSONObject compProps, JSONObject changes) {
        // Applies only to the exact LoginPageComponent className; every other component returns an
        // empty note.
        if (!"org.prinevik.theme.lib.LoginPageComponent".equals(className)) return "";
        // An explicit customLogin in the changes, even "false", is left as the caller set it.
        if (changes.has("customLogin")) return ""; // the caller made a choice — respect it
        String current = compProps.optString("customLogin", "");
        // The comparison ignores case, so an existing "TRUE" is also left alone and no note is
        // added.
        if ("true".equalsIgnoreCase(current)) return "";
        // Stores the string "true", matching the form that the check above reads back.
        compProps.put("customLogin", "true");
        LogUtil.info(this.getClass().getName(), "Enabled customLogin on LoginPageComponent — the login page template is only available once it is on, and styling was requested.");
        return " Also enabled 'Enable Custom Login Page', which the login page template requires.";
    }

    /** True if the className is in the org.prinevik.theme.lib namespace and ends with "Component". */
    private boolean isThemeComponentClassName(String className) {
        // The check is case-sensitive. 'org.prinevik.theme.lib.CardComponent' passes, while
        // 'org.prinevik.theme.lib.Card' and 'org.prinevik.theme.CardComponent' fail.
        return className != null
                && className.startsWith("org.prinevik.theme.lib.")
                && className.endsWith("Component");
    }

    /**
     * Fallback: set arbitrary top-level keys in theme.properties.
     */
    private String fnPatchThemeProperties(JSONObject args) {
        // A missing argument defaults to "{}", which parses to an empty object and is rejected by
        // the length check below.
        String propsStr = args.optString("properties", "{}").trim();
        JSONObject payload;
        try { payload = new JSONObject(propsStr); }
        catch (Exception e) { return createErrorResult("properties must be valid JSON: " + e.getMessage()); }

        if (payload.length() == 0) return createErrorResult("properties must contain at least one key-value pair.");

        // Raw patches get the same primaryColor check as update_content_theme
        if (payload.has("primaryColor")) {
            // String.valueOf turns non-string values into text before the check. For example, the
            // number 123 becomes "123" and fails the pattern.
            String primaryColorError = primaryColorError(String.valueOf(payload.opt("primaryColor")));
            if (primaryColorError != null) return createErrorResult(primaryColorError);
        }

        // Unlike the update_* handlers, this path does not call initBaseTheme, so a raw patch
        // seeds no defaults.
        JSONObject theme = requireTheme();
        JSONObject themeProps = getThemeProperties(theme);
        if (themeProps == null) return createErrorResult("Theme is missing 'theme.properties'.");

        // Each key replaces the whole value at the top level of theme.properties. Patching a
        // component className key replaces that entire block.
        for (String key : payload.keySet()) {
            themeProps.put(key, payload.get(key));
        }

        saveResult(theme);
        // The count is the number of payload keys, whether or not their values actually differed.
        return createSuccessResult("Theme properties patched (" + payload.length() + " keys).", theme);
    }

    /** Computes the WCAG contrast ratio between a foreground and background hex color. */
    private String fnCheckColorContrast(JSONObject args) {
        String foreground = args.optString("foreground", "").trim();
        String background = args.optString("background", "").trim();
        // Both values are trimmed before the empty check and before being passed to
        // ColorContrastUtil.
        if (foreground.isEmpty() || background.isEmpty())
            return createErrorResult("Both foreground and background are required.");

        double ratio;
        try {
            // Only IllegalArgumentException becomes an error result; any other exception from the
            // utility reaches the catch in execute.
            ratio = ColorContrastUtil.contrastRatio(foreground, background);
        } catch (IllegalArgumentException e) {
            return createErrorResult("Could not parse colors: " + e.getMessage());
        }

        JSONObject result = new JSONObject();
        result.put("status", "ok");
        result.put("foreground", foreground);
        result.put("background", background);
        // Rounds for display to two decimals, while the pass flags use the unrounded ratio. For
        // example, 4.4967 is shown as 4.5 but passesAANormalText is false.
        result.put("contrastRatio", Math.round(ratio * 100.0) / 100.0);
        // The comparison is inclusive: a ratio of exactly 4.5 passes normal text, and exactly 3.0
        // passes large text.
        result.put("passesAANormalText", ratio >= 4.5);
        result.put("passesAALargeText", ratio >= 3.0);
        return result.toString();
    }

    /**
     * Return the list of available components from the palette, or the known component
     * classNames if no palette data is available.
     */
    private String fnGetThemeComponents() {
        JSONObject palette = PALETTE_ELEMENTS.get();
        JSONArray result = new JSONArray();
        // Entries follow the palette's key iteration order. Only the property key names inside
        // each entry are sorted.
        if (palette != null && !palette.isEmpty()) {
            for (String className : palette.keySet()) {
                // Skips any key containing "BuilderTheme", because those settings are handled by
                // the update_* functions.
                if (className.contains("BuilderTheme")) continue;
                JSONObject comp = palette.optJSONObject(className);
                // Palette values that are not objects are skipped silently.
                if (comp == null) continue;
                JSONObject entry = new JSONObject();
                entry.put("className", className);
                entry.put("label", comp.optString("label", className));
                JSONObject props = comp.optJSONObject("properties");
                // The "keys" field is omitted when the palette entry has no properties or only an
                // empty object.
                if (props != null && !props.isEmpty()) {
                    List<String> keys = new ArrayList<>(props.keySet());
                    Collections.sort(keys);
                    entry.put("keys", new JSONArray(keys));
                }
                result.put(entry);
            }
        }
        // Reached when the palette is null or empty, or when every key was filtered out. The
        // output shape differs here: a note plus a flat array of className strings.
        if (result.length() == 0) {
            // No palette context — return known component classNames so LLM knows what's available
            JSONObject fallback = new JSONObject();
            fallback.put("note", "No palette data available. Use these well-known component classNames:");
            JSONArray names = new JSONArray();
            for (String known : ThemeComponentSchema.knownClassNames()) names.put(known);
            fallback.put("components", names);
            return fallback.toString();
        }
        // If the palette lacks LoginPageComponent, an entry for it is appended. That entry has a
        // note instead of keys, so the model can still address it through apply_component_changes.
        boolean hasLoginPage = false;
        for (int i = 0; i < result.length(); i++) {
            JSONObject entry = result.optJSONObject(i);
            if (entry != null && "org.prinevik.theme.lib.LoginPageComponent"
                    .equals(entry.optString("className"))) {
                hasLoginPage = true;
                break;
            }
        }
        if (!hasLoginPage) {
            result.put(new JSONObject()
                    .put("className", "org.prinevik.theme.lib.LoginPageComponent")
                    .put("label", "Login Page")
                    .put("note", "Set customLogin=\"true\" to enable the custom login page;"
                            + " the tool does this for you if you set any other login page property."));
        }
        // The normal output wraps the entry array under "components", the same field name the
        // fallback uses.
        JSONObject out = new JSONObject();
        out.put("components", result);
        return out.toString();
    }

    /**
     * Return the palette definitions for one or more components by className.
     * Accepts a single className or a comma-separated list.
     */
    private String fnGetComponentDefinitions(JSONObject args) {
        // 'classNames' takes priority; the singular 'className' is read only when 'classNames' is
        // absent.
        String raw = args.optString("classNames", args.optString("className", "")).trim();
        if (raw.isEmpty()) return createErrorResult("classNames is required. Call get_theme_components() to see available classNames.");

        JSONObject palette = PALETTE_ELEMENTS.get();
        // Unlike listing and component creation, this handler has no schema fallback and needs
        // palette data.
        if (palette == null || palette.length() == 0) return createErrorResult("No palette data available for this session.");

        // Lowercased key to original key, so lookups ignore case while responses use the palette's
        // own spelling.
        Map<String, String> lowerToKey = new LinkedHashMap<>();
        for (String key : palette.keySet()) lowerToKey.put(key.toLowerCase(), key);
        List<String> available = new ArrayList<>();
        // The available list drops BuilderTheme entries and is sorted. It is attached to every
        // failed lookup.
        for (String key : palette.keySet()) if (!key.contains("BuilderTheme")) available.add(key);
        Collections.sort(available);

        // Empty tokens are skipped. For example, 'A,,B' yields two definitions, in request order,
        // each either a success or an error entry.
        String[] tokens = raw.split(",");
        JSONArray definitions = new JSONArray();
        for (String t : tokens) {
            String requested = t.trim();
            if (requested.isEmpty()) continue;
            definitions.put(resolveThemeDefinition(requested, palette, lowerToKey, available));
        }

        JSONObject result = new JSONObject();
        result.put("definitions", definitions);
        return result.toString();
    }

    private JSONObject resolveThemeDefinition(String requested, JSONObject palette,
            Map<String, String> lowerToKey, List<String> available) {
        // For example, "org.prinevik.theme.lib.cardcomponent" resolves to the palette's canonical
        // spelling, which is then returned as className.
        String canonicalKey = lowerToKey.get(requested.toLowerCase());
        // An exact match ignoring case yields success with the canonical className.
        if (canonicalKey != null) {
            JSONObject comp = palette.optJSONObject(canonicalKey);
            JSONObject entry = new JSONObject();
            entry.put("success", true);
            entry.put("className", canonicalKey);
            // The label falls back to the canonical className when the entry is not an object or
            // has no label.
            entry.put("label", comp != null ? comp.optString("label", canonicalKey) : canonicalKey);
            if (comp != null) {
                // propertyOptions and defaultProperties are included only when present in the
                // palette entry.
                JSONArray propOpts = comp.optJSONArray("propertyOptions");
                if (propOpts != null) entry.put("propertyOptions", propOpts);
                JSONObject defaults = comp.optJSONObject("properties");
                if (defaults != null) entry.put("defaultProperties", defaults);
            }
            return entry;
        }
        // Partial match: short name suffix or substring
        String lowerReq = requested.toLowerCase();
        // A palette key counts as a partial match when its lowercased form contains the lowercased
        // request anywhere. For example, 'cardcomponent' matches
        // 'org.prinevik.theme.lib.CardComponent'. BuilderTheme keys are not excluded here.
        List<String> partialMatches = new ArrayList<>();
        for (String key : lowerToKey.keySet()) {
            if (key.endsWith(lowerReq) || key.contains(lowerReq))
                partialMatches.add(lowerToKey.get(key));
        }
        JSONObject error = new JSONObject();
        error.put("success", false);
        error.put("requestedClassName", requested);
        error.put("error", "Component '" + requested + "' not found in palette.");
        if (!partialMatches.isEmpty()) error.put("partialMatches", new JSONArray(partialMatches));
        // Failure entries carry success=false, the request, any partial matches and the full
        // filtered list.
        error.put("availableClassNames", new JSONArray(available));
        return error;
    }

    // ========================================================================
    // Internal helpers
    // ========================================================================

    /**
     * Create a minimal component block using palette metadata from PALETTE_ELEMENTS.
     *
     * @return a new component block JSONObject, or null if className not in context
     */
    private JSONObject createComponentFromPalette(String className) {
        JSONObject palette = PALETTE_ELEMENTS.get();
        // Returns null when there is no palette or no entry for this exact, case-sensitive
        // className. initComponent then tries the schema.
        if (palette == null || !palette.has(className)) return null;

        JSONObject paletteEntry = palette.optJSONObject(className);
        if (paletteEntry == null) return null;

        JSONObject block = new JSONObject();
        block.put("className", className);

        // The prefix is copied only when it is non-empty.
        String prefix = paletteEntry.optString("prefix", "");
        if (!prefix.isEmpty()) block.put("prefix", prefix);

        // Use a copy of the palette entry's properties when present; otherwise derive the
        // defaults from propertyOptions.
        JSONObject existingProps = paletteEntry.optJSONObject("properties");
        if (existingProps != null && !existingProps.isEmpty()) {
            // The properties are deep-copied through a string round trip, so later edits to the
            // block do not change PALETTE_ELEMENTS.
            block.put("properties", new JSONObject(existingProps.toString()));
            return block;
        }

        JSONObject props = new JSONObject();
        JSONArray propOptions = paletteEntry.optJSONArray("propertyOptions");
        if (propOptions != null) {
            // Expects an array of sections, each holding a 'properties' array of {name, value}
            // objects. For example, a section with [{name:'headerBg', value:'#ffffff'}] gives
            // {headerBg:'#ffffff'}. Entries without a name or without a value are skipped.
            for (int i = 0; i < propOptions.length(); i++) {
                JSONObject section = propOptions.optJSONObject(i);
                if (section == null) continue;
                JSONArray sectionProps = section.optJSONArray("properties");
                if (sectionProps == null) continue;
                for (int j = 0; j < sectionProps.length(); j++) {
                    JSONObject propDef = sectionProps.optJSONObject(j);
                    if (propDef == null) continue;
                    String name = propDef.optString("name", "");
                    if (!name.isEmpty() && propDef.has("value")) {
                        // Carry over the palette default so the component block is self-contained
                        Object value = propDef.get("value");
                        // If the same name appears in several sections, the later value replaces
                        // the earlier one.
                        props.put(name, value);
                    }
                }
            }
        }
        // The block always gets a properties object, which may be empty when no section supplied
        // defaults.
        block.put("properties", props);
        return block;
    }

    /**
     * Ensures a component block exists in the theme properties map, creating it with
     * defaults if necessary. Also fills in the prefix from the schema if missing.
     * Resolution order for new blocks: palette (PALETTE_ELEMENTS) → known schema → bare block
     * for names that look like theme components.
     *
     * @return the component block JSONObject, or null if className is unknown in all sources
     */
    private JSONObject initComponent(JSONObject themeProperties, String className) {
        // An existing block is reused without being replaced; only missing fields are backfilled
        // below.
        JSONObject block = themeProperties.optJSONObject(className);

        if (block == null) {
            block = createComponentFromPalette(className);

            if (block == null) {
                block = ThemeComponentSchema.getSchema(className);
            }

            if (block == null) {
                // Not in the palette or the schema, but named like a theme component: create a bare block
                if (!isThemeComponentClassName(className)) {
                    return null;
                }
                block = new JSONObject()
                        .put("className", className)
                        .put("properties", new JSONObject());
                LogUtil.info(this.getClass().getName(), "Created a bare component block for " + className
                        + " — not in the palette or the static schema, but it names a theme component.");
            }

            // The new block is stored in the theme at once, so it persists even if the caller then
            // applies nothing.
            themeProperties.put(className, block);
            LogUtil.debug(this.getClass().getName(), "Created component block for " + className + " with defaults.");
        }

        // Ensure className field is present
        if (!block.has("className")) {
            // Blocks taken from the schema or from the theme may lack className, so it is added
            // from the argument.
            block.put("className", className);
        }

        // Fill in any properties from schema that are missing, and backfill prefix
        JSONObject schema = ThemeComponentSchema.getSchema(className);
        if (schema != null) {
            if (!block.has("prefix") && schema.has("prefix")) {
                block.put("prefix", schema.optString("prefix"));
            }
            JSONObject schemaProps = schema.optJSONObject("properties");
            if (schemaProps != null) {
                JSONObject compProps = block.optJSONObject("properties");
                if (compProps == null) {
                    compProps = new JSONObject();
                    block.put("properties", compProps);
                }
                for (String key : schemaProps.keySet()) {
                    if (!compProps.has(key)) {
                        // Schema values never overwrite existing keys, so values set by the user
                        // or the palette win.
                        compProps.put(key, schemaProps.get(key));
                    }
                }
            }
        }

        return block;
    }

    /**
     * Seeds base theme defaults into theme properties if not already present.
     */
    private void initBaseTheme(JSONObject themeProps) {
        // Adds only missing keys and never overwrites. Called by each update_* handler, but not by
        // patch_theme_properties or apply_component_changes.
        JSONObject defaults = ThemeComponentSchema.getBaseThemeDefaults();
        for (String key : defaults.keySet()) {
            if (!themeProps.has(key)) {
                themeProps.put(key, defaults.get(key));
            }
        }
    }

    /**
     * Gets the current theme or throws if not set.
     */
    private JSONObject requireTheme() {
        JSONObject theme = CURRENT_THEME.get();
        if (theme == null) {
            // The message reaches the model only inside the AgentException built in execute.
            throw new IllegalStateException("No active theme in context.");
        }
        return theme;
    }

    /**
     * Gets the theme.properties JSONObject from the theme, or null.
     */
    private JSONObject getThemeProperties(JSONObject theme) {
        // The expected path is theme → properties. A missing or non-object level at either step
        // returns null, which callers report as a missing 'theme.properties'.
        JSONObject themeBlock = theme.optJSONObject("theme");
        if (themeBlock == null) return null;
        return themeBlock.optJSONObject("properties");
    }

    /**
     * Resolves the correct theme.properties key prefixes based on the current sidebar mode.
     *
     * @return [sidebarPrefix, subMenuPrefix] for the mode, or null if mode is "no" or unknown
     */
    private String[] resolvePrefixes(JSONObject themeProps) {
        // With no horizontal_menu key the mode defaults to dark-sidebar, giving dx8-dark-sidebar
        // and dx8-dark. Sidebar and minimized modes share one prefix pair, and header and inline
        // modes share another.
        String menuType = themeProps.optString("horizontal_menu", "dark-sidebar");
        switch (menuType) {
            case "dark-sidebar":
            case "dark-minimized":
                return new String[]{"dx8-dark-sidebar", "dx8-dark"};
            case "light-sidebar":
            case "light-minimized":
                return new String[]{"dx8-light-sidebar", "dx8-light"};
            case "dark-header":
            case "dark-inline":
                return new String[]{"dx8-dark-header", "dx8-dark"};
            case "light-header":
            case "light-inline":
                return new String[]{"dx8-light-header", "dx8-light"};
            case "no":
            // Both 'no' and any value not listed return null. Nav updates then fail, and header
            // colors are not written.
            default:
                return null;
        }
    }

    /**
     * Sets a key-value pair on the target JSONObject if the value is non-null and non-empty.
     */
    private void mergeIfNotEmpty(JSONObject target, String key, String value) {
        // Null and empty values are skipped, but whitespace-only strings are stored because
        // nothing is trimmed here.
        if (value != null && !value.isEmpty()) {
            target.put(key, value);
        }
    }

    /**
     * Resolves a JSONObject argument that can be passed as a JSONObject or a JSON string.
     */
    private JSONObject resolveObjectArg(JSONObject args, String key) {
        // An argument already parsed as an object is returned directly. A string is parsed, and an
        // empty or unparsable string returns null.
        JSONObject obj = args.optJSONObject(key);
        if (obj != null) return obj;
        String str = args.optString(key, "").trim();
        if (!str.isEmpty()) {
            try { return new JSONObject(str); }
            catch (Exception e) { return null; }
        }
        return null;
    }

    private void saveResult(JSONObject theme) {
        // Sets both ThreadLocals to the same reference. Callers pass the object they got from
        // CURRENT_THEME, so the change that matters is in RESULT_HOLDER.
        CURRENT_THEME.set(theme);
        RESULT_HOLDER.set(theme);
    }

    private String createSuccessResult(String message, JSONObject theme) {
        // The returned JSON holds only status and message; the model learns of the theme's new
        // state only from that message.
        JSONObject result = new JSONObject();
        result.put("status", "ok");
        result.put("message", message);
        return result.toString();
    }

    private String createErrorResult(String message) {
        // Errors use the same two-field shape with status "error". Handlers return them instead of
        // throwing, so the model can read the message and retry.
        JSONObject result = new JSONObject();
        result.put("status", "error");
        result.put("message", message);
        return result.toString();
    }
}
