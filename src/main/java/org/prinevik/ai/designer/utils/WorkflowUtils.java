/*
 * Builds an app from a JSON object whose entries each describe a form, its datalist columns and
 * its activity names. generateFormsAndLists creates each form and datalist, records each form's
 * activity names, and inserts seed data: stored rows from a plugin property when present,
 * otherwise rows from an AI generator run on a shared executor. It waits for all seed tasks before
 * fixing the datalist binders of multi-page forms. A shared map from type to key-to-value entries
 * is passed through the helpers to record what was created. extractTablesAndFields walks each
 * form's element tree to list field ids per table, and generateAndDeployXpdl builds and deploys
 * the process.
 */
package org.prinevik.ai.designer.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Future;

import org.prinevik.ai.designer.AiDesigner;
import org.prinevik.ai.designer.service.AppDesigner.SeedDataGenerator;
import org.prinevik.ai.designer.utils.GenerationUtils.FormGenerationUtils;
import org.prinevik.ai.designer.utils.GenerationUtils.ListGenerationUtils;
import org.prinevik.ai.designer.utils.GenerationUtils.XpdlGenerationUtils;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

public class WorkflowUtils {

    /**
     * Stores the value under the type's inner map, creating that map if absent; an existing key is
     * overwritten. The same outer map is changed in place and returned, so callers may ignore the
     * return value.
     */
    public static Map<String, Map<String, String>> addGenerated(String type, String key, String value, Map<String, Map<String, String>> generated) {
        Map<String, String> mapping = generated.get(type);
        if (mapping == null) {
            mapping = new HashMap<>();
        }

        mapping.put(key, value);
        generated.put(type, mapping);

        return generated;
    }

    /**
     * Returns the stored inner map, or a new empty map that is not put into generated, so writes
     * to that empty map are lost.
     */
    public static Map<String, String> getGenerated(String type, Map<String, Map<String, String>> generated) {
        Map<String, String> mapping = generated.get(type);
        if (mapping == null) {
            mapping = new HashMap<>();
        }

        return mapping;
    }

