/*
 * Registers one PrinevikAIAssistant instance as an OSGi service under its class name when the
 * bundle starts, and unregisters it when the bundle stops.
 */
package org.prinevik.ai.assistant;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    protected ServiceRegistration registration;

    public void start(BundleContext context) {
        registration = context.registerService(PrinevikAIAssistant.class.getName(), new PrinevikAIAssistant(), null);
    }

    public void stop(BundleContext context) {
        // Relies on start having run first, since registration is set only there.
        registration.unregister();
    }
}
