/*
 * Builds a system message that gives an agent one stored form record, either as fenced JSON or as
 * a markdown rendering of the form's fields, labelled sections, option labels and grids. generate
 * resolves the record key, traces the request, then chooses the output format. On the markdown
 * path, generateForm loads the form from its definition JSON and runs its load binders.
 * recursivePopulateFormData then walks the element tree, adding header levels and passing grids to
 * generateTable. While the form loads, the current assignment in AppUtil is replaced by the given
 * one, and the finally block puts the previous one back.
 */
package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentPromptAbstract;
import org.prinevik.ai.agent.model.AgentTrace;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.lib.Grid;
import org.prinevik.apps.form.model.AbstractSubForm;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormContainer;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormReferenceDataRetriever;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.model.GridInnerDataRetriever;
import org.prinevik.apps.form.model.Section;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.json.JSONObject;

public class FormDataAgentPrompt extends AgentPromptAbstract {
    
    @Override
    public String getName() {
        return "FormDataAgentPrompt";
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
        return "<i class=\"fas fa-file-alt\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        // The labels come from the message bundle now, but the ${properties...} tokens are
        // returned literally inside the HTML.
        String formLabel = AppPluginUtil.getMessage("app.exportformemailtool.form", getClassName(), "agent/messages/agentPlugins"); 
        String formatLabel = AppPluginUtil.getMessage("formData.format", getClassName(), "agent/messages/agentPlugins"); 
        String label = AppPluginUtil.getMessage("listdata.explanation", getClassName(), "agent/messages/agentPlugins"); 
        return "<div><dl><dt>"+formLabel+"</dt><dd>${properties.formDefId}</dd><dt>"+formatLabel+"</dt><dd>${properties.format}</dd><dt>"+label+"</dt><dd><pre>${properties.explanation}</pre></dd></dl></div>";
    }
    
    @Override
    public void generate(AgentLLM llm, LLMConfig config, Messages messages) throws AgentException {
        try {
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            WorkflowAssignment wfAssignment = (WorkflowAssignment) getProperty("workflowAssignment");
            String primaryKey = getPropertyString("recordId");
            // When the recordId property is empty and an assignment exists, the record key becomes
            // the origin process ID of the assignment's process, so a record tied to a running
            // process can be found without a configured ID.
            if (primaryKey.isEmpty() && wfAssignment != null) {
                AppService appService = (AppService)AppUtil.getApplicationContext().getBean("appService");
                String actualPrimaryKeyValue = appService.getOriginProcessId(wfAssignment.getProcessId());
                primaryKey = actualPrimaryKeyValue;
            }

            // The trace is recorded before any data is loaded, so it carries the resolved key even
            // when loading later throws.
            AgentTrace.recordRequest(new JSONObject().put("formDefId", getPropertyString("formDefId")).put("recordId", primaryKey).put("format", getPropertyString("format")).toString());

            String formData = null;
            // The format is compared case-insensitively; any other value, including an empty one,
            // takes the markdown path.
            if ("json".equalsIgnoreCase(getPropertyString("format"))) {
                // The JSON output is wrapped in a fenced block tagged JSON, so the model sees a
                // delimited payload.
                formData = "```JSON\n" + FormUtil.loadFormDataJson(appDef.getAppId(), appDef.getVersion().toString(), getPropertyString("formDefId"), primaryKey, true, true, true, wfAssignment) + "\n```";
            } else {
                FormDefinitionDao formDefinitionDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
                FormDefinition formDefinition = formDefinitionDao.loadById(getPropertyString("formDefId"), appDef);
                // If no definition exists for formDefId, formData stays null and the check below
                // adds no message.
                if (formDefinition != null) {
                    String json = formDefinition.getJson();
                    formData = generateForm(json, primaryKey, wfAssignment);
                }
            }
            
            // An empty result is skipped too, for example when the root form is unauthorized or
            // hidden and the walk writes nothing.
            if (formData != null && !formData.isEmpty()) {
                // The configured explanation comes first, then a blank line, then the data.
                messages.add(new Message(Message.Role.SYSTEM, getPropertyString("explanation")  + "\n\n" + formData));
            }
        } catch (Exception e){
            // Every failure is logged with its stack trace and rethrown as AgentException carrying
            // only the localized message.
            LogUtil.error(getClassName(), e, "");
            throw new AgentException(e.getLocalizedMessage());
        }
    }
    
