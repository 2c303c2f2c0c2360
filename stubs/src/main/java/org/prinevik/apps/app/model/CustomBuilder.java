/* Plain stand-in for the platform: a custom builder (designer) of app items kept as BuilderDefinition. */
package org.prinevik.apps.app.model;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CustomBuilder {
    String getObjectName();

    String getObjectLabel();

    String getIdPrefix();

    String getIcon();

    String getColor();

    String getResourceBundlePath();

    String getBuilderConfig();

    String getBuilderJS(String contextPath, String buildNumber);

    String getBuilderCSS(String contextPath, String buildNumber);

    String getBuilderHTML(BuilderDefinition def, String json, HttpServletRequest request, HttpServletResponse response);

    Object getBuilderResult(String json, Map<String, Object> params);

    String createNewJSON(String id, String name, String description, BuilderDefinition copy);

    void builderPreview(String json, HttpServletRequest request, HttpServletResponse response);

    /** Extra HTML of the "create new" dialog; none by default. */
    default String getCreateNewPageHtml() {
        return null;
    }
}
