/*
 * Tests a tool that splits configured text into sections at a delimiter and returns every section
 * that contains the query. Case is ignored in the match, and several matches are joined with a
 * separator line. One test goes through an agent run and the other calls the tool directly.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentException;

class DocumentationAgentToolTest {

    /**
     * The text before the first "## " is an intro; "password" appears in the first two sections,
     * and "Forgot" only in the first.
     */
    private static final String DOCS = "Intro text\n## Reset password\nUse the Forgot Password link.\n\n"
            + "## Help desk\nCall the help desk about a password or an account.\n\n## Holidays\nThe office closes on holidays.";

    @Test
    void agentRunSearchesTheDocumentation() throws Exception {
        ToolRun.run(ToolRun.agent("How do I reset a password?", ToolRun.element(DocumentationAgentTool.class,
                        "name", "search_faq", "description", "Search the FAQ", "sectionDelimiter", "## ", "documentation", DOCS)),
                ToolRun.call("search_faq", new JSONObject().put("query", "Forgot")));
        assertTrue(ToolRun.offered().contains("\"search_faq\""));
        JSONArray results = ToolRun.toolResults();
        // The matching section starts at its delimiter and loses the trailing blank line.
        assertEquals(new JSONArray().put("## Reset password\nUse the Forgot Password link.").toString(), results.toString());
    }

    @Test
    void searchReturnsEveryMatchingSectionAndRefusesAnEmptyQuery() {
        DocumentationAgentTool tool = ToolRun.with(new DocumentationAgentTool(), "name", "docs", "documentation", DOCS);
        assertTrue(tool.getPropertyOptions().contains("\"documentation\""));
        assertEquals("docs", tool.getFunctions().get(0).getName());
        // "PASSWORD" matches the lower-case word, so both password sections return, joined by
        // "\n\n---\n\n".
        String both = ToolRun.exec(tool, "docs", new JSONObject().put("query", "PASSWORD"));
        assertTrue(both.startsWith("## Reset password") && both.contains("\n\n---\n\n## Help desk"), both);
        // No match is an answer rather than an error.
        assertEquals("No documentation found matching: parking", ToolRun.exec(tool, "docs", new JSONObject().put("query", "parking")));
        // A whitespace-only query fails the call.
        assertThrows(AgentException.class, () -> ToolRun.exec(tool, "docs", new JSONObject().put("query", "  ")));
        // another delimiter, and a tool without a function name offers none
        DocumentationAgentTool faq = ToolRun.with(new DocumentationAgentTool(), "name", "", "sectionDelimiter", "Q:",
                "documentation", "Q: parking?\nBehind the office.\nQ: lunch?\nAt noon.");
        // An empty name means no function is offered, yet exec under "faq" still searches the
        // documentation.
        assertEquals(0, faq.getFunctions().length());
        // With "Q:" as the delimiter, "noon" matches only the second question.
        assertEquals("Q: lunch?\nAt noon.", ToolRun.exec(faq, "faq", new JSONObject().put("query", "noon")));
    }
}
