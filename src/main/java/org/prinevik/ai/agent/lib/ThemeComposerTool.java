/*
 * Lets a language model restyle a userview's theme through five function calls: header,
 * navigation, content colors, typography/spacing and sidebar mode. `getFunctions` publishes the
 * schemas the model sees, and `executeFunction` routes each call by name to an `fn*` handler.
 * Every handler follows the same order: fetch the userview with `requireUserview`, read its
 * arguments with `""` as the default, and reject the call if the required values are empty. Only
 * then does it walk to `setting.properties.theme.properties`, creating missing nodes, and write
 * each non-empty value under one or more theme keys. It finishes by persisting the whole userview
 * and returning a success result that includes it.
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
import org.json.JSONObject;

/**
 * Updates the theme of a Prinevik userview (header, navigation, content colors, typography, sidebar mode).
 * Extends UiComposerToolBase and saves changes through the inherited
 * {@link #persistUserview(org.json.JSONObject)} helper.
 */
public class ThemeComposerTool extends UiComposerToolBase {

    /** Hex color rule appended to color parameter descriptions to prevent invalid values like "blue". */
    private static final String COLOR_NOTE =
            "6-digit hex color string starting with #."
            + " Example: '#1e40af'."
            + " Never use CSS color names like 'blue' or 'white' — always use hex."
            + " If unsure use a sensible default from the brand palette.";

    /**
     * The returned name also serves as the message-key prefix in `getLabel` and `getDescription`.
     */
    @Override
    public String getName() {
        return "ThemeComposerTool";
    }

    /**
     * Reads the same version key from the shared agent bundle that `TextPromptAgentPrompt` uses.
     */
    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-palette\"></i>";
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    /**
     * Unlike the label and description, this card text is fixed English and is not looked up in
     * the bundle.
     */
    @Override
    public String getInfoTemplate() {
        return "<div><dl><dt>Name</dt><dd>ThemeComposerTool</dd>"
                + "<dt>Description</dt><dd>Updates userview theme: colors, typography, sidebar mode</dd></dl></div>";
    }

    /**
     * Builds new schema objects on each call; the function names here must match the `switch`
     * cases in `executeFunction` character for character, and each "Maps to" note names the theme
     * keys the matching handler actually writes, so change both together.
     */
    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();

        // ── Header theme ──────────────────────────────────────────────────────
        Function updateHeader = new Function(
                "update_header_theme",
                "Update the userview header bar appearance: background color, text/logo color, and height."
                + " Call this to change the top navigation bar color scheme."
        );
        // The hex rule in `COLOR_NOTE` lives only in these descriptions; the handlers store any
        // non-empty string as given.
        updateHeader.addParameter("headerBackground", Function.ParameterType.STRING,
                "Header bar background color. " + COLOR_NOTE
                + " Example: '#003A70' (dark blue) or '#ffffff' (white)."
                + " Maps to: dx8headerColor.", true);
        updateHeader.addParameter("headerFontColor", Function.ParameterType.STRING,
                "Color of text and icons in the header bar. " + COLOR_NOTE
                + " Example: '#ffffff' (white text on dark bg) or '#1f2937' (dark text on light bg)."
                + " Maps to: dx8headerFontColor.", true);
        // Height is a CSS length rather than a color, so it gets no `COLOR_NOTE`; the value is
        // written to `global-headerHeight` verbatim.
        updateHeader.addParameter("headerHeight", Function.ParameterType.STRING,
                "Header bar height as CSS value with unit."
                + " Example: '60px' or '80px'."
                + " Maps to: global-headerHeight.", true);
        functions.add(updateHeader);

