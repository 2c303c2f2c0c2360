/*
 * OSGi bundle activator that, on start, reads the plugin version from a message bundle, records
 * which platform generation is present, and registers two plugin services. It keeps their
 * registrations so that stop can unregister them.
 */
package org.prinevik.ai.designer;

import java.util.ArrayList;
import java.util.Collection;

import org.prinevik.apps.app.service.AppPluginUtil;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    /**
     * Filled only by start and walked by stop, so stop relies on start having run first.
     */
    protected Collection<ServiceRegistration> registrationList;
    public static final String AI_MESSAGE_PATH = "message/ai/AiDesigner";
    public static String VERSION = "8.2-SNAPSHOT";
    public static String PLATFORM_VERSION = "";

    public void start(BundleContext context) {
        registrationList = new ArrayList<ServiceRegistration>();
        
        VERSION = AppPluginUtil.getMessage("aid.version", AiDesigner.class.getName(), AI_MESSAGE_PATH);
        PLATFORM_VERSION = detectPlatformVersion();

        //Register plugin here
        registrationList.add(context.registerService(AiDesigner.class.getName(), new AiDesigner(), null));
        registrationList.add(context.registerService(AiDesignerGovernance.class.getName(), new AiDesignerGovernance(), null));
    }

    public void stop(BundleContext context) {
        for (ServiceRegistration registration : registrationList) {
            registration.unregister();
        }
    }

    /**
     * Probes for a class by name: if it loads, returns "9"; if any Exception is thrown, including
     * ClassNotFoundException, returns "8".
     */
    private static String detectPlatformVersion() {
        try {
            // DynamicCacheElement exists only in Prinevik 9.
            Class.forName("org.prinevik.commons.util.DynamicCacheElement");
            return "9";
        } catch (Exception e) {
            return "8";
        }
    }

}
