/*
 * Holds a Spring XML context loaded from /spring/aiApplicationContext.xml as a child of AppUtil's
 * application context, behind a singleton whose accessor and clearer are both synchronised on the
 * class. The private constructor loads the context straight away. An exception during the load
 * escapes the constructor, so instance stays null and the next getInstance tries again.
 */
package org.prinevik.ai.config;

import org.prinevik.apps.app.service.AppUtil;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

public class AiAppContext {

    private static AiAppContext instance;
    private AbstractApplicationContext appContext;
    
    /**
     * Singleton accessor.
     *
     * @return AiAppContext instance
     */
    public static synchronized AiAppContext getInstance() {
        if (instance == null) {
            instance = new AiAppContext();
        }
        return instance;
    }
    
    /**
     * Closes the context and drops the singleton, so the next getInstance loads the XML again.
     */
    public static synchronized void clearInstance() {
        if (instance != null && instance.appContext != null) {
            instance.appContext.close();
        }
        instance = null;
    }

    /**
     * Initialize Spring context safely with proper classloader.
     */
    public final void initialInstance() {
        Thread thread = Thread.currentThread();
        ClassLoader classLoader = thread.getContextClassLoader();

        try {
            // Spring resolves classes and resources through the thread context class loader, so it
            // is pointed at this class's loader and the caller's loader is restored in finally.
            thread.setContextClassLoader(getClass().getClassLoader());

            // The field is set before refresh, so it refers to the new context even if refresh
            // then throws.
            appContext = new GenericXmlApplicationContext();

            ((GenericXmlApplicationContext) appContext).setValidating(false);
            ((GenericXmlApplicationContext) appContext).load("/spring/aiApplicationContext.xml");
            // Set before refresh so that the beans in aiApplicationContext.xml can reference beans
            // of the parent context.
            appContext.setParent(AppUtil.getApplicationContext());
            appContext.refresh();

        } finally {
            thread.setContextClassLoader(classLoader);
        }
    }
    
    /**
     * Private constructor; initializes the Spring context.
     */
    private AiAppContext() {
        initialInstance();
    }

    /**
     * Return the shared application context.
     *
     * @return AbstractApplicationContext
     */
    public AbstractApplicationContext getAppContext() {
        return appContext;
    }
}
