/*
 * Creates datalists through the enterprise datalist generator plugin and records them in the
 * shared "generated" map under "List". generateList finds the list's backing form with
 * FormGenerationUtils.findFormId, so the form should be recorded first. Once the plugin returns an
 * item id, the list is recorded and passed to DbHelper.datafixDatalists. When form JSON is
 * supplied, its binder is also adjusted for multi-page forms. findListId reads the recorded id
 * back.
 */
package org.prinevik.ai.designer.utils.GenerationUtils;

import java.util.Collection;
import java.util.Map;

import org.prinevik.ai.designer.utils.DbHelper;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.ai.designer.utils.WorkflowUtils;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.generator.model.GeneratorPlugin;
import org.prinevik.plugin.base.PluginManager;

/**
 * Utility methods for list/datalist generation and manipulation
 */
public class ListGenerationUtils {

    /**
     * Returns "" when no list is recorded under this name. UiGenerationUtils relies on that blank
     * value to skip entities that have no list.
     */
    public static String findListId(String name, Map<String, Map<String, String>> generated) {
        String entityId = "";
        Map<String, String> generatedLists = generated.get("List");
        if (generatedLists != null && !generatedLists.isEmpty() && generatedLists.containsKey(name)) {
            entityId = generatedLists.get(name);
        }
        return entityId;
    }

    /**
     * Same as the full overload, but with no form JSON, so the multi-page binder step never runs.
     */
    public static Map<String, Map<String, String>> generateList(String name, Collection<String> columns, Map<String, Map<String, String>> generated, AppDefinition appDef) {
        return generateList(name, columns, generated, appDef, null);
    }

    public static Map<String, Map<String, String>> generateList(String name, Collection<String> columns, Map<String, Map<String, String>> generated, AppDefinition appDef, String formJson) {
        // The list id requested from the plugin is derived from the name. The id actually recorded
        // is whatever the plugin returns.
        String id = StringUtils.nameToId(name);
        String entityFormId = FormGenerationUtils.findFormId(name, generated);

        PluginManager pluginManager = (PluginManager)AppUtil.getApplicationContext().getBean("pluginManager");
        GeneratorPlugin listGenerator = (GeneratorPlugin)pluginManager.getPlugin("org.prinevik.plugin.enterprise.DatalistGenerator");
        // If the generator plugin is not installed, nothing is created and the map comes back
        // unchanged.
        if (listGenerator != null) {
            listGenerator.setAppDefinition(appDef);
            listGenerator.setFormId(entityFormId);
            listGenerator.setProperty("listId", id);
            listGenerator.setProperty("listName", name);
            // Builds the column string by converting each column name with nameToId and joining
            // the results with ";" and no trailing separator. For example, columns a, b and c
            // become nameToId(a);nameToId(b);nameToId(c). An empty collection gives "".
            String columnsString = "";
            for (String c : columns) {
                if (!columnsString.isEmpty()) {
                    columnsString += ";";
                }
                columnsString += StringUtils.nameToId(c);
            }
            listGenerator.setProperty("columns", columnsString);
            String listId = listGenerator.generate().getItemId();
            // A null item id means nothing was generated, so the list is neither recorded nor
            // fixed.
            if (listId != null) {
                generated = WorkflowUtils.addGenerated("List", name, listId, generated);
                DbHelper.datafixDatalists(listId, appDef);
                // Fix the datalist binder for multi-page forms
                if (formJson != null && !formJson.isEmpty()) {
                    DbHelper.fixMultiPageDatalistBinder(listId, formJson, appDef);
                }
            }
        }
        return generated;
    }

}
