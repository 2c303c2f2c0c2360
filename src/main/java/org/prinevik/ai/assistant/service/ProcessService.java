/*
 * Answers a chat prompt by running a workflow process instead of calling the AI API. It starts the
 * latest version of the configured process with the prompt and chat history as workflow variables.
 * It then polls the running instance until it closes, and reads the configured result variable
 * from the last state it saw. The result is written back as JSON with code 200.
 */
package org.prinevik.ai.assistant.service;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.model.WorkflowProcess;
import org.prinevik.workflow.model.WorkflowProcessResult;
import org.prinevik.workflow.model.WorkflowVariable;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessService {
    
    /**
     * The definition must hold all four keys; getString throws when one is missing, before any
     * process starts.
     */
    public void executeProcess(HttpServletResponse res, JSONObject def, String prompt, String chatHistory) throws IOException, JSONException {
        
        String processDefId = def.getString("processDefId");
        String varIdPrompt = def.getString("workflowVariablePrompt");
        String varIdHistory = def.getString("workflowVariableHistory");
        String varIdResult = def.getString("workflowVariableResult");
        
        Map<String, String> variableMap = new HashMap<>();
        variableMap.put(varIdPrompt, prompt);
        variableMap.put(varIdHistory, chatHistory);
        
        WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        // The id is built as appId + ":latest:" + processDefId, for example "crm:latest:chat", and
        // turned into the current concrete definition id.
        processDefId = workflowManager.getConvertedLatestProcessDefId(AppUtil.getCurrentAppDefinition().getAppId() + ":latest:" + processDefId);
        WorkflowProcessResult started = workflowManager.processStart(processDefId, variableMap);

        // Poll the started process once a second until it closes, disappears or five minutes pass
        WorkflowProcess process = workflowManager.getRunningProcessById(started.getProcess().getInstanceId());
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
        // A state such as "closed.completed" ends the loop; a null state counts as "" and polling
        // goes on.
        while (process != null && !Objects.toString(process.getState(), "").startsWith("closed.") && System.currentTimeMillis() < deadline) {
            try {
                TimeUnit.SECONDS.sleep(1);
                WorkflowProcess current = workflowManager.getRunningProcessById(process.getInstanceId());
                // When the instance can no longer be found, polling stops and the last snapshot
                // stays in use, so its variables are what gets read.
                if (current == null) {
                    break;
                }
                process = current;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Other lookup errors are logged and polling goes on, still bounded by the
                // deadline.
                LogUtil.error(getClass().getSimpleName(), e, "");
            }
        }

        String resultString = "";
        // With no process, or no variable list, the result stays empty.
        Collection<WorkflowVariable> variables = process != null ? process.getVariableList() : null;
        for (WorkflowVariable variable : variables != null ? variables : Collections.<WorkflowVariable>emptyList()) {
            // When several variables share the result id, the last one in the list wins.
            if (varIdResult.equals(variable.getId())) {
                resultString = Objects.toString(variable.getVal(), "");
            }
        }

        // The code is 200 even after a timeout or an empty result, so the client sees an empty
        // answer.
        JSONObject result = new JSONObject().put("code", 200).put("content", resultString);

        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        try (PrintWriter out = res.getWriter()) {
            out.print(result.toString());
        }
    }
}
