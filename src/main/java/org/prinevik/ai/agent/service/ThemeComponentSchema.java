/*
 * Holds a fixed catalogue of theme-component style templates and one flat set of base theme
 * property values, all built once when the class initialises. Each component template is a JSON
 * object keyed in SCHEMAS by its className string. Each template has a "className" field, a
 * "properties" object of default values and, for every component but the login page, a "prefix"
 * string. All values are stored as strings, including sizes, colours, numbers and flags. The
 * public getters never hand out the shared objects: getSchema and getBaseThemeDefaults return
 * fresh copies, and the lookup helpers only read the map.
 */
package org.prinevik.ai.agent.service;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Static-only holder: the class is final and its constructor is private, so state lives only in
 * the two static fields filled by the static block.
 */
public final class ThemeComponentSchema {

    /**
     * Serves twice, as the map key for the login entry and as the className written inside that
     * entry, so the two can never differ.
     */
    public static final String LOGIN_PAGE_CLASS = "org.prinevik.theme.lib.LoginPageComponent";
    /**
     * Its value matches the literal key written into the login schema's properties, so a rename
     * must change both places together.
     */
    public static final String CUSTOM_LOGIN_PROPERTY = "customLogin";

    /**
     * Maps each className to its template; getSchema copies a template before returning it, so
     * callers cannot change these shared objects.
     */
    private static final Map<String, JSONObject> SCHEMAS;
    /**
     * Flat map of base theme values with no className/prefix/properties wrapper; it is read only
     * through getBaseThemeDefaults, which copies it.
     */
    private static final JSONObject BASE_THEME_DEFAULTS;

    static {
        // A LinkedHashMap keeps insertion order, so knownClassNames lists classes in the order
        // registered below, from Accordion first to the login page last.
        Map<String, JSONObject> map = new LinkedHashMap<String, JSONObject>();

        // Each key is repeated as a literal "className" inside its builder; if the two strings
        // drift apart, a lookup by a schema's own className would return null.
        map.put("org.prinevik.theme.lib.AccordionComponent", buildAccordionSchema());
        map.put("org.prinevik.theme.lib.CardComponent", buildCardSchema());
        map.put("org.prinevik.theme.lib.ListComponent", buildListSchema());
        map.put("org.prinevik.theme.lib.TabComponent", buildTabSchema());
        map.put("org.prinevik.theme.lib.TableComponent", buildTableSchema());
        map.put("org.prinevik.theme.lib.BreadcrumbComponent", buildBreadcrumbSchema());
        map.put("org.prinevik.theme.lib.DropdownComponent", buildDropdownSchema());
        map.put("org.prinevik.theme.lib.PaginationComponent", buildPaginationSchema());
        map.put("org.prinevik.theme.lib.WizardComponent", buildWizardSchema());
        map.put("org.prinevik.theme.lib.ButtonComponent", buildButtonSchema());
        map.put("org.prinevik.theme.lib.TypographyComponent", buildTypographySchema());
        map.put("org.prinevik.theme.lib.CheckboxComponent", buildCheckboxSchema());
        map.put("org.prinevik.theme.lib.FormComponent", buildFormSchema());
        map.put("org.prinevik.theme.lib.InputComponent", buildInputSchema());
        map.put("org.prinevik.theme.lib.RadioComponent", buildRadioSchema());
        map.put("org.prinevik.theme.lib.UploadComponent", buildUploadSchema());
        // Registered last and through the constant, so its key and embedded className come from
        // one source.
        map.put(LOGIN_PAGE_CLASS, buildLoginPageSchema());

        // Only the map becomes read-only; the JSONObjects inside stay mutable, which is why
        // getSchema copies instead of returning them.
        SCHEMAS = Collections.unmodifiableMap(map);
        // Assigned after SCHEMAS but independent of it; both finals are set exactly once here
        // before any static method can run.
        BASE_THEME_DEFAULTS = buildBaseThemeDefaults();
    }

    private ThemeComponentSchema() {}

    /**
     * Returns a private copy of the template for className, or null when the name is not
     * registered; a null className also yields null, since no null key is ever stored.
     */
    public static JSONObject getSchema(String className) {
        JSONObject schema = SCHEMAS.get(className);
        // Serialising and reparsing builds new objects at every level, so the nested "properties"
        // object is copied as well, not shared. Example: change "padding" to "16px" in a copy of
        // CardComponent, and the next getSchema call still shows "24px".
        return schema != null ? new JSONObject(schema.toString()) : null;
    }

