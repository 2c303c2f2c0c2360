/*
 * Static helpers for an app designer that read and write app definitions and return JSON text to
 * an HTTP caller. Each method fetches the "appDefinitionDao" bean from the application context on
 * every call, so no state is kept between calls. isUniqueAppId checks one id, getAppIds lists ids
 * and getAppVersions lists version numbers for one id. captureAppId writes into a workflow
 * document instead.
 */
package org.prinevik.ai.designer.utils;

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

public class ApplicationUtils {

    /**
     * Answers {"isUnique": true|false} for the appId parameter. Any exception from the lookup is
     * printed and sets isUnique false, so a failed lookup never reports the id as unique.
     */
    public static String isUniqueAppId(HttpServletRequest request, HttpServletResponse response) throws IOException, InterruptedException {
        AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");

        String appId = request.getParameter("appId");

        // Starts true, so when the lookup finds no definition the answer stays {"isUnique":true}.
        Boolean isUnique = true;

        try{
            // A definition found under this id makes the answer false.
            AppDefinition existingAppDefinition = (AppDefinition) appDefinitionDao.loadById(appId);
            if(existingAppDefinition != null) {
                isUnique = false;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            isUnique = false;
        }

        JSONObject newAppIdJson = new JSONObject();
        newAppIdJson.put("isUnique", isUnique);

        return newAppIdJson.toString();
    }

    /**
     * Trims both values, stores them as app_id and app_name on the given document, then saves it.
     * A blank id or name, or a failed save, is logged and rethrown to the caller as an IOException.
     */
    public static void captureAppId(String appId, String appName, JSONObject workflowDocument) throws IOException {
        try{
            if(StringUtils.isBlank(appId) || StringUtils.isBlank(appName)){
                throw new Exception("AppId and App Name is required");
            }
            // Trimming happens only after the blank check, so " app1 " is stored as "app1".
            appId = appId.trim();
            appName = appName.trim();
            workflowDocument.put("app_id", appId);
            workflowDocument.put("app_name", appName);
            // The save runs only after both fields are set, so the stored document always carries
            // the trimmed values.
            DbHelper.saveWorkflowCollection(workflowDocument);
        } catch(Exception e){
            LogUtil.error("ApplicationUtils", e, "Capturing of ID to DB Failed");
            throw new IOException("Capturing of ID to DB Failed", e);
        }
    }

    /**
     * Returns the ids of the definitions from findLatestVersions as a JSON array string. No
     * request parameter is read.
     */
    public static String getAppIds(HttpServletRequest request, HttpServletResponse response) throws IOException,
            InterruptedException {
        AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");

        // Every filter argument is null. One id is added per definition returned, in the
        // collection's iteration order.
        Collection<AppDefinition> appDefinitionList = appDefinitionDao.findLatestVersions(null, null, null, null, null, null, null);
        List<String> idList = new ArrayList<String>();
        for(AppDefinition appDefinition : appDefinitionList){
            idList.add(appDefinition.getId());
        }

        // Two definitions with ids appA and appB give ["appA","appB"].
        JSONArray jsonArray = new JSONArray(idList);
        return jsonArray.toString();
    }

    /**
     * Reads the id from the "_appId" parameter, not "appId" as isUniqueAppId does.
     */
    public static String getAppVersions(HttpServletRequest request, HttpServletResponse response) throws IOException,
            InterruptedException {
        AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");

        Collection<AppDefinition> appDefList = appDefinitionDao.findVersions(request.getParameter("_appId"), null, null, null, null);
        List<Long> versionList = new ArrayList<Long>();
        for(AppDefinition appDefinition : appDefList){
            versionList.add(appDefinition.getVersion());
        }
        // The versions become JSON numbers, so versions 1 and 2 give [1,2].
        JSONArray jsonArray = new JSONArray(versionList);
        return jsonArray.toString();
    }

}
