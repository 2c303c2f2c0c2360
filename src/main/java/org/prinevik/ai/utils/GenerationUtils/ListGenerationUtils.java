/*
 * Generates a datalist through a generator plugin fetched from the pluginManager bean, and records
 * its id under "List" in the shared generated map. generateList binds the list to the form id that
 * FormGenerationUtils.findFormId resolves for the same name. findListId reads the recorded list
 * ids back for later steps such as menu building.
 */
package org.prinevik.ai.utils.GenerationUtils;

import java.util.Collection;
import java.util.Map;

import org.prinevik.ai.utils.DbHelper;
import org.prinevik.ai.utils.StringUtils;
import org.prinevik.ai.designer.utils.WorkflowUtils;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.generator.model.GeneratorPlugin;
import org.prinevik.plugin.base.PluginManager;

public class ListGenerationUtils {
  /**
   * Find previously generated list id;
   * 
   * @param name
   * @param generated
   * @return
   */
  public static String findListId(String name, Map<String, Map<String, String>> generated) {
      // Unlike findFormId, an unrecorded name yields an empty string here rather than an id
      // derived from the name.
      String entityId = "";
      Map<String, String> generatedLists = generated.get("List");

      if (generatedLists != null && !generatedLists.isEmpty()) {
          if (generatedLists.containsKey(name)) {
              entityId = generatedLists.get(name);
          }
      }

      return entityId;
  }  

  /**
   * Generate form list and save to app definition
   * 
   * @param name
   * @param columns
   * @param generated
   * @param appDef
   * @return
   */
  public static Map<String, Map<String, String>> generateList(String name, Collection<String> columns, Map<String, Map<String, String>> generated, AppDefinition appDef) {
      String id = StringUtils.nameToId(name);
      String entityFormId = FormGenerationUtils.findFormId(name, generated);
      
      PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
      GeneratorPlugin listGenerator = (GeneratorPlugin) pluginManager.getPlugin("org.prinevik.plugin.enterprise.DatalistGenerator");
      
      // If the plugin lookup returns null, no list is generated and the map is returned unchanged.
      if (listGenerator != null) {
          listGenerator.setAppDefinition(appDef);
          listGenerator.setFormId(entityFormId);
          listGenerator.setProperty("listId", id);
          listGenerator.setProperty("listName", name);
          // The separator is added only before the second and later items, so three columns become
          // "a;b;c" after nameToId, and an empty collection gives an empty string.
          String columnsString = "";
          for (String c : columns) {
            if(!columnsString.isEmpty()) columnsString += ";";
            columnsString += StringUtils.nameToId(c);
          }
          listGenerator.setProperty("columns", columnsString);
          
          String listId = listGenerator.generate().getItemId();
          
          // A null item id means nothing was generated, so nothing is recorded and the datalist
          // fix-up is skipped.
          if(listId != null){
              generated = WorkflowUtils.addGenerated("List", name, listId, generated);
              
              // The fix-up runs only after a successful generation and only against the id that
              // was just produced.
              DbHelper.datafixDatalists(listId, appDef);
          }
          
      }
      return generated;
  }

}