    /**
     * Same membership test as getSchema returning non-null, but without the cost of copying the
     * template.
     */
    public static boolean isKnownComponent(String className) {
        return SCHEMAS.containsKey(className);
    }

    public static Set<String> knownClassNames() {
        // The key set of an unmodifiable map is itself read-only, so callers can iterate the 17
        // class names in registration order but cannot add or remove any.
        return SCHEMAS.keySet();
    }

    // LoginPageComponent: customLogin is a boolean-like toggle that
    // defaults to "false".
    private static JSONObject buildLoginPageSchema() {
        // Unlike the sixteen other builders, this one writes no "prefix" key, so code reading
        // "prefix" from every schema must handle its absence here.
        JSONObject schema = new JSONObject();
        schema.put("className", LOGIN_PAGE_CLASS);
        JSONObject props = new JSONObject();
        // The flag is stored as the string "false", not a JSON boolean, matching the string-only
        // values used everywhere else in this class.
        props.put("customLogin", "false");
        schema.put("properties", props);
        return schema;
    }

    /**
     * Baseline theme property values (dx8 defaults). Returns a copy so
     * callers cannot modify the shared defaults.
     */
    public static JSONObject getBaseThemeDefaults() {
        // Returns a deep copy via toString and reparse, so a caller that overrides, say,
        // "primaryColor" cannot change what later callers receive.
        return new JSONObject(BASE_THEME_DEFAULTS.toString());
    }

