package org.prinevik.ai.config.utils;

/**
 * Setting property names read through SetupManager and CredentialUtil.returnProperties; each
 * constant's value is the same as its field name.
 */
public class Constants {
    public static final String CURRENT_AI_SERVICE = "CURRENT_AI_SERVICE";
    public static final String MY_AI_SERVICES = "MY_AI_SERVICES";
    public static final String API_SERVER_CONFIG = "API_SERVER_CONFIG";
    public static final String MY_PII_MASKING_RULES_CONFIG = "MY_PII_MASKING_RULES_CONFIG";

    public static final String AI_CONFIGS = "AI_CONFIGS";
    @Deprecated
    public static final String AI_SKILLS = "AI_SKILLS";

    /** Setting key for the AI Central custom instructions. */
    public static final String AI_CENTRAL_INSTRUCTIONS = "AI_CENTRAL_INSTRUCTIONS";

    /** Setting key for the AI Central tool templates. */
    public static final String AI_TOOL_TEMPLATES = "AI_TOOL_TEMPLATES";
}
