/*
 * Exposes the AI Orchestrator to an agent as a single function, run_orchestrator. Its description
 * lists the artifact types of composer plugins that are enabled for orchestration. execute
 * validates the message and mode, resolves the app from the current context or the tool
 * properties, and checks the current user's roles. It then submits a payload to a new
 * OrchestratorService and blocks on a CountDownLatch until the callback delivers the first
 * complete, error or plan event or the timeout passes. That terminal event is reshaped into a JSON
 * string with a status, the message or plan text, pending items, a validation summary and an
 * artifact list.
 */
package org.prinevik.ai.agent.lib;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.AgentTrace;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.service.OrchestratorService;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent tool that invokes the Prinevik AI Orchestrator to build one or more app
 * artifacts (forms, datalists, userviews, processes, themes) from a plain-language
 * instruction. The supported artifact types are gathered from the installed
 * AI Composer plugins.
 *
 * The agent can call this tool with optional plan-first mode:
 *   mode = "plan"  → returns a structured plan without making changes
 *   mode = "auto"  → builds everything and saves it immediately (default)
 */
public class OrchestratorAgentTool extends AgentToolAbstract {

    @Override
    public String getName() {
        return OrchestratorAgentTool.class.getSimpleName();
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-sitemap\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        return "<div>AI Orchestrator Tool</div>";
    }

    @Override
    public String getPropertyOptions() {
        // The form defaults the timeout to "600" and the app version to "1". The appId and
        // appVersion properties are used only when no current app context exists.
        return "[{\"title\":\"Configure AI Orchestrator Tool\",\"properties\":["
                + "{\"name\":\"timeoutSeconds\",\"label\":\"Timeout (seconds)\",\"type\":\"textfield\","
                + "\"value\":\"600\",\"description\":\"Maximum seconds to wait for the orchestrator to complete. Default: 600.\"},"
                + "{\"name\":\"appId\",\"label\":\"App ID Override\",\"type\":\"textfield\","
                + "\"description\":\"Leave blank to use the current app context automatically.\"},"
                + "{\"name\":\"appVersion\",\"label\":\"App Version Override\",\"type\":\"textfield\","
                + "\"value\":\"1\",\"description\":\"Leave blank to use the current app context automatically.\"}"
                + "]}]";
    }

    /**
     * Expose run_orchestrator as a named function to the LLM.
     * Builds a dynamic list of supported artifact types from installed Composer plugins.
     */
    @Override
    public Functions getFunctions() {
        // Collect supported artifact types from registered composer plugins
        StringBuilder artifactTypes = new StringBuilder();
        // Scans every registered plugin for composer chats. Any exception during the scan is
        // swallowed and leads to the fixed fallback list below.
        try {
            org.prinevik.plugin.base.PluginManager pm = (org.prinevik.plugin.base.PluginManager) org.prinevik.apps.app.service.AppUtil.getApplicationContext().getBean("pluginManager");
            java.util.Collection<org.prinevik.plugin.base.Plugin> plugins = pm.list();
            for (org.prinevik.plugin.base.Plugin plugin : plugins) {
                if (plugin instanceof org.prinevik.ai.agent.lib.composer.AbstractComposerChat) {
                    org.prinevik.ai.agent.lib.composer.AbstractComposerChat c =
                            (org.prinevik.ai.agent.lib.composer.AbstractComposerChat) plugin;
                    String fn = c.getOrchestratorFunctionName();
                    // A composer is listed only if it has an orchestrator function name and both
                    // its orchestrator and composer features are enabled.
                    if (fn != null && c.isOrchestratorEnabled() && c.isComposerFeatureEnabled()) {
                        // Strip leading "edit_" prefix for a human-readable type label
                        String type = fn.startsWith("edit_") ? fn.substring(5) : fn;
                        if (artifactTypes.length() > 0) artifactTypes.append(", ");
                        artifactTypes.append(type);
                    }
                }
            }
        } catch (Exception ignored) {
            // Fallback to generic list if plugin scan fails
        }
        // Uses the fixed list when the scan failed or no composer qualified, so the description
        // never shows an empty type list.
        String artifacts = artifactTypes.length() > 0 ? artifactTypes.toString() : "forms, datalists, userviews, processes, themes";

        Functions fns = new Functions();

        Function fn = new Function("run_orchestrator",
                "Invoke the Prinevik AI Orchestrator to build or modify one or more app artifacts (" + artifacts + ") "
                + "based on a plain-language instruction. The orchestrator coordinates all required sub-agents "
                + "automatically. Use mode='auto' (default) to execute and save immediately, or mode='plan' to "
                + "produce a structured plan without making any changes.");

        // The message parameter is required; mode is optional, and execute treats a missing mode
        // as "auto".
        fn.addParameter("message", Function.ParameterType.STRING,
                "The instruction — what to build or change. "
                + "Example: 'Create a donor registration form with fields for name, email, phone, and donation amount.'",
                true);

        fn.addParameter("mode", Function.ParameterType.STRING,
                "Execution mode. Options:\n"
                + "  'auto'  — build all artifacts and save them to the database immediately (default).\n"
                + "  'plan'  — produce a structured plan describing what would be built, without making any changes.\n"
                + "When to use 'plan' first:\n"
                + "  - The user asks to preview, review, or confirm the approach before committing.\n"
                + "  - The task is large or complex (multiple forms, datalists, and userviews at once).\n"
                + "  - The user's intent is ambiguous and you want to confirm the scope.\n"
                + "After showing the plan, if the user approves (says 'yes', 'proceed', 'go ahead', or similar), "
                + "call run_orchestrator again with the same message and mode='auto' to execute it. "
                + "Use 'auto' directly when the task is small and clear, or the user says 'just do it' / 'build it now'.",
                false);

        fns.add(fn);
        return fns;
    }

