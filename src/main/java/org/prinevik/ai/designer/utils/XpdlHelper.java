/*
 * Turns the activity and transition elements of an XPDL workflow into generated configuration
 * entries, accumulated in a nested map through WorkflowUtils.addGenerated under keys of the form
 * processId::activityId. prepareMappings drives the walk: it records the run-process form, then
 * gives each activity either a route rule set, when it has a Route and a Split restriction, or an
 * enhancement entry plus a form entry, when its Implementation holds No but no Tool. Both paths
 * share helpers that resolve TransitionRef ids to Transition elements and follow an activity's
 * outgoing transition to the next activity. Transition names are read as comparisons such as
 * amount >= 100, joined by && or ||.
 */
package org.prinevik.ai.designer.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.prinevik.ai.designer.AiDesigner;
import org.prinevik.ai.designer.utils.GenerationUtils.FormGenerationUtils;
import org.prinevik.apps.app.service.AppUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static members; the one shared value is the AiDesigner instance below.
 */
public class XpdlHelper {
    
    /**
     * Used only for its class name, which both readPluginResource calls pass along with the JSON
     * template path.
     */
    public static final AiDesigner aiDesigner = new AiDesigner();
    
    /**
     * The generated map is threaded through the steps: each map returned by an addGenerated-based
     * step is reassigned to generated, so callers should use the returned map rather than the
     * argument. transitionList and activityList are the whole process's Transition and Activity
     * node lists and are searched linearly by id; formActivityNamesMap resolves an activity id to
     * its connected form.
     */
    public static Map<String, Map<String, String>> prepareMappings(String processId, String runProcessFormName, Map<String, Map<String, String>> generated, NodeList transitionList, NodeList activityList, Map<String, Collection<String>> formActivityNamesMap) {
        // The start step is registered under the fixed id runProcess, so its Process Form key is
        // processId::runProcess; the RunProcess entry that follows uses the form name as both key
        // and value.
        generated = prepareProcessFormMapping(processId, "runProcess", runProcessFormName, generated);
        generated = WorkflowUtils.addGenerated("RunProcess", runProcessFormName, runProcessFormName, generated);
        
        // Any exception in the loop ends the walk silently; entries added for earlier activities
        // stay in place and the map reached so far is returned.
        try{
            for (int j = 0; j < activityList.getLength(); j++) {
                Node activityNode = activityList.item(j);
                
                // Text and other non-element nodes in the list are skipped.
                if (activityNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element activityElement = (Element) activityNode;
                    String activityId = activityElement.getAttribute("Id");
                    // Looked up for every activity but used only on the non-route path, where it
                    // becomes the form of the activity's Process Form entry.
                    String connectedForm = FormGenerationUtils.getFormNameByActivity(activityId, formActivityNamesMap);
                    // Route is searched among all descendants, so a Route element anywhere inside
                    // the activity sends it down the route path.
                    boolean hasRoute = activityElement.getElementsByTagName("Route").getLength() > 0;
                    // route mapping
                    if(hasRoute){
                        NodeList transitionRestrictionsList = activityElement.getElementsByTagName("TransitionRestrictions");
                        // Only the first TransitionRestrictions element counts, and a Join inside
                        // it takes precedence, so an activity with both Join and Split gets no
                        // route entry.
                        String transitionRestrictionsType = getTransitionRestrictionsType(transitionRestrictionsList);
                        if("Split".equals(transitionRestrictionsType)){
                            Element transitionRestrictionElement = (Element) transitionRestrictionsList.item(0);
                            NodeList transitionRefList = transitionRestrictionElement.getElementsByTagName("TransitionRef");
                            List<Element> transitionElementList = new ArrayList<>();
                            
                            // With a single TransitionRef the list stays empty, yet
                            // prepareRouteMapping is still called below with it.
                            if(transitionRefList.getLength() > 1){
                                // have multiple paths
                                for (int k = 0; k < transitionRefList.getLength(); k++) {
                                    Node transitionRefNode = transitionRefList.item(k);
                                    if (transitionRefNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element transitionRefElement = (Element) transitionRefNode;
                                        String transitionRefElementId = transitionRefElement.getAttribute("Id");
                                        transitionElementList.add(findTransitionElement(transitionRefElementId, transitionList));
                                    }
                                }
                            }
                            // One route entry per split activity; transitions are passed in
                            // TransitionRef order, which fixes the order of the if rules and which
                            // transition becomes the else branch.
                            prepareRouteMapping(activityId, transitionElementList, processId, generated);
                        }
                    } else {
                        // assignment mapping
                        NodeList implementationList = activityElement.getElementsByTagName("Implementation");
                        // A non-route activity without an Implementation element gets no
                        // assignment mapping and is skipped.
                        Element implementationElement = (Element) implementationList.item(0);
                        if (implementationElement == null) {
                            continue;
                        }
                        // Tool and No are searched among all descendants of the first
                        // Implementation element only.
                        NodeList toolList = implementationElement.getElementsByTagName("Tool");
                        NodeList noList = implementationElement.getElementsByTagName("No");
                        // An activity whose Implementation holds a Tool gets no entry here, and
                        // neither does one that holds neither Tool nor No.
                        if(toolList.getLength() <= 0){
                            if(noList.getLength() > 0){
                                // The approval check inspects the activity that follows this one,
                                // not this activity itself.
                                boolean isActivityApprovalValue = isActivityApproval(activityId, transitionList, activityList);
                                generated = prepareProcessEnhancementMapping(activityElement, isActivityApprovalValue, connectedForm, generated, processId, transitionList, activityList);                          
                            }
                        }
                    }
                }
            }
        } catch (Exception e){}
        
        return generated;
    }
    