    protected String generateForm(String json, String primaryKey, WorkflowAssignment wfAssignment) {
        FormService formService = (FormService) AppUtil.getApplicationContext().getBean("formService");
        StringBuilder markdown = new StringBuilder();
        FormData formData = new FormData();
        // The caller's assignment is saved so the finally block can restore it, even if loading or
        // a binder throws.
        WorkflowAssignment previousAssignment = AppUtil.getCurrentAssignment();
        try {
            // The assignment and key are set on the FormData that is passed to loadFormFromJson
            // and executeLoadBinders, so both work on this record.
            formData.setAssignment(wfAssignment);
            formData.setPrimaryKeyValue(primaryKey);
            AppUtil.setCurrentAssignment(wfAssignment);

            Form form = formService.loadFormFromJson(json, formData);
            // Binders must run before the walk, because the walk reads element values and grid
            // rows from this FormData.
            FormUtil.executeLoadBinders(form, formData);
            // Starting at level 1 renders the form name under a single '#' header.
            recursivePopulateFormData(markdown, form, formData, 1);

        } finally {
            AppUtil.setCurrentAssignment(previousAssignment);
        }
        return markdown.toString();
    }
    
    /**
     * An element that fails authorization or is hidden is skipped together with its whole subtree.
     * level is passed by value, so level++ deepens only this element's children and leaves its
     * siblings alone. For example, the form writes '#' and its children start at 2; a labelled
     * section there writes '##' and its fields get level 3; an unlabelled section adds no header,
     * so its children stay at 2.
     */
    protected void recursivePopulateFormData(StringBuilder markdown, Element e, FormData formData, int level) {
        boolean isAuthorize = e.isAuthorize(formData);
        if (isAuthorize && !FormUtil.isHidden(e, formData)) {
            Collection<Element> childs = e.getChildren(formData);
            if (e instanceof Form) {
                // Post-increment: the header uses the current level and the children are one level
                // deeper.
                addHeaderLevel(markdown, level++);
                markdown.append("Form Name : ").append(e.getPropertyString("name")).append("\n");
                markdown.append("ID : ").append(formData.getPrimaryKeyValue()).append("\n");
            } else if (e instanceof Section || e instanceof AbstractSubForm) {
                String label = e.getPropertyString("label");
                if (!label.isEmpty()) {
                    addHeaderLevel(markdown, level++);
                    markdown.append(label).append("\n");
                }

                // For a subform, the walk skips its first child and goes straight to that child's
                // children. Any further children of the subform are not visited.
                if (e instanceof AbstractSubForm && !childs.isEmpty()) {
                    childs = childs.iterator().next().getChildren(formData);
                }
            } else if (e instanceof Grid || e instanceof GridInnerDataRetriever) {
                // Grid rows come from the load-binder data stored for this element; an empty row
                // set writes nothing, not even the label.
                FormRowSet rowSet = formData.getLoadBinderData(e);
                if (!rowSet.isEmpty()) {
                    generateTable(markdown, e, rowSet);
                }
            } else if (!(e instanceof FormContainer)){
                String label = e.getPropertyString("label");
                if (!label.isEmpty()) {
                    markdown.append(label).append(" : ");
                    // Option and reference elements can hold several values, and each is shown as
                    // "label (value)", joined by ", ". For example, values A and B with only A
                    // mapped to Apple give "Apple (A), B".
                    if (e.getOptionsBinder() != null || e instanceof FormReferenceDataRetriever) {
                        String[] values = FormUtil.getElementPropertyValues(e, formData);
                        // With no values, only "label : " and the newline are written.
                        if (values.length > 0) {
                            Map<String, String> optionMap = new HashMap<>();
                            if (e.getOptionsBinder() != null) {
                                Collection<Map> options = FormUtil.getElementPropertyOptionsMap(e, formData);
                                for (Map<String, String> opt : options) {
                                    // Options are keyed by value, so when two options share a
                                    // value the later label wins.
                                    optionMap.put(opt.get("value"), opt.get("label"));
                                }
                            } else if (e instanceof FormReferenceDataRetriever) {
                                // Only the rows for the selected values are loaded, and each is
                                // mapped from its idField to its displayField.
                                FormRowSet options = ((FormReferenceDataRetriever)e).loadFormRows(values, formData);
                                if (options != null) {
                                    String idField = e.getPropertyString("idField");
                                    String displayField = e.getPropertyString("displayField");
                                    for (FormRow r : options) {
                                        optionMap.put(r.getProperty(idField), r.getProperty(displayField));
                                    }
                                }
                            }

                            boolean isFirst = true;
                            for (String v : values) {
                                if (!isFirst) {
                                    markdown.append(", ");
                                }
                                String l = optionMap.get(v);
                                if (l != null && !l.isEmpty()) {
                                    markdown.append(l).append(" (").append(v).append(")");
                                } else {
                                    markdown.append(v);
                                }
                                isFirst = false;
                            }
                        }
                    } else {
                        String value = FormUtil.getElementPropertyValue(e, formData);
                        markdown.append(value);
                    }
                    markdown.append("\n");
                }
            }

            // getChildren may return null, so the walk stops there.
            if (childs != null) {
                for (Element c : childs) {
                    recursivePopulateFormData(markdown, c, formData, level);
                }
            }
        }
    }
    