    /**
     * Verifies the requesting user may edit the app the orchestrator would read, build
     * against and save into.
     */
    static boolean canCurrentUserEditApp(String appId) {
        org.prinevik.workflow.model.service.WorkflowUserManager wum =
                (org.prinevik.workflow.model.service.WorkflowUserManager)
                        org.prinevik.apps.app.service.AppUtil.getApplicationContext().getBean("workflowUserManager");
        // Anonymous users are refused before any role check.
        if (wum.isCurrentUserAnonymous()) {
            return false;
        }
        // The user must hold ROLE_ADMIN or ROLE_APP_CREATOR; any other role set is refused.
        if (!(wum.isCurrentUserInRole("ROLE_ADMIN") || wum.isCurrentUserInRole("ROLE_APP_CREATOR"))) {
            return false;
        }
        // The tool runs against the current app context; a different app is refused.
        org.prinevik.apps.app.model.AppDefinition current =
                org.prinevik.apps.app.service.AppUtil.getCurrentAppDefinition();
        // With no current app definition the role check alone decides. Otherwise the app id must
        // equal the current app's id exactly, since the comparison is case-sensitive.
        return current == null || current.getAppId().equals(appId);
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        JSONObject args = call.getArguments();

        // A missing message defaults to empty and is then trimmed, so an argument of only spaces,
        // such as "   ", is rejected below.
        String message = args.optString("message", "").trim();
        String mode    = args.optString("mode", "auto").trim();

        if (message.isEmpty()) {
            throw new AgentException("run_orchestrator: 'message' parameter is required");
        }

        // The mode check is case-sensitive, so any other value, for example "Plan" or "preview",
        // silently runs in auto mode.
        if (!"auto".equals(mode) && !"plan".equals(mode)) {
            mode = "auto";
        }

        // Resolve app context
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        // The current app context always wins; the appId and appVersion properties are used only
        // when no app definition is available.
        String appId      = (appDef != null) ? appDef.getAppId() : getPropertyString("appId");
        String appVersion = (appDef != null) ? String.valueOf(appDef.getVersion()) : getPropertyString("appVersion");

        if (appId == null || appId.isEmpty()) {
            throw new AgentException("run_orchestrator: cannot determine appId — no current app context "
                    + "and no 'appId' property configured");
        }
        // A missing version falls back to "1", matching the property form's default.
        if (appVersion == null || appVersion.isEmpty()) {
            appVersion = "1";
        }

        // The permission check happens before the timeout is read or anything is submitted, so a
        // refused call starts no orchestrator run.
        if (!canCurrentUserEditApp(appId)) {
            LogUtil.info(getClassName(), "run_orchestrator refused: the current user may not edit app " + appId);
            throw new AgentException("run_orchestrator: the current user is not allowed to edit app '" + appId + "'");
        }

        int timeoutSeconds = 600;
        String timeoutProp = getPropertyString("timeoutSeconds");
        if (timeoutProp != null && !timeoutProp.isEmpty()) {
            // Parsed values below 30 are raised to 30, so "10" gives 30 and "900" gives 900. A
            // non-numeric value such as "abc" leaves the 600-second default.
            try { timeoutSeconds = Math.max(30, Integer.parseInt(timeoutProp.trim())); }
            catch (NumberFormatException ignored) {}
        }

        // Build the inner payload the orchestrator expects
        JSONObject incoming = new JSONObject();
        incoming.put("message", message);
        incoming.put("appId", appId);
        incoming.put("appVersion", appVersion);
        incoming.put("mode", mode);

        AgentTrace.recordRequest(incoming.toString());

        // Submit via OrchestratorService using a CountDownLatch to await the terminal event.
        CountDownLatch latch = new CountDownLatch(1);
        // Holds the single terminal event that the waiting thread reads after the latch opens.
        AtomicReference<JSONObject> resultRef = new AtomicReference<>();

        OrchestratorService service = new OrchestratorService();
        // The callback may receive many event types, but only complete, error and plan events
        // count. compareAndSet keeps the first of these, so later terminal events neither replace
        // it nor count the latch down again.
        String runId = service.submit(incoming, null, payload -> {
            String eventType = payload.optString("type");
            if (("orchestrator_complete".equals(eventType)
                    || "orchestrator_error".equals(eventType)
                    || "orchestrator_plan".equals(eventType))
                    && resultRef.compareAndSet(null, payload)) {
                latch.countDown();
            }
        });

        try {
            // await returns false when the timeout passes, in which case the run is cancelled
            // before the exception is thrown.
            boolean completed = latch.await(timeoutSeconds, TimeUnit.SECONDS);
            if (!completed) {
                service.cancel(runId);
                throw new AgentException("run_orchestrator: timed out after "
                        + timeoutSeconds + " seconds (runId=" + runId + ")");
            }
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag, which the InterruptedException cleared, then
            // cancels the run.
            Thread.currentThread().interrupt();
            service.cancel(runId);
            throw new AgentException("run_orchestrator: interrupted — " + e.getMessage());
        }

        JSONObject result = resultRef.get();
        if (result == null) {
            throw new AgentException("run_orchestrator: no result received from orchestrator");
        }

        String resultType = result.optString("type");
        // An error event becomes an exception carrying the orchestrator's message, or "unknown
        // error" when it has none.
        if ("orchestrator_error".equals(resultType)) {
            throw new AgentException("run_orchestrator failed: "
                    + result.optString("message", "unknown error"));
        }

        // Build agent-friendly response
        JSONObject response = new JSONObject();
        // The status is always "success" here, because every error path above has already thrown.
        response.put("status", "success");

        // In plan mode the event carries a "plan" field, whose text replaces the usual message.
        if (result.has("plan")) {
            // Plan mode: message field carries the human-readable plan
            response.put("message", result.optString("plan"));
        } else {
            response.put("message", result.optString("message", ""));
        }

        // Handle pending items
        JSONArray pendingItems = result.optJSONArray("pendingItems");
        // Pending items are copied only when there is at least one, along with their count.
        if (pendingItems != null && pendingItems.length() > 0) {
            response.put("pendingItems", pendingItems);
            response.put("pendingCount", pendingItems.length());
        }

        // Include validation summary if present
        if (result.has("validationSummary")) {
            response.put("validationSummary", result.optString("validationSummary"));
        }

        // Summarise completed artifacts from suggestions
        JSONArray suggestions = result.optJSONArray("suggestions");
        // Each suggestion that is a JSON object becomes one artifact entry; any non-object entry
        // is skipped.
        if (suggestions != null && suggestions.length() > 0) {
            JSONArray artifacts = new JSONArray();
            StringBuilder summary = new StringBuilder();
            for (int i = 0; i < suggestions.length(); i++) {
                JSONObject s = suggestions.optJSONObject(i);
                if (s == null) continue;
                String fn = s.optString("composerFunction", "");
                String artifactName = s.optString("artifactName", "");
                String artifactId   = s.optString("artifactId", "");
                String composerMsg  = s.optString("message", "");
                String tableName    = s.optString("tableName", "");
                boolean persisted   = s.optBoolean("persistedToDb", false);

                // Derive human-readable type label: "edit_form" → "Form"
                String type = fn.startsWith("edit_") ? fn.substring(5) : fn;
                if (!type.isEmpty()) {
                    type = Character.toUpperCase(type.charAt(0)) + type.substring(1);
                }

                JSONObject artifact = new JSONObject();
                artifact.put("type", type);
                artifact.put("id", artifactId);
                artifact.put("name", artifactName);
                if (!tableName.isEmpty()) artifact.put("tableName", tableName);
                if (!composerMsg.isEmpty()) artifact.put("description", composerMsg);
                artifact.put("savedToDb", persisted);
                artifacts.put(artifact);

                // Entries are joined with "; ". For example, a saved form named Donor with id
                // donor and table donor yields "Form 'Donor' (id=donor) table=donor [saved]".
                if (summary.length() > 0) summary.append("; ");
                summary.append(type).append(" '").append(artifactName).append("'");
                if (!artifactId.isEmpty()) summary.append(" (id=").append(artifactId).append(")");
                if (!tableName.isEmpty()) summary.append(" table=").append(tableName);
                if (persisted) summary.append(" [saved]");
            }
            // If every suggestion was skipped, no artifact keys are added to the response.
            if (artifacts.length() > 0) {
                response.put("artifacts", artifacts);
                response.put("artifactCount", artifacts.length());
                response.put("artifactSummary", summary.toString());
            }
        }

        // artifactCount and pendingCount default to 0 in the log line when those keys were not
        // added.
        LogUtil.debug(this.getClass().getName(),
                "run_orchestrator completed: " + response.optString("message")
                + " | artifacts=" + response.optInt("artifactCount", 0)
                + " | pending=" + response.optInt("pendingCount", 0));

        return response.toString();
    }
}