    /**
     * Follows the transition leaving activityId to the next activity and reads that activity's
     * first TransitionRestrictions. The result is true only when it references more than one
     * transition and every referenced transition's Name contains the substring status; names
     * status == Approved and status == Rejected give true, while adding a third named amount > 5
     * gives false. A single reference, a missing next activity or any other exception yields
     * false.
     */
    public static boolean isActivityApproval(String activityId, NodeList transitionList, NodeList activityList) {
        boolean isActivityApproval = false;
        
        try{

            String leadingActivityId = null;
            Element leadingActivityElement = null;
            Element transitionElement = null;

            // find the target activity connected by the forward pointing transition
            for (int i = 0; i < transitionList.getLength(); i++) {
                Node transitionNode = transitionList.item(i);
                if (transitionNode.getNodeType() == Node.ELEMENT_NODE) {
                    transitionElement = (Element) transitionNode;
                    // When several transitions leave the activity, the last one in document order
                    // wins.
                    if (activityId.equals(transitionElement.getAttribute("From"))) {
                        leadingActivityId = transitionElement.getAttribute("To");
                    }
                }
            }

            // find the activityElement with the transitionTo Id
            for (int j = 0; j < activityList.getLength(); j++) {
                Node activityNode = activityList.item(j);
                if (activityNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element activityElement = (Element) activityNode;
                    // If no transition left the activity, leadingActivityId is null here and the
                    // resulting exception is caught, giving false.
                    if (leadingActivityId.equals(activityElement.getAttribute("Id"))) {
                        leadingActivityElement = activityElement;
                    }
                }
            }

            // check the leadingActivityElement 's transitionRestrictions
            NodeList transitionRestrictionsList = leadingActivityElement.getElementsByTagName("TransitionRestrictions");
            Element transitionRestrictionElement = (Element) transitionRestrictionsList.item(0);
            NodeList transitionRefList = transitionRestrictionElement.getElementsByTagName("TransitionRef");
            List<Element> transitionElementList = new ArrayList<>();

            // A single TransitionRef leaves the list empty, so the loop below never runs and the
            // result stays false.
            if (transitionRefList.getLength() > 1) {
                // have multiple paths
                for (int i = 0; i < transitionRefList.getLength(); i++) {
                    Node transitionRefNode = transitionRefList.item(i);
                    if (transitionRefNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element transitionRefElement = (Element) transitionRefNode;
                        String transitionRefElementId = transitionRefElement.getAttribute("Id");
                        transitionElementList.add(findTransitionElement(transitionRefElementId, transitionList));
                    }
                }
            }

            for (int i = 0; i < transitionElementList.size(); i++) {
                String transitionName = transitionElementList.get(i).getAttribute("Name");
                // Matching is case-sensitive and by substring, so a name mentioning orderstatus
                // also counts.
                if (transitionName.contains("status")) {
                    isActivityApproval = true;
                } else {
                    // The break lets one non-matching name decide the result wherever it appears
                    // in the list.
                    isActivityApproval = false;
                    break;
                }
            }
        } catch(Exception e) {}
        
        return isActivityApproval;
    }
    
