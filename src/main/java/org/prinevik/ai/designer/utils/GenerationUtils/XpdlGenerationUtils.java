/*
 * Collects generated workflow processes into one XPDL package held by the instance, then deploys
 * that package. On the first call, generateProcess loads the app's existing package or creates a
 * new one. Each call prepares the activity mappings and merges the WorkflowProcess and
 * Participants blocks cut from the constructor's xml into the package. The xml is fixed at
 * construction, so every call on one instance extracts from the same document. deployProcesses
 * must come after these calls: it deploys the package, registers mappings from the "Route",
 * "Process Enhancement" and "Process Form" entries, and creates the process-data table.
 */
package org.prinevik.ai.designer.utils.GenerationUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.prinevik.ai.designer.utils.Constants;
import org.prinevik.ai.designer.utils.GenericUtils;
import org.prinevik.ai.designer.utils.WorkflowUtils;
import org.prinevik.ai.designer.utils.XpdlHelper;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.service.CustomFormDataTableUtil;
import org.prinevik.apps.generator.service.GeneratorUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.w3c.dom.NodeList;

/**
 * Utility methods for XPDL/Process generation and manipulation
 */
public class XpdlGenerationUtils {

    private String xml = null;
    private AppDefinition appDef = null;
    /**
     * Accumulated package XPDL. It stays null until the first generateProcess call.
     */
    private String xpdl = null;
    public static GenericUtils genericUtils = new GenericUtils(false, "XpdlGenerationUtils");

    public XpdlGenerationUtils (String xml, AppDefinition appDef) {
        this.xml = xml;
        this.appDef = appDef;
    }

    public String getClassName() {
        return "XpdlGenerationUtils";
    }

    public void deployProcesses(Map<String, Map<String, String>> generated) throws Exception {
        // save and deploy all processes
        if (xpdl == null || xpdl.isEmpty()) {
            return;
        }
        
        genericUtils.debug("Deploy Processes: ", xpdl);

        AppService appService = (AppService)AppUtil.getApplicationContext().getBean("appService");
        PackageDefinition packageDef = appService.deployWorkflowPackage(appDef.getId(), appDef.getVersion().toString(), xpdl.getBytes(StandardCharsets.UTF_8), false);
        final Map<String, String> routes = generated.get("Route");
        if (routes != null && !routes.isEmpty()) {
            for (String key : routes.keySet()) {
                // Each key must contain "::". For example, "p1::a1" gives "p1" and "a1" as the two
                // mapping arguments, while a key without "::" leaves temp with one element and
                // temp[1] throws.
                String[] temp = key.split("::");
                genericUtils.debug(">>> Add route mapping for " + temp[0] + " - " + temp[1] + " to RulesDecisionPlugin. ", routes.get(key));
                GeneratorUtil.addToolMapping(appDef, packageDef, temp[0], temp[1], "org.prinevik.apps.app.lib.RulesDecisionPlugin", routes.get(key));
            }
        }

        final Map<String, String> pe = generated.get("Process Enhancement");
        if (pe != null && !pe.isEmpty()) {
            for (String key : pe.keySet()) {
                String[] temp = key.split("::");
                genericUtils.debug(">>> Add process enhancement mapping for " + temp[0] + " - " + temp[1] + " to AssignmentFormActions. ", pe.get(key));
                GeneratorUtil.addToolMapping(appDef, packageDef, temp[0], temp[1], "org.prinevik.process.AssignmentFormActions", pe.get(key));
            }
        }

        final Map<String, String> pf = generated.get("Process Form");
        if (pf != null && !pf.isEmpty()) {
            for (String key : pf.keySet()) {
                String[] temp = key.split("::");
                genericUtils.debug(">>> Add form mapping for " + temp[0] + " - " + temp[1] + " to " + pf.get(key), null);
                GeneratorUtil.addFormMapping(appDef, packageDef, temp[0], temp[1], pf.get(key));
            }
        }

        genericUtils.debug(">>> Create table for process enhancement data : " + appDef.getAppId() + "_pd", null);
        // The table name is the app id plus "_pd", for example "hr_pd" for app "hr". It is created
        // on every deploy, even when no mappings were recorded.
        CustomFormDataTableUtil.createTable(appDef, appDef.getAppId() + "_pd", Constants.PROCESS_DATA_COLUMN);
    }

    public Map<String, Map<String, String>> generateProcess(String runProcessFormName, String processId, Map<String, Map<String, String>> generated, NodeList transitionList, NodeList activityList, Map<String, Collection<String>> formActivityNamesMap) {
        // Add the process to the package xpdl
        generated = XpdlHelper.prepareMappings(processId, runProcessFormName, generated, transitionList, activityList, formActivityNamesMap);
        // (?s) lets .* cross line breaks. Because the leading .* is greedy, the match keeps the
        // last WorkflowProcess element. If there is none, replaceAll leaves the whole xml
        // unchanged. The Participants line below works the same way.
        String xmlWorkflowProcess = xml.replaceAll("(?s).*(<WorkflowProcess[\\s\\S]*?</WorkflowProcess>).*", "$1");
        String xmlParticipants = xml.replaceAll("(?s).*(<Participants[\\s\\S]*?</Participants>).*", "$1");

        try {
            // Only the first call loads or creates a package. Later calls keep merging into the
            // same xpdl.
            if (xpdl == null) {
                PackageDefinition packageDef = appDef.getPackageDefinition();
                if (packageDef != null) {
                    // load existing xpdl
                    WorkflowManager workflowManager = (WorkflowManager)AppUtil.getApplicationContext().getBean("workflowManager");
                    byte[] content = workflowManager.getPackageContent(packageDef.getId(), packageDef.getVersion().toString());
                    xpdl = new String(content, StandardCharsets.UTF_8);
                }

                // Covers both an app with no package definition and stored content that comes back
                // empty.
                if (xpdl == null || xpdl.isEmpty()) {
                    xpdl = GeneratorUtil.createProcessPackageXpdl(appDef);
                }
            }

            xpdl = GeneratorUtil.addParticipantsAndProcessXmlToXpdl(xmlParticipants, xmlWorkflowProcess, xpdl);

            // The process is recorded only if the merge succeeded. On an exception the error is
            // logged and the mappings from prepareMappings are kept, but no "Process" entry is
            // added.
            generated = WorkflowUtils.addGenerated("Process", runProcessFormName, processId, generated);
        } catch (Exception ex) {
            LogUtil.error(getClassName(), ex, "");
        }
        return generated;
    }
}
