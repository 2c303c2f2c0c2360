/*
 * Builds the app's userview JSON and saves it. When the AI_USERVIEW_JSON property is empty, it
 * starts from a blank userview, optionally injects a theme, and lets dashboard generation use the
 * categories array. It then appends one category per recorded process and one CRUD category per
 * entity that has both a form and a list. Otherwise the property's JSON is used as it stands.
 * Either way the JSON is added as a new userview definition, reloaded, combined, processed and
 * updated. It reads the "generated" map filled by the form, list and XPDL helpers, so those must
 * run first.
 */
package org.prinevik.ai.designer.utils.GenerationUtils;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.prinevik.ai.designer.AiDesigner;
import org.prinevik.ai.designer.service.AppDesigner.PrinevikFormatDashboardGeneration;
import org.prinevik.ai.designer.utils.GenericUtils;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.generator.service.GeneratorUtil;
import org.prinevik.apps.userview.service.UserviewService;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility methods for UI/Userview generation and manipulation
 */
public class UiGenerationUtils {
    public static GenericUtils genericUtils = new GenericUtils(false, "UiGenerationUtils");

    public static String generateUI(AiDesigner plugin, Collection<String> entities, Map<String, Map<String, String>> generated, AppDefinition appDef, String jsonFormsAndLists, String runProcessFormName, boolean genDashboard, String previewId, String dashboardJson) {

        // Falls back to "v" when the generator offers no free userview id.
        String uid = GeneratorUtil.getFirstAvailableUserviewId(appDef);
        if (uid == null || uid.isEmpty()) {
            uid = "v";
        }
        String name = appDef.getName();
        String desc = "";
        String json = null;
        // Set to true only when the four-argument createNewUserviewJson exists and is called. Only
        // that case receives the theme below.
        Boolean isNotDx8 = false;

        if (plugin.getPropertyString("AI_USERVIEW_JSON").isEmpty()) {
            try {
                // Reflection lets this run against platforms that have either signature.
                // NoSuchMethodException falls back to the three-argument call, and any other
                // failure leaves json null.
                Method method = GeneratorUtil.class.getMethod("createNewUserviewJson", String.class, String.class, String.class, AppDefinition.class);
                json = (String)method.invoke(null, uid, name, desc, appDef);
                isNotDx8 = true;
            } catch (NoSuchMethodException e) {
                json = GeneratorUtil.createNewUserviewJson(uid, name, desc);
            } catch (Exception e) {
            }

            genericUtils.debug("Create UI Definition: " + name, null);

        //<editor-fold desc="addCategoryJsonToUserviewJson">
            try {
                JSONObject userviewObject = new JSONObject(json);
                if (isNotDx8) {
                    // Each missing level of setting, properties and theme is created and attached,
                    // so the className put below always has an object to go into.
                    JSONObject setting = userviewObject.optJSONObject("setting");
                    if (setting == null) {
                        setting = new JSONObject();
                        userviewObject.put("setting", setting);
                    }
                    JSONObject properties = setting.optJSONObject("properties");
                    if (properties == null) {
                        properties = new JSONObject();
                        setting.put("properties", properties);
                    }

                    JSONObject theme = properties.optJSONObject("theme");
                    if (theme == null) {
                        theme = new JSONObject();
                        properties.put("theme", theme);
                    }

                    theme.put("className", "org.prinevik.plugin.enterprise.BuilderTheme");
                }

                // This array reference is kept. The clear below empties this same array, which the
                // dashboard generator then receives, and the process and CRUD categories are
                // appended to it afterwards.
                JSONArray categories = userviewObject.getJSONArray("categories");

                // Generate the dashboard if enabled
                if (genDashboard) {
                    userviewObject.getJSONArray("categories").clear();
                    PrinevikFormatDashboardGeneration dashboardGen = new PrinevikFormatDashboardGeneration(plugin, jsonFormsAndLists, runProcessFormName, categories, previewId, dashboardJson);
                    dashboardGen.driver();
                }

                Map<String, String> processes = generated.get("Process");
                if (processes != null && !processes.isEmpty()) {
                    for (String entity : processes.keySet()) {
                        if (entity == null) {
                            continue;
                        }

                        // Requires a "RunProcess" category that holds every process key. It maps
                        // the entity to its run-process form name, which is then used to look up
                        // the form and list ids.
                        String runProcess = generated.get("RunProcess").get(entity);
                        Map<String, String> variables = new HashMap<String, String>();
                        variables.put("label", entity);
                        variables.put("formId", FormGenerationUtils.findFormId(runProcess, generated));
                        variables.put("datalistId", ListGenerationUtils.findListId(runProcess, generated));
                        variables.put("processId", processes.get(entity));
                        // Fills the process menu template with these variables. An empty result
                        // adds no category.
                        String cJson = GeneratorUtil.processResourceFile(plugin, "/resources/generator/ai/userview_process.json", null, "message/ai/AiDesigner", variables, "javascript");
                        if (!cJson.isEmpty()) {
                            genericUtils.debug(">>> Adding process menus : " + entity, cJson);
                            JSONObject categoryObject = new JSONObject(cJson);
                            categories.put(categoryObject);
                        }
                    }
                }

                // Set.add returns false for a list id that is already used, so when two entities
                // resolve to the same datalist only the first one gets a CRUD category and label.
                Set<String> addedCrudDatalistIds = new HashSet<String>();
                for (String entity : entities) {
                    String formId = FormGenerationUtils.findFormId(entity, generated);
                    String datalistId = ListGenerationUtils.findListId(entity, generated);

                    // Skips entities whose form or list id is blank, for example an entity with no
                    // recorded list, for which findListId returns "".
                    if (formId == null || formId.trim().isEmpty() || datalistId == null || datalistId.trim().isEmpty()) {
                        continue;
                    }

                    if (!addedCrudDatalistIds.add(datalistId)) {
                        continue;
                    }

                    Map<String, String> variables = new HashMap<String, String>();
                    variables.put("label", entity);
                    variables.put("formId", formId);
                    variables.put("datalistId", datalistId);
                    String cJson = GeneratorUtil.processResourceFile(plugin, "/resources/generator/ai/userview_crud.json", null, "message/ai/AiDesigner", variables, "javascript");
                    if (!cJson.isEmpty()) {
                        genericUtils.debug(">>> Adding CRUD menus : " + entity, cJson);
                        JSONObject categoryObject = new JSONObject(cJson);
                        categories.put(categoryObject);
                    }
                }

                // Only reached when every step succeeds. On any exception, json keeps the
                // unmodified base JSON built above.
                json = userviewObject.toString();
            } catch (Exception ex) {
                LogUtil.error(GeneratorUtil.class.getName(), ex, "addCategoryJsonToUserviewJson error");
            }
        //</editor-fold>

        } else {
            json = plugin.getPropertyString("AI_USERVIEW_JSON");
        }
        // Order matters: the definition is added, reloaded, combined by the service, passed
        // through property-store processing and page saving, and only then updated.
        UserviewDefinitionDao userviewDefinitionDao = (UserviewDefinitionDao)AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
        UserviewDefinition userviewDef = new UserviewDefinition();
        userviewDef.setJson(json);
        userviewDef.setId(uid);
        userviewDef.setName(name);
        userviewDef.setAppDefinition(appDef);
        userviewDefinitionDao.add(userviewDef);

        UserviewDefinition userview = userviewDefinitionDao.loadById(uid, appDef);
        UserviewService userviewService = (UserviewService) AppUtil.getApplicationContext().getBean("userviewService");
        userview = userviewService.combinedUserviewDefinition(userview);
        // The combined definition's JSON and the JSON built here are passed in together, and the
        // result is what saveUserviewPages receives.
        String processedJson = PropertyUtil.propertiesJsonStoreProcessing(userview.getJson(), json);
        processedJson = userviewService.saveUserviewPages(processedJson, uid, appDef);
        userview.setJson(processedJson);
        userviewDefinitionDao.update(userview);

        // Returns the JSON as built here, not the processed JSON that was stored.
        return json;
    }
}