    /**
     * Same lookup as the first half of isActivityApproval but without a catch: the last transition
     * whose From equals activityId gives the target id, and the last activity with that Id is
     * returned. With no outgoing transition the Id comparison throws a NullPointerException; with
     * a target id matching no activity it returns null.
     */
    public static Element findLeadingActivity(String activityId, NodeList transitionList, NodeList activityList){
        String leadingActivityId = null;
        Element leadingActivityElement = null;
        Element transitionElement = null;
        
        // find the target activity connected by the forward pointing transition
        for (int i = 0; i < transitionList.getLength(); i++) {
            Node transitionNode = transitionList.item(i);
            if (transitionNode.getNodeType() == Node.ELEMENT_NODE) {
                transitionElement = (Element) transitionNode;
                if (activityId.equals(transitionElement.getAttribute("From"))) {
                    leadingActivityId = transitionElement.getAttribute("To");
                }
            }
        }
        
        // find the activityElement with the transitionTo Id
        for (int j = 0; j < activityList.getLength(); j++) {
            Node activityNode = activityList.item(j);
            if (activityNode.getNodeType() == Node.ELEMENT_NODE) {
                Element activityElement = (Element) activityNode;
                if (leadingActivityId.equals(activityElement.getAttribute("Id"))) {
                    leadingActivityElement = activityElement;
                }
            }
        }
        return leadingActivityElement;
    }
    
    /**
     * Linear scan of transitionList by the Id attribute, returning the first matching element.
     */
    public static Element findTransitionElement(String transitionId, NodeList transitionList){
        Element transitionElement = null;
        for (int i = 0; i < transitionList.getLength(); i++) {
            Node transitionNode = transitionList.item(i);
            if (transitionNode.getNodeType() == Node.ELEMENT_NODE) {
                transitionElement = (Element) transitionNode;
                if (transitionId.equals(transitionElement.getAttribute("Id"))) {
                    return transitionElement;
                }
            }
        }
        return transitionElement;
    }
    
    /**
     * Classifies the first TransitionRestrictions element: Join when it contains a Join
     * descendant, otherwise Split when it contains a Split, None when the list is empty, and null
     * when the element holds neither. Only the Split result leads to route mapping in
     * prepareMappings.
     */
    public static String getTransitionRestrictionsType(NodeList transitionRestrictionList){
        String transitionRestrictionsType = null;
        if(transitionRestrictionList.getLength() > 0){
            Element transitionRestrictionElement = (Element) transitionRestrictionList.item(0);
            Node joinNode = transitionRestrictionElement.getElementsByTagName("Join").item(0);
            Node splitNode = transitionRestrictionElement.getElementsByTagName("Split").item(0);
            if (joinNode != null) {
                transitionRestrictionsType = "Join";
            } else if (splitNode != null) {
                transitionRestrictionsType = "Split";
            }
        } else {
            transitionRestrictionsType = "None";
        }
        return transitionRestrictionsType;
    }
    
