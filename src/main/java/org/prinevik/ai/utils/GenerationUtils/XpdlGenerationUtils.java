/*
 * Holds the source XML and the app, and builds one XPDL package string across calls. Each
 * generateProcess call pulls the WorkflowProcess and Participants blocks out of xml and merges
 * them into the package. On the first call, the package is seeded from the app's deployed package
 * or from a blank one. deployProcesses then deploys the accumulated package, applies the route,
 * process enhancement and form mappings recorded in generated, and creates the process-data table.
 * If generateProcess has not produced a package, deployProcesses does nothing.
 */
package org.prinevik.ai.utils.GenerationUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.prinevik.ai.utils.Constants;
import org.prinevik.ai.utils.GenericUtils;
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

public class XpdlGenerationUtils {
    private String xml = null;
    private AppDefinition appDef = null;
    /**
     * Stays null until the first generateProcess call and then accumulates every merged process,
     * so one instance should serve every process that is deployed together.
     */
    private String xpdl = null; 

    public static GenericUtils genericUtils = new GenericUtils(false, "XpdlGenerationUtils");

    public XpdlGenerationUtils(String xml, AppDefinition appDef) {
        this.xml = xml;
        this.appDef = appDef;
    }
  
    
  public String getClassName() {
    return "XpdlGenerationUtils";
  }

  /**
   * Deploy Package and the XPDL file
   * @param generated
   * @throws Exception
   */
  public void deployProcesses(Map<String, Map<String, String>> generated) throws Exception {
      //Don't deploy if no XPDL is generated
      if(xpdl == null || xpdl.isEmpty()){
          // With nothing generated, no package is deployed and the process-data table is not
          // created either.
          return;
      }
      
      genericUtils.debug("Deploy Processes: ", xpdl);
      
      AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
      // The deployed package definition is needed by every mapping call below.
      PackageDefinition packageDef = appService.deployWorkflowPackage(appDef.getId(), appDef.getVersion().toString(), xpdl.getBytes(StandardCharsets.UTF_8), false);
      
      Map<String, String> routes = generated.get("Route");
      if(routes != null && !routes.isEmpty()){
          for(String key : routes.keySet()){
              // Each key must hold two parts joined by "::", for example "p1::a2" gives "p1" and
              // "a2", which are passed as the two ids. A key without "::" makes temp[1] out of
              // range.
              String[] temp = key.split("::");
              genericUtils.debug(">>> Add route mapping for " + temp[0] + " - " + temp[1] + " to RulesDecisionPlugin. ", routes.get(key));
              GeneratorUtil.addToolMapping(appDef, packageDef, temp[0], temp[1], "org.prinevik.apps.app.lib.RulesDecisionPlugin", routes.get(key));
          }
      }
      
      // Same key format, but mapped to AssignmentFormActions with the recorded value as its
      // configuration.
      Map<String, String> pe = generated.get("Process Enhancement");
      if(pe != null && !pe.isEmpty()){
          for(String key : pe.keySet()){
              String[] temp = key.split("::");
              genericUtils.debug(">>> Add process enhancement mapping for " + temp[0] + " - " + temp[1] + " to AssignmentFormActions. ", pe.get(key));
              GeneratorUtil.addToolMapping(appDef, packageDef, temp[0], temp[1], "org.prinevik.process.AssignmentFormActions", pe.get(key));
          }
      }
      
      // Here the recorded value is the form id mapped to the process and activity parts of the
      // key.
      Map<String, String> pf = generated.get("Process Form");
      if(pf != null && !pf.isEmpty()){
          for(String key : pf.keySet()){
              String[] temp = key.split("::");
              genericUtils.debug(">>> Add form mapping for " + temp[0] + " - " + temp[1] + " to " + pf.get(key), null);
              GeneratorUtil.addFormMapping(appDef, packageDef, temp[0], temp[1], pf.get(key));
          }
      }
      genericUtils.debug(">>> Create table for process enhancement data : "+appDef.getAppId()+"_pd", null);
      // The table name is the app id plus "_pd", so app "crm" gets "crm_pd". It is created on
      // every deploy that reaches this point.
      CustomFormDataTableUtil.createTable(appDef, appDef.getAppId()+"_pd", Constants.PROCESS_DATA_COLUMN);
      
  }

  /**
   * Generate Processes
   * 
   * @param runProcessFormName Form name for process (e.g. Invoice for Invoice Approval)
   * @param processId Process ID
   * @param generated
   * @param transitionList
   * @param activityList
   * @param formActivityNamesMap
   * @return
   */
  public Map<String, Map<String, String>> generateProcess(String runProcessFormName, String processId, Map<String, Map<String, String>> generated, 
      NodeList transitionList, NodeList activityList, Map<String, Collection<String>> formActivityNamesMap){
    //Prepare generated mapping to add generated Prinevik entity ID and XPDL ID
    generated = XpdlHelper.prepareMappings(processId, runProcessFormName, generated, transitionList, activityList, formActivityNamesMap);

    //take the WorkflowProcess
    String xmlWorkflowProcess = xml.replaceAll("(?s).*(<WorkflowProcess[\\s\\S]*?</WorkflowProcess>).*", "$1");

    //take the <Participants></Participants>
    String xmlParticipants = xml.replaceAll("(?s).*(<Participants[\\s\\S]*?</Participants>).*", "$1");
    
    // The lazy patterns above keep only the first WorkflowProcess and the first Participants
    // block. If a tag is absent, replaceAll finds no match and returns the whole xml unchanged.
    try {
        
        //get existing XPDL or create blank XPDL
        if(xpdl == null) {
            // This only runs on the first call, loading the content of the app's current package
            // so that existing processes are kept.
            PackageDefinition packageDef = appDef.getPackageDefinition();
            if(packageDef != null){
                WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
                byte[] content = workflowManager.getPackageContent(packageDef.getId(), packageDef.getVersion().toString());
                xpdl = new String(content, StandardCharsets.UTF_8);
            }
            // A blank package is created when the app has no package or its content is empty.
            if(xpdl == null || xpdl.isEmpty()) {
                xpdl = GeneratorUtil.createProcessPackageXpdl(appDef);
            }
        }
        
        //add participants and workflowProcess
        xpdl = GeneratorUtil.addParticipantsAndProcessXmlToXpdl(xmlParticipants, xmlWorkflowProcess, xpdl);

        // The process is recorded only after the merge succeeds. On failure the error is logged
        // and the map still carries the entries added by prepareMappings.
        generated = WorkflowUtils.addGenerated("Process", runProcessFormName, processId, generated);
    } catch (Exception e) {
        LogUtil.error(getClassName(), e, "");
    }
    return generated;
  }

}
