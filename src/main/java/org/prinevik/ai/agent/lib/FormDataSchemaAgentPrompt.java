/*
 * Builds a system message that describes the current app's form data tables for an agent, as a
 * list of table relationships followed by one markdown column table per table, all derived from
 * the FormERD JSON. generate caches the rendered text in the "fluCache" ehcache under a key made
 * of the data-source profile, app ID, app version and the class name. A cached entry created
 * before the app's last modified time is removed and rebuilt, so edits to the app are reflected.
 * parseResults passes each entity to writeEntity, which appends to two builders, relationships and
 * schema, that are then joined with the relationships first. The additionalInfo property text
 * follows the schema in the message.
 */
package org.prinevik.ai.agent.lib;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentPromptAbstract;
import org.prinevik.ai.agent.model.AgentTrace;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.service.FormERD;
import org.prinevik.commons.util.DynamicDataSourceManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.StringUtil;
import org.json.JSONObject;

public class FormDataSchemaAgentPrompt extends AgentPromptAbstract {
    
    @Override
    public String getName() {
        return "FormDataSchemaAgentPrompt";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }
    
    @Override    
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }
    
    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/"+getName()+".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-table\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        String label = AppPluginUtil.getMessage("formDataSchema.additionalInfo", getClassName(), "agent/messages/agentPlugins"); 
        return "<div><dl><dt>"+label+"</dt><dd><pre>${properties.additionalInfo}</pre></dd></dl></div>";
    }
    
    @Override
    public void generate(AgentLLM llm, LLMConfig config, Messages messages) throws AgentException {
        // The trace is recorded outside the try block, so an exception here is not wrapped in
        // AgentException.
        AgentTrace.recordRequest(new JSONObject().put("source", "app-form-schema").put("additionalInfo", getPropertyString("additionalInfo")));
        try {
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            Cache cache = (Cache) AppUtil.getApplicationContext().getBean("fluCache");
            // For example, profile "default", app "crm" and version 3 give
            // "default_crm_3_FormDataSchemaAgentPrompt", so each profile and app version has its
            // own entry.
            String cacheKey = DynamicDataSourceManager.getCurrentProfile() + "_" + appDef.getAppId() + "_" + appDef.getVersion().toString() + "_FormDataSchemaAgentPrompt";
            Element element = cache.get(cacheKey);
            String schema = null;
            
            Long lastModified = null;
            // With no modified date, a cached entry is never invalidated by time.
            if (appDef.getDateModified() != null) {
                lastModified = appDef.getDateModified().getTime();
            }
            // Both the creation time and getTime are in epoch milliseconds, so an entry built
            // before the last app change is removed and rebuilt.
            if (element != null && lastModified != null && element.getCreationTime() < lastModified) {
                cache.remove(cacheKey);
                element = null;
            }
            
            // On a miss or after invalidation, the ERD JSON is rendered again and the text is
            // stored for later calls.
            if (element == null) {
                FormERD erd = new FormERD(appDef);
                schema = parseResults(erd.getJson());
                element = new Element(cacheKey, schema);
                cache.put(element);
            } else {
                schema = (String) element.getValue();
            }
        
            // The schema comes first, then a blank line, then the free-form additionalInfo text.
            messages.add(new Message(Message.Role.SYSTEM, schema + "\n\n" + getPropertyString("additionalInfo")));
        } catch (Exception e){
            // Every failure from the cache, ERD or rendering is logged and rethrown as
            // AgentException with only its localized message.
            LogUtil.error(getClassName(), e, "");
            throw new AgentException(e.getLocalizedMessage());
        }
    }
    
    /**
     * The ERD JSON must hold an optional "entities" object keyed by table name. If it is missing,
     * the output is only the two section headings. The relationship section comes before the
     * schema section.
     */
    protected String parseResults(String json) {
        StringBuilder relationship = new StringBuilder();
        relationship.append("## ").append(AppPluginUtil.getMessage("formDataSchema.tableRelationship", getClassName(), "agent/messages/agentPlugins")).append("\n");
        
        StringBuilder schema = new StringBuilder();
        schema.append("## ").append(AppPluginUtil.getMessage("formDataSchema.tableSchema", getClassName(), "agent/messages/agentPlugins")).append("\n");
        
        JSONObject erd = new JSONObject(json);
        if (erd.has("entities")) {
            JSONObject entities = erd.getJSONObject("entities");
            Iterator<String> keys = entities.keys();
            while (keys.hasNext()) {
                String tableName = keys.next();
                writeEntity(tableName, entities.getJSONObject(tableName), relationship, schema);
            }
        }
        
        return relationship.toString() + "\n\n" + schema.toString();
    }
    
    /**
     * Each table gets a heading, an optional list of the forms that use it, and a column table.
     * The seven system columns come first, then the foreign keys from ownBy, then the fields. The
     * columns set stops a field whose column was already written as a foreign key from being
     * written again.
     */
    protected void writeEntity(String tableName, JSONObject entity, StringBuilder relationship, StringBuilder schema) {
        schema.append("### ").append(AppPluginUtil.getMessage("formDataSchema.table", getClassName(), "agent/messages/agentPlugins")).append(" : `").append(tableName).append("`\n");              
        
        // The "used by" line lists the values of the forms map (not its keys), joined by ", ", and
        // appears only when that map has entries.
        if (entity.has("forms") && !entity.getJSONObject("forms").keySet().isEmpty()) {
            JSONObject forms = entity.getJSONObject("forms");
            schema.append("**").append(AppPluginUtil.getMessage("formDataSchema.usedBy", getClassName(), "agent/messages/agentPlugins")).append("**: ");
            
            Iterator<String> keys = forms.keys();
            boolean isFirst = true;
            while (keys.hasNext()) {
                if (!isFirst) {
                    schema.append(", ");
                }
                String formId = keys.next();
                schema.append(forms.getString(formId));
                isFirst = false;
            }
            schema.append("\n");
        }
        
        schema.append("**").append(AppPluginUtil.getMessage("formDataSchema.columns", getClassName(), "agent/messages/agentPlugins")).append("**:\n");              
        schema.append("| ").append(AppPluginUtil.getMessage("formDataSchema.column", getClassName(), "agent/messages/agentPlugins")).append(" | ").append(AppPluginUtil.getMessage("formDataSchema.description", getClassName(), "agent/messages/agentPlugins")).append(" |\n");
        schema.append("|  --- |  --- |\n");
        
        writeField("id", AppPluginUtil.getMessage("formDataSchema.field.id", getClassName(), "agent/messages/agentPlugins"), schema);
        writeField("dateCreated", AppPluginUtil.getMessage("formDataSchema.field.dateCreated", getClassName(), "agent/messages/agentPlugins"), schema);
        writeField("createdBy", AppPluginUtil.getMessage("formDataSchema.field.createdBy", getClassName(), "agent/messages/agentPlugins"), schema);
        writeField("createdByName", AppPluginUtil.getMessage("formDataSchema.field.createdByName", getClassName(), "agent/messages/agentPlugins"), schema);
        writeField("dateModified", AppPluginUtil.getMessage("formDataSchema.field.dateModified", getClassName(), "agent/messages/agentPlugins"), schema);
        writeField("modifiedBy", AppPluginUtil.getMessage("formDataSchema.field.modifiedBy", getClassName(), "agent/messages/agentPlugins"), schema);
        writeField("modifiedByName", AppPluginUtil.getMessage("formDataSchema.field.modifiedByName", getClassName(), "agent/messages/agentPlugins"), schema);
        
        Set<String> columns = new HashSet<>();
                
        // ownBy, fields and hasMany are read with getJSONObject, which throws if the key is
        // missing, so every entity must carry all three.
        JSONObject ownBy = entity.getJSONObject("ownBy");
        if (!ownBy.keySet().isEmpty()) {
            Iterator<String> keys = ownBy.keys();
            while (keys.hasNext()) {
                JSONObject fk = ownBy.getJSONObject(keys.next());
                // Foreign-key columns get the "c_" prefix, matching the field column names below.
                String fieldId = "c_" + fk.getString("fieldId");
                String desc = AppPluginUtil.getMessage("formDataSchema.foreignKey", getClassName(), "agent/messages/agentPlugins");
                // The literal placeholder {0} in the bundle text is replaced with
                // entity.entityFieldId; for example, entity order and entityFieldId id give
                // "order.id".
                desc = desc.replaceAll(StringUtil.escapeRegex("{0}"), StringUtil.escapeRegex(fk.getString("entity") + "." + fk.getString("entityFieldId")));
                writeField(fieldId, desc, schema);
                columns.add(fieldId);
            }
        }
        
        JSONObject fields = entity.getJSONObject("fields");
        if (!fields.keySet().isEmpty()) {
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                JSONObject field = fields.getJSONObject(keys.next());
                String id = field.getString("id");
                // A field whose id is "id" keeps that name; every other field becomes a
                // "c_"-prefixed column.
                String fieldId = "id".equals(id) ? id : "c_" + id;
                if (!columns.contains(fieldId)) {
                    String label = field.has("label") ? field.getString("label") : "";
                    if (label.isEmpty()) {
                        // Without a label, the description is built from the column name: the
                        // first two characters are dropped and underscores and hyphens become
                        // spaces, so "c_due_date" becomes "due date".
                        label = fieldId.substring(2).replaceAll("[_-]", " ");
                    }
                    writeField(fieldId, label, schema);
                    
                    columns.add(fieldId);
                }
            }
        }
        schema.append("\n");
        
        // Each hasMany entry adds one relationship line, with {0} set to this table and {1} to the
        // related entity; the entry keys themselves are not used.
        JSONObject hasMany = entity.getJSONObject("hasMany");
        if (!hasMany.keySet().isEmpty()) {
           String hasManyDesc = AppPluginUtil.getMessage("formDataSchema.hasMany", getClassName(), "agent/messages/agentPlugins"); 
           Iterator<String> keys = hasMany.keys();
           while (keys.hasNext()) {
               JSONObject r = hasMany.getJSONObject(keys.next());
               String desc = hasManyDesc.replaceAll(StringUtil.escapeRegex("{0}"), StringUtil.escapeRegex(tableName)); 
               desc = desc.replaceAll(StringUtil.escapeRegex("{1}"), StringUtil.escapeRegex(r.getString("entity"))); 
               relationship.append("- ").append(desc).append("\n");
           }
        }           
    }
    
    /**
     * Appends one markdown table row; the ID and description are written exactly as given.
     */
    protected void writeField(String fieldId, String fieldDesc, StringBuilder schema) {
        schema.append("| ").append(fieldId).append(" | ").append(fieldDesc).append(" |\n");
    }
}