    /**
     * Builds one route rule set as a JSON string with an ifrules array and an else action, then
     * stores it under Route with key processId::activityId. Each transition Name becomes one rule
     * whose action is that transition's Id: names containing && give an and rule with one
     * condition per part, names containing || an or rule, and any other name a single-condition
     * and rule. && is tested first, so a name holding both operators is split only on &&.
     */
    public static void prepareRouteMapping(String activityId, List<Element> transitions, String processId,  Map<String, Map<String, String>> generated){
        String json = null;
        String ifrules = "";
        String lastTransitionId = null;
        for(int i = 0; i < transitions.size(); i++){
            
            String transitionId = transitions.get(i).getAttribute("Id");
            String transitionName = transitions.get(i).getAttribute("Name");
            
            //replacing <, >, &
            if(transitionName.contains("&lt;")){
                // Entity references are decoded one by one so the comparison operators can be
                // found; amount &gt;= 100 becomes amount >= 100.
                transitionName = transitionName.replace("&lt;", "<");
            }
            
            if(transitionName.contains("&gt;")){
                transitionName = transitionName.replace("&gt;", ">");
            }
            
            if(transitionName.contains("&amp;")){
                transitionName = transitionName.replace("&amp;", "&");
            }
            
            // multiple conditions with &&
            if(transitionName.contains("&&")){
                String variable = null;
                String operation = null;
                String value = null;
                String revert = "false";

                // Splitting on && and trimming turns a == 1 && b < 2 into the parts a == 1 and b <
                // 2.
                String[] parts = transitionName.split("&&"); 
                for (int j = 0; j < parts.length; j++) {
                    parts[j] = parts[j].trim();
                }
                
                String conditions = "[";
                int counter = 0;
                for (String part: parts) {
                    revert = "false";
                    // Alternatives are tried in order at each position, so <= and >= are matched
                    // whole before the single-character < and >; b <= 2 gives operation <= rather
                    // than <.
                    Pattern pattern = Pattern.compile("(<=|>=|==|!=|<|>)");
                    Matcher matcher = pattern.matcher(part);
                    //get condition and value 
                    if (matcher.find()) {
                        operation = matcher.group();
                        // Splitting on the quoted operator keeps characters such as | or < from
                        // being read as regex syntax; partsD[0] is the variable, partsD[1] the
                        // value, and anything after a second occurrence of the operator is
                        // dropped.
                        String[] partsD = part.split(Pattern.quote(operation));
                        variable = escapeJson(partsD[0].trim());
                        value = escapeJson(partsD[1].trim());
                        // A != comparison is stored as == with revert true, so status != Rejected
                        // becomes variable status, operation ==, value Rejected, revert true.
                        if("!=".equals(operation)){
                            operation = "==";
                            revert = "true";
                        }
                    }
                    counter++;
                    // A comma follows every condition except the last, which keeps the conditions
                    // array valid JSON.
                    if(counter == parts.length){
                        // Variables and values are escaped before they are concatenated into the
                        // JSON.
                        conditions += ("{" +                            
                            "\"variable\": \"" + variable + "\", " +
                            "\"revert\": " + revert + "," +
                            "\"operation\": \"" + operation + "\", " +
                            "\"value\": \"" + value + "\"" +
                            "}");  
                    }else{                               
                        conditions += ("{" +                            
                            "\"variable\": \"" + variable + "\", " +
                            "\"revert\": " + revert + "," +
                            "\"operation\": \"" + operation + "\", " +
                            "\"value\": \"" + value + "\"" +
                            "},"); 
                    }                                        
                }
                conditions += "]";  
                // The rule-level revert is always false; negation is carried only by each
                // condition's own revert.
                ifrules += "{"+              
                    "\"andOr\":\"and\"," +
                    "\"revert\":false," +
                    "\"conditions\":" + conditions + "," +
                    "\"actions\":[" +
                    "{\"name\":\"" + transitionId + "\",\"type\":\"transition\",\"value\":\"\"}" +
                    "]" +
                    "}";  
                // A rule gets a trailing comma unless it belongs to the final transition, in which
                // case that transition is also recorded as the else target.
                if((transitions.size() - i)==1){
                    lastTransitionId = transitionId;
                }else{
                    ifrules += ",";
                }
                
            }else if(transitionName.contains("||")){
                String variable = null;
                String operation = null;
                String value = null;
                String revert = "false";

                // This split also absorbs the whitespace around ||, so x > 1 || y < 2 yields x > 1
                // and y < 2.
                String[] parts = transitionName.split("\\s*\\|\\|\\s*"); 
                for (int j = 0; j < parts.length; j++) {
                    parts[j] = parts[j].trim();
                }
                
                String conditions = "[";
                int counter = 0;
                for (String part: parts) {
                    revert = "false";
                    Pattern pattern = Pattern.compile("(<=|>=|==|!=|<|>)");
                    Matcher matcher = pattern.matcher(part);
                    //get condition and value 
                    if (matcher.find()) {
                        operation = matcher.group();
                        String[] partsD = part.split(Pattern.quote(operation));
                        variable = escapeJson(partsD[0].trim());
                        value = escapeJson(partsD[1].trim());
                        if("!=".equals(operation)){
                            operation = "==";
                            revert = "true";
                        }
                    }
                    counter++;
                    if(counter == parts.length){
                        conditions += ("{" +                            
                            "\"variable\": \"" + variable + "\", " +
                            "\"revert\": " + revert + "," +
                            "\"operation\": \"" + operation + "\", " +
                            "\"value\": \"" + value + "\"" +
                            "}");  
                    }else{                               
                        conditions += ("{" +                            
                            "\"variable\": \"" + variable + "\", " +
                            "\"revert\": " + revert + "," +
                            "\"operation\": \"" + operation + "\", " +
                            "\"value\": \"" + value + "\"" +
                            "},"); 
                    }                                        
                }
                conditions += "]";
                ifrules += "{"+              
                    "\"andOr\":\"or\"," +
                    "\"revert\":false," +
                    "\"conditions\":" + conditions + "," +
                    "\"actions\":[" +
                    "{\"name\":\"" + transitionId + "\",\"type\":\"transition\",\"value\":\"\"}" +
                    "]" +
                    "}";  
                if((transitions.size() - i)==1){
                    lastTransitionId = transitionId;
                }else{
                    ifrules += ",";
                }
            }else{                
                String variable = null;
                String operation = null;
                String value = null;
                String revert = "false";
                
                // A name without any operator adds no rule and no comma, so that transition is
                // reachable only through the else branch, and only when it is the last one.
                Pattern pattern = Pattern.compile("(<=|>=|==|!=|<|>)");
                Matcher matcher = pattern.matcher(transitionName);
                //get condition and value        
                if (matcher.find()) {
                    operation = matcher.group();
                    String[] parts = transitionName.split(Pattern.quote(operation));
                    variable = escapeJson(parts[0].trim());
                    value = escapeJson(parts[1].trim());   
                    if("!=".equals(operation)){
                            operation = "==";
                            revert = "true";
                        }
                    // Example: transition t1 named amount > 100 gives a rule with andOr and, one
                    // condition with variable amount, revert false, operation > and value 100, and
                    // a single action naming transition t1.
                    ifrules += "{"+
                        "\"andOr\":\"and\"," +
                        "\"revert\":false," +
                        "\"conditions\":[{" +
                            "\"variable\":\"" + variable + "\"," +
                            "\"revert\":" + revert + "," +
                            "\"operation\":\"" + operation + "\"," +
                            "\"value\":\"" + value + "\"" +
                        "}]," +
                        "\"actions\":[" +
                            "{\"name\":\"" + transitionId + "\",\"type\":\"transition\",\"value\":\"\"}" +
                        "]" +
                    "}";
                    // When the final transition does have a comparison it is recorded here, and
                    // the else branch below then points to the same transition as its rule.
                    if((transitions.size() - i)==1){
                        lastTransitionId = transitionId;
                    }else{
                        ifrules += ",";
                    }
                }            
            }            
        }
        // A last transition without a comparison adds no rule and serves as the else branch.
        if(lastTransitionId == null && !transitions.isEmpty()){
            // Example: t1 named x > 5 and t2 named default produce one rule for t1 followed by a
            // comma and nothing for t2, so the comma is removed and t2 becomes the else target.
            lastTransitionId = transitions.get(transitions.size() - 1).getAttribute("Id");
            if(ifrules.endsWith(",")){
                ifrules = ifrules.substring(0, ifrules.length() - 1);
            }
        }
        // The finished value has the shape rules containing ifrules, the array built above, and
        // else, a single transition action naming lastTransitionId with an empty value.
        json = "{" +
                    "\"rules\": {" +
                        " \"ifrules\": [" + ifrules +"]," +
                        " \"else\": [{\"type\": \"transition\", \"name\": \"" + lastTransitionId + "\", \"value\": \"\"}]" +
                    "}" +
                "}";
        generated = WorkflowUtils.addGenerated("Route", processId + "::" + activityId, json, generated);       
    }
    
