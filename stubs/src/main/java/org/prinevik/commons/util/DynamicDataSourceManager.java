/* Plain stand-in for the platform class of the same name. */
package org.prinevik.commons.util;

import java.util.Properties;

/** One datasource profile, "default", described by system properties with plain defaults. */
public class DynamicDataSourceManager {

    public static String getCurrentProfile() {
        return "default";
    }

    public static Properties getProperties() {
        Properties properties = new Properties();
        properties.setProperty("workflowDriver", System.getProperty("workflowDriver", "org.h2.Driver"));
        properties.setProperty("workflowUrl", System.getProperty("prinevik.db.url", "jdbc:h2:mem:prinevik;DB_CLOSE_DELAY=-1;MODE=MySQL;CASE_INSENSITIVE_IDENTIFIERS=TRUE"));
        return properties;
    }

    public static String getProperty(String key) {
        return getProperties().getProperty(key);
    }
}
