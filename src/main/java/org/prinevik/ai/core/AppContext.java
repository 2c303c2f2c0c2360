/*
 * Lazily builds one Spring application context for the plugin from /spring/applicationContext.xml,
 * with the host application's context as its parent. getInstance creates the instance once under
 * double-checked locking, and construction runs instantiate, which swaps the thread context
 * classloader for one that searches the plugin loader before the host loader, then restores the
 * original. If startup fails, the error is logged, the instance stays cached and getAppContext
 * returns null. destroy clears the cached instance and closes its context so a later getInstance
 * builds a fresh one.
 */
package org.prinevik.ai.core;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Holder class to implement the initialization of Spring Application Context in singleton pattern
 *
 */
public class AppContext {
    /**
     * Volatile so a thread that reads it outside the lock sees a fully constructed instance.
     */
    private static volatile AppContext s_Instance;
    private AbstractApplicationContext m_AppContext;

    public static AppContext getInstance() {
        if (s_Instance == null) {
            synchronized (AppContext.class) {
                if (s_Instance == null) {    // Double checked locking
                    s_Instance = new AppContext();
                }
            }
        }

        return s_Instance;
    }

    private AppContext() {
        // hide constructor
        instantiate();
    }

    /**
     * Exceptions are logged, not thrown, so a failed start leaves m_AppContext null until destroy
     * allows another attempt.
     */
    private void instantiate() {
        Thread currentThread = Thread.currentThread();
        ClassLoader originalClassLoader = currentThread.getContextClassLoader();
        GenericXmlApplicationContext ctx = null;
        try {
            // Capture the classloader of Prinevik's application context
            final ClassLoader prinevikClassLoader = AppUtil.getApplicationContext().getClassLoader();
            // Made the parent of the combined loader, so each super call below asks the plugin
            // loader first.
            ClassLoader pluginClassLoader = this.getClass().getClassLoader();
            
            // Create a delegating ClassLoader that tries plugin first, falls back to Prinevik
            ClassLoader combinedClassLoader = new ClassLoader(pluginClassLoader) {
                @Override
                public Class<?> loadClass(String name) throws ClassNotFoundException {
                    try {
                        // Try plugin classloader first
                        return super.loadClass(name);
                    } catch (ClassNotFoundException e) {
                        // Fall back to Prinevik classloader
                        Class<?> c = prinevikClassLoader.loadClass(name);
                        return c;
                    }
                }
                
                @Override
                public URL getResource(String name) {
                    URL url = super.getResource(name);
                    if (url == null) {
                        url = prinevikClassLoader.getResource(name);
                    }
                    return url;
                }
                
                @Override
                public Enumeration<URL> getResources(String name) throws IOException {
                    // Plugin URLs come first, then host URLs; a resource present in both loaders
                    // appears twice.
                    List<URL> urls = new ArrayList<>();
                    // Add resources from plugin classloader
                    urls.addAll(Collections.list(super.getResources(name)));
                    // Add resources from Prinevik classloader
                    urls.addAll(Collections.list(prinevikClassLoader.getResources(name)));
                    return Collections.enumeration(urls);
                }
            };
            
            // Set before the context is created so that Spring, which defaults to the thread
            // context loader, resolves bean classes and XML resources through both loaders.
            currentThread.setContextClassLoader(combinedClassLoader);
            
            ctx = new GenericXmlApplicationContext();
            
            ctx.setValidating(false);
            ctx.load("/spring/applicationContext.xml");
            // Parent is set before refresh so beans in this context can reference Prinevik's beans.
            ctx.setParent(AppUtil.getApplicationContext());
            ctx.refresh();
            m_AppContext = ctx;
        } catch (Exception e) {
            LogUtil.error(this.getClass().getName(), e, "Error initializing AppContext");
            // Closing a partly refreshed context releases any beans created before the failure.
            if (ctx != null) {
                ctx.close();
            }
        } finally {
            // Restore original classloader
            currentThread.setContextClassLoader(originalClassLoader);
        }
    }
    
    public AbstractApplicationContext getAppContext() {
        return m_AppContext;
    }
    
    /**
     * Uses the same class lock as the creation block in getInstance, so destroy cannot interleave
     * with construction.
     */
    public static synchronized void destroy() {
        AppContext instance = s_Instance;
        // Cleared before closing so later getInstance calls build a new context instead of
        // returning the one being closed.
        s_Instance = null;
        if (instance != null && instance.m_AppContext != null) {
            try {
                instance.m_AppContext.close();
            } catch (Exception e) {
                LogUtil.error(AppContext.class.getName(), e, "Error closing AppContext");
            }
        }
    }
}