    /**
     * Returns the key of the form whose activity_names holds "start"; if several do, the last one
     * visited wins, and if none do it returns null. formActivityNamesMap, generated and
     * seedDataOut are filled as side effects, and seedDataOut is also written from executor
     * threads.
     */
    public static String generateFormsAndLists(AiDesigner plugin, String jsonFormsAndLists, AppDefinition appDef, Map<String, Collection<String>> formActivityNamesMap, Map<String, Map<String, String>> generated, Map<String, List<Map<String, Object>>> seedDataOut) {
        String runProcessFormName = null;
        // The futures let the method block until every seed insert ends before the multi-page
        // fixup. The skipped list is synchronized because executor tasks add to it concurrently.
        List<Future<?>> seedTasks = new ArrayList<>();
        // Tracks forms whose seed data was skipped due to errors
        List<String> skippedSeedForms = Collections.synchronizedList(new ArrayList<>());
        // Track multi-page forms for post-generation datalist fixup
        List<String[]> multiPageFormEntries = new ArrayList<>(); // [formName, formJson]
        try {
            // load externally stored seed data so the AI is skipped entirely
            @SuppressWarnings("unchecked")
            Map<String, List<Map<String, Object>>> existingSeedData = (Map<String, List<Map<String, Object>>>) plugin.getProperty("AI_SEED_DATA");
            // Malformed JSON throws JSONException, which is rethrown unchecked below, so nothing
            // is generated.
            JSONObject jsonObject = new JSONObject(jsonFormsAndLists);

            // Identify the primary process table from the "start" form's tableName.
            // This is used to remap non-start forms that reference a different table.
            String primaryTableName = null;
            // Scans entries in keySet order and stops at the first whose activity_names contains
            // "start". Every entry must have activity_names, or getJSONArray throws.
            for (String k : jsonObject.keySet()) {
                JSONArray an = jsonObject.getJSONObject(k).getJSONArray("activity_names");
                for (int i = 0; i < an.length(); i++) {
                    if ("start".equals(an.getString(i))) {
                        primaryTableName = jsonObject.getJSONObject(k).getJSONObject("form").getJSONObject("properties").getString("tableName");
                        break;
                    }
                }
                if (primaryTableName != null) break;
            }

            // Build set of child form IDs referenced by multi-page forms.
            Set<String> multiPageChildFormIds = new HashSet<>();
            // Entries without a "form" object are skipped here, though the main loop below
            // requires one.
            for (String k : jsonObject.keySet()) {
                JSONObject candidateFormObject = jsonObject.getJSONObject(k);
                if (!candidateFormObject.has("form")) continue;
                String parentFormJson = candidateFormObject.getJSONObject("form").toString();
                if (!DbHelper.isMultiPageForm(parentFormJson)) continue;
                multiPageChildFormIds.addAll(DbHelper.extractMultiPageChildFormIds(parentFormJson));
            }

            for (String key : jsonObject.keySet()) {

                JSONObject formObject = jsonObject.getJSONObject(key);

                JSONObject form = formObject.getJSONObject("form");
                JSONObject propertiesObject = form.getJSONObject("properties");
                String tableName = propertiesObject.getString("tableName");
                String formId = propertiesObject.getString("id");

                // TODO account for Grid type
                // getting list columns using the list key in source json
                JSONArray listArray = formObject.getJSONArray("list");
                // Datalist columns are the plain strings of the entry's "list" array.
                Collection<String> columns = new ArrayList<>();
                for (int j = 0; j < listArray.length(); j++) {
                    columns.add(listArray.getString(j));
                }

                JSONArray activityNamesArray = formObject.getJSONArray("activity_names");
                // Putting the activity names stored in source json under activity_names array into a separate map, for forming process later
                // with key of formName, and value of activity names array
                Collection<String> activityNames = new ArrayList<>();
                boolean isStartForm = false;
                boolean hasProcessActivities = false;
                // "start" is never added to activityNames; it only marks the start form. A form
                // listing "start" and other names is both a start form and one with process
                // activities.
                for (int k = 0; k < activityNamesArray.length(); k++) {
                    if (activityNamesArray.getString(k).equals("start")) {
                        // if the form is the start form, we will set up the run process form button after the form is generated
                        runProcessFormName = key;
                        isStartForm = true;
                    } else {
                        activityNames.add(activityNamesArray.getString(k));
                        hasProcessActivities = true;
                    }
                }

                // Orphan-form guard, currently disabled.
                boolean isOrphan = false;
                if (isOrphan) {
                    LogUtil.info("WorkflowUtils", "Skipping orphan form '" + key
                            + "' (id='" + formId + "') — no activity references and not a multi-page child.");
                    generated = addGenerated("SkippedForm", key, formId, generated);
                    continue;
                }

                // Remap tableName for non-start forms that reference a different table.
                // Only remap if the form has process activities.
                if (!isStartForm && hasProcessActivities && primaryTableName != null
                        && !primaryTableName.equals(tableName)) {
                    // Example: the start form uses table "orders" and a form with activity
                    // "approve" uses "order_items"; that form is switched to "orders". The new
                    // name is written back into the form JSON, so the form, datalist and seed data
                    // all use it. Start forms and forms with no other activities keep their own
                    // table.
                    LogUtil.info("WorkflowUtils",
                            "Remapping form '" + key + "' table from '" + tableName
                            + "' to primary process table '" + primaryTableName + "'");
                    tableName = primaryTableName;
                    propertiesObject.put("tableName", tableName);
                }

                // Start-only forms still get an entry, holding an empty collection.
                formActivityNamesMap.put(key, activityNames);

                // form generation
                FormGenerationUtils.generateForm(key, formId, tableName, form.toString(), generated, appDef);

                // list (datalist) generation
                ListGenerationUtils.generateList(key, columns, generated, appDef, form.toString());

                // Track multi-page forms for datalist fixup
                if (DbHelper.isMultiPageForm(form.toString())) {
                    // Keeps the form JSON after any table remap so the later binder fixup sees the
                    // final table.
                    multiPageFormEntries.add(new String[]{key, form.toString()});
                }

                // sample data generation
                // if externally-sourced seed data is available, skip the AI generator entirely.
                // the current app definition is set on the thread before DbHelper inserts the data
                if (existingSeedData != null && existingSeedData.containsKey(formId)) {
                    // Stored rows take priority: they are inserted directly, and continue skips
                    // the column lookup and the AI task.
                    AppUtil.setCurrentAppDefinition(appDef);
                    List<Map<String, Object>> rows = existingSeedData.get(formId);
                    DbHelper.insertSeedData(formId, tableName, rows);
                    seedDataOut.put(formId, rows);
                    LogUtil.info("WorkflowUtils", "Seed data skipped & inserted from plugin properties for form: " + formId);
                    continue;
                }

                // Columns are looked up by the possibly remapped table name; an empty result means
                // no seed task is submitted.
                Set<String> fieldIds = FormGenerationUtils.getFormColumnNames(tableName);

                // asynchronous call the AI
                if (!fieldIds.isEmpty()) {
                    // tableName is reassigned in the loop, so the lambda needs these final copies.
                    String seedFormId = formId;
                    String seedTableName = tableName;
                    Future<?> task = AiDesigner.EXECUTOR.submit(() -> {
                        try {
                            // Set on the worker thread because the insert runs there, not on the
                            // caller's thread.
                            AppUtil.setCurrentAppDefinition(appDef);
                            List<Map<String, Object>> seedRows = new SeedDataGenerator(seedFormId, fieldIds).driver();
                            DbHelper.insertSeedData(seedFormId, seedTableName, seedRows);
                            seedDataOut.put(seedFormId, seedRows);
                            LogUtil.info("WorkflowUtils", "Seed data inserted for form: " + seedFormId);
                        } catch (Exception e) {
                            skippedSeedForms.add(seedFormId);
                            LogUtil.warn("WorkflowUtils",
                                "Seed data SKIPPED for form: " + seedFormId + " due to error: " + e.getMessage());
                        }
                    });
                    seedTasks.add(task);
                }
            }

            // wait for all seed data insertion tasks to complete before proceeding
            for (Future<?> future : seedTasks) {
                try {
                    // Blocks until the task ends; interruption or execution errors are only
                    // logged, never rethrown.
                    future.get();
                } catch (Exception e) {
                    LogUtil.warn("WorkflowUtils", "Seed data task skipped due to async error: " + e.getMessage());
                }
            }

            // Report skipped seed forms
            if (!skippedSeedForms.isEmpty()) {
                LogUtil.warn("WorkflowUtils",
                    "Seed data skipped for forms: " + skippedSeedForms);
            }

            // Post-generation fixup of the datalist binders of multi-page forms.
            // This runs once after all forms are generated.
            for (String[] entry : multiPageFormEntries) {
                String formName = entry[0];
                String formJson = entry[1];
                // An empty list id means no datalist was recorded for this form, so its binder is
                // left as is.
                String listId = ListGenerationUtils.findListId(formName, generated);
                if (!listId.isEmpty()) {
                    DbHelper.fixMultiPageDatalistBinder(listId, formJson, appDef);
                }
            }

        } catch (JSONException e) {
            // Every failure, JSON or otherwise, leaves this method as a RuntimeException; forms
            // already generated are not rolled back.
            throw new RuntimeException(e);
        } catch (Exception ex) {
            // JSON errors and any other error are rethrown unchecked.
            throw new RuntimeException(ex);
        }

        return runProcessFormName;
    }

