/*
 * Tests the completion report tool used by orchestrated runs. A run first registers that it waits
 * for a report under its run id. Failures gathered in the thread-bound PENDING_COLLECTOR are
 * merged into the report the model sends. The waiting side then takes the report with
 * popCompletionReport. A report for a run id that was never registered is dropped.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;

class CompletionReportAgentToolTest {

    @Test
    void keepsTheReportOnlyForTheRunWaitingForItWithTheFailuresItCollected() throws Exception {
        CompletionReportAgentTool tool = new CompletionReportAgentTool();
        LLMConfig config = new LLMConfig();
        config.setRunId("ORCH-report-test");
        // Registration must happen before execute; the ORCH-nobody case below shows that a report
        // for an unregistered run is not kept.
        CompletionReportAgentTool.expectCompletionReport("ORCH-report-test");
        // Added before the call, this collector entry ends up second in pendingItems, after the
        // one item the model sent, and the collector is emptied afterwards.
        CompletionReportAgentTool.PENDING_COLLECTOR.get().add(new JSONObject().put("type", "form").put("name", "Leave").put("reason", "Built but NOT saved."));
        String ack = tool.execute(null, config, new ToolExecution("report_completion", new JSONObject()
                .put("summary", "Built two artifacts.")
                .put("pendingItems", "[{\"composer\":\"DatalistComposerChat\",\"name\":\"Leaves\"}]")));
        // The model only gets an acknowledgement; the report itself goes to the waiting run.
        assertEquals("{\"acknowledged\":true}", ack);

        JSONObject report = CompletionReportAgentTool.popCompletionReport("ORCH-report-test");
        assertEquals("Built two artifacts.", report.getString("summary"));
        // When the model sends no violations, the report fills in "None".
        assertEquals("None", report.getString("violations"));
        // Two items: one parsed from the model's JSON string plus one from the collector.
        assertEquals(2, report.getJSONArray("pendingItems").length());
        assertEquals("Leave", report.getJSONArray("pendingItems").getJSONObject(1).getString("name"));
        assertTrue(CompletionReportAgentTool.PENDING_COLLECTOR.get().isEmpty());

        // pending items that are not a JSON list count as none
        assertEquals(0, CompletionReportAgentTool.buildReport(new JSONObject().put("pendingItems", "none")).getJSONArray("pendingItems").length());
        // a report for a run nobody waits for is not kept
        config.setRunId("ORCH-nobody");
        tool.execute(null, config, new ToolExecution("report_completion", new JSONObject().put("summary", "x")));
        assertNull(CompletionReportAgentTool.popCompletionReport("ORCH-nobody"));
    }
}
