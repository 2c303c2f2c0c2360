/* Plain stand-in for the platform class of the same name. */
package org.prinevik.plugin.base;

import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.prinevik.commons.util.LogUtil;

import freemarker.template.Configuration;
import freemarker.template.Template;

/**
 * Finds the registered plug-ins in the OSGi service registry of the running framework
 * (falling back to loading a class by name), renders plug-in FreeMarker templates and
 * translates @@key@@ messages from the plug-in's message bundles.
 */
public class PluginManager {

    private static final Pattern MESSAGE_KEY = Pattern.compile("@@([^@\\s\"'<>]+)@@");
    private static final Map<String, CustomPluginInterface> CUSTOM_INTERFACES = new ConcurrentHashMap<>();
    private static volatile BundleContext bundleContext;

    /** The platform's own plug-ins (package, then simple names): the stand-in has them built in. */
    private static final String ENTERPRISE_PACKAGE = "org.prinevik.plugin.enterprise.";
    private static final String[][] BUILT_IN = {
        {"org.prinevik.apps.form.lib.", "TextField", "TextArea", "SelectBox", "CheckBox", "Radio", "DatePicker", "FileUpload",
            "HiddenField", "PasswordField", "IdGeneratorField", "CustomHTML", "HtmlEditor", "SubForm", "Grid",
            "WorkflowFormBinder", "DefaultValidator", "FormOptionsBinder"},
        {"org.prinevik.apps.datalist.lib.", "FormRowDataListBinder", "HyperlinkDataListAction", "TextFieldDataListFilterType",
            "DefaultFormatter", "ImageFormatter", "SimpleCardTemplate", "AppIconTemplate"},
        {"org.prinevik.apps.userview.lib.", "LoggedInUserPermission", "UserPermission", "GroupPermission",
            "DepartmentPermission", "OrganizationPermission"},
        {"org.prinevik.apps.app.lib.", "EmailTool", "JsonTool", "DatabaseUpdateTool", "MultiTools"}};

    /** Internal: the start hands over the bundle context of the framework it started. */
    public static void setBundleContext(BundleContext context) {
        bundleContext = context;
    }

    public static void registerCustomPluginInterface(CustomPluginInterface i) {
        CUSTOM_INTERFACES.put(i.clazz.getName(), i);
    }

    public static void unregisterCustomPluginInterface(String className) {
        CUSTOM_INTERFACES.remove(className);
    }

    /** The platform's built-in plug-ins, then the registered ones. */
    public Collection<Plugin> list() {
        Collection<Plugin> result = new ArrayList<>();
        for (String[] names : BUILT_IN) {
            for (int i = 1; i < names.length; i++) {
                result.add(getPlugin(names[0] + names[i]));
            }
        }
        BundleContext context = bundleContext;
        if (context == null) {
            return result;
        }
        try {
            ServiceReference<?>[] refs = context.getServiceReferences((String) null, null);
            for (int i = 0; refs != null && i < refs.length; i++) {
                Object service = context.getService(refs[i]);
                if (service instanceof Plugin) {
                    result.add((Plugin) service);
                }
            }
        } catch (InvalidSyntaxException | IllegalStateException e) {
            LogUtil.error(PluginManager.class.getName(), e, "Cannot list the registered plug-ins");
        }
        return result;
    }

    /** The registered plug-ins of the given type. */
    public Collection<Plugin> list(Class clazz) {
        Collection<Plugin> result = new ArrayList<>();
        for (Plugin plugin : list()) {
            if (clazz == null || clazz.isInstance(plugin)) {
                result.add(plugin);
            }
        }
        return result;
    }

    /** A new instance of the plug-in class, or null when there is no such plug-in. */
    public Plugin getPlugin(String className) {
        Class<?> clazz = findClass(className);
        if (clazz == null || !Plugin.class.isAssignableFrom(clazz) || Modifier.isAbstract(clazz.getModifiers())) {
            return null;
        }
        try {
            return (Plugin) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            LogUtil.error(PluginManager.class.getName(), e, "Cannot create plug-in " + className);
            return null;
        }
    }

    /** Renders a FreeMarker template from the plug-in's resources; null when it cannot. */
    public String getPluginFreeMarkerTemplate(Map data, String pluginClassName, String templatePath, String messageBundle) {
        Class<?> clazz = findClass(pluginClassName);
        ClassLoader loader = clazz != null ? clazz.getClassLoader() : PluginManager.class.getClassLoader();
        try {
            Configuration cfg = new Configuration(Configuration.VERSION_2_3_33);
            cfg.setClassLoaderForTemplateLoading(loader, "");
            cfg.setDefaultEncoding("UTF-8");
            cfg.setLocalizedLookup(false);
            cfg.setNumberFormat("computer");
            Template template = cfg.getTemplate(templatePath.startsWith("/") ? templatePath.substring(1) : templatePath);
            StringWriter out = new StringWriter();
            template.process(data, out);
            return processPluginTranslation(out.toString(), pluginClassName, messageBundle);
        } catch (Exception e) {
            LogUtil.error(PluginManager.class.getName(), e, "Cannot render template " + templatePath + " of " + pluginClassName);
            return null;
        }
    }

    /** Replaces every @@key@@ with its message from the bundle; a missing key gives the key itself. */
    public String processPluginTranslation(String content, String pluginClassName, String messageBundle) {
        if (content == null || messageBundle == null) {
            return content;
        }
        Class<?> clazz = findClass(pluginClassName);
        ResourceBundle bundle = null;
        try {
            bundle = ResourceBundle.getBundle(messageBundle, Locale.getDefault(),
                    clazz != null ? clazz.getClassLoader() : PluginManager.class.getClassLoader());
        } catch (MissingResourceException e) {
            LogUtil.debug(PluginManager.class.getName(), "No message bundle " + messageBundle);
        }
        Matcher m = MESSAGE_KEY.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            String text = bundle != null && bundle.containsKey(key) ? bundle.getString(key) : key;
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The class of a registered plug-in, else the class of that name on the class path. */
    private Class<?> findClass(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        BundleContext context = bundleContext;
        if (context != null) {
            try {
                ServiceReference<?> ref = context.getServiceReference(className);
                Object service = ref != null ? context.getService(ref) : null;
                if (service != null) {
                    return service.getClass();
                }
            } catch (IllegalStateException e) {
                LogUtil.debug(PluginManager.class.getName(), "Service registry unavailable: " + e.getMessage());
            }
        }
        if (className.startsWith(ENTERPRISE_PACKAGE)) {
            // the enterprise edition's plug-ins are not installed on this community platform
            return null;
        }
        try {
            return Class.forName(className, false, PluginManager.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
