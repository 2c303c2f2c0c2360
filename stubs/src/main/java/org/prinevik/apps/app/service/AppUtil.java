/* Plain stand-in for the platform: the platform's Spring context, the current app/assignment and plug-in resources. */
package org.prinevik.apps.app.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.prinevik.apps.app.dao.PackageDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.github.underscore.lodash.U;

public class AppUtil {
    private static final Pattern MESSAGE_KEY = Pattern.compile("@@([^@\\s\"'<>]+)@@");
    private static final Pattern HASH_VARIABLE = Pattern.compile("#([a-zA-Z]+)\\.([^#\\s]+)#");
    private static final ThreadLocal<AppDefinition> CURRENT_APP = new ThreadLocal<>();
    private static final ThreadLocal<WorkflowAssignment> CURRENT_ASSIGNMENT = new ThreadLocal<>();
    private static ClassPathXmlApplicationContext context;

    /** The platform context (platform/applicationContext.xml), created on first use. */
    public static synchronized ApplicationContext getApplicationContext() {
        if (context == null) {
            // Assigned before refresh, so beans that look the context up while it starts get this one.
            context = new ClassPathXmlApplicationContext(new String[]{"platform/applicationContext.xml"}, false);
            context.setClassLoader(AppUtil.class.getClassLoader());
            context.refresh();
            context.registerShutdownHook();
        }
        return context;
    }

    /** The edition check: this stand-in is not the enterprise edition. */
    public static boolean isEnterprise() {
        return false;
    }

    public static AppDefinition getCurrentAppDefinition() {
        return CURRENT_APP.get();
    }

    public static void setCurrentAppDefinition(AppDefinition appDef) {
        CURRENT_APP.set(appDef);
    }

    public static WorkflowAssignment getCurrentAssignment() {
        return CURRENT_ASSIGNMENT.get();
    }

    public static void setCurrentAssignment(WorkflowAssignment assignment) {
        CURRENT_ASSIGNMENT.set(assignment);
    }

    /** The Java date pattern of the audit dates (dateCreated/dateModified) of form data. */
    public static String getAppDateFormat() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    /** The context path of the current request, "" outside a request. */
    public static String getRequestContextPath() {
        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        return request != null ? request.getContextPath() : "";
    }

    /** {"xpdl": the app's XPDL as JSON (attributes as "-Name" keys)}, or null when the app has no XPDL. */
    public static JSONObject getXpdlAndMappingJsonObj(AppDefinition appDef) {
        PackageDefinition pkg = appDef.getPackageDefinition();
        byte[] xpdl = pkg == null ? null : ((PackageDefinitionDao) getApplicationContext().getBean("packageDefinitionDao"))
                .loadPackageContent(pkg.getId(), pkg.getVersion());
        if (xpdl == null) {
            return null;
        }
        return new JSONObject().put("xpdl", new JSONObject(U.xmlToJson(new String(xpdl, StandardCharsets.UTF_8))));
    }

    /**
     * Replaces the hash variables #currentUser.username#, #currentUser.fullName#, #date.PATTERN#,
     * #request.contextPath#, #requestParam.NAME#, #assignment.FIELD# and #variable.NAME# (process variable of the
     * assignment, else of the current one); others stay as they are. Values are escaped per escapeFormat after
     * replaceMap is applied (see StringUtil.escapeString).
     */
    public static String processHashVariable(String content, WorkflowAssignment assignment, String escapeFormat,
                                             Map<String, String> replaceMap) {
        if (content == null || !content.contains("#")) {
            return content;
        }
        WorkflowAssignment wa = assignment != null ? assignment : CURRENT_ASSIGNMENT.get();
        Matcher m = HASH_VARIABLE.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = hashValue(m.group(1), m.group(2), wa);
            value = value == null ? m.group() : StringUtil.escapeString(value, escapeFormat, replaceMap);
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String hashValue(String prefix, String key, WorkflowAssignment wa) {
        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        switch (prefix) {
            case "currentUser":
                return "username".equals(key) ? WorkflowUtil.getCurrentUsername()
                        : "fullName".equals(key) ? WorkflowUtil.getCurrentUserFullName() : null;
            case "date":
                return new SimpleDateFormat(key).format(new Date());
            case "request":
                return "contextPath".equals(key) ? getRequestContextPath() : null;
            case "requestParam":
                return request != null ? request.getParameter(key) : null;
            case "assignment":
                if (wa == null) {
                    return null;
                }
                switch (key) {
                    case "processId": return wa.getProcessId();
                    case "processDefId": return wa.getProcessDefId();
                    case "processName": return wa.getProcessName();
                    case "activityId": return wa.getActivityId();
                    case "activityDefId": return wa.getActivityDefId();
                    case "activityName": return wa.getActivityName();
                    default: return null;
                }
            case "variable":
                return wa == null ? null : ((WorkflowManager) getApplicationContext().getBean("workflowManager"))
                        .getProcessVariable(wa.getProcessId(), key);
            default:
                return null;
        }
    }

    public static String readPluginResource(String pluginClassName, String resourcePath) {
        return readPluginResource(pluginClassName, resourcePath, null, false, null);
    }

    /**
     * The text of a resource of the plug-in (read through the plug-in class's loader), or null when it is missing.
     * @@key@@ are replaced with messages of messageBundle, then {0}, {1}… with args; with escape (JSON files)
     * both are JSON-escaped.
     */
    public static String readPluginResource(String pluginClassName, String resourcePath, Object[] args, boolean escape,
                                            String messageBundle) {
        ClassLoader loader = pluginClassLoader(pluginClassName);
        if (loader == null) {
            return null;
        }
        String text;
        try (InputStream in = loader.getResourceAsStream(resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath)) {
            if (in == null) {
                return null;
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.error(AppUtil.class.getName(), e, "Cannot read " + resourcePath);
            return null;
        }
        if (messageBundle != null) {
            Matcher m = MESSAGE_KEY.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String message = AppPluginUtil.getMessage(m.group(1), pluginClassName, messageBundle);
                m.appendReplacement(sb, Matcher.quoteReplacement(escape ? StringUtil.escapeString(message, "json") : message));
            }
            m.appendTail(sb);
            text = sb.toString();
        }
        for (int i = 0; args != null && i < args.length; i++) {
            String arg = args[i] != null ? args[i].toString() : "";
            text = text.replace("{" + i + "}", escape ? StringUtil.escapeString(arg, "json") : arg);
        }
        return text;
    }

    /** Writes the JSON, wrapped as callback(json) when a JSONP callback (a JavaScript name) is given. */
    public static void writeJson(Writer writer, Object jsonObject, String callback) throws IOException {
        if (callback != null && callback.matches("[\\w.$]+")) {
            writer.write(callback + "(" + jsonObject + ");");
        } else {
            writer.write(String.valueOf(jsonObject));
        }
    }

    /** The class loader of the plug-in class, or null when there is no such class. */
    static ClassLoader pluginClassLoader(String pluginClassName) {
        try {
            return Class.forName(pluginClassName, false, AppUtil.class.getClassLoader()).getClassLoader();
        } catch (ClassNotFoundException | LinkageError | NullPointerException e) {
            return null;
        }
    }
}