    /**
     * Maps each form's tableName to its field ids, keeping JSON key order via LinkedHashMap. If
     * two forms share a table, the later one replaces the earlier fields. Tables are not remapped
     * here, unlike in generateFormsAndLists.
     */
    public static Map<String, Collection<String>> extractTablesAndFields(String jsonFormsAndLists) {
        Map<String, Collection<String>> generated = new LinkedHashMap<>();
        try {
            JSONObject root = new JSONObject(jsonFormsAndLists);
            for (String key : root.keySet()) {
                JSONObject formObject = root.getJSONObject(key);
                JSONObject form = formObject.getJSONObject("form");
                JSONObject properties = form.getJSONObject("properties");
                String tableName = properties.getString("tableName");

                Collection<String> fields = new ArrayList<>();
                // Nested element arrays are pushed and visited after the current array, so fields
                // come out depth-first but not always in document order. For example, a section
                // holding a column holding a text field with id "title" yields "title".
                Stack<JSONArray> stack = new Stack<>();
                stack.push(form.getJSONArray("elements"));

                while (!stack.isEmpty()) {
                    JSONArray elements = stack.pop();
                    for (int i = 0; i < elements.length(); i++) {
                        JSONObject element = elements.getJSONObject(i);
                        if (element.has("elements")) {
                            stack.push(element.getJSONArray("elements"));
                        }
                        // An element that both nests elements and has its own id is counted as a
                        // field too. Custom HTML elements are excluded by class name or by id
                        // prefix.
                        if (element.has("className") && element.has("properties")) {
                            JSONObject props = element.getJSONObject("properties");
                            if (props.has("id")) {
                                String fieldId = props.getString("id");
                                String className = element.getString("className");
                                if (!className.contains("CustomHTML") && !fieldId.startsWith("custom_html")) {
                                    fields.add(fieldId);
                                }
                            }
                        }
                    }
                }
                // Forms with no qualifying elements still map their table to an empty collection.
                generated.put(tableName, fields);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return generated;
    }

    /**
     * The XPDL helper is built from the process XML and app. generateProcess returns the updated
     * generated map, which deployProcesses then uses, and the same map is returned. Any exception
     * from either step reaches the caller unchanged.
     */
    public static Map<String, Map<String, String>> generateAndDeployXpdl(String xml, Map<String, Map<String, String>> generated, AppDefinition appDef, String runProcessFormName, Map<String, Collection<String>> formActivityNamesMap, NodeList activityList, NodeList transitionList, String processId) throws Exception {
        // process modeler
        XpdlGenerationUtils generationUtils = new XpdlGenerationUtils(xml, appDef);
        generated = generationUtils.generateProcess(runProcessFormName, processId, generated, transitionList, activityList, formActivityNamesMap);
        generationUtils.deployProcesses(generated);
        return generated;
    }
}
