package org.prinevik.ai.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for application-related operations.
 */
public class ApplicationUtils {

    /**
     * Checks if an app ID is unique.
     *
     * @param request  
     * @param response 
     * @return JSON string with an isUnique flag, true if the app ID is unique, false otherwise
     * @throws IOException          
     * @throws InterruptedException 
     */
    public static String isUniqueAppId(HttpServletRequest request, HttpServletResponse response) throws IOException, InterruptedException {
        AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
        String appId = request.getParameter("appId");

        Boolean isUnique = true;

        // Any lookup exception sets isUnique false, so a failed lookup never reports the ID as
        // available.
        try {
            AppDefinition existingAppDefinition = appDefinitionDao.loadById(appId);

            if (existingAppDefinition != null){
                isUnique = false;
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
            isUnique = false;
        }
        JSONObject newAppIdJson = new JSONObject();
        newAppIdJson.put("isUnique", isUnique);
        
        return newAppIdJson.toString();
    }

    /**
     * Captures the app ID and name and saves them to the workflow document.
     *
     * @param appId            
     * @param appName          
     * @param workflowDocument 
     * @throws IOException 
     */
    public static void captureAppId(String appId, String appName, JSONObject workflowDocument) throws IOException {
        try{
            // Blank means null or whitespace-only. The exception is caught below, logged and
            // rethrown to the caller as an IOException, and nothing is saved.
            if (StringUtils.isBlank(appId) || StringUtils.isBlank(appName)){
                throw new Exception("AppId and App Name is required");
            }
            // Trimmed values are stored, so " app " and "app" give the same ID.
            appId = appId.trim();
            appName = appName.trim();

            // The caller's document is modified before saving and keeps these keys even if the
            // save fails.
            workflowDocument.put("app_id", appId);
            workflowDocument.put("app_name", appName);

            DbHelper.saveWorkflowCollection(workflowDocument);
        }
        catch(Exception e){
            LogUtil.error("ApplicationUtils", e, "Capturing of ID to DB Failed");
            throw new IOException("Capturing of ID to DB Failed", e);
        }
    }

    /**
     * Retrieves the list of application IDs.
     *
     * @param request  
     * @param response 
     * @return List of application IDs.
     * @throws IOException          
     * @throws InterruptedException 
     */
    public static String getAppIds(HttpServletRequest request, HttpServletResponse response) throws IOException, InterruptedException {
        AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");

        // With all filters null, the latest version of every app is returned, giving one ID per
        // app.
        Collection<AppDefinition> appDefinitionList = appDefinitionDao.findLatestVersions(null, null, null, null, null, null, null);

        List<String> idList = new ArrayList<>();
        for (AppDefinition appDefinition : appDefinitionList) {
            idList.add(appDefinition.getId());
        }
        JSONArray jsonArray = new JSONArray(idList);
        
        return jsonArray.toString();
    }

    /**
     * Retrieves the list of versions for a given application ID.
     *
     * @param request  
     * @param response 
     * @return List of app versions.
     * @throws IOException          
     * @throws InterruptedException 
     */
    public static String getAppVersions(HttpServletRequest request, HttpServletResponse response) throws IOException, InterruptedException {
        AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");

        // Versions come from "_appId"; each is a Long in the returned JSON array.
        Collection<AppDefinition> appDefList = appDefinitionDao.findVersions(request.getParameter("_appId"),null, null, null, null);

        List<Long> versionList = new ArrayList<>();
        for(AppDefinition appDefinition: appDefList){
            versionList.add(appDefinition.getVersion());
        }
        JSONArray jsonArray = new JSONArray(versionList);

        return jsonArray.toString();
    }
}