    /**
     * Stores a Process Enhancement entry for one activity, built from a JSON template, then its
     * Process Form entry, both keyed processId::activityId. For approvals the template is filled
     * from the transitions leaving the next activity; otherwise only a readonly flag is supplied.
     * When isApproval comes from isActivityApproval with the same lists, the next activity is
     * known to reference at least two transitions, which the index reads below rely on.
     */
    public static Map<String, Map<String, String>> prepareProcessEnhancementMapping(Element activityElement, boolean isApproval, String connectedForm, Map<String, Map<String, String>> generated, String processId, NodeList transitionList, NodeList activityList){
        String readonly = "true";
        String json = "";
        String activityId = activityElement.getAttribute("Id");
        if (isApproval) {            
            //status
            String approved = "";
            String rejected = "";
            String enabledClarify = "";
            String clarification = "";
            String enabledReassignment = "";
            String reassignment = "";
            
            // check approval leading activity
            Element leadingActivityElement = findLeadingActivity(activityId, transitionList, activityList);
            // Only the first TransitionRestrictions of the next activity is read, the same element
            // isActivityApproval checked.
            NodeList transitionRestrictionsList = leadingActivityElement.getElementsByTagName("TransitionRestrictions");
            Element transitionRestrictionElement = (Element) transitionRestrictionsList.item(0);
            NodeList transitionRefList = transitionRestrictionElement.getElementsByTagName("TransitionRef");
            List<Element> transitionElementList = new ArrayList<>();
            if (transitionRefList.getLength() > 1) {
                for (int i = 0; i < transitionRefList.getLength(); i++) {
                    Node transitionRefNode = transitionRefList.item(i);
                    if (transitionRefNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element transitionRefElement = (Element) transitionRefNode;
                        String transitionRefElementId = transitionRefElement.getAttribute("Id");
                        transitionElementList.add(findTransitionElement(transitionRefElementId, transitionList));
                    }
                }
            }
            
            // check first transitionRef name
            String transitionName = transitionElementList.get(0).getAttribute("Name");
            // The value after the operator in the first referenced transition becomes the approved
            // value; status == Approved gives approved Approved.
            Pattern pattern = Pattern.compile("(<=|>=|==|!=|<|>)");
            Matcher matcher = pattern.matcher(transitionName);        
            if (matcher.find()) {
                String operation = matcher.group();
                String[] parts = transitionName.split(Pattern.quote(operation));             
                String value = parts[1].trim();
                approved = value;
            }
            
            // check second transitionRef name
            transitionName = transitionElementList.get(1).getAttribute("Name");
            // The second referenced transition supplies the rejected value the same way, so
            // TransitionRef order decides which outcome is which.
            pattern = Pattern.compile("(<=|>=|==|!=|<|>)");
            matcher = pattern.matcher(transitionName);        
            if (matcher.find()) {
                String operation = matcher.group();
                String[] parts = transitionName.split(Pattern.quote(operation));             
                String value = parts[1].trim();
                rejected = value;
            }
            
            // check every transitionRef name for clarification and reassignment paths
            for(int i = 0; i < transitionElementList.size(); i++){
                // Every referenced transition is scanned again, the first two included; a value of
                // exactly Clarification or Reassignment turns that option on and records the
                // transition Id as its target, and a later match overwrites an earlier one.
                transitionName = transitionElementList.get(i).getAttribute("Name");
                pattern = Pattern.compile("(<=|>=|==|!=|<|>)");
                matcher = pattern.matcher(transitionName);        
                if (matcher.find()) {
                    String operation = matcher.group();
                    String[] parts = transitionName.split(Pattern.quote(operation));             
                    String value = parts[1].trim();
                    if("Clarification".equals(value)){
                        enabledClarify = "true";
                        clarification = transitionElementList.get(i).getAttribute("Id");
                    }else if ("Reassignment".equals(value)){
                        enabledReassignment = "true";
                        reassignment = transitionElementList.get(i).getAttribute("Id");
                    }
                }
            }
            
            // The template receives ten values in fixed order: approved, rejected, the
            // clarification flag and transition Id, the reassignment flag and transition Id, then
            // approved twice and rejected twice. Flags are either the string true or empty, never
            // false.
            json = AppUtil.readPluginResource(aiDesigner.getClass().getName(), "/resources/generator/ai/approval.json", new String[]{approved, rejected, enabledClarify, clarification, enabledReassignment, reassignment, approved, approved, rejected, rejected}, true, null);
            
        } else {
            // Only an activity whose Id is clarification, in any letter case, gets an empty
            // readonly value; every other non-approval activity gets true.
            if(activityId.equalsIgnoreCase("clarification")){
                readonly = "";
            }
            json = AppUtil.readPluginResource(aiDesigner.getClass().getName(), "/resources/generator/ai/activity.json", new String[]{readonly}, true, null);
        }      
        generated = WorkflowUtils.addGenerated("Process Enhancement", processId + "::" + activityId, json, generated);
        // The Process Form entry reuses the form that prepareMappings resolved for this activity
        // and is written after the enhancement entry.
        generated = prepareProcessFormMapping(processId, activityId, connectedForm, generated);
        return generated;
    }
    
    /**
     * Resolves the form's id from its name against the entries generated so far and stores it
     * under Process Form with key processId::id; for the start step prepareMappings passes the id
     * runProcess.
     */
    public static Map<String, Map<String, String>> prepareProcessFormMapping(String processId, String id, String form, Map<String, Map<String, String>> generated){
        String formId = FormGenerationUtils.findFormId(form, generated);
        generated = WorkflowUtils.addGenerated("Process Form", processId + "::" + id, formId, generated);
        return generated;
    }
    
    /**
     * Backslashes are escaped before quotes: input a"b becomes a\"b, whereas the reverse order
     * would give a\\"b, which ends the JSON string early.
     */
    private static String escapeJson(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * Maps the fixed id runProcess, the start step's key in prepareMappings, to start and returns
     * any other id unchanged; the comparison is case-sensitive.
     */
    public static String getActivityId(String activityId){
        if(activityId.equals("runProcess")){
            activityId = "start";
        }
        return activityId;
    }
    
}