        // ── Navigation theme ──────────────────────────────────────────────────
        Function updateNav = new Function(
                "update_nav_theme",
                "Update ALL sidebar/navigation panel colors as a cohesive set: background, menu item colors, active item highlight, badge colors."
                + " When asked to apply a color theme to the sidebar, ALWAYS derive and provide ALL parameters together — never call this with only one or two parameters."
                + " A 'red theme' means: red sidebar background, light text/icons, a lighter red active background, white active text, and matching badge colors."
        );
        // The description asks the model for a full set, but `fnUpdateNavTheme` accepts a partial
        // set as long as one of its four checked colors is non-empty.
        updateNav.addParameter("navBackground", Function.ParameterType.STRING,
                "Navigation sidebar background color. " + COLOR_NOTE
                + " Maps to: dx8navBackground.", true);
        // An empty string leaves `dx8navLinkBackground` unwritten, because `mergeIfNotEmpty` skips
        // it; any earlier value in the theme stays in place.
        updateNav.addParameter("navMenuBackground", Function.ParameterType.STRING,
                "Background color for individual menu item rows (hover/idle state)."
                + " Use empty string \"\" to inherit navBackground. " + COLOR_NOTE
                + " Maps to: dx8navLinkBackground.", true);
        updateNav.addParameter("navLinkColor", Function.ParameterType.STRING,
                "Default color of navigation link text and icons. " + COLOR_NOTE
                + " Maps to: dx8navLinkColor + dx8navLinkIcon.", true);
        updateNav.addParameter("navActiveLinkBackground", Function.ParameterType.STRING,
                "Background color of the currently active (selected) menu item. " + COLOR_NOTE
                + " Maps to: dx8navActiveLinkBackground.", true);
        updateNav.addParameter("navActiveLinkColor", Function.ParameterType.STRING,
                "Text and icon color of the currently active menu item. " + COLOR_NOTE
                + " Maps to: dx8navActiveLinkColor + dx8navActiveIconColor.", true);
        // The stated defaults exist only in this text; no handler writes them when the argument is
        // empty.
        updateNav.addParameter("navBadgeBackground", Function.ParameterType.STRING,
                "Background color of notification badges on menu items."
                + " Use empty string \"\" to keep current. " + COLOR_NOTE
                + " Default: '#4B6EEC'. Maps to: dx8navBadge.", true);
        updateNav.addParameter("navBadgeColor", Function.ParameterType.STRING,
                "Text color of notification badges on menu items."
                + " Use empty string \"\" to keep current. " + COLOR_NOTE
                + " Default: '#FFFFFF'. Maps to: dx8navBadgeText.", true);
        functions.add(updateNav);

        // ── Content area theme ────────────────────────────────────────────────
        Function updateContent = new Function(
                "update_content_theme",
                "Update the main content area colors: page background, content cards background,"
                + " primary brand color, and body text color."
                + " Call this for overall page color scheme changes."
        );
        updateContent.addParameter("pageBackground", Function.ParameterType.STRING,
                "Outer page/canvas background color. " + COLOR_NOTE
                + " Maps to: dx8background.", true);
        updateContent.addParameter("contentBackground", Function.ParameterType.STRING,
                "Content area and card background color. " + COLOR_NOTE
                + " Maps to: dx8contentbackground.", true);
        // One argument feeds two theme keys; see `fnUpdateContentTheme`.
        updateContent.addParameter("primaryColor", Function.ParameterType.STRING,
                "Primary brand/accent color used for buttons, highlights, links. " + COLOR_NOTE
                + " Maps to: dx8primaryColor + dx8generalAccentColor.", true);
        updateContent.addParameter("bodyFontColor", Function.ParameterType.STRING,
                "Main body text color. " + COLOR_NOTE
                + " Maps to: dx8fontColor + dx8contentFontColor.", true);
        functions.add(updateContent);

        // ── Typography & spacing ──────────────────────────────────────────────
        Function updateTypo = new Function(
                "update_typography",
                "Update global typography and spacing: font size, border radius, and line height."
                + " Call this to change the overall text feel and component roundness."
        );
        updateTypo.addParameter("fontSize", Function.ParameterType.STRING,
                "Base font size as CSS value with px unit."
                + " Example: '14px' (compact) or '16px' (comfortable)."
                + " Maps to: global-fontSize.", true);
        updateTypo.addParameter("borderRadius", Function.ParameterType.STRING,
                "Default border radius for components."
                + " CSS value with px unit."
                + " Example: '4px' (sharp) or '12px' (rounded) or '0px' (square)."
                + " Maps to: global-borderRadius.", true);
        updateTypo.addParameter("lineHeight", Function.ParameterType.STRING,
                "Line height multiplier as unitless number."
                + " Example: '1.5' (standard) or '1.8' (spacious)."
                + " Maps to: global-lineHeight.", true);
        // Sidebar width is offered under the typography function and is handled there, written to
        // `global-sidebarWidth`.
        updateTypo.addParameter("sidebarWidth", Function.ParameterType.STRING,
                "Sidebar navigation width as CSS value with px unit."
                + " Example: '240px' or '280px'."
                + " Maps to: global-sidebarWidth.", true);
        functions.add(updateTypo);

