package org.prinevik.ai.core;

/**
 * Centralized path constants for JSP views, resources, and configuration files.
 */
public final class Paths {
    // Private constructor to prevent instantiation
    private Paths() {
    }

    /** Spring application context configuration path. */
    public static final String SPRING_CONTEXT = "/spring/applicationContext.xml";

    /** Centralized popup template path */
    public static final String POPUP_TEMPLATE = "/WEB-INF/jsp/userview/popupTemplate.jsp";

    /** Path configurations for Agent module. */
    public static final class Agent {
        /** Message properties bundle for agent plugin management page. */
        public static final String MSG_PLUGINS = "agent/messages/agentPlugins";

        /** Message properties bundle for agent builder page. */
        public static final String MSG_BUILDER = "agent/messages/agentBuilder";

        /** Message properties bundle for agent composer page. */
        public static final String MSG_COMPOSER = "agent/messages/agentComposer";

        /** Directory containing agent plugin properties JSON files. */
        public static final String PROPERTIES = "/agent/properties/";

        /** Directory containing agent templates. */
        public static final String TEMPLATES = "agent/templates/";

        /** Directory containing agent definitions. */
        public static final String DEFINITIONS = "/agent/definitions/";

        /** Directory containing agent resources. */
        public static final String RESOURCES = "resources/agent/";

        /**
         * Some constants here begin with "/" and others do not. The slash is part of each value
         * and must be kept as written when editing.
         */
        private Agent() {
        } // Prevent instantiation
    }

    /** Configuration for AI Assistant module. */
    public static final class Assistant {
        // Messages
        /** Message properties for AI Assistant. */
        public static final String MSG = "assistant/messages/PrinevikAIAssistant";

        // Configuration files
        /** Property JSON file. */
        public static final String PROPERTY_JSON = "/assistant/properties/PrinevikAIAssistant.json";

        /** Welcome section templates HTML. */
        public static final String WELCOME_TEMPLATES = "/assistant/templates/welcomeSectionTemplates.html";

        // Templates
        /** Chat Mode Template. */
        public static final String TEMPLATE_CHAT = "resources/assistant/feature/ChatMode/chatMode.ftl";

        /** Process Mode Template. */
        public static final String TEMPLATE_PROCESS = "resources/assistant/feature/ProcessMode/processMode.ftl";

        /** Agent Mode Template. */
        public static final String TEMPLATE_AGENT = "resources/assistant/feature/AgentMode/agentMode.ftl";

        // Resources
        /** Base directory for Assistant resources. */
        public static final String RESOURCES = "resources/assistant/";

        /**
         * The three template paths share the RESOURCES prefix, so moving that directory means
         * changing all four values.
         */
        private Assistant() {
        }
    }

    /** Configuration for Central Configuration module. */
    public static final class Config {
        /** Message properties for Central Configuration module. */
        public static final String MSG = "config/messages/CentralConfig";

        /** Resources directory for AI Central Configuration module. */
        public static final String RESOURCES = "resources/config/";

        /** Freemarker template for Central Configuration page. */
        public static final String TEMPLATE_CENTRAL_CONFIG = "config/feature/CentralConfig/CentralConfig.ftl";

        /** Freemarker template for Usage Dashboard page. */
        public static final String TEMPLATE_USAGE_DASHBOARD = "config/feature/UsageDashboard/ConsolePage.ftl";

        /**
         * The two template paths omit the "resources/" prefix that RESOURCES carries, so they are
         * not relative to it.
         */
        private Config() {
        }
    }
}
