/*
 * Helpers that create forms for a generated app and look them up again. generateForm saves a new
 * form definition, records its id in the shared "generated" map under the "Form" category keyed by
 * display name, and clears the form's data cache. findFormId later reads that map back and falls
 * back to an id derived from the name. getFormNameByActivity and getSuppressedMultiPageChildren
 * work only on mappings the caller passes in, and getFormColumnNames asks the form data DAO for a
 * form's columns.
 */
package org.prinevik.ai.designer.utils.GenerationUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.ai.designer.utils.WorkflowUtils;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.service.FormService;

/**
 * Utility methods for form generation and manipulation
 */
public class FormGenerationUtils {

    /**
     * Returns the key of the first entry, in the map's iteration order, whose collection holds the
     * activity name, or null when none does. If two forms list the same activity, map order
     * decides which one is returned.
     */
    public static String getFormNameByActivity(String activityName, Map<String, Collection<String>> formActivityNamesMap) {
        for (Map.Entry<String, Collection<String>> entry : formActivityNamesMap.entrySet()) {
            if (entry.getValue().contains(activityName)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static Map<String, Map<String, String>> generateForm(String name, final String formId, final String tableName, final String json, Map<String, Map<String, String>> generated, AppDefinition appDef) {
        FormDefinitionDao dao = (FormDefinitionDao)AppUtil.getApplicationContext().getBean("formDefinitionDao");
        FormDataDao formDataDao = (FormDataDao)AppUtil.getApplicationContext().getBean("formDataDao");
        FormService formService = (FormService)AppUtil.getApplicationContext().getBean("formService");

        FormDefinition formDef = new FormDefinition();
        formDef.setAppDefinition(appDef);
        formDef.setId(formId);
        formDef.setName(name);
        formDef.setTableName(tableName);
        formDef.setJson(json);
        // The id recorded below is read back from the definition after it has been added, not
        // taken from the formId argument.
        dao.add(formDef);

        // addGenerated hands back the map to keep using, so the caller must take the returned map
        // rather than rely on the argument.
        generated = WorkflowUtils.addGenerated("Form", name, formDef.getId(), generated);

        // The stored JSON is turned into a Form element only so that the data DAO can clear the
        // cache entry for that form.
        Form form = (Form) formService.createElementFromJson(formDef.getJson());
        formDataDao.clearFormCache(form);
        return generated;
    }

    /**
     * Starts from nameToId(name) and replaces it with the recorded id only when the "Form"
     * category holds this exact name as a key. Unlike findListId, it never falls back to an empty
     * string.
     */
    public static String findFormId(String name, Map<String, Map<String, String>> generated) {
        String entityFormId = StringUtils.nameToId(name);
        Map<String, String> generatedForms = generated.get("Form");
        if (generatedForms != null && !generatedForms.isEmpty() && generatedForms.containsKey(name)) {
            entityFormId = generatedForms.get(name);
        }
        return entityFormId;
    }

    public static Set<String> getFormColumnNames(String formId) {
        FormDataDao formDataDao = (FormDataDao)AppUtil.getApplicationContext().getBean("formDataDao");
        // Returns the DAO's column names for the given form id, cast to a Set.
        return (Set<String>) formDataDao.getFormDefinitionColumnNames(formId);
    }

    /**
     * Collects the child forms of every multi-page parent that appears in forms. Parent keys and
     * form names are both compared after removing "__MULTI_PAGE__:" and trimming, so the key
     * "__MULTI_PAGE__: Order" matches the form "Order" and all of its listed children are
     * suppressed. A null or empty mapping gives an empty set.
     */
    public static Set<String> getSuppressedMultiPageChildren(Set<String> forms, Map<String, List<String>> multiPageMapping) {
        Set<String> suppressed = new HashSet<>();
        if (multiPageMapping == null || multiPageMapping.isEmpty()) return suppressed;

        for (Map.Entry<String, List<String>> entry : multiPageMapping.entrySet()) {
            String parent = entry.getKey().replace("__MULTI_PAGE__:", "").trim();
            boolean parentExists = forms.stream().anyMatch(f -> f.replace("__MULTI_PAGE__:", "").trim().equals(parent));
            if (parentExists) {
                suppressed.addAll(entry.getValue());
            }
        }
        return suppressed;
    }
}