        // ── Sidebar mode ─────────────────────────────────────────────────────
        Function updateSidebarMode = new Function(
                "update_sidebar_mode",
                "Switch the sidebar navigation display mode and enable/disable dark sidebar variant."
                + " Call this to change the navigation layout style."
        );
        // The allowed modes are listed only for the model; `fnUpdateSidebarMode` trims the value
        // and stores any non-empty string under `horizontal_menu`.
        updateSidebarMode.addParameter("mode", Function.ParameterType.STRING,
                "Navigation layout mode."
                + " Exactly one of: dark-sidebar | light-sidebar | top (horizontal top nav) | top-sidebar (hybrid)."
                + " Most common choices: dark-sidebar (dark background sidebar) or light-sidebar (white sidebar)."
                + " Maps to: horizontal_menu.");
        // These flags travel and are stored as the strings `"true"`/`"false"`, not JSON booleans.
        updateSidebarMode.addParameter("hideSidebarUserMenu", Function.ParameterType.STRING,
                "Whether to hide the user info/avatar section in the sidebar."
                + " Exactly one of: true | false. Default: false.", true);
        updateSidebarMode.addParameter("enableResponsiveSwitch", Function.ParameterType.STRING,
                "Whether to show a mobile/desktop layout toggle button."
                + " Exactly one of: true | false. Default: false.", true);
        functions.add(updateSidebarMode);

