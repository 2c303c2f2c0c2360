/*
 * Keeps a single, lazily built Spring application context for the plugin. It loads beans from
 * aiApplicationContext.xml on the plugin's classpath and uses the host application's context as
 * its parent. getInstance builds the context on its first call. clearInstance closes the context
 * and drops the singleton, so the next getInstance loads the XML again. Both static methods are
 * synchronized, so concurrent first calls build only one instance.
 */
package org.prinevik.ai;

import org.prinevik.apps.app.service.AppUtil;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

public class AiAppContext {
    private static AiAppContext instance = null;
    private AbstractApplicationContext appContext;
    
    public static synchronized AiAppContext getInstance() {
      if (instance == null)
        instance = new AiAppContext();

      return instance;
    }    
    
    public static synchronized void clearInstance() {
        if (instance != null && instance.appContext != null) {
            instance.appContext.close();
        }
        instance = null;
    }    
      
    public final void initialInstance() {
        Thread currentThread=Thread.currentThread();
        ClassLoader threadContextClassLoader=currentThread.getContextClassLoader();
        // The thread's context class loader points at the plugin's loader only while the XML loads
        // and the context refreshes, so Spring resolves bean classes from the plugin. The finally
        // block restores the caller's loader even when loading or refresh throws.
        try{
            //hook up appcontext context classloader with plugin classloader
            //so that it can autowire spring context
            currentThread.setContextClassLoader(this.getClass().getClassLoader());

            appContext = new GenericXmlApplicationContext ();
            ((GenericXmlApplicationContext) appContext).setValidating(false);
            ((GenericXmlApplicationContext) appContext).load(new String[] { "/aiApplicationContext.xml" });
            // The parent is set before refresh so beans created during refresh can already resolve
            // beans from the host context.
            appContext.setParent(AppUtil.getApplicationContext());
            appContext.refresh();
        } finally{
            currentThread.setContextClassLoader(threadContextClassLoader);
        }
    }

    private AiAppContext() {
      initialInstance();
    }
    
    public AbstractApplicationContext getAppContext(){
        return appContext;
    }
}
