/*
 * Creates form definitions and looks up form ids through a shared generated map, keyed first by
 * entity type and then by entity name. generateForm builds a FormDefinition and persists it
 * through the formDefinitionDao bean. It then records the name-to-id pair under "Form" with
 * WorkflowUtils.addGenerated, and findFormId later reads that record back. getFormNameByActivity
 * does a reverse lookup in a map from form name to activity names.
 */
package org.prinevik.ai.utils.GenerationUtils;

import java.util.Collection;
import java.util.Map;

import org.prinevik.ai.utils.StringUtils;
import org.prinevik.ai.designer.utils.WorkflowUtils;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;

public class FormGenerationUtils {

  /**
   * Scans the entries and returns the key of the first form whose activity collection contains
   * activityName, or null when none does. If two forms list the same activity, the map's iteration
   * order decides which key is returned.
   */
  public static String getFormNameByActivity(String activityName, Map<String, Collection<String>> formActivityNamesMap) {
    for (Map.Entry<String, Collection<String>> entry : formActivityNamesMap.entrySet()) {
        if (entry.getValue().contains(activityName)) {
           return entry.getKey();
        }
    }
    return null;
  }

  /**
   * Generate the form json and save to app definition
   * 
   * @param name
   * @param formId
   * @param tableName
   * @param json
   * @param generated
   * @param appDef
   * @return
   */
  public static Map<String, Map<String, String>> generateForm(String name, String formId, String tableName, String json, Map<String, Map<String, String>> generated, AppDefinition appDef) {
      FormDefinitionDao dao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
      FormDefinition formDef = new FormDefinition();
      formDef.setAppDefinition(appDef);
      formDef.setId(formId);
      formDef.setName(name);
      formDef.setTableName(tableName);
      formDef.setJson(json);
      dao.add(formDef);
      // The map returned by addGenerated replaces the local reference and is what this method
      // returns, so callers should keep the return value rather than the map they passed in.
      generated = WorkflowUtils.addGenerated("Form", name, formDef.getId(), generated);
      
      return generated;
  }
  
  /**
   * Find the previously generated form id for the same form name
   * 
   * @param name
   * @param generated
   * @return
   */
  public static String findFormId(String name, Map<String, Map<String, String>> generated){
      // The id derived from the name is the fallback when no form was recorded under this exact
      // name, so a result does not prove that the form exists.
      String entityFormId = StringUtils.nameToId(name);
      Map<String, String> generatedForms = generated.get("Form");
      
      if(generatedForms!=null && !generatedForms.isEmpty()){
          if(generatedForms.containsKey(name)){
              entityFormId = generatedForms.get(name);
          }
      }
      return entityFormId;
  }  

}