        return functions;
    }

    /**
     * Validation failures and unknown names come back as normal error-result strings the model can
     * read; only thrown exceptions become an `AgentException`.
     */
    @Override
    protected String executeFunction(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        String functionName = call.getName();
        JSONObject arguments = call.getArguments();
        LogUtil.debug(this.getClass().getName(), "[LLM→TOOL] function=" + functionName + " args=" + arguments);

        // Any exception raised inside a handler, including from `requireUserview` or
        // `persistUserview`, is logged with its stack trace and rethrown carrying just the message
        // text.
        try {
            String result;
            switch (functionName) {
                case "update_header_theme":  result = fnUpdateHeaderTheme(arguments);  break;
                case "update_nav_theme":     result = fnUpdateNavTheme(arguments);     break;
                case "update_content_theme": result = fnUpdateContentTheme(arguments); break;
                case "update_typography":    result = fnUpdateTypography(arguments);   break;
                case "update_sidebar_mode":  result = fnUpdateSidebarMode(arguments);  break;
                // An unknown name does not throw, so the model receives a readable result naming
                // the function it tried.
                default:
                    result = createErrorResult("Unknown function: " + functionName);
            }
            LogUtil.debug(this.getClass().getName(), "[TOOL→LLM] function=" + functionName + " result=" + result);
            return result;
        } catch (Exception e) {
            LogUtil.error(this.getClass().getName(), e, "Error in ThemeComposerTool." + functionName);
            throw new AgentException("ThemeComposerTool error: " + e.getMessage());
        }
    }

    // ── Navigation helper ─────────────────────────────────────────────────────

    /**
     * Returns the theme.properties JSONObject inside userview.setting.properties.theme.properties.
     * Creates any missing nodes along the path.
     */
    private JSONObject getOrCreateThemeProperties(JSONObject userview) {
        // `optJSONObject` yields null both when the key is absent and when its value is not an
        // object, so in either case a new empty object takes its place.
        JSONObject setting = userview.optJSONObject("setting");
        if (setting == null) {
            setting = new JSONObject();
            userview.put("setting", setting);
        }
        JSONObject settingProps = setting.optJSONObject("properties");
        if (settingProps == null) {
            settingProps = new JSONObject();
            setting.put("properties", settingProps);
        }
        // A theme node created here gets the `BuilderTheme` class name and an empty properties
        // object; an existing theme keeps whatever class name it already has.
        JSONObject theme = settingProps.optJSONObject("theme");
        if (theme == null) {
            theme = new JSONObject();
            theme.put("className", "org.prinevik.plugin.enterprise.BuilderTheme");
            theme.put("properties", new JSONObject());
            settingProps.put("theme", theme);
        }
        // This covers a theme node that exists but has no usable properties object.
        JSONObject themeProps = theme.optJSONObject("properties");
        if (themeProps == null) {
            themeProps = new JSONObject();
            theme.put("properties", themeProps);
        }
        return themeProps;
    }

    /**
     * An empty value means "keep what is there", so none of these functions can clear a key. For
     * example, headerBackground `"#003A70"` with the other two empty writes only `dx8headerColor`.
     */
    private void mergeIfNotEmpty(JSONObject target, String key, String value) {
        if (value != null && !value.isEmpty()) {
            target.put(key, value);
        }
    }

    // ── fnUpdateHeaderTheme ───────────────────────────────────────────────────

    private String fnUpdateHeaderTheme(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnUpdateHeaderTheme] args=" + args);

        // The userview is fetched before validation, so a missing userview surfaces as an
        // exception even when the arguments would also be rejected.
        JSONObject userview = requireUserview();

        // Absent arguments become `""`, which lets the checks below use `isEmpty` without null
        // tests.
        String headerBg      = args.optString("headerBackground", "");
        String headerFontColor = args.optString("headerFontColor", "");
        String headerHeight  = args.optString("headerHeight", "");

        // A rejected call returns before any theme node is created or anything is persisted,
        // leaving the userview untouched.
        if (headerBg.isEmpty() && headerFontColor.isEmpty() && headerHeight.isEmpty()) {
            return createErrorResult("At least one of headerBackground, headerFontColor, or headerHeight is required.");
        }

        JSONObject themeProps = getOrCreateThemeProperties(userview);
        mergeIfNotEmpty(themeProps, "dx8headerColor",      headerBg);
        mergeIfNotEmpty(themeProps, "dx8headerFontColor", headerFontColor);
        mergeIfNotEmpty(themeProps, "global-headerHeight", headerHeight);

        // The whole userview is saved, not just the theme, and the success result embeds the
        // updated userview for the model to inspect.
        persistUserview(userview);
        return createSuccessResult("Header theme updated.", userview);
    }

    // ── fnUpdateNavTheme ──────────────────────────────────────────────────────

    private String fnUpdateNavTheme(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnUpdateNavTheme] args=" + args);

        JSONObject userview = requireUserview();

        String navBackground        = args.optString("navBackground", "");
        String navMenuBackground    = args.optString("navMenuBackground", "");
        String navLinkColor         = args.optString("navLinkColor", "");
        String navActiveLinkBg      = args.optString("navActiveLinkBackground", "");
        String navActiveLinkColor   = args.optString("navActiveLinkColor", "");
        String navBadgeBackground   = args.optString("navBadgeBackground", "");
        String navBadgeColor        = args.optString("navBadgeColor", "");

        // Only four of the seven arguments count here: a call carrying just `navMenuBackground` or
        // badge colors is rejected even though those values are non-empty.
        if (navBackground.isEmpty() && navLinkColor.isEmpty()
                && navActiveLinkBg.isEmpty() && navActiveLinkColor.isEmpty()) {
            return createErrorResult("At least one nav theme property is required.");
        }

        JSONObject themeProps = getOrCreateThemeProperties(userview);
        mergeIfNotEmpty(themeProps, "dx8navBackground",           navBackground);
        mergeIfNotEmpty(themeProps, "dx8navLinkBackground",       navMenuBackground);
        mergeIfNotEmpty(themeProps, "dx8navLinkColor",            navLinkColor);
        // The link color drives both text and icon, so navLinkColor `"#ffffff"` sets
        // `dx8navLinkColor` and `dx8navLinkIcon` to `"#ffffff"`.
        mergeIfNotEmpty(themeProps, "dx8navLinkIcon",             navLinkColor);
        mergeIfNotEmpty(themeProps, "dx8navActiveLinkBackground", navActiveLinkBg);
        mergeIfNotEmpty(themeProps, "dx8navActiveLinkColor",      navActiveLinkColor);
        // The active color is likewise copied to both the active text key and the active icon key.
        mergeIfNotEmpty(themeProps, "dx8navActiveIconColor",      navActiveLinkColor);
        mergeIfNotEmpty(themeProps, "dx8navBadge",                navBadgeBackground);
        mergeIfNotEmpty(themeProps, "dx8navBadgeText",            navBadgeColor);

        persistUserview(userview);
        return createSuccessResult("Navigation theme updated.", userview);
    }

    // ── fnUpdateContentTheme ──────────────────────────────────────────────────

    private String fnUpdateContentTheme(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnUpdateContentTheme] args=" + args);

        JSONObject userview = requireUserview();

        String pageBackground   = args.optString("pageBackground", "");
        String contentBg        = args.optString("contentBackground", "");
        String primaryColor     = args.optString("primaryColor", "");
        String bodyFontColor    = args.optString("bodyFontColor", "");

        if (pageBackground.isEmpty() && contentBg.isEmpty()
                && primaryColor.isEmpty() && bodyFontColor.isEmpty()) {
            return createErrorResult("At least one content theme property is required.");
        }

        JSONObject themeProps = getOrCreateThemeProperties(userview);
        // Each content argument maps to its own key except `primaryColor` and `bodyFontColor`,
        // which are each written to two keys.
        mergeIfNotEmpty(themeProps, "dx8background",          pageBackground);
        mergeIfNotEmpty(themeProps, "dx8contentbackground",  contentBg);
        mergeIfNotEmpty(themeProps, "dx8primaryColor",       primaryColor);
        // The accent color always follows the primary color; it cannot be set separately through
        // this tool.
        mergeIfNotEmpty(themeProps, "dx8generalAccentColor", primaryColor);
        mergeIfNotEmpty(themeProps, "dx8fontColor",          bodyFontColor);
        mergeIfNotEmpty(themeProps, "dx8contentFontColor",   bodyFontColor);

        persistUserview(userview);
        return createSuccessResult("Content theme updated.", userview);
    }

    // ── fnUpdateTypography ────────────────────────────────────────────────────

    private String fnUpdateTypography(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnUpdateTypography] args=" + args);

        JSONObject userview = requireUserview();

        String fontSize     = args.optString("fontSize", "");
        String borderRadius = args.optString("borderRadius", "");
        String lineHeight   = args.optString("lineHeight", "");
        String sidebarWidth = args.optString("sidebarWidth", "");

        if (fontSize.isEmpty() && borderRadius.isEmpty()
                && lineHeight.isEmpty() && sidebarWidth.isEmpty()) {
            return createErrorResult("At least one typography property is required.");
        }

        // Typography values are CSS strings stored exactly as given, with no unit or range check.
        JSONObject themeProps = getOrCreateThemeProperties(userview);
        mergeIfNotEmpty(themeProps, "global-fontSize",    fontSize);
        mergeIfNotEmpty(themeProps, "global-borderRadius", borderRadius);
        mergeIfNotEmpty(themeProps, "global-lineHeight",   lineHeight);
        mergeIfNotEmpty(themeProps, "global-sidebarWidth", sidebarWidth);

        persistUserview(userview);
        return createSuccessResult("Typography updated.", userview);
    }

    // ── fnUpdateSidebarMode ───────────────────────────────────────────────────

    private String fnUpdateSidebarMode(JSONObject args) {
        LogUtil.debug(this.getClass().getName(), "[fnUpdateSidebarMode] args=" + args);

        JSONObject userview = requireUserview();

        // Only `mode` is trimmed; the two flags are stored as received, including any whitespace.
        String mode                  = args.optString("mode", "").trim();
        String hideSidebarUserMenu   = args.optString("hideSidebarUserMenu", "");
        String enableResponsiveSwitch = args.optString("enableResponsiveSwitch", "");

        // `mode` is the only argument this handler insists on; both flags may be empty and then
        // leave their keys unchanged.
        if (mode.isEmpty()) {
            return createErrorResult("mode is required.");
        }

        JSONObject themeProps = getOrCreateThemeProperties(userview);
        // horizontal_menu is a key directly in theme properties — not nested under a "mode" key
        themeProps.put("horizontal_menu", mode);
        mergeIfNotEmpty(themeProps, "hideSidebarUserMenu",     hideSidebarUserMenu);
        mergeIfNotEmpty(themeProps, "enableResponsiveSwitch",  enableResponsiveSwitch);

        persistUserview(userview);
        // The message echoes the trimmed mode, which is exactly what was stored under
        // `horizontal_menu`.
        return createSuccessResult("Sidebar mode set to '" + mode + "'.", userview);
    }
}
