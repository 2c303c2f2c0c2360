/*
 * Builds and saves one userview for the app. It starts from base userview JSON made by
 * GeneratorUtil and appends one category per recorded process from a process template. It then
 * adds one CRUD category for each remaining entity and saves the result through the
 * userviewDefinitionDao bean. It reads ids recorded under "Process", "RunProcess", "Form" and
 * "List" in the generated map, resolving the form and list ids through FormGenerationUtils and
 * ListGenerationUtils.
 */
package org.prinevik.ai.utils.GenerationUtils;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.prinevik.ai.designer.AiDesigner;
import org.prinevik.ai.utils.GenericUtils;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.generator.service.GeneratorUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class UiGenerationUtils {

  public static GenericUtils genericUtils = new GenericUtils(false, "UiGenerationUtils");

  public static void generateUI(AiDesigner plugin, Collection<String> entities, Map<String, Map<String, String>> generated, AppDefinition appDef) {
      // The id "v" is used when GeneratorUtil reports no free userview id.
      String uid = GeneratorUtil.getFirstAvailableUserviewId(appDef);
      if (uid == null || uid.isEmpty()) {
          uid = "v";
      }
      String name = appDef.getName();
      String desc = "";
      String json = null;
      
      try {
        //newer GeneratorUtil versions take the AppDefinition as an extra argument
        Method method = GeneratorUtil.class.getMethod("createNewUserviewJson", String.class, String.class, String.class, AppDefinition.class);
        // The method is resolved by reflection, so the four-argument variant is called when it
        // exists. Any exception other than NoSuchMethodException is swallowed and leaves json
        // null.
        json = (String) method.invoke(null, uid, name, desc, appDef);
      } catch (NoSuchMethodException e) {
        //method does not exist, use older version
        json = GeneratorUtil.createNewUserviewJson(uid, name, desc);
      } catch (Exception e) {
      }
      
      genericUtils.debug("Create UI Definition: "+name, null);

      try {
          JSONObject userviewObject = new JSONObject(json);
          JSONArray categories = userviewObject.getJSONArray("categories");

          // Entities that receive a process menu are placed in skip, so the CRUD loop below does
          // not add a second menu for them.
          Set<String> skip = new HashSet<String>();
          //Generate menus for processes
          Map<String, String> processes = generated.get("Process");
          if(processes != null && !processes.isEmpty()){
              for(String entity : processes.keySet()){
                  if(entity == null) continue;
                  skip.add(entity);
                  
                  // This requires a "RunProcess" map keyed by the same entity names as "Process".
                  // Its value is the form name used to look up the form and list ids for the
                  // process menu.
                  String runProcess = generated.get("RunProcess").get(entity);

                  Map<String, String> variables = new HashMap<>();
                  variables.put("label", entity);
                  variables.put("formId", FormGenerationUtils.findFormId(runProcess, generated));
                  variables.put("datalistId", ListGenerationUtils.findListId(runProcess, generated));
                  variables.put("processId", processes.get(entity));
                  // The template is filled with label, formId, datalistId and processId. An empty
                  // result adds no category.
                  String cJson = GeneratorUtil.processResourceFile(plugin, "/resources/generator/ai/userview_process.json", null, "message/ai/AiDesigner", variables, "javascript");

                  if (!cJson.isEmpty()) {
                      genericUtils.debug(">>> Adding process menus : " + entity, cJson);
                      JSONObject categoryObject = new JSONObject(cJson);
                      categories.put(categoryObject);
                  }
              }
          }
          
          //Generate menus for forms
          for(String entity : entities){
              // An entity already given a process menu is skipped.
              if(skip.contains(entity)) continue;
            
              Map<String, String> variables = new HashMap<>();
              variables.put("label", entity);
              variables.put("formId", FormGenerationUtils.findFormId(entity, generated));
              variables.put("datalistId", ListGenerationUtils.findListId(entity, generated));
              String cJson = GeneratorUtil.processResourceFile(plugin, "/resources/generator/ai/userview_crud.json", null, "message/ai/AiDesigner", variables, "javascript");
  
              if (!cJson.isEmpty()) {
                  genericUtils.debug(">>> Adding CRUD menus : " + entity, cJson);
                  JSONObject categoryObject = new JSONObject(cJson);
                  categories.put(categoryObject);
              }
          }
          
          // json is replaced only when every step succeeds. After any exception, the base userview
          // JSON without the added categories is saved instead.
          json = userviewObject.toString();
      } catch (Exception e) {
          LogUtil.error(GeneratorUtil.class.getName(), e, "addCategoryJsonToUserviewJson error");
      }

      // The userview is persisted whether or not the menu building failed.
      UserviewDefinitionDao userviewDefinitionDao = (UserviewDefinitionDao) AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
      UserviewDefinition userviewDef = new UserviewDefinition();
      userviewDef.setJson(json);
      userviewDef.setId(uid);
      userviewDef.setName(name);
      userviewDef.setAppDefinition(appDef);
      userviewDefinitionDao.add(userviewDef);
  }

}
