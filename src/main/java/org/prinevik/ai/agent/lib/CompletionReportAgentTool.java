/*
 * Gets a structured completion report from the LLM through a hidden report_completion function and
 * hands it to the orchestration run that is waiting for it. A run first calls
 * expectCompletionReport to open an empty slot under its run id. When the model calls the
 * function, execute builds the report from the call arguments plus the items in the current
 * thread's collector, then files it into the slot for the run id taken from the config.
 * popCompletionReport then removes the slot and clears the calling thread's collector. REPORTS is
 * shared across threads, while PENDING_COLLECTOR holds one list per thread.
 */
package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.prinevik.ai.agent.lib.composer.AbstractComposerChat;
import org.prinevik.ai.agent.lib.composer.OrchestratorChat;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.utils.PluginProxyUtil;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class CompletionReportAgentTool extends AgentToolAbstract {

    /**
     * Report slots keyed by run id, so a report filed on any thread can be
     * read back by the run that registered it.
     */
    private static final ConcurrentHashMap<String, AtomicReference<JSONObject>> REPORTS = new ConcurrentHashMap<>();

    /**
     * Pending items collected on the current thread, merged into the report
     * when it is built.
     */
    public static final ThreadLocal<List<JSONObject>> PENDING_COLLECTOR = ThreadLocal.withInitial(ArrayList::new);

    /** Register that an orchestration run is waiting for a completion report. */
    public static void expectCompletionReport(String runId) {
        // A null or empty run id registers nothing, so any report filed for it is dropped.
        // Registering the same id again replaces the slot and loses a report already filed.
        if (runId != null && !runId.isEmpty()) {
            REPORTS.put(runId, new AtomicReference<>());
        }
    }

    /** Take the report filed for a run, clearing its slot and the thread's pending items. */
    public static JSONObject popCompletionReport(String runId) {
        // Because the slot is removed, a second pop for the same run returns null. A registered
        // run whose report was never filed also returns null, since its slot still holds null.
        AtomicReference<JSONObject> slot = runId != null ? REPORTS.remove(runId) : null;
        // Clears the collector on the calling thread only; items added on other threads stay in
        // their own lists.
        PENDING_COLLECTOR.remove();
        return slot != null ? slot.get() : null;
    }

    static void fileCompletionReport(String runId, JSONObject report) {
        AtomicReference<JSONObject> slot = runId != null ? REPORTS.get(runId) : null;
        // Covers both a null run id and a run that never registered or has already been popped.
        if (slot == null) {
            LogUtil.debug(CompletionReportAgentTool.class.getName(),
                    "Completion report of run " + runId + " not kept: no orchestration is waiting for it.");
            return;
        }
        // A second report for the same run overwrites the first, so the last one filed wins.
        slot.set(report);
    }


    @Override
    public String getName() {
        return "CompletionReportAgentTool";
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
    public Boolean isHidden() {
        return true;
    }

    @Override
    public boolean isParallelSafe() {
        return false;
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-clipboard-check\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        return "<div>Completion Report Tool</div>";
    }

    @Override
    public String getPropertyOptions() {
        return "[]";
    }

    /**
     * Build a comma-separated list of the simple class names of the composer plugins
     * (excluding the orchestrator), so the LLM gets the exact values it must use for
     * the "composer" field in pendingItems.
     */
    private static String discoverComposerClassNames() {
        // The plugin manager is looked up on every call, so the list reflects the plugins
        // installed when getFunctions runs. If no composer is installed, the result is an empty
        // string.
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        StringBuilder names = new StringBuilder();
        for (Plugin plugin : pluginManager.list()) {
            // The orchestrator is a composer too, but it is left out so it is not offered as a
            // composer value.
            if (plugin instanceof AbstractComposerChat && !(plugin instanceof OrchestratorChat)) {
                if (names.length() > 0) names.append(", ");
                names.append(PluginProxyUtil.getRealSimpleName(plugin));
            }
        }
        return names.toString();
    }

    @Override
    public Functions getFunctions() {
        Functions fns = new Functions();
        // These texts are what the model reads, and they set the shape buildReport expects.
        // summary and pendingItems are marked required, while bestPractices and violations are
        // optional.
        Function fn = new Function(
            "report_completion",
            "MANDATORY — call this as your only output. Analyse the build results and produce a structured completion report: " +
            "what was built, what requires manual follow-up, Prinevik best-practices compliance."
        );
        fn.addParameter("summary", Function.ParameterType.STRING,
            "Plain-text summary of the run. Example: 'Created Donor Registration form and Donor List. " +
            "Approval workflow requires manual design in Process Builder.'",
            true);
        // Declared as a STRING, so the model sends JSON text, which buildReport parses into an
        // array.
        fn.addParameter("pendingItems", Function.ParameterType.STRING,
            "REQUIRED — JSON array as a string. " +
            "Add one entry for EVERY artifact in ARTIFACTS BUILT, plus extras for manual steps. " +
            "Each item: {\"composer\":\"<EXACT class name>\",\"name\":\"<artifact name>\",\"artifactSummary\":\"<one sentence what was built>\",\"reason\":\"<manual step if needed>\"}. " +
            "Use ONLY these exact composer values: " + discoverComposerClassNames() + ". " +
            "artifactSummary: required for every built artifact — e.g. 'Created with 5 fields: name, email, amount, date, notes.' or 'Bound to Donor Registration form, shows 4 columns.' " +
            "reason: include ONLY when manual work is genuinely needed; OMIT for fully-completed artifacts. " +
            "ALWAYS add reason for: userview built → 'Assign roles/permissions in Userview Builder'; " +
            "process uses EmailTool (org.prinevik.apps.app.lib.EmailTool) → 'Configure SMTP credentials in General Settings to enable email sending'; " +
            "process uses plugins requiring external credentials (payment gateway, webhook, external API) → describe what needs configuring. " +
            "DO NOT add a reason just because a process was built — form-to-step mapping is already generated in the process JSON. " +
            "Pass '[]' only if ARTIFACTS BUILT is empty and the request was not a build request.",
            true);
        fn.addParameter("bestPractices", Function.ParameterType.STRING,
            "1-2 sentences confirming conventions: snake_case IDs, tbl_ table prefixes, etc.",
            false);
        fn.addParameter("violations", Function.ParameterType.STRING,
            "Deviations from Prinevik best practices, or 'None'.",
            false);
        fns.add(fn);
        return fns;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // A null config gives a null run id, and the report is then dropped with a debug log. The
        // model is told acknowledged true either way.
        fileCompletionReport(config != null ? config.getRunId() : null, buildReport(call.getArguments()));
        return new JSONObject().put("acknowledged", true).toString();
    }

    static JSONObject buildReport(JSONObject args) {
        JSONObject report = new JSONObject();
        // A missing summary or bestPractices becomes an empty string, and a missing violations
        // field becomes "None".
        report.put("summary",        args.optString("summary",        ""));
        report.put("bestPractices",  args.optString("bestPractices",  ""));
        report.put("violations",     args.optString("violations",     "None"));

        // Parse the LLM-supplied pendingItems JSON text; missing or invalid text gives an empty list
        String pendingRaw = args.optString("pendingItems", "").trim();
        JSONArray llmPending;
        // The literal text null is treated the same as an absent value.
        if (pendingRaw.isEmpty() || "null".equals(pendingRaw)) {
            llmPending = new JSONArray();
        } else {
            try {
                llmPending = new JSONArray(pendingRaw);
            } catch (Exception e) {
                // Text that does not parse as a JSON array, such as an unclosed "[{", silently
                // yields an empty array. The model's items are lost, but the thread's collected
                // items are still merged below.
                llmPending = new JSONArray();
            }
        }
        // Merge the pending items collected on this thread
        for (JSONObject p : PENDING_COLLECTOR.get()) {
            llmPending.put(p);
        }
        // For example, two parsed model items and one collected item give a pendingItems array of
        // three entries.
        report.put("pendingItems", llmPending);
        return report;
    }

}
