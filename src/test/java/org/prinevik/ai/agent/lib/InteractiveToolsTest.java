/*
 * Tests UserInputAgentTool and HtmlUiAgentTool, whose calls pause an agent run to ask the user
 * something. In a streamed run each call emits a UserInput event carrying its request and waits
 * for an answer, which ToolRun supplies through the responder function; a null answer leaves the
 * wait to run out. The second test checks, without any run, how each mode builds its request in
 * getInteractionUI and how processUserInput reads the answer.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.ToolExecution;

/** UserInputAgentTool and HtmlUiAgentTool. */
class InteractiveToolsTest {

    @Test
    void agentRunAsksTheUserAndWaitsForTheAnswers() throws Exception {
        // The responder answers the form request with two fields and the city question with text;
        // the permission request gets null, so its one-second timeout runs out.
        String stream = ToolRun.run(ToolRun.agent("Plan my trip",
                        ToolRun.element(UserInputAgentTool.class, "name", "ask_user", "description", "Asks", "mode", "ask_question"),
                        ToolRun.element(HtmlUiAgentTool.class, "name", "show_form", "description", "Form", "timeout", "60"),
                        ToolRun.element(UserInputAgentTool.class, "name", "may_i", "description", "Permission", "mode", "get_permission", "timeout", "1")),
                request -> "html_ui".equals(request.getString("type")) ? "{\"size\": \"L\", \"color\": \"red\"}"
                        : request.getString("message").equals("Which city?") ? "{\"text\": \"Oslo\"}" : null, "",
                ToolRun.call("ask_user", new JSONObject().put("question", "Which city?")),
                ToolRun.call("show_form", new JSONObject().put("html", "<form><input name=size></form>").put("message", "Pick")),
                ToolRun.call("may_i", new JSONObject().put("action", "book a hotel").put("reason", "you asked")));
        JSONArray asked = ToolRun.events(stream, "UserInput");
        // One event per call in call order, so the form request is the second.
        assertEquals(3, asked.length());
        assertEquals("<form><input name=size></form>", asked.getJSONObject(1).getJSONObject("request").getString("html"));
        JSONArray results = ToolRun.toolResults();
        assertEquals("Oslo", results.getString(0));
        // Submitted form fields come back as name=value pairs, and their order is not checked.
        assertTrue(results.getString(1).contains("size=L") && results.getString(1).contains("color=red"), results::toString);
        // nobody answered the permission request within its second
        assertEquals("Denied (auto): permission request timed out — the user did not respond. Do not proceed.", results.getString(2));
    }

    @Test
    void eachModeAsksAndReadsItsOwnWay() {
        // The non-numeric timeout does not stop the tool from building its confirmation request.
        UserInputAgentTool confirm = ToolRun.with(new UserInputAgentTool(), "name", "c", "mode", "confirmation", "confirmLabel", "Go", "timeout", "x");
        assertTrue(confirm.getPropertyOptions().contains("\"mode\""));
        JSONObject ui = new JSONObject(confirm.getInteractionUI(new ToolExecution("c", new JSONObject().put("message", "Send it?"))));
        // Confirmation mode offers the configured confirmLabel followed by No.
        assertEquals("Send it? [\"Go\",\"No\"]", ui.getString("message") + " " + ui.getJSONArray("options"));
        // The chosen option is returned unchanged.
        assertEquals("Go", confirm.processUserInput(new JSONObject().put("option", "Go"), null));
        UserInputAgentTool choice = ToolRun.with(new UserInputAgentTool(), "name", "a", "mode", "action_choice");
        // action_choice mode declares two parameters.
        assertEquals(2, choice.getFunctions().get(0).getJSONObject("function").getJSONObject("parameters").getJSONObject("properties").length());
        // The options string is split on commas, trimmed, and blank entries are dropped, so
        // "Retry, ,Skip" gives two options.
        assertEquals("[\"Retry\",\"Skip\"]", new JSONObject(choice.getInteractionUI(new ToolExecution("a",
                new JSONObject().put("options", "Retry, ,Skip")))).getJSONArray("options").toString());
        UserInputAgentTool permission = ToolRun.with(new UserInputAgentTool(), "name", "p", "mode", "get_permission");
        assertTrue(new JSONObject(permission.getInteractionUI(new ToolExecution("p", new JSONObject().put("action", "delete files"))))
                .getString("message").endsWith("<em>Action:</em> delete files"));
        // Only the allow option grants permission; free text such as maybe counts as a denial.
        assertEquals("Allowed: proceed with the action.", permission.processUserInput(new JSONObject().put("option", "allow"), null));
        assertEquals("Denied: do not proceed with the action.", permission.processUserInput(new JSONObject().put("text", "maybe"), null));
        // With an empty mode and no question argument, the message falls back to defaultQuestion.
        UserInputAgentTool ask = ToolRun.with(new UserInputAgentTool(), "name", "q", "mode", "", "defaultQuestion", "Your name?");
        assertEquals("Your name?", new JSONObject(ask.getInteractionUI(new ToolExecution("q", new JSONObject()))).getString("message"));
        HtmlUiAgentTool html = ToolRun.with(new HtmlUiAgentTool(), "name", "h");
        assertTrue(html.getPropertyOptions().contains("defaultResponse"));
        // Without an html argument the request carries an empty html string and the type html_ui.
        assertEquals("{\"html\":\"\",\"type\":\"html_ui\"}", new JSONObject(html.getInteractionUI(new ToolExecution("h", new JSONObject()))).toString());
        // An empty answer object is reported as no submitted data.
        assertEquals("No data was submitted.", html.processUserInput(new JSONObject(), null));
        // outside a streamed run there is nobody to ask
        assertTrue(assertThrows(AgentException.class, () -> ToolRun.exec(html, "h", new JSONObject().put("html", "<form></form>")))
                .getMessage().startsWith("Interactive tools require streaming mode"));
    }
}
