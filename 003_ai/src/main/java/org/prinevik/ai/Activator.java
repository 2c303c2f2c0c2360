/*
 * Registers one aiDesigner service with the OSGi framework when the bundle starts and unregisters
 * every recorded registration when it stops, so start must run before stop.
 */
package org.prinevik.ai;

import java.util.ArrayList;
import java.util.Collection;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    /**
     * Filled by start and walked by stop; start replaces it with a fresh list each time.
     */
    protected Collection<ServiceRegistration> registrationList;
    
    public static final String AI_MESSAGE_PATH = "message/ai/aiDesigner";
    public static final String VERSION = "8.1-PREVIEW3";

    public void start(BundleContext context) {
        registrationList = new ArrayList<ServiceRegistration>();
        
        //Register plugin here
        registrationList.add(context.registerService(aiDesigner.class.getName(), new aiDesigner(), null));
        
    }

    public void stop(BundleContext context) {
        for (ServiceRegistration registration : registrationList) {
            registration.unregister();
        }
    }
}
