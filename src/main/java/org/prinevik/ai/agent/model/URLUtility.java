package org.prinevik.ai.agent.model;

import java.net.URL;

import org.prinevik.commons.util.LogUtil;

/**
 * Utility class for URL-related operations such as parsing and building API URLs.
 * This centralizes URL handling logic to ensure consistency across different components.
 */
public class URLUtility {
    
    /**
     * Normalizes an API base URL, falling back to the default URL when none is given.
     * 
     * @param baseUrl The base API URL (e.g., "https://api.example.com/v1/")
     * @param defaultUrl Default URL to use if baseUrl is null or empty
     * @param defaultEndpoint Default endpoint (not used)
     * @return The base URL ending with a slash, or without the trailing slash if it could not be parsed
     */
    public static String buildApiUrl(String baseUrl, String defaultUrl, String defaultEndpoint) {
        // When baseUrl is null or empty, defaultUrl must be non-null, because the trailing-slash
        // check below calls a method on it.
        String domain = baseUrl;
        
        // Use default domain if baseUrl is null or empty
        if (domain == null || domain.isEmpty()) {
            domain = defaultUrl;
        }
        
        // Ensure base URL ends with slash
        if (!domain.endsWith("/")) {
            domain += "/";
        }

        // Extract endpoint path like /v1/completions or /v1/responses
        String path = "";
        try {
            // The constructor throws for a missing or unknown protocol, which sends control to the
            // fallback branch.
            URL url = new URL(domain);
            path = url.getPath();
            path = path.replaceAll("^/|/$", ""); // Strip leading and trailing slashes
        } catch (Exception e) {
            LogUtil.warn(URLUtility.class.getName(), 
                    "Invalid URL format: " + e.getMessage() + " for URL: " + domain);
            
            // Fallback to manual extraction if URL parsing fails
            int protocolEnd = domain.indexOf("://");
            // Without "://" nothing is changed, so "host/v1" comes back as "host/v1/".
            if (protocolEnd != -1) {
                int pathStart = domain.indexOf("/", protocolEnd + 3);
                if (pathStart != -1) {
                    path = domain.substring(pathStart + 1);
                    // Strip trailing slash
                    if (path.endsWith("/")) {
                        path = path.substring(0, path.length() - 1);
                    }
                    
                    // Drop the trailing slash from the base URL
                    domain = domain.substring(0, domain.length() - 1);
                }
            }
        }
        
        return domain;
    }
    
    /**
     * Checks that an API URL is not null or empty.
     * 
     * @param apiUrl The API URL to validate
     * @param defaultUrl Default URL to return if apiUrl is null or empty
     * @return The trimmed URL if not empty, or the default URL otherwise
     */
    public static String validateApiUrl(String apiUrl, String defaultUrl) {
        // A whitespace-only apiUrl counts as empty. defaultUrl is returned as given, without
        // trimming, and may be null.
        if (apiUrl == null || apiUrl.trim().isEmpty()) {
            return defaultUrl;
        }
        return apiUrl.trim();
    }
}
