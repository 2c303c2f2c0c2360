/*
 * Lazily builds one shared Spring XML application context for the plugin. It picks an
 * Oracle-specific or default bean definition file from the configured workflow driver, and parents
 * the context to the host application's context. getInstance creates it on the first call, and
 * clearInstance closes it and drops the singleton so the next getInstance rebuilds it.
 */
package org.prinevik.ai.designer;

import org.prinevik.ai.designer.utils.ApiHelper;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.DynamicDataSourceManager;
import org.prinevik.commons.util.LogUtil;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

public class AiAppContext {
    
    private static AiAppContext instance = null; 
    private AbstractApplicationContext appContext;
    
    public static synchronized AiAppContext getInstance() { 
        if (instance == null) { 
            instance = new AiAppContext();
        }
        return instance; 
    } 
    
    public static synchronized void clearInstance() { 
        if (instance != null && instance.appContext != null) {
            instance.appContext.close();
        }
        instance = null;
    } 
    
    public final void initialInstance() {
        Thread aiThread = Thread.currentThread();
        ClassLoader originalCl = aiThread.getContextClassLoader();
        try
        {
            ClassLoader aiCl = getClass().getClassLoader();
            // Points the thread context loader at this plugin's loader so Spring resolves the XML
            // and bean classes from it; finally restores the loader even if loading fails.
            aiThread.setContextClassLoader(aiCl);
            
            appContext = new GenericXmlApplicationContext();
            ((GenericXmlApplicationContext)appContext).setValidating(false);
            ((GenericXmlApplicationContext)appContext).load(new String[]{ (isOracleDatabase()) ? "/aiApplicationContextOracle.xml" : "/aiApplicationContext.xml"});
            // Set before refresh so bean lookups can fall back to the host context.
            appContext.setParent(AppUtil.getApplicationContext());
            appContext.refresh();
        }
        finally
        {
            aiThread.setContextClassLoader(originalCl);
        }
    }
    
    private AiAppContext() {
        initialInstance();
    }
     
    public AbstractApplicationContext getAppContext() {
        return appContext;
    }
    
    public static boolean isOracleDatabase() 
    {
        try {
            String driver = DynamicDataSourceManager.getProperty("workflowDriver");
            if (driver == null) {
                return false;
            }
            // Case-insensitive substring match: a driver named oracle.jdbc.OracleDriver gives
            // true, while a missing property or any exception gives false.
            return driver.toLowerCase().contains("oracle");
        } catch (Exception ex) {
            LogUtil.error(ApiHelper.getClassName(), ex, "Error when determine database type");
        }
        return false;
    }
    
}
