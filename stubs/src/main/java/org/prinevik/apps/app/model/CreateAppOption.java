/* Plain stand-in for the platform: a plug-in that offers a way to create an app. */
package org.prinevik.apps.app.model;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

public interface CreateAppOption {
    Collection<String> createAppDefinition(String appId, String appName, HttpServletRequest request);

    Boolean isAvailable();
}