    /**
     * Builds the flat default map. Keys are grouped by name prefix, and each put with a new key
     * adds an entry; a repeated key would silently overwrite the earlier value.
     */
    private static JSONObject buildBaseThemeDefaults() {
        JSONObject p = new JSONObject();
        // "horizontal_menu" is the only key here written in underscore form; it is looked up by
        // this exact spelling.
        p.put("horizontal_menu", "dark-sidebar");
        // Boolean-like settings in this map are the strings "true" and "false", never JSON
        // booleans.
        p.put("hideSidebarUserMenu", "true");
        p.put("primaryColor", "#1677ff");
        p.put("dx8background", "#f5f5f5");
        p.put("dx8contentbackground", "#FFFFFF");
        p.put("dx8borderColor", "rgba(5, 5, 5, 0.06)");
        p.put("dx8footerBackground", "#FFFFFF");
        p.put("dx8footerColor", "#252F4A");
        // This group and the three that follow (light-sidebar, dark-header, light-header) do not
        // share one key set. Light-sidebar adds navActiveLinkBackground, and light-header has
        // navActiveLinkBackground but no navActiveLinkColor or navActiveIconColor, so a loop over
        // groups cannot assume the same suffixes.
        p.put("dx8-dark-sidebar-headerColor", "#FFFFFF");
        p.put("dx8-dark-sidebar-headerFontColor", "#001529");
        p.put("dx8-dark-sidebar-navBackground", "#001529");
        p.put("dx8-dark-sidebar-navLinkBackground", "#001529");
        p.put("dx8-dark-sidebar-navLinkColor", "rgba(255, 255, 255, 0.65)");
        p.put("dx8-dark-sidebar-navLinkIcon", "rgba(255, 255, 255, 0.65)");
        p.put("dx8-dark-sidebar-navActiveLinkColor", "#FFFFFF");
        p.put("dx8-dark-sidebar-navActiveIconColor", "#FFFFFF");
        p.put("dx8-dark-sidebar-navBadge", "#ff4d4f");
        p.put("dx8-dark-sidebar-navBadgeText", "#ffffff");
        p.put("dx8-dark-sidebar-navScrollbarThumb", "#4D5F82");
        // The subMenu keys are split only by dark/light, not by sidebar/header, so one pair of
        // values covers both layouts of each tone.
        p.put("dx8-dark-subMenuBgColor", "#000c17");
        p.put("dx8-dark-subMenuColor", "rgba(255, 255, 255, 0.65)");
        p.put("dx8-light-sidebar-headerColor", "#f5f5f5");
        p.put("dx8-light-sidebar-headerFontColor", "rgba(0, 0, 0, 0.88)");
        p.put("dx8-light-sidebar-navBackground", "#FFFFFF");
        p.put("dx8-light-sidebar-navLinkBackground", "#FFFFFF");
        p.put("dx8-light-sidebar-navLinkColor", "rgba(0, 0, 0, 0.88)");
        p.put("dx8-light-sidebar-navLinkIcon", "rgba(0, 0, 0, 0.88)");
        p.put("dx8-light-sidebar-navActiveLinkBackground", "#E6F4FF");
        p.put("dx8-light-sidebar-navActiveLinkColor", "#1677FF");
        p.put("dx8-light-sidebar-navActiveIconColor", "#1677FF");
        p.put("dx8-light-sidebar-navBadge", "#ff4d4f");
        p.put("dx8-light-sidebar-navBadgeText", "#ffffff");
        p.put("dx8-light-sidebar-navScrollbarThumb", "#F1F1F4");
        p.put("dx8-light-subMenuBgColor", "#fafafa");
        p.put("dx8-light-subMenuColor", "#001529");
        p.put("dx8-dark-header-headerColor", "#001529");
        p.put("dx8-dark-header-headerFontColor", "#FFFFFF");
        p.put("dx8-dark-header-navBackground", "#001529");
        p.put("dx8-dark-header-navLinkBackground", "#001529");
        p.put("dx8-dark-header-navLinkColor", "rgba(255, 255, 255, 0.65)");
        p.put("dx8-dark-header-navLinkIcon", "rgba(255, 255, 255, 0.65)");
        p.put("dx8-dark-header-navActiveLinkColor", "#FFFFFF");
        p.put("dx8-dark-header-navActiveIconColor", "#FFFFFF");
        p.put("dx8-dark-header-navBadge", "#ff4d4f");
        p.put("dx8-dark-header-navBadgeText", "#ffffff");
        p.put("dx8-dark-header-navScrollbarThumb", "#F1F1F4");
        p.put("dx8-light-header-headerColor", "#FFFFFF");
        p.put("dx8-light-header-headerFontColor", "#252F4A");
        p.put("dx8-light-header-navBackground", "#FFFFFF");
        p.put("dx8-light-header-navLinkBackground", "#FFFFFF");
        p.put("dx8-light-header-navLinkColor", "#4B5675");
        p.put("dx8-light-header-navLinkIcon", "#4B5675");
        p.put("dx8-light-header-navActiveLinkBackground", "#F9F9F9");
        p.put("dx8-light-header-navBadge", "#ff4d4f");
        p.put("dx8-light-header-navBadgeText", "#ffffff");
        p.put("dx8-light-header-navScrollbarThumb", "#F1F1F4");
        // The global- values are CSS-style length strings with units ("280px"), except lineHeight,
        // which is a bare ratio, and footerPadding, which holds two lengths.
        p.put("global-sidebarWidth", "280px");
        p.put("global-contentWidth", "1560px");
        p.put("global-contentPaddingInline", "40px");
        p.put("global-contentPaddingInlineSM", "20px");
        p.put("global-footerHeight", "54px");
        p.put("global-footerPadding", "16px 50px");
        p.put("global-headerHeight", "64px");
        p.put("global-headerPadding", "20px");
        p.put("global-fontSize", "14px");
        p.put("global-lineHeight", "1.5714285714285714");
        p.put("global-iconMarginInline", "10px");
        p.put("global-iconSize", "14px");
        p.put("global-itemHeight", "40px");
        p.put("global-itemPaddingBlock", "5px");
        p.put("global-itemPaddingInline", "50px");
        p.put("global-itemMarginBlock", "4px");
        p.put("global-itemMarginInline", "8px");
        p.put("global-controlHeight", "40px");
        p.put("global-padding", "16px");
        p.put("global-borderRadius", "6px");
        p.put("global-borderRadiusLG", "8px");
        // Same shadow text as the dropdown schema's boxShadowSecondary; the two are separate
        // literals, so editing one leaves the other unchanged.
        p.put("global-boxShadowSecondary", "0 6px 16px 0 rgba(0, 0, 0, 0.08), 0 3px 6px -4px rgba(0, 0, 0, 0.12), 0 9px 28px 8px rgba(0, 0, 0, 0.05)");
        p.put("shortcutLinkLabel", "Shortcut");
        p.put("disableHelpGuide", "false");
        p.put("enableResponsiveSwitch", "true");
        p.put("disablePush", "false");
        p.put("disablePwa", "false");
        // Stored as an empty string instead of being left out, so the "userImage" key is still
        // present in every copy.
        p.put("userImage", "");
        p.put("inbox", "current");
        return p;
    }

