// Plain stand-in for the platform: plugin type of page components.
package org.prinevik.apps.userview.model;

public interface PageComponent {

    String getBuilderJavaScriptTemplate();

    String getDefaultPropertyValues();

    String getIcon();
}
