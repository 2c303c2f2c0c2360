// Plain stand-in for the platform: base class of UI (userview) menu plugins.
package org.prinevik.apps.userview.model;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.workflow.util.WorkflowUtil;

public abstract class UserviewMenu extends ExtDefaultPlugin {

    public UserviewMenu() {
    }

    /** The parameters of the current request (first value of each), empty without a request. */
    public Map<String, Object> getRequestParameters() {
        Map<String, Object> parameters = new HashMap<>();
        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        if (request != null) {
            request.getParameterMap().forEach((name, values) -> parameters.put(name, values.length > 0 ? values[0] : ""));
        }
        return parameters;
    }

    public abstract String getCategory();

    public abstract String getDecoratedMenu();

    public abstract String getHelpLink();

    public abstract String getIcon();

    public abstract String getRenderPage();

    public abstract boolean isHomePageSupported();
}