    /**
     * Writes a newline, level '#' characters and a space; level 3 gives "\n### ".
     */
    protected void addHeaderLevel(StringBuilder markdown, int level) {
        markdown.append("\n");
        for (int i = 0;i<level;i++) {
            markdown.append("#");
        }
        markdown.append(" ");
    }
    
    /**
     * Each column comes from an entry in the element's "options" property. The header shows the
     * entry's label without HTML, the separator row adds one " --- " cell, and the data cells are
     * looked up by the entry's value in each row. Without options, the header, separator and every
     * row are just "| ".
     */
    protected void generateTable(StringBuilder markdown, Element e, FormRowSet rows) {
        // A single-row set holds the whole grid as a JSON string in its first row, under the
        // element's id, and it is parsed here into real rows.
        if (!rows.isMultiRow()) {
            String gridValue = ((FormRow)rows.get(0)).getProperty(e.getPropertyString("id"));
            rows = FormUtil.jsonToFormRowSet(gridValue);
        }

        String label = e.getPropertyString("label");
        if (!label.isEmpty()) {
            markdown.append(label).append(" :\n");
        }


        Collection<String> cols = new ArrayList<>();
        StringBuilder seperator = new StringBuilder();

        markdown.append("| ");
        seperator.append("| ");
        Object optionProperty = e.getProperty("options");
        if (optionProperty != null && optionProperty instanceof Collection) {
            for (Object opt : (ArrayList)optionProperty) {
                Map optMap = (Map) opt;
                Object v = optMap.get("value");
                Object l = optMap.get("label");

                markdown.append(StringUtil.stripAllHtmlTag(l.toString()));
                markdown.append(" | ");

                seperator.append(" --- | ");

                cols.add(v.toString());
            }
        }
        markdown.append("\n");

        seperator.append("\n");
        markdown.append(seperator.toString());
        
        // Cells are written in the same column order as the header, with HTML stripped from each
        // value.
        for (FormRow r : rows) {
            markdown.append("| ");
            for (String c : cols) {
                markdown.append(StringUtil.stripAllHtmlTag(r.getProperty(c)));
                markdown.append(" | ");
            }
            markdown.append("\n");
        }
    }
}
