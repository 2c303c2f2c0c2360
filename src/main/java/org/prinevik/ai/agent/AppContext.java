/*
 * Lazily builds a single Spring XML context from /AppContext.xml as a child of the context
 * returned by AppUtil.getApplicationContext(), and hands it out through a process-wide singleton.
 * getInstance creates it on first use with double-checked locking, and destroy closes it and
 * clears the singleton. If loading fails, the error is logged and the instance keeps a null
 * context until destroy is called.
 */
package org.prinevik.ai.agent;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

public class AppContext {

    /**
     * Volatile is needed for the double-checked locking in getInstance, so a thread that skips the
     * lock never sees a half-constructed instance.
     */
    private static volatile AppContext instance = null;
    private AbstractApplicationContext appContext;

    public static AppContext getInstance() {
        if (instance == null) {
            synchronized (AppContext.class) {
                // Checked again under the lock because another thread may have created the
                // instance while this one was waiting.
                if (instance == null) {
                    instance = new AppContext();
                }
            }
        }
        return instance;
    }

    private AppContext() {
        instantiate();
    }

    private final void instantiate() {
        Thread thread = Thread.currentThread();
        ClassLoader classLoader = thread.getContextClassLoader();
        GenericXmlApplicationContext newContext = null;
        try {
            // Spring loads classes and resources through the thread context class loader, so it is
            // pointed at this class's loader while the XML is read; finally puts the caller's
            // loader back, even on failure.
            thread.setContextClassLoader(getClass().getClassLoader());
            newContext = new GenericXmlApplicationContext();

            newContext.setValidating(false);
            newContext.load("/AppContext.xml");
            // The parent must be set before refresh so that beans in this context can resolve
            // references to parent beans.
            newContext.setParent(AppUtil.getApplicationContext());
            newContext.refresh();

            // Assigned only after refresh succeeds, so a failed load never exposes a partly
            // initialised context.
            appContext = newContext;
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error initializing AgentAppContext");
            if (newContext != null) {
                newContext.close();
            }
        } finally {
            thread.setContextClassLoader(classLoader);
        }
    }

    public AbstractApplicationContext getAppContext() {
        return appContext;
    }

    /**
     * Closes the current context and drops the singleton reference. The next getInstance builds a new context.
     */
    public synchronized static void destroy() {
        // Holds the same class lock as the creation block in getInstance, so a rebuild cannot
        // overlap a close.
        if (instance != null && instance.appContext != null) {
            instance.appContext.close();
        }
        instance = null;
    }

}