    /**
     * Every component builder follows the same three steps: set className (matching its map key),
     * set a per-component prefix, then attach a fresh "properties" object of defaults.
     */
    private static JSONObject buildAccordionSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.AccordionComponent");
        // Each prefix ends with a hyphen and differs between components, so two schemas never
        // share a prefix.
        schema.put("prefix", "jgt-acc-");
        JSONObject props = new JSONObject();
        props.put("contentBg", "#FFFFFF");
        props.put("colorText", "rgba(0, 0, 0, 0.88)");
        props.put("headerPadding", "12px 16px");
        props.put("headerBg", "rgba(0, 0, 0, 0.02)");
        props.put("borderRadius", "8px");
        props.put("contentPadding", "0px 16px");
        // lineType values in these schemas are "solid" except in the wizard and upload schemas,
        // which use "dashed".
        props.put("lineType", "solid");
        props.put("fontSize", "14px");
        props.put("lineHeight", "1.5714285714285714");
        props.put("colorTextHeading", "rgba(0, 0, 0, 0.88)");
        props.put("colorBorder", "#D9D9D9");
        props.put("lineWidth", "1px");
        schema.put("properties", props);
        return schema;
    }

    /**
     * The card schema has the most typography fields after the form and typography schemas,
     * including separate title, subtitle and description colours.
     */
    private static JSONObject buildCardSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.CardComponent");
        schema.put("prefix", "jgt-card-");
        JSONObject props = new JSONObject();
        props.put("padding", "24px");
        props.put("colorText", "rgba(0, 0, 0, 0.88)");
        props.put("borderRadiusLG", "8px");
        props.put("colorBgContainer", "#FFFFFF");
        props.put("fontWeightStrong", "600");
        props.put("colorTextSubtitle", "rgba(0, 0, 0, 0.88)");
        props.put("colorTextDescription", "rgba(0, 0, 0, 0.45)");
        props.put("fontSizeLG", "14px");
        props.put("lineWidth", "1px");
        props.put("headerBg", "#FFFFFF");
        props.put("headerFontSize", "15px");
        props.put("colorTextTitle", "rgba(0, 0, 0, 0.88)");
        // Written as "22" with no unit, while breadcrumb's fontHeight is "22px"; the two formats
        // differ, so code reading both must accept either.
        props.put("fontHeight", "22");
        props.put("lineType", "solid");
        props.put("colorBorderSecondary", "#F0F0F0");
        props.put("lineHeight", "1.5714285714285714");
        props.put("colorTextHeading", "rgba(0, 0, 0, 0.88)");
        props.put("headerHeight", "56px");
        // Present as an empty string, so the key exists even though no shadow text is set.
        props.put("boxShadowCard", "");
        schema.put("properties", props);
        return schema;
    }

    /**
     * List defaults pair an item padding of two lengths ("12px 20px") with a single-length avatar
     * margin.
     */
    private static JSONObject buildListSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.ListComponent");
        schema.put("prefix", "jgt-list-");
        JSONObject props = new JSONObject();
        props.put("avatarMarginRight", "15px");
        props.put("contentBg", "#FFFFFF");
        props.put("colorText", "rgba(0, 0, 0, 0.88)");
        props.put("itemPadding", "12px 20px");
        props.put("borderRadius", "8px");
        props.put("lineType", "solid");
        props.put("descriptionFontSize", "14px");
        props.put("colorTextDescription", "rgba(0, 0, 0, 0.45)");
        props.put("fontSize", "14px");
        props.put("lineHeight", "1.5714285714285714");
        props.put("colorBorder", "rgba(5, 5, 5, 0.06)");
        props.put("lineWidth", "1px");
        schema.put("properties", props);
        return schema;
    }

    /**
     * Tab defaults end with two hover/selected colour keys stored as empty strings, so those keys
     * exist in every copy without a colour.
     */
    private static JSONObject buildTabSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.TabComponent");
        schema.put("prefix", "jgt-tab-");
        JSONObject props = new JSONObject();
        props.put("itemColor", "rgba(0, 0, 0, 0.88)");
        props.put("colorBgContainer", "#FFFFFF");
        props.put("colorBorder", "#F0F0F0");
        props.put("cardBg", "rgba(0, 0, 0, 0.02)");
        props.put("cardHeight", "40px");
        props.put("cardGutter", "2px");
        props.put("borderRadius", "6px");
        props.put("titleFontSize", "15px");
        props.put("lineType", "solid");
        props.put("lineHeight", "1.5714285714285714");
        // A four-value margin string; it is stored and returned as one string, never split here.
        props.put("horizontalMargin", "0 0 16px 0");
        props.put("cardPadding", "8px 16px");
        props.put("fontWeight", "500");
        props.put("itemHoverColor", "");
        props.put("itemSelectedColor", "");
        schema.put("properties", props);
        return schema;
    }

    /**
     * Table is the only component here whose lineWidth is "2px"; every other schema that sets
     * lineWidth uses "1px".
     */
    private static JSONObject buildTableSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.TableComponent");
        schema.put("prefix", "jgt-table-");
        JSONObject props = new JSONObject();
        props.put("borderColor", "#F0F0F0");
        props.put("rowHoverBg", "#FAFAFA");
        props.put("colorText", "rgba(0, 0, 0, 0.88)");
        props.put("cellPaddingInline", "16px");
        props.put("colorBgContainer", "#FFFFFF");
        props.put("fontWeightStrong", "600");
        props.put("headerSplitColor", "#F0F0F0");
        props.put("headerSortHoverBg", "#F0F0F0");
        props.put("headerSortActiveBg", "#F0F0F0");
        props.put("rowSelectedBg", "#E6F4FF");
        props.put("lineWidth", "2px");
        props.put("headerColor", "rgba(0, 0, 0, 0.88)");
        props.put("headerBg", "#FAFAFA");
        props.put("borderRadius", "6px");
        props.put("cellPaddingBlock", "16px");
        props.put("lineType", "solid");
        // headerBorderRadius ("8px") is set apart from borderRadius ("6px"), so changing one does
        // not change the other.
        props.put("headerBorderRadius", "8px");
        props.put("lineHeight", "1.5714285714285714");
        props.put("cellFontSize", "14px");
        schema.put("properties", props);
        return schema;
    }

    /**
     * Breadcrumb is the only schema here with a "transparent" background value, given as bgColor.
     */
    private static JSONObject buildBreadcrumbSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.BreadcrumbComponent");
        schema.put("prefix", "jgt-breadcrumb-");
        JSONObject props = new JSONObject();
        props.put("separatorColor", "rgba(0, 0, 0, 0.45)");
        props.put("padding", "4px");
        props.put("colorText", "rgba(0, 0, 0, 0.88)");
        props.put("separatorMargin", "4px");
        props.put("linkColor", "rgba(0, 0, 0, 0.45)");
        props.put("bgColor", "transparent");
        props.put("borderRadius", "4px");
        props.put("fontHeight", "22px");
        props.put("colorBgTextHover", "rgba(0, 0, 0, 0.06)");
        props.put("linkHoverColor", "rgba(0, 0, 0, 0.88)");
        props.put("fontSize", "14px");
        props.put("lineHeight", "1.5714285714285714");
        props.put("paddingBlockStart", "18px");
        props.put("iconFontSize", "15px");
        props.put("fontWeight", "400");
        schema.put("properties", props);
        return schema;
    }

    /**
     * Dropdown keeps both paddingBlock and padding, so vertical item padding and overall padding
     * are stored as separate values.
     */
    private static JSONObject buildDropdownSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.DropdownComponent");
        schema.put("prefix", "jgt-dd-");
        JSONObject props = new JSONObject();
        props.put("controlItemBgHover", "rgba(0, 0, 0, 0.04)");
        props.put("paddingBlock", "5px");
        props.put("padding", "4px");
        props.put("colorText", "rgba(0, 0, 0, 0.88)");
        props.put("boxShadowSecondary", "0 6px 16px 0 rgba(0, 0, 0, 0.08), 0 3px 6px -4px rgba(0, 0, 0, 0.12), 0 9px 28px 8px rgba(0, 0, 0, 0.05)");
        props.put("borderRadius", "8px");
        props.put("controlPaddingHorizontal", "12px");
        props.put("fontSize", "15px");
        props.put("lineHeight", "1.5714285714285714");
        props.put("colorBgElevated", "#FFFFFF");
        schema.put("properties", props);
        return schema;
    }

    /**
     * Pagination sets itemSize and controlHeight to the same "32px" as two keys, so changing one
     * leaves the other at "32px".
     */
    private static JSONObject buildPaginationSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.PaginationComponent");
        schema.put("prefix", "jgt-pg-");
        JSONObject props = new JSONObject();
        props.put("padding", "6px");
        props.put("colorText", "rgba(0, 0, 0, 0.88)");
        props.put("margin", "8px");
        props.put("colorBgContainer", "#FFFFFF");
        props.put("fontWeightStrong", "600");
        props.put("itemActiveColorDisabled", "#BFBFBF");
        props.put("lineWidth", "1px");
        props.put("borderRadius", "6px");
        props.put("itemActiveBgDisabled", "#D9D9D9");
        props.put("lineType", "solid");
        props.put("colorBgTextHover", "#F0F0F0");
        props.put("fontSize", "15px");
        props.put("itemSize", "32px");
        props.put("controlHeight", "32px");
        props.put("itemActiveBg", "#FFFFFF");
        // colorPrimary and colorPrimaryHover are empty strings, keeping the keys present without a
        // colour value.
        props.put("colorPrimary", "");
        props.put("colorPrimaryHover", "");
        schema.put("properties", props);
        return schema;
    }

    /**
     * Wizard uses "50%" for borderRadius, a percentage where other schemas give pixel lengths, and
     * "dashed" for lineType.
     */
    private static JSONObject buildWizardSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.WizardComponent");
        schema.put("prefix", "jgt-wizard-");
        JSONObject props = new JSONObject();
        props.put("titleLineHeight", "32px");
        props.put("colorText", "rgba(0, 0, 0, 0.88)");
        props.put("colorSplit", "rgba(5, 5, 5, 0.06)");
        props.put("borderRadius", "50%");
        props.put("lineType", "dashed");
        props.put("colorTextDescription", "rgba(0, 0, 0, 0.45)");
        props.put("fontSize", "15px");
        props.put("lineHeight", "1.5714285714285714");
        props.put("colorTextLightSolid", "#FFF");
        props.put("controlHeight", "32px");
        props.put("lineWidth", "1px");
        props.put("colorPrimary", "");
        schema.put("properties", props);
        return schema;
    }

    /**
     * Button has the most properties of any schema here, and its last ten keys, from
     * defaultActiveBorderColor on, are all empty strings.
     */
    private static JSONObject buildButtonSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.ButtonComponent");
        schema.put("prefix", "jgt-btn-");
        JSONObject props = new JSONObject();
        props.put("primaryColor", "#FFFFFF");
        props.put("contentFontSize", "15px");
        props.put("colorBgContainerDisabled", "rgba(0, 0, 0, 0.04)");
        props.put("colorError", "#FF4D4F");
        props.put("paddingBlock", "8px");
        props.put("defaultBg", "#FFFFFF");
        // Shadow values are whole CSS box-shadow strings, kept as one string each and never parsed
        // here.
        props.put("primaryShadow", "0 2px 0 rgba(5, 145, 255, 0.1)");
        props.put("defaultColor", "rgba(0, 0, 0, 0.88)");
        props.put("defaultShadow", "0 2px 0 rgba(0, 0, 0, 0.02)");
        props.put("colorErrorActive", "#D9363E");
        props.put("colorTextLightSolid", "#FFFFFF");
        props.put("fontWeight", "400");
        props.put("contentLineHeight", "1");
        props.put("paddingInline", "15px");
        props.put("defaultActiveBg", "#FFFFFF");
        props.put("dangerShadow", "0 2px 0 rgba(255, 38, 5, 0.06)");
        // dangerColor is the short hex form "#FFF" while other whites here use "#FFFFFF", so code
        // comparing colours as text would treat them as different.
        props.put("dangerColor", "#FFF");
        props.put("colorErrorHover", "#FF7875");
        props.put("defaultBorderColor", "#D9D9D9");
        props.put("defaultHoverBg", "#FFFFFF");
        props.put("colorTextDisabled", "rgba(0, 0, 0, 0.25)");
        props.put("borderRadius", "6px");
        props.put("controlHeight", "32px");
        props.put("borderColorDisabled", "#D9D9D9");
        props.put("linkHoverBg", "#FFFFFF");
        props.put("defaultActiveBorderColor", "");
        props.put("defaultActiveColor", "");
        props.put("defaultHoverBorderColor", "");
        props.put("defaultHoverColor", "");
        props.put("colorLink", "");
        props.put("colorLinkActive", "");
        props.put("colorLinkHover", "");
        props.put("colorPrimary", "");
        props.put("colorPrimaryActive", "");
        props.put("colorPrimaryHover", "");
        schema.put("properties", props);
        return schema;
    }

    /**
     * Typography stores five heading levels, each with a fontSizeHeadingN and a
     * lineHeightHeadingN, and the font sizes fall from 38px at level 1 to 16px at level 5.
     */
    private static JSONObject buildTypographySchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.TypographyComponent");
        schema.put("prefix", "jgt-tpgh-");
        JSONObject props = new JSONObject();
        props.put("colorText", "rgba(0, 0, 0, 0.88)");
        props.put("lineHeightHeading2", "1.2666666666666666");
        props.put("fontWeightStrong", "600");
        props.put("lineHeightHeading1", "1.2105263157894737");
        props.put("colorTextDescription", "rgba(0, 0, 0, 0.45)");
        props.put("fontSizeHeading1", "38px");
        props.put("lineHeightHeading5", "1.5");
        props.put("lineHeightHeading4", "1.4");
        props.put("lineHeightHeading3", "1.3333333333333333");
        props.put("titleMarginTop", "0px");
        props.put("colorTextDisabled", "rgba(0, 0, 0, 0.25)");
        props.put("fontSizeHeading3", "24px");
        props.put("fontSizeHeading2", "30px");
        props.put("fontSizeHeading5", "16px");
        props.put("fontSizeHeading4", "20px");
        props.put("fontSize", "15px");
        props.put("lineHeight", "1.5714285714285714");
        props.put("colorTextHeading", "rgba(0, 0, 0, 0.88)");
        props.put("titleMarginBottom", "0.5em");
        props.put("colorLink", "");
        props.put("colorLinkActive", "");
        props.put("colorLinkHover", "");
        // googleFontAPIKey and googleFont are kept as empty-string keys alongside the link
        // colours, so every copy carries them.
        props.put("googleFontAPIKey", "");
        props.put("googleFont", "");
        schema.put("properties", props);
        return schema;
    }

    /**
     * Checkbox and radio share most keys, including colorWhite and the three empty colorPrimary
     * keys; checkbox differs by controlInteractiveSize and borderRadiusSM, radio by radioSize.
     */
    private static JSONObject buildCheckboxSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.CheckboxComponent");
        schema.put("prefix", "jgt-cb-");
        JSONObject props = new JSONObject();
        props.put("padding", "8px");
        props.put("colorText", "rgba(0, 0, 0, 0.88)");
        props.put("borderRadiusSM", "4px");
        props.put("colorBgContainer", "#FFFFFF");
        props.put("controlInteractiveSize", "16px");
        props.put("colorBgContainerDisabled", "rgba(0, 0, 0, 0.04)");
        props.put("colorBorder", "#D9D9D9");
        props.put("colorWhite", "#FFFFFF");
        props.put("lineWidth", "1px");
        props.put("colorTextDisabled", "rgba(0, 0, 0, 0.25)");
        props.put("lineType", "solid");
        props.put("fontSize", "15px");
        props.put("lineHeight", "1.5714285714285714");
        props.put("colorPrimary", "");
        props.put("colorPrimaryBorder", "");
        props.put("colorPrimaryHover", "");
        schema.put("properties", props);
        return schema;
    }

    /**
     * Form is the largest non-button schema and mixes layout values (floats, widths, alignments)
     * with colour and font values.
     */
    private static JSONObject buildFormSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.FormComponent");
        schema.put("prefix", "jgt-form-");
        JSONObject props = new JSONObject();
        // fieldWidth "70%" and labelWidth "30%" add up to 100%, so changing one without the other
        // changes that total.
        props.put("fieldWidth", "70%");
        props.put("labelFloat", "left");
        props.put("borderRadiusLG", "8px");
        props.put("colorTextDescription", "rgba(0, 0, 0, 0.45)");
        props.put("labelWidth", "30%");
        props.put("lineWidth", "1px");
        props.put("headerFontWeight", "600");
        props.put("labelRequiredMarkColor", "#FF4D4F");
        props.put("headerFontSize", "15px");
        props.put("controlOutline", "rgba(5, 145, 255, 0.1)");
        props.put("lineType", "solid");
        props.put("controlOutlineWidth", "2px");
        props.put("fontWeight", "400");
        props.put("colorText", "rgba(0, 0, 0, 0.88)");
        props.put("labelMarginInlineEnd", "15px");
        props.put("labelFontSize", "14px");
        props.put("colorBgContainer", "#FFFFFF");
        props.put("headerFontHeight", "22");
        props.put("colorBorder", "#F0F0F0");
        // labelHeight "auto" and the alignment words "start"/"end" are keyword strings, not
        // lengths, so code that adds units to values must skip them.
        props.put("labelHeight", "auto");
        props.put("labelAlignTop", "start");
        props.put("headerBg", "#FFFFFF");
        props.put("itemMarginBottom", "24px");
        props.put("labelAlign", "end");
        props.put("sectionPaddingBottom", "20px");
        props.put("marginBottom", "10px");
        props.put("lineHeight", "1.5714285714285714");
        props.put("colorTextHeading", "rgba(0, 0, 0, 0.88)");
        props.put("headerHeight", "56px");
        props.put("headerPaddingInline", "24px");
        props.put("fieldFloat", "left");
        schema.put("properties", props);
        return schema;
    }

    /**
     * Input defaults cover normal, hover, active and disabled states through separate keys, with
     * the two border-colour keys left as empty strings.
     */
    private static JSONObject buildInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.InputComponent");
        schema.put("prefix", "jgt-input-");
        JSONObject props = new JSONObject();
        props.put("activeBg", "#FFFFFF");
        props.put("hoverBg", "#FFFFFF");
        props.put("colorText", "rgba(0, 0, 0, 0.88)");
        props.put("inputFontSize", "15px");
        props.put("paddingInline", "11px");
        // Same "rgba(5, 145, 255, 0.1)" colour as the form schema's controlOutline, written here
        // inside a full shadow string.
        props.put("activeShadow", "0 0 0 2px rgba(5, 145, 255, 0.1)");
        props.put("colorBgContainer", "#FFFFFF");
        props.put("colorBgContainerDisabled", "rgba(0, 0, 0, 0.04)");
        props.put("colorTextDescription", "rgba(0, 0, 0, 0.45)");
        props.put("colorBorder", "#D9D9D9");
        props.put("lineWidth", "1px");
        props.put("colorIconHover", "rgba(0, 0, 0, 0.88)");
        props.put("paddingBlock", "4px");
        props.put("colorIcon", "rgba(0, 0, 0, 0.45)");
        props.put("colorTextDisabled", "rgba(0, 0, 0, 0.25)");
        props.put("borderRadius", "6px");
        props.put("lineType", "solid");
        props.put("colorTextPlaceholder", "rgba(0, 0, 0, 0.25)");
        props.put("fontSizeIcon", "12px");
        props.put("lineHeight", "1.5714285714285714");
        props.put("controlHeight", "32px");
        props.put("activeBorderColor", "");
        props.put("hoverBorderColor", "");
        schema.put("properties", props);
        return schema;
    }

    /**
     * Radio's fontSize is "14px" while checkbox uses "15px", so the two do not share one text
     * size.
     */
    private static JSONObject buildRadioSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.RadioComponent");
        schema.put("prefix", "jgt-radio-");
        JSONObject props = new JSONObject();
        props.put("padding", "8px");
        props.put("colorText", "rgba(0, 0, 0, 0.88)");
        props.put("colorTextDisabled", "rgba(0, 0, 0, 0.25)");
        props.put("radioSize", "15px");
        props.put("colorBgContainer", "#FFFFFF");
        props.put("lineType", "solid");
        props.put("colorBgContainerDisabled", "rgba(0, 0, 0, 0.04)");
        props.put("fontSize", "14px");
        props.put("lineHeight", "1.5714285714285714");
        props.put("colorBorder", "#D9D9D9");
        props.put("colorWhite", "#FFFFFF");
        props.put("lineWidth", "1px");
        props.put("colorPrimary", "");
        props.put("colorPrimaryBorder", "");
        props.put("colorPrimaryHover", "");
        schema.put("properties", props);
        return schema;
    }

    /**
     * Upload uses a "dashed" lineType and the larger controlHeightLG key, and is the last schema
     * registered before the login page.
     */
    private static JSONObject buildUploadSchema() {
        JSONObject schema = new JSONObject();
        schema.put("className", "org.prinevik.theme.lib.UploadComponent");
        schema.put("prefix", "jgt-upload-");
        JSONObject props = new JSONObject();
        props.put("controlItemBgHover", "rgba(0, 0, 0, 0.04)");
        props.put("colorText", "rgba(0, 0, 0, 0.88)");
        props.put("borderRadiusLG", "8px");
        props.put("lineType", "dashed");
        props.put("colorFillAlter", "rgba(0, 0, 0, 0.02)");
        props.put("colorError", "#FF4D4F");
        props.put("colorTextDescription", "rgba(0, 0, 0, 0.45)");
        props.put("fontSize", "15px");
        props.put("lineHeight", "1.5714285714285714");
        props.put("colorBorder", "#D9D9D9");
        props.put("controlHeightLG", "40px");
        props.put("lineWidth", "1px");
        props.put("colorPrimary", "");
        schema.put("properties", props);
        return schema;
    }
}
