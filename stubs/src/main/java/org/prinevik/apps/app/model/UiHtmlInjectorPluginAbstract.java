/* Plain stand-in for the platform: base of plug-ins that inject HTML into the platform's pages. */
package org.prinevik.apps.app.model;

import javax.servlet.http.HttpServletRequest;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class UiHtmlInjectorPluginAbstract extends ExtDefaultPlugin {
    public abstract String getHtml(HttpServletRequest request);

    public abstract boolean isIncludeForAjaxThemePageSwitching();
}
